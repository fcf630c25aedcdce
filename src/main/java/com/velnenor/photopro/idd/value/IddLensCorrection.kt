/*
 * Passes a DistortionCorrection setting to the generic IddUserSettingBooleanValue base and adds no
 * members of its own.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.DistortionCorrection

class IddLensCorrection(value: DistortionCorrection): IddUserSettingBooleanValue<DistortionCorrection>(value)
