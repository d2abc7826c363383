/*
 * Answers a "synctime" message with a reply built from the device's properties by
 * makeupSynctimeDownMsg and sent through respondDownMessage. The charge service test reads that
 * reply as "synctime#" followed by epoch seconds, within a minute of its own clock.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.MsgHandleResponse;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;

import org.eclipse.paho.client.mqttv3.MqttClient;

/**
 * 时间同步：回复当前时间
 */
public class SynctimeHandlerImpl extends MqttMessageHandlerImpl implements MqttMessageHandler {

    public SynctimeHandlerImpl(MqttClient mqttClient, MqttMsgLogDao mqttMsgLogDao) {
        super("synctime", mqttClient, mqttMsgLogDao, true);
    }

    @Override
    protected MsgHandleResponse handleDownMessage(ChargeDeviceProps chargeDeviceProps) {
        return respondDownMessage(chargeDeviceProps, makeupSynctimeDownMsg(chargeDeviceProps));
    }
}
