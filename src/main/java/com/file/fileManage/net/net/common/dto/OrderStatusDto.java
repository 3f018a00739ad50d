/*
 * Body of orderStatus: the order number plus the inherited device ID.
 */
package com.file.fileManage.net.net.common.dto;

import com.file.fileManage.net.net.BaseDto;

public class OrderStatusDto extends BaseDto {
    private String orderNo;

    public OrderStatusDto(String orderNo) {
        this.orderNo = orderNo;
    }
}
