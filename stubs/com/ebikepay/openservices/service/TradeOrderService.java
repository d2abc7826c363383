// Stand-in for the payment service (not the real library); written only from how this project calls it.
// It keeps orders and accounts in memory and never takes a payment: every order stays unpaid.
package com.ebikepay.openservices.service;

import com.ebikepay.openservices.entity.InnerAccountDo;
import com.ebikepay.openservices.entity.PayResultEnum;
import com.ebikepay.openservices.entity.RefundResultEnum;
import com.ebikepay.openservices.entity.ResponseResultEnum;
import com.ebikepay.openservices.entity.TradeOrderDo;
import com.ebikepay.openservices.entity.TradeOrderPayDo;
import com.ebikepay.openservices.entity.TradeOrderRefundDo;
import com.ebikepay.openservices.request.InnerAccountCreateRequest;
import com.ebikepay.openservices.request.InnerAccountLoadRequest;
import com.ebikepay.openservices.request.TradeOrderCreateRequest;
import com.ebikepay.openservices.request.TradeOrderPayRequest;
import com.ebikepay.openservices.request.TradeOrderRefundRequest;
import com.ebikepay.openservices.response.BaseResponse;
import com.ebikepay.openservices.response.InnerAccountCreateResponse;
import com.ebikepay.openservices.response.InnerAccountLoadResponse;
import com.ebikepay.openservices.response.TradeOrderCreateResponse;
import com.ebikepay.openservices.response.TradeOrderPayResponse;
import com.ebikepay.openservices.response.TradeOrderRefundResponse;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TradeOrderService {

    private static final String UNPAID = "UNPAID";

    /** Orders by order id. */
    private final Map<String, TradeOrderDo> tradeOrders = new ConcurrentHashMap<>();

    /** Accounts by user type + user id. */
    private final Map<String, InnerAccountDo> innerAccounts = new ConcurrentHashMap<>();

    public TradeOrderCreateResponse createTradeOrder(TradeOrderCreateRequest request) {
        TradeOrderDo tradeOrder = new TradeOrderDo();
        tradeOrder.setOrderId(newId());
        tradeOrder.setOrderMoney(request.getOrderMoney());
        tradeOrders.put(tradeOrder.getOrderId(), tradeOrder);

        TradeOrderCreateResponse response = new TradeOrderCreateResponse();
        response.setResult(ResponseResultEnum.SUCCESS.getResult());
        response.setTradeOrder(tradeOrder);
        return response;
    }

    /** A payment never succeeds: the order stays unpaid. */
    public TradeOrderPayResponse payTradeOrder(TradeOrderPayRequest request) {
        TradeOrderDo tradeOrder = tradeOrders.get(request.getOrderId());

        TradeOrderPayDo tradeOrderPay = new TradeOrderPayDo();
        tradeOrderPay.setOrderId(request.getOrderId());
        tradeOrderPay.setPayResult(PayResultEnum.UNPAID.getResult());

        TradeOrderPayResponse response = new TradeOrderPayResponse();
        response.setTradeOrder(tradeOrder);
        response.setTradeOrderPay(tradeOrderPay);
        fail(response, tradeOrder == null
                ? "trade order " + request.getOrderId() + " not found; it is unpaid"
                : "trade order " + request.getOrderId() + " is unpaid");
        return response;
    }

    /** Nothing is ever paid, so there is nothing to refund. */
    public TradeOrderRefundResponse refundTradeOrder(TradeOrderRefundRequest request) {
        TradeOrderRefundDo tradeOrderRefund = new TradeOrderRefundDo();
        tradeOrderRefund.setRefundNo(request.getRefundNo());
        tradeOrderRefund.setRefundResult(RefundResultEnum.REFUND_FAILURE.getResult());

        TradeOrderRefundResponse response = new TradeOrderRefundResponse();
        response.setTradeOrderRefund(tradeOrderRefund);
        fail(response, "trade order " + request.getOrderId() + " is unpaid; nothing to refund");
        return response;
    }

    /** Loads the account for (userType, userId); its balance is always zero. */
    public InnerAccountLoadResponse loadInnerAccount(InnerAccountLoadRequest request) {
        InnerAccountDo stored = innerAccounts.get(accountKey(request.getUserType(), request.getUserId()));

        InnerAccountDo innerAccount = new InnerAccountDo();
        innerAccount.setUserType(request.getUserType());
        innerAccount.setUserId(request.getUserId());
        if (stored != null) {
            innerAccount.setAccountId(stored.getAccountId());
            innerAccount.setUserName(stored.getUserName());
        }
        innerAccount.setAccountBalance(0D);

        InnerAccountLoadResponse response = new InnerAccountLoadResponse();
        response.setResult(ResponseResultEnum.SUCCESS.getResult());
        response.setInnerAccount(innerAccount);
        return response;
    }

    public InnerAccountCreateResponse createInnerAccount(InnerAccountCreateRequest request) {
        InnerAccountDo innerAccount = new InnerAccountDo();
        innerAccount.setAccountId(newId());
        innerAccount.setUserType(request.getUserType());
        innerAccount.setUserId(request.getUserId());
        innerAccount.setUserName(request.getUserName());
        innerAccount.setAccountBalance(0D);
        innerAccounts.put(accountKey(request.getUserType(), request.getUserId()), innerAccount);

        InnerAccountCreateResponse response = new InnerAccountCreateResponse();
        response.setResult(ResponseResultEnum.SUCCESS.getResult());
        response.setInnerAccount(innerAccount);
        return response;
    }

    private static void fail(BaseResponse response, String failureMsg) {
        response.setResult(ResponseResultEnum.FAILURE.getResult());
        response.setFailureCode(UNPAID);
        response.setFailureMsg(failureMsg);
    }

    private static String accountKey(String userType, String userId) {
        return userType + ":" + userId;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
