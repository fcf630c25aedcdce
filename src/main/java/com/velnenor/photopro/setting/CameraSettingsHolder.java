/*
 * Holds a snapshot of camera settings read from the CameraProSetting singleton, with one field per
 * setting, so other code can read a consistent set through getters. The constructors choose where
 * values come from: the global current values through generate, values scoped to a capturing mode
 * and camera, values for one camera with the mode fixed to MR, the global values overridden by a
 * list of key and value pairs, or a field-by-field copy of another holder. Each constructor that
 * reads the store also derives the mAbGm int array by looking up the white balance value in the
 * white balance extension data. getDifferenceKeyList compares two snapshots field by field and
 * returns the key names of the settings that differ.
 */
package com.velnenor.photopro.setting;

import android.graphics.Rect;
import android.util.Pair;

import com.velnenor.photopro.configuration.parameters.AspectRatio;
import com.velnenor.photopro.configuration.parameters.AutoExposureLock;
import com.velnenor.photopro.configuration.parameters.AutoFocusLock;
import com.velnenor.photopro.configuration.parameters.AwbPriority;
import com.velnenor.photopro.configuration.parameters.BackSoftSkin;
import com.velnenor.photopro.configuration.parameters.Bokeh;
import com.velnenor.photopro.configuration.parameters.BurstFeedback;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.DestinationToSave;
import com.velnenor.photopro.configuration.parameters.DisplayFlash;
import com.velnenor.photopro.configuration.parameters.DisplayMode;
import com.velnenor.photopro.configuration.parameters.DistortionCorrection;
import com.velnenor.photopro.configuration.parameters.DriveMode;
import com.velnenor.photopro.configuration.parameters.Ev;
import com.velnenor.photopro.configuration.parameters.FaceDetection;
import com.velnenor.photopro.configuration.parameters.FastCapture;
import com.velnenor.photopro.configuration.parameters.FaultDetection;
import com.velnenor.photopro.configuration.parameters.Flash;
import com.velnenor.photopro.configuration.parameters.FocusArea;
import com.velnenor.photopro.configuration.parameters.FocusFrameColor;
import com.velnenor.photopro.configuration.parameters.FocusMode;
import com.velnenor.photopro.configuration.parameters.FrontSoftSkin;
import com.velnenor.photopro.configuration.parameters.Geotag;
import com.velnenor.photopro.configuration.parameters.GridLine;
import com.velnenor.photopro.configuration.parameters.Hdr;
import com.velnenor.photopro.configuration.parameters.Iso;
import com.velnenor.photopro.configuration.parameters.Metering;
import com.velnenor.photopro.configuration.parameters.MultiFrameNrMode;
import com.velnenor.photopro.configuration.parameters.ObjectTracking;
import com.velnenor.photopro.configuration.parameters.PhotoFormat;
import com.velnenor.photopro.configuration.parameters.PreAutoFocus;
import com.velnenor.photopro.configuration.parameters.Resolution;
import com.velnenor.photopro.configuration.parameters.ShutterSound;
import com.velnenor.photopro.configuration.parameters.ShutterSpeed;
import com.velnenor.photopro.configuration.parameters.ShutterTrigger;
import com.velnenor.photopro.configuration.parameters.SlowMotion;
import com.velnenor.photopro.configuration.parameters.TouchCapture;
import com.velnenor.photopro.configuration.parameters.TouchIntention;
import com.velnenor.photopro.configuration.parameters.VideoHdr;
import com.velnenor.photopro.configuration.parameters.VideoSize;
import com.velnenor.photopro.configuration.parameters.VideoStabilizer;
import com.velnenor.photopro.configuration.parameters.VolumeKey;
import com.velnenor.photopro.configuration.parameters.WbExtensionData;
import com.velnenor.photopro.configuration.parameters.WhiteBalance;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.util.CamLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the private updateSettingValue changes a field after construction, and only the pair-list
 * constructor calls it, so no public method alters a built holder. The getters do hand out the
 * stored references, including the int array and the Rect, so changes to those objects show
 * through.
 */
public class CameraSettingsHolder {

    /**
     * Typed FastCapture but read, updated and reported through the QUICK_LAUNCH key.
     */
    private FastCapture mQuickLaunch;

    private FaultDetection mFaultDetection;

    private Geotag mGeotag;

    private DestinationToSave mSaveDestination;

    private AspectRatio mAspectRatio;

    private ShutterSound mShutterSound;

    private DisplayMode mDisplayMode;

    private BurstFeedback mBurstFeedback;

    private GridLine mGridLine;

    private VolumeKey mVolumeKey;

    private ObjectTracking mObjectTracking;

    private BackSoftSkin mBackSoftSkin;

    private Bokeh mBokeh;

    /**
     * Primitive int, so the stored value is unboxed when read from the store or from a
     * BOKEH_STRENGTH pair; a null there throws NullPointerException instead of being kept as null.
     */
    private int mBokehStrength;

    private DriveMode mDriveMode;

    /**
     * Set to the constructor argument, fixed to MR by the camera-only constructor, read from the
     * CAPTURING_MODE setting in generate, or replaced by a CAPTURING_MODE pair.
     */
    private CapturingMode mCapturingMode;

    /**
     * generate does not read this through a setting key; it takes getCurrentCameraId, and only a
     * CAMERA_ID pair in the list constructor can override it.
     */
    private CameraInfo.CameraId mCameraId;

    private DisplayFlash mDisplayFlash;

    private DistortionCorrection mDistortionCorrection;

    private Ev mEv;

    private Flash mFlash;

    private FocusArea mFocusArea;

    private FocusMode mFocusMode;

    private FocusFrameColor mFocusFrameColor;

    /**
     * Primitive float, unboxed on assignment like the bokeh strength, and compared by numeric
     * value in getDifferenceKeyList rather than by reference.
     */
    private float mFocusDistance;

    private FrontSoftSkin mFrontSoftSkin;

    private Hdr mHdr;

    private Iso mIso;

    private Metering mMetering;

    private MultiFrameNrMode mMultiFrameNrMode;

    private Resolution mResolution;

    private ShutterSpeed mShutterSpeed;

    private ShutterTrigger mShutterTrigger;

    private SlowMotion mSlowMotion;

    private TouchCapture mTouchCapture;

    private TouchIntention mTouchIntention;

    private VideoHdr mVideoHdr;

    private VideoSize mVideoSize;

    private VideoStabilizer mVideoStabilizer;

    private WhiteBalance mWhiteBalance;

    /**
     * Lookup data that, with the value of mWhiteBalance, yields mAbGm at construction time.
     */
    private WbExtensionData mWbExtensionData;

    /**
     * Stays null unless both mWbExtensionData and mWhiteBalance were non-null when a constructor
     * derived it, or an ABGM pair set it. It holds whatever array getAbGmValue returned or the
     * pair supplied, and the copy constructor shares that same array instance.
     */
    private int[] mAbGm;

    /**
     * Primitive float read through the ZOOM_RATIO key; NaN here makes getDifferenceKeyList always
     * report ZOOM_RATIO, because NaN never equals itself.
     */
    private float mZoomRatio;

    private FaceDetection mFaceDetection;

    private AutoFocusLock mAutoFocusLock;

    private AutoExposureLock mAutoExposureLock;

    private PreAutoFocus mPreAutoFocus;

    private AwbPriority mAwbPriority;

    private PhotoFormat mPhotoFormat;

    /**
     * A mutable Rect shared by reference with copies made by the copy constructor, and compared by
     * reference in getDifferenceKeyList.
     */
    private Rect mPreviewSize;

    /**
     * Takes no arguments because generate reads the capturing mode and camera id from the store
     * along with every other setting.
     */
    CameraSettingsHolder() {
        generate();
    }

    /**
     * Reads each setting scoped to the given capturing mode and camera, except quick launch, fault
     * detection, geotag and save destination, which use the key-only lookup. The two arguments are
     * stored as given without a null check and also scope every lookup below.
     */
    CameraSettingsHolder(CapturingMode capturingMode, CameraInfo.CameraId cameraId) {
        CameraProSetting setting = CameraProSetting.getInstance();
        mCapturingMode = capturingMode;
        mCameraId = cameraId;
        // These four use the key-only overload and ignore the mode and camera arguments.
        mQuickLaunch = setting.get(CommonSettings.QUICK_LAUNCH);
        mFaultDetection = setting.get(CameraSettings.FAULT_DETECTION);
        mGeotag = setting.get(CommonSettings.GEOTAG);
        mSaveDestination = setting.get(CommonSettings.SAVE_DESTINATION);
        mAspectRatio = setting.get(capturingMode, cameraId, CameraSettings.ASPECT_RATIO);
        mShutterSound = setting.get(capturingMode, cameraId, CommonSettings.SHUTTER_SOUND);
        mDisplayMode = setting.get(capturingMode, cameraId, CameraSettings.DISPLAY_MODE);
        mBurstFeedback = setting.get(capturingMode, cameraId, CameraSettings.BURST_FEEDBACK);
        mGridLine = setting.get(capturingMode, cameraId, CommonSettings.GRID_LINE);
        mVolumeKey = setting.get(capturingMode, cameraId, CommonSettings.VOLUME_KEY);
        mObjectTracking = setting.get(capturingMode, cameraId, CameraSettings.OBJECT_TRACKING);
        mBackSoftSkin = setting.get(capturingMode, cameraId, CameraSettings.BACK_SOFT_SKIN);
        mBokeh = setting.get(capturingMode, cameraId, CameraSettings.BOKEH);
        // Unboxed into the int field; the scoped lookup must not return null here.
        mBokehStrength = setting.get(capturingMode, cameraId, CameraSettings.BOKEH_STRENGTH);
        mDriveMode = setting.get(capturingMode, cameraId, CameraSettings.DRIVE_MODE);
        mDisplayFlash = setting.get(capturingMode, cameraId, CameraSettings.DISPLAY_FLASH);
        mDistortionCorrection =
                setting.get(capturingMode, cameraId, CameraSettings.DISTORTION_CORRECTION);
        mEv = setting.get(capturingMode, cameraId, CameraSettings.EV);
        mFlash = setting.get(capturingMode, cameraId, CameraSettings.FLASH);
        mFocusArea = setting.get(capturingMode, cameraId, CameraSettings.FOCUS_AREA);
        mFocusMode = setting.get(capturingMode, cameraId, CameraSettings.FOCUS_MODE);
        mFocusFrameColor = setting.get(capturingMode, cameraId, CameraSettings.FOCUS_FRAME_COLOR);
        // Unboxed into the float field, so this lookup must not return null either.
        mFocusDistance = setting.get(capturingMode, cameraId, CameraSettings.FOCUS_DISTANCE);
        mFrontSoftSkin = setting.get(capturingMode, cameraId, CameraSettings.FRONT_SOFT_SKIN);
        mHdr = setting.get(capturingMode, cameraId, CameraSettings.HDR);
        mIso = setting.get(capturingMode, cameraId, CameraSettings.ISO);
        mMetering = setting.get(capturingMode, cameraId, CameraSettings.METERING);
        mMultiFrameNrMode =
                setting.get(capturingMode, cameraId, CameraSettings.MULTI_FRAME_NR_MODE);
        mResolution = setting.get(capturingMode, cameraId, CameraSettings.RESOLUTION);
        mShutterSpeed = setting.get(capturingMode, cameraId, CameraSettings.SHUTTER_SPEED);
        mShutterTrigger = setting.get(capturingMode, cameraId, CameraSettings.SHUTTER_TRIGGER);
        mSlowMotion = setting.get(capturingMode, cameraId, CameraSettings.SLOW_MOTION);
        mTouchCapture = setting.get(capturingMode, cameraId, CameraSettings.TOUCH_CAPTURE);
        mTouchIntention = setting.get(capturingMode, cameraId, CameraSettings.TOUCH_INTENTION);
        mVideoHdr = setting.get(capturingMode, cameraId, CameraSettings.VIDEO_HDR);
        mVideoSize = setting.get(capturingMode, cameraId, CameraSettings.VIDEO_SIZE);
        mVideoStabilizer =
                setting.get(capturingMode, cameraId, CameraSettings.VIDEO_STABILIZER);
        mWhiteBalance = setting.get(capturingMode, cameraId, CameraSettings.WHITE_BALANCE);
        mWbExtensionData = setting.get(capturingMode, cameraId, CameraSettings.WB_EXTENSION_DATA);
        // Must run after both white balance and its extension data are read, since the extension
        // data is indexed by the white balance value. If either is null, mAbGm keeps its default
        // null; for example, with white balance present but no extension data, getAbGm returns
        // null.
        if (mWbExtensionData != null && mWhiteBalance != null) {
            mAbGm = mWbExtensionData.getAbGmValue(mWhiteBalance.getValue());
        }
        // Unboxed into the float field, so a null from the store would throw here.
        mZoomRatio = setting.get(capturingMode, cameraId, CameraSettings.ZOOM_RATIO);
        mFaceDetection = setting.get(capturingMode, cameraId, CameraSettings.FACE_DETECTION);
        mAutoFocusLock = setting.get(capturingMode, cameraId, CameraSettings.AUTO_FOCUS_LOCK);
        mAutoExposureLock =
                setting.get(capturingMode, cameraId, CameraSettings.AUTO_EXPOSURE_LOCK);
        mPreAutoFocus = setting.get(capturingMode, cameraId, CameraSettings.PRE_AUTO_FOCUS);
        mFocusArea = setting.get(capturingMode, cameraId, CameraSettings.FOCUS_AREA);
        mAwbPriority = setting.get(capturingMode, cameraId, CameraSettings.AWB_PRIORITY);
        mPhotoFormat = setting.get(capturingMode, cameraId, CameraSettings.PHOTO_FORMAT);
        mPreviewSize = setting.get(capturingMode, cameraId, CameraSettings.PREVIEW_SIZE);
    }

    /**
     * Mirrors the mode-and-camera constructor but uses the overloads keyed only by camera, and
     * never takes the capturing mode from the caller.
     */
    CameraSettingsHolder(CameraInfo.CameraId cameraId) {
        // MR mode only
        CameraProSetting setting = CameraProSetting.getInstance();
        mCapturingMode = CapturingMode.MR;
        mCameraId = cameraId;
        // The same four settings as in the other constructors are read with the key-only lookup,
        // independent of the camera id.
        mQuickLaunch = setting.get(CommonSettings.QUICK_LAUNCH);
        mFaultDetection = setting.get(CameraSettings.FAULT_DETECTION);
        mGeotag = setting.get(CommonSettings.GEOTAG);
        mSaveDestination = setting.get(CommonSettings.SAVE_DESTINATION);
        // From here on every lookup passes only the camera id, with no capturing mode argument.
        mAspectRatio = setting.get(cameraId, CameraSettings.ASPECT_RATIO);
        mShutterSound = setting.get(cameraId, CommonSettings.SHUTTER_SOUND);
        mDisplayMode = setting.get(cameraId, CameraSettings.DISPLAY_MODE);
        mBurstFeedback = setting.get(cameraId, CameraSettings.BURST_FEEDBACK);
        mGridLine = setting.get(cameraId, CommonSettings.GRID_LINE);
        mVolumeKey = setting.get(cameraId, CommonSettings.VOLUME_KEY);
        mObjectTracking = setting.get(cameraId, CameraSettings.OBJECT_TRACKING);
        mBackSoftSkin = setting.get(cameraId, CameraSettings.BACK_SOFT_SKIN);
        mBokeh = setting.get(cameraId, CameraSettings.BOKEH);
        mBokehStrength = setting.get(cameraId, CameraSettings.BOKEH_STRENGTH);
        mDriveMode = setting.get(cameraId, CameraSettings.DRIVE_MODE);
        mDisplayFlash = setting.get(cameraId, CameraSettings.DISPLAY_FLASH);
        mDistortionCorrection = setting.get(cameraId, CameraSettings.DISTORTION_CORRECTION);
        mEv = setting.get(cameraId, CameraSettings.EV);
        mFlash = setting.get(cameraId, CameraSettings.FLASH);
        mFocusArea = setting.get(cameraId, CameraSettings.FOCUS_AREA);
        mFocusMode = setting.get(cameraId, CameraSettings.FOCUS_MODE);
        mFocusFrameColor = setting.get(cameraId, CameraSettings.FOCUS_FRAME_COLOR);
        mFocusDistance = setting.get(cameraId, CameraSettings.FOCUS_DISTANCE);
        mFrontSoftSkin = setting.get(cameraId, CameraSettings.FRONT_SOFT_SKIN);
        mHdr = setting.get(cameraId, CameraSettings.HDR);
        mIso = setting.get(cameraId, CameraSettings.ISO);
        mMetering = setting.get(cameraId, CameraSettings.METERING);
        mMultiFrameNrMode = setting.get(cameraId, CameraSettings.MULTI_FRAME_NR_MODE);
        mResolution = setting.get(cameraId, CameraSettings.RESOLUTION);
        mShutterSpeed = setting.get(cameraId, CameraSettings.SHUTTER_SPEED);
        mShutterTrigger = setting.get(cameraId, CameraSettings.SHUTTER_TRIGGER);
        mSlowMotion = setting.get(cameraId, CameraSettings.SLOW_MOTION);
        mTouchCapture = setting.get(cameraId, CameraSettings.TOUCH_CAPTURE);
        mTouchIntention = setting.get(cameraId, CameraSettings.TOUCH_INTENTION);
        mVideoHdr = setting.get(cameraId, CameraSettings.VIDEO_HDR);
        mVideoSize = setting.get(cameraId, CameraSettings.VIDEO_SIZE);
        mVideoStabilizer = setting.get(cameraId, CameraSettings.VIDEO_STABILIZER);
        mWhiteBalance = setting.get(cameraId, CameraSettings.WHITE_BALANCE);
        mWbExtensionData = setting.get(cameraId, CameraSettings.WB_EXTENSION_DATA);
        // Same derivation as in the other constructors: it needs both values read above, and mAbGm
        // stays null if either is missing.
        if (mWbExtensionData != null && mWhiteBalance != null) {
            mAbGm = mWbExtensionData.getAbGmValue(mWhiteBalance.getValue());
        }
        mZoomRatio = setting.get(cameraId, CameraSettings.ZOOM_RATIO);
        mFaceDetection = setting.get(cameraId, CameraSettings.FACE_DETECTION);
        mAutoFocusLock = setting.get(cameraId, CameraSettings.AUTO_FOCUS_LOCK);
        mAutoExposureLock =
                setting.get(cameraId, CameraSettings.AUTO_EXPOSURE_LOCK);
        mPreAutoFocus = setting.get(cameraId, CameraSettings.PRE_AUTO_FOCUS);
        mFocusArea = setting.get(cameraId, CameraSettings.FOCUS_AREA);
        mAwbPriority = setting.get(cameraId, CameraSettings.AWB_PRIORITY);
        mPhotoFormat = setting.get(cameraId, CameraSettings.PHOTO_FORMAT);
        mPreviewSize = setting.get(cameraId, CameraSettings.PREVIEW_SIZE);
    }

    /**
     * Starts from the global snapshot, then applies each pair in list order. A key that appears
     * twice keeps its last value, and an empty list gives exactly the generate result. Each pair's
     * first element is cast to SettingKey.Key with no check, so any other type there throws
     * ClassCastException.
     */
    CameraSettingsHolder(List<Pair> settingValuePairList) {
        generate();
        // mAbGm is derived only inside generate. A WHITE_BALANCE or WB_EXTENSION_DATA pair
        // replaces its field without recomputing mAbGm, so to change the offsets as well, include
        // an ABGM pair in the list.
        for (Pair settingValue : settingValuePairList) {
            updateSettingValue((SettingKey.Key) settingValue.first, settingValue.second);
        }
    }

    /**
     * Copy constructor for camera settings holder.
     *
     * @param settingsHolder Settings holder to get settings from.
     */
    public CameraSettingsHolder(CameraSettingsHolder settingsHolder) {
        // Copies every field reference one to one, so the copy holds the same setting objects, the
        // same int array and the same Rect as the source. getDifferenceKeyList between the two
        // returns an empty list unless a float field holds NaN. A null argument throws
        // NullPointerException at the first read.
        mCapturingMode = settingsHolder.mCapturingMode;
        mCameraId = settingsHolder.mCameraId;
        mQuickLaunch = settingsHolder.mQuickLaunch;
        mFaultDetection = settingsHolder.mFaultDetection;
        mGeotag = settingsHolder.mGeotag;
        mSaveDestination = settingsHolder.mSaveDestination;
        mAspectRatio = settingsHolder.mAspectRatio;
        mShutterSound = settingsHolder.mShutterSound;
        mDisplayMode = settingsHolder.mDisplayMode;
        mBurstFeedback = settingsHolder.mBurstFeedback;
        mGridLine = settingsHolder.mGridLine;
        mVolumeKey = settingsHolder.mVolumeKey;
        mObjectTracking = settingsHolder.mObjectTracking;
        mBackSoftSkin = settingsHolder.mBackSoftSkin;
        mBokeh = settingsHolder.mBokeh;
        mBokehStrength = settingsHolder.mBokehStrength;
        mDriveMode = settingsHolder.mDriveMode;
        mDisplayFlash = settingsHolder.mDisplayFlash;
        mDistortionCorrection = settingsHolder.mDistortionCorrection;
        mEv = settingsHolder.mEv;
        mFlash = settingsHolder.mFlash;
        mFocusArea = settingsHolder.mFocusArea;
        mFocusMode = settingsHolder.mFocusMode;
        mFocusFrameColor = settingsHolder.mFocusFrameColor;
        mFocusDistance = settingsHolder.mFocusDistance;
        mFrontSoftSkin = settingsHolder.mFrontSoftSkin;
        mHdr = settingsHolder.mHdr;
        mIso = settingsHolder.mIso;
        mMetering = settingsHolder.mMetering;
        mMultiFrameNrMode = settingsHolder.mMultiFrameNrMode;
        mResolution = settingsHolder.mResolution;
        mShutterSpeed = settingsHolder.mShutterSpeed;
        mShutterTrigger = settingsHolder.mShutterTrigger;
        mSlowMotion = settingsHolder.mSlowMotion;
        mTouchCapture = settingsHolder.mTouchCapture;
        mTouchIntention = settingsHolder.mTouchIntention;
        mVideoHdr = settingsHolder.mVideoHdr;
        mVideoSize = settingsHolder.mVideoSize;
        mVideoStabilizer = settingsHolder.mVideoStabilizer;
        mWhiteBalance = settingsHolder.mWhiteBalance;
        mWbExtensionData = settingsHolder.mWbExtensionData;
        mAbGm = settingsHolder.mAbGm;
        mZoomRatio = settingsHolder.mZoomRatio;
        mFaceDetection = settingsHolder.mFaceDetection;
        mAutoFocusLock = settingsHolder.mAutoFocusLock;
        mAutoExposureLock = settingsHolder.mAutoExposureLock;
        mPreAutoFocus = settingsHolder.mPreAutoFocus;
        mFocusArea = settingsHolder.mFocusArea;
        mAwbPriority = settingsHolder.mAwbPriority;
        mPhotoFormat = settingsHolder.mPhotoFormat;
        mPreviewSize = settingsHolder.mPreviewSize;
    }

    /**
     * Gets the aspect ratio setting.
     *
     * @return The aspect ratio.
     */
    public AspectRatio getAspectRatio() {
        return mAspectRatio;
    }

    /**
     * Gets shutter sound value (ShutterSound).
     *
     * @return ShutterSound data.
     */
    public ShutterSound getShutterSound() {
        return mShutterSound;
    }

    /**
     * Gets display mode value (DisplayMode).
     *
     * @return DisplayMode data.
     */
    public DisplayMode getDisplayMode() {
        return mDisplayMode;
    }

    /**
     * Gets burst Feedback value (BurstFeedback).
     *
     * @return BurstFeedback data.
     */
    public BurstFeedback getBurstFeedback() {
        return mBurstFeedback;
    }

    /**
     * Gets gridline value (GridLine).
     *
     * @return GridLine data.
     */
    public GridLine getGridLine() {
        return mGridLine;
    }

    /**
     * Gets volume value (VolumeKey).
     *
     * @return VolumeKey data.
     */
    public VolumeKey getVolumeKey() {
        return mVolumeKey;
    }

    /**
     * Gets Object tracking (ObjectTracking).
     *
     * @return ObjectTracking data.
     */
    public ObjectTracking getObjectTracking() {
        return mObjectTracking;
    }

    /**
     * Gets Back Soft Skin (BackSoftSkin).
     *
     * @return BackSoftSkin data.
     */
    public BackSoftSkin getBackSoftSkin() {
        return mBackSoftSkin;
    }

    /**
     * Gets Bokeh (Bokeh).
     *
     * @return Bokeh data.
     */
    public Bokeh getBokeh() {
        return mBokeh;
    }

    /**
     * Gets Bokeh strength (integer).
     *
     * @return int data.
     */
    public int getBokehStrength() {
        // Never null because the field is primitive; it is compared numerically in
        // getDifferenceKeyList, so 5 against 5 counts as unchanged.
        return mBokehStrength;
    }

    /**
     * Gets drive mode value (DriveMode).
     *
     * @return Drive mode data.
     */
    public DriveMode getDriveMode() {
        return mDriveMode;
    }

    /**
     * Gets currently used capturing mode (CapturingMode).
     *
     * @return Capturing mode.
     */
    public CapturingMode getCapturingMode() {
        // Always MR for holders built from a camera id alone; in the other forms it is the
        // argument, the global CAPTURING_MODE value, or a value from the pair list.
        return mCapturingMode;
    }

    /**
     * Gets CameraId.
     *
     * @return CameraId.
     */
    public CameraInfo.CameraId getCameraId() {
        // Comes from getCurrentCameraId in the no-argument and pair-list forms, unless a CAMERA_ID
        // pair replaced it.
        return mCameraId;
    }

    /**
     * Gets Display Flash (DisplayFlash).
     *
     * @return DisplayFlash data.
     */
    public DisplayFlash getDisplayFlash() {
        return mDisplayFlash;
    }

    /**
     * Gets Distortion Correction (DistortionCorrection).
     *
     * @return DistortionCorrection data.
     */
    public DistortionCorrection getDistortionCorrection() {
        return mDistortionCorrection;
    }

    /**
     * Gets EV (Ev).
     *
     * @return Ev data.
     */
    public Ev getEv() {
        return mEv;
    }

    /**
     * Gets Fault detection (FaultDetection).
     *
     * @return FaultDetection data.
     */
    public FaultDetection getFaultDetection() {
        // Read with the key-only lookup in every constructor that queries the store, whatever the
        // mode or camera.
        return mFaultDetection;
    }

    /**
     * Gets Flash (Flash).
     *
     * @return Flash data.
     */
    public Flash getFlash() {
        return mFlash;
    }

    /**
     * Gets Focus Area (FocusArea).
     *
     * @return FocusArea data.
     */
    public FocusArea getFocusArea() {
        return mFocusArea;
    }

    /**
     * Gets Focus Mode (FocusMode).
     *
     * @return FocusMode data.
     */
    public FocusMode getFocusMode() {
        return mFocusMode;
    }

    /**
     * Gets Focus Frame Color (FocusFrameColor).
     *
     * @return FocusFrameColor data.
     */
    public FocusFrameColor getFocusFrameColor() {
        return mFocusFrameColor;
    }

    /**
     * Gets Focus Distance (float).
     *
     * @return float data.
     */
    public float getFocusDistance() {
        // Unboxed from the store at construction, so it reports 0 only if the store held 0, not as
        // a default for a missing value.
        return mFocusDistance;
    }

    /**
     * Gets Front Soft Skin (FrontSoftSkin).
     *
     * @return FrontSoftSkin data.
     */
    public FrontSoftSkin getFrontSoftSkin() {
        return mFrontSoftSkin;
    }

    /**
     * Gets Geotag information (Geotag).
     *
     * @return Geotag data.
     */
    public Geotag getGeotag() {
        // Like quick launch, read without mode or camera scope in the scoped constructors.
        return mGeotag;
    }

    /**
     * Gets HDR information (Hdr).
     *
     * @return Hdr data.
     */
    public Hdr getHdr() {
        return mHdr;
    }

    /**
     * Gets ISO sensitivity (Iso).
     *
     * @return Iso data.
     */
    public Iso getIso() {
        return mIso;
    }

    /**
     * Gets Metering (Metering).
     *
     * @return Metering data.
     */
    public Metering getMetering() {
        return mMetering;
    }

    /**
     * Gets Multi Frame NR mode (MultiFrameNrMode).
     *
     * @return The MultiFrameNrMode data.
     */
    public MultiFrameNrMode getMultiFrameNrMode() {
        return mMultiFrameNrMode;
    }

    /**
     * Gets QuickLaunch (FastCapture).
     *
     * @return Quicklaunch data.
     */
    public FastCapture getQuickLaunch() {
        // Read without mode or camera scope by every constructor that queries the store; only a
        // QUICK_LAUNCH pair can change it afterwards.
        return mQuickLaunch;
    }

    /**
     * Gets Resolution for the picture size (Resolution).
     *
     * @return Resolution data.
     */
    public Resolution getResolution() {
        return mResolution;
    }

    /**
     * Gets Save destination (DestinationToSave).
     *
     * @return Destination to be saved.
     */
    public DestinationToSave getSaveDestination() {
        // Read with the key-only lookup regardless of the capturing mode or camera passed in.
        return mSaveDestination;
    }

    /**
     * Gets Shutter Speed (ShutterSpeed).
     *
     * @return ShutterSpeed data.
     */
    public ShutterSpeed getShutterSpeed() {
        return mShutterSpeed;
    }

    /**
     * Gets Shutter Trigger (ShutterTrigger).
     *
     * @return ShutterTrigger data.
     */
    public ShutterTrigger getShutterTrigger() {
        return mShutterTrigger;
    }

    /**
     * Gets Slow Motion (SlowMotion).
     *
     * @return SlowMotion data.
     */
    public SlowMotion getSlowMotion() {
        return mSlowMotion;
    }

    /**
     * Gets Touch Capture (TouchCapture).
     *
     * @return TouchCapture data.
     */
    public TouchCapture getTouchCapture() {
        return mTouchCapture;
    }

    /**
     * Gets Touch Intention (TouchIntention).
     *
     * @return TouchIntention data.
     */
    public TouchIntention getTouchIntention() {
        return mTouchIntention;
    }

    /**
     * Gets Video HDR (VideoHdr).
     *
     * @return VideoHdr data.
     */
    public VideoHdr getVideoHdr() {
        return mVideoHdr;
    }

    /**
     * Gets Video Size (VideoSize).
     *
     * @return VideoSize data.
     */
    public VideoSize getVideoSize() {
        return mVideoSize;
    }

    /**
     * Gets Video Stabilizer (VideoStabilizer).
     *
     * @return VideoStabilizer data.
     */
    public VideoStabilizer getVideoStabilizer() {
        return mVideoStabilizer;
    }

    /**
     * Gets White Balance (WhiteBalance).
     *
     * @return WhiteBalance data.
     */
    public WhiteBalance getWhiteBalance() {
        // Its getValue result selected the mAbGm offsets at construction. In the pair-list form a
        // WHITE_BALANCE pair may have replaced it later without mAbGm changing.
        return mWhiteBalance;
    }

    /**
     * Gets White Balance extension data (WbExtensionData).
     *
     * @return WbExtensionData data.
     */
    public WbExtensionData getWbExtensionData() {
        // Together with getWhiteBalance this produced getAbGm at construction; replacing it by a
        // pair does not recompute the offsets.
        return mWbExtensionData;
    }

    /**
     * Gets Zoom Ratio (float).
     *
     * @return Zoom Ratio data.
     */
    public float getZoomRatio() {
        // Unboxed from the store at construction like the focus distance, and compared by value in
        // getDifferenceKeyList.
        return mZoomRatio;
    }

    /**
     * Gets Face Detection (FaceDetection).
     *
     * @return Face Detection data.
     */
    public FaceDetection getFaceDetection() {
        return mFaceDetection;
    }

    /**
     * Gets Auto Focus Lock (AutoFocusLock).
     *
     * @return Auto Focus Lock data.
     */
    public AutoFocusLock getAutoFocusLock() {
        return mAutoFocusLock;
    }

    /**
     * Gets Auto Exposure Lock (AutoExposureLock).
     *
     * @return Auto Exposure Lock data.
     */
    public AutoExposureLock getAutoExposureLock() {
        return mAutoExposureLock;
    }

    /**
     * Gets Pre Auto Focus (PreAutoFocus).
     *
     * @return Pre Auto Focus data.
     */
    public PreAutoFocus getPreAutoFocus() {
        return mPreAutoFocus;
    }

    /**
     * Gets AWB priority.
     *
     * @return The AWB priority.
     */
    public AwbPriority getAwbPriority() {
        return mAwbPriority;
    }

    /**
     * Gets ab gm values. The return value may be null.
     *
     * @return Returns a and b gm values as integer array.
     */
    public int[] getAbGm() {
        // Returns the stored array itself, not a copy, so writing into it changes this holder and
        // any holder made from it with the copy constructor.
        return mAbGm;
    }

    /**
     * Returns the photo format read with the same scope as the other settings, or the value of a
     * PHOTO_FORMAT pair.
     */
    public PhotoFormat getPhotoFormat() {
        return mPhotoFormat;
    }

    /**
     * Gets preview size.
     *
     * @return Preview size.
     */
    public Rect getPreviewSize() {
        // Returns the stored Rect itself, so changing its bounds changes what this holder and its
        // copies report.
        return mPreviewSize;
    }

    /**
     * Reads every setting through the key-only lookups, takes the capturing mode from the
     * CAPTURING_MODE setting and the camera id from getCurrentCameraId, and then derives mAbGm.
     * The no-argument and pair-list constructors call it first, so in the list form every field
     * starts from these values before any pair overrides it.
     */
    private void generate() {
        CameraProSetting setting = CameraProSetting.getInstance();
        mAspectRatio = setting.get(CameraSettings.ASPECT_RATIO);
        mShutterSound = setting.get(CommonSettings.SHUTTER_SOUND);
        mDisplayMode = setting.get(CameraSettings.DISPLAY_MODE);
        mBurstFeedback = setting.get(CameraSettings.BURST_FEEDBACK);
        mGridLine = setting.get(CommonSettings.GRID_LINE);
        mVolumeKey = setting.get(CommonSettings.VOLUME_KEY);
        mObjectTracking = setting.get(CameraSettings.OBJECT_TRACKING);
        mBackSoftSkin = setting.get(CameraSettings.BACK_SOFT_SKIN);
        mBokeh = setting.get(CameraSettings.BOKEH);
        mBokehStrength = setting.get(CameraSettings.BOKEH_STRENGTH);
        mDriveMode = setting.get(CameraSettings.DRIVE_MODE);
        // Here the capturing mode comes from the common settings, whereas the scoped constructors
        // take it as an argument or fix it to MR.
        mCapturingMode = setting.get(CommonSettings.CAPTURING_MODE);
        // The camera id is queried directly rather than through a key; CAMERA_ID is only consumed
        // by updateSettingValue.
        mCameraId = setting.getCurrentCameraId();
        mDisplayFlash = setting.get(CameraSettings.DISPLAY_FLASH);
        mDistortionCorrection = setting.get(CameraSettings.DISTORTION_CORRECTION);
        mEv = setting.get(CameraSettings.EV);
        mQuickLaunch = setting.get(CommonSettings.QUICK_LAUNCH);
        mFaultDetection = setting.get(CameraSettings.FAULT_DETECTION);
        mFlash = setting.get(CameraSettings.FLASH);
        mFocusArea = setting.get(CameraSettings.FOCUS_AREA);
        mFocusMode = setting.get(CameraSettings.FOCUS_MODE);
        mFocusFrameColor = setting.get(CameraSettings.FOCUS_FRAME_COLOR);
        mFocusDistance = setting.get(CameraSettings.FOCUS_DISTANCE);
        mFrontSoftSkin = setting.get(CameraSettings.FRONT_SOFT_SKIN);
        mGeotag = setting.get(CommonSettings.GEOTAG);
        mHdr = setting.get(CameraSettings.HDR);
        mIso = setting.get(CameraSettings.ISO);
        mMetering = setting.get(CameraSettings.METERING);
        mMultiFrameNrMode = setting.get(CameraSettings.MULTI_FRAME_NR_MODE);
        mResolution = setting.get(CameraSettings.RESOLUTION);
        mSaveDestination = setting.get(CommonSettings.SAVE_DESTINATION);
        mShutterSpeed = setting.get(CameraSettings.SHUTTER_SPEED);
        mShutterTrigger = setting.get(CameraSettings.SHUTTER_TRIGGER);
        mSlowMotion = setting.get(CameraSettings.SLOW_MOTION);
        mTouchCapture = setting.get(CameraSettings.TOUCH_CAPTURE);
        mTouchIntention = setting.get(CameraSettings.TOUCH_INTENTION);
        mVideoHdr = setting.get(CameraSettings.VIDEO_HDR);
        mVideoSize = setting.get(CameraSettings.VIDEO_SIZE);
        mVideoStabilizer = setting.get(CameraSettings.VIDEO_STABILIZER);
        mWhiteBalance = setting.get(CameraSettings.WHITE_BALANCE);
        mWbExtensionData = setting.get(CameraSettings.WB_EXTENSION_DATA);
        // Placed after both reads for the same reason as in the constructors; if either value is
        // null, mAbGm keeps whatever it already held.
        if (mWbExtensionData != null && mWhiteBalance != null) {
            mAbGm = mWbExtensionData.getAbGmValue(mWhiteBalance.getValue());
        }
        mZoomRatio = setting.get(CameraSettings.ZOOM_RATIO);
        mFaceDetection = setting.get(CameraSettings.FACE_DETECTION);
        mAutoFocusLock = setting.get(CameraSettings.AUTO_FOCUS_LOCK);
        mAutoExposureLock =
                setting.get(CameraSettings.AUTO_EXPOSURE_LOCK);
        mPreAutoFocus = setting.get(CameraSettings.PRE_AUTO_FOCUS);
        mFocusArea = setting.get(CameraSettings.FOCUS_AREA);
        mAwbPriority = setting.get(CameraSettings.AWB_PRIORITY);
        mPhotoFormat = setting.get(CameraSettings.PHOTO_FORMAT);
        mPreviewSize = setting.get(CameraSettings.PREVIEW_SIZE);
    }

    /**
     * Routes one value to its field by comparing the key by identity (==) against each key
     * constant, so only the exact constant objects match. The value is then cast to the field's
     * type: a mismatched value throws ClassCastException, and a null value for bokeh strength,
     * focus distance or zoom ratio throws NullPointerException when unboxed. Keys without a branch
     * are dropped.
     */
    private <T> void updateSettingValue(SettingKey.Key<T> key, T value) {
        if (key == CameraSettings.ASPECT_RATIO) {
            mAspectRatio = (AspectRatio) value;
        } else if (key == CommonSettings.SHUTTER_SOUND) {
            mShutterSound = (ShutterSound) value;
        } else if (key == CameraSettings.DISPLAY_MODE) {
            mDisplayMode = (DisplayMode) value;
        } else if (key == CameraSettings.BURST_FEEDBACK) {
            mBurstFeedback = (BurstFeedback) value;
        } else if (key == CommonSettings.GRID_LINE) {
            mGridLine = (GridLine) value;
        } else if (key == CommonSettings.VOLUME_KEY) {
            mVolumeKey = (VolumeKey) value;
        } else if (key == CameraSettings.OBJECT_TRACKING) {
            mObjectTracking = (ObjectTracking) value;
        } else if (key == CameraSettings.BACK_SOFT_SKIN) {
            mBackSoftSkin = (BackSoftSkin) value;
        } else if (key == CameraSettings.BOKEH) {
            mBokeh = (Bokeh) value;
        } else if (key == CameraSettings.BOKEH_STRENGTH) {
            // For example, a BOKEH_STRENGTH pair with Integer 3 stores 3, while a Long 3 fails
            // this cast with ClassCastException.
            mBokehStrength = (Integer) value;
        } else if (key == CameraSettings.DRIVE_MODE) {
            mDriveMode = (DriveMode) value;
        } else if (key == CommonSettings.CAPTURING_MODE) {
            // CAPTURING_MODE and CAMERA_ID are keys in CommonSettings; this branch and the next
            // are the only key-based ways to set these two fields.
            mCapturingMode = (CapturingMode) value;
        } else if (key == CommonSettings.CAMERA_ID) {
            mCameraId = (CameraInfo.CameraId) value;
        } else if (key == CameraSettings.DISPLAY_FLASH) {
            mDisplayFlash = (DisplayFlash) value;
        } else if (key == CameraSettings.DISTORTION_CORRECTION) {
            mDistortionCorrection = (DistortionCorrection) value;
        } else if (key == CameraSettings.EV) {
            mEv = (Ev) value;
        } else if (key == CameraSettings.FAULT_DETECTION) {
            mFaultDetection = (FaultDetection) value;
        } else if (key == CameraSettings.FLASH) {
            mFlash = (Flash) value;
        } else if (key == CameraSettings.FOCUS_AREA) {
            mFocusArea = (FocusArea) value;
        } else if (key == CameraSettings.FOCUS_MODE) {
            mFocusMode = (FocusMode) value;
        } else if (key == CameraSettings.FOCUS_FRAME_COLOR) {
            mFocusFrameColor = (FocusFrameColor) value;
        } else if (key == CameraSettings.FOCUS_DISTANCE) {
            // The boxed Float is unboxed into the primitive field, so the value must be a non-null
            // Float, not a Double.
            mFocusDistance = (Float) value;
        } else if (key == CameraSettings.FRONT_SOFT_SKIN) {
            mFrontSoftSkin = (FrontSoftSkin) value;
        } else if (key == CommonSettings.GEOTAG) {
            mGeotag = (Geotag) value;
        } else if (key == CameraSettings.HDR) {
            mHdr = (Hdr) value;
        } else if (key == CameraSettings.ISO) {
            mIso = (Iso) value;
        } else if (key == CameraSettings.METERING) {
            mMetering = (Metering) value;
        } else if (key == CameraSettings.MULTI_FRAME_NR_MODE) {
            mMultiFrameNrMode = (MultiFrameNrMode) value;
        } else if (key == CommonSettings.QUICK_LAUNCH) {
            mQuickLaunch = (FastCapture) value;
        } else if (key == CameraSettings.RESOLUTION) {
            mResolution = (Resolution) value;
        } else if (key == CommonSettings.SAVE_DESTINATION) {
            mSaveDestination = (DestinationToSave) value;
        } else if (key == CameraSettings.SHUTTER_SPEED) {
            mShutterSpeed = (ShutterSpeed) value;
        } else if (key == CameraSettings.SHUTTER_TRIGGER) {
            mShutterTrigger = (ShutterTrigger) value;
        } else if (key == CameraSettings.SLOW_MOTION) {
            mSlowMotion = (SlowMotion) value;
        } else if (key == CameraSettings.TOUCH_CAPTURE) {
            mTouchCapture = (TouchCapture) value;
        } else if (key == CameraSettings.TOUCH_INTENTION) {
            mTouchIntention = (TouchIntention) value;
        } else if (key == CameraSettings.VIDEO_HDR) {
            mVideoHdr = (VideoHdr) value;
        } else if (key == CameraSettings.VIDEO_SIZE) {
            mVideoSize = (VideoSize) value;
        } else if (key == CameraSettings.VIDEO_STABILIZER) {
            mVideoStabilizer = (VideoStabilizer) value;
        } else if (key == CameraSettings.WHITE_BALANCE) {
            // Leaves mAbGm as generate derived it; supply an ABGM pair to change the offsets as
            // well.
            mWhiteBalance = (WhiteBalance) value;
        } else if (key == CameraSettings.ZOOM_RATIO) {
            mZoomRatio = (Float) value;
        } else if (key == CameraSettings.FACE_DETECTION) {
            mFaceDetection = (FaceDetection) value;
        } else if (key == CameraSettings.AUTO_FOCUS_LOCK) {
            mAutoFocusLock = (AutoFocusLock) value;
        } else if (key == CameraSettings.AUTO_EXPOSURE_LOCK) {
            mAutoExposureLock =
                    (AutoExposureLock) value;
        } else if (key == CameraSettings.PRE_AUTO_FOCUS) {
            mPreAutoFocus = (PreAutoFocus) value;
        } else if (key == CameraSettings.AWB_PRIORITY) {
            mAwbPriority = (AwbPriority) value;
        } else if (key == CameraSettings.ABGM) {
            // The only path that sets mAbGm directly; the array is stored as passed, not copied,
            // so the caller and this holder share it.
            mAbGm = (int[]) value;
        } else if (key == CameraSettings.WB_EXTENSION_DATA) {
            mWbExtensionData = (WbExtensionData) value;
        } else if (key == CameraSettings.PHOTO_FORMAT) {
            mPhotoFormat = (PhotoFormat) value;
        } else if (key == CameraSettings.PREVIEW_SIZE) {
            mPreviewSize = (Rect) value;
        } else if (CamLog.DEBUG) {
            // Reached by any key that matched no branch, including a null key, which every
            // identity comparison above rejects. Without CamLog.DEBUG such keys are ignored
            // silently, and the field they were meant for keeps its generate value.
            CamLog.e("Unexpected key: " + (key == null ? "null" : key.getName()));
        }
    }

    /**
     * Gets the difference with parameter holder.
     *
     * @param holder The holder is to be compared with.
     * @return The key list of the difference between two holders.
     */
    public List<String> getDifferenceKeyList(CameraSettingsHolder holder) {
        // Collects the key name of each field whose value differs between this holder and holder,
        // checking in a fixed order that follows the getter names alphabetically, so the result
        // lists names in that order. Object fields are compared with !=, so two distinct objects
        // count as different even when their content matches, and only shared references or
        // both-null count as equal. A null holder throws NullPointerException at the first check.
        // The list is new on every call and empty when nothing differs.
        List<String> differenceKeyList = new ArrayList<String>();
        // The arrays are compared by reference, not by content: two holders that each derived
        // their own array report ABGM even when the numbers match, while a holder and its copy do
        // not.
        if (this.getAbGm() != holder.getAbGm()) {
            differenceKeyList.add(CameraSettings.ABGM.getName());
        }
        if (this.getAspectRatio() != holder.getAspectRatio()) {
            differenceKeyList.add(CameraSettings.ASPECT_RATIO.getName());
        }
        if (this.getAutoExposureLock() != holder.getAutoExposureLock()) {
            differenceKeyList.add(CameraSettings.AUTO_EXPOSURE_LOCK.getName());
        }
        if (this.getAutoFocusLock() != holder.getAutoFocusLock()) {
            differenceKeyList.add(CameraSettings.AUTO_FOCUS_LOCK.getName());
        }
        if (this.getAwbPriority() != holder.getAwbPriority()) {
            differenceKeyList.add(CameraSettings.AWB_PRIORITY.getName());
        }
        if (this.getBackSoftSkin() != holder.getBackSoftSkin()) {
            differenceKeyList.add(CameraSettings.BACK_SOFT_SKIN.getName());
        }
        if (this.getBokeh() != holder.getBokeh()) {
            differenceKeyList.add(CameraSettings.BOKEH.getName());
        }
        // Compared as primitive ints, so this check is by value, unlike the object checks around
        // it.
        if (this.getBokehStrength() != holder.getBokehStrength()) {
            differenceKeyList.add(CameraSettings.BOKEH_STRENGTH.getName());
        }
        if (this.getBurstFeedback() != holder.getBurstFeedback()) {
            differenceKeyList.add(CameraSettings.BURST_FEEDBACK.getName());
        }
        // The camera id and capturing mode are reported under their CommonSettings key names, like
        // geotag, grid line and the other common settings below.
        if (this.getCameraId() != holder.getCameraId()) {
            differenceKeyList.add(CommonSettings.CAMERA_ID.getName());
        }
        if (this.getCapturingMode() != holder.getCapturingMode()) {
            differenceKeyList.add(CommonSettings.CAPTURING_MODE.getName());
        }
        if (this.getDisplayFlash() != holder.getDisplayFlash()) {
            differenceKeyList.add(CameraSettings.DISPLAY_FLASH.getName());
        }
        if (this.getDisplayMode() != holder.getDisplayMode()) {
            differenceKeyList.add(CameraSettings.DISPLAY_MODE.getName());
        }
        if (this.getDistortionCorrection() != holder.getDistortionCorrection()) {
            differenceKeyList.add(CameraSettings.DISTORTION_CORRECTION.getName());
        }
        if (this.getDriveMode() != holder.getDriveMode()) {
            differenceKeyList.add(CameraSettings.DRIVE_MODE.getName());
        }
        if (this.getEv() != holder.getEv()) {
            differenceKeyList.add(CameraSettings.EV.getName());
        }
        if (this.getFaceDetection() != holder.getFaceDetection()) {
            differenceKeyList.add(CameraSettings.FACE_DETECTION.getName());
        }
        if (this.getFaultDetection() != holder.getFaultDetection()) {
            differenceKeyList.add(CameraSettings.FAULT_DETECTION.getName());
        }
        if (this.getFlash() != holder.getFlash()) {
            differenceKeyList.add(CameraSettings.FLASH.getName());
        }
        if (this.getFocusArea() != holder.getFocusArea()) {
            differenceKeyList.add(CameraSettings.FOCUS_AREA.getName());
        }
        // Float comparison by value: 0.0f and -0.0f count as equal, while NaN on either side
        // always counts as different, even when both holders share the field.
        if (this.getFocusDistance() != holder.getFocusDistance()) {
            differenceKeyList.add(CameraSettings.FOCUS_DISTANCE.getName());
        }
        if (this.getFocusFrameColor() != holder.getFocusFrameColor()) {
            differenceKeyList.add(CameraSettings.FOCUS_FRAME_COLOR.getName());
        }
        if (this.getFocusMode() != holder.getFocusMode()) {
            differenceKeyList.add(CameraSettings.FOCUS_MODE.getName());
        }
        if (this.getFrontSoftSkin() != holder.getFrontSoftSkin()) {
            differenceKeyList.add(CameraSettings.FRONT_SOFT_SKIN.getName());
        }
        if (this.getGeotag() != holder.getGeotag()) {
            differenceKeyList.add(CommonSettings.GEOTAG.getName());
        }
        if (this.getGridLine() != holder.getGridLine()) {
            differenceKeyList.add(CommonSettings.GRID_LINE.getName());
        }
        if (this.getHdr() != holder.getHdr()) {
            differenceKeyList.add(CameraSettings.HDR.getName());
        }
        if (this.getIso() != holder.getIso()) {
            differenceKeyList.add(CameraSettings.ISO.getName());
        }
        if (this.getMetering() != holder.getMetering()) {
            differenceKeyList.add(CameraSettings.METERING.getName());
        }
        if (this.getMultiFrameNrMode() != holder.getMultiFrameNrMode()) {
            differenceKeyList.add(CameraSettings.MULTI_FRAME_NR_MODE.getName());
        }
        if (this.getObjectTracking() != holder.getObjectTracking()) {
            differenceKeyList.add(CameraSettings.OBJECT_TRACKING.getName());
        }
        if (this.getPhotoFormat() != holder.getPhotoFormat()) {
            differenceKeyList.add(CameraSettings.PHOTO_FORMAT.getName());
        }
        if (this.getPreAutoFocus() != holder.getPreAutoFocus()) {
            differenceKeyList.add(CameraSettings.PRE_AUTO_FOCUS.getName());
        }
        // Compared by reference, so two Rects with identical bounds but separate instances are
        // reported as a PREVIEW_SIZE difference.
        if (this.getPreviewSize() != holder.getPreviewSize()) {
            differenceKeyList.add(CameraSettings.PREVIEW_SIZE.getName());
        }
        if (this.getQuickLaunch() != holder.getQuickLaunch()) {
            differenceKeyList.add(CommonSettings.QUICK_LAUNCH.getName());
        }
        if (this.getResolution() != holder.getResolution()) {
            differenceKeyList.add(CameraSettings.RESOLUTION.getName());
        }
        if (this.getSaveDestination() != holder.getSaveDestination()) {
            differenceKeyList.add(CommonSettings.SAVE_DESTINATION.getName());
        }
        if (this.getShutterSound() != holder.getShutterSound()) {
            differenceKeyList.add(CommonSettings.SHUTTER_SOUND.getName());
        }
        if (this.getShutterSpeed() != holder.getShutterSpeed()) {
            differenceKeyList.add(CameraSettings.SHUTTER_SPEED.getName());
        }
        if (this.getShutterTrigger() != holder.getShutterTrigger()) {
            differenceKeyList.add(CameraSettings.SHUTTER_TRIGGER.getName());
        }
        if (this.getSlowMotion() != holder.getSlowMotion()) {
            differenceKeyList.add(CameraSettings.SLOW_MOTION.getName());
        }
        if (this.getTouchCapture() != holder.getTouchCapture()) {
            differenceKeyList.add(CameraSettings.TOUCH_CAPTURE.getName());
        }
        if (this.getTouchIntention() != holder.getTouchIntention()) {
            differenceKeyList.add(CameraSettings.TOUCH_INTENTION.getName());
        }
        if (this.getVideoHdr() != holder.getVideoHdr()) {
            differenceKeyList.add(CameraSettings.VIDEO_HDR.getName());
        }
        if (this.getVideoSize() != holder.getVideoSize()) {
            differenceKeyList.add(CameraSettings.VIDEO_SIZE.getName());
        }
        if (this.getVideoStabilizer() != holder.getVideoStabilizer()) {
            differenceKeyList.add(CameraSettings.VIDEO_STABILIZER.getName());
        }
        if (this.getVolumeKey() != holder.getVolumeKey()) {
            differenceKeyList.add(CommonSettings.VOLUME_KEY.getName());
        }
        if (this.getWbExtensionData() != holder.getWbExtensionData()) {
            differenceKeyList.add(CameraSettings.WB_EXTENSION_DATA.getName());
        }
        if (this.getWhiteBalance() != holder.getWhiteBalance()) {
            differenceKeyList.add(CameraSettings.WHITE_BALANCE.getName());
        }
        // Same float rule as the focus distance: the numbers must match exactly, and NaN always
        // reports ZOOM_RATIO.
        if (this.getZoomRatio() != holder.getZoomRatio()) {
            differenceKeyList.add(CameraSettings.ZOOM_RATIO.getName());
        }
        // The names come from each key constant's getName, so they match the names of the keys
        // updateSettingValue accepts, apart from WB_EXTENSION_DATA, ABGM and the rest only where a
        // branch exists for them.
        return differenceKeyList;
    }
}
