/*
 * Wraps the BurstFeedback setting as an enum user-setting report value.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.BurstFeedback

class IddBurstFeedback(value: BurstFeedback): IddUserSettingEnumValue<BurstFeedback>(value)
