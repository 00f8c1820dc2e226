package com.dalvarel.YesHttp.core;

/**
 * Sends a request and hands the answer to its listeners.
 */
public interface HttpEngine {

    void send(Request request);
}
