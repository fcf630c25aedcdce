/*
 * Wraps the ShutterSound setting as an enum user-setting report value.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.ShutterSound

class IddAudioSignals(value: ShutterSound): IddUserSettingEnumValue<ShutterSound>(value)
