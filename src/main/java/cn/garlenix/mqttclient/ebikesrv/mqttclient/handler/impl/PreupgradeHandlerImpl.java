/*
 * Registers the "preupgrade" message type with the shared handler base, passing the broker client,
 * the message log DAO and a true flag, and overrides none of its steps.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;

import org.eclipse.paho.client.mqttv3.MqttClient;

/**
 * 升级准备上报，按基础处理，不回复
 */
public class PreupgradeHandlerImpl extends MqttMessageHandlerImpl implements MqttMessageHandler {

    public PreupgradeHandlerImpl(MqttClient mqttClient, MqttMsgLogDao mqttMsgLogDao) {
        super("preupgrade", mqttClient, mqttMsgLogDao, true);
    }
}
