/*
 * Passes a GridLine setting to the generic IddUserSettingBooleanValue base and adds no members of
 * its own.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.GridLine

class IddGridLine(value: GridLine): IddUserSettingBooleanValue<GridLine>(value)
