/*
 * Maps exposure-compensation steps, ISO readings and shutter-speed values onto R.string resource
 * ids, so each reading can be shown as one of a fixed set of labels. Each of the three converters
 * is a pure lookup. A when expression tests the input against ordered ranges and returns the id of
 * the first branch that matches, or -1 when nothing matches. The converters share no state and
 * need no call order. Callers turn the returned id into text themselves and have to test for -1
 * before doing so.
 */
package com.velnenor.photopro.util

import com.velnenor.photopro.R

/**
 * Holds no instance state, and every member lives in the companion object, so the converters are
 * called on the class and nothing needs to be constructed.
 */
class ResourceConvertUtils {

    companion object {

        @JvmStatic
        fun convertEv(inputEv: Int): Int {
            return when {
                // Branches are checked top to bottom, but no two ranges overlap, so their order
                // does not change the result. A new step needs its own branch placed before else.
                inputEv in -6..-6 -> R.string.photopro_strings_exposure_value_negative_20_txt
                inputEv in -5..-5 -> R.string.photopro_strings_exposure_value_negative_17_txt
                inputEv in -4..-4 -> R.string.photopro_strings_exposure_value_negative_13_txt
                inputEv in -3..-3 -> R.string.photopro_strings_exposure_value_negative_10_txt
                inputEv in -2..-2 -> R.string.photopro_strings_exposure_value_negative_07_txt
                inputEv in -1..-1 -> R.string.photopro_strings_exposure_value_negative_03_txt
                // Zero has its own positive_negative label rather than either of the signed forms.
                inputEv in 0..0 -> R.string.photopro_strings_exposure_value_positive_negative_0_txt
                inputEv in 1..1 -> R.string.photopro_strings_exposure_value_positive_03_txt
                inputEv in 2..2 -> R.string.photopro_strings_exposure_value_positive_07_txt
                inputEv in 3..3 -> R.string.photopro_strings_exposure_value_positive_10_txt
                inputEv in 4..4 -> R.string.photopro_strings_exposure_value_positive_13_txt
                inputEv in 5..5 -> R.string.photopro_strings_exposure_value_positive_17_txt
                inputEv in 6..6 -> R.string.photopro_strings_exposure_value_positive_20_txt
                else -> -1
            }
        }

        /**
         * Rounds an ISO reading into a labelled bucket. The buckets run from 8 to 71272, and each
         * starts one above the end of the previous one, so every value in that span matches
         * exactly one branch. Each bucket contains the number that appears in its own label name.
         * For example, 100 lands in 90..112 and yields the iso_100 label, while 113 moves to the
         * iso_125 label. Anything below 8, including 0 and negatives, or above 71272 returns -1.
         */
        @JvmStatic
        fun convertIso(inputIso: Int): Int {
            // Widening one bucket means shrinking its neighbour by the same amount, or the two
            // will overlap. If they overlap, the earlier branch wins and the later label loses
            // those values.
            return when (inputIso) {
                in  8..11 -> R.string.photopro_strings_iso_10_txt
                in 12..14 -> R.string.photopro_strings_iso_12_txt
                in 15..17 -> R.string.photopro_strings_iso_16_txt
                in 18..22 -> R.string.photopro_strings_iso_20_txt
                in 23..28 -> R.string.photopro_strings_iso_25_txt
                in 29..35 -> R.string.photopro_strings_iso_32_txt
                in 36..44 -> R.string.photopro_strings_iso_40_txt
                in 45..56 -> R.string.photopro_strings_iso_50_txt
                in 57..71 -> R.string.photopro_strings_iso_64_txt
                in 72..89 -> R.string.photopro_strings_iso_80_txt
                in 90..112 -> R.string.photopro_strings_iso_100_txt
                in 113..141 -> R.string.photopro_strings_iso_125_txt
                in 142..178 -> R.string.photopro_strings_iso_160_txt
                in 179..224 -> R.string.photopro_strings_iso_200_txt
                in 225..282 -> R.string.photopro_strings_iso_250_txt
                in 283..356 -> R.string.photopro_strings_iso_320_txt
                in 357..449 -> R.string.photopro_strings_iso_400_txt
                in 450..565 -> R.string.photopro_strings_iso_500_txt
                in 566..712 -> R.string.photopro_strings_iso_640_txt
                in 713..890 -> R.string.photopro_strings_iso_800_txt
                in 891..1122 -> R.string.photopro_strings_iso_1000_txt
                in 1123..1414 -> R.string.photopro_strings_iso_1250_txt
                in 1415..1782 -> R.string.photopro_strings_iso_1600_txt
                in 1783..2245 -> R.string.photopro_strings_iso_2000_txt
                in 2246..2828 -> R.string.photopro_strings_iso_2500_txt
                in 2829..3564 -> R.string.photopro_strings_iso_3200_txt
                in 3565..4490 -> R.string.photopro_strings_iso_4000_txt
                in 4491..5657 -> R.string.photopro_strings_iso_5000_txt
                in 5658..7127 -> R.string.photopro_strings_iso_6400_txt
                in 7128..8909 -> R.string.photopro_strings_iso_8000_txt
                in 8910..11225 -> R.string.photopro_strings_iso_10000_txt
                in 11226..14142 -> R.string.photopro_strings_iso_12800_txt
                in 14143..17818 -> R.string.photopro_strings_iso_16000_txt
                in 17819..22449 -> R.string.photopro_strings_iso_20000_txt
                in 22450..28284 -> R.string.photopro_strings_iso_25600_txt
                in 28285..35636 -> R.string.photopro_strings_iso_32000_txt
                in 35637..44898 -> R.string.photopro_strings_iso_40000_txt
                in 44899..56569 -> R.string.photopro_strings_iso_51200_txt
                in 56570..71272 -> R.string.photopro_strings_iso_64000_txt
                else -> -1
            }
        }

        /**
         * Picks a shutter-speed label for a Long input. Values 1 to 6 are matched one at a time,
         * and larger ones by contiguous ranges up to 37121999, each starting one past the previous
         * end. Any value in 1..37121999 therefore hits exactly one branch, while 0, negatives or
         * anything larger return -1. For example, 1000 falls in 891..1121 and gives the
         * denominator_1000 label, and 2000000 falls in 1122000..3121999 and gives the
         * shutter_speed_2 label.
         */
        @JvmStatic
        fun convertSs(inputSs: Long): Int {
            return when {
                // Inputs 1 through 6 each map to a separate label, so the range branches only
                // start at 7.
                inputSs == 1L                 -> R.string.photopro_strings_shutter_speed_denominator_1000000_txt
                inputSs == 2L                 -> R.string.photopro_strings_shutter_speed_denominator_400000_txt
                inputSs == 3L                 -> R.string.photopro_strings_shutter_speed_denominator_320000_txt
                inputSs == 4L                 -> R.string.photopro_strings_shutter_speed_denominator_250000_txt
                inputSs == 5L                 -> R.string.photopro_strings_shutter_speed_denominator_200000_txt
                inputSs == 6L                 -> R.string.photopro_strings_shutter_speed_denominator_160000_txt
                // From here on each label takes a range, and the ranges grow wider as the value
                // rises. For example, 7..8 spans two values while 891..1121 spans 231.
                inputSs in  7..8              -> R.string.photopro_strings_shutter_speed_denominator_125000_txt
                inputSs in  9..10             -> R.string.photopro_strings_shutter_speed_denominator_100000_txt
                inputSs in  11..13            -> R.string.photopro_strings_shutter_speed_denominator_80000_txt
                inputSs in  14..17            -> R.string.photopro_strings_shutter_speed_denominator_64000_txt
                inputSs in  18..21            -> R.string.photopro_strings_shutter_speed_denominator_50000_txt
                inputSs in  22..27            -> R.string.photopro_strings_shutter_speed_denominator_40000_txt
                inputSs in  28..35            -> R.string.photopro_strings_shutter_speed_denominator_32000_txt
                inputSs in  36..44            -> R.string.photopro_strings_shutter_speed_denominator_25000_txt
                inputSs in  45..56            -> R.string.photopro_strings_shutter_speed_denominator_20000_txt
                inputSs in  57..70            -> R.string.photopro_strings_shutter_speed_denominator_16000_txt
                inputSs in  71..88            -> R.string.photopro_strings_shutter_speed_denominator_12500_txt
                inputSs in  89..111           -> R.string.photopro_strings_shutter_speed_denominator_10000_txt
                inputSs in  112..140          -> R.string.photopro_strings_shutter_speed_denominator_8000_txt
                inputSs in  141..177          -> R.string.photopro_strings_shutter_speed_denominator_6400_txt
                inputSs in  178..224          -> R.string.photopro_strings_shutter_speed_denominator_5000_txt
                inputSs in  225..282          -> R.string.photopro_strings_shutter_speed_denominator_4000_txt
                inputSs in  283..355          -> R.string.photopro_strings_shutter_speed_denominator_3200_txt
                inputSs in  356..448          -> R.string.photopro_strings_shutter_speed_denominator_2500_txt
                inputSs in  449..565          -> R.string.photopro_strings_shutter_speed_denominator_2000_txt
                inputSs in  566..712          -> R.string.photopro_strings_shutter_speed_denominator_1600_txt
                inputSs in  713..890          -> R.string.photopro_strings_shutter_speed_denominator_1250_txt
                inputSs in  891..1121         -> R.string.photopro_strings_shutter_speed_denominator_1000_txt
                inputSs in  1122..1413        -> R.string.photopro_strings_shutter_speed_denominator_800_txt
                inputSs in  1414..1781        -> R.string.photopro_strings_shutter_speed_denominator_640_txt
                inputSs in  1782..2244        -> R.string.photopro_strings_shutter_speed_denominator_500_txt
                inputSs in  2245..2827        -> R.string.photopro_strings_shutter_speed_denominator_400_txt
                inputSs in  2828..3563        -> R.string.photopro_strings_shutter_speed_denominator_320_txt
                inputSs in  3564..4489        -> R.string.photopro_strings_shutter_speed_denominator_250_txt
                inputSs in  4490..5656        -> R.string.photopro_strings_shutter_speed_denominator_200_txt
                inputSs in  5657..7126        -> R.string.photopro_strings_shutter_speed_denominator_160_txt
                inputSs in  7127..8909        -> R.string.photopro_strings_shutter_speed_denominator_125_txt
                inputSs in  8910..11219       -> R.string.photopro_strings_shutter_speed_denominator_100_txt
                inputSs in  11220..14139      -> R.string.photopro_strings_shutter_speed_denominator_80_txt
                inputSs in  14140..17819      -> R.string.photopro_strings_shutter_speed_denominator_60_txt
                inputSs in  17820..22449      -> R.string.photopro_strings_shutter_speed_denominator_50_txt
                inputSs in  22450..28279      -> R.string.photopro_strings_shutter_speed_denominator_40_txt
                inputSs in  28280..35639      -> R.string.photopro_strings_shutter_speed_denominator_30_txt
                inputSs in  35640..44899      -> R.string.photopro_strings_shutter_speed_denominator_25_txt
                inputSs in  44900..56569      -> R.string.photopro_strings_shutter_speed_denominator_20_txt
                inputSs in  56570..71269      -> R.string.photopro_strings_shutter_speed_denominator_15_txt
                inputSs in  71270..89099      -> R.string.photopro_strings_shutter_speed_denominator_13_txt
                inputSs in  89100..112199     -> R.string.photopro_strings_shutter_speed_denominator_10_txt
                inputSs in  112200..141399    -> R.string.photopro_strings_shutter_speed_denominator_8_txt
                inputSs in  141400..178199    -> R.string.photopro_strings_shutter_speed_denominator_6_txt
                inputSs in  178200..224499    -> R.string.photopro_strings_shutter_speed_denominator_5_txt
                inputSs in  224500..282799    -> R.string.photopro_strings_shutter_speed_denominator_4_txt
                inputSs in  282800..356399    -> R.string.photopro_strings_shutter_speed_denominator_3_txt
                // At this point the labels switch from denominator_ names to decimal and
                // whole-number names. The ranges also widen sharply, so 1122000..3121999 alone
                // covers two million values.
                inputSs in  356400..448999    -> R.string.photopro_strings_shutter_speed_0_4_txt
                inputSs in  449000..565699    -> R.string.photopro_strings_shutter_speed_0_5_txt
                inputSs in  565700..712699    -> R.string.photopro_strings_shutter_speed_0_6_txt
                inputSs in  712700..890999    -> R.string.photopro_strings_shutter_speed_0_8_txt
                inputSs in  891000..1121999   -> R.string.photopro_strings_shutter_speed_1_txt
                // The remaining ranges no longer grow by a steady ratio: 3122000..6121999 spans
                // three million values and 11522000..22521999 spans eleven million. Boundary
                // changes here should keep each start exactly one above the previous end.
                inputSs in  1122000..3121999  -> R.string.photopro_strings_shutter_speed_2_txt
                inputSs in  3122000..6121999  -> R.string.photopro_strings_shutter_speed_4_txt
                inputSs in  6122000..11521999 -> R.string.photopro_strings_shutter_speed_8_txt
                inputSs in  11522000..22521999 -> R.string.photopro_strings_shutter_speed_15_txt
                // This last range ends at 37121999. Raising the limit means adding branches above
                // it, because anything higher falls through to else and returns -1.
                inputSs in  22522000..37121999 -> R.string.photopro_strings_shutter_speed_30_txt
                else -> -1
            }
        }
    }
}
