/*
 * Keeps one MQTT connection to the broker named by the profile and sends each event map as JSON at
 * QoS 1, without the retain flag. The constructor builds the client, fills in the options and
 * connects. If that first connect fails, a background retry loop takes over, and until it succeeds
 * events are only logged. The two map overloads differ only in their topic.
 */
package cn.garlenix.mqttclient.ebikesrv.syncevent.publisher.impl;

import cn.garlenix.mqttclient.ebikesrv.common.utils.JsonConvertUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeRecord;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.service.EBikeChargeProfile;
import cn.garlenix.mqttclient.ebikesrv.syncevent.publisher.ChargeOrderEventPublisher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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

	/**
	 * Level 1 asks the broker to deliver each event at least once, so a subscriber may see the
	 * same event twice.
	 */
	private static final int QOS = 1;
	/**
	 * Milliseconds; setTimeToWait caps how long blocking client calls such as publish wait before
	 * they fail.
	 */
	private static final long WAITTIMEOUT = 3000L;
	/**
	 * Seconds, as read by TimeUnit.SECONDS, between a failed connect and the next attempt.
	 */
	private static final long RECONNECT_WAIT = 5L;

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final MqttClient mqttClient;
	private final MqttConnectOptions options = new MqttConnectOptions();
	private final String eventTopic;
	private final String eventYzTopic;

	public ChargeOrderEventPublisherImpl(EBikeChargeProfile eventProfile, String eventTopic, String eventYzTopic) throws MqttException {
		this.eventTopic = eventTopic;
		this.eventYzTopic = eventYzTopic;
		String serverURI = "tcp://" + eventProfile.getBrokerHostIp() + ":" + eventProfile.getBrokerHostPort();
		// Memory persistence keeps unacknowledged QoS 1 messages only for the life of this
		// process.
		this.mqttClient = new MqttClient(serverURI, eventProfile.getServerClientId(), new MemoryPersistence());

		options.setAutomaticReconnect(true);
		options.setUserName(eventProfile.getBrokerUsername());
		// A null password in the profile throws NullPointerException here, before any connect is
		// tried.
		options.setPassword(eventProfile.getBrokerPassword().toCharArray());
		mqttClient.setTimeToWait(WAITTIMEOUT);
		// Runs last so the options above are complete; the constructor returns normally even when
		// this first connect fails.
		connect();
	}

	/**
	 * Automatic reconnect only takes over after a first successful connect, so a failed first
	 * connect is tried again in the background; until then events are logged as not published.
	 */
	private void connect() {
		try {
			mqttClient.connect(options);
		} catch (MqttException e) {
			logger.error(e.getMessage(), e.fillInStackTrace());
			// Each failure starts a fresh thread that sleeps and then calls connect again, so the
			// chain repeats every five seconds until a connect succeeds.
			Thread retry = new Thread(() -> {
				try {
					TimeUnit.SECONDS.sleep(RECONNECT_WAIT);
					connect();
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
			});
			// A daemon thread does not keep the JVM alive, so a broker that never answers cannot
			// hold up shutdown.
			retry.setDaemon(true);
			retry.start();
		}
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
		// Disconnects only when connected, because Paho refuses to disconnect a client that is not
		// connected; close then frees the client in either case.
		if (mqttClient.isConnected()) {
			mqttClient.disconnect();
		}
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
