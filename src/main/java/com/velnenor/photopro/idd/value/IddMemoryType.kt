/*
 * Enum of two memory types, MEMORY and RECALL, with no other members.
 */
package com.velnenor.photopro.idd.value

enum class IddMemoryType {

    MEMORY,

    RECALL
}
