// Stand-in for React Native's Promise: a native method's answer to JavaScript.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
