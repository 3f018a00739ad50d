package com.file.fileManage.net.net.common.vo;

import java.util.Map;

/**
 * An order. payParams holds what the pay SDK needs: "orderInfo" for Alipay, or the PayReq fields
 * for WeChat.
 */
public class OrderVO {
    public enum PayStatus {
        PENDING, PAID, REFUNDED, CLOSED
    }

    private String orderNo;
    /**
     * Null when the server sends a status that PayStatus doesn't list.
     */
    private PayStatus payStatus;
    private Map<String, String> payParams;

    public String getOrderNo() {
        return orderNo;
    }

    public PayStatus getPayStatus() {
        return payStatus;
    }

    public Map<String, String> getPayParams() {
        return payParams;
    }
}
