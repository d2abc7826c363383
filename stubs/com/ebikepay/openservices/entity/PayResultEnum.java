// Stand-in for the payment service (not the real library); written only from how this project calls it.
package com.ebikepay.openservices.entity;

public enum PayResultEnum {

    PAY_SUCCESS("PAY_SUCCESS"),
    UNPAID("UNPAID");

    private final String result;

    PayResultEnum(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
