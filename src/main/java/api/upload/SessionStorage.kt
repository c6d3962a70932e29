package api.upload

import api.response.CheckResponse
import api.response.InitResponse
import app.session.manager.CacheHandler
import app.session.manager.SessionHandler

abstract class SessionStorage {
	/**
	 * Each handler is built on first access, so a path using only one never creates the other.
	 */
	val sessionHandler: SessionHandler by lazy { SessionHandler() }
	val cacheHandler: CacheHandler by lazy { CacheHandler() }
  /**
   * True reads from cacheHandler, false from sessionHandler.
   */
  fun getSession(cachedSessionUpload:Boolean):CheckResponse?{
       return if(cachedSessionUpload)
                    cacheHandler.getCheckResponse()
              else
                    sessionHandler.getCheckResponse()

   }
  /**
   * On the cache path sessionName is ignored and the single cached check response is returned.
   */
  fun getSessionByName(cachedSessionUpload:Boolean,sessionName:String):CheckResponse?{
       return if(cachedSessionUpload)
                    cacheHandler.getCheckResponse()
              else
                    sessionHandler.getMemoryCachedSession(sessionName).checkResponse
  }
 fun getRecording(cachedSessionUpload:Boolean,recordingOrder:String):InitResponse?{
      return if(cachedSessionUpload)
                    cacheHandler.getInitResponse(recordingOrder)
             else
                    sessionHandler.getInitResponse(recordingOrder)
 }

  /**
   * On the cache path sessionName is ignored; only recordingOrder selects the response.
   */
  fun getRecordingInSession(cachedSessionUpload:Boolean,recordingOrder:String,sessionName:String):InitResponse?{

      val initResponse=if(cachedSessionUpload)
                                         cacheHandler.getInitResponse(recordingOrder)
                                   else
                                         sessionHandler.getMemoryCachedSession(sessionName).getInitResponse(recordingOrder)
       return initResponse
  }

}
