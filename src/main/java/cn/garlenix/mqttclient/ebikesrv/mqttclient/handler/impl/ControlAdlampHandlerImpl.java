/*
 * Handles the "controlAdlamp" message type and adds nothing to its base class beyond that type
 * name.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;

import org.eclipse.paho.client.mqttv3.MqttClient;

/**
 * 广告灯控制应答，按基础处理，不回复
 */
public class ControlAdlampHandlerImpl extends MqttMessageHandlerImpl implements MqttMessageHandler {

    /**
     * Same arguments and flag as the other plain handlers; only the type name differs.
     */
    public ControlAdlampHandlerImpl(MqttClient mqttClient, MqttMsgLogDao mqttMsgLogDao) {
        super("controlAdlamp", mqttClient, mqttMsgLogDao, true);
    }
}
