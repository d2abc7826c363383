/*
 * Registers the "upgrade" message type with the shared handler base, passing the broker client,
 * the message log DAO and a true flag, and overrides none of its steps.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;

import org.eclipse.paho.client.mqttv3.MqttClient;

/**
 * 升级结果上报，按基础处理，不回复
 */
public class UpgradeHandlerImpl extends MqttMessageHandlerImpl implements MqttMessageHandler {

    public UpgradeHandlerImpl(MqttClient mqttClient, MqttMsgLogDao mqttMsgLogDao) {
        super("upgrade", mqttClient, mqttMsgLogDao, true);
    }
}
