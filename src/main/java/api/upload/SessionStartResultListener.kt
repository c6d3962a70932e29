package api.upload

import app.api.model.GenericResponse
import app.api.service.ResponseAdapter
import app.image.files.SettingsStore

/**
 * Once the server has the referrer, it is no longer forced on the next upload.
 */
class SessionStartResultListener : ResponseAdapter.ResultListener<GenericResponse> {
    override fun onSuccess(result: GenericResponse) {
        SettingsStore.isReferrerUpdateForce = false
    }

    override fun onError() = Unit
}
