/*
 * Passes a Metering setting to the generic IddUserSettingEnumValue base and adds no members of its
 * own.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.Metering

class IddMetering(value: Metering): IddUserSettingEnumValue<Metering>(value)
