package com.file.fileManage.net.net.common.vo;

import java.math.BigDecimal;

/**
 * A VIP product as listed by the server.
 */
public class ProductVO {
    private long id;
    private String name;
    /**
     * Kept as BigDecimal so the price keeps its exact decimal value.
     */
    private BigDecimal price;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getPrice() {
        return price;
    }
}
