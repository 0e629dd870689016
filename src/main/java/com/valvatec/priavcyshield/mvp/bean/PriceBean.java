/*
 * Gson response for vip_price, passed to RechargeView. The data field is a list of doubles and is
 * null if the key is absent.
 */
package com.valvatec.priavcyshield.mvp.bean;

import java.util.List;

public class PriceBean {
    private int code;
    private String error;
    private List<Double> data;//三档会员价格

    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public List<Double> getData() {
        return data;
    }
}
