/*
 * Gson response for pay_qrcode: a code, error text, and a data object with the order number and a
 * pay_info value. Here pay_info is read as a plain string, unlike the object form in
 * OrderInfoBean.
 */
package com.valvatec.priavcyshield.mvp.bean;

public class PayBean {
    private int code;
    private String error;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private OrderInfoBean order_info;
        private String pay_info;//支付二维码内容

        public OrderInfoBean getOrder_info() {
            return order_info;
        }

        public String getPay_info() {
            return pay_info;
        }

        /**
         * A separate nested type from OrderInfoBean's OrderInfo, although both carry only
         * order_no.
         */
        public static class OrderInfoBean {
            private String order_no;

            public String getOrder_no() {
                return order_no;
            }
        }
    }
}
