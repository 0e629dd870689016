/*
 * View contract that hands string inputs to a presenter and receives the outcome through onSucess
 * with a LoginBean or onError.
 */
package com.valvatec.priavcyshield.mvp.login.view;

import com.valvatec.priavcyshield.mvp.bean.LoginBean;

public interface AliLoginView {
    void onSucess(LoginBean loginBean);
    void onError(Throwable throwable);

    String getAppOs();
    String getImei();
    String getMothod();
    String getOaid();
    String getAliToken();
}
