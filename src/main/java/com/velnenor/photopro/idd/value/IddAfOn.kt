/*
 * Wraps the AutoFocusLock setting as a boolean user-setting report value.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.AutoFocusLock

class IddAfOn(value: AutoFocusLock): IddUserSettingBooleanValue<AutoFocusLock>(value)
