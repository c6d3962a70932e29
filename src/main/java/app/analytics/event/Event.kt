/*
 * Holds one analytics event and converts it to and from JSON. Subclasses call the (name,
 * properties) constructor, which assigns a random id, an empty elements list, timestamps and a
 * background flag taken from the session manager. Their init blocks run afterwards, so they can
 * overwrite type, value, time or other fields. The full constructor sets every field as given;
 * fromJson uses it to rebuild events that toJson wrote, since both use the same keys.
 */
package app.analytics.event

import app.core.context.SdkContext
import app.graphics.toJSONArray
import app.graphics.toJsonObjectList
import app.graphics.toStringList
import app.image.files.RandomStrings
import app.model.JsonConvertible
import app.model.JsonDeserializer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class Event : JsonConvertible {

    companion object : JsonDeserializer<Event> {
        const val MOBILE_SOURCE_TYPE = "mobile"
        const val UNSET_DURATION = -1L

        override fun fromJson(json: String?): Event? {
            return super.fromJson(json)
        }

        @Throws(JSONException::class)
        fun fromJsonArray(json: JSONArray): List<Event> {
            val list = mutableListOf<Event>()
            // Each element is parsed by the JSONObject overload, so one malformed entry throws and
            // stops the whole list.
            json.toJsonObjectList().forEach { list.add(fromJson(it)) }
            return list
        }

        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): Event {
            return json.run {
                Event(
                    getString("name"),
                    getString("id"),
                    optString("pageUrl"),
                    getJSONArray("elements").toStringList(),
                    optString("value"),
                    getLong("time"),
                    getLong("createdAt"),
                    getLong("duration"),
                    optJSONObject("props"),
                    optJSONObject("internalProps"),
                    getString("type"),
                    getString("sourceType")
                )
            }
        }
    }

    var name: String = ""
    var id: String = ""
    var screenName: String? = null
    /**
     * Only the two constructors that take arguments assign this, so after the no-arg constructor
     * it must be set before toJson or SelectorEvent-style appends.
     */
    lateinit var elements: MutableList<String>
    var value: String? = null
    var time = 0L
    var createdAt = 0L
    /**
     * Stays at UNSET_DURATION unless a subclass or the full constructor supplies a duration.
     */
    var duration: Long = UNSET_DURATION
    var properties: JSONObject? = null
    var internalProperties: JSONObject? = null
    var type: String = "custom"
    var sourceType = MOBILE_SOURCE_TYPE

    constructor()

    constructor(name: String, properties: JSONObject?) {
        this.name = name
        // A fresh random id per event; subclasses such as ScreenEvent or RageClickEvent replace it
        // with their own id.
        id = RandomStrings.randomSaltUrlSafe()
        elements = mutableListOf()
        this.properties = properties
        // Runs before any subclass init, so a subclass that assigns time overrides the value
        // computed here.
        setupTimestamps()
        createInternalProperties()
    }

    constructor(
        name: String,
        id: String,
        screenName: String,
        elements: List<String>,
        value: String? = null,
        time: Long,
        createdAt: Long,
        duration: Long,
        properties: JSONObject?,
        internalProperties: JSONObject?,
        type: String,
        sourceType: String
    ) {
        this.name = name
        this.id = id
        this.screenName = screenName
        this.elements = elements.toMutableList()
        this.value = value
        this.time = time
        this.createdAt = createdAt
        this.duration = duration
        this.properties = properties
        this.internalProperties = internalProperties
        this.type = type
        this.sourceType = sourceType
    }

    private fun createInternalProperties() {
        JSONObject().apply {
            // Falls back to false when the session manager returns no session.
            put("isBackground", SdkContext.getSessionManager().getSessionByKey("")?.isInBackground ?: false)
        }.also {
            this.internalProperties = it
        }
    }

    private fun setupTimestamps() {
        this.createdAt = System.currentTimeMillis()
        // time is relative to the session start, when one is known
        SdkContext.getSessionManager().sessionStartTime.let { sessionStart ->
            time = if (sessionStart != 0L) {
                // Example: session start 1000 and now 4500 give time 3500.
                System.currentTimeMillis() - sessionStart
            } else {
                // sessionStart is 0 on this branch, so time becomes 0.
                sessionStart
            }
        }
    }

    val isCustomEvent: Boolean
        get() = type == "custom"

    @Throws(JSONException::class)
    override fun toJson(): JSONObject = JSONObject().apply {
        put("name", name)
        put("id", id)
        // screenName is written under pageUrl, and fromJson reads it back from that key.
        put("pageUrl", screenName)
        put("elements", elements.toJSONArray())
        put("value", value)
        put("time", time)
        put("createdAt", createdAt)
        put("duration", duration)
        put("props", properties)
        put("internalProps", internalProperties)
        put("type", type)
        put("sourceType", sourceType)
    }

    override fun toString(): String {
        // Leaves out id, screenName, elements, value and sourceType.
        return "Event{" +
                "createdAt=$createdAt" +
                ", time=$time" +
                ", name='$name'" +
                ", properties=$properties" +
                ", internalProps=$internalProperties" +
                ", type='$type'" +
                ", duration=$duration" +
                "}"
    }
}
