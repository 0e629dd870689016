/*
 * getPhoneNumber ignores its token argument and always returns the same fixed string.
 */
package com.valvatec.priavcyshield.utils;

public class MockRequest {

    /**
     * 运营商 token 换手机号须由服务端完成，此处不联网，只返回说明文字
     */
    public static String getPhoneNumber(String token) {
        return "已获取一键登录token，手机号需由服务端换取";
    }
}
