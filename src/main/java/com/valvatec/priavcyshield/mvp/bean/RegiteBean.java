package com.valvatec.priavcyshield.mvp.bean;

/**
 * 注册结果：与登录结果同一结构
 */
public class RegiteBean extends LoginBean {
}
