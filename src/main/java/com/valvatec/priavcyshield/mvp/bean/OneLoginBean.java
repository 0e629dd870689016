/*
 * Holds a token and a message string, each exposed only through a getter.
 */
package com.valvatec.priavcyshield.mvp.bean;

public class OneLoginBean {
    private String token;
    private String msg;

    public String getToken() {
        return token;
    }

    public String getMsg() {
        return msg;
    }
}
