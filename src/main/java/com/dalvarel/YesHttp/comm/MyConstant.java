package com.dalvarel.YesHttp.comm;

/**
 * 常量定义
 */
public class MyConstant
{
    /**
     * 刷新UI回调的频率（例如在onProgressing中），每 refRate（百分比）更新一次UI，
     * onProgressing传递过来的是一个百分比，例如0.3就是每30%刷新一次UI
     */
    public static final float refRate = 0.01f;
}
