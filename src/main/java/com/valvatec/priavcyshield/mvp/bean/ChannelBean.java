/*
 * Holds a single method string, exposed read-only through its getter.
 */
package com.valvatec.priavcyshield.mvp.bean;

public class ChannelBean {
    private String method;

    public String getMethod() {
        return method;
    }
}
