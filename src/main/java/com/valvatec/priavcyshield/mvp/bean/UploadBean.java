package com.valvatec.priavcyshield.mvp.bean;

/**
 * 人脸上传结果：与离线上传结果同一结构
 */
public class UploadBean extends OfflineUploadBean {
}
