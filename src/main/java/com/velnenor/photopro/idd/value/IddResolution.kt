/*
 * Wraps a Resolution setting value through the shared enum-value reporting base.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.Resolution

class IddResolution(value: Resolution) : IddUserSettingEnumValue<Resolution>(value)
