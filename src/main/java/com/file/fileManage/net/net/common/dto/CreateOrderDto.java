/*
 * Body of createOrder: the product ID, the payment method and a free-form extra string, sent by
 * Gson together with the inherited device ID.
 */
package com.file.fileManage.net.net.common.dto;

import com.file.fileManage.net.net.BaseDto;
import com.file.fileManage.net.net.constants.PayTypeEnum;

public class CreateOrderDto extends BaseDto {
    private long productId;
    private PayTypeEnum payType;
    private String extra;

    public CreateOrderDto(long productId, PayTypeEnum payType, String extra) {
        this.productId = productId;
        this.payType = payType;
        this.extra = extra;
    }
}
