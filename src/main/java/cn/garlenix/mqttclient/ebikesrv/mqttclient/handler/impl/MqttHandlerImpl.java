/*
 * Handles the "mqtt" message type and adds nothing to its base class beyond that type name.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;

import org.eclipse.paho.client.mqttv3.MqttClient;

/**
 * MQTT连接上报，按基础处理，不回复
 */
public class MqttHandlerImpl extends MqttMessageHandlerImpl implements MqttMessageHandler {

    /**
     * Passes "mqtt" as the type name, with the same flag as the other handlers.
     */
    public MqttHandlerImpl(MqttClient mqttClient, MqttMsgLogDao mqttMsgLogDao) {
        super("mqtt", mqttClient, mqttMsgLogDao, true);
    }
}
