/*
 * Declares one no-argument callback that implementers provide to allow HTTPS despite invalid SSL.
 */
package com.dalvarel.YesHttp.core;

/**
 * 用戶選擇繼續訪問列這個https頁面
 * 
 */
public interface MyTrustManager {
	public void AllowHttpsInvalidSSL();

}
