/*
 * Sends a JSON body for POST or PUT. Its connection observer sets Content-Type to application/json
 * and then runs the observer given to the constructor. write takes the body from the abstract
 * JsonBodyBuilder; when that is null or empty, it builds a flat JSON object of string values from
 * getParams. The text may then be URL-encoded and gzipped before writing. For other methods the
 * observer and write both return without doing anything.
 */
package com.dalvarel.YesHttp.core;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * 类说明  //本请求处理 JSON 请求 
 */
public abstract class JsonRequest extends BaseRequest
{
 
    
     /**
      * Unlike the other constructors this one uses PUT and HTTPS.
      */
     public JsonRequest( String mUrl, Response.Listener rListener, Response.ErrorListener eListener, 
            Request.YesLog log)
    {
        super( HttpMethod.PUT , mUrl, rListener, eListener, log, Protocol.HTTPS );

    }
     
     /**
      * 
      * @param mUrl
      * @param rListener
      * @param eListener
      * @param log
      * @param protocol 
      */
    public JsonRequest( String mUrl, Response.Listener rListener, 
            Response.ErrorListener eListener, Request.YesLog log, short protocol )
    {
        super(HttpMethod.POST, mUrl, rListener, eListener, log, protocol );
    }

    public JsonRequest( String mUrl, Response.Listener rListener, Request.HttpObserver observer,
            Response.ErrorListener eListener, Request.YesLog log, short protocol )
    {
        super(HttpMethod.POST, mUrl, rListener, observer, eListener, log, protocol );
    }
   
   /**
    * 以文本的形式写入到post流中，写入JSON串，参数处理流程及格式自定义，它的流身处理为  字符串
    * @return 
    */
    abstract public  String JsonBodyBuilder();
    
    
    /**
     * Returned by getHttpObserver instead of the constructor's observer, which it calls last.
     */
    private final HttpObserver observer = new HttpObserver()
        {

                @Override
                public void Observe(URLConnection connection) 
                {
                    if( !HttpMethod.POST.equals(getmMethod()) && !HttpMethod.PUT.equals(getmMethod()) )
                    {
                        if( getLog() != null )
                        {
                            getLog().d("not post data not put in JsonRequest =====");
                        }
                        return;
                    }
                    
                    if( connection == null )
                    {
                        return;
                    }

                    // Set before the caller's observer runs, so that observer can still replace
                    // it.
                    connection.setRequestProperty("Content-Type", "application/json");
                    if( JsonRequest.super.getHttpObserver() != null )
                    {
                        JsonRequest.super.getHttpObserver().Observe(connection);
                    }
                }
        };
    
    
    @Override
    public HttpObserver getHttpObserver()
    {
        return observer;
    }

    /**
     * Created anew on each gzip write; kept in a field only between those lines.
     */
    private  GZIPOutputStream gzipOutputStream;

    /**
     * 转义json字符串中的反斜杠和双引号
     */
    private static String escapeJson( String value )
    {
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again:
        // a"b\c becomes a\"b\\c. Only these two characters are changed.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
   
    @Override
    public void write(OutputStream outputStream) 
    {  
        try
        {
            if( !HttpMethod.POST.equals(getmMethod()) && !HttpMethod.PUT.equals(getmMethod()) )
            {
                if( getLog() != null )
                {
                    getLog().d("not post data not put in JsonRequest =====xx");
                }
                return;
            }
            
            // A non-empty result is written as is and the params path below is skipped.
            String targetJsonData = JsonBodyBuilder();
            if( targetJsonData != null && targetJsonData.length() > 0 )
            {
                 if(  this.urlEncode() )
                {
                    // Encodes the whole JSON text, so {"a":1} is sent as %7B%22a%22%3A1%7D.
                    targetJsonData = URLEncoder.encode( targetJsonData,"UTF-8");
                }
                if( getLog() != null )
                {
                    getLog().d("the post data in  JsonRequest is:"+targetJsonData);
                }


                if( this.useGzip() )
                {
                    // Closing the GZIPOutputStream finishes the gzip data and also closes the
                    // connection's output stream.
                    gzipOutputStream = new GZIPOutputStream(outputStream);
                    gzipOutputStream.write(targetJsonData.getBytes("UTF-8"));
                    gzipOutputStream.flush();
                    gzipOutputStream.close();
                }
                else
                {
                    outputStream.write(targetJsonData.getBytes("UTF-8"));
                }
                return;
            }
            //如果JsonBodyBuilder没有返回内容，则用getParams中的参数拼装成一层的json串
            getParams(params);
            // With no body and no params nothing is written and the error listener is told
            // instead.
            if( params == null || params.isEmpty() )
            {
                if( getLog() != null )
                {
                    getLog().d("Params are null in Method.POST about JsonRequest,post body output give up ...");
                }
                this.getErrorListener().onErrorResponse(new YesHttpError("JsonBodyBuilder() is returnning null value or getParams()returning the null parameters!"));
                return;
            }
            
            //拼装json字符串
            StringBuilder post_data_defaultJson = new StringBuilder();
            
            post_data_defaultJson.append("{");
            Set<String> keys = params.keySet();
           
            // params is a HashMap, so the order of fields in the JSON is not fixed; entries with
            // null values are left out.
            for( String key : keys )
            {
                if( this.urlEncode() )
               {
                    // In this mode key and value are URL-encoded separately, e.g. "a b" becomes
                    // "a+b", inside the quotes.
                    if( params.get(key) != null )
                    {
                        post_data_defaultJson.append("\"")
                            .append(URLEncoder.encode(key,"UTF-8")).append("\"").append(":").
                                append("\"").append( URLEncoder.encode( params.get(key),"UTF-8") ).append("\"")
                                .append(",");
                    }
               }
                else
                {
                    if( params.get(key) != null )
                    {
                        post_data_defaultJson.append("\"")
                            .append(escapeJson(key)).append("\"").append(":").
                                append("\"").append( escapeJson(params.get(key))).append("\"")
                                .append(",");
                    }
                }
                
            }
            // Drops the comma after the last pair: {"a":"1","b":"2", becomes {"a":"1","b":"2"}.
            // With every value null no pair is written and the "{" stays.
            if( post_data_defaultJson.length() > 1 )
            {
                post_data_defaultJson.deleteCharAt( post_data_defaultJson.length()-1 );
            }
            post_data_defaultJson.append("}");
            
        
            //get body json string
            targetJsonData =post_data_defaultJson.toString();
            if( getLog() != null )
            {
                getLog().d("the post data in  JsonRequestA is:"+targetJsonData);
            }
                
                
            // Same gzip or plain choice as for the JsonBodyBuilder body.
            if( this.useGzip() )
            {
                gzipOutputStream = new GZIPOutputStream(outputStream);
                gzipOutputStream.write(targetJsonData.getBytes("UTF-8"));
                gzipOutputStream.flush();
                gzipOutputStream.close();
            }
            else
            {
                outputStream.write(targetJsonData.getBytes("UTF-8"));
            }
        }
        catch( IOException ex)
        {
             // I/O failures are only logged; the error listener is not called.
             if( getLog() != null )
             {
               getLog().e("Exception in StringRequest write:"+ex.getMessage());
            }
        }
     
        
    }
    

    
}
