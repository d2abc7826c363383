/*
 * Writes MQTT message logs into one of two tables with the same columns, the normal log or the
 * testing log. Callers either pass a ready MqttMsgLog or pass the topic, message and message
 * attributes, which newMqttMsgLog turns into one first. Both paths end in the private insert that
 * takes the table name.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.impl;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.MqttMsgLog;

import java.util.Date;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * MQTT消息日志【ebike_mqtt_msg_log, ebike_testing_mqtt_msg_log】Dao
 */
public class MqttMsgLogDaoImpl implements MqttMsgLogDao {

	private final JdbcTemplate ebikeJdbcTemplate;

	public MqttMsgLogDaoImpl(JdbcTemplate ebikeJdbcTemplate) {
		this.ebikeJdbcTemplate = ebikeJdbcTemplate;
	}

	@Override
	public void insertMqttMsgLog(MqttMsgLog mqttMsgLog) {
		// Same insert as the testing variant, differing only in the table name.
		insertMqttMsgLog("ebike_mqtt_msg_log", mqttMsgLog);
	}

	/**
	 * Callers pass the device id, the operation type, "up" or "down" and "request" or
	 * "response" in the last four places.
	 */
	@Override
	public void insertMqttMsgLog(String topic, MqttMessage message, String deviceId, String opType, String direction, String msgKind) {
		// Builds the log entry, stamped now, then writes it to the normal table.
		insertMqttMsgLog(newMqttMsgLog(topic, message, deviceId, opType, direction, msgKind));
	}

	@Override
	public void insertTestingMqttMsgLog(MqttMsgLog mqttMsgLog) {
		insertMqttMsgLog("ebike_testing_mqtt_msg_log", mqttMsgLog);
	}

	@Override
	public void insertTestingMqttMsgLog(String topic, MqttMessage message, String deviceId, String opType, String direction, String msgKind) {
		insertTestingMqttMsgLog(newMqttMsgLog(topic, message, deviceId, opType, direction, msgKind));
	}

	private MqttMsgLog newMqttMsgLog(String topic, MqttMessage message, String deviceId, String opType, String direction, String msgKind) {
		MqttMsgLog mqttMsgLog = new MqttMsgLog();
		mqttMsgLog.setTopic(topic);
		// A null message still gives a row, with msgId, msgContent and qos left null.
		if (message != null) {
			mqttMsgLog.setMsgId(message.getId());
			// new String(byte[]) decodes with the JVM's default charset, so non-ASCII payloads are
			// stored as that charset reads them.
			mqttMsgLog.setMsgContent(new String(message.getPayload()));
			mqttMsgLog.setQos(message.getQos());
		}
		mqttMsgLog.setDeviceId(deviceId);
		mqttMsgLog.setOpType(opType);
		mqttMsgLog.setDirection(direction);
		mqttMsgLog.setMsgKind(msgKind);
		mqttMsgLog.setCreateTime(new Date());
		return mqttMsgLog;
	}

	private void insertMqttMsgLog(String tableName, MqttMsgLog mqttMsgLog) {
		// The table name is spliced into the SQL text; only the two table names above reach it.
		String sql = "INSERT INTO ebike." + tableName + "(topic, msgId, msgContent, qos, deviceId, opType, direction, msgKind, createTime) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) ";
		// A MqttMsgLog passed in without createTime gets the current time instead of a NULL
		// column.
		ebikeJdbcTemplate.update(sql, mqttMsgLog.getTopic(), mqttMsgLog.getMsgId(), mqttMsgLog.getMsgContent(), mqttMsgLog.getQos(),
				mqttMsgLog.getDeviceId(), mqttMsgLog.getOpType(), mqttMsgLog.getDirection(), mqttMsgLog.getMsgKind(),
				mqttMsgLog.getCreateTime() != null ? mqttMsgLog.getCreateTime() : new Date());
	}
}
