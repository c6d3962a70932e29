/*
 * Describes one recording by its index and its formatted start and end times. The secondary
 * constructor and fromRecordJSON derive these values from a start timestamp and a duration.
 */
package app.replay.event

import app.image.files.TimeFormat
import app.model.JsonConvertible
import org.json.JSONException
import org.json.JSONObject

data class RecordData (val index:Int, val timeStart: String, val timeClose: String): JsonConvertible {

    /**
     * recordingOrder must parse as an Int, or toInt throws NumberFormatException. The close time
     * is start plus duration: a start of 1000 and a duration of 500 give a close time formatted
     * from 1500.
     */
    constructor(recordingOrder: String, recordingStart: Long, recordingDuration: Long) : this(
        recordingOrder.toInt(),
        TimeFormat.format(recordingStart),
        TimeFormat.format(recordingStart + recordingDuration)
    )

    @Throws(JSONException::class)
    override fun toJson(): JSONObject {
        val result = JSONObject()
        result.put("index", index)
        result.put("timeStart", timeStart)
        result.put("timeClose", timeClose)
        return result
    }

    companion object {
        @Throws(JSONException::class)
        fun fromRecordJSON(recordingOrder:String, json: JSONObject): RecordData {
            // Reads "session_start" and "session_duration" as longs. These keys differ from the
            // ones toJson writes, so this is not toJson's inverse.
            val sessionStart = json.getLong("session_start")
            val sessionDuration = json.getLong("session_duration")
            return RecordData(recordingOrder, sessionStart, sessionDuration)
        }
    }
}
