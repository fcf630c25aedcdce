/*
 * Passes the fixed text DUMMY to IddUserSettingDummyValue and holds no state.
 */
package com.velnenor.photopro.idd.value

class IddReset : IddUserSettingDummyValue("DUMMY")
