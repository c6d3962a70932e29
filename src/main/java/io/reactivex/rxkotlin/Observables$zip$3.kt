/*
 * Adapts a three-parameter Kotlin function to RxJava's Function3 so it can be passed where that
 * interface is expected.
 */
package io.reactivex.rxkotlin

import io.reactivex.functions.Function3
import org.json.JSONException

class `Observables$zip$3`<T1 : Any, T2 : Any, T3 : Any, R : Any>(private val combineFunction: (t1: T1, t2: T2, t3: T3) -> R)
    : Function3<T1, T2, T3, R> {

    @Throws(JSONException::class)
    override fun apply(t1: T1, t2: T2, t3: T3): R {
        // Returns the lambda's result directly, with no extra handling.
        return combineFunction(t1, t2, t3)
    }
}
