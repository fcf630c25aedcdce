/*
 * Wraps a BackSoftSkin setting value through the shared boolean-value reporting base.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.BackSoftSkin

class IddSoftSkin(value: BackSoftSkin) : IddUserSettingBooleanValue<BackSoftSkin>(value)
