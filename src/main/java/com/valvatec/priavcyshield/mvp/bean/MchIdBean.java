/*
 * Gson response for mch_id, passed unchanged to RechargeView.onSucess.
 */
package com.valvatec.priavcyshield.mvp.bean;

public class MchIdBean {
    private int code;
    private String error;
    private DataBean data;

    public static class DataBean {
        private String mch_id;
    }
}
