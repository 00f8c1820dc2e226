package com.dalvarel.YesHttp.core;

import java.io.OutputStream;

/**
 * Writes the body of a POST or PUT request.
 */
public interface YesHttpWritable {

    void write(OutputStream outputStream);
}
