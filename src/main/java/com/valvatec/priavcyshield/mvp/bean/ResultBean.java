/*
 * Generic code and error response used by the endpoints that return no data.
 */
package com.valvatec.priavcyshield.mvp.bean;

public class ResultBean {
    private int code;
    private String error;

    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }
}
