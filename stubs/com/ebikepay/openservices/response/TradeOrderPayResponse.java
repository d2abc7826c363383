// Stand-in for the payment service (not the real library); written only from how this project calls it.
package com.ebikepay.openservices.response;

import com.ebikepay.openservices.entity.TradeOrderDo;
import com.ebikepay.openservices.entity.TradeOrderPayDo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TradeOrderPayResponse extends BaseResponse {

    private TradeOrderDo tradeOrder;
    private TradeOrderPayDo tradeOrderPay;
}
