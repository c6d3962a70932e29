/*
 * Categories that log calls are tagged with, such as PRIVATE in AppStateInfo.
 */
package com.smartlook.sdk.smartlook.util.annotations

enum class LogAspect {
    PUBLIC,
    PRIVATE,
    REST
}
