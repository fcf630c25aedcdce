/*
 * Wraps a TouchIntention setting, which prints as its enum constant name.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.TouchIntention

class IddTouchToAdjust(value: TouchIntention) : IddUserSettingEnumValue<TouchIntention>(value)
