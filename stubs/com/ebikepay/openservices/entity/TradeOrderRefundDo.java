// Stand-in for the payment service (not the real library); written only from how this project calls it.
package com.ebikepay.openservices.entity;

import lombok.Data;

@Data
public class TradeOrderRefundDo {

    private String refundNo;
    private String refundResult;
}
