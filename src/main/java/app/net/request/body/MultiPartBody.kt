/*
 * Describes a multipart request as a list of parts plus the optional queries and headers kept by
 * RequestBase, with the content type code fixed at 1. The two factories differ only in the
 * hasUrlSuffix flag they pass.
 */
package app.net.request.body

import app.net.request.Header
import app.net.request.Query
import app.net.request.part.Part

class MultiPartBody(url:String,
                    val parts: List<Part>,
                    queries: List<Query>?= null,
                    headers:List<Header>?= null,
                    hasUrlSuffix:Boolean
					):RequestBase(url, 1, queries, headers, hasUrlSuffix) {

	companion object Factory{

		fun create(url:String,
				   parts: List<Part>,
				   queries: List<Query>?= null,
				   headers:List<Header>?= null):MultiPartBody{
			return MultiPartBody(url, parts, queries, headers, false)
		}
		/**
		 * Passes hasUrlSuffix true, so the given string is stored in url and flagged as a suffix,
		 * while create passes false.
		 */
		fun createWithSuffix(urlSuffix:String,
							 parts: List<Part>,
							 queries: List<Query>?= null,
							 headers: List<Header>?= null):MultiPartBody{
			return MultiPartBody(urlSuffix, parts, queries, headers, true)
		}
	}
}
