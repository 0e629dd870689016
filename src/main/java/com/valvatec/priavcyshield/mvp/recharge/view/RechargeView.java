/*
 * Contract that RechargeModel depends on: getters that supply the payment parameters for the
 * QR-code request, one overloaded onSucess per response type, and onError for failures.
 */
package com.valvatec.priavcyshield.mvp.recharge.view;

import com.valvatec.priavcyshield.mvp.bean.MchIdBean;
import com.valvatec.priavcyshield.mvp.bean.PayBean;
import com.valvatec.priavcyshield.mvp.bean.PriceBean;

public interface RechargeView {
    /**
     * 支付类型
     */
    int getType();

    /**
     * 支付方式
     */
    int getMethod();

    int payScene();

    int getScene();

    /**
     * 会员等级
     */
    int getLever();

    /**
     * RechargeModel sends true as 1 and false as 0 in the isWechat field.
     */
    boolean isWechat();

    /**
     * 商户号
     */
    String getMch_id();

    /**
     * 会员价格回掉
     */
    void onSucess(PriceBean bean);

    /**
     * 商户号回掉
     */
    void onSucess(MchIdBean bean);

    /**
     * 支付信息回掉
     */
    void onSucess(PayBean bean);

    /**
     * 失败回掉
     */
    void onError(Throwable e);
}
