/*
 * Sends a request's parameters as a form-style body for POST and PUT. write joins the non-null
 * parameters into key=value pairs separated by '&', can URL-encode them as UTF-8, and writes the
 * bytes either raw or gzip-compressed. The observer returned by getHttpObserver turns on output
 * for POST and PUT connections. It then passes the connection to the observer given to the
 * constructor, if there is one.
 */
package com.dalvarel.YesHttp.core;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class StringRequest extends BaseRequest {

    private GZIPOutputStream gzipOutputStream;

    /**
     * Wraps the caller's observer. It calls StringRequest.super.getHttpObserver() because the
     * plain call would return this wrapper again and recurse without end.
     */
    private final Request.HttpObserver observer = new Request.HttpObserver() {

        @Override
        public void Observe(URLConnection connection) {
            if (connection == null) {
                return;
            }

            if (HttpMethod.POST.equals(getmMethod()) || HttpMethod.PUT.equals(getmMethod())) {
                connection.setDoOutput(true);
            }
            if (StringRequest.super.getHttpObserver() != null) {
                StringRequest.super.getHttpObserver().Observe(connection);
            }
        }
    };

    /**
     * Constructor with support for HTTPS communication.
     *
     * @param method the HTTP method
     * @param url the target url
     * @param response the response listener
     * @param errorListener the error listener
     * @param log the logger
     * @param protocol the protocol selector
     */
    public StringRequest(HttpMethod method, String url, Response.Listener response, Response.ErrorListener errorListener, Request.YesLog log, short protocol) {
        super(method, url, response, errorListener, log, protocol);
    }

    public StringRequest(String url, Response.Listener response, Response.ErrorListener errorListener) {
        super(url, response, errorListener);
    }

    public StringRequest(String url, Response.Listener response) {
        super(url, response);
    }

    public StringRequest(HttpMethod method, String url, Response.Listener response, Request.HttpObserver httpObserver, Response.ErrorListener errorListener, Request.YesLog log, short protocol) {
        super(method, url, response, httpObserver, errorListener, log, protocol);
    }

    /**
     * Always returns the wrapper, so the engine sees a non-null observer even when none was
     * supplied.
     */
    @Override
    public Request.HttpObserver getHttpObserver() {
        return observer;
    }

    @Override
    public void write(java.io.OutputStream outputStream) {
        try {
            if (!HttpMethod.POST.equals(getmMethod()) && !HttpMethod.PUT.equals(getmMethod())) {
                if (getLog() != null) {
                    getLog().d("no post,no put in StringRequest,xx give up ...");
                }
                return;
            }

            // getParams fills the shared params map; a null or empty result means no body is
            // written at all.
            getParams(params);
            if (params == null || params.isEmpty()) {
                if (getLog() != null) {
                    getLog().d("Params are null in Method.POST about StringRequest,post body output give up ...");
                }
                return;
            }

            StringBuilder post_data = new StringBuilder();

            Set<String> keys = params.keySet();
            // Pairs follow the map's key order and null values are dropped. For {a="1 2", b=null}
            // with encoding on, the body becomes "a=1+2", since URLEncoder turns a space into '+'.
            for (String key : keys) {
                if (urlEncode()) {
                    if (params.get(key) != null) {
                        post_data.append(URLEncoder.encode(key, "UTF-8"))
                                .append("=").append(URLEncoder.encode(params.get(key), "UTF-8")).append("&");
                    }
                } else {
                    if (params.get(key) != null) {
                        post_data.append(key).append("=").append(params.get(key)).append("&");
                    }
                }
            }

            // drop the trailing '&'
            if (post_data.length() > 0) {
                post_data.deleteCharAt(post_data.length() - 1);
            }

            if (getLog() != null) {
                getLog().d("the post data in  StringRequest is:" + post_data.toString());
            }
            // Closing the gzip stream finishes the compressed data and also closes outputStream
            // itself.
            if (useGzip()) {
                gzipOutputStream = new GZIPOutputStream(outputStream);
                gzipOutputStream.write(post_data.toString().getBytes("UTF-8"));
                gzipOutputStream.flush();
                gzipOutputStream.close();
            } else {
                outputStream.write(post_data.toString().getBytes("UTF-8"));
            }
        } catch (IOException ex) {
            // Write failures are only logged, so no exception reaches the caller.
            if (getLog() != null) {
                getLog().e("Exception in StringRequest write:" + ex.getMessage());
            }
        }
    }

}
