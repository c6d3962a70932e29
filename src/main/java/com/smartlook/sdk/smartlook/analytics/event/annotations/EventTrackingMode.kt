package com.smartlook.sdk.smartlook.analytics.event.annotations

/**
 * Each ignoring mode is full tracking less the bit of what it ignores, so the stored mode keeps
 * the bits of what may be tracked.
 */
enum class EventTrackingMode(val code: Byte) {
    FULL_TRACKING(0b111),
    IGNORE_USER_INTERACTION(0b110),
    IGNORE_NAVIGATION_INTERACTION(0b101),
    IGNORE_RAGE_CLICKS(0b011),
    NO_TRACKING(0b000)
}
