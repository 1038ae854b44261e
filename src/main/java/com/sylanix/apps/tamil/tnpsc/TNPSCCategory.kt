/*
 * Maps the integers 0 to 10 to enum constants, with a lookup from an integer back to its constant.
 */
package com.sylanix.apps.tamil.tnpsc

enum class TNPSCCategory(val value: Int) {
    Type0(0),
    Type1(1),
    Type2(2),
    Type3(3),
    Type4(4),
    Type5(5),
    Type6(6),
    Type7(7),
    Type8(8),
    Type9(9),
    Type10(10);

    companion object {
        /**
         * Cached once, since values() returns a new array on every call.
         */
        private val values = values()
        /**
         * A linear scan that returns null for any value without a constant, e.g. of(11).
         */
        fun of(value: Int): TNPSCCategory? {
            for (s in values) {
                if (s.value == value) return s
            }
            return null
        }
    }
}
