package com.dalvarel.YesHttp.core;

/**
 * Error passed to Response.ErrorListener.onErrorResponse when a request
 * fails.
 */
public class YesHttpError extends Exception{
    public YesHttpError(String error) {
        super(error);
    }
    
}
