/*
 * Passes a Geotag setting to the generic IddUserSettingBooleanValue base and adds no members of
 * its own.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.Geotag

class IddGeoTag(value: Geotag): IddUserSettingBooleanValue<Geotag>(value)
