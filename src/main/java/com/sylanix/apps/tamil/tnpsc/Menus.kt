/*
 * Fixed integer codes for the menu categories; of() maps a code back to its constant.
 */
package com.sylanix.apps.tamil.tnpsc

enum class Menus(val value: Int) {

    CATEGORY_TAMIL_GK(0),
    CATEGORY_TAMIL_GENERAL(1),
    CATEGORY_SCHOOL_BOOKS(2),
    CATEGORY_SNIPPETS(3),
    CATEGORY_VAO(4),
    CATEGORY_TNPSC_QP(5),
    CATEGORY_ARTICLES(6),
    CATEGORY_SYLLABUS(7),
    CATEGORY_KATTAYA_TAMIL_EXAM(8),
    CATEGORY_KATTAYA_TAMIL_PRACTICE(9),
    CATEGORY_EXPERTS_QP(10);

    companion object {
        /**
         * Scans all 11 constants in order; a code outside 0 to 10 returns null.
         */
        fun of(value: Int): Menus? {
            for (menu in values()) {
                if (menu.value == value) {
                    return menu
                }
            }
            return null
        }
    }
}
