/*
 * Answers session and recording lookups from one of two sources, chosen on each call by
 * cachedSessionUpload. When it is true, the cached uploader answers. Otherwise, the session
 * manager answers. No method stores results or changes either handler, so calls can come in any
 * order.
 */
package api.upload

import app.api.model.CheckResponse
import app.api.model.InitResponse
import app.core.context.SdkContext
import app.session.manager.CachedSessionUploader
import app.session.manager.SessionManager

abstract class SessionStorage {
	/**
	 * Each handler is SdkContext's instance, looked up on first access.
	 */
	val sessionHandler: SessionManager by lazy { SdkContext.getSessionManager() }
	val cacheHandler: CachedSessionUploader by lazy { SdkContext.getSessionUploader() }
  fun getSession(cachedSessionUpload:Boolean):CheckResponse?{
       return if(cachedSessionUpload)
                    cacheHandler.getCheckResponse()
              else
                    sessionHandler.getSessionInfo()

   }
  /**
   * When the flag is true, sessionName is ignored and the cached uploader's check response is
   * returned, the same as getSession(true).
   */
  fun getSessionByName(cachedSessionUpload:Boolean,sessionName:String):CheckResponse?{
       return if(cachedSessionUpload)
                    cacheHandler.getCheckResponse()
              else
                    sessionHandler.getSessionByKey(sessionName).checkResponse
  }
 fun getRecording(cachedSessionUpload:Boolean,recordingOrder:String):InitResponse?{
      return if(cachedSessionUpload)
                    cacheHandler.getInitResponse(recordingOrder)
             else
                    sessionHandler.getInitResponse(recordingOrder)
 }

  /**
   * With the flag false, the recording is read from the named session's own record rather than
   * from the manager, as in getRecording. With it true, sessionName goes unused.
   */
  fun getRecordingInSession(cachedSessionUpload:Boolean,recordingOrder:String,sessionName:String):InitResponse?{

      return if(cachedSessionUpload)
                                         cacheHandler.getInitResponse(recordingOrder)
                                   else
                                         sessionHandler.getSessionByKey(sessionName).getInitResponse(recordingOrder)
  }

}
