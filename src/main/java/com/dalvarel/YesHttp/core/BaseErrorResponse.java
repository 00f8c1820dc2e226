/*
 * Turns error reports into one text callback: a raw error body stream is read line by line as
 * UTF-8 and joined, while a YesHttpError contributes its message, and both end in the abstract
 * onError.
 */
package com.dalvarel.YesHttp.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseErrorResponse implements Response.ErrorListener
{

    /**
     * Each line gets a "\n" appended, so a body without a final newline gains one. On a read
     * failure the text read so far is still passed to onError.
     */
    public void onErrorResponse(InputStream e)
    {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try 
        {
            br = new BufferedReader(new InputStreamReader(e, "utf-8"));

            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }



        }
        catch( UnsupportedEncodingException ex)
        {
            Logger.getLogger(BaseErrorResponse.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex) 
        {
           Logger.getLogger(BaseErrorResponse.class.getName()).log(Level.SEVERE, null, ex);
        } 
        finally 
        {
            try {
                if (br != null) {
                    // Closing the reader also closes the stream it wraps, so the caller's stream
                    // is closed here.
                    br.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(BaseErrorResponse.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    
        
        onError(sb.toString());
       
    }
    
    /**
     * The engine's call: the text it reported goes to onError.
     */
    @Override
    public void onErrorResponse(YesHttpError error)
    {
        onError(error.getMessage());
    }
    
    public abstract void onError( String errorBodyData );
    
}
