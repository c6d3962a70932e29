package app.image.files

import app.analytics.event.Event
import app.core.context.SdkContext
import app.graphics.toJSONArray
import app.model.JsonDeserializer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The session folders under the cache directory, one per session name:
 * check.json, init/<key>, cache/<key> (event files), analytics/<order>/ (event files),
 * recordings/<order>/record.json and duration.txt, and video/<order>/video.mp4.
 * With create set, a path's parent folders are made. The session name is used as is, whatever
 * disableIdEncryption says.
 */
object FileStorage {

    @JvmStatic
    val cacheDirPath: String
        get() = File(SdkContext.context.cacheDir, "sdk_sessions").path

    private fun path(create: Boolean, vararg names: String) =
        File(cacheDirPath, names.joinToString(File.separator)).also { if (create) it.parentFile?.mkdirs() }

    @JvmStatic
    fun getSessionDir(create: Boolean, disableIdEncryption: Boolean, sessionName: String) = path(create, sessionName)

    @JvmStatic
    fun getCheckResponseFile(create: Boolean, sessionName: String) = path(create, sessionName, "check.json")

    @JvmStatic
    fun getInitResponsesDir(create: Boolean, disableIdEncryption: Boolean, sessionName: String) = path(create, sessionName, "init")

    @JvmStatic
    fun getInitResponseFile(create: Boolean, sessionName: String, key: String) = path(create, sessionName, "init", key)

    @JvmStatic
    fun getRecordingsDir(create: Boolean, disableIdEncryption: Boolean, sessionName: String) = path(create, sessionName, "recordings")

    fun getRecordingFolder(create: Boolean, disableIdEncryption: Boolean, sessionName: String, recordingOrder: String) =
        path(create, sessionName, "recordings", recordingOrder)

    @JvmStatic
    fun getRecordingFile(create: Boolean, sessionName: String, recordingOrder: String) =
        path(create, sessionName, "recordings", recordingOrder, "record.json")

    fun getDurationFile(create: Boolean, sessionName: String, recordingOrder: String) =
        path(create, sessionName, "recordings", recordingOrder, "duration.txt")

    fun getVideoFolder(create: Boolean, disableIdEncryption: Boolean, sessionName: String, vararg recordingOrder: String) =
        path(create, sessionName, "video", *recordingOrder)

    @JvmStatic
    fun getVideoFile(create: Boolean, sessionName: String, recordingOrder: String) =
        path(create, sessionName, "video", recordingOrder, "video.mp4")

    @JvmStatic
    fun getAnalyticsDir(create: Boolean, disableIdEncryption: Boolean, sessionName: String, vararg name: String) =
        path(create, sessionName, "analytics", *name)

    fun cachedPath(create: Boolean, disableIdEncryption: Boolean, sessionKey: String, vararg recordOrder: String) =
        path(create, sessionKey, "cache", *recordOrder)

    fun sessionFile(create: Boolean, sessionName: String, sessionKey: String) = cachedPath(create, true, sessionName, sessionKey)

    fun sessionFolder(create: Boolean, sessionName: String, sessionKey: String) =
        getAnalyticsDir(create, true, sessionName, sessionKey).also { if (create) it.mkdirs() }

    @JvmStatic
    fun exists(file: File) = file.exists()

    /**
     * True only for a folder that holds something.
     */
    @JvmStatic
    fun directoryExists(dir: File) = !dir.list().isNullOrEmpty()

    @JvmStatic
    fun delete(file: File) = file.deleteRecursively()

    fun deleteFiles(files: Array<File>?) = files?.forEach { it.deleteRecursively() }

    fun readText(file: File): String? = if (file.isFile) file.readText() else null

    @JvmStatic
    fun writeJson(json: JSONObject, file: File) = file.writeText(json.toString())

    /**
     * The object that the class's companion deserializer reads from the file, or null.
     */
    @JvmStatic
    fun readJson(file: File, type: Class<*>): Any? =
        (type.getField("Companion").get(null) as JsonDeserializer<*>).fromJson(readText(file))

    /**
     * The events of a file, or of every file in a folder.
     */
    @JvmStatic
    fun readEvents(file: File): ArrayList<Event> = ArrayList<Event>().apply {
        (if (file.isDirectory) file.listFiles()?.toList() else listOf(file))?.forEach { eventFile ->
            readText(eventFile)?.let { addAll(Event.fromJsonArray(JSONArray(it))) }
        }
    }

    /**
     * Adds the events to a file, or to a new file in a folder.
     */
    fun writeEvents(file: File, events: List<Event>) {
        val target = if (file.isDirectory) File(file, RandomStrings.newUuid()) else file
        target.parentFile?.mkdirs()
        target.writeText((readEvents(target) + events).toJSONArray().toString())
    }
}
