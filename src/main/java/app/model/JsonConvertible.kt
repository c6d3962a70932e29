/*
 * Common contract through which event and model types serialise themselves to JSON.
 */
package app.model

import org.json.JSONObject

interface JsonConvertible {
    fun toJson(): JSONObject
}
