package com.file.fileManage.net.net.common;

import com.file.fileManage.net.net.BaseDto;
import com.file.fileManage.net.net.DataResponse;
import com.file.fileManage.net.net.common.dto.CreateOrderDto;
import com.file.fileManage.net.net.common.dto.OrderStatusDto;
import com.file.fileManage.net.net.common.vo.LoginVO;
import com.file.fileManage.net.net.common.vo.OrderVO;
import com.file.fileManage.net.net.common.vo.ProductVO;
import com.file.fileManage.net.net.common.vo.UserFeatureVO;

import java.util.List;

/**
 * Server API, used through HttpUtils.getService. Each call blocks: it POSTs its argument as JSON
 * to the base URL plus the method name and returns the parsed reply.
 */
public interface CommonApiService {
    /**
     * Method names are the URL paths, so renaming a method changes its endpoint.
     */
    DataResponse<LoginVO> deviceLogin(BaseDto dto);

    DataResponse<List<ProductVO>> productList(BaseDto dto);

    DataResponse<OrderVO> createOrder(CreateOrderDto dto);

    DataResponse<OrderVO> orderStatus(OrderStatusDto dto);

    /**
     * Each reply is parsed into the declared generic type.
     */
    DataResponse<List<UserFeatureVO>> userFeatures(BaseDto dto);
}
