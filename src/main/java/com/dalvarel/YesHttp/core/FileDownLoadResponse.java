/*
 * Saves a response body to a file while reporting progress. onResponse streams the body in
 * 1024-byte chunks into folderDir, under either the given name or the MD5 of the request URL. It
 * calls the progress listener whenever the fraction written has grown by at least
 * MyConstant.refRate since the last call. Only after the file is fully written and closed does it
 * hand the name to the abstract responseMe. Open or write failures are logged and passed to the
 * request's error listener instead.
 */
package com.dalvarel.YesHttp.core;

import com.dalvarel.YesHttp.comm.MyConstant;
import com.dalvarel.YesHttp.comm.MySystemUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 类说明  进行文件下载
 */
public abstract class  FileDownLoadResponse implements Response.Listener 
{
    
    /**
     * Files are resolved with new File(folderDir, name), which adds the separator itself, so this
     * path needs no trailing one.
     */
    private final  String folderDir ;
    
    /**
     * May be null; then no progress fraction is computed at all.
     */
    private Response.DownLoadUpLoadListener progressListener ;
    
    /**
     * May be null; each log call checks first.
     */
    private Request.YesLog myLog; 
    
    
    /**
     * 下载进度、完毕通知监听器
     * @param folderDir 你要下载保存到的文件夹路径
     * @param log LOG
     * @param progressListener  下载进度、完毕通知监听器
     * @param downloadFileName 保存的文件名，为空时使用url的MD5
     */
     public FileDownLoadResponse(String folderDir,Request.YesLog log, Response.DownLoadUpLoadListener progressListener, String downloadFileName)
     {
         this.progressListener = progressListener;
         theDownLoadFileName = downloadFileName;
         
         this.folderDir = folderDir;
         this.myLog = log;
         
         // Creates the folder and its parents up front. The mkdirs result is not checked, so a
         // failure only shows when the file is opened, as a FileNotFoundException that reaches
         // the request's error listener.
         File dirTmp = new File( this.folderDir );
         if( !dirTmp.exists() )
         {
            dirTmp.mkdirs();
         }
         if( !folderDir.endsWith(File.separator) )
         {
             folderDir = folderDir+File.separator;
         }
         
     }
     
     /**
      * 下载进度、完毕通知监听器
      * @param folderDir 你要下载保存到的文件夹路径
      * @param log
      * @param progressListener 
      */
     public FileDownLoadResponse(String folderDir, Request.YesLog log, Response.DownLoadUpLoadListener progressListener )
     {
         this(  folderDir,  log,  progressListener,  null );
     }
     
     /**
      * 为了方便只进行下载，而非下载进度、完毕通知监听的场合
      * @param folderDir 
      */
     public FileDownLoadResponse(String folderDir)
     {
         this(folderDir,null);
         
     }
     
     /**
      * 为了方便只进行下载，日志打开，而非下载进度、完毕通知监听的场合
      * @param folderDir
      * @param log 
      */
     public FileDownLoadResponse(String folderDir,Request.YesLog log)
     {
         this(folderDir, log,null);
         
     }
    
    
    /**
     * When null or empty it is filled on the first response with the URL's MD5 and kept, so later
     * responses through the same instance reuse that first name.
     */
    private String theDownLoadFileName; 

    public void onResponse( InputStream response, long contentLength, Request currentRequest)  
    {
        if( myLog != null )
        {
            myLog.d("FileDownLoadResponse contentLength:"+contentLength);
        }
        
        FileOutputStream fos = null;
        try
        {
            byte[] buffer = new byte[1024];
            int len = 0;
            long savedLength =0;
           
            if( theDownLoadFileName == null || "".equals(theDownLoadFileName) )
            {
                // The hash is taken over the URL's bytes in the platform default charset, so the
                // same URL always maps to the same file name.
                theDownLoadFileName = MySystemUtil.getMD5( currentRequest.getmUrl().getBytes() );
               
            }
            // FileOutputStream opened this way truncates any existing file of that name.
            fos = new FileOutputStream( new File( folderDir, theDownLoadFileName) );
            
            float lastRate = 0f;
            float rate;
            float rateDiffer;//记录百分比的差
            while ((len = response.read(buffer)) > 0) 
            {
                savedLength += len;
               
                
                fos.write(buffer, 0, len);
                
                //update the progress !
                if( progressListener != null )
                {
                   
                    // Example with contentLength 200000: each 1024-byte chunk adds about 0.00512,
                    // so after two chunks the difference is 0.01024 ≥ 0.01 and a callback fires.
                    // The last fraction is reported only if it is at least refRate past the
                    // previous report.
                    rate = (float)savedLength / (float)contentLength;
                   
                    rateDiffer = rate-lastRate;
                    if( rateDiffer >= MyConstant.refRate )
                    {//在进度bar条达到了预设的百分比更新时，才进行回调，对于比较小的文件，防止频繁回调造成UI开销过大
                        progressListener.onProgressing( rate );
                        lastRate = rate;
                    }
                }
                
            }
            
            if( myLog != null )
            {
                myLog.d("saved size when done:"+savedLength);
            }
            // Flushed before the finally block closes the stream.
            fos.flush();
        } 
        catch (FileNotFoundException ex) 
        {
             if( myLog != null )
            {
                myLog.e("FileDownLoadResponse A,error:"+ex.getMessage());
            }
            if( currentRequest.getErrorListener() != null )
            {
                currentRequest.getErrorListener().onErrorResponse(new YesHttpError("ERROR-->:"+ex.getMessage()));
            }
            // Returning here skips responseMe; the finally block still closes the file.
            return;
        } 
        catch (IOException ex) 
        {
            if( myLog != null )
            {
                myLog.e("FileDownLoadResponse B,error:"+ex.getMessage());
            }
            if( currentRequest.getErrorListener() != null )
            {
                currentRequest.getErrorListener().onErrorResponse(new YesHttpError("ERROR-->:"+ex.getMessage()));
            }
            return;
        } 
        finally 
        {
            // A failure while closing is only logged, and responseMe still runs afterwards.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                if( myLog != null )
                {
                    myLog.e("FileDownLoadResponse C,error:"+ex.getMessage());
                }
            }
        }
        
        // Reached only when the whole body is saved; an I/O error goes to the error listener.
        responseMe( theDownLoadFileName );
        
    }
    
    public abstract void responseMe( String downloadFileName );
    
    
}
