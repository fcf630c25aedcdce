/*
 * Reads a launch intent once, in the constructor, into fixed answers: the keyguard state, whether
 * another app asked for one picture or video, whether a voice request asked for a mode, the
 * trigger that started the camera, and the capturing mode and camera to open with. Later steps
 * build on earlier ones: the voice branch may overwrite the mode and camera that the one-shot
 * branch set, and the trigger is chosen from the voice mode and one-shot state already stored.
 * Only the mode and camera stay writable afterwards.
 */
package com.velnenor.photopro;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.velnenor.photopro.configuration.IntentReader;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.device.CameraInfo;

/**
 * The launch condition read from the intent that started the camera.
 */
public class LaunchConditionImpl implements LaunchCondition {
    /**
     * Package-private so other code in this package can put the lock state into a camera intent;
     * the value is used as an index into LockMode.values().
     */
    static final String EXTRA_LOCK_MODE = "com.velnenor.photopro.extra.LOCK_MODE";
    private static final String EXTRA_USE_FRONT_CAMERA = "android.intent.extra.USE_FRONT_CAMERA";

    private final LockMode mLockMode;
    private final OneShotMode mOneShotMode;
    private final LaunchCameraMode mLaunchCameraMode;
    private final Uri mExtraOutput;
    private final IntentReader.VideoQualityConfigurations mVideoQualityConfigurations;
    private final LaunchTrigger mLaunchTrigger;
    /**
     * Left null when the launch is neither one-shot nor a voice request, and changed only through
     * setCapturingModeAndCameraId.
     */
    private CapturingMode mCapturingMode;
    private CameraInfo.CameraId mCameraId;

    public LaunchConditionImpl(Intent intent) {
        String action = intent.getAction();
        // The secure form of IMAGE_CAPTURE is sent only over a secure lock screen.
        mLockMode = LockMode.values()[intent.getIntExtra(EXTRA_LOCK_MODE,
                MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action) ? LockMode.SECURE.ordinal()
                        : LockMode.NONE_OR_DISMISSED.ordinal())];
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)
                || MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action)) {
            mOneShotMode = OneShotMode.PHOTO;
            setCapturingModeAndCameraId(CapturingMode.ONE_SHOT_PHOTO,
                    CameraInfo.CameraId.getDefaultValue());
        } else if (MediaStore.ACTION_VIDEO_CAPTURE.equals(action)) {
            mOneShotMode = OneShotMode.VIDEO;
            setCapturingModeAndCameraId(CapturingMode.ONE_SHOT_VIDEO,
                    CameraInfo.CameraId.getDefaultValue());
        } else {
            mOneShotMode = OneShotMode.NONE;
        }
        // Read for every launch but used only by the voice branches below; for example, a voice
        // launch with this extra true and no video action opens I_AUTO_FRONT on the FRONT camera.
        boolean front = intent.getBooleanExtra(EXTRA_USE_FRONT_CAMERA, false);
        // Runs after the one-shot branch, so for an intent with the voice category its mode and
        // camera replace the one-shot ones while mOneShotMode itself stays as set.
        if (!intent.hasCategory(Intent.CATEGORY_VOICE)) {
            mLaunchCameraMode = LaunchCameraMode.NONE;
        } else if (MediaStore.INTENT_ACTION_VIDEO_CAMERA.equals(action)) {
            mLaunchCameraMode = LaunchCameraMode.VIDEO;
            setCapturingModeAndCameraId(front ? CapturingMode.VIDEO_FRONT : CapturingMode.VIDEO,
                    front ? CameraInfo.CameraId.FRONT : CameraInfo.CameraId.getDefaultValue());
        } else {
            mLaunchCameraMode = LaunchCameraMode.PHOTO;
            setCapturingModeAndCameraId(front ? CapturingMode.I_AUTO_FRONT : CapturingMode.I_AUTO,
                    front ? CameraInfo.CameraId.FRONT : CameraInfo.CameraId.getDefaultValue());
        }
        mExtraOutput = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        mVideoQualityConfigurations = new IntentReader().getVideoQualityConfigurations(intent);
        // The camera intent reaches PhotoProGestureTriggerActivity through CameraImageActivity.
        ComponentName component = intent.getComponent();
        // The checks go in priority order and the first match wins: a voice launch counts as voice
        // even when it is also one-shot, and a one-shot launch through the gesture activity still
        // counts as one-shot. mLaunchCameraMode and mOneShotMode must already be assigned at this
        // point.
        if (mLaunchCameraMode.isLaunchedByGoogleAssistant()) {
            mLaunchTrigger = LaunchTrigger.GOOGLE_ASSISTANT;
        } else if (isOneShot()) {
            mLaunchTrigger = LaunchTrigger.ONE_SHOT_APP;
        } else if (component != null && PhotoProGestureTriggerActivity.class.getName()
                .equals(component.getClassName())) {
            // A gesture launch over any lock screen, secure or swipe, counts as the locked key
            // trigger.
            mLaunchTrigger = mLockMode == LockMode.NONE_OR_DISMISSED
                    ? LaunchTrigger.HW_CAMERA_KEY : LaunchTrigger.HW_CAMERA_KEY_LOCK;
        } else if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            mLaunchTrigger = LaunchTrigger.HOME;
        } else {
            mLaunchTrigger = LaunchTrigger.OTHER;
        }
    }

    public LockMode getLockMode() {
        return mLockMode;
    }

    public boolean isOneShot() {
        return mOneShotMode.isEnabled();
    }

    public boolean isOneShotVideo() {
        return mOneShotMode == OneShotMode.VIDEO;
    }

    public OneShotMode getOneShotMode() {
        return mOneShotMode;
    }

    public LaunchCameraMode getLaunchCameraMode() {
        return mLaunchCameraMode;
    }

    public LaunchTrigger getLaunchTrigger() {
        return mLaunchTrigger;
    }

    public CapturingMode getCapturingMode() {
        return mCapturingMode;
    }

    public CameraInfo.CameraId getCameraId() {
        return mCameraId;
    }

    /**
     * Public so callers can change the opening mode after construction; both values are always set
     * together.
     */
    public void setCapturingModeAndCameraId(CapturingMode capturingMode,
            CameraInfo.CameraId cameraId) {
        mCapturingMode = capturingMode;
        mCameraId = cameraId;
    }

    public IntentReader.VideoQualityConfigurations getVideoQualityConfigurations() {
        return mVideoQualityConfigurations;
    }

    /**
     * A launch over the lock screen or for another app leaves no task in the recents list.
     */
    public boolean shouldNotRemainRecentTask() {
        // For example, a SWIPE launch is true even when it is not one-shot, while an unlocked
        // launch from the launcher is false.
        return mLockMode != LockMode.NONE_OR_DISMISSED || isOneShot();
    }

    public Uri getExtraOutput() {
        return mExtraOutput;
    }
}
