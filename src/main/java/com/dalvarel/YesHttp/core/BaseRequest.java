package com.dalvarel.YesHttp.core;

import java.util.List;
import java.util.Map;

/**
 * 类说明  
 * 请求的基础实现，为Request中的抽象方法提供默认值，如果有更多或个性化的请求，应该编写另外的类继承这个类或Request类
 */
public abstract class BaseRequest extends Request implements YesHttpWritable
{
    
    public BaseRequest(HttpMethod mMethod, String mUrl, Response.Listener rResponse, Response.ErrorListener eListener
            , Request.YesLog log, short protocol)
    {
       super(  mMethod,  mUrl,  rResponse,  eListener, log, protocol );
    }
    
    
     /**
      * Uses GET over HTTP, with no log.
      */
     public BaseRequest( String mUrl, Response.Listener rResponse, Response.ErrorListener eListener)
    {
        this(HttpMethod.GET, mUrl,rResponse,eListener, null , Protocol.HTTP );
    }
     
     /**
      * Delegates to Request, which uses GET over HTTP with no error listener and no log.
      */
     public BaseRequest( String mUrl,Response.Listener rListener  )
     {
        super( mUrl, rListener);
     }

    /**
     * 
     * @param mMethod。请求的method，具体参照类： HttpMethod.java ，例如 HttpMethod.POST
     * @param mUrl ，访问的的目标url
     * @param rListener ，标准的http 响应处理接口
     * @param observer ，针对connection对象的一些定制，例如 connection.setRequestProperty("Do","Something"),这个参数建议使用null
     * @param eListener ，错误处理接口
     * @param log ，日志，建议使用null，免得启用哪怕是一点点性能开销
     * @param protocol ，http协议，具体参数参照类： Request.java里面Protocol接口的定义
     */
    public BaseRequest(HttpMethod mMethod, String mUrl, Response.Listener rListener, Request.HttpObserver observer
            ,Response.ErrorListener eListener, Request.YesLog log, short protocol) 
    {
        super(mMethod, mUrl, rListener, observer, eListener, log, protocol );
    }
    
    
    
    /**
     * The default sends no parameters. A JsonRequest with no parameters and no JSON body reports
     * an error instead of writing.
     */
    @Override
    public void getParams(Map<String, String> requestData)
    {
        //nothing to do,,the subType should implement this method and must punch requestData into the parameters as you want
    }
    
    @Override
    public void getHeaders(Map<String, String> headers)
    {
        // nothing to do,,the subType should implement this method and must punch headers into the header-parameters as you want
    }

    /**
     * 连接的 READ 超时时间（单位：毫秒）
     * @return 
     */
    @Override
    public int getReadTimeout()
    {
        // 90 * 1000 ms = 90 seconds; the connect timeout below uses the same value.
        return 90*1000;
    }

    /**
     * 连接时候的超时时间（单位：毫秒）
     * @return 
     */
    @Override
    public int getConnectTimeout()
    {
         return 90*1000;
    }

    /**
     * httpcode处理接口
     * @return 
     */
    @Override
    public ResponseCodeHandler getCodeHandler()
    {
         // null means no code handler is supplied.
         return null;
    }

    /**
     * 目前，只适合用于POST/PUT的写入处理
     * @return 
     */
    @Override
    public boolean useGzip()
    {
        return false;
    }

    /**
     * -1意味着不启用
     * @return 
     */
    @Override
    public int getVersion()
    {
        return -1;
    }

    /**
     * 仅仅用于处理https证书认证，http请求可以忽略此方法
     * @return 
     */
    @Override
    public MyTrustManager getTrustManager()
    {
       return null;
    }

    
    /**
     * 请求param的url自动编码为UTF-8
     * @return
     */
    @Override
    public boolean urlEncode()
    {
        // false leaves parameters and JSON bodies as written, with no URL encoding.
        return false;
    }

    @Override
    public void processResponseHeaders(Map<String, List<String>> header)
    {
        
    }

}
