/*
 * Wraps a ShutterTrigger setting as a user setting enum value.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.ShutterTrigger

class IddShutterTrigger(value: ShutterTrigger) : IddUserSettingEnumValue<ShutterTrigger>(value)
