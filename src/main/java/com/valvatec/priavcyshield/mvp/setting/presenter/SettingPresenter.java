/*
 * Contract for two argument-less settings actions: changing password and phone number.
 */
package com.valvatec.priavcyshield.mvp.setting.presenter;

public interface SettingPresenter {
    /**
     * 修改密码
     */
    void updataPsd();

    /**
     * 修改手机号
     */
    void updataPhone();
}
