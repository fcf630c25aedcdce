/*
 * Wraps the AspectRatio setting as an enum user-setting report value.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.AspectRatio

class IddAspectRatio(value: AspectRatio): IddUserSettingEnumValue<AspectRatio>(value)
