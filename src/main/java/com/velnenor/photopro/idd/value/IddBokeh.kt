/*
 * Wraps a Bokeh setting as a user setting enum value.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.Bokeh

class IddBokeh(value: Bokeh) : IddUserSettingEnumValue<Bokeh>(value)
