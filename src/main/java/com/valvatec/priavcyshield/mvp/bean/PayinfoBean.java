/*
 * Gson response for pay_info. Only data.status is read, and any other JSON keys are ignored.
 */
package com.valvatec.priavcyshield.mvp.bean;

public class PayinfoBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int status;//2微信，3支付宝

        public int getStatus() {
            return status;
        }
    }
}
