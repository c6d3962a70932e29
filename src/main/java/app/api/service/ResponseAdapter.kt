package app.api.service

import app.api.model.BaseResponse

/**
 * Adapts an [ApiClient.Callback] to a [ResultListener]: the listener gets the body on success,
 * which requires response code 200 and a non-null body that reports ok. Every other response
 * and every failure is reported as an error.
 */
class ResponseAdapter<T : BaseResponse>(private val listener: ResultListener<T>) : ApiClient.Callback<T> {
    interface ResultListener<T> {
        fun onSuccess(result: T)
        fun onError()
    }

    override fun onResponse(responseCode: Int, body: T?) {
        // A 200 with a null body, or a body whose ok is false or null, still goes to onError.
        // Inside this branch body is known to be non-null.
        if (responseCode == 200 && body?.ok == true) {
            listener.onSuccess(body)
        } else listener.onError()
    }

    override fun onFailure(exception: Exception) {
        listener.onError()
    }
}
