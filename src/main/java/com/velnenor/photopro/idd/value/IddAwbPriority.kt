/*
 * Wraps an AwbPriority setting as a user setting enum value.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.AwbPriority

class IddAwbPriority(value: AwbPriority) : IddUserSettingEnumValue<AwbPriority>(value)
