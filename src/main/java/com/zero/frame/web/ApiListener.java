/*
 * Callbacks for one request's outcome, invoked on its worker thread.
 */
package com.zero.frame.web;

/**
 * 针对业务提供的接口
 * 
 */
public interface ApiListener {
    void onComplete(String method, String response);

    void onException(Exception e);

    void onError(ApiError e);
}
