/*
 * Fills a memory-recall summary screen with the values stored in a CameraSettingsHolder. Each set*
 * method looks up one view by id in the layout it is given, writes the held value's icon or text
 * into it and often builds an accessibility description. Several setters first call
 * disableIfNeeded, which asks SettingAppearanceChecker whether the setting is enabled for the
 * effective layout mode and hides the view if it is not. setItemList builds a fixed list of rows
 * and hands them to a ListView adapter. The setters share no state except the lazily cached
 * layoutMode, and they can be called in any order, but every looked-up id must exist in the layout
 * passed in.
 */
package com.velnenor.photopro.view.memoryrecall.viewmodel

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.velnenor.photopro.R
import com.velnenor.photopro.configuration.parameters.CapturingMode
import com.velnenor.photopro.setting.CameraProSetting
import com.velnenor.photopro.setting.CameraSettings
import com.velnenor.photopro.setting.CameraSettingsHolder
import com.velnenor.photopro.setting.CommonSettings
import com.velnenor.photopro.setting.SettingAppearance
import com.velnenor.photopro.setting.SettingAppearanceChecker
import com.velnenor.photopro.setting.SettingKey
import com.velnenor.photopro.util.ResourceUtil
import com.velnenor.photopro.util.capability.CameraSensorInfo
import com.velnenor.photopro.util.capability.PlatformCapability
import com.velnenor.photopro.view.memoryrecall.fragment.MemoryRecallItemAdapter
import com.velnenor.photopro.view.memoryrecall.memoryrecallitem.MemoryRecallItem
import com.velnenor.photopro.view.setting.settingitem.CameraSettingResource
import com.velnenor.photopro.view.setting.settingitem.SettingLayoutType
import com.velnenor.photopro.view.widget.EvSliderBase
import com.velnenor.photopro.view.widget.FnButton

/**
 * context is used to resolve strings for content descriptions and list rows. holder is read again
 * on every call, so each setter shows the holder's values at the moment it is called.
 */
class MemoryRecallViewModel(private val context: Context, private val holder: CameraSettingsHolder) {
    // In memory recall mode, settings are checked against the stored layout mode
    private val layoutMode by lazy {
        // The value is computed on the first disableIfNeeded or setItemList call and then cached
        // for this instance's lifetime, so later changes to holder.capturingMode or the stored
        // LAYOUT_MODE are not seen by the appearance checks. The cast throws if the stored value
        // is not a CapturingMode.
        if (holder.capturingMode.isMemoryRecall) {
            CameraProSetting.getInstance().get(CommonSettings.LAYOUT_MODE) as CapturingMode
        } else {
            holder.capturingMode
        }
    }

    fun setCapturingMode(layout: View) {
        val capturingMode = layout.findViewById<ImageView>(R.id.memory_recall_mode)
        // The mode is chosen again here rather than read from the lazy property, so the icon
        // follows the holder's current mode on every call.
        val layoutMode = if (holder.capturingMode.isMemoryRecall) {
            CameraProSetting.getInstance().get(CommonSettings.LAYOUT_MODE) as CapturingMode
        } else {
            holder.capturingMode
        }
        capturingMode.setImageResource(CameraSettingResource.getModeIconResId(layoutMode))
        // The description is the capturing-mode setting title followed by the name of the chosen
        // mode.
        capturingMode.contentDescription = makeContentDescription(CameraSettingResource.getTitleTextId(
                CommonSettings.CAPTURING_MODE), CameraSettingResource.getModeTitleResId(layoutMode))
    }

    fun setShutterSpeed(layout: View) {
        val ss = layout.findViewById<TextView>(R.id.memory_recall_ss)
        // Hiding only sets INVISIBLE, which keeps the view's space in the layout. The text and
        // description below are still set.
        disableIfNeeded(CameraSettings.SHUTTER_SPEED) { ss.visibility = View.INVISIBLE }
        ss.setText(holder.shutterSpeed.textId)
        ss.contentDescription = makeContentDescription(CameraSettingResource.getTitleTextId(CameraSettings.SHUTTER_SPEED), holder.shutterSpeed.textId)
    }

    fun setLends(layout: View) {
        val lends = layout.findViewById<TextView>(R.id.memory_recall_lens)
        // The focal-length text comes from the sensor name of holder.cameraId. No content
        // description is set for this view.
        lends.text = layout.context.getString(CameraSensorInfo.getFocalLengthTextId(PlatformCapability.getSensorName(holder.cameraId)))
    }

    fun setIso(layout: View) {
        val iso = layout.findViewById<FnButton>(R.id.memory_recall_iso)
        // FnButton takes a string resource id through textId instead of a resolved string.
        iso.textId = holder.iso.textId
        iso.contentDescription = makeContentDescription(CameraSettingResource.getTitleTextId(CameraSettings.ISO), holder.iso.textId)
    }

    fun setAspectRatio(layout: View) {
        val aspectRatio = layout.findViewById<FnButton>(R.id.memory_recall_aspect_ratio)
        aspectRatio.setIcon(holder.aspectRatio.iconId)
        aspectRatio.contentDescription = makeContentDescription(CameraSettingResource.getTitleTextId(CameraSettings.ASPECT_RATIO), CameraSettingResource.getAspectRatioTextId(holder.aspectRatio))
    }

    fun setResolution(layout: View) {
        val resolution = layout.findViewById<TextView>(R.id.memory_recall_resolution)
        // Only the size text is shown. Unlike most setters, this one sets no content description.
        resolution.setText(holder.resolution.sizeId)
    }

    fun setFileFormat(layout: View) {
        val fileFormat = layout.findViewById<FnButton>(R.id.memory_recall_file_format)
        fileFormat.setIcon(holder.photoFormat.iconId)
        fileFormat.contentDescription = makeContentDescription(CameraSettingResource.getTitleTextId(CameraSettings.PHOTO_FORMAT), holder.photoFormat.textId)
    }

    fun setDriveMode(layout: View) {
        val driveMode = layout.findViewById<FnButton>(R.id.memory_recall_drive_mode)
        driveMode.setIcon(holder.driveMode.iconId)
        driveMode.contentDescription = makeContentDescription(CameraSettingResource.getTitleTextId(CameraSettings.DRIVE_MODE), holder.driveMode.textId)
    }

    fun setFocusMode(layout: View) {
        val focusMode = layout.findViewById<FnButton>(R.id.memory_recall_focus_mode)
        focusMode.setIcon(holder.focusMode.iconId)
        focusMode.contentDescription = makeContentDescription(CameraSettingResource.getTitleTextId(CameraSettings.FOCUS_MODE), holder.focusMode.textId)
    }

    fun setFocusArea(layout: View) {
        val focusArea = layout.findViewById<FnButton>(R.id.memory_recall_focus_area)
        focusArea.setIcon(holder.focusArea.iconId)
        focusArea.contentDescription = makeContentDescription(CameraSettingResource.getTitleTextId(CameraSettings.FOCUS_AREA), holder.focusArea.textId)
    }

    fun setMetering(layout: View) {
        val metering = layout.findViewById<FnButton>(R.id.memory_recall_metering)
        disableIfNeeded(CameraSettings.METERING) { metering.visibility = View.INVISIBLE }
        metering.setIcon(holder.metering.iconId)
        metering.contentDescription = makeContentDescription(CameraSettingResource.getTitleTextId(CameraSettings.METERING), holder.metering.textId)
    }

    fun setFlash(layout: View) {
        val flash = layout.findViewById<FnButton>(R.id.memory_recall_flash)
        flash.setIcon(holder.flash.iconId)
        flash.contentDescription = makeContentDescription(CameraSettingResource.getTitleTextId(CameraSettings.FLASH), holder.flash.textId)
    }

    fun setWhiteBalance(layout: View) {
        val whiteBalance = layout.findViewById<FnButton>(R.id.memory_recall_white_balance)
        disableIfNeeded(CameraSettings.WHITE_BALANCE) { whiteBalance.visibility = View.INVISIBLE }
        whiteBalance.setIcon(holder.whiteBalance.iconId)
        whiteBalance.contentDescription = makeContentDescription(CameraSettingResource.getTitleTextId(CameraSettings.WHITE_BALANCE), holder.whiteBalance.textId)
    }

    fun setFaceEye(layout: View) {
        val faceEye = layout.findViewById<FnButton>(R.id.memory_recall_face_eye)
        faceEye.setIcon(holder.faceDetection.iconId)
        faceEye.contentDescription = makeContentDescription(CameraSettingResource.getTitleTextId(CameraSettings.FACE_DETECTION), holder.faceDetection.textId)
    }

    fun setABGM(layout: View) {
        // disableIfNeeded is inline, so this return leaves setABGM itself. The whole white-balance
        // group is hidden, and the A/B and G/M texts keep whatever they held before.
        disableIfNeeded(CameraSettings.WHITE_BALANCE) {
            val wbGroup = layout.findViewById<Group>(R.id.white_balance_group)
            wbGroup.visibility = View.INVISIBLE
            return
        }

        // getAbGmValue is looked up for the current white-balance value. Index 0 is the A/B shift:
        // for example, 3 gives "A3", -2 gives "B2" (the sign is dropped) and 0 gives "0".
        val abValue = holder.wbExtensionData.getAbGmValue(holder.whiteBalance.value)[0]
        val abText = if (abValue > 0) {
            "A" + abValue
        } else if (abValue == 0) {
            "0"
        } else {
            "B" + -abValue
        }
        // Index 1 is the G/M shift, fetched by a second lookup: for example, 4 gives "M4" and -1
        // gives "G1".
        val gmValue = holder.wbExtensionData.getAbGmValue(holder.whiteBalance.value)[1]
        val gmText = if (gmValue > 0) {
            "M" + gmValue
        } else if (gmValue == 0) {
            "0"
        } else {
            "G" + -gmValue
        }
        layout.findViewById<TextView>(R.id.memory_recall_white_balance_ab_value).text = abText
        layout.findViewById<TextView>(R.id.memory_recall_white_balance_gm_value).text = gmText
    }

    fun setEV(layout: View) {
        // As in setABGM, this return leaves setEV, so the slider's progress is not updated once
        // the group is hidden.
        disableIfNeeded(CameraSettings.EV) {
            val evSliderGroup = layout.findViewById<Group>(R.id.ev_slider_group)
            evSliderGroup.visibility = View.INVISIBLE
            return
        }
        val evSlider = layout.findViewById<EvSliderBase>(R.id.ev_slider)
        // The EV value is converted to the slider's integer progress for this camera id.
        evSlider.setProgress(holder.ev.getIntValue(holder.cameraId))
    }

    /**
     * A new checker over the CameraProSetting singleton is built on each call. The key is checked
     * against the holder and the cached layoutMode, and any appearance other than ENABLED runs
     * disable. The unchecked cast is needed because checkKey takes SettingKey.Key<Any>. Being
     * inline is what lets callers' lambdas return from the calling setter.
     */
    @Suppress("UNCHECKED_CAST")
    private inline fun disableIfNeeded(key: CameraSettings.Key<*>, disable: () -> Unit) {
        val settingAppearanceChecker = SettingAppearanceChecker(CameraProSetting.getInstance())
        val settingAppearance = settingAppearanceChecker.checkKey(key as SettingKey.Key<Any>, holder, layoutMode)
        if (settingAppearance != SettingAppearance.ENABLED) {
            disable()
        }
    }

    /**
     * Six rows are built, each holding a title, a value text, a boolean flag, a layout type and an
     * appearance. HDR, focus frame color and touch intention pass a constant false as the flag
     * instead of reading the holder. No row is hidden here; each row's appearance is handed to the
     * adapter instead.
     */
    @Suppress("UNCHECKED_CAST")
    fun setItemList(layout: ListView) {
        val settingAppearanceChecker = SettingAppearanceChecker(CameraProSetting.getInstance())
        val itemMemoryRecallList = listOf(
                    MemoryRecallItem(
                            context.getString(CameraSettingResource.getTitleTextId(CameraSettings.DISTORTION_CORRECTION)),
                            context.getString(holder.distortionCorrection.textId),
                            holder.distortionCorrection.booleanValue,
                            SettingLayoutType.get(CameraSettings.DISTORTION_CORRECTION),
                            settingAppearanceChecker.checkKey(CameraSettings.DISTORTION_CORRECTION as SettingKey.Key<Any>, holder, layoutMode)),
                    MemoryRecallItem(
                            context.getString(CameraSettingResource.getTitleTextId(CameraSettings.BURST_FEEDBACK)),
                            context.getString(holder.burstFeedback.textId),
                            holder.burstFeedback.booleanValue,
                            SettingLayoutType.get(CameraSettings.BURST_FEEDBACK),
                            settingAppearanceChecker.checkKey(CameraSettings.BURST_FEEDBACK as SettingKey.Key<Any>, holder, layoutMode)),
                    MemoryRecallItem(
                            context.getString(CameraSettingResource.getTitleTextId(CameraSettings.HDR)),
                            context.getString(holder.hdr.textId),
                            false,
                            SettingLayoutType.get(CameraSettings.HDR),
                            settingAppearanceChecker.checkKey(CameraSettings.HDR as SettingKey.Key<Any>, holder, layoutMode)),
                    MemoryRecallItem(
                            context.getString(CameraSettingResource.getTitleTextId(CameraSettings.BACK_SOFT_SKIN)),
                            context.getString(holder.backSoftSkin.textId),
                            holder.backSoftSkin.booleanValue,
                            SettingLayoutType.get(CameraSettings.BACK_SOFT_SKIN),
                            settingAppearanceChecker.checkKey(CameraSettings.BACK_SOFT_SKIN as SettingKey.Key<Any>, holder, layoutMode)),
                    MemoryRecallItem(
                            context.getString(CameraSettingResource.getTitleTextId(CameraSettings.FOCUS_FRAME_COLOR)),
                            context.getString(holder.focusFrameColor.textId),
                            false,
                            SettingLayoutType.get(CameraSettings.FOCUS_FRAME_COLOR),
                            settingAppearanceChecker.checkKey(CameraSettings.FOCUS_FRAME_COLOR as SettingKey.Key<Any>, holder, layoutMode)),
                    MemoryRecallItem(
                            context.getString(CameraSettingResource.getTitleTextId(CameraSettings.TOUCH_INTENTION)),
                            context.getString(holder.touchIntention.textId),
                            false,
                            SettingLayoutType.get(CameraSettings.TOUCH_INTENTION),
                            settingAppearanceChecker.checkKey(CameraSettings.TOUCH_INTENTION as SettingKey.Key<Any>, holder, layoutMode)))
        // The new adapter replaces any previous one. It is built with the ListView's context, not
        // the view model's.
        layout.adapter = MemoryRecallItemAdapter(layout.context, itemMemoryRecallList)
    }

    /**
     * Both resource ids are resolved through ResourceUtil with the view model's context and joined
     * by one space, title first and value second.
     */
    private fun makeContentDescription(titleResId: Int, valueResId: Int): String {
        return ResourceUtil.getString(context, titleResId) + " " + ResourceUtil.getString(context, valueResId)
    }
}
