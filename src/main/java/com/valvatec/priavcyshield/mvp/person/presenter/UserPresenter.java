/*
 * Presenter contract exposing one no-argument, void request for user information.
 */
package com.valvatec.priavcyshield.mvp.person.presenter;

public interface UserPresenter {
    void getUserInfo();
}
