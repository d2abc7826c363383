/*
 * Registers the "mqttaddr" message type with the shared handler base, passing it the broker
 * client, the message log DAO and a true flag, and overrides none of its steps.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;

import org.eclipse.paho.client.mqttv3.MqttClient;

/**
 * MQTT地址上报，按基础处理，不回复
 */
public class MqttaddrHandlerImpl extends MqttMessageHandlerImpl implements MqttMessageHandler {

    public MqttaddrHandlerImpl(MqttClient mqttClient, MqttMsgLogDao mqttMsgLogDao) {
        super("mqttaddr", mqttClient, mqttMsgLogDao, true);
    }
}
