// Stand-in for the payment service (not the real library); written only from how this project calls it.
package com.ebikepay.openservices.entity;

public enum RefundResultEnum {

    REFUND_NOTIFY_WAITING("REFUND_NOTIFY_WAITING"),
    REFUND_SUCCESS("REFUND_SUCCESS"),
    REFUND_FAILURE("REFUND_FAILURE");

    private final String result;

    RefundResultEnum(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
