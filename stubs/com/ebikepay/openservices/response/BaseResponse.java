// Stand-in for the payment service (not the real library); written only from how this project calls it.
package com.ebikepay.openservices.response;

import com.ebikepay.openservices.entity.ResponseResultEnum;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BaseResponse {

    private String result;

    private String failureCode;

    private String failureMsg;

    public boolean isSuccess() {
        return ResponseResultEnum.SUCCESS.getResult().equals(result);
    }
}
