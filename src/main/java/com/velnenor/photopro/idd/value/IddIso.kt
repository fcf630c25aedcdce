/*
 * Passes an Iso setting to the generic IddUserSettingEnumValue base and adds no members of its
 * own.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.Iso

class IddIso(value: Iso): IddUserSettingEnumValue<Iso>(value)
