/*
 * Registers "version" with the shared handler base and overrides none of its steps. The charge
 * service test expects a version message to appear in the message log with direction up.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;

import org.eclipse.paho.client.mqttv3.MqttClient;

/**
 * 版本上报，按基础处理，不回复
 */
public class VersionHandlerImpl extends MqttMessageHandlerImpl implements MqttMessageHandler {

    public VersionHandlerImpl(MqttClient mqttClient, MqttMsgLogDao mqttMsgLogDao) {
        super("version", mqttClient, mqttMsgLogDao, true);
    }
}
