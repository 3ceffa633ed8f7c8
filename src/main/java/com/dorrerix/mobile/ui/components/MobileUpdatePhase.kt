/*
 * Five named phases an update flow can be in, such as DOWNLOADING.
 */
package com.dorrerix.mobile.ui.components

internal enum class MobileUpdatePhase {
    PROMPT,
    DOWNLOADING,
    NEEDS_PERMISSION,
    INSTALL_FALLBACK,
    ERROR,
}
