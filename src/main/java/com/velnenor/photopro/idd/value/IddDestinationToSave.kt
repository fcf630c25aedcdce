/*
 * Wraps the DestinationToSave setting as an enum user-setting report value.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.DestinationToSave

class IddDestinationToSave(value: DestinationToSave): IddUserSettingEnumValue<DestinationToSave>(value)
