package com.brivirex.calnemex.ui.historyMap

/**
 * The whole function type is nullable. The String is the id of the map that produced the result.
 */
typealias AreaQuoteCallback = ((/* callback identifier: */ String, /* safety rating: */ SafetyRating?, /* ex: */ Exception? ) -> Unit)?
