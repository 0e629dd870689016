/*
 * Presenter contract with a single entry point, alilogin, taking no arguments and returning
 * nothing.
 */
package com.valvatec.priavcyshield.mvp.login.presenter;

public interface AliLoginPresenter {
    void alilogin();
}
