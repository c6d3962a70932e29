/*
 * Holds the fields that every request body shares: url, an integer content type code, optional
 * queries and headers, and a suffix flag.
 */
package app.net.request.body

import app.net.request.Header
import app.net.request.Query

abstract class RequestBase(
	val url:String,
	val contentType:Int=0,
	val queries:List<Query>?= null,
	val headers:List<Header>?= null,
	val hasUrlSuffix:Boolean
	)
