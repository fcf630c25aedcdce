/*
 * Sorts a millisecond duration into ranges through valueOf. CONTINUOUS_CAPTURE and NOT_TARGET are
 * never returned by valueOf, so they can only be picked by name.
 */
package com.velnenor.photopro.idd.value

enum class IddAfDoneKeepingTime {
    WITHIN_10_MS,
    WITHIN_50_MS,
    WITHIN_100_MS,
    WITHIN_200_MS,
    WITHIN_500_MS,
    WITHIN_1000_MS,
    WITHIN_1500_MS,
    WITHIN_2000_MS,
    WITHIN_2500_MS,
    WITHIN_3000_MS,
    WITHIN_3500_MS,
    WITHIN_4000_MS,
    WITHIN_4500_MS,
    WITHIN_5_S,
    WITHIN_6_S,
    WITHIN_7_S,
    WITHIN_8_S,
    WITHIN_9_S,
    WITHIN_10_S,
    WITHIN_11_S,
    WITHIN_12_S,
    WITHIN_13_S,
    WITHIN_14_S,
    WITHIN_15_S,
    OVER_15_S,
    CONTINUOUS_CAPTURE,
    NOT_TARGET;

    /**
     * Adds a Long overload alongside the enum's generated valueOf(String).
     */
    companion object {
        /**
         * Thresholds are checked from highest to lowest, so the first match wins, and each label
         * names the range's exclusive upper bound. For example, 1200 fails >= 1500 but passes >=
         * 1000, which gives WITHIN_1500_MS. 15000 and above gives OVER_15_S, and negative input
         * falls through to WITHIN_10_MS.
         */
        fun valueOf(time: Long): IddAfDoneKeepingTime {
            return when {
                time >= 15000 -> OVER_15_S
                time >= 14000 -> WITHIN_15_S
                time >= 13000 -> WITHIN_14_S
                time >= 12000 -> WITHIN_13_S
                time >= 11000 -> WITHIN_12_S
                time >= 10000 -> WITHIN_11_S
                time >= 9000 -> WITHIN_10_S
                time >= 8000 -> WITHIN_9_S
                time >= 7000 -> WITHIN_8_S
                time >= 6000 -> WITHIN_7_S
                time >= 5000 -> WITHIN_6_S
                time >= 4500 -> WITHIN_5_S
                time >= 4000 -> WITHIN_4500_MS
                time >= 3500 -> WITHIN_4000_MS
                time >= 3000 -> WITHIN_3500_MS
                time >= 2500 -> WITHIN_3000_MS
                time >= 2000 -> WITHIN_2500_MS
                time >= 1500 -> WITHIN_2000_MS
                time >= 1000 -> WITHIN_1500_MS
                time >= 500 -> WITHIN_1000_MS
                time >= 200 -> WITHIN_500_MS
                time >= 100 -> WITHIN_200_MS
                time >= 50 -> WITHIN_100_MS
                time >= 10 -> WITHIN_50_MS
                else -> WITHIN_10_MS
            }
        }
    }
}
