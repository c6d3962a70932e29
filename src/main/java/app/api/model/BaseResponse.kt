/*
 * The base of the server replies, holding the ok flag that each subclass passes up.
 */
package app.api.model

abstract class BaseResponse(val ok: Boolean?)
