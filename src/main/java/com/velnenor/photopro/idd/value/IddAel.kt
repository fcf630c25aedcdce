/*
 * Wraps the AutoExposureLock setting as a boolean user-setting report value.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.AutoExposureLock

class IddAel(value: AutoExposureLock): IddUserSettingBooleanValue<AutoExposureLock>(value)
