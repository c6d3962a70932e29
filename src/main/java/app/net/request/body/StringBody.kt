/*
 * Describes a request whose body is one string, with a content type code chosen by the caller and
 * defaulting to 0. The factories fill in hasUrlSuffix, so callers pick the factory instead of
 * setting the flag themselves.
 */
package app.net.request.body

import app.net.request.Header
import app.net.request.Query

class StringBody ( url:String,
                   val body:String,
                   contentType:Int=0,
                   queries: List<Query>?= null,
                   headers:List<Header>?= null,
                   hasUrlSuffix:Boolean
					):RequestBase(url, contentType,queries, headers, hasUrlSuffix){

	companion object Factory{

		fun create(url:String,
				body:String,
				contentType:Int=0,
				queries: List<Query>?= null,
				headers:List<Header>?= null):StringBody{
			return StringBody(url, body, contentType, queries, headers, false)
		}
		/**
		 * Same as create, except that it passes hasUrlSuffix true so the given string is flagged
		 * as a url suffix.
		 */
		fun createWithSuffix(urlSuffix:String,
								body: String,
								contentType: Int=0,
								queries: List<Query>?= null,
								headers: List<Header>?= null):StringBody{
			return StringBody(urlSuffix, body, contentType, queries, headers, true)
		}
	}

}
