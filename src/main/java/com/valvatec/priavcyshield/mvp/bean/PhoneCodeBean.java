/*
 * Gson response for sendPhoneCode, reading only a code and error text.
 */
package com.valvatec.priavcyshield.mvp.bean;

public class PhoneCodeBean {
    private int code;
    private String error;

    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }
}
