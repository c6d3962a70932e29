/*
 * Status code and body text handed to the listener; the body may be null.
 */
package app.net.request

class HttpResponse(val responseCode: Int, val body: String?)
