/*
 * Describes one HTTP request. Constructors store method, URL, response and error listeners, an
 * optional connection observer, an optional logger and a protocol code in final fields. Abstract
 * methods let each subclass supply parameters, headers, timeouts, gzip and URL-encoding choices, a
 * response-code handler and a trust manager. The shorter constructors chain down to the
 * seven-argument one, with GET, HTTP and null for what they omit. The params and headers maps
 * start empty for each instance and are filled through getParams and getHeaders.
 */
package com.dalvarel.YesHttp.core;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类说明  用于网络请求的基类
 */
public abstract class Request
{
    /**
     * Protocol codes passed as the short protocol argument; the short constructors pass HTTP.
     */
    public interface Protocol
    {
        short HTTP = 0;
        short HTTPS = 1;
        short HTTPS_IGNORE_CERT =2;
    }
    
    public interface MethodA
    {
        short DEPRECATED_GET_OR_POST = -1;
        short GET = 0;
        short POST = 1;
        short PUT = 2;
        short DELETE = 3;
        short HEAD = 4;
        short OPTIONS = 5;
        short TRACE = 6;
        short PATCH = 7;
    }
    
    /**
     * Optional logger; callers of getLog check for null before each call.
     */
    public interface YesLog
    {
        void w(String log);
        void e(String log);
        void d(String log);
        void i(String log);
        void v(String log);
    }
    
    public Request(String mUrl, Response.Listener rListener)
    {
        // Chains with GET, HTTP and a null error listener and logger.
        this(HttpMethod.GET, mUrl,rListener,null, null , Protocol.HTTP );
    }
    
    public Request(String mUrl, Response.Listener rListener, Response.ErrorListener eListener)
    {
        this(HttpMethod.GET, mUrl,rListener,eListener, null , Protocol.HTTP );
    }
    
    /**
     * 
     * @param mMethod。请求的method，具体参照类： HttpMethod.java ，例如 HttpMethod.POST
     * @param mUrl ，访问的的目标url
     * @param rListener ，标准的http响应处理接口
     * @param eListener ，错误处理接口
     * @param log ，日志，建议使用null，免得启用哪怕是一点点性能开销
     * @param protocol ，http协议，具体参数参照类： Request.java里面Protocol接口的定义
     */
    public Request(HttpMethod mMethod, String mUrl, Response.Listener rListener,Response.ErrorListener eListener, YesLog log, short protocol) 
    {
        // Chains with a null observer, so getHttpObserver returns null unless a subclass overrides
        // it.
        this(mMethod, mUrl,rListener,null,eListener, log, protocol );
        
    }
    
    /**
     * 
     * @param mMethod  请求的method，具体参照类： HttpMethod.java ，例如 HttpMethod.POST
     * @param mUrl   访问的的目标url
     * @param httpRespListener 标准的http响应处理接口
     * @param observer  针对connection对象的一些定制，例如 connection.setRequestProperty("Do","Something"),
     *                  这个参数建议使用null，免得一点点开销，如需对header属性进行改造可用此属性
     * @param eListener  错误处理接口
     * @param yesLog ，日志，建议使用null，免得启用哪怕是一点点性能开销
     * @param protocol  HTTP协议，具体参数参照类： Request.java里面Protocol接口的定义
     */
     public Request(HttpMethod mMethod, String mUrl, Response.Listener httpRespListener, HttpObserver observer
             ,Response.ErrorListener eListener, YesLog yesLog, short protocol)
     {
         

        // observer may be null. StringRequest, JsonRequest and FileUploadRequest run their own
        // observer first, then hand the connection on to this one.
        this.mMethod = mMethod;
        this.mUrl = mUrl;
        this.response = httpRespListener;
        this.errorListener = eListener;
        this.log = yesLog;
        this.protocol = protocol;
        httpObserver = observer;
    }
  
    /**
     * 请求参数是否进行URL编码（UTF-8）
     * @return 
     */
    public abstract boolean urlEncode();
    
    /**
     * 参数处理，请将参数放入到 params中去
     */
    public abstract void getParams(Map<String, String> params);
    
     /**
     * 头参数处理，请将头参数放入到 headers中去
     * @param headers 
     */
    public abstract void getHeaders(Map<String, String> headers);
    
    /**
     * Receives the response headers by name; BaseRequest's version ignores them.
     */
    public abstract void processResponseHeaders(Map<String, List<String>> header );
    
    public abstract int getReadTimeout(); 
    
    public abstract  int getVersion();
    
    public abstract int getConnectTimeout();
    
    public abstract  ResponseCodeHandler getCodeHandler();
    
    public abstract MyTrustManager getTrustManager();
    
    public abstract boolean useGzip();
    
    public YesLog getLog() 
    {
        return log;
    }
    
    public static final String DEFAULT_PARAMS_ENCODING = "UTF-8";
    
    /**
     * Created once per request; subclasses hand it to getParams, which puts entries into it, and
     * entries stay across calls.
     */
    protected Map<String,String> params = new HashMap<String, String>();
    
    /**
     * Map for getHeaders to fill, created once per request.
     */
    protected Map<String,String> headers = new HashMap<String, String>();
    
    
    private final  HttpMethod mMethod;
    
    private final Response.Listener response;
    
    private final Response.ErrorListener errorListener;
    
    private final HttpObserver httpObserver;
    
    private final YesLog log ;
    
    private final short protocol ;
    
    private final String mUrl;

    public String getmUrl() 
    {
        return mUrl;
    }

    public HttpMethod getmMethod()
    {
        return mMethod;
    }

    public short getProtocol() 
    {
        return protocol;
    }
    
    public com.dalvarel.YesHttp.core.Response.Listener getResponse() 
    {
        return response;
    }

    public com.dalvarel.YesHttp.core.Response.ErrorListener getErrorListener() 
    {
        return errorListener;
    }

    /**
     * Returns the observer from construction. Subclasses that override this reach it through
     * super.getHttpObserver and run it after their own.
     */
    public HttpObserver getHttpObserver() 
    {
        return httpObserver;
    }
    
    /**
     * Callback that can adjust a connection, such as its request properties, before it is used.
     */
    public interface HttpObserver
    {
        void Observe( URLConnection connection );
    }
    
}
