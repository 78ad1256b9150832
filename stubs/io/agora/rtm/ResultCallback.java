package io.agora.rtm;

/**
 * Stand-in for Agora's ResultCallback (messaging service not served by any registry): the outcome
 * of an RTM call, on a background thread.
 */
public interface ResultCallback<T> {
    void onSuccess(T responseInfo);

    void onFailure(ErrorInfo errorInfo);
}
