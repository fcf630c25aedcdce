/*
 * Mirrors the four CaptureResultNotifier.FaceRectType kinds as an enum of its own, and valueOf
 * turns each notifier value into the constant with the same name.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.device.CaptureResultNotifier

enum class IddFaceRectType {

    HUMAN_FACE,

    HUMAN_BODY,

    ANIMAL_FACE,

    ANIMAL_BODY;

    companion object {

        /**
         * This overloads the built-in valueOf(String) by parameter type, and the when has no else
         * branch, so every FaceRectType case must be listed for it to compile.
         */
        fun valueOf(value: CaptureResultNotifier.FaceRectType): IddFaceRectType {
            return when (value) {
                CaptureResultNotifier.FaceRectType.HUMAN_FACE -> HUMAN_FACE
                CaptureResultNotifier.FaceRectType.HUMAN_BODY -> HUMAN_BODY
                CaptureResultNotifier.FaceRectType.ANIMAL_FACE -> ANIMAL_FACE
                CaptureResultNotifier.FaceRectType.ANIMAL_BODY -> ANIMAL_BODY
            }
        }
    }
}
