/*
 * Extends the payment service so chosen calls succeed. Each override calls the parent first and
 * then, only for matching ids, overwrites the response with a success or a balance of 100.
 * createTradeOrder records which orders count as paid, so payTradeOrder succeeds only for orders
 * created through this instance. refundTradeOrder also accepts any order id that itself starts
 * with "PAID", as the settlement tests insert them directly. The two maps let tests in the same
 * package see which orders were created and refunded.
 */
package cn.garlenix.mqttclient.ebikesrv;

import com.ebikepay.openservices.entity.PayResultEnum;
import com.ebikepay.openservices.entity.RefundResultEnum;
import com.ebikepay.openservices.entity.ResponseResultEnum;
import com.ebikepay.openservices.entity.TradeOrderPayDo;
import com.ebikepay.openservices.entity.TradeOrderRefundDo;
import com.ebikepay.openservices.request.InnerAccountLoadRequest;
import com.ebikepay.openservices.request.TradeOrderCreateRequest;
import com.ebikepay.openservices.request.TradeOrderPayRequest;
import com.ebikepay.openservices.request.TradeOrderRefundRequest;
import com.ebikepay.openservices.response.InnerAccountLoadResponse;
import com.ebikepay.openservices.response.TradeOrderCreateResponse;
import com.ebikepay.openservices.response.TradeOrderPayResponse;
import com.ebikepay.openservices.response.TradeOrderRefundResponse;
import com.ebikepay.openservices.service.TradeOrderService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test payment service: answers paid for what the tests mark with "PAID" (cards, users, charge
 * records, trade order ids) and is the unpaid stand-in for everything else.
 */
public class PaidTradeOrderService extends TradeOrderService {

    /**
     * Filled by createTradeOrder and read by payTradeOrder and refundTradeOrder. It is a
     * synchronized set so concurrent calls can add and check ids.
     */
    private final Set<String> paidOrderIds = Collections.synchronizedSet(new HashSet<>());

    /** The order created for each counter user (card), and the orders refunded. */
    final Map<String, String> orderIdByCounterUser = new ConcurrentHashMap<>();
    final Set<String> refundedOrderIds = Collections.synchronizedSet(new HashSet<>());

    static boolean isPaid(String id) {
        // Null gives false. The check is a case-sensitive prefix test: "PAID12" and "PAID-PAID12"
        // match, but "UNPAID-x" does not.
        return id != null && id.startsWith("PAID");
    }

    @Override
    public InnerAccountLoadResponse loadInnerAccount(InnerAccountLoadRequest request) {
        // The parent's response is returned as is, except that a matching user's balance is set to
        // 100.
        InnerAccountLoadResponse response = super.loadInnerAccount(request);
        if (isPaid(request.getUserId())) {
            response.getInnerAccount().setAccountBalance(100D);
        }
        return response;
    }

    @Override
    public TradeOrderCreateResponse createTradeOrder(TradeOrderCreateRequest request) {
        TradeOrderCreateResponse response = super.createTradeOrder(request);
        if (request.getCounterUserId() != null) {
            // A later order for the same counter user replaces the earlier entry.
            orderIdByCounterUser.put(request.getCounterUserId(), response.getTradeOrder().getOrderId());
        }
        // Either the counter user or the business id starting with "PAID" is enough to mark the
        // order paid.
        if (isPaid(request.getCounterUserId()) || isPaid(request.getBusinessId())) {
            paidOrderIds.add(response.getTradeOrder().getOrderId());
        }
        return response;
    }

    @Override
    public TradeOrderPayResponse payTradeOrder(TradeOrderPayRequest request) {
        TradeOrderPayResponse response = super.payTradeOrder(request);
        // Only orders recorded at creation pass here; an order id that merely starts with "PAID"
        // does not.
        if (paidOrderIds.contains(request.getOrderId())) {
            response.setResult(ResponseResultEnum.SUCCESS.getResult());
            TradeOrderPayDo pay = new TradeOrderPayDo();
            pay.setOrderId(request.getOrderId());
            pay.setPayResult(PayResultEnum.PAY_SUCCESS.getResult());
            response.setTradeOrderPay(pay);
        }
        return response;
    }

    @Override
    public TradeOrderRefundResponse refundTradeOrder(TradeOrderRefundRequest request) {
        TradeOrderRefundResponse response = super.refundTradeOrder(request);
        // Either check is enough. The refund number is echoed back and the order id is recorded in
        // refundedOrderIds.
        if (isPaid(request.getOrderId()) || paidOrderIds.contains(request.getOrderId())) {
            response.setResult(ResponseResultEnum.SUCCESS.getResult());
            TradeOrderRefundDo refund = new TradeOrderRefundDo();
            refund.setRefundNo(request.getRefundNo());
            refund.setRefundResult(RefundResultEnum.REFUND_SUCCESS.getResult());
            response.setTradeOrderRefund(refund);
            refundedOrderIds.add(request.getOrderId());
        }
        return response;
    }
}
