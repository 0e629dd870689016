/*
 * Presenter contract for code and password login, verification code requests and registration;
 * each call returns nothing.
 */
package com.valvatec.priavcyshield.mvp.login.presenter;

public interface LoginPresenter {
    //获取验证码
    void getVerifycode();
    //验证码登陆
    void Codelogin();
    //密码登陆
    void Psdlogin();
    //注册
    void register();

}
