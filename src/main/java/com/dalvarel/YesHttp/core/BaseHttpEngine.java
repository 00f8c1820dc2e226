/*
 * Base for HTTP engines: initVars copies the request and its logger into fields and must run
 * before Log, which drops messages while no logger is set.
 */
package com.dalvarel.YesHttp.core;

/**
 * 类说明  
 * HTTP处理引擎的的基础类
 */
public abstract class BaseHttpEngine implements HttpEngine
{
    
    /**
     * HTTP调试日志
     */
    protected Request.YesLog yesLog;
    
    /**
     * Http请求
     */
    protected Request mRequest;
    
     protected void initVars(  Request request  )
     {

        yesLog= request.getLog();
        mRequest = request;
    }
     
     
    protected void Log( String log )
    {
        if( yesLog == null )
        {
            return ;
        }
         
        yesLog.d(log);
    }
}
