/*
 * Declares inserts of MQTT message log rows. Each row is given either as a ready MqttMsgLog or as
 * a Paho MqttMessage with its topic, device id, op type, direction and kind. Testing variants
 * mirror both forms.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.MqttMsgLog;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * MQTT消息入库
 *
 */
public interface MqttMsgLogDao {

	public void insertMqttMsgLog(MqttMsgLog mqttMsgLog);

	public void insertMqttMsgLog(String topic, MqttMessage message, String deviceId, String opType, String direction, String msgKind);

	public void insertTestingMqttMsgLog(MqttMsgLog mqttMsgLog);

	public void insertTestingMqttMsgLog(String topic, MqttMessage message, String deviceId, String opType, String direction, String msgKind);

}
