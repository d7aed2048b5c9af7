/*
 * Receives the outcome of a request: a body on success, or the exception on failure.
 */
package com.cyrenex.android.net;

public interface FeedbackCallback<T> {
    void feedbackBody(T body);

    void failed(Exception e);
}
