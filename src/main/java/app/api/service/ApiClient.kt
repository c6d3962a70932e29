/*
 * Each request method follows the same path: it turns its model into JSON with the shared
 * converter, wraps that in a request body with an endpoint path, sends it through the shared
 * HttpClient, and passes the listener's result to the caller's Callback. Both helpers are created
 * lazily on first use and then reused by every call on the same instance. Response bodies are
 * parsed by each response type's fromJson, except for multipart uploads, which report only the
 * status code.
 */
package app.api.service

import app.analytics.event.Event
import app.api.model.CheckRequest
import app.api.model.CheckResponse
import app.api.model.GenericResponse
import app.api.model.IdentifyRequest
import app.api.model.InitRequest
import app.api.model.InitResponse
import app.api.model.SessionStartRequest
import app.json.JsonConversionHandler
import app.net.HttpClient
import app.net.request.HttpResponse
import app.net.request.Query
import app.net.request.body.MultiPartBody
import app.net.request.body.StringBody
import app.net.request.part.Part

/**
 * Sends the SDK's requests to the remote API service through the [HttpClient]
 * and hands the parsed responses to the given callbacks.
 */
class ApiClient {
    /**
     * The [Callback] interface executed when the result is ready to be processed.
     * It's used when receiving a response from the API, after a triggered request.
     * The type parameter represents the response defined in the JSON from the API.
     * @see CheckResponse
     * @see GenericResponse
     */
    interface Callback<in T> {
        /**
         * postMultiPart passes null here in place of a body, so for that call the response code
         * alone carries the outcome.
         */
        fun onResponse(responseCode: Int, body: T?)
        /**
         * Every method forwards the HttpClient's exception unchanged, so callers see the original
         * error.
         */
        fun onFailure(exception: Exception)
    }

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls still get a single client.
     */
    private val httpClient by lazy { HttpClient() }
    private val jsonConversionHandler by lazy { JsonConversionHandler() }

    fun check(checkRequest: CheckRequest, callback: Callback<CheckResponse>) {
        val jsonRequest = jsonConversionHandler.toJson(checkRequest)
        // Fixed relative paths go through createWithSuffix, whereas track and postMultiPart pass a
        // caller-supplied url to a different factory.
        val request = StringBody.createWithSuffix("rec/check/mobile/", jsonRequest)

        httpClient.send(request, object : HttpClient.ResponseListener {
            override fun onResponse(response: HttpResponse) {
                // The body is parsed whatever the status code, and the code is handed over
                // alongside it, so the caller decides what counts as success (ResponseAdapter, for
                // instance, accepts only 200 with ok set).
                callback.onResponse(response.responseCode, CheckResponse.fromJson(response.body))
            }

            override fun onFailure(exception: Exception) {
                callback.onFailure(exception)
            }
        })
    }

    /**
     * The Callback is typed to Void because no response body is parsed for uploads.
     */
    fun postMultiPart(url: String, parts: List<Part>, queries: List<Query>, callback: Callback<Void>) {
        val request = MultiPartBody.create(url, parts, queries)

        httpClient.send(request, object : HttpClient.ResponseListener {
            override fun onResponse(response: HttpResponse) {
                // The server's body is dropped here, so any error details it holds are not passed
                // on.
                callback.onResponse(response.responseCode, null)
            }

            override fun onFailure(exception: Exception) {
                callback.onFailure(exception)
            }
        })
    }

    fun init(initRequest: InitRequest, queries: List<Query>, callback: Callback<InitResponse>) {
        val jsonRequest = jsonConversionHandler.toJson(initRequest)
        // Of the fixed-path requests, only init forwards extra query parameters.
        val request = StringBody.createWithSuffix("rec/init/mobile/", jsonRequest, queries = queries)

        httpClient.send(request, object : HttpClient.ResponseListener {
            override fun onResponse(response: HttpResponse) {
                callback.onResponse(response.responseCode, InitResponse.fromJson(response.body))
            }

            override fun onFailure(exception: Exception) {
                callback.onFailure(exception)
            }
        })
    }

    fun identify(identifyRequest: IdentifyRequest, callback: Callback<GenericResponse>) {
        val jsonRequest = jsonConversionHandler.toJson(identifyRequest)
        val request = StringBody.createWithSuffix("rec/identify/", jsonRequest)

        httpClient.send(request, object : HttpClient.ResponseListener {
            override fun onResponse(response: HttpResponse) {
                callback.onResponse(response.responseCode, GenericResponse.fromJson(response.body))
            }

            override fun onFailure(exception: Exception) {
                callback.onFailure(exception)
            }
        })
    }

    /**
     * A SessionStartRequest model is serialized here but sent to the update path.
     */
    fun update(updateRequest: SessionStartRequest, callback: Callback<GenericResponse>) {
        val jsonRequest = jsonConversionHandler.toJson(updateRequest)
        val request = StringBody.createWithSuffix("rec/update/", jsonRequest)

        httpClient.send(request, object : HttpClient.ResponseListener {
            override fun onResponse(response: HttpResponse) {
                callback.onResponse(response.responseCode, GenericResponse.fromJson(response.body))
            }

            override fun onFailure(exception: Exception) {
                callback.onFailure(exception)
            }
        })
    }

    fun track(url: String, events: List<Event>, queries: List<Query>, callback: Callback<GenericResponse>) {
        // The whole event list becomes one JSON payload, so a batch of events is sent in a single
        // request.
        val jsonRequest = jsonConversionHandler.toJson(events)
        // Here the url comes from the caller instead of a fixed path, so the endpoint for tracking
        // is chosen outside this class.
        val request = StringBody.create(url, jsonRequest, queries = queries)

        httpClient.send(request, object : HttpClient.ResponseListener {
            override fun onResponse(response: HttpResponse) {
                callback.onResponse(response.responseCode, GenericResponse.fromJson(response.body))
            }

            override fun onFailure(exception: Exception) {
                callback.onFailure(exception)
            }
        })
    }
}
