package com.file.fileManage.net.net.constants;

/**
 * Payment methods sent with a new order.
 */
public enum PayTypeEnum {
    /**
     * PayManager.pay sends every value other than ALIPAY_APP down the WeChat branch.
     */
    ALIPAY_APP,
    WXPAY_APP
}
