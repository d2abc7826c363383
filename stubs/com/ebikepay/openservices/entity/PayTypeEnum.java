// Stand-in for the payment service (not the real library); written only from how this project calls it.
package com.ebikepay.openservices.entity;

public enum PayTypeEnum {

    INNERACCT("INNERACCT");

    private final String code;

    PayTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
