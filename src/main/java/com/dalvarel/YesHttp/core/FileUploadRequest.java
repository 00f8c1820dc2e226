/*
 * Uploads one file as a multipart/form-data POST. The connection observer runs before the body is
 * sent. It fetches the file from the abstract getUploadFile, builds the multipart preamble (one
 * part per getParams entry, then the file part's headers) and the closing delimiter, and sets
 * Content-Type and Content-Length from their sizes. write then sends preamble, file bytes and
 * closing delimiter, using the fields the observer filled, so the observer must run first on the
 * same instance. Progress over the file bytes goes to the optional upload listener.
 */
package com.dalvarel.YesHttp.core;

import com.dalvarel.YesHttp.comm.MyConstant;
import com.dalvarel.YesHttp.util.MimeTypeMapping;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 类说明  //文件上传请求，目前方式是post
 */
public abstract class FileUploadRequest extends BaseRequest
{
    
    /**
     * Multipart preamble as UTF-8 bytes, built by the observer and sent first by write.
     */
    private byte[] headerInfo ;
    
    /**
     * Closing delimiter; its leading CRLF ends the file part's content before "--BOUNDARY--".
     */
    private byte[] endInfo;
    
    /**
     * Set by the observer from getUploadFile and opened again by write.
     */
    private File uploadFile;
    
    /**
     * File size captured when the observer runs; write divides by it for the progress fraction.
     */
    private long fileContentLength;
    
    /**
     * May be null; then write reports no progress.
     */
    private Response.DownLoadUpLoadListener upLoadListener;
    
    /**
     * Every delimiter below is "--" followed by this value, the boundary announced in Content-Type.
     */
    private static final String BOUNDARY = "----WebKitFormBoundaryT1HoybnYeFOGFlBR";
    
    /**
     * Form field name of the file part; when null or empty, the first observer run replaces it
     * with "uploadImage" and it keeps that value.
     */
    private String FormFileFieldName ;
    
    
    /**
     * 
     * @param mUrl
     * @param rListener
     * @param observer 你可以向connection中加入自定义的属性，connection.setRequestProperty("name","value");
     * @param eListener
     * @param log
     * @param protocol
     * @param listener
     */
     public FileUploadRequest( String mUrl, Response.Listener rListener, Request.HttpObserver observer, Response.ErrorListener eListener,
            Request.YesLog log, short protocol
    ,Response.DownLoadUpLoadListener listener)
    {
        // Passes a null field name, so the file part is named "uploadImage".
        this( mUrl,  rListener,  observer,  eListener,  log,  protocol,  listener,null );
    }
    
    
    
    /**
     * 
     * @param mUrl
     * @param rListener
     * @param observer 你可以向connection中加入自定义的属性，connection.setRequestProperty("name","value");
     * @param eListener
     * @param log
     * @param protocol
     * @param listener
     * @param formFileFieldName -服务端从request.get的参数key  && 编写代码时后名服务端从request.get的参数key保持一致，避免服务端从request.get时不一致造成拿不到值
     */
    public FileUploadRequest( String mUrl, Response.Listener rListener, Request.HttpObserver observer, Response.ErrorListener eListener, 
            Request.YesLog log, short protocol
    ,Response.DownLoadUpLoadListener listener ,String formFileFieldName)
    {
        // The method is fixed to POST, which is why the observer's POST/PUT check passes for
        // requests built here.
        super(HttpMethod.POST, mUrl, rListener, observer, eListener, log, protocol );
        upLoadListener = listener;
        
        FormFileFieldName = formFileFieldName;
        
        
    }
    
    /**
     * Returned by getHttpObserver in place of the caller's observer; the caller's one, reached
     * through super.getHttpObserver, runs at the end.
     */
    private final HttpObserver observer = new HttpObserver()
        {

                @Override
                public void Observe(URLConnection connection) 
                {
                    // For other methods nothing is built and the caller's observer is not run
                    // either.
                    if( !HttpMethod.POST.equals(getmMethod()) && !HttpMethod.PUT.equals(getmMethod()) )
                    {
                        if( getLog() != null )
                        {
                            getLog().e("error happen in Observe,not POST,not PUT ,GIVE UP!");
                        }
                        return;
                    }
                    
                    try 
                    {
                        // getUploadFile is called again on each observer run.
                        uploadFile = getUploadFile();
                        
                        String newFileName = uploadFile.getName();

                        StringBuilder sb = new StringBuilder();
                        fileContentLength = uploadFile.length();
                        
                        // Subclasses put form fields into the inherited params map; the
                        // BaseRequest default adds none.
                        getParams(params);
                        if( params != null && !params.isEmpty() )
                        {
                            for( String key : params.keySet() )
                            {
                                 // For key "a" with value "1" this part reads: --BOUNDARY CRLF,
                                 // Content-Disposition: form-data; name="a" CRLF, CRLF, 1 CRLF.
                                 // Keys and values go in unescaped.
                                 sb.append(   "--" + BOUNDARY + "\r\n");
                                 
                                 sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n");
                                 sb.append("\r\n");
                                 sb.append(params.get(key)).append("\r\n");
                            }
                        }
                        
                        // Delimiter that opens the file part, which always follows the field
                        // parts.
                        sb.append( "--" + BOUNDARY + "\r\n" );
                        
                        if( FormFileFieldName == null || "".equals(FormFileFieldName) )
                        {//如果没有指定服务器端获取文件的参数名字，则默认为uploadImage
                            FormFileFieldName ="uploadImage";
                        }
                        
                        sb.append("Content-Disposition: form-data; name=\"").append(FormFileFieldName).
                                append("\"; filename=\"").append(newFileName).append("\"").append("\r\n");

                        // MIME type is looked up from the file name; null or empty falls back to
                        // text/plain.
                        String mimeType = MimeTypeMapping.getMimeType(uploadFile.getName());
                        if( mimeType == null || "".equals(mimeType) )
                        {
                            mimeType = "text/plain";
                        }
                        sb.append("Content-Type: ").append(mimeType).append("\r\n");
                      
                        

                        // The blank line ends the part headers; the raw file bytes follow in
                        // write.
                        sb.append("\r\n");
                        
                        if( getLog() != null )
                        {
                            getLog().d("the headerInfo in  FileUploadRequest is:"+sb.toString());
                        }

                        // Encoded as UTF-8 so that a non-ASCII file name is counted in bytes, not
                        // characters.
                        headerInfo = sb.toString().getBytes("UTF-8");
                        endInfo = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"); //boundary

                        connection.setRequestProperty("Content-Type" , "multipart/form-data; boundary=" + BOUNDARY);
                        // Content-Length covers all three pieces. The closing delimiter is 46
                        // bytes (2+2+38+2+2), so a 200-byte preamble with a 5000-byte file gives
                        // 5246.
                        connection.setRequestProperty("Content-Length", String.valueOf( ( headerInfo.length + uploadFile.length() + endInfo.length )));
                    } 
                    catch (UnsupportedEncodingException ex) 
                    {
                        // If encoding fails the headers stay unset, and the caller's observer
                        // below still runs.
                        Logger.getLogger(FileUploadRequest.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    // Runs after the multipart headers are set, so the caller's observer can
                    // replace them.
                    if( FileUploadRequest.super.getHttpObserver() != null )
                    {
                        FileUploadRequest.super.getHttpObserver().Observe(connection);
                    }
                }
        };
    
    
    public abstract File getUploadFile();
    
    @Override
    public HttpObserver getHttpObserver()
    {
        return observer;
    }

   
    /**
     * Writes preamble, file content and closing delimiter in that order. It leaves the output
     * stream open, since only the file stream is closed.
     */
    public void write(OutputStream outputStream) 
    {
        
        InputStream in = null;
        try
        {
              if( HttpMethod.POST.equals(getmMethod()) && HttpMethod.PUT.equals(getmMethod()) )
                {
                    if( getLog() != null )
                    {
                        getLog().e("error happen in Observe,not POST,not PUT ,GIVE UP-----x!");
                    }
                    return;
                }
                
            //  真实数据开始写的地方
            in = new FileInputStream(uploadFile);
          
            // 头信息
            outputStream.write(headerInfo);
             
            
            byte[] buf = new byte[1024];
            int len;
            long savedLength =0;
            
            double lastRate = 0f;
            double rate;
            double rateDiffer;
            while ((len = in.read(buf)) != -1) 
            {
                savedLength += len;
              
                outputStream.write(buf, 0, len);
               
                //update upLoadListener
                if( upLoadListener != null )
                {
                   
                    // Example: a 500000-byte file gains 0.002048 per 1024-byte chunk, so a
                    // callback fires about every fifth chunk (0.01024).
                    rate = (double)savedLength / (double)fileContentLength;
                  
                    rateDiffer = rate-lastRate;
                    if( rateDiffer >= MyConstant.refRate )
                    {//在进度bar条达到了预设的百分比更新时，才进行回调，对于比较小的文件，防止频繁回调造成UI开销过大
                        upLoadListener.onProgressing( rate );
                        lastRate = rate;
                    }
                    else
                    {
                        // When the last steps are smaller than refRate, the exact 1.0 is still
                        // reported once the whole file is read.
                        if( rate == 1.0 )
                        {
                            upLoadListener.onProgressing( 1.0 );
                        }
                        
                    }
                }
            }
                
            // Sent only after the whole file; an exception skips it.
            outputStream.write(endInfo);
            
            
        }
        catch (FileNotFoundException ex) 
        {
            // Read and write failures are only logged here; the error listener is not called.
            if( getLog() != null )
            {
                getLog().e("error happen in A01"+ex.getMessage());
            }
        }
        catch (IOException ex) 
        {
            if( getLog() != null )
            {
                getLog().e("error happen in A02"+ex.getMessage());
            }
        }
        finally 
        {
            try 
            {
                if (in != null) 
                {
                    in.close();
                }
            } 
            catch (IOException ex) 
            {
                if( getLog() != null )
                {
                    getLog().e("error happen in A03"+ex.getMessage());
                }
            }
        }

    }

    
}
