// Stand-in for the payment service (not the real library); written only from how this project calls it.
package com.ebikepay.openservices.response;

import com.ebikepay.openservices.entity.TradeOrderDo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TradeOrderCreateResponse extends BaseResponse {

    private TradeOrderDo tradeOrder;
}
