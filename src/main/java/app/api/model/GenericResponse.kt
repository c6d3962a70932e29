/*
 * A reply that carries only the ok flag; a missing ok reads as false.
 */
package app.api.model

import app.model.JsonDeserializer
import org.json.JSONObject

class GenericResponse(ok: Boolean?) : BaseResponse(ok) {
    companion object : JsonDeserializer<GenericResponse> {
        override fun fromJson(json: JSONObject) = GenericResponse(json.optBoolean("ok"))
    }
}
