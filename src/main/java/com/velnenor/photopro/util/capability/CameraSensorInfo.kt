/*
 * Maps camera sensor names to an aperture label, a focal-length label and a focal-length range,
 * all fixed in the init block. Several names are aliases that point at the same entry as an
 * earlier name. Each public getter looks the name up once. For an unknown name it falls back to 0
 * for focal lengths and -1 for text resource ids, so callers must check the result before using
 * it.
 */
package com.velnenor.photopro.util.capability

import com.velnenor.photopro.R

object CameraSensorInfo {
    /**
     * Filled only in init. Aliased keys share one Info instance with the key they copy.
     */
    private val INFO_MAP: MutableMap<String, Info> = mutableMapOf()
    private const val INVALID_FOCAL_LENGTH = 0

    init {
        INFO_MAP["SEM12BC0"] = Info(R.string.photopro_strings_f_value_1_7_txt, R.string.photopro_strings_lens_24mm_txt, 24, 70)
        INFO_MAP["SEM20BS0"] = Info(R.string.photopro_strings_f_value_2_4_txt, R.string.photopro_strings_lens_70mm_txt, 70, 200)
        INFO_MAP["SEM12BS5"] = Info(R.string.photopro_strings_f_value_2_2_txt, R.string.photopro_strings_lens_16mm_txt, 16, 24)

        INFO_MAP["SEM12BC1"] = Info(R.string.photopro_strings_f_value_1_7_txt, R.string.photopro_strings_lens_24mm_txt, 24, 70)
        INFO_MAP["SEM20BS1"] = Info(R.string.photopro_strings_f_value_2_4_txt, R.string.photopro_strings_lens_70mm_txt, 70, 200)
        INFO_MAP["SEM12BS6"] = Info(R.string.photopro_strings_f_value_2_2_txt, R.string.photopro_strings_lens_16mm_txt, 16, 24)

        // Each of these keys resolves to the same values as the earlier key it reads. For example,
        // getMaxFocalLength("SEM12BS4") returns 200, the same as for SEM20BS0.
        INFO_MAP["SUN13BS1"] = INFO_MAP["SEM12BS5"] ?: invalidInfo
        INFO_MAP["SEM12BW1"] = INFO_MAP["SEM12BC0"] ?: invalidInfo
        INFO_MAP["SEM12BC3"] = INFO_MAP["SEM12BC0"] ?: invalidInfo
        INFO_MAP["SEM12BS4"] = INFO_MAP["SEM20BS0"] ?: invalidInfo

        INFO_MAP["SEM12BW0"] = INFO_MAP["SEM12BC0"] ?: invalidInfo
        INFO_MAP["SEM12BS1"] = INFO_MAP["SEM12BC0"] ?: invalidInfo
        INFO_MAP["SEM12BS2"] = INFO_MAP["SEM20BS0"] ?: invalidInfo
    }

    /**
     * This getter has no backing field, so init can use it even though it is declared later. It
     * builds a new fallback Info on each read.
     */
    private val invalidInfo: Info
        get() = Info(-1, -1, INVALID_FOCAL_LENGTH, INVALID_FOCAL_LENGTH)

    @JvmStatic
    fun getMinFocalLength(sensorName: String): Int {
        // Looks the name up directly, so only exact matches hit.
        return INFO_MAP[sensorName]?.minFocalLength ?: INVALID_FOCAL_LENGTH
    }

    @JvmStatic
    fun getMaxFocalLength(sensorName: String): Int {
        return INFO_MAP[sensorName]?.maxFocalLength ?: INVALID_FOCAL_LENGTH
    }

    @JvmStatic
    fun getFNumberTextId(sensorName: String): Int {
        return INFO_MAP[sensorName]?.fNumberTextId ?: -1
    }

    @JvmStatic
    fun getFocalLengthTextId(sensorName: String): Int {
        return INFO_MAP[sensorName]?.focalLengthTextId ?: -1
    }

    private class Info(val fNumberTextId: Int, val focalLengthTextId: Int, val minFocalLength: Int, val maxFocalLength: Int)
}
