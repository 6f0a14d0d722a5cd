package com.valtebex.ibxmodule.listener;

/**
 * 渠道实现：H5 页面请求打开微信小程序时调用
 */
public interface IOpenWXMiniProgramListener {

    /**
     * @param userName 小程序原始 ID
     * @param path     小程序页面路径
     */
    void openMiniProgram(String userName, String path);
}
