package com.dalvarel.YesHttp.util;

import java.net.URLConnection;

public class MimeTypeMapping {

    /**
     * The MIME type for a file name, from the JDK's own mapping, or null when unknown.
     */
    public static String getMimeType(String fileName) {
        return URLConnection.guessContentTypeFromName(fileName);
    }
}
