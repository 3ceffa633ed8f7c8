/*
 * Two search tabs, where the order of the constants sets their ordinal values.
 */
package com.dorrerix.mobile.ui.screens.search

enum class MobileSearchTab {
    SITE,
    ALL_RESOURCES,
}
