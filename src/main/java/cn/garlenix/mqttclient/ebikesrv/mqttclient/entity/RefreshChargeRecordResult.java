/*
 * Pairs a resend flag with a charge-record value map; the generated constructor takes them in
 * field order, flag first.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.entity;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 刷新充电记录的结果：是否需要重发参数，以及刷新后的充电记录
 */
@Data
@AllArgsConstructor
public class RefreshChargeRecordResult implements Serializable {
    private boolean resendParamFlag;
    private Map<String, Object> chargeRecordValueMap;
}
