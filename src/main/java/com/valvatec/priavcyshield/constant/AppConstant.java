/*
 * Shared keys and settings: the preference file name and token key that RetrofitUtils reads, plus
 * a mutable base URL that RetrofitUtils checks on every call.
 */
package com.valvatec.priavcyshield.constant;

public class AppConstant {
    public static final String SP_FILE_NAME = "privacy_shield";
    public static final String SP_TOKEN = "token";
    public static final String SP_PHONENUMBER = "phone_number";
    /**
     * 渠道号
     */
    public static final String CHANNEL = "official";
    /**
     * 阿里一键登录鉴权密钥：不随源码发布
     */
    public static final String privitekey = "";
    /**
     * 接口地址（设置项）：默认本机的接口服务
     */
    public static String BASE_URL = "http://localhost:8080/";
}
