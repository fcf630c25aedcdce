/*
 * Passes a FocusFrameColor setting to the generic IddUserSettingEnumValue base and adds no members
 * of its own.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.FocusFrameColor

class IddFocusFrameColor(value: FocusFrameColor): IddUserSettingEnumValue<FocusFrameColor>(value)
