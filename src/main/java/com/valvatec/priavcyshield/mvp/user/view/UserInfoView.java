/*
 * View contract: provides a token, receives a UserBean or a Throwable.
 */
package com.valvatec.priavcyshield.mvp.user.view;

import com.valvatec.priavcyshield.mvp.bean.UserBean;

public interface UserInfoView {
    String getToken();

    void onSucess(UserBean userBean);

    void onError(Throwable throwable);
}
