package cn.garlenix.mqttclient.ebikesrv.syncevent.publisher.impl;

import cn.garlenix.mqttclient.ebikesrv.common.utils.JsonConvertUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeRecord;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.service.EBikeChargeProfile;
import cn.garlenix.mqttclient.ebikesrv.syncevent.publisher.ChargeOrderEventPublisher;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes charge order events as JSON to the broker of the given profile: publishEvent to
 * eventTopic, publishEventYz to eventYzTopic. A title event is {"title": ..., "chargeRecord": ...}.
 */
public class ChargeOrderEventPublisherImpl implements ChargeOrderEventPublisher {

	private static final int QOS = 1;
	private static final long WAITTIMEOUT = 3000L;

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final MqttClient mqttClient;
	private final String eventTopic;
	private final String eventYzTopic;

	public ChargeOrderEventPublisherImpl(EBikeChargeProfile eventProfile, String eventTopic, String eventYzTopic) throws MqttException {
		this.eventTopic = eventTopic;
		this.eventYzTopic = eventYzTopic;
		String serverURI = "tcp://" + eventProfile.getBrokerHostIp() + ":" + eventProfile.getBrokerHostPort();
		this.mqttClient = new MqttClient(serverURI, eventProfile.getServerClientId(), new MemoryPersistence());

		MqttConnectOptions options = new MqttConnectOptions();
		options.setAutomaticReconnect(true);
		options.setUserName(eventProfile.getBrokerUsername());
		options.setPassword(eventProfile.getBrokerPassword().toCharArray());
		mqttClient.connect(options);
		mqttClient.setTimeToWait(WAITTIMEOUT);
	}

	@Override
	public void publishEvent(Map<String, Object> param) {
		publish(eventTopic, param);
	}

	@Override
	public void publishEventYz(Map<String, Object> param) {
		publish(eventYzTopic, param);
	}

	@Override
	public void publishEvent(String title, ChargeRecord chargeRecord) {
		Map<String, Object> param = new HashMap<>();
		param.put("title", title);
		param.put("chargeRecord", chargeRecord);
		publish(eventTopic, param);
	}

	@PreDestroy
	public void destroy() throws MqttException {
		mqttClient.disconnect();
		mqttClient.close();
	}

	/**
	 * A failed publish is logged, so the caller's work goes on.
	 */
	private void publish(String topic, Map<String, Object> param) {
		String json = JsonConvertUtils.convertToString(param);
		if (logger.isDebugEnabled()) {
			logger.debug(" publish event [ " + topic + " ] : " + json);
		}
		try {
			mqttClient.publish(topic, json.getBytes(), QOS, false);
		} catch (MqttException e) {
			logger.error(e.getMessage(), e.fillInStackTrace());
		}
	}
}
