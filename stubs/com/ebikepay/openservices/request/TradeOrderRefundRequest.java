// Stand-in for the payment service (not the real library); written only from how this project calls it.
package com.ebikepay.openservices.request;

import lombok.Data;

@Data
public class TradeOrderRefundRequest {

    private String orderId;
    private String refundNo;
    private Double refundMoney;
}
