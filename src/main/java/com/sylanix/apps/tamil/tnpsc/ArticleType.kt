/*
 * Maps the integer codes for article types to enum constants and back.
 */
package com.sylanix.apps.tamil.tnpsc

enum class ArticleType(val value: Int) {
    Type1(1),
    Type2(2),
    Type3(3),
    Type4(4),
    Type5(5),
    Type6(6),
    Type7(7),
    Type8(8),
    Type9(9),
    Type11(11),
    Type12(12),
    Type13(13),
    Type14(14),
    Type15(15),
    Type100(100);

    companion object {
        private val values = values()
        /**
         * Reuses the cached array, because values() returns a new copy on every call. Returns null
         * for any code without a constant, such as 10.
         */
        fun of(value: Int): ArticleType? = values.find { it.value == value }
    }
}
