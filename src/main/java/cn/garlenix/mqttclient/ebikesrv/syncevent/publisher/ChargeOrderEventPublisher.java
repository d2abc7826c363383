/*
 * Declares how charge-related events get published, either from a loose key-value parameter map or
 * from a title paired with a ChargeRecord.
 */
package cn.garlenix.mqttclient.ebikesrv.syncevent.publisher;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeRecord;

import java.util.Map;

public interface ChargeOrderEventPublisher {

    public void publishEvent(Map<String, Object> param);

    public void publishEventYz(Map<String, Object> param);

    public void publishEvent(String title, ChargeRecord chargeRecord);
}
