/*
 * View contract for phone login and registration: a presenter reads form and device values as
 * strings, then reports back through one of three onSucess overloads or onError.
 */
package com.valvatec.priavcyshield.mvp.login.view;

import com.valvatec.priavcyshield.mvp.bean.LoginBean;
import com.valvatec.priavcyshield.mvp.bean.PhoneCodeBean;
import com.valvatec.priavcyshield.mvp.bean.RegiteBean;

public interface LoginView {
    String getPhone();
    String getPassward();
    String getconfirmPwd();
    String getImei();
    String getAppOs();
    String getOaid();
    String getVerifycode();
    String getMethod();
    /**
     * The overload is picked at compile time by the argument's static type, so a bare null
     * argument would be ambiguous among the three.
     */
    void onSucess(PhoneCodeBean phoneCodeBean);

    void onSucess(LoginBean loginBean);
    void onSucess(RegiteBean registBean);
    void onError(Throwable throwable);
}
