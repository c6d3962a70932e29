/*
 * Holds one name and value pair for a query, and the numeric constructors store the value as its
 * toString text.
 */
package app.net.request

data class Query(val name:String, val value:String){

	constructor(name:String,value:Int):this(name,value.toString())
	constructor(name:String,value:Long):this(name,value.toString())
	constructor(name:String,value:Float):this(name,value.toString())
}
