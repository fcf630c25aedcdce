/*
 * Maps a battery percentage and a save destination to status bar drawable ids. It returns -1 when
 * nothing matches, and SystemStatusBarPresenter treats -1 as "hide the icon".
 */
package com.velnenor.photopro.view.widget;

import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.parameters.DestinationToSave;

public class SystemStatusBarResource {

    private SystemStatusBarResource() {
    }

    /**
     * Enum of battery level.
     */
    private enum BatteryLevel {
        /**
         * Each threshold is an exclusive lower bound checked from FULL downward in
         * convertBatteryLevel, so a level applies only above its number.
         */
        EMPTY(0),
        LOW(10),
        MIDDLE(30),
        HIGH(50),
        FULL(80);

        private final int threshold;

        private BatteryLevel(int threshold) {
            this.threshold = threshold;
        }
    }

    /**
     * Gets resource id for battery level.
     * @param percent Battery level(%)
     * @return status bar resource ID
     */
    public static int getBatteryIconResId(int percent) {
        // The default branch cannot be reached from convertBatteryLevel, which always returns one
        // of the five levels.
        BatteryLevel level = convertBatteryLevel(percent);
        switch (level) {
            case EMPTY:
                return R.drawable.photopro_header_battery_level_0_icn;
            case LOW:
                return R.drawable.photopro_header_battery_level_1_icn;
            case MIDDLE:
                return R.drawable.photopro_header_battery_level_2_icn;
            case HIGH:
                return R.drawable.photopro_header_battery_level_3_icn;
            case FULL:
                return R.drawable.photopro_header_battery_level_4_icn;
            default:
                return -1;
        }
    }

    /**
     * Example: 80 is not above 80 but is above 50, so it is HIGH; 81 is FULL; 10, 0 or any
     * negative value is EMPTY.
     */
    private static BatteryLevel convertBatteryLevel(int percent) {
        if (percent > BatteryLevel.FULL.threshold){
            return BatteryLevel.FULL;
        } else if (percent > BatteryLevel.HIGH.threshold) {
            return BatteryLevel.HIGH;
        } else if (percent > BatteryLevel.MIDDLE.threshold) {
            return BatteryLevel.MIDDLE;
        } else if (percent > BatteryLevel.LOW.threshold) {
            return BatteryLevel.LOW;
        } else {
            return BatteryLevel.EMPTY;
        }
    }

    /**
     * Gets resource id for save destination.
     * @param saveDestination Save destination setting
     * @return status bar resource ID
     */
    public static int getStorageIconResId(DestinationToSave saveDestination) {
        // The two internal destinations share one icon and the two card destinations share
        // another. Any other destination gives -1.
        switch (saveDestination) {
            case EMMC:
                // fall through
            case INTERNAL_MASS_STORAGE:
                return R.drawable.photopro_header_internal_storage_icn;
            case SDCARD:
                // fall through
            case MEMORY_CARD:
                return R.drawable.photopro_header_sdcard_icn;
            default:
                return -1;
        }
    }
}
