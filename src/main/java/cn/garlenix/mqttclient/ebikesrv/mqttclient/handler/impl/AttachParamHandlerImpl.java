/*
 * Handles the "attachParam" message type and overrides only the down-message step: it builds the
 * outgoing message from the device properties with makeupAttachParamDownMsg and passes it, with
 * those same properties, to respondDownMessage.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.MsgHandleResponse;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;

import org.eclipse.paho.client.mqttv3.MqttClient;

/**
 * 附加参数查询：回复设备的附加参数
 */
public class AttachParamHandlerImpl extends MqttMessageHandlerImpl implements MqttMessageHandler {

    public AttachParamHandlerImpl(MqttClient mqttClient, MqttMsgLogDao mqttMsgLogDao) {
        super("attachParam", mqttClient, mqttMsgLogDao, true);
    }

    @Override
    protected MsgHandleResponse handleDownMessage(ChargeDeviceProps chargeDeviceProps) {
        // The response is whatever respondDownMessage returns.
        return respondDownMessage(chargeDeviceProps, makeupAttachParamDownMsg(chargeDeviceProps));
    }
}
