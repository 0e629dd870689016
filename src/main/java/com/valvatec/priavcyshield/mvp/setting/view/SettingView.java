/*
 * Settings screen contract: string getters supply the entered fields, while callbacks receive a
 * ResultBean on success or a Throwable on failure.
 */
package com.valvatec.priavcyshield.mvp.setting.view;

import com.valvatec.priavcyshield.mvp.bean.ResultBean;

public interface SettingView {
    /**
     * 获取原密码
     */
    String getPwd();

    /**
     * 获取cfm 密码
     */
    String getConfirm_pwd();

    /**
     * 获取手机号
     */
    String getPhone();

    /**
     * 获取验证码
     */
    String getVerifyCode();

    /**
     * 成功回掉
     */
    void onSucess(ResultBean resultBean);

    /**
     * 失败回掉
     */
    void onError(Throwable throwable);

    /**
     * Second success callback, separate from onSucess, taking the same ResultBean type.
     */
    void onPhoneSucess(ResultBean resultBean);
}
