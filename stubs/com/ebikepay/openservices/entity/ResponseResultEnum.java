// Stand-in for the payment service (not the real library); written only from how this project calls it.
package com.ebikepay.openservices.entity;

public enum ResponseResultEnum {

    SUCCESS("SUCCESS"),
    FAILURE("FAILURE");

    private final String result;

    ResponseResultEnum(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
