// Stand-in for the payment service (not the real library); written only from how this project calls it.
package com.ebikepay.openservices.entity;

public enum OrderTypeEnum {

    TRADE("TRADE");

    private final String code;

    OrderTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
