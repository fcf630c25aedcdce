/*
 * Wraps a ShutterSpeed setting value through the shared enum-value reporting base.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.ShutterSpeed

class IddShutterSpeed(value: ShutterSpeed) : IddUserSettingEnumValue<ShutterSpeed>(value)
