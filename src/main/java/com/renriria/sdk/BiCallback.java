/*
 * Generic two-argument callback with no return value, used for message handlers.
 */
package com.renriria.sdk;

/**
 * Callback with two arguments, such as a creative message handler given its WebView and URL.
 */
interface BiCallback<A, B> {
    void call(A a, B b);
}
