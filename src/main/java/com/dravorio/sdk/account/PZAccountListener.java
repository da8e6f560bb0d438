package com.dravorio.sdk.account;

/**
 * 主要用于账号相关的接口回调
 */
public interface PZAccountListener {

    /**
    * 账户模块初始化完成回调
    */
    void onAccountInitFinish(int errorCode, String message);

    /**
    *  登陆请求完成回调
    */
    void onLoginFinish(int errorCode, String message, PZUserInfo userInfo);

    /**
    * 重置游客账号凭证信息 完成回调
    */
    void onResetFinish(int errorCode, String message, PZUserInfo userInfo);

    /**
    * 切换三方账号完成回调
    */
    void onSwitchAccountFinish(int errorCode, String message, PZUserInfo userInfo);

    /**
    * 绑定三方账号完成回调
    */
    void onBindFinish(int errorCode, String message, PZUserInfo userInfo);

    /**
    *  解绑三方账号完成回调
    */
    void onUnbindFinish(int errorCode, String message, PZUserInfo userInfo);

    /**
    * 登出完成回调
    */
    void onLogoutFinish(int errorCode, String message);
}
