/*
 * Kind of tracked screen, each with its lowercase code string.
 */
package com.smartlook.sdk.smartlook.analytics.video.model.annotation

enum class ViewType(val code: String) {
    ACTIVITY("activity"),
    FRAGMENT("fragment")
}
