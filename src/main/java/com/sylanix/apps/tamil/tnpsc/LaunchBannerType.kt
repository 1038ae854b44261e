/*
 * Numeric banner codes compared against bannerType by the pager adapter; of() returns null for
 * unknown codes.
 */
package com.sylanix.apps.tamil.tnpsc

enum class LaunchBannerType(val value: Int) {
    Type1(1),
    Type2(2),
    Type3(3),
    Type4(4),

    Type10(10),
    Type11(11),
    Type12(12);

    companion object {
        private val values = values()

        fun of(value: Int): LaunchBannerType? = values.find { it.value == value }
    }
}
