// Stand-in for the payment service (not the real library); written only from how this project calls it.
package com.ebikepay.openservices.request;

import lombok.Data;

@Data
public class TradeOrderCreateRequest {

    private String userId;
    private String userType;
    private String counterUserId;
    private String counterUserType;
    private Double orderMoney;
    private String orderType;
    private String businessModule;
    private String businessId;
    private String orderRemark;
}
