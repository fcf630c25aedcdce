package com.velnenor.photopro.setting

/**
 * Setting appearance status definition.
 */
enum class SettingAppearance {
    /**
     * DISABLED_WITH_MESSAGE is a separate constant, so checks for DISABLED alone do not match it.
     */
    ENABLED,
    DISABLED,
    DISABLED_WITH_MESSAGE,
    INVISIBLE
}
