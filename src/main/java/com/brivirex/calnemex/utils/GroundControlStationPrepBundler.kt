/*
 * Adds a user token and app version to a bundle; a null token leaves any existing token key
 * untouched.
 */
package com.brivirex.calnemex.utils

import android.os.Bundle

const val USER_TOKEN_KEY = "user_token_key"
const val APP_VERSION_KEY = "APP_VERSION"

fun addUserTokenAndVersionIDTo(bundle: Bundle, userToken: String?, versionID: String) {
    bundle.apply {
        userToken?.let {
            putString(USER_TOKEN_KEY, userToken)
        }
        putString(APP_VERSION_KEY, versionID)
    }
}
