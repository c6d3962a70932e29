/*
 * Holds an immutable and a mutable JSON object of user properties and returns both together by
 * reference, without copying.
 */
package com.smartlook.sdk.smartlook.analytics.identify

import org.json.JSONObject

class UserProperties(private val immutable: JSONObject = JSONObject(), private val mutable: JSONObject = JSONObject()) {

    class Pair(private val a: JSONObject, private val b: JSONObject) {
        fun a() = a
        fun b() = b
    }

    fun toJSONObjectPair() = Pair(immutable, mutable)
}
