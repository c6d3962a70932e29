/*
 * Wraps a nullable value so it can travel through RxJava streams, which reject null.
 */
package com.brivirex.calnemex.utils

data class RxOptional<out M>(val value: M?)
