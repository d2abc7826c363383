/*
 * Contract for handlers of messages sent up by charging devices. Callers inject the device and
 * record caches, the debugging and work-order caches and the charge-order event publisher through
 * the setters. They then pass a device's properties and the raw MQTT message to handleUpMessage,
 * which returns the handling result.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.ChargeDeviceCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.ChargeRecordCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.FitconnDebuggingCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.OpsWorkOrderCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.MsgHandleResponse;
import cn.garlenix.mqttclient.ebikesrv.syncevent.publisher.ChargeOrderEventPublisher;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * 设备消息处理器
 */
public interface MqttMessageHandler {

    /**
     * The setters are the only way this interface supplies shared state to a handler, and it does
     * not say which of them a given handler actually uses.
     */
    void setChargeDeviceCache(ChargeDeviceCache chargeDeviceCache);

    void setChargeRecordCache(ChargeRecordCache chargeRecordCache);

    void setFitconnDebuggingCache(FitconnDebuggingCache fitconnDebuggingCache);

    void setOpsWorkOrderCache(OpsWorkOrderCache opsWorkOrderCache);

    void setChargeOrderEventPublisher(ChargeOrderEventPublisher chargeOrderEventPublisher);

    /**
     * 处理设备发过来的消息
     */
    MsgHandleResponse handleUpMessage(ChargeDeviceProps chargeDeviceProps, MqttMessage mqttMessage);
}
