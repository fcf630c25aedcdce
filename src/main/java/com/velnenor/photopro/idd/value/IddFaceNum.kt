/*
 * Reports a face count, default 0, as its decimal text.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.idd.core.IddString

class IddFaceNum(val value: Int = 0) : IddString {
    override fun toString() = value.toString()
}
