/*
 * Passes a FaceDetection setting to the generic IddUserSettingBooleanValue base and adds no
 * members of its own.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.FaceDetection

class IddFaceDetectionEyeAf(value: FaceDetection): IddUserSettingBooleanValue<FaceDetection>(value)
