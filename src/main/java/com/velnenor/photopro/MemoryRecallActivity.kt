/*
 * Hosts the memory recall fragment in its own screen. onCreate finishes at once unless platform
 * capability is prepared and permissions are granted. Otherwise it sets a default canceled result,
 * prepares camera settings for the stored capturing mode and current camera id, and attaches the
 * fragment. A screen-off receiver created there is registered in onResume and released in
 * onDestroy. Leaving with back reports RESULT_OK, and camera hardware keys are swallowed while
 * this screen is shown.
 */
package com.velnenor.photopro

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Pair
import android.view.KeyEvent

import androidx.appcompat.app.AppCompatActivity

import com.velnenor.photopro.setting.CameraProSetting
import com.velnenor.photopro.setting.CommonSettings
import com.velnenor.photopro.util.CamLog
import com.velnenor.photopro.util.KeyEventTranslator
import com.velnenor.photopro.util.PermissionsUtil
import com.velnenor.photopro.util.capability.PlatformCapability
import com.velnenor.photopro.view.LayoutDependencyResolver
import com.velnenor.photopro.view.memoryrecall.fragment.MemoryRecallFragment
import com.velnenor.photopro.view.setting.fragment.CameraSettingsFragment

/**
 * Memory Recall activity class.
 */
class MemoryRecallActivity : AppCompatActivity() {

    /**
     * Created only after both early-exit checks in onCreate pass, so it stays null when the
     * activity finishes early; the ?. calls in onResume and onDestroy rely on that.
     */
    private var mScreenOffReceiver: ScreenOffReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        if (CamLog.DEBUG) {
            CamLog.d("onCreate E")
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_memory_recall)

        if (!PlatformCapability.isPrepared()) {
            // if PlatformCapability does not prepare, memory recall is not created.
            finish()
            return
        }

        if (!PermissionsUtil.arePermissionsGranted(this)) {
            // if permissions is not granted, memory recall is not created.
            finish()
            return
        }

        // The result defaults to canceled; only onBackPressed replaces it with RESULT_OK, so any
        // other way out reports canceled.
        setResult(Activity.RESULT_CANCELED, Intent())

        // prepare setting
        val cameraSetting: CameraProSetting = CameraProSetting.getInstance()
        // Settings are prepared from the current capturing mode and camera id before setupFragment
        // runs.
        cameraSetting.prepareCameraSetting(
                Pair(
                        cameraSetting.get(CommonSettings.CAPTURING_MODE), cameraSetting.currentCameraId
                )
        )

        // setup MemoryRecallFragment
        setupFragment()

        mScreenOffReceiver = ScreenOffReceiver()

        if (CamLog.DEBUG) {
            CamLog.d("onCreate X")
        }
    }

    override fun onResume() {
        super.onResume()
        // Content is laid out behind the system bars, and system UI removal is requested again on
        // every resume.
        window.setDecorFitsSystemWindows(false)
        LayoutDependencyResolver.requestToRemoveSystemUi(window.decorView)
        mScreenOffReceiver?.registerTo(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here pairs with the registration in onResume, and clearing the field
        // afterwards drops the receiver.
        mScreenOffReceiver?.unregisterFrom(this)
        mScreenOffReceiver = null
    }

    /**
     * Setup memory recall fragment.
     */
    private fun setupFragment() {
        // The extra defaults to false when the starting intent does not carry it.
        val fragment = MemoryRecallFragment.newInstance(
                intent.getBooleanExtra(EXTRA_IS_SAVE_MEMORY_RECALL, false)
        )
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.content_frame, fragment, CameraSettingsFragment::class.java.simpleName)
        // The commit is allowed even after state was saved, and executePendingTransactions then
        // applies it at once, so the fragment is attached before onCreate returns.
        transaction.commitAllowingStateLoss()
        fragmentManager.executePendingTransactions()
    }

    override fun onBackPressed() {
        if (CamLog.DEBUG) {
            CamLog.d("onBackPressed E")
        }
        // Set before super so the result is already in place when the default back handling
        // finishes the activity.
        setResult(Activity.RESULT_OK, Intent())
        super.onBackPressed()
        if (CamLog.DEBUG) {
            CamLog.d("onBackPressed X")
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Focus, shutter and zoom keys are consumed by returning true, so they have no effect
        // here; untranslated (null) and other keys fall through to the default handling.
        val translatedKeyCode = KeyEventTranslator.translateKeyCode(keyCode)
        if (translatedKeyCode != null) {
            when (translatedKeyCode) {
                KeyEventTranslator.TranslatedKeyCode.FOCUS, KeyEventTranslator.TranslatedKeyCode.SHUTTER ,
                KeyEventTranslator.TranslatedKeyCode.FOCUS_AND_SHUTTER_DOWN_KEY, KeyEventTranslator.TranslatedKeyCode.FOCUS_AND_SHUTTER_UP_KEY ,
                KeyEventTranslator.TranslatedKeyCode.ZOOM_UP_KEY, KeyEventTranslator.TranslatedKeyCode.ZOOM_DOWN_KEY -> {
                    return true
                }
                else -> {
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * A class to process screen off event.
     */
    inner class ScreenOffReceiver : ScreenOffReceiverBase() {

        override fun onScreenOff() {
            if (CamLog.DEBUG) {
                CamLog.d("invoked")
            }
            // Once the screen goes off, the activity no longer shows over the lock screen or turns
            // the screen on.
            setShowWhenLocked(false)
            setTurnScreenOn(false)
            if (!isFinishing && isDestroyed) {
            }
        }
    }

    companion object {
        /**
         * Intent extra key read in setupFragment.
         */
        const val EXTRA_IS_SAVE_MEMORY_RECALL = "isSaveMemoryRecall"
    }
}
