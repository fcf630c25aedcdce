/*
 * Forwards its launch intent to one of the camera activities, tagged with the current lock state,
 * then finishes. Intents with the voice category go to PhotoProActivity, or to
 * InternalCameraActivity when this activity is the voice interaction root. All other intents go to
 * PhotoProGestureTriggerActivity. The same intent object is reused, so its extras and data are
 * forwarded along. The activity finishes right after starting the target when it completed a voice
 * request, and otherwise 200 ms after onResume.
 */
package com.velnenor.photopro;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.VoiceInteractor;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Forwards the launch intent to the proper camera activity.
 */
public class CameraImageActivity extends Activity {

    /**
     * Delay in milliseconds between onResume and the scheduled finish.
     */
    private static final long FINISH_DELAY_MILLIS = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        // A missing keyguard service counts as unlocked and not secure, which leads to the
        // NONE_OR_DISMISSED lock mode below.
        boolean isLocked = keyguardManager != null && keyguardManager.isKeyguardLocked();
        boolean needPinPassword = keyguardManager != null && keyguardManager.isKeyguardSecure();

        // Show a black screen when the keyguard is not locked.
        if (!isLocked) {
            setContentView(R.layout.activity_black_screen);
        }

        Intent intent = getIntent();
        boolean doFinish = false;
        if (intent.hasCategory(Intent.CATEGORY_VOICE)) {
            intent.setClass(this, PhotoProActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            int originalFlags = intent.getFlags();
            // Clear the exclude-from-recents flag if it is set.
            if ((originalFlags & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0) {
                // Clears only the exclude-from-recents bit with a mask and keeps every other flag.
                intent.setFlags(originalFlags & ~Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }
            if (isVoiceInteraction()) {
                // Complete the voice interaction request.
                VoiceInteractor.CompleteVoiceRequest completeRequest =
                        new VoiceInteractor.CompleteVoiceRequest((VoiceInteractor.Prompt) null, new Bundle());
                VoiceInteractor interactor = getVoiceInteractor();
                interactor.submitRequest(completeRequest);
                doFinish = true;
            }
            // Overrides the target class set above, even when a voice request was just completed.
            if (isVoiceInteractionRoot()) {
                intent.setClass(this, InternalCameraActivity.class);
            }
        } else {
            intent.setClass(this, PhotoProGestureTriggerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // A secure lock only counts while locked. Locked and secure gives SECURE, locked without
        // security gives SWIPE, and unlocked gives NONE_OR_DISMISSED whether or not a secure lock
        // is set. The value stored is the enum ordinal, so the receiver must read it against the
        // same constant order.
        if (needPinPassword && isLocked) {
            intent.putExtra("com.velnenor.photopro.extra.LOCK_MODE",
                    LaunchCondition.LockMode.SECURE.ordinal());
        } else if (isLocked) {
            intent.putExtra("com.velnenor.photopro.extra.LOCK_MODE",
                    LaunchCondition.LockMode.SWIPE.ordinal());
        } else {
            intent.putExtra("com.velnenor.photopro.extra.LOCK_MODE",
                    LaunchCondition.LockMode.NONE_OR_DISMISSED.ordinal());
        }
        intent.putExtra("is_voice_interaction_root", isVoiceInteractionRoot());
        startActivity(intent);
        // Zero for both animations makes the switch to the target activity happen without a
        // transition.
        overridePendingTransition(0, 0);
        if (doFinish) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips finish when the activity is already finishing, as after a completed voice
                // request.
                if (!isFinishing()) {
                    finish();
                }
            }
        }, FINISH_DELAY_MILLIS);
    }

}
