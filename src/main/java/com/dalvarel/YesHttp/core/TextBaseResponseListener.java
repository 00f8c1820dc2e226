/*
 * Reads a whole response body as UTF-8 text and hands it to the subclass's responseMe. A read
 * failure goes to the request's error listener instead, and then responseMe is not called.
 */
package com.dalvarel.YesHttp.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class TextBaseResponseListener implements Response.Listener {

    @Override
    public void onResponse(InputStream response, long contentLength, Request currentRequest) {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            br = new BufferedReader(
                    new InputStreamReader(response, "utf-8"));

            String line = null;
            // Each line gets '\n', so "a\r\nb" becomes "a\nb\n", with a trailing newline even when
            // the body had none.
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }

        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(TextBaseResponseListener.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(TextBaseResponseListener.class.getName()).log(Level.SEVERE, null, ex);
            if (currentRequest.getErrorListener() != null) {
                currentRequest.getErrorListener().onErrorResponse(new YesHttpError("ERROR-->:" + ex.getMessage()));
            }
            return;
        } finally {
            // Runs even after the IOException path returns, so the reader is closed on both paths.
            try {
                br.close();
            } catch (IOException ex) {
                Logger.getLogger(TextBaseResponseListener.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        responseMe(sb.toString());
    }

    public abstract void responseMe(String result);

}
