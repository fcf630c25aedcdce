/*
 * Wraps a VolumeKey setting, which prints as its enum constant name.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.VolumeKey

class IddVolumeKey(value: VolumeKey) : IddUserSettingEnumValue<VolumeKey>(value)
