/*
 * Sends a Request over HttpURLConnection and routes the outcome to the request's callbacks. send
 * stores the request through initVars, then sendData builds the URL, appending encoded parameters
 * for GET. It opens and configures the connection, applies headers and the request's observer,
 * lets a YesHttpWritable request write the POST or PUT body, and connects. When pins were given at
 * construction, an HTTPS connection must pass a SHA-256 public-key pin check before its status is
 * read. Status 200 hands the body stream to the response listener; any other status hands the
 * error body text to the error listener.
 */
package com.dalvarel.YesHttp.core;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Default implementation for HttpEngine,an engine that powered by this library
 * .
 */
public class YesHttpEngine extends BaseHttpEngine {

    private HttpMethod method;
    private String url;
    private short mProtocol;
    /**
     * Lowercase hex SHA-256 digests of encoded public keys. It stays null when no pins are given,
     * which turns the pin check off.
     */
    private Set<String> validPins;

    /**
     * Private, so instances come from getYesHttpEngine; a null or empty array leaves validPins
     * null.
     */
    private YesHttpEngine(String[] vPins) {
        if (vPins != null && vPins.length > 0) {
            validPins = new HashSet<>(Arrays.asList(vPins));
        }
    }

    public static HttpEngine getYesHttpEngine(String[] vPins) {
        return new YesHttpEngine(vPins);
    }

    public static HttpEngine getYesHttpEngine() {
        return new YesHttpEngine(null);
    }

    @Override
    public void send(Request request) {
        if (request == null) {
            return;
        }
        // initVars must run first, since sendData reads mRequest and overwrites method, url and
        // mProtocol on every send.
        this.initVars(request);
        sendData();
    }

    private void sendData() {
        //mRequest already inited ...
        method = mRequest.getmMethod();

        // getParams fills the request's params map, which the GET branch below turns into a query
        // string.
        mRequest.getParams(mRequest.params);
        url = mRequest.getmUrl();

        if (HttpMethod.GET.equals(method)
                && mRequest.params != null
                && !mRequest.params.isEmpty()) {
            Set<String> keys = mRequest.params.keySet();
            StringBuilder param_str = new StringBuilder();
            for (String key : keys) {
                try {
                    param_str.append(URLEncoder.encode(key, "UTF-8"))
                            .append("=")
                            .append(URLEncoder.encode(mRequest.params.get(key), "UTF-8"))
                            .append("&");
                } catch (UnsupportedEncodingException ex) {
                    Log("UnsupportedEncodingException:" + ex.getMessage());
                }
            }
            param_str.deleteCharAt(param_str.length() - 1);
            if (url.contains("?")) {
                if (url.endsWith("&")) {
                    url = url + param_str.toString();
                } else {
                    url = url + "&" + param_str.toString();
                }
            } else {
                url = url + "?" + param_str.toString();
            }
        }

        mProtocol = mRequest.getProtocol();
        // URLs shorter than three characters are dropped with only a log entry; no listener is
        // called.
        if ("".equals(url) || url == null || url.length() < 3) {
            Log("url is null or invalid,just ignore the request....");
            return;
        }

        Log("connecting to:" + url);

        boolean isError = false;

        try {

            // before the connection is opened, as it copies HttpsURLConnection's defaults then
            if (url.startsWith("https") && mRequest.getProtocol() == Request.Protocol.HTTPS_IGNORE_CERT) {
                MyTrustManager trustManager = mRequest.getTrustManager();
                if (trustManager != null) {
                    trustManager.AllowHttpsInvalidSSL();
                }

            }

            URL theurl = new URL(url);
            URLConnection connection = theurl.openConnection();

            String mMethod = method.getValue();
            Log("the current request method is:" + mMethod);
            // Only GET, POST and PUT set the method explicitly; any other keeps
            // HttpURLConnection's default, which is GET.
            if (HttpMethod.GET.equals(method)
                    || HttpMethod.POST.equals(mRequest.getmMethod())
                    || HttpMethod.PUT.equals(mRequest.getmMethod())) {
                ((HttpURLConnection) connection).setRequestMethod(mMethod);
            }
            // read the response body; POST and PUT also send a body
            connection.setDoInput(true);
            if (HttpMethod.POST.equals(method)
                    || HttpMethod.PUT.equals(method)) {
                connection.setDoOutput(true);
            }
            // Dont use a Cached Copy
            connection.setUseCaches(false);

            //connection params that we now support so far ...
            connection.setConnectTimeout(mRequest.getConnectTimeout());
            connection.setReadTimeout(mRequest.getReadTimeout());

            // getHeaders fills the request's headers map. A User-Agent given there, in any letter
            // case, replaces the default one set below.
            mRequest.getHeaders(mRequest.headers);
            boolean uaExists = false;
            if (mRequest.headers != null && !mRequest.headers.isEmpty()) {
                Set<String> keys = mRequest.headers.keySet();
                for (String key : keys) {
                    if ("User-Agent".equalsIgnoreCase(key)) {
                        uaExists = true;
                    }
                    String headerValue = mRequest.headers.get(key);
                    Log("the header :" + key + ",value:" + headerValue);
                    connection.setRequestProperty(key, headerValue);
                }
            }

            if (!uaExists) {
                connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1; Trident/4.0; CIBA)");
            }
            // Labels the body as gzip, matching how StringRequest compresses it, and asks the
            // server for a gzip response.
            if (mRequest.useGzip()) {
                Log("in useGzip ! ");
                connection.setRequestProperty("Content-Encoding", "gzip");
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }

            // Runs after the engine's own settings, so an observer can override them, but before
            // the body is written and the connection opens.
            if (mRequest.getHttpObserver() != null) {
                Log("in HttpObserver ! ");
                mRequest.getHttpObserver().Observe(connection);
            }

            // A request that cannot write itself is rejected before anything is sent, even for
            // GET.
            if (!(mRequest instanceof YesHttpWritable)) {
                if (mRequest.getLog() != null) {
                    mRequest.getLog().d("Invalid request ,not a writable....  ");
                }
                if (mRequest.getErrorListener() != null) {
                    mRequest.getErrorListener().onErrorResponse(new YesHttpError("Invalid request ,not a writable....  "));
                }
                return;
            }

            YesHttpWritable writable = (YesHttpWritable) mRequest;

            if (HttpMethod.POST.equals(method)
                    || HttpMethod.PUT.equals(method)) {
                // getOutputStream connects implicitly, so every request property has to be set
                // before this point.
                OutputStream out = connection.getOutputStream();
                writable.write(out);
                out.flush();
                out.close();
            }

            connection.connect();

            // pin check only when pins were supplied
            if (url.startsWith("https") && validPins != null) {
                // A failed pin check is reported through the response listener, not the error
                // listener, with a fixed message as the body. The status and body are then not
                // read.
                if (connectAndValidate(connection) == null) {
                    if (mRequest.getResponse() != null) {
                        String msg = "Invalid Server certificate for HTTPS !";
                        byte[] data = msg.getBytes();
                        InputStream is = new ByteArrayInputStream(data);
                        mRequest.getResponse().onResponse(is, data.length, mRequest);
                        if (is != null) {
                            is.close();
                        }
                    }
                    return;
                }
            }

            // Only 200 counts as success, so other 2xx codes such as 204 take the error path.
            int responseCode = ((HttpURLConnection) connection).getResponseCode();
            Log("responseCode : " + responseCode);

            // Headers reach the request on every status, before either listener runs.
            mRequest.processResponseHeaders(buildResponseHeaders((HttpURLConnection) connection));

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String encoding = ((HttpURLConnection) connection).getContentEncoding();
                if (mRequest.getResponse() != null) {
                    Log("the response encoding:" + encoding);
                    InputStream ism = null;
                    // A Content-Encoding containing "gzip" is decompressed before the listener
                    // sees the stream.
                    if (encoding != null && encoding.contains("gzip")) {
                        ism = new GZIPInputStream(((HttpURLConnection) connection).getInputStream());
                    } else {
                        ism = ((HttpURLConnection) connection).getInputStream();
                    }
                    // At version 24 or above the listener gets getContentLengthLong, which is -1
                    // when the length header is missing; below 24 it always gets -1.
                    if (mRequest.getVersion() >= 24) {
                        mRequest.getResponse().onResponse(ism, ((HttpURLConnection) connection).getContentLengthLong(), mRequest);
                    } else {
                        mRequest.getResponse().onResponse(ism, -1, mRequest);
                    }
                }
                isError = false;
            } else {

                // The code handler sees every non-200 status before the error listener does.
                if (mRequest.getCodeHandler() != null) {
                    mRequest.getCodeHandler().onResponseCode(connection, responseCode);
                }
                isError = true;
                //parse the error message and give back to onErrorResponse.
                if (mRequest.getErrorListener() == null) {
                    return;
                }
                BufferedReader br = null;
                InputStream inputStream = null;
                StringBuilder sb = new StringBuilder();
                try {
                    inputStream = ((HttpURLConnection) connection).getErrorStream();
                    // This return still runs the finally block, so the error listener receives an
                    // empty message when the server sent no error body.
                    if (inputStream == null) {
                        return;
                    }
                    br = new BufferedReader(
                            new InputStreamReader(inputStream, "utf-8"));

                    if (br == null) {
                        return;
                    }

                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                } catch (IOException ex) {
                    // An I/O failure while reading the error body is appended to the message
                    // instead of thrown.
                    sb.append(ex.getMessage());
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }

                    } catch (IOException ex) {
                        sb.append(ex.getMessage());
                    }
                    Log("the error in yes http engine:" + sb.toString());
                    if (mRequest.getErrorListener() != null) {
                        mRequest.getErrorListener().onErrorResponse(new YesHttpError(sb.toString()));
                    }
                }
            }

            ((HttpURLConnection) connection).disconnect();

        } catch (IOException e) {
            // Failures while opening, writing or connecting land here and reach only the error
            // listener.
            if (mRequest.getErrorListener() != null) {
                mRequest.getErrorListener().onErrorResponse(new YesHttpError("ERROR-->:" + e.getMessage()));
            }
        }
    }

    /**
     * Returns the connection only when it is HTTPS and one of its certificates matches a pin;
     * otherwise it returns null, which also covers a plain HTTP connection.
     */
    private HttpsURLConnection connectAndValidate(URLConnection urlConnection) {
        if (!(urlConnection instanceof HttpsURLConnection)) {
            return null;
        }

        HttpsURLConnection connection = (HttpsURLConnection) urlConnection;
        if (validatePINS(connection)) {
            return connection;
        } else {
            return null;
        }
    }

    private boolean validatePINS(HttpsURLConnection urlConnection) {
        try {

            Certificate[] certs = urlConnection.getServerCertificates();
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            // Each certificate in the chain is tried in turn, and one match is enough. digest()
            // resets md, so hashes never mix between certificates.
            for (Certificate cert : certs) {
                X509Certificate x509Certificate = (X509Certificate) cert;
                byte[] key = x509Certificate.getPublicKey().getEncoded();
                md.update(key, 0, key.length);
                String hash = bytesToHexString(md.digest());
                if (validPins != null && validPins.contains(hash)) {
                    return true;
                }
            }
            return false;

        } catch (SSLPeerUnverifiedException e) {
            // Without a verified peer there are no certificates to check, so the pin check fails.
            return false;
        } catch (NoSuchAlgorithmException ex) {
            return false;
        }
    }

    /**
     * Writes two lowercase hex digits per byte: 0x0A gives "0a", and -1 gives "ff" because b &
     * 0xFF turns it into 255. A 32-byte SHA-256 digest therefore yields 64 characters.
     */
    private String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            int k = b & 0XFF;
            sb.append((k < 0x10) ? "0" : "").append(Integer.toHexString(k));
        }
        return sb.toString();
    }

    /**
     * Returns null for a null connection; otherwise it returns the header map exactly as
     * getHeaderFields gives it.
     */
    public static Map<String, List<String>> buildResponseHeaders(HttpURLConnection connection) {
        if (connection == null) {
            return null;
        }
        return connection.getHeaderFields();
    }

}
