/*
 * Wraps one three-argument lambda in each Observables adapter and checks the values RxJava emits
 * through it, for zip and for combineLatest.
 */
package io.reactivex.rxkotlin;

import static org.junit.Assert.assertEquals;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import org.junit.Test;

import java.util.List;

public class ObservablesAdaptersTest {
    /** The Function3 adapters combine three sources in Observable.zip and combineLatest. */
    @Test
    public void adaptKotlinFunctionsForZipAndCombineLatest() {
        // zip pairs items by index; a + b adds the integers first, so 1 + 10 gives 11 before "x"
        // is appended.
        assertEquals(List.of("11x", "22y"), Observable.zip(Observable.just(1, 2), Observable.just(10, 20), Observable.just("x", "y"),
                new Observables$zip$3<Integer, Integer, String, String>((a, b, c) -> a + b + c)).toList().blockingGet());

        BehaviorSubject<Integer> first = BehaviorSubject.createDefault(1);
        List<String> combined = new java.util.ArrayList<>();
        // combineLatest emits once every source has a value, and again with the kept values 10 and
        // "x" each time first changes.
        Observable.combineLatest(first, Observable.just(10), Observable.just("x"),
                new Observables$combineLatest$3<Integer, Integer, String, String>((a, b, c) -> a + b + c)).subscribe(combined::add);
        // Every source emits on the calling thread, so combined is filled before the assertion.
        first.onNext(2);
        assertEquals(List.of("11x", "12x"), combined);
    }
}
