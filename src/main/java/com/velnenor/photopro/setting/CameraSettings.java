/*
 * Holds every capture setting for one capturing mode and camera pair, mirrors each value into a
 * CameraProPreferences store, and keeps dependent settings consistent when one of them changes.
 * Typed Key constants name the settings. Three static maps bind each key to a getter, a setter and
 * an options provider, and the overridden lookup methods give those to SettingsBase. Callers are
 * expected to run loadAll before reading or setting anything: it migrates stored data when the
 * build fingerprint changes, parses the stored strings and fills gaps through setDefault. Many
 * setters compare against fields that must already be non-null. A set through the listener-aware
 * override snapshots all values, applies the change and its cascades, then posts the names of
 * every changed key to each listener's Handler.
 */
package com.velnenor.photopro.setting;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.configuration.Configurations;
import com.velnenor.photopro.configuration.IntentReader;
import com.velnenor.photopro.configuration.parameters.AspectRatio;
import com.velnenor.photopro.configuration.parameters.AutoExposureLock;
import com.velnenor.photopro.configuration.parameters.AutoFocusLock;
import com.velnenor.photopro.configuration.parameters.AwbPriority;
import com.velnenor.photopro.configuration.parameters.BackSoftSkin;
import com.velnenor.photopro.configuration.parameters.Bokeh;
import com.velnenor.photopro.configuration.parameters.BurstFeedback;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.DisplayFlash;
import com.velnenor.photopro.configuration.parameters.DisplayMode;
import com.velnenor.photopro.configuration.parameters.DistortionCorrection;
import com.velnenor.photopro.configuration.parameters.DriveMode;
import com.velnenor.photopro.configuration.parameters.Ev;
import com.velnenor.photopro.configuration.parameters.ExtensionData;
import com.velnenor.photopro.configuration.parameters.FaceDetection;
import com.velnenor.photopro.configuration.parameters.FaultDetection;
import com.velnenor.photopro.configuration.parameters.Flash;
import com.velnenor.photopro.configuration.parameters.FocusArea;
import com.velnenor.photopro.configuration.parameters.FocusDistance;
import com.velnenor.photopro.configuration.parameters.FocusFrameColor;
import com.velnenor.photopro.configuration.parameters.FocusMode;
import com.velnenor.photopro.configuration.parameters.FrontSoftSkin;
import com.velnenor.photopro.configuration.parameters.Hdr;
import com.velnenor.photopro.configuration.parameters.Iso;
import com.velnenor.photopro.configuration.parameters.LedOptionsResolver;
import com.velnenor.photopro.configuration.parameters.Metering;
import com.velnenor.photopro.configuration.parameters.MultiFrameNrMode;
import com.velnenor.photopro.configuration.parameters.ObjectTracking;
import com.velnenor.photopro.configuration.parameters.PhotoFormat;
import com.velnenor.photopro.configuration.parameters.PreAutoFocus;
import com.velnenor.photopro.configuration.parameters.Resolution;
import com.velnenor.photopro.configuration.parameters.ShutterSpeed;
import com.velnenor.photopro.configuration.parameters.ShutterTrigger;
import com.velnenor.photopro.configuration.parameters.SlowMotion;
import com.velnenor.photopro.configuration.parameters.SmileCapture;
import com.velnenor.photopro.configuration.parameters.TouchCapture;
import com.velnenor.photopro.configuration.parameters.TouchIntention;
import com.velnenor.photopro.configuration.parameters.VideoCodec;
import com.velnenor.photopro.configuration.parameters.VideoHdr;
import com.velnenor.photopro.configuration.parameters.VideoSize;
import com.velnenor.photopro.configuration.parameters.VideoSmileCapture;
import com.velnenor.photopro.configuration.parameters.VideoStabilizer;
import com.velnenor.photopro.configuration.parameters.WbExtensionData;
import com.velnenor.photopro.configuration.parameters.WhiteBalance;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.device.PlatformDependencyResolver;
import com.velnenor.photopro.storage.Storage;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Class which provides set/get method for camera setting.
 */
public class CameraSettings extends SettingsBase {
  /*
   * Flags for taking over setting values
   */
  static final int FLAG_TAKE_OVER_STILL = 1; // Take over still setting value
  /**
   * The flags are distinct powers of two, so one int can carry several of them at once. For
   * example, ZOOM_RATIO below combines FLAG_TAKE_OVER_STILL and FLAG_TAKE_OVER_VIDEO into 1 | 64 =
   * 65. Keys declared with 0 carry none of them.
   */
  static final int FLAG_TAKE_OVER_STILL_MAIN = 2; // Take over still main setting value
  static final int FLAG_TAKE_OVER_SAME_MODE = 4; // Take over same capturing mode setting value
  static final int FLAG_TAKE_OVER_PSM_MODE = 8; // Take over PSM & PM setting value
  static final int FLAG_TAKE_OVER_PSM_MODE_PM = 16; // Take over PM setting value only
  static final int FLAG_TAKE_OVER_PSM_MODE_SM = 32; // Take over SM setting value only
  static final int FLAG_TAKE_OVER_VIDEO = 64; // Take over video setting.
  static final int FLAG_TAKE_OVER_SAME_LENS = 128; // Take over using same lens ID.

  /*
   * Keys for camera settings
   */
  public static final Key<String> FINGER_PRINT = new Key<String>("FINGER_PRINT",
      0, String.class);
  /**
   * Each key pairs a name, its take-over flags and the class of its value. loadAll recognises a
   * stored entry only by comparing the entry's name with getName() of these keys, so changing a
   * name leaves values already stored under the old one unmatched.
   */
  public static final Key<AspectRatio> ASPECT_RATIO = new Key<AspectRatio>("ASPECT_RATIO",
      FLAG_TAKE_OVER_STILL_MAIN, AspectRatio.class);
  public static final Key<Bokeh> BOKEH = new Key<Bokeh>("BOKEH",
      0, Bokeh.class);
  public static final Key<Integer> BOKEH_STRENGTH = new Key<Integer>("BOKEH_STRENGTH",
      0, Integer.class);
  public static final Key<DisplayFlash> DISPLAY_FLASH = new Key<DisplayFlash>("DISPLAY_FLASH",
      FLAG_TAKE_OVER_STILL_MAIN, DisplayFlash.class);
  /**
   * DISTORTION_CORRECTION is the only key tagged FLAG_TAKE_OVER_SAME_LENS. Its options and its
   * default are derived from the camera id alone, never from the capturing mode.
   */
  public static final Key<DistortionCorrection> DISTORTION_CORRECTION = new Key
      <DistortionCorrection>("DISTORTION_CORRECTION", FLAG_TAKE_OVER_SAME_LENS,
      DistortionCorrection.class);
  public static final Key<DriveMode> DRIVE_MODE = new Key<DriveMode>("DRIVE_MODE",
      FLAG_TAKE_OVER_STILL_MAIN, DriveMode.class);
  /**
   * EV, HDR, METERING, WHITE_BALANCE, AWB_PRIORITY and WB_EXTENSION_DATA share
   * FLAG_TAKE_OVER_PSM_MODE. ISO and SHUTTER_SPEED each take only the PM or SM variant instead.
   */
  public static final Key<Ev> EV = new Key<Ev>("EV",
      FLAG_TAKE_OVER_PSM_MODE, Ev.class);
  public static final Key<FaultDetection> FAULT_DETECTION = new Key<FaultDetection>(
      "FAULT_DETECTION", FLAG_TAKE_OVER_SAME_MODE, FaultDetection.class);
  public static final Key<Flash> FLASH = new Key<Flash>("FLASH",
      FLAG_TAKE_OVER_STILL_MAIN, Flash.class);
  public static final Key<FocusArea> FOCUS_AREA = new Key<FocusArea>("FOCUS_AREA",
      FLAG_TAKE_OVER_STILL_MAIN, FocusArea.class);
  public static final Key<FocusMode> FOCUS_MODE = new Key<FocusMode>("FOCUS_MODE",
      FLAG_TAKE_OVER_STILL_MAIN, FocusMode.class);
  public static final Key<FocusFrameColor> FOCUS_FRAME_COLOR = new Key<FocusFrameColor>(
      "FOCUS_FRAME_COLOR", FLAG_TAKE_OVER_STILL_MAIN, FocusFrameColor.class);
  /**
   * The focus distance is a boxed Float rather than an enum. Its setter therefore compares with
   * Float.equals instead of identity, and setFocusMode resets it to
   * FocusDistance.getDefaultDistance() whenever the focus mode changes.
   */
  public static final Key<Float> FOCUS_DISTANCE = new Key<Float>("FOCUS_DISTANCE",
      FLAG_TAKE_OVER_STILL, Float.class);
  public static final Key<Hdr> HDR = new Key<Hdr>("HDR",
      FLAG_TAKE_OVER_PSM_MODE, Hdr.class);
  /**
   * ISO carries the PM-only flag while SHUTTER_SPEED carries the SM-only flag. The two still
   * interact at runtime, because setIso and setShutterSpeed each may force the other back to AUTO.
   */
  public static final Key<Iso> ISO = new Key<Iso>("ISO",
      FLAG_TAKE_OVER_PSM_MODE_PM, Iso.class);
  public static final Key<Metering> METERING = new Key<Metering>("METERING",
      FLAG_TAKE_OVER_PSM_MODE, Metering.class);
  public static final Key<MultiFrameNrMode> MULTI_FRAME_NR_MODE = new Key<MultiFrameNrMode>(
      "MULTI_FRAME_NR_MODE", FLAG_TAKE_OVER_STILL_MAIN, MultiFrameNrMode.class);
  public static final Key<ObjectTracking> OBJECT_TRACKING = new Key<ObjectTracking>(
      "OBJECT_TRACKING", FLAG_TAKE_OVER_STILL_MAIN, ObjectTracking.class);
  public static final Key<Resolution> RESOLUTION = new Key<Resolution>("RESOLUTION",
      FLAG_TAKE_OVER_STILL_MAIN, Resolution.class);
  public static final Key<ShutterTrigger> SHUTTER_TRIGGER = new Key<ShutterTrigger>(
      "SHUTTER_TRIGGER", FLAG_TAKE_OVER_STILL_MAIN, ShutterTrigger.class);
  public static final Key<ShutterSpeed> SHUTTER_SPEED = new Key<ShutterSpeed>("SHUTTER_SPEED",
      FLAG_TAKE_OVER_PSM_MODE_SM, ShutterSpeed.class);
  public static final Key<SlowMotion> SLOW_MOTION = new Key<SlowMotion>("SLOW_MOTION",
      0, SlowMotion.class);
  public static final Key<SmileCapture> SMILE_CAPTURE = new Key<SmileCapture>("SMILE_CAPTURE",
      0, SmileCapture.class);
  public static final Key<BackSoftSkin> BACK_SOFT_SKIN = new Key<BackSoftSkin>("BACK_SOFT_SKIN",
      FLAG_TAKE_OVER_STILL_MAIN, BackSoftSkin.class);
  public static final Key<FrontSoftSkin> FRONT_SOFT_SKIN = new Key<FrontSoftSkin>(
      "FRONT_SOFT_SKIN", 0, FrontSoftSkin.class);
  public static final Key<TouchCapture> TOUCH_CAPTURE = new Key<TouchCapture>("TOUCH_CAPTURE",
      FLAG_TAKE_OVER_STILL_MAIN, TouchCapture.class);
  public static final Key<TouchIntention> TOUCH_INTENTION = new Key<TouchIntention>(
      "TOUCH_INTENTION", FLAG_TAKE_OVER_STILL_MAIN, TouchIntention.class);
  public static final Key<VideoCodec> VIDEO_CODEC = new Key<VideoCodec>("VIDEO_CODEC",
      0, VideoCodec.class);
  public static final Key<VideoHdr> VIDEO_HDR = new Key<VideoHdr>("VIDEO_HDR",
      0, VideoHdr.class);
  public static final Key<VideoSize> VIDEO_SIZE = new Key<VideoSize>("VIDEO_SIZE",
      0, VideoSize.class);
  public static final Key<VideoSmileCapture> VIDEO_SMILE_CAPTURE = new Key<VideoSmileCapture>(
      "VIDEO_SMILE_CAPTURE", 0, VideoSmileCapture.class);
  public static final Key<VideoStabilizer> VIDEO_STABILIZER = new Key<VideoStabilizer>(
      "VIDEO_STABILIZER", 0, VideoStabilizer.class);
  public static final Key<WhiteBalance> WHITE_BALANCE = new Key<WhiteBalance>("WHITE_BALANCE",
      FLAG_TAKE_OVER_PSM_MODE, WhiteBalance.class);
  /**
   * ZOOM_RATIO has a default of 1.0F in sDefaultValuesMap but no getter, setter or options entry
   * in this class. It is therefore absent from getAllKeySet and never appears in change
   * notifications or getDifferentKeys.
   */
  public static final Key<Float> ZOOM_RATIO = new Key<Float>("ZOOM_RATIO",
      FLAG_TAKE_OVER_STILL | FLAG_TAKE_OVER_VIDEO, Float.class);
  public static final Key<FaceDetection> FACE_DETECTION = new Key<FaceDetection>("FACE_DETECTION",
      FLAG_TAKE_OVER_STILL_MAIN, FaceDetection.class);

  public static final Key<AutoFocusLock> AUTO_FOCUS_LOCK = new Key<AutoFocusLock>(
      "AUTO_FOCUS_LOCK", 0, AutoFocusLock.class);
  public static final Key<AutoExposureLock> AUTO_EXPOSURE_LOCK = new Key<AutoExposureLock>(
      "AUTO_EXPOSURE_LOCK", 0, AutoExposureLock.class);
  public static final Key<PreAutoFocus> PRE_AUTO_FOCUS = new Key<PreAutoFocus>("PRE_AUTO_FOCUS",
      FLAG_TAKE_OVER_STILL_MAIN, PreAutoFocus.class);
  public static final Key<AwbPriority> AWB_PRIORITY = new Key<AwbPriority>("AWB_PRIORITY",
      FLAG_TAKE_OVER_PSM_MODE, AwbPriority.class);
  /**
   * ABGM has no entry in any of the four static maps, so its getDefault returns null.
   */
  public static final Key<int[]> ABGM = new Key<int[]>("ABGM",
      0, int[].class);
  public static final Key<WbExtensionData> WB_EXTENSION_DATA = new Key<WbExtensionData>(
      "WB_EXTENSION_DATA", FLAG_TAKE_OVER_PSM_MODE, WbExtensionData.class);
  public static final Key<DisplayMode> DISPLAY_MODE = new Key<DisplayMode>(
      "DISPLAY_MODE", FLAG_TAKE_OVER_STILL_MAIN, DisplayMode.class);
  public static final Key<PhotoFormat> PHOTO_FORMAT = new Key<PhotoFormat>("PHOTO_FORMAT",
      FLAG_TAKE_OVER_STILL, PhotoFormat.class);
  public static final Key<BurstFeedback> BURST_FEEDBACK = new Key<BurstFeedback>("BURST_FEEDBACK",
      FLAG_TAKE_OVER_STILL_MAIN, BurstFeedback.class);
  /**
   * PREVIEW_SIZE has a getter but no setter or options entry. Its value comes only from
   * resolvePreviewSize and is never written to mPreferences, so it exists in memory alone.
   */
  public static final Key<Rect> PREVIEW_SIZE = new Key<Rect>(
      "PREVIEW_SIZE", FLAG_TAKE_OVER_STILL_MAIN, Rect.class);

  /*
   * Default values for each key.
   */
  private static final HashMap<SettingKey.Key, Object> sDefaultValuesMap =
      new HashMap<SettingKey.Key, Object>();
  static {
    // This map backs Key.getDefault. Keys without an entry here, such as FINGER_PRINT and ABGM,
    // report a null default. setDefault does not read this map; it computes its own mode- and
    // camera-dependent defaults.
    sDefaultValuesMap.put(ASPECT_RATIO, AspectRatio.FOUR_TO_THREE);
    sDefaultValuesMap.put(BOKEH, Bokeh.OFF);
    // Stored as the boxed Integer returned by getInitialIntValue, because BOKEH_STRENGTH is typed
    // Key<Integer>. getDefault casts straight to that type.
    sDefaultValuesMap.put(BOKEH_STRENGTH, Bokeh.DEFAULT.getInitialIntValue());
    sDefaultValuesMap.put(DRIVE_MODE, DriveMode.TAKE_PHOTO);
    sDefaultValuesMap.put(DISPLAY_FLASH, DisplayFlash.DISPLAY_OFF);
    sDefaultValuesMap.put(DISTORTION_CORRECTION, DistortionCorrection.OFF);
    sDefaultValuesMap.put(EV, Ev.ZERO);
    sDefaultValuesMap.put(FAULT_DETECTION, FaultDetection.OFF);
    sDefaultValuesMap.put(FLASH, Flash.OFF);
    sDefaultValuesMap.put(FOCUS_AREA, FocusArea.FACE_DETECTION);
    sDefaultValuesMap.put(FOCUS_MODE, FocusMode.AF_C);
    sDefaultValuesMap.put(FOCUS_FRAME_COLOR, FocusFrameColor.WHITE);
    // The static block runs once when the class loads. Computed defaults such as this distance,
    // the WB extension value and the photo format are evaluated once, and that same object is
    // handed out by every later getDefault call.
    sDefaultValuesMap.put(FOCUS_DISTANCE, FocusDistance.getDefaultDistance());
    sDefaultValuesMap.put(HDR, Hdr.DRO_HDR_OFF);
    sDefaultValuesMap.put(ISO, Iso.ISO_AUTO);
    sDefaultValuesMap.put(METERING, Metering.CENTER);
    sDefaultValuesMap.put(MULTI_FRAME_NR_MODE, MultiFrameNrMode.OFF);
    sDefaultValuesMap.put(OBJECT_TRACKING, ObjectTracking.OFF);
    sDefaultValuesMap.put(RESOLUTION, Resolution.TWELVE_MP_MILVUS);
    sDefaultValuesMap.put(SHUTTER_TRIGGER, ShutterTrigger.OFF);
    sDefaultValuesMap.put(SHUTTER_SPEED, ShutterSpeed.AUTO);
    sDefaultValuesMap.put(SLOW_MOTION, SlowMotion.OFF);
    sDefaultValuesMap.put(SMILE_CAPTURE, SmileCapture.OFF);
    sDefaultValuesMap.put(BACK_SOFT_SKIN, BackSoftSkin.OFF);
    sDefaultValuesMap.put(FRONT_SOFT_SKIN, FrontSoftSkin.ON);
    sDefaultValuesMap.put(TOUCH_CAPTURE, TouchCapture.OFF);
    sDefaultValuesMap.put(TOUCH_INTENTION, TouchIntention.FOCUS_AND_EXPOSURE);
    sDefaultValuesMap.put(VIDEO_CODEC, VideoCodec.H265);
    sDefaultValuesMap.put(VIDEO_HDR, VideoHdr.HDR_OFF);
    sDefaultValuesMap.put(VIDEO_SIZE, VideoSize.FULL_HD);
    sDefaultValuesMap.put(VIDEO_SMILE_CAPTURE, VideoSmileCapture.OFF);
    sDefaultValuesMap.put(VIDEO_STABILIZER, VideoStabilizer.OFF);
    sDefaultValuesMap.put(WHITE_BALANCE, WhiteBalance.AUTO);
    sDefaultValuesMap.put(ZOOM_RATIO, 1.0F);
    sDefaultValuesMap.put(FACE_DETECTION, FaceDetection.OFF);
    sDefaultValuesMap.put(AUTO_FOCUS_LOCK, AutoFocusLock.OFF);
    sDefaultValuesMap.put(AUTO_EXPOSURE_LOCK, AutoExposureLock.OFF);
    sDefaultValuesMap.put(PRE_AUTO_FOCUS, PreAutoFocus.ON);
    sDefaultValuesMap.put(AWB_PRIORITY, AwbPriority.STANDARD);
    sDefaultValuesMap.put(WB_EXTENSION_DATA, WbExtensionData.getDefaultExtensionValue());
    sDefaultValuesMap.put(DISPLAY_MODE, DisplayMode.STANDBY);
    sDefaultValuesMap.put(PHOTO_FORMAT, PhotoFormat.getDefaultValue());
    sDefaultValuesMap.put(BURST_FEEDBACK, BurstFeedback.getDefaultValue());
    // The PREVIEW_SIZE default is the picture rectangle of the default resolution, not a size from
    // resolvePreviewSize. Instances still compute their own mPreviewRect from the live settings.
    sDefaultValuesMap.put(PREVIEW_SIZE, Resolution.TWELVE_MP_MILVUS.getPictureRect());
  }

  /**
   * Typed key that resolves its default through sDefaultValuesMap. The constructor is
   * package-private, so only code in this package can create keys, which keeps the set of
   * registered keys under the control of this class.
   */
  public static final class Key<T> extends SettingKey.Key<T> {
    Key(String name, int flags, Class<T> clazz) {
      super(name, flags, clazz);
    }

    @SuppressWarnings("unchecked")
    @Override
    T getDefault() {
      // Looks up the key instance itself. The unchecked cast holds because every value stored in
      // the static block matches its key's declared class; for example, ZOOM_RATIO maps to the
      // Float 1.0F. An absent key yields null rather than an exception.
      return (T) sDefaultValuesMap.get(this);
    }
  }

  /*
   * Get command for each settings
   */
  private static final HashMap<SettingKey.Key, SettingsBase.GetCommand> sGetCommandMap;
  static {
    // The key set of this map doubles as getAllKeySet. Registering a key here is what makes it
    // part of the snapshot and diff in set, createKeyValue and getDifferentKeys, and a key left
    // out is invisible to all three. Every entry casts the base to CameraSettings, so the entries
    // only work with instances of this class.
    sGetCommandMap = new HashMap<SettingKey.Key, SettingsBase.GetCommand>();
    sGetCommandMap.put(ASPECT_RATIO, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        // The unchecked cast to T relies on each private getter returning the value class declared
        // by its key. The getter simply returns the field, so the result is null until loadAll or
        // setDefault has filled it.
        return (T) ((CameraSettings) base).getAspectRatio();
      }
    });
    sGetCommandMap.put(BOKEH, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getBokeh();
      }
    });
    sGetCommandMap.put(BOKEH_STRENGTH, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getBokehStrength();
      }
    });
    sGetCommandMap.put(DISPLAY_FLASH, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getDisplayFlash();
      }
    });
    sGetCommandMap.put(DISTORTION_CORRECTION, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getDistortionCorrection();
      }
    });
    sGetCommandMap.put(DRIVE_MODE, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getDriveMode();
      }
    });
    sGetCommandMap.put(EV, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getEv();
      }
    });
    sGetCommandMap.put(FAULT_DETECTION, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getFaultDetection();
      }
    });
    sGetCommandMap.put(FLASH, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getFlash();
      }
    });
    sGetCommandMap.put(FOCUS_AREA, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getFocusArea();
      }
    });
    sGetCommandMap.put(FOCUS_MODE, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getFocusMode();
      }
    });
    sGetCommandMap.put(FOCUS_FRAME_COLOR, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getFocusFrameColor();
      }
    });
    sGetCommandMap.put(FOCUS_DISTANCE, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getFocusDistance();
      }
    });
    sGetCommandMap.put(HDR, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getHdr();
      }
    });
    sGetCommandMap.put(ISO, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getIso();
      }
    });
    sGetCommandMap.put(METERING, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getMetering();
      }
    });
    sGetCommandMap.put(MULTI_FRAME_NR_MODE, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getMultiFrameNrMode();
      }
    });
    sGetCommandMap.put(OBJECT_TRACKING, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getObjectTracking();
      }
    });
    sGetCommandMap.put(RESOLUTION, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getResolution();
      }
    });
    sGetCommandMap.put(SHUTTER_TRIGGER, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getShutterTrigger();
      }
    });
    sGetCommandMap.put(SHUTTER_SPEED, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getShutterSpeed();
      }
    });
    sGetCommandMap.put(SLOW_MOTION, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getSlowMotion();
      }
    });
    sGetCommandMap.put(BACK_SOFT_SKIN, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getBackSoftSkin();
      }
    });
    sGetCommandMap.put(FRONT_SOFT_SKIN, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getFrontSoftSkin();
      }
    });
    sGetCommandMap.put(TOUCH_CAPTURE, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getTouchCapture();
      }
    });
    sGetCommandMap.put(TOUCH_INTENTION, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getTouchIntention();
      }
    });
    sGetCommandMap.put(VIDEO_CODEC, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getVideoCodec();
      }
    });
    sGetCommandMap.put(VIDEO_HDR, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getVideoHdr();
      }
    });
    sGetCommandMap.put(VIDEO_SIZE, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getVideoSize();
      }
    });
    sGetCommandMap.put(VIDEO_STABILIZER, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getVideoStabilizer();
      }
    });
    sGetCommandMap.put(WHITE_BALANCE, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getWhiteBalance();
      }
    });
    sGetCommandMap.put(FACE_DETECTION, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getFaceDetection();
      }
    });

    sGetCommandMap.put(AUTO_FOCUS_LOCK, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getAutoFocusLock();
      }
    });
    sGetCommandMap.put(PRE_AUTO_FOCUS, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getPreAutoFocus();
      }
    });
    sGetCommandMap.put(AWB_PRIORITY, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getAwbPriority();
      }
    });
    sGetCommandMap.put(WB_EXTENSION_DATA, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getWbExtensionData();
      }
    });
    sGetCommandMap.put(DISPLAY_MODE, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getDisplayMode();
      }
    });
    sGetCommandMap.put(PHOTO_FORMAT, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getPhotoFormat();
      }
    });
    sGetCommandMap.put(BURST_FEEDBACK, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        return (T) ((CameraSettings) base).getBurstFeedback();
      }
    });
    sGetCommandMap.put(PREVIEW_SIZE, new SettingsBase.GetCommand() {
      @Override
      public <T> T getValue(SettingsBase base, SettingKey.Key<T> key) {
        // Returns the derived preview rectangle. It is null until resolvePreviewSize has run,
        // which setDefault does once mPreviewRect is still null.
        return (T) ((CameraSettings) base).getPreviewRect();
      }
    });
  }

  /*
   * Set command for each settings
   */
  private static final HashMap<SettingKey.Key, SettingsBase.SetCommand> sSetCommandMap;
  static {
    // Each setter entry ignores the key and listeners arguments and forwards only the cast value;
    // change notification is handled by the set override further down. The boolean means the
    // target field changed. False covers both an unchanged value and a value rejected as
    // unsupported. Keys with a getter but no entry here, such as PREVIEW_SIZE, cannot be set
    // through this map.
    sSetCommandMap = new HashMap<SettingKey.Key, SettingsBase.SetCommand>();
    sSetCommandMap.put(ASPECT_RATIO, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setAspectRatio((AspectRatio) value);
      }
    });
    sSetCommandMap.put(BOKEH, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setBokeh((Bokeh) value);
      }
    });
    sSetCommandMap.put(BOKEH_STRENGTH, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        // The value is cast and passed on as a boxed Integer. setBokehStrength calls intValue on
        // it, so a null value throws NullPointerException there rather than being stored.
        return ((CameraSettings) base).setBokehStrength((Integer) value);
      }
    });
    sSetCommandMap.put(DISPLAY_FLASH, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setDisplayFlash((DisplayFlash) value);
      }
    });
    sSetCommandMap.put(DISTORTION_CORRECTION, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setDistortionCorrection((DistortionCorrection) value);
      }
    });
    sSetCommandMap.put(DRIVE_MODE, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setDriveMode((DriveMode) value);
      }
    });
    sSetCommandMap.put(EV, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setEv((Ev) value);
      }
    });
    sSetCommandMap.put(FAULT_DETECTION, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setFaultDetection((FaultDetection) value);
      }
    });
    sSetCommandMap.put(FLASH, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setFlash((Flash) value);
      }
    });
    sSetCommandMap.put(FOCUS_AREA, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setFocusArea((FocusArea) value);
      }
    });
    sSetCommandMap.put(FOCUS_MODE, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setFocusMode((FocusMode) value);
      }
    });
    sSetCommandMap.put(FOCUS_FRAME_COLOR, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setFocusFrameColor((FocusFrameColor) value);
      }
    });
    sSetCommandMap.put(FOCUS_DISTANCE, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        // Passed on as a Float. setFocusDistance calls equals on the current field, so the field
        // must already be non-null, which loadAll and setDefault guarantee.
        return ((CameraSettings) base).setFocusDistance((Float) value);
      }
    });
    sSetCommandMap.put(HDR, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setHdr((Hdr) value);
      }
    });
    sSetCommandMap.put(ISO, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setIso((Iso) value);
      }
    });
    sSetCommandMap.put(METERING, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setMetering((Metering) value);
      }
    });
    sSetCommandMap.put(MULTI_FRAME_NR_MODE, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setMultiFrameNrMode((MultiFrameNrMode) value);
      }
    });
    sSetCommandMap.put(OBJECT_TRACKING, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setObjectTracking((ObjectTracking) value);
      }
    });
    sSetCommandMap.put(RESOLUTION, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setResolution((Resolution) value);
      }
    });
    sSetCommandMap.put(SHUTTER_TRIGGER, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setShutterTrigger((ShutterTrigger) value);
      }
    });
    sSetCommandMap.put(SHUTTER_SPEED, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setShutterSpeed((ShutterSpeed) value);
      }
    });
    sSetCommandMap.put(SLOW_MOTION, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setSlowMotion((SlowMotion) value);
      }
    });
    sSetCommandMap.put(BACK_SOFT_SKIN, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setBackSoftSkin((BackSoftSkin) value);
      }
    });
    sSetCommandMap.put(FRONT_SOFT_SKIN, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setFrontSoftSkin((FrontSoftSkin) value);
      }
    });
    sSetCommandMap.put(TOUCH_CAPTURE, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setTouchCapture((TouchCapture) value);
      }
    });
    sSetCommandMap.put(TOUCH_INTENTION, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setTouchIntention((TouchIntention) value);
      }
    });
    sSetCommandMap.put(VIDEO_CODEC, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setVideoCodec((VideoCodec) value);
      }
    });
    sSetCommandMap.put(VIDEO_HDR, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setVideoHdr((VideoHdr) value);
      }
    });
    sSetCommandMap.put(VIDEO_SIZE, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setVideoSize((VideoSize) value);
      }
    });
    sSetCommandMap.put(VIDEO_STABILIZER, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setVideoStabilizer((VideoStabilizer) value);
      }
    });
    sSetCommandMap.put(WHITE_BALANCE, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setWhiteBalance((WhiteBalance) value);
      }
    });
    sSetCommandMap.put(FACE_DETECTION, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setFaceDetection((FaceDetection) value);
      }
    });
    sSetCommandMap.put(AUTO_FOCUS_LOCK, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setAutoFocusLock((AutoFocusLock) value);
      }
    });
    sSetCommandMap.put(PRE_AUTO_FOCUS, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setPreAutoFocus((PreAutoFocus) value);
      }
    });
    sSetCommandMap.put(AWB_PRIORITY, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setAwbPriority((AwbPriority) value);
      }
    });
    sSetCommandMap.put(WB_EXTENSION_DATA, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setWbExtensionData((WbExtensionData) value);
      }
    });
    sSetCommandMap.put(DISPLAY_MODE, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setDisplayMode((DisplayMode) value);
      }
    });
    sSetCommandMap.put(PHOTO_FORMAT, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setPhotoFormat((PhotoFormat) value);
      }
    });
    sSetCommandMap.put(BURST_FEEDBACK, new SettingsBase.SetCommand() {
      @Override
      public <T> boolean setValue(SettingsBase base, SettingKey.Key<T> key, T value,
          Map<CameraProSettingChangedListener, Handler> listeners) {
        return ((CameraSettings) base).setBurstFeedback((BurstFeedback) value);
      }
    });
  }

  /*
   * Get options command for each settings
   */
  private static final HashMap<SettingKey.Key, SettingsBase.GetOptionsCommand>
      sGetOptionsCommandMap;
  static {
    // Each options entry computes the allowed values from this instance's fixed capturing mode and
    // camera id, and for some keys also from live state. The array is cast unchecked to T[], which
    // holds while each options method returns an array of the key's value class.
    sGetOptionsCommandMap = new HashMap<SettingKey.Key, SettingsBase.GetOptionsCommand>();
    sGetOptionsCommandMap.put(ASPECT_RATIO, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        CameraSettings settings = (CameraSettings) base;
        return (T[]) AspectRatio.getOptions(settings.mCapturingMode, settings.mCameraId);
      }
    });
    sGetOptionsCommandMap.put(BOKEH, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        // Bokeh offers every enum constant regardless of mode or camera. No camera-dependent
        // filtering happens here.
        return (T[]) Bokeh.values();
      }
    });
    sGetOptionsCommandMap.put(DISPLAY_FLASH, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        CameraSettings settings = (CameraSettings) base;
        return (T[]) DisplayFlash.getOptions(settings.mCapturingMode, settings.mCameraId);
      }
    });
    sGetOptionsCommandMap.put(DISTORTION_CORRECTION, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        return (T[]) DistortionCorrection.getOptions(((CameraSettings) base).mCameraId);
      }
    });
    sGetOptionsCommandMap.put(DRIVE_MODE, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        CameraSettings settings = (CameraSettings) base;
        return (T[]) DriveMode.getOptions();
      }
    });
    sGetOptionsCommandMap.put(EV, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        return (T[]) Ev.getOptions(((CameraSettings) base).mCameraId);
      }
    });
    sGetOptionsCommandMap.put(FAULT_DETECTION, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        return (T[]) FaultDetection.getOptions(((CameraSettings) base).mCapturingMode);
      }
    });
    sGetOptionsCommandMap.put(FLASH, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        return (T[]) Flash.getOptions(((CameraSettings) base).mCapturingMode);
      }
    });
    sGetOptionsCommandMap.put(FOCUS_AREA, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        return (T[]) FocusArea.getOptions(((CameraSettings) base).mCameraId);
      }
    });
    sGetOptionsCommandMap.put(FOCUS_MODE, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        return (T[]) FocusMode.getOptions(((CameraSettings) base).mCameraId);
      }
    });
    sGetOptionsCommandMap.put(FOCUS_FRAME_COLOR, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        return (T[]) FocusFrameColor.getOptions();
      }
    });
    sGetOptionsCommandMap.put(HDR, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        CameraSettings settings = (CameraSettings) base;
        return (T[]) Hdr.getOptions(settings.mCapturingMode, settings.mCameraId);
      }
    });
    sGetOptionsCommandMap.put(ISO, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        CameraSettings settings = (CameraSettings) base;
        // ISO options also depend on the current mResolution, so changing the resolution can
        // shrink or grow this list. setIso clamps its input against exactly this call, so the
        // options and the accepted values stay aligned.
        return (T[]) Iso.getOptions(settings.mCapturingMode, settings.mCameraId,
            settings.mResolution);
      }
    });
    sGetOptionsCommandMap.put(METERING, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        CameraSettings settings = (CameraSettings) base;
        return (T[]) Metering.getOptions(settings.mCapturingMode, settings.mCameraId);
      }
    });
    sGetOptionsCommandMap.put(MULTI_FRAME_NR_MODE, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        return (T[]) MultiFrameNrMode.getOptions(((CameraSettings) base).mCameraId);
      }
    });
    sGetOptionsCommandMap.put(OBJECT_TRACKING, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        return (T[]) ObjectTracking.getOptions(((CameraSettings) base).mCameraId);
      }
    });
    sGetOptionsCommandMap.put(RESOLUTION, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        CameraSettings settings = (CameraSettings) base;
        return (T[]) Resolution.getOptions(settings.mCapturingMode, settings.mCameraId);
      }
    });
    sGetOptionsCommandMap.put(SHUTTER_TRIGGER, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        CameraSettings settings = (CameraSettings) base;
        return (T[]) ShutterTrigger.getOptions(settings.mCapturingMode, settings.mCameraId);
      }
    });
    sGetOptionsCommandMap.put(SHUTTER_SPEED, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        CameraSettings settings = (CameraSettings) base;
        return (T[]) ShutterSpeed.getOptions(settings.mCapturingMode, settings.mCameraId);
      }
    });
    sGetOptionsCommandMap.put(SLOW_MOTION, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        CameraSettings settings = (CameraSettings) base;
        return (T[]) SlowMotion.getOptions(settings.mCapturingMode, settings.mCameraId);
      }
    });
    sGetOptionsCommandMap.put(BACK_SOFT_SKIN, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        CameraSettings settings = (CameraSettings) base;
        return (T[]) BackSoftSkin.getOptions(settings.mCapturingMode, settings.mCameraId);
      }
    });
    sGetOptionsCommandMap.put(FRONT_SOFT_SKIN, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        CameraSettings settings = (CameraSettings) base;
        return (T[]) FrontSoftSkin.getOptions(settings.mCapturingMode, settings.mCameraId);
      }
    });
    sGetOptionsCommandMap.put(TOUCH_CAPTURE, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        return (T[]) TouchCapture.getOptions();
      }
    });
    sGetOptionsCommandMap.put(TOUCH_INTENTION, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        CameraSettings settings = (CameraSettings) base;
        return (T[]) TouchIntention.getOptions(settings.mCapturingMode, settings.mCameraId);
      }
    });
    sGetOptionsCommandMap.put(VIDEO_CODEC, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        return (T[]) VideoCodec.getOptions(((CameraSettings) base).mCapturingMode);
      }
    });
    sGetOptionsCommandMap.put(VIDEO_HDR, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        CameraSettings settings = (CameraSettings) base;
        return (T[]) VideoHdr.getOptions(settings.mCapturingMode, settings.mCameraId);
      }
    });
    sGetOptionsCommandMap.put(VIDEO_SIZE, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        CameraSettings settings = (CameraSettings) base;
        // Video size options also depend on mConfig, which updateVideoSizeByConfiguration
        // refreshes. Reading options before that call uses the configuration object created at
        // construction.
        return (T[]) VideoSize.getOptions(settings.mCapturingMode, settings.mCameraId,
            settings.mConfig);
      }
    });
    sGetOptionsCommandMap.put(VIDEO_STABILIZER, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        CameraSettings settings = (CameraSettings) base;
        return (T[]) VideoStabilizer.getOptions(settings.mCapturingMode, settings.mCameraId);
      }
    });
    sGetOptionsCommandMap.put(WHITE_BALANCE, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        CameraSettings settings = (CameraSettings) base;
        return (T[]) WhiteBalance.getOptions(settings.mCapturingMode, settings.mCameraId);
      }
    });
    sGetOptionsCommandMap.put(FACE_DETECTION, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        CameraSettings settings = (CameraSettings) base;
        return (T[]) FaceDetection.getOptions(settings.mCapturingMode, settings.mCameraId);
      }
    });
    sGetOptionsCommandMap.put(PRE_AUTO_FOCUS, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        return (T[]) PreAutoFocus.getOptions(((CameraSettings) base).mCapturingMode);
      }
    });
    sGetOptionsCommandMap.put(AWB_PRIORITY, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        return (T[]) AwbPriority.getOptions(((CameraSettings) base).mCameraId);
      }
    });
    sGetOptionsCommandMap.put(PHOTO_FORMAT, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        CameraSettings settings = (CameraSettings) base;
        return (T[]) PhotoFormat.getOptions(settings.mCapturingMode, settings.mCameraId);
      }
    });
    sGetOptionsCommandMap.put(BURST_FEEDBACK, new SettingsBase.GetOptionsCommand() {
      @Override
      public <T> T[] getOptions(SettingsBase base, SettingKey.Key<T> key) {
        return (T[]) BurstFeedback.getOptions();
      }
    });
  }

  /*
   * Varieties of camera settings
   */
  private AspectRatio mAspectRatio;
  /**
   * Current values, one field per key. Each is null until loadAll or setDefault assigns it.
   * Setters that call equals or intValue on the current value, and the resolvers that dereference
   * these fields, need that to have happened first.
   */
  private Bokeh mBokeh;
  private Integer mBokehStrength;
  private DisplayFlash mDisplayFlash;
  private DistortionCorrection mDistortionCorrection;
  private DriveMode mDriveMode;
  private Ev mEv;
  private FaultDetection mFaultDetection;
  private Flash mFlash;
  private FocusArea mFocusArea;
  private FocusMode mFocusMode;
  private FocusFrameColor mFocusFrameColor;
  private Float mFocusDistance;
  private Hdr mHdr;
  private Iso mIso;
  private Metering mMetering;
  private MultiFrameNrMode mMultiFrameNrMode;
  private ObjectTracking mObjectTracking;
  private Resolution mResolution;
  private ShutterTrigger mShutterTrigger;
  private ShutterSpeed mShutterSpeed;
  private SlowMotion mSlowMotion;
  private FrontSoftSkin mFrontSoftSkin;
  private BackSoftSkin mBackSoftSkin;
  private TouchCapture mTouchCapture;
  private TouchIntention mTouchIntention;
  private VideoCodec mVideoCodec;
  private VideoHdr mVideoHdr;
  private VideoSize mVideoSize;
  private VideoStabilizer mVideoStabilizer;
  private WhiteBalance mWhiteBalance;
  private FaceDetection mFaceDetection;
  /**
   * mAutoFocusLock lives in memory only. Neither setAutoFocusLock, setDefault nor setAll writes it
   * to mPreferences, so loadAll restores it only if some other code stored it.
   */
  private AutoFocusLock mAutoFocusLock;
  private PreAutoFocus mPreAutoFocus;
  private AwbPriority mAwbPriority;
  private WbExtensionData mWbExtensionData;
  private DisplayMode mDisplayMode;
  private PhotoFormat mPhotoFormat;
  private BurstFeedback mBurstFeedback;
  /**
   * Derived from mVideoSize or mResolution by resolvePreviewSize and never persisted. It is
   * recomputed on load and after aspect ratio, resolution, video size or video HDR changes.
   */
  private Rect mPreviewRect;
  /**
   * Lazily filled cache of the stored FINGER_PRINT value. getFingerPrint reads the preference only
   * while this is null, and setFingerPrint writes through only on a real change.
   */
  private String mFingerPrint;

  /**
   * Video quality configuration used by the VIDEO_SIZE options and by isLimitForSizeOrDuration.
   * updateVideoSizeByConfiguration updates its contents in place through initInSync; the field
   * itself is never reassigned.
   */
  private Configurations mConfig = new Configurations();

  /**
   * The mode and camera id are fixed for the life of the instance. They choose the preference
   * store, feed every mode- or camera-dependent options and default lookup, and are what isSameKey
   * compares.
   */
  private final CapturingMode mCapturingMode;
  private final CameraInfo.CameraId mCameraId;

  /**
   * Constructor for the CameraSetting instance.
   *
   * @param mode A {@code CapturingMode} instance
   * @param id A {@code CameraId} instance
   */
  CameraSettings(CapturingMode mode, CameraInfo.CameraId id) {
    // The preference store name is derived from both mode and id, so each mode and camera pair
    // reads and writes its own store. Values set here do not leak between pairs.
    mCapturingMode = mode;
    mCameraId = id;
    mPreferences = new CameraProPreferences(PhotoProApplication.getContext(),
        CameraProPreferences.getCameraSettingPreferencesName(mode, id), true);
  }

  /**
   * Constructor which is specific for the Memory recall mode.
   *
   * @param id A {@code CameraId} instance
   */
  CameraSettings(CameraInfo.CameraId id) {
    // The memory recall instance fixes its mode to MR and names its store by camera id alone, so
    // it stays separate from the per-mode stores. setDefault substitutes
    // CapturingMode.getDefaultValue() for MR when it computes mode-dependent defaults.
    mCapturingMode = CapturingMode.MR;
    mCameraId = id;
    mPreferences = new CameraProPreferences(PhotoProApplication.getContext(),
        CameraProPreferences.getMemoryRecallCameraSettingPreferencesName(id), true);
  }

  @Override
  <T> SettingsBase.GetCommand getGetCommand(SettingKey.Key<T> key) {
    // Returns null for a key without a getter entry, for example ZOOM_RATIO or FINGER_PRINT.
    return sGetCommandMap.get(key);
  }

  @Override
  <T> SettingsBase.SetCommand getSetCommand(SettingKey.Key<T> key) {
    // Returns null for keys that cannot be set through this class, such as PREVIEW_SIZE or
    // ZOOM_RATIO.
    return sSetCommandMap.get(key);
  }

  @Override
  <T> SettingsBase.GetOptionsCommand getGetOptionsCommand(SettingKey.Key<T> key) {
    // Returns null for keys with no options provider, such as FOCUS_DISTANCE, BOKEH_STRENGTH or
    // AUTO_FOCUS_LOCK.
    return sGetOptionsCommandMap.get(key);
  }

  /**
   * Sets a value and reports every key whose value changed as a result, cascades included. It
   * snapshots all registered keys, delegates to the base set, and then diffs the snapshot against
   * the new values. The snapshot is compared with equals on the old values, so every key in
   * getAllKeySet must hold a non-null value first; loadAll or setDefault(true) establishes that.
   */
  @Override
  <T> boolean set(SettingKey.Key<T> key, T value,
      Map<CameraProSettingChangedListener, Handler> listeners) {
    // Store current values of all settings.
    Map<SettingKey.Key, Object> beforeKeyValues = createKeyValue();
    // Call overridden method.
    boolean result = super.set(key, value, listeners);
    // The diff and the notification run only when the requested setting itself changed. A rejected
    // or unchanged value returns false and posts nothing.
    if (result) {
      List<String> keys = new ArrayList<String>(); // Storing keys of changed settings.
      // The requested key always comes first in the list. The keys changed by cascades follow in
      // the iteration order of the static HashMap, which is not a fixed order listeners can rely
      // on.
      keys.add(key.getName()); // Insert a key.
      for (SettingKey.Key eachKey : getAllKeySet()) {
        if (eachKey == key) {
          // The requested key is already in the list, so skipping it by identity avoids naming it
          // twice.
          continue; // Skip current key.
        }
        // Example: with HDR_ON and Flash on, a set to a burst DriveMode that is accepted makes
        // resolveDriveModeHdr and resolveDriveModeFlash change both. The list then reads
        // DRIVE_MODE followed by HDR and FLASH in map order. Changes to PREVIEW_SIZE are detected
        // here too, because it has a getter.
        if (!beforeKeyValues.get(eachKey).equals(get(eachKey))) {
          keys.add(eachKey.getName());
        }
      }
      // Notify.
      onSettingChanged(keys, listeners);
    }
    // The result reflects only the requested key, even when only cascaded keys were notified
    // alongside it.
    return result;
  }

  /**
   * Set setting without notification.
   *
   * @param <T> Value type of the key
   * @param key A key to update
   * @param value A new value
   * @return Returns true if setting has changed.
   */
  <T> boolean set(SettingKey.Key<T> key, T value) {
    // Goes straight to the base set with null listeners, skipping the snapshot and the diff in the
    // override above. The setter and its cascades still run, but no listener ever hears about the
    // change.
    return super.set(key, value, null);
  }

  /**
   * Create a map which contains all key-values.
   *
   * @return A {@code Map} instance
   */
  private Map<SettingKey.Key, Object> createKeyValue() {
    // Captures the value of every key that has a getter. The set override diffs against this map
    // afterwards, so it must be built before anything is modified.
    Map<SettingKey.Key, Object> result = new HashMap<SettingKey.Key, Object>();
    for (SettingKey.Key key : getAllKeySet()) {
      result.put(key, get(key));
    }
    return result;
  }

  /**
   * Check if this instance has same key as argument.
   *
   * @param mode The {@code CapturingMode} to compare
   * @param id The {@code CameraId} to compare
   * @return True if the key is the same
   */
  boolean isSameKey(CapturingMode mode, CameraInfo.CameraId id) {
    // Both are compared by reference. This matches when callers pass the same constants the
    // instance was built with.
    return mCapturingMode == mode && mCameraId == id;
  }

  /**
   * Apply this instance settings to persistent.
   */
  void apply() {
    // Hands the pending preference writes of this instance to mPreferences.apply. Values assigned
    // through the setters are already held by mPreferences before this is called.
    mPreferences.apply();
  }

  /**
   * Returns all key set.
   *
   * @return Key set.
   */
  static Set<SettingKey.Key> getAllKeySet() {
    // Returns the live key view of the static getter map, shared by all instances. Callers must
    // not modify it, since that would change the keys every instance reports.
    return sGetCommandMap.keySet();
  }

  /**
   * Compare each setting.
   *
   * @param settings Setting to compare.
   * @return List of key names whose values are different.
   */
  List<String> getDifferentKeys(CameraSettings settings) {
    List<String> result = new ArrayList<String>();
    for (SettingKey.Key key : getAllKeySet()) {
      // Objects.equals treats two nulls as equal and a single null as different. Example: if only
      // HDR and ISO differ between two instances, the result is [HDR, ISO] in key-set order.
      // Unlike the set override, this copes with settings that were never loaded.
      if (!Objects.equals(this.get(key), settings.get(key))) {
        result.add(key.getName());
      }
    }
    return result;
  }

  /**
   * Load all settings.
   */
  void loadAll() {
    // Loads from this instance's own store. The overload below accepts another store, for example
    // one built elsewhere, while still writing defaults into mPreferences.
    loadAll(mPreferences);
  }

  /**
   * Load all settings with provided {@code CameraProPreferences}.
   *
   * @param preferences A {@code CameraProPreferences} to load all settings.
   */
  void loadAll(CameraProPreferences preferences) {
    // The start time is taken unconditionally but only logged in debug builds, together with the
    // end time at the bottom of the method.
    long startTime = SystemClock.uptimeMillis();
    if (CamLog.DEBUG) {
      CamLog.d("E");
    }
    String fingerPrint = getFingerPrint();
    // A stored fingerprint that differs from Build.FINGERPRINT triggers migration of this mode and
    // camera's settings before they are read, so the values parsed below are already in the
    // current format.
    if (!Build.FINGERPRINT.equals(fingerPrint)) {
      // The new fingerprint is recorded only after a successful migration. On failure it keeps its
      // old value and loading continues with the stored data. The migration is then tried again on
      // the next load, unless the store turns out to be empty, which records the fingerprint below
      // anyway.
      if (CameraProSettingMigrator.migrate(mCapturingMode, mCameraId)) {
        setFingerPrint(Build.FINGERPRINT);
      } else {
        CamLog.e("Failed to migration for " + mCapturingMode + ":" + mCameraId);
      }
    }
    // Reads from the given preferences, which may differ from mPreferences. Defaults filled
    // afterwards still go into mPreferences.
    Map<String, ?> map = preferences.getAll();
    // An empty store means nothing was ever saved for this pair. Only the fingerprint is recorded
    // here, and setDefault(false) below fills every field.
    if (map.isEmpty()) { // SharedPreferences is empty, default value is set to it.
      setFingerPrint(Build.FINGERPRINT);
    } else {
      // Each stored entry is routed to its field by name. An entry matching no key leaves its
      // field as it was, and setDefault later fills any field still null.
      for (Map.Entry<String, ?> entry : map.entrySet()) {
        if (ASPECT_RATIO.getName().equals(entry.getKey())) {
          // Enum settings are stored by constant name. valueOf throws IllegalArgumentException on
          // a name that no longer exists and the cast throws ClassCastException on a non-string
          // value; neither is caught here, so one bad entry aborts the whole load.
          mAspectRatio = AspectRatio.valueOf((String) entry.getValue());
        } else if (BOKEH.getName().equals(entry.getKey())) {
          mBokeh = Bokeh.valueOf((String) entry.getValue());
        } else if (BOKEH_STRENGTH.getName().equals(entry.getKey())) {
          // Bokeh strength is stored as an Integer rather than a name, so it is cast directly.
          mBokehStrength = (Integer) entry.getValue();
        } else if (DISPLAY_FLASH.getName().equals(entry.getKey())) {
          mDisplayFlash = DisplayFlash.valueOf((String) entry.getValue());
        } else if (DISTORTION_CORRECTION.getName().equals(entry.getKey())) {
          mDistortionCorrection = DistortionCorrection.valueOf((String) entry.getValue());
        } else if (DRIVE_MODE.getName().equals(entry.getKey())) {
          mDriveMode = DriveMode.valueOf((String) entry.getValue());
        } else if (EV.getName().equals(entry.getKey())) {
          mEv = Ev.valueOf((String) entry.getValue());
        } else if (FAULT_DETECTION.getName().equals(entry.getKey())) {
          mFaultDetection = FaultDetection.valueOf((String) entry.getValue());
        } else if (FLASH.getName().equals(entry.getKey())) {
          mFlash = Flash.valueOf((String) entry.getValue());
        } else if (FOCUS_AREA.getName().equals(entry.getKey())) {
          mFocusArea = FocusArea.valueOf((String) entry.getValue());
        } else if (FOCUS_MODE.getName().equals(entry.getKey())) {
          mFocusMode = FocusMode.valueOf((String) entry.getValue());
        } else if (FOCUS_FRAME_COLOR.getName().equals(entry.getKey())) {
          mFocusFrameColor = FocusFrameColor.valueOf((String) entry.getValue());
        } else if (FOCUS_DISTANCE.getName().equals(entry.getKey())) {
          // Focus distance is stored as a Float and cast directly.
          mFocusDistance = (Float) entry.getValue();
        } else if (HDR.getName().equals(entry.getKey())) {
          mHdr = Hdr.valueOf((String) entry.getValue());
        } else if (ISO.getName().equals(entry.getKey())) {
          mIso = Iso.valueOf((String) entry.getValue());
        } else if (METERING.getName().equals(entry.getKey())) {
          mMetering = Metering.valueOf((String) entry.getValue());
        } else if (MULTI_FRAME_NR_MODE.getName().equals(entry.getKey())) {
          mMultiFrameNrMode = MultiFrameNrMode.valueOf((String) entry.getValue());
        } else if (OBJECT_TRACKING.getName().equals(entry.getKey())) {
          mObjectTracking = ObjectTracking.valueOf((String) entry.getValue());
        } else if (RESOLUTION.getName().equals(entry.getKey())) {
          mResolution = Resolution.valueOf((String) entry.getValue());
        } else if (SHUTTER_TRIGGER.getName().equals(entry.getKey())) {
          mShutterTrigger = ShutterTrigger.valueOf((String) entry.getValue());
        } else if (SHUTTER_SPEED.getName().equals(entry.getKey())) {
          mShutterSpeed = ShutterSpeed.valueOf((String) entry.getValue());
        } else if (SLOW_MOTION.getName().equals(entry.getKey())) {
          mSlowMotion = SlowMotion.valueOf((String) entry.getValue());
        } else if (BACK_SOFT_SKIN.getName().equals(entry.getKey())) {
          mBackSoftSkin = BackSoftSkin.valueOf((String) entry.getValue());
        } else if (FRONT_SOFT_SKIN.getName().equals(entry.getKey())) {
          mFrontSoftSkin = FrontSoftSkin.valueOf((String) entry.getValue());
        } else if (TOUCH_CAPTURE.getName().equals(entry.getKey())) {
          mTouchCapture = TouchCapture.valueOf((String) entry.getValue());
        } else if (TOUCH_INTENTION.getName().equals(entry.getKey())) {
          mTouchIntention = TouchIntention.valueOf((String) entry.getValue());
        } else if (VIDEO_CODEC.getName().equals(entry.getKey())) {
          mVideoCodec = VideoCodec.valueOf((String) entry.getValue());
        } else if (VIDEO_HDR.getName().equals(entry.getKey())) {
          mVideoHdr = VideoHdr.valueOf((String) entry.getValue());
        } else if (VIDEO_SIZE.getName().equals(entry.getKey())) {
          mVideoSize = VideoSize.valueOf((String) entry.getValue());
        } else if (VIDEO_STABILIZER.getName().equals(entry.getKey())) {
          mVideoStabilizer = VideoStabilizer.valueOf((String) entry.getValue());
        } else if (WHITE_BALANCE.getName().equals(entry.getKey())) {
          mWhiteBalance = WhiteBalance.valueOf((String) entry.getValue());
        } else if (FACE_DETECTION.getName().equals(entry.getKey())) {
          mFaceDetection = FaceDetection.valueOf((String) entry.getValue());
        } else if (AUTO_FOCUS_LOCK.getName().equals(entry.getKey())) {
          // This branch only sees a value if something else wrote AUTO_FOCUS_LOCK to the store,
          // since the setters and setDefault here keep it in memory.
          mAutoFocusLock = AutoFocusLock.valueOf((String) entry.getValue());
        } else if (PRE_AUTO_FOCUS.getName().equals(entry.getKey())) {
          mPreAutoFocus = PreAutoFocus.valueOf((String) entry.getValue());
        } else if (AWB_PRIORITY.getName().equals(entry.getKey())) {
          mAwbPriority = AwbPriority.valueOf((String) entry.getValue());
        } else if (WB_EXTENSION_DATA.getName().equals(entry.getKey())) {
          // White balance extension data is stored as a serialized string and rebuilt through
          // ExtensionData.deserialize, not through valueOf.
          mWbExtensionData = ExtensionData.deserialize((String) entry.getValue(),
              WbExtensionData.class);
        } else if (DISPLAY_MODE.getName().equals(entry.getKey())) {
          mDisplayMode = DisplayMode.valueOf((String) entry.getValue());
        } else if (PHOTO_FORMAT.getName().equals(entry.getKey())) {
          mPhotoFormat = PhotoFormat.valueOf((String) entry.getValue());
        } else if (BURST_FEEDBACK.getName().equals(entry.getKey())) {
          mBurstFeedback = BurstFeedback.valueOf((String) entry.getValue());
        } else {
          // Names without a branch are logged and skipped. This includes the FINGER_PRINT entry
          // written by setFingerPrint and any key dropped from this chain.
          CamLog.w("Unexpected key-value: " + entry.getKey() + "-" + entry.getValue());
        }
      }
    }
    // Make sure every value(s) are set.
    setDefault(false);
    // setDefault recomputes mPreviewRect only while it is null, so on a reload it would keep the
    // old rectangle. Recomputing here makes the preview size follow the values just loaded. The
    // empty-store case skips this because setDefault has already computed it from fresh defaults.
    if (!map.isEmpty()) {
      resolvePreviewSize();
    }
    // Elapsed time covers migration, parsing and defaulting.
    long endTime = SystemClock.uptimeMillis();
    if (CamLog.DEBUG) {
      CamLog.d("X: elapsed time " + (endTime - startTime) + " ms");
    }
  }

  /**
   * Set default values for the camera settings.
   *
   * @param isForce True if this will override current value.
   */
  void setDefault(boolean isForce) {
    // Memory recall has no defaults of its own, so mode-dependent defaults are computed for the
    // default capturing mode. The camera id is still used as it is.
    CapturingMode modeForDefaultSetting = mCapturingMode;
    if (mCapturingMode == CapturingMode.MR) {
      modeForDefaultSetting = CapturingMode.getDefaultValue();
    }

    // Each block either forces the default (isForce) or fills only a null field, then writes the
    // value through to mPreferences. Example: with isForce false and only mIso null, only ISO
    // becomes Iso.getDefaultValue() and every other setting is left alone.
    if (isForce || mAspectRatio == null) {
      mAspectRatio = AspectRatio.getDefaultValue(modeForDefaultSetting, mCameraId);
      mPreferences.set(ASPECT_RATIO, mAspectRatio);
    }
    if (isForce || mBokeh == null) {
      mBokeh = Bokeh.OFF;
      mPreferences.set(BOKEH, mBokeh);
    }
    if (isForce || mBokehStrength == null) {
      mBokehStrength = Bokeh.DEFAULT.getInitialIntValue();
      mPreferences.set(BOKEH_STRENGTH, mBokehStrength);
    }
    if (isForce || mDisplayFlash == null) {
      mDisplayFlash = DisplayFlash.getDefaultValue();
      mPreferences.set(DISPLAY_FLASH, mDisplayFlash);
    }
    if (isForce || mDistortionCorrection == null) {
      mDistortionCorrection = DistortionCorrection.getDefaultValue(mCameraId);
      mPreferences.set(DISTORTION_CORRECTION, mDistortionCorrection);
    }
    if (isForce || mDriveMode == null) {
      mDriveMode = DriveMode.getDefaultValue();
      mPreferences.set(DRIVE_MODE, mDriveMode);
    }
    if (isForce || mEv == null) {
      mEv = Ev.ZERO;
      mPreferences.set(EV, mEv);
    }
    if (isForce || mFaultDetection == null) {
      mFaultDetection = FaultDetection.OFF;
      mPreferences.set(FAULT_DETECTION, mFaultDetection);
    }
    if (isForce || mFlash == null) {
      // The flash default comes from LedOptionsResolver rather than from the mode or camera,
      // unlike most defaults in this method.
      mFlash = LedOptionsResolver.getInstance().getDefaultFlash();
      mPreferences.set(FLASH, mFlash);
    }
    if (isForce || mFocusArea == null) {
      mFocusArea = FocusArea.getDefaultValue(mCameraId);
      mPreferences.set(FOCUS_AREA, mFocusArea);
    }
    if (isForce || mFocusMode == null) {
      mFocusMode = FocusMode.getDefaultValue(mCameraId);
      mPreferences.set(FOCUS_MODE, mFocusMode);
    }
    if (isForce || mFocusFrameColor == null) {
      mFocusFrameColor = FocusFrameColor.getDefaultValue();
      mPreferences.set(FOCUS_FRAME_COLOR, mFocusFrameColor);
    }
    if (isForce || mFocusDistance == null) {
      mFocusDistance = FocusDistance.getDefaultDistance();
      mPreferences.set(FOCUS_DISTANCE, mFocusDistance);
    }
    if (isForce || mHdr == null) {
      // Uses modeForDefaultSetting, so an MR instance gets the HDR default of the default
      // capturing mode.
      mHdr = Hdr.getDefaultValue(modeForDefaultSetting, mCameraId);
      mPreferences.set(HDR, mHdr);
    }
    if (isForce || mIso == null) {
      mIso = Iso.getDefaultValue();
      mPreferences.set(ISO, mIso);
    }
    if (isForce || mMetering == null) {
      mMetering = Metering.getDefaultValue(modeForDefaultSetting, mCameraId);
      mPreferences.set(METERING, mMetering);
    }
    if (isForce || mMultiFrameNrMode == null) {
      mMultiFrameNrMode = MultiFrameNrMode.getDefaultValue(modeForDefaultSetting, mCameraId);
      mPreferences.set(MULTI_FRAME_NR_MODE, mMultiFrameNrMode);
    }
    if (isForce || mObjectTracking == null) {
      mObjectTracking = ObjectTracking.getDefault(modeForDefaultSetting, mCameraId);
      mPreferences.set(OBJECT_TRACKING, mObjectTracking);
    }
    if (isForce || mResolution == null) {
      // The resolution default must be in place before the preview size is resolved at the end of
      // this method, which reads mResolution for still modes.
      mResolution = Resolution.getDefaultValue(modeForDefaultSetting, mCameraId);
      mPreferences.set(RESOLUTION, mResolution);
    }
    if (isForce || mShutterTrigger == null) {
      mShutterTrigger = ShutterTrigger.getDefaultValue(modeForDefaultSetting);
      mPreferences.set(SHUTTER_TRIGGER, mShutterTrigger);
    }
    if (isForce || mShutterSpeed == null) {
      mShutterSpeed = ShutterSpeed.getDefaultValue(modeForDefaultSetting, mCameraId);
      mPreferences.set(SHUTTER_SPEED, mShutterSpeed);
    }
    if (isForce || mSlowMotion == null) {
      mSlowMotion = SlowMotion.getDefaultValue(modeForDefaultSetting, mCameraId);
      mPreferences.set(SLOW_MOTION, mSlowMotion);
    }
    if (isForce || mBackSoftSkin == null) {
      mBackSoftSkin = BackSoftSkin.getDefaultValue(modeForDefaultSetting, mCameraId);
      mPreferences.set(BACK_SOFT_SKIN, mBackSoftSkin);
    }
    if (isForce || mFrontSoftSkin == null) {
      mFrontSoftSkin = FrontSoftSkin.getDefaultValue(modeForDefaultSetting, mCameraId);
      mPreferences.set(FRONT_SOFT_SKIN, mFrontSoftSkin);
    }
    if (isForce || mTouchCapture == null) {
      mTouchCapture = TouchCapture.OFF;
      mPreferences.set(TOUCH_CAPTURE, mTouchCapture);
    }
    if (isForce || mTouchIntention == null) {
      mTouchIntention = TouchIntention.getDefaultValue(modeForDefaultSetting, mCameraId);
      mPreferences.set(TOUCH_INTENTION, mTouchIntention);
    }
    if (isForce || mVideoCodec == null) {
      // This is the codec setDefault writes; it is chosen here independently of sDefaultValuesMap.
      mVideoCodec = VideoCodec.H264;
      mPreferences.set(VIDEO_CODEC, mVideoCodec);
    }
    if (isForce || mVideoHdr == null) {
      mVideoHdr = VideoHdr.getDefault();
      mPreferences.set(VIDEO_HDR, mVideoHdr);
    }
    if (isForce || mVideoSize == null) {
      // The video size default depends on mSlowMotion, which is why slow motion is defaulted
      // earlier. Example: STANDARD_SLOW_MOTION yields HD, and any other value yields FULL_HD.
      if (mSlowMotion == SlowMotion.STANDARD_SLOW_MOTION) {
        mVideoSize = VideoSize.HD;
      } else {
        mVideoSize = VideoSize.FULL_HD;
      }
      mPreferences.set(VIDEO_SIZE, mVideoSize);
    }
    if (isForce || mVideoStabilizer == null) {
      mVideoStabilizer = VideoStabilizer.OFF;
      mPreferences.set(VIDEO_STABILIZER, mVideoStabilizer);
    }
    if (isForce || mWhiteBalance == null) {
      mWhiteBalance = WhiteBalance.AUTO;
      mPreferences.set(WHITE_BALANCE, mWhiteBalance);
    }
    if (isForce || mFaceDetection == null) {
      mFaceDetection = FaceDetection.getDefaultValue(modeForDefaultSetting, mCameraId);
      mPreferences.set(FACE_DETECTION, mFaceDetection);
    }
    if (isForce || mAutoFocusLock == null) {
      // Reset in memory only; unlike the neighbouring blocks, nothing is written to mPreferences.
      mAutoFocusLock = AutoFocusLock.OFF;
    }
    if (isForce || mPreAutoFocus == null) {
      mPreAutoFocus = PreAutoFocus.ON;
      mPreferences.set(PRE_AUTO_FOCUS, mPreAutoFocus);
    }
    if (isForce || mAwbPriority == null) {
      mAwbPriority = AwbPriority.STANDARD;
      mPreferences.set(AWB_PRIORITY, mAwbPriority);
    }
    if (isForce || mWbExtensionData == null) {
      mWbExtensionData = WbExtensionData.getDefaultExtensionValue();
      mPreferences.set(WB_EXTENSION_DATA, mWbExtensionData);
    }
    if (isForce || mDisplayMode == null) {
      mDisplayMode = DisplayMode.getDefaultValue();
      mPreferences.set(DISPLAY_MODE, mDisplayMode);
    }
    if (isForce || mPhotoFormat == null) {
      mPhotoFormat = PhotoFormat.JPEG;
      mPreferences.set(PHOTO_FORMAT, mPhotoFormat);
    }
    if (isForce || mBurstFeedback == null) {
      mBurstFeedback = BurstFeedback.getDefaultValue();
      mPreferences.set(BURST_FEEDBACK, mBurstFeedback);
    }
    // Runs last because resolvePreviewSize reads mCapturingMode together with mVideoSize,
    // mResolution and mVideoHdr, all of which are assigned above. It uses the real mode, so MR is
    // passed through unchanged here.
    if (isForce || mPreviewRect == null) {
      resolvePreviewSize();
    }
  }

  /**
   * Set all settings to the memory in integrity. This can improve capturing preparation time.
   */
  void setAll() {
    // Writes every loaded value back into mPreferences and skips null fields, so it can be called
    // before loading without storing nulls. mAutoFocusLock, mPreviewRect and the fingerprint are
    // not written here.
    if (mAspectRatio != null) {
      mPreferences.set(ASPECT_RATIO, mAspectRatio);
    }
    if (mBokeh != null) {
      mPreferences.set(BOKEH, mBokeh);
    }
    if (mBokehStrength != null) {
      mPreferences.set(BOKEH_STRENGTH, mBokehStrength);
    }
    if (mDisplayFlash != null) {
      mPreferences.set(DISPLAY_FLASH, mDisplayFlash);
    }
    if (mDistortionCorrection != null) {
      mPreferences.set(DISTORTION_CORRECTION, mDistortionCorrection);
    }
    if (mDriveMode != null) {
      mPreferences.set(DRIVE_MODE, mDriveMode);
    }
    if (mEv != null) {
      mPreferences.set(EV, mEv);
    }
    if (mFaultDetection != null) {
      mPreferences.set(FAULT_DETECTION, mFaultDetection);
    }
    if (mFlash != null) {
      mPreferences.set(FLASH, mFlash);
    }
    if (mFocusArea != null) {
      mPreferences.set(FOCUS_AREA, mFocusArea);
    }
    if (mFocusMode != null) {
      mPreferences.set(FOCUS_MODE, mFocusMode);
    }
    if (mFocusFrameColor != null) {
      mPreferences.set(FOCUS_FRAME_COLOR, mFocusFrameColor);
    }
    if (mFocusDistance != null) {
      mPreferences.set(FOCUS_DISTANCE, mFocusDistance);
    }
    if (mHdr != null) {
      mPreferences.set(HDR, mHdr);
    }
    if (mIso != null) {
      mPreferences.set(ISO, mIso);
    }
    if (mMetering != null) {
      mPreferences.set(METERING, mMetering);
    }
    if (mMultiFrameNrMode != null) {
      mPreferences.set(MULTI_FRAME_NR_MODE, mMultiFrameNrMode);
    }
    if (mObjectTracking != null) {
      mPreferences.set(OBJECT_TRACKING, mObjectTracking);
    }
    if (mResolution != null) {
      mPreferences.set(RESOLUTION, mResolution);
    }
    if (mShutterTrigger != null) {
      mPreferences.set(SHUTTER_TRIGGER, mShutterTrigger);
    }
    if (mShutterSpeed != null) {
      mPreferences.set(SHUTTER_SPEED, mShutterSpeed);
    }
    if (mSlowMotion != null) {
      mPreferences.set(SLOW_MOTION, mSlowMotion);
    }
    if (mBackSoftSkin != null) {
      mPreferences.set(BACK_SOFT_SKIN, mBackSoftSkin);
    }
    if (mFrontSoftSkin != null) {
      mPreferences.set(FRONT_SOFT_SKIN, mFrontSoftSkin);
    }
    if (mTouchCapture != null) {
      mPreferences.set(TOUCH_CAPTURE, mTouchCapture);
    }
    if (mTouchIntention != null) {
      mPreferences.set(TOUCH_INTENTION, mTouchIntention);
    }
    if (mVideoCodec != null) {
      mPreferences.set(VIDEO_CODEC, mVideoCodec);
    }
    if (mVideoHdr != null) {
      mPreferences.set(VIDEO_HDR, mVideoHdr);
    }
    if (mVideoSize != null) {
      mPreferences.set(VIDEO_SIZE, mVideoSize);
    }
    if (mVideoStabilizer != null) {
      mPreferences.set(VIDEO_STABILIZER, mVideoStabilizer);
    }
    if (mWhiteBalance != null) {
      mPreferences.set(WHITE_BALANCE, mWhiteBalance);
    }
    if (mFaceDetection != null) {
      mPreferences.set(FACE_DETECTION, mFaceDetection);
    }
    if (mPreAutoFocus != null) {
      mPreferences.set(PRE_AUTO_FOCUS, mPreAutoFocus);
    }
    if (mAwbPriority != null) {
      mPreferences.set(AWB_PRIORITY, mAwbPriority);
    }
    if (mWbExtensionData != null) {
      mPreferences.set(WB_EXTENSION_DATA, mWbExtensionData);
    }
    if (mDisplayMode != null) {
      mPreferences.set(DISPLAY_MODE, mDisplayMode);
    }
    if (mPhotoFormat != null) {
      mPreferences.set(PHOTO_FORMAT, mPhotoFormat);
    }
    if (mBurstFeedback != null) {
      mPreferences.set(BURST_FEEDBACK, mBurstFeedback);
    }
  }

  /**
   * Sets video related settings based on the given {@code configuration}.
   *
   * @param configuration The given configuration
   * @param storage A {@code Storage} instance
   * @param type A {@code StorageType} instance to indicate which space to check
   */
  void updateVideoSizeByConfiguration(IntentReader.VideoQualityConfigurations configuration,
      Storage storage, Storage.StorageType type) {
    // Refreshes mConfig first, so the options query below already reflects the new video quality
    // limits.
    mConfig.initInSync(configuration);
    // Video Size
    boolean containsVideoSize = false;
    // The current video size is kept if it is still among the allowed options for the new
    // configuration.
    for (VideoSize size : VideoSize.getOptions(mCapturingMode, mCameraId, mConfig)) {
      // If current setting exists.
      if (size == mVideoSize) {
        containsVideoSize = true;
      }
    }
    // Only an unsupported size is replaced. The replacement goes through the listener-aware set
    // with null listeners, so setVideoSize's cascades run (HDR, trigger, tracking, stabilizer,
    // preview) and the diff is computed, but nothing is posted.
    if (!containsVideoSize) {
      // If current setting is not found, set available values.
      set(VIDEO_SIZE, VideoSize.getDefaultValue(mCapturingMode, mCameraId, mConfig, storage, type),
          null);
    }
  }

  /**
   * Gets the limit setting for size or duration.
   *
   * @return True if any limit is set.
   */
  boolean isLimitForSizeOrDuration() {
    // Delegates to mConfig, so the answer reflects the configuration given to the last
    // updateVideoSizeByConfiguration call.
    return mConfig.hasLimitForSizeOrDuration();
  }

  /**
   * Gets configurations related to video quality.
   *
   * @return A {@code Configurations} Instance
   */
  Configurations geConfigurations() {
    // Returns the live mConfig object itself, so changes made by a caller also affect the options
    // and limits computed here.
    return mConfig;
  }

  /**
   * Notify {@code CameraProSettingChangedListener} that capturing setting has changed.
   *
   * @param keys List of changed keys
   * @param listeners A map with {@code CameraProSettingChangedListener} and its {@code Handler}
   *            (optional)
   */
  private void onSettingChanged(final List<String> keys,
      Map<CameraProSettingChangedListener, Handler> listeners) {
    // Null listeners, as passed by set(key, value) and updateVideoSizeByConfiguration, mean no
    // notification at all.
    if (listeners == null) {
      return;
    }
    for (final Map.Entry<CameraProSettingChangedListener, Handler> entry : listeners.entrySet()) {
      Handler handler = entry.getValue();
      // A listener registered without a Handler is skipped silently rather than called on the
      // current thread.
      if (handler == null) {
        continue;
      }
      // Each listener is called later on its own Handler's thread, not inside set. All of them
      // receive the same keys list instance.
      handler.post(new Runnable() {
        @Override
        public void run() {
          entry.getKey().onCameraSettingChanged(keys);
        }
      });
    }
  }

  private String getFingerPrint() {
    // Reads the stored fingerprint once, with an empty default, and caches it so later calls skip
    // the store.
    if (mFingerPrint == null) {
      mFingerPrint = mPreferences.get(FINGER_PRINT, "");
    }
    return mFingerPrint;
  }

  private void setFingerPrint(String fingerPrint) {
    // The store is written only on a real change, so repeated loads with the same build do not
    // rewrite the fingerprint.
    boolean isChanged = mFingerPrint == null || !mFingerPrint.equals(fingerPrint);
    if (isChanged) {
      mFingerPrint = fingerPrint;
      mPreferences.set(FINGER_PRINT, fingerPrint);
    }
  }

  private AspectRatio getAspectRatio() {
    return mAspectRatio;
  }

  private boolean setAspectRatio(AspectRatio aSpectRatio) {
    // An unsupported aspect ratio is rejected outright, leaving all state untouched. This differs
    // from setFlash, which coerces an unsupported value to OFF.
    if (!AspectRatio.isSupportedValue(mCapturingMode, mCameraId, aSpectRatio)) {
      return false;
    }
    boolean isChanged = mAspectRatio != aSpectRatio;
    if (isChanged) {
      mAspectRatio = aSpectRatio;
      mPreferences.set(ASPECT_RATIO, mAspectRatio);
      // The resolution is derived from the new ratio before the preview size is recomputed,
      // because resolvePreviewSize reads mResolution for still modes.
      resolveAspectRatioResolution(aSpectRatio);
      // The preview rectangle is recomputed only when the ratio actually changed.
      resolvePreviewSize();
    }
    return isChanged;
  }

  private Bokeh getBokeh() {
    return mBokeh;
  }

  private boolean setBokeh(Bokeh bokeh) {
    // Enum settings compare by identity, which is exact for enum constants. The value is stored
    // and persisted only on a change.
    boolean isChanged = mBokeh != bokeh;
    if (isChanged) {
      mBokeh = bokeh;
      mPreferences.set(BOKEH, mBokeh);
    }
    return isChanged;
  }

  private Integer getBokehStrength() {
    return mBokehStrength;
  }

  private boolean setBokehStrength(Integer bokehStrength) {
    // Compares with intValue so that two distinct Integer objects holding the same number, for
    // example both 50, count as unchanged. Both the current field and the argument must be
    // non-null.
    boolean isChanged = mBokehStrength.intValue() != bokehStrength.intValue();
    if (isChanged) {
      mBokehStrength = bokehStrength;
      mPreferences.set(BOKEH_STRENGTH, mBokehStrength);
    }
    return isChanged;
  }

  private DisplayFlash getDisplayFlash() {
    return mDisplayFlash;
  }

  private boolean setDisplayFlash(DisplayFlash displayFlash) {
    boolean isChanged = mDisplayFlash != displayFlash;
    if (isChanged) {
      mDisplayFlash = displayFlash;
      mPreferences.set(DISPLAY_FLASH, mDisplayFlash);
    }
    return isChanged;
  }

  private DistortionCorrection getDistortionCorrection() {
    return mDistortionCorrection;
  }

  private boolean setDistortionCorrection(DistortionCorrection distortionCorrection) {
    boolean isChanged = mDistortionCorrection != distortionCorrection;
    if (isChanged) {
      mDistortionCorrection = distortionCorrection;
      mPreferences.set(DISTORTION_CORRECTION, mDistortionCorrection);
    }
    return isChanged;
  }

  private DriveMode getDriveMode() {
    return mDriveMode;
  }

  private boolean setDriveMode(DriveMode driveMode) {
    // The requested mode is first adjusted to one this camera supports, so the stored value may
    // differ from the argument and the comparison uses the adjusted value.
    driveMode = DriveMode.adjustToSupportedValue(mCameraId, driveMode);
    boolean isChanged = mDriveMode != driveMode;
    if (isChanged) {
      mDriveMode = driveMode;
      mPreferences.set(DRIVE_MODE, mDriveMode);
      // HDR and flash are resolved after the new drive mode is stored, because both resolvers read
      // mDriveMode.
      resolveDriveModeHdr();
      resolveDriveModeFlash();
    }
    return isChanged;
  }

  private Ev getEv() {
    return mEv;
  }

  private boolean setEv(Ev ev) {
    boolean isChanged = mEv != ev;
    if (isChanged) {
      mEv = ev;
      mPreferences.set(EV, mEv);
    }
    return isChanged;
  }

  private FaultDetection getFaultDetection() {
    return mFaultDetection;
  }

  private boolean setFaultDetection(FaultDetection faultDetection) {
    boolean isChanged = mFaultDetection != faultDetection;
    if (isChanged) {
      mFaultDetection = faultDetection;
      mPreferences.set(FAULT_DETECTION, mFaultDetection);
    }
    return isChanged;
  }

  private Flash getFlash() {
    return mFlash;
  }

  private boolean setFlash(Flash flash) {
    // An unsupported flash value is coerced to OFF instead of being rejected, so this setter can
    // report a change even when the requested value was not accepted.
    if (!Flash.isSupportedValue(mCapturingMode, mCameraId, flash)) {
      flash = Flash.OFF;
    }
    boolean isChanged = mFlash != flash;
    if (isChanged) {
      mFlash = flash;
      mPreferences.set(FLASH, mFlash);
      // A flash value that was just set can be forced back to OFF at once if the current shutter
      // speed is a long exposure.
      resolveShutterSpeedFlash();
    }
    return isChanged;
  }

  private FocusArea getFocusArea() {
    return mFocusArea;
  }

  private boolean setFocusArea(FocusArea focusArea) {
    boolean isChanged = mFocusArea != focusArea;
    if (isChanged) {
      mFocusArea = focusArea;
      mPreferences.set(FOCUS_AREA, mFocusArea);
    }
    return isChanged;
  }

  private FocusMode getFocusMode() {
    return mFocusMode;
  }

  private boolean setFocusMode(FocusMode focusMode) {
    // An unsupported focus mode is replaced by the camera's default focus mode rather than
    // rejected.
    if (!FocusMode.isSupportedValue(mCapturingMode, mCameraId, focusMode)) {
      focusMode = FocusMode.getDefaultValue(mCameraId);
    }
    boolean isChanged = mFocusMode != focusMode;
    if (isChanged) {
      // After storing the mode, the focus distance is reset by calling setFocusDistance directly.
      // The set override's diff then reports FOCUS_DISTANCE whenever that reset changed it.
      mFocusMode = focusMode;
      mPreferences.set(FOCUS_MODE, mFocusMode);
      // Reset the focus distance whenever the focus mode changes.
      setFocusDistance(FocusDistance.getDefaultDistance());
    }
    return isChanged;
  }

  private FocusFrameColor getFocusFrameColor() {
    return mFocusFrameColor;
  }

  private boolean setFocusFrameColor(FocusFrameColor focusFrameColor) {
    boolean isChanged = mFocusFrameColor != focusFrameColor;
    if (isChanged) {
      mFocusFrameColor = focusFrameColor;
      mPreferences.set(FOCUS_FRAME_COLOR, mFocusFrameColor);
    }
    return isChanged;
  }

  private Float getFocusDistance() {
    return mFocusDistance;
  }

  private boolean setFocusDistance(Float focusDistance) {
    // Float.equals compares bit patterns, so 0.0f and -0.0f count as different while NaN equals
    // NaN. mFocusDistance must be non-null.
    boolean isChanged = !mFocusDistance.equals(focusDistance);
    if (isChanged) {
      mFocusDistance = focusDistance;
      mPreferences.set(FOCUS_DISTANCE, mFocusDistance);
    }
    return isChanged;
  }

  private Hdr getHdr() {
    return mHdr;
  }

  private boolean setHdr(Hdr hDR) {
    boolean isChanged = mHdr != hDR;
    if (isChanged) {
      mHdr = hDR;
      mPreferences.set(HDR, mHdr);
    }
    return isChanged;
  }

  private Iso getIso() {
    return mIso;
  }

  private boolean setIso(Iso id) {
    // Whether the old ISO was AUTO is captured before anything changes; it decides the shutter
    // speed cascade below.
    boolean isPreviousAuto = mIso == Iso.ISO_AUTO;
    // The requested ISO is adjusted against the options for the current resolution, the same list
    // the ISO options entry returns. The value actually stored can therefore differ from the
    // argument.
    id = Iso.adjustToSupportedValue(id, Iso.getOptions(mCapturingMode, mCameraId, mResolution));
    boolean isChanged = mIso != id;
    if (isChanged) {
      mIso = id;
      mPreferences.set(ISO, mIso);
    }
    // The shutter speed cascade runs only when ISO leaves AUTO. Example: going from ISO_AUTO to a
    // manual value on a camera without the "semi-auto" AE mode sets the shutter speed back to
    // AUTO. Going from one manual value to another, or back to AUTO, does not.
    if (isChanged && isPreviousAuto) {
      resolveIsoShutterSpeed();
    }
    return isChanged;
  }

  private Metering getMetering() {
    return mMetering;
  }

  private boolean setMetering(Metering metering) {
    boolean isChanged = mMetering != metering;
    if (isChanged) {
      mMetering = metering;
      mPreferences.set(METERING, mMetering);
    }
    return isChanged;
  }

  private MultiFrameNrMode getMultiFrameNrMode() {
    return mMultiFrameNrMode;
  }

  private boolean setMultiFrameNrMode(MultiFrameNrMode multiFrameNrMode) {
    boolean isChanged = mMultiFrameNrMode != multiFrameNrMode;
    if (isChanged) {
      mMultiFrameNrMode = multiFrameNrMode;
      mPreferences.set(MULTI_FRAME_NR_MODE, mMultiFrameNrMode);
    }
    return isChanged;
  }

  private ObjectTracking getObjectTracking() {
    return mObjectTracking;
  }

  private boolean setObjectTracking(ObjectTracking objectTracking) {
    boolean isChanged = mObjectTracking != objectTracking;
    if (isChanged) {
      mObjectTracking = objectTracking;
      mPreferences.set(OBJECT_TRACKING, mObjectTracking);
    }
    return isChanged;
  }

  private Resolution getResolution() {
    return mResolution;
  }

  private boolean setResolution(Resolution resolution) {
    // An unsupported resolution is rejected with all state untouched.
    if (!Resolution.isSupportedValue(mCapturingMode, mCameraId, resolution)) {
      return false;
    }
    boolean isChanged = mResolution != resolution;
    if (isChanged) {
      mResolution = resolution;
      mPreferences.set(RESOLUTION, mResolution);
    }
    // The three resolvers run even when the resolution did not change, so re-applying the current
    // value still re-derives ISO, aspect ratio and preview size. The return value reports only
    // whether mResolution itself changed.
    resolveResolutionIso(resolution);
    resolveResolutionAspectRatio(resolution);
    resolvePreviewSize();
    return isChanged;
  }

  private ShutterTrigger getShutterTrigger() {
    return mShutterTrigger;
  }

  private boolean setShutterTrigger(ShutterTrigger shutterTrigger) {
    boolean isChanged = mShutterTrigger != shutterTrigger;
    if (isChanged) {
      mShutterTrigger = shutterTrigger;
      mPreferences.set(SHUTTER_TRIGGER, mShutterTrigger);
    }
    return isChanged;
  }

  private ShutterSpeed getShutterSpeed() {
    return mShutterSpeed;
  }

  private boolean setShutterSpeed(ShutterSpeed shutterSpeed) {
    // The requested speed is adjusted to one this mode and camera support. A null result means
    // none could be found, and the call then returns false without touching state.
    shutterSpeed = ShutterSpeed.adjustToSupportedValue(shutterSpeed, mCapturingMode, mCameraId);
    if (shutterSpeed == null) {
      return false; // Fail-safe
    }

    boolean isChanged = mShutterSpeed != shutterSpeed;
    // Whether the old speed was AUTO is captured before the assignment below overwrites it.
    boolean isPreviousAuto = mShutterSpeed == ShutterSpeed.AUTO;
    if (isChanged) {
      mShutterSpeed = shutterSpeed;
      mPreferences.set(SHUTTER_SPEED, mShutterSpeed);
      // Leaving AUTO on a camera without "semi-auto" forces ISO back to AUTO, the mirror image of
      // setIso's cascade.
      if (isPreviousAuto) {
        resolveShutterSpeedIso();
      }
      // Any accepted change re-checks the flash. Example: switching to a long-exposure speed turns
      // the flash OFF.
      resolveShutterSpeedFlash();
    }
    return isChanged;
  }

  private SlowMotion getSlowMotion() {
    return mSlowMotion;
  }

  private boolean setSlowMotion(SlowMotion slowMotion) {
    boolean isChanged = mSlowMotion != slowMotion;
    if (isChanged) {
      mSlowMotion = slowMotion;
      mPreferences.set(SLOW_MOTION, mSlowMotion);
    }
    return isChanged;
  }

  private BackSoftSkin getBackSoftSkin() {
    return mBackSoftSkin;
  }

  private boolean setBackSoftSkin(BackSoftSkin backSoftSkin) {
    boolean isChanged = mBackSoftSkin != backSoftSkin;
    if (isChanged) {
      mBackSoftSkin = backSoftSkin;
      mPreferences.set(BACK_SOFT_SKIN, mBackSoftSkin);
    }
    return isChanged;
  }

  private FrontSoftSkin getFrontSoftSkin() {
    return mFrontSoftSkin;
  }

  private boolean setFrontSoftSkin(FrontSoftSkin frontSoftSkin) {
    boolean isChanged = mFrontSoftSkin != frontSoftSkin;
    if (isChanged) {
      mFrontSoftSkin = frontSoftSkin;
      mPreferences.set(FRONT_SOFT_SKIN, mFrontSoftSkin);
    }
    return isChanged;
  }

  private TouchCapture getTouchCapture() {
    return mTouchCapture;
  }

  private boolean setTouchCapture(TouchCapture touchCapture) {
    boolean isChanged = mTouchCapture != touchCapture;
    if (isChanged) {
      mTouchCapture = touchCapture;
      mPreferences.set(TOUCH_CAPTURE, mTouchCapture);
    }
    return isChanged;
  }

  private TouchIntention getTouchIntention() {
    return mTouchIntention;
  }

  private boolean setTouchIntention(TouchIntention touchIntention) {
    // On a change, object tracking is re-derived from the new touch intention.
    boolean isChanged = mTouchIntention != touchIntention;
    if (isChanged) {
      mTouchIntention = touchIntention;
      mPreferences.set(TOUCH_INTENTION, mTouchIntention);
    }
    if (isChanged) {
      resolveTouchIntentionObjectTracking();
    }
    return isChanged;
  }

  private VideoCodec getVideoCodec() {
    return mVideoCodec;
  }

  private boolean setVideoCodec(VideoCodec videoCodec) {
    boolean isChanged = mVideoCodec != videoCodec;
    if (isChanged) {
      mVideoCodec = videoCodec;
      mPreferences.set(VIDEO_CODEC, mVideoCodec);
    }
    return isChanged;
  }

  private VideoHdr getVideoHdr() {
    return mVideoHdr;
  }

  private boolean setVideoHdr(VideoHdr videoHdr) {
    boolean isChanged = mVideoHdr != videoHdr;
    if (isChanged) {
      mVideoHdr = videoHdr;
      mPreferences.set(VIDEO_HDR, mVideoHdr);
    }
    // The cascades run only on a change. The codec, trigger and tracking resolvers act only when
    // HDR is on, while the stabilizer is always re-evaluated against the new HDR state.
    if (isChanged) {
      resolveVideoHdrVideoCodec();
      resolveVideoHdrShutterTrigger();
      resolveVideoHdrObjectTracking();
      // The stabilizer is re-evaluated after mVideoHdr is stored, because its support check reads
      // the current video size and HDR.
      resolveVideoHdrVideoStabilizer();
      // The preview size is recomputed last, since resolvePreviewSize passes mVideoHdr along.
      resolvePreviewSize();
    }
    return isChanged;
  }

  private VideoSize getVideoSize() {
    return mVideoSize;
  }

  private boolean setVideoSize(VideoSize videoSize) {
    boolean isChanged = mVideoSize != videoSize;
    if (isChanged) {
      mVideoSize = videoSize;
      mPreferences.set(VIDEO_SIZE, mVideoSize);
    }
    // The order matters: the HDR check comes first because the stabilizer check below reads
    // mVideoHdr. Example: switching to HD turns HDR off, and the stabilizer is then evaluated with
    // HDR_OFF.
    if (isChanged) {
      // Sizes outside the HDR-capable set force video HDR off before the other resolvers look at
      // it.
      resolveVideoSizeVideoHdr();
      resolveVideoSizeShutterTrigger();
      resolveVideoSizeObjectTracking();
      // Re-evaluated with the new size and the possibly reset HDR.
      resolveVideoSizeVideoStabilizer();
      resolvePreviewSize();
    }
    return isChanged;
  }

  private VideoStabilizer getVideoStabilizer() {
    return mVideoStabilizer;
  }

  private boolean setVideoStabilizer(VideoStabilizer videoStabilizer) {
    boolean isChanged = mVideoStabilizer != videoStabilizer;
    if (isChanged) {
      mVideoStabilizer = videoStabilizer;
      mPreferences.set(VIDEO_STABILIZER, mVideoStabilizer);
    }
    return isChanged;
  }

  private WhiteBalance getWhiteBalance() {
    return mWhiteBalance;
  }

  private FaceDetection getFaceDetection() {
    return mFaceDetection;
  }

  private boolean setWhiteBalance(WhiteBalance whiteBalance) {
    // An unsupported white balance is rejected with no state change.
    if (!WhiteBalance.isSupportedValue(mCapturingMode, mCameraId, whiteBalance)) {
      return false;
    }
    boolean isChanged = mWhiteBalance != whiteBalance;
    if (isChanged) {
      mWhiteBalance = whiteBalance;
      mPreferences.set(WHITE_BALANCE, mWhiteBalance);
    }
    return isChanged;
  }

  private boolean setFaceDetection(FaceDetection faceDetection) {
    // An unsupported face detection value is rejected with no state change.
    if (!FaceDetection.isSupportedValue(mCapturingMode, mCameraId, faceDetection)) {
      return false;
    }
    boolean isChanged = mFaceDetection != faceDetection;
    if (isChanged) {
      mFaceDetection = faceDetection;
      mPreferences.set(FACE_DETECTION, mFaceDetection);
    }
    return isChanged;
  }

  private AutoFocusLock getAutoFocusLock() {
    return mAutoFocusLock;
  }

  /**
   * Memory-only setter: no preference write, matching setDefault's handling of this field.
   */
  private boolean setAutoFocusLock(AutoFocusLock autoFocusLock) {
    boolean isChanged = mAutoFocusLock != autoFocusLock;
    if (isChanged) {
      mAutoFocusLock = autoFocusLock;
    }
    return isChanged;
  }

  private PreAutoFocus getPreAutoFocus() {
    return mPreAutoFocus;
  }

  private boolean setPreAutoFocus(PreAutoFocus preAutoFocus) {
    boolean isChanged = mPreAutoFocus != preAutoFocus;
    if (isChanged) {
      mPreAutoFocus = preAutoFocus;
      mPreferences.set(PRE_AUTO_FOCUS, mPreAutoFocus);
    }
    return isChanged;
  }

  private AwbPriority getAwbPriority() {
    return mAwbPriority;
  }

  private boolean setAwbPriority(AwbPriority priority) {
    // Support depends only on the camera id here; an unsupported priority is rejected.
    if (!AwbPriority.isSupportedValue(mCameraId, priority)) {
      return false;
    }
    boolean isChanged = mAwbPriority != priority;
    if (isChanged) {
      mAwbPriority = priority;
      mPreferences.set(AWB_PRIORITY, mAwbPriority);
    }
    return isChanged;
  }

  private WbExtensionData getWbExtensionData() {
    return mWbExtensionData;
  }

  private boolean setWbExtensionData(WbExtensionData data) {
    // Compared by reference, so a new WbExtensionData instance always counts as a change, even
    // with equal contents.
    boolean isChanged = mWbExtensionData != data;
    if (isChanged) {
      mWbExtensionData = data;
      mPreferences.set(WB_EXTENSION_DATA, mWbExtensionData);
    }
    return isChanged;
  }

  private DisplayMode getDisplayMode() {
    return mDisplayMode;
  }

  private boolean setDisplayMode(DisplayMode displayMode) {
    boolean isChanged = mDisplayMode != displayMode;
    if (isChanged) {
      mDisplayMode = displayMode;
      // Persists the argument, which at this point is the same value just assigned to
      // mDisplayMode.
      mPreferences.set(DISPLAY_MODE, displayMode);
    }
    return isChanged;
  }

  private PhotoFormat getPhotoFormat() {
    return mPhotoFormat;
  }

  private boolean setPhotoFormat(PhotoFormat photoFormat) {
    boolean isChanged = mPhotoFormat != photoFormat;
    if (isChanged) {
      // The previous format is kept so the HDR rule can see both sides of the transition.
      PhotoFormat before = mPhotoFormat;
      mPhotoFormat = photoFormat;
      mPreferences.set(PHOTO_FORMAT, mPhotoFormat);

      // HDR is resolved only when JPEG is on one side of the change. A change between two non-JPEG
      // formats leaves HDR alone.
      if (before == PhotoFormat.JPEG || mPhotoFormat == PhotoFormat.JPEG) {
        resolvePhotoFormatHdr();
      }
    }
    return isChanged;
  }

  private BurstFeedback getBurstFeedback() {
    // Falls back to reading the stored value when the field was never filled, casting whatever
    // mPreferences returns for the key.
    if (mBurstFeedback == null) {
      mBurstFeedback = (BurstFeedback) mPreferences.get(BURST_FEEDBACK);
    }
    return mBurstFeedback;
  }

  private boolean setBurstFeedback(BurstFeedback burstFeedback) {
    boolean isChanged = mBurstFeedback != burstFeedback;
    if (isChanged) {
      mBurstFeedback = burstFeedback;
      mPreferences.set(BURST_FEEDBACK, mBurstFeedback);
    }
    return isChanged;
  }

  private Rect getPreviewRect() {
    return mPreviewRect;
  }

  /**
   * Resolves resolution value and set it to the memory.
   *
   * @param aspectRatio A {@code AspectRatio} value
   */
  private void resolveAspectRatioResolution(AspectRatio aspectRatio) {
    // The resolution is written directly instead of through setResolution, so the ISO check that
    // setResolution performs does not run on this path.
    Resolution resolution = Resolution.getValueFromAspectRatio(mCapturingMode, mCameraId,
        aspectRatio);
    if (resolution != mResolution) {
      mResolution = resolution;
      mPreferences.set(RESOLUTION, mResolution);
    }
  }

  /**
   * Resolves HDR value by {@link DriveMode} and set it to the memory.
   */
  private void resolveDriveModeHdr() {
    // Only HDR_ON conflicts with burst drive modes, and it is turned off. Other HDR values are
    // kept.
    if (mHdr == Hdr.HDR_ON && mDriveMode.isBurstMode()) {
      mHdr = Hdr.DRO_HDR_OFF;
      mPreferences.set(HDR, mHdr);
    }
  }

  private void resolvePhotoFormatHdr() {
    // Applies only in the two I_AUTO modes. Example: changing to JPEG sets HDR to AUTO, and
    // changing away from JPEG sets DRO_ON. Other modes keep their HDR value.
    if (mCapturingMode == CapturingMode.I_AUTO || mCapturingMode == CapturingMode.I_AUTO_FRONT) {
      if (mPhotoFormat == PhotoFormat.JPEG) {
        // Set HDR automatically, when photo format changes to JPEG.
        mHdr = Hdr.AUTO;
        mPreferences.set(HDR, mHdr);
      } else {
        // Use DRO, when photo format changes to other than JPEG.
        mHdr = Hdr.DRO_ON;
        mPreferences.set(HDR, mHdr);
      }
    }
  }

  /**
   * Resolves Flash value by {@link com.velnenor.photopro.configuration.parameters.DriveMode}
   * and set it to the memory.
   */
  private void resolveDriveModeFlash() {
    // Any burst drive mode turns the flash off, whatever its previous value.
    if (mDriveMode.isBurstMode()) {
      mFlash = Flash.OFF;
      mPreferences.set(FLASH, mFlash);
    }
  }

  /**
   * Resolves ISO value by {@link Resolution} and set it to the memory.
   *
   * @param resolution A {@code Resolution} value
   */
  private void resolveResolutionIso(Resolution resolution) {
    // High ISO values are reset to AUTO for pictures wider than 3840 pixels unless manual ISO is
    // allowed for the resolution.
    if (resolution.getPictureRect().width() > 3840
        && !Iso.canBeManuallySetWith(mCameraId, resolution)
        && (mIso == Iso.ISO_1600 || mIso == Iso.ISO_3200 || mIso == Iso.ISO_6400)) {
      // Example: a picture 4000 pixels wide on a camera where manual ISO is not allowed for that
      // resolution turns ISO_1600, ISO_3200 or ISO_6400 into ISO_AUTO. Lower ISO values and widths
      // of 3840 or less are kept.
      mIso = Iso.ISO_AUTO;
      mPreferences.set(ISO, mIso);
    }
  }

  /**
   * Resolves {@link AspectRatio} by {@link Resolution} and set it to the memory.
   *
   * @param resolution A {@code Resolution} value
   */
  private void resolveResolutionAspectRatio(Resolution resolution) {
    // The ratio is derived from the picture rectangle's width and height.
    AspectRatio aspectRatio = AspectRatio.getAspectRatio(resolution.getPictureRect().width(),
        resolution.getPictureRect().height());
    // A null ratio, meaning the dimensions map to no known ratio, leaves the current aspect ratio
    // unchanged.
    if (aspectRatio != null && aspectRatio != mAspectRatio) {
      mAspectRatio = aspectRatio;
      mPreferences.set(ASPECT_RATIO, mAspectRatio);
    }
  }

  /**
   * Resolves {@link ShutterSpeed} by {@link Iso} and set it to the memory.
   */
  private void resolveIsoShutterSpeed() {
    // if semi-auto(PSM) mode is NOT supported, set ShutterSpeed to AUTO when ISO changes to other
    // than AUTO.
    if (!PlatformCapability.getSupportedAeModes(mCameraId).contains("semi-auto")
        && ShutterSpeed.isSupportedValue(mCapturingMode, mCameraId, ShutterSpeed.AUTO)) {
      // Reset only when AUTO is itself a supported shutter speed for this mode and camera;
      // otherwise the shutter speed is left as it is.
      mShutterSpeed = ShutterSpeed.AUTO;
      mPreferences.set(SHUTTER_SPEED, mShutterSpeed);
    }
  }

  /**
   * Resolves {@link Iso} by {@link ShutterSpeed} and set it to the memory.
   */
  private void resolveShutterSpeedIso() {
    // If semi-auto(PSM) mode is NOT supported, set ISO to AUTO when ShutterSpeed changes to other
    // than AUTO.
    if (!PlatformCapability.getSupportedAeModes(mCameraId).contains("semi-auto")) {
      // Unlike the reverse cascade, this one does not check whether ISO_AUTO is in the current ISO
      // options before setting it.
      mIso = Iso.ISO_AUTO;
      mPreferences.set(ISO, mIso);
    }
  }

  /**
   * Resolves {@link Flash} by {@link ShutterSpeed} and set it to the memory.
   */
  private void resolveShutterSpeedFlash() {
    // Long exposure does not allow any flash.
    if (mShutterSpeed.isLongExposure()) {
      // mShutterSpeed must be non-null here, which holds once loadAll or setDefault has run.
      mFlash = Flash.OFF;
      mPreferences.set(FLASH, mFlash);
    }
  }

  /**
   * Resolves {@link ObjectTracking} by {@link TouchIntention} and set it to the memory.
   */
  private void resolveTouchIntentionObjectTracking() {
    // Recalculate ObjectTracking value by touch intention.
    switch (mTouchIntention) {
    // Both focus-based intentions switch tracking off.
    case FOCUS_AND_EXPOSURE:
    case FOCUS_ONLY:
      mObjectTracking = ObjectTracking.OFF;
      mPreferences.set(OBJECT_TRACKING, mObjectTracking);
      break;
    // The OBJECT_TRACKING intention switches tracking on.
    case OBJECT_TRACKING:
      mObjectTracking = ObjectTracking.ON;
      mPreferences.set(OBJECT_TRACKING, mObjectTracking);
      break;
    // Any other intention leaves the current tracking value untouched.
    default:
      break;
    }
  }

  /**
   * Resolves {@link VideoCodec} value and set it to the memory by {@link VideoHdr}.
   */
  private void resolveVideoHdrVideoCodec() {
    // Video HDR on forces the H265 codec. Turning HDR off leaves the codec as it was.
    if (mVideoHdr == VideoHdr.HDR_ON) {
      mVideoCodec = VideoCodec.H265;
      mPreferences.set(VIDEO_CODEC, mVideoCodec);
    }
  }

  /**
   * Resolves {@link ShutterTrigger} value and set it to the memory by {@link VideoHdr}.
   */
  private void resolveVideoHdrShutterTrigger() {
    // Video HDR on forces the shutter trigger off. Turning HDR off does not restore it.
    if (mVideoHdr == VideoHdr.HDR_ON) {
      mShutterTrigger = ShutterTrigger.OFF;
      mPreferences.set(SHUTTER_TRIGGER, mShutterTrigger);
    }
  }

  /**
   * Resolves {@link ObjectTracking} value and set it to the memory by {@link VideoHdr}.
   */
  private void resolveVideoHdrObjectTracking() {
    // Video HDR on forces object tracking off. Turning HDR off does not restore it.
    if (mVideoHdr == VideoHdr.HDR_ON) {
      mObjectTracking = ObjectTracking.OFF;
      mPreferences.set(OBJECT_TRACKING, mObjectTracking);
    }
  }

  /**
   * Sets {@link VideoStabilizer} value that fits current settings automatically.
   */
  private void resolveVideoHdrVideoStabilizer() {
    // Unlike the other resolvers, this one always writes a value, ON when supported and OFF
    // otherwise, so an explicit stabilizer choice is overwritten on every video HDR change.
    if (VideoStabilizer.isVideoStabilizerSupported(mCameraId, mVideoSize, mVideoHdr)) {
      mVideoStabilizer = VideoStabilizer.ON;
    } else {
      mVideoStabilizer = VideoStabilizer.OFF;
    }
    mPreferences.set(VIDEO_STABILIZER, mVideoStabilizer);
  }

  /**
   * Resolves {@link VideoHdr} value and set it to the memory by {@link VideoSize}.
   */
  private void resolveVideoSizeVideoHdr() {
    // HDR is supported only for 4K and Full HD.
    if (mVideoSize != VideoSize.FOUR_K_UHD_H264 && mVideoSize != VideoSize.FOUR_K_UHD_H265
        && mVideoSize != VideoSize.FULL_HD && mVideoSize != VideoSize.SQUARE_FULL_HD) {
      // Only the two 4K UHD sizes, FULL_HD and SQUARE_FULL_HD keep their HDR value. Every other
      // size turns it off.
      mVideoHdr = VideoHdr.HDR_OFF;
      mPreferences.set(VIDEO_HDR, mVideoHdr);
    }
  }

  /**
   * Resolves {@link ShutterTrigger} value and set it to the memory by {@link VideoSize}.
   */
  private void resolveVideoSizeShutterTrigger() {
    // Shutter trigger is not supported for 4K.
    if (mVideoSize == VideoSize.FOUR_K_UHD_H264 || mVideoSize == VideoSize.FOUR_K_UHD_H265) {
      // Both 4K UHD codec variants force the shutter trigger off.
      mShutterTrigger = ShutterTrigger.OFF;
      mPreferences.set(SHUTTER_TRIGGER, mShutterTrigger);
    }
  }

  /**
   * Resolves {@link ObjectTracking} value and set it to the memory by {@link VideoSize}.
   */
  private void resolveVideoSizeObjectTracking() {
    // Object tracking is not supported for 4K.
    if (mVideoSize == VideoSize.FOUR_K_UHD_H264 || mVideoSize == VideoSize.FOUR_K_UHD_H265) {
      // Both 4K UHD codec variants force object tracking off.
      mObjectTracking = ObjectTracking.OFF;
      mPreferences.set(OBJECT_TRACKING, mObjectTracking);
    }
  }

  /**
   * Sets {@link VideoStabilizer} value that fits current settings automatically.
   */
  private void resolveVideoSizeVideoStabilizer() {
    // Always overwrites the stabilizer, so a video size change can switch it on as well as off.
    if (VideoStabilizer.isVideoStabilizerSupported(mCameraId, mVideoSize, mVideoHdr)) {
      mVideoStabilizer = VideoStabilizer.ON;
    } else {
      mVideoStabilizer = VideoStabilizer.OFF;
    }
    mPreferences.set(VIDEO_STABILIZER, mVideoStabilizer);
  }

  private void resolvePreviewSize() {
    // Video modes size the preview from mVideoSize and still modes from mResolution, so whichever
    // of the two applies must be non-null. The result is kept only in memory and is reported
    // through PREVIEW_SIZE.
    mPreviewRect = PlatformDependencyResolver.getOptimalPreviewSize(mCameraId,
        mCapturingMode.isVideo() ? mVideoSize.getVideoRect() : mResolution.getPictureRect(),
        mCapturingMode.isVideo(), mVideoHdr);
  }

}
