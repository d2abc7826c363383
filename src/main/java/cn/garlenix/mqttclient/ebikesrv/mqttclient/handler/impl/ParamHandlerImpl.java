/*
 * Answers a "param" message by building the down message from the device's properties with
 * makeupParamDownMsg and sending it back through respondDownMessage. Receiving and logging stay
 * with the base handler. For its default test device, the charge service test expects the reply
 * "param#600#2500#1000#5#0,0#0,0".
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.MsgHandleResponse;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;

import org.eclipse.paho.client.mqttv3.MqttClient;

/**
 * 参数查询：回复设备的参数及各插座的剩余电量、剩余时间
 */
public class ParamHandlerImpl extends MqttMessageHandlerImpl implements MqttMessageHandler {

    public ParamHandlerImpl(MqttClient mqttClient, MqttMsgLogDao mqttMsgLogDao) {
        super("param", mqttClient, mqttMsgLogDao, true);
    }

    @Override
    protected MsgHandleResponse handleDownMessage(ChargeDeviceProps chargeDeviceProps) {
        return respondDownMessage(chargeDeviceProps, makeupParamDownMsg(chargeDeviceProps));
    }
}
