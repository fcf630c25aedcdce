/*
 * Passes a FocusMode setting to the generic IddUserSettingEnumValue base and adds no members of
 * its own.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.FocusMode

class IddFocusMode(value: FocusMode): IddUserSettingEnumValue<FocusMode>(value)
