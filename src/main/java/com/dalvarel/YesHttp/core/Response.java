package com.dalvarel.YesHttp.core;

import java.io.InputStream;

/**
 *处理Http请求返回的数据
 */
public class Response
{
    public InputStream result;
    
    /**
     * Callback interface for delivering parsed responses.
     */
    public interface Listener 
    {
        /** 
         * Called when a response is received.
         * @param response
         * @param contentLength
         * @param currentRequest 
         */
        void onResponse(InputStream response, long contentLength, Request currentRequest);
    }
    
    public interface ErrorListener
    {
        void onErrorResponse(YesHttpError error );
    }
    
    /**
     * rate is a fraction of the total, 0.5 for half, not a percentage. refRate throttles it in
     * steps of 0.01.
     */
    public interface DownLoadUpLoadListener
    {
        void onProgressing( double rate );
    
    }


    
}
