/*
 * Handles the "event" message type and adds nothing to its base class beyond that type name.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;

import org.eclipse.paho.client.mqttv3.MqttClient;

/**
 * 事件上报，按基础处理，不回复
 */
public class EventHandlerImpl extends MqttMessageHandlerImpl implements MqttMessageHandler {

    /**
     * Passes "event" as the type name, with the same flag as the other handlers.
     */
    public EventHandlerImpl(MqttClient mqttClient, MqttMsgLogDao mqttMsgLogDao) {
        super("event", mqttClient, mqttMsgLogDao, true);
    }
}
