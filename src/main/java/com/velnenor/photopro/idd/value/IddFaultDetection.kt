/*
 * Wraps a FaultDetection setting as a user setting enum value.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.FaultDetection

class IddFaultDetection(value: FaultDetection) : IddUserSettingEnumValue<FaultDetection>(value)
