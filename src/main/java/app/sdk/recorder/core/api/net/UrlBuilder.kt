/*
 * Joins a writer host, minus any trailing slashes, to the upload paths.
 */
package app.sdk.recorder.core.api.net

object UrlBuilder {
    fun buildRecordingUrl(writerHost: String) = writerHost.trimEnd('/') + "/rec/record/mobile/"

    fun buildEventsUrl(writerHost: String) = writerHost.trimEnd('/') + "/rec/events/mobile/"
}
