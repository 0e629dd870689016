/*
 * Gson response for getPayOrder: a code, error text, and a data object holding the order number
 * plus six jsapi_-prefixed payment strings. Each nested part is its own static class and maps one
 * JSON object.
 */
package com.valvatec.priavcyshield.mvp.bean;

public class OrderInfoBean {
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

    /**
     * The two parts are independent objects, and either is null when its key is missing from the
     * JSON.
     */
    public static class DataBean {
        private OrderInfo order_info;
        private PayInfoBean pay_info;

        public OrderInfo getOrder_info() {
            return order_info;
        }

        public PayInfoBean getPay_info() {
            return pay_info;
        }

        public static class OrderInfo {
            private String order_no;

            public String getOrder_no() {
                return order_no;
            }
        }

        /**
         * All six values are plain strings. Gson also accepts a JSON number for any of them and
         * keeps its text, so a number 123 becomes "123".
         */
        public static class PayInfoBean {
            private String jsapi_appid;
            private String jsapi_partnerid;
            private String jsapi_prepayid;
            private String jsapi_noncestr;
            private String jsapi_timestamp;
            private String jsapi_sign;

            public String getJsapi_appid() {
                return jsapi_appid;
            }

            public String getJsapi_partnerid() {
                return jsapi_partnerid;
            }

            public String getJsapi_prepayid() {
                return jsapi_prepayid;
            }

            public String getJsapi_noncestr() {
                return jsapi_noncestr;
            }

            public String getJsapi_timestamp() {
                return jsapi_timestamp;
            }

            public String getJsapi_sign() {
                return jsapi_sign;
            }
        }
    }
}
