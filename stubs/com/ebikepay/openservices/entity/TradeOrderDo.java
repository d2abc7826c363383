// Stand-in for the payment service (not the real library); written only from how this project calls it.
package com.ebikepay.openservices.entity;

import lombok.Data;

@Data
public class TradeOrderDo {

    private String orderId;
    private Double orderMoney;
}
