/*
 * Handles the card-balance operation without adding behavior of its own. The constructor hands the
 * operation name, client, DAO and a true flag to MqttMessageHandlerImpl. Both the up and down
 * message paths delegate straight to that base class.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.MsgHandleResponse;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * 查询金额
 */
public class CardBalanceHandlerImpl extends MqttMessageHandlerImpl implements MqttMessageHandler {

    public CardBalanceHandlerImpl(MqttClient mqttClient, MqttMsgLogDao mqttMsgLogDao) {
        // "cardBalance" is the same key the factory uses to create this class; the base class
        // defines what the final true flag means.
        super("cardBalance", mqttClient, mqttMsgLogDao, true);
    }

    @Override
    public MsgHandleResponse handleUpMessage(ChargeDeviceProps chargeDeviceProps, MqttMessage
            mqttMessage) {
        return super.handleUpMessage(chargeDeviceProps, mqttMessage);
    }

    /**
     * Both overrides only call super, which gives card-balance-specific handling a place to go
     * without changing the shared base logic.
     */
    @Override
    protected MsgHandleResponse handleDownMessage(ChargeDeviceProps chargeDeviceProps) {
        return super.handleDownMessage(chargeDeviceProps);
    }
}
