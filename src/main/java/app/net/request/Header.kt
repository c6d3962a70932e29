/*
 * Name and value of one HTTP header that HttpClient sets.
 */
package app.net.request

data class Header(val name: String, val value: String)
