package com.valtebex.ibxmodule;

/**
 * 网络请求回调：success 带回响应内容，failed 带回失败原因（HTTP 状态码或异常）
 */
public interface IBXListener {
    void success(String result);

    void failed(Object reason);
}
