/*
 * Wraps one Paho MQTT client that links charging devices and the server. The constructor connects
 * and subscribes. publish2device sends downlink commands with a factory-specific suffix and topic,
 * then logs them and marks the plug in use on the shared pool. Uplink messages arrive through
 * PushCallback and are split on '#' into device id and operation type. The device is then marked
 * operating in the cache and the message is handed to a handler from MqttMessageHandlerFactory.
 * Callers use finishChargeRecord and finishFitconnDebugging to close records and reset plug status
 * from the device's operating status.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.service.impl;

import cn.garlenix.mqttclient.ebikesrv.common.utils.JsonConvertUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.MapUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.ChargeDeviceCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.ChargeRecordCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.FitconnDebuggingCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.OpsWorkOrderCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.constant.AssetStatus;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.constant.ChargeOpenFlag;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargePlugProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.MsgHandleResponse;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandlerFactory;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.service.EBikeChargeProfile;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.service.EBikeChargeService;
import cn.garlenix.mqttclient.ebikesrv.syncevent.publisher.ChargeOrderEventPublisher;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EBikeChargeServiceImpl implements EBikeChargeService {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Runs the asynchronous work: message logging, cache updates and reconnect retries. The
	 * LinkedBlockingDeque has no bound, so ThreadPoolExecutor queues tasks beyond the 30 core
	 * threads instead of adding threads toward 300.
	 */
	private final ThreadPoolExecutor pool = new ThreadPoolExecutor(
			/*corePoolSize    */ 30,
			/*maximumPoolSize */ 300,
			/*keepAliveTime   */ 90,
			/*TimeUnit        */ TimeUnit.SECONDS,
			/*workQueue       */ new LinkedBlockingDeque<>()
	);

	/**
	 * QoS 1 is used both for downlink publishes and for every subscribed topic.
	 */
	private static final int			QOS				= 1;
	private static final boolean		RETAINED		= false;
	/**
	 * Milliseconds; used as the publish wait and as the client's default time-to-wait.
	 */
	private static final long			WAITTIMEOUT		= 3000L;
	/**
	 * Seconds to sleep before retrying a failed connect.
	 */
	private static final long			RECONNECT_WAIT	= 5L;

	private final EBikeChargeProfile	ebikeChargeProfile;
	private final MqttClient			mqttClient;
	/**
	 * Field-injected by name after the constructor has returned, so none of these resources is set
	 * yet while connectBroker runs inside the constructor.
	 */
	@Resource(name = "mqttMsgLogDao")
	private MqttMsgLogDao mqttMsgLogDao;
	@Resource(name = "chargeDeviceCache")
	private ChargeDeviceCache chargeDeviceCache;
	@Resource(name = "chargeRecordCache")
	private ChargeRecordCache chargeRecordCache;
	@Resource(name = "fitconnDebuggingCache")
	private FitconnDebuggingCache fitconnDebuggingCache;
	@Resource(name = "opsWorkOrderCache")
	private OpsWorkOrderCache opsWorkOrderCache;
	@Resource(name = "chargeOrderEventPublisher")
	private ChargeOrderEventPublisher chargeOrderEventPublisher;

	public EBikeChargeServiceImpl(
			EBikeChargeProfile ebikeChargeProfile
	)
			throws MqttException {

		this.ebikeChargeProfile = ebikeChargeProfile;
		String serverURI = "tcp://" + ebikeChargeProfile.getBrokerHostIp() + ":" + ebikeChargeProfile.getBrokerHostPort();
		String clientId = ebikeChargeProfile.getServerClientId();
		this.mqttClient = new MqttClient(serverURI, clientId, new MemoryPersistence());

		// connectBroker catches MqttException itself, so the constructor's throws clause only
		// covers creating the MqttClient.
		connectBroker();
	}

	@Override
	public boolean publish2device(String deviceId, byte[] payload, String type) {
		if (logger.isDebugEnabled()) {
			logger.debug(" >>>>>> start publish2device >>>>>> ");
			logger.debug(" [ deviceId : " + deviceId + ", message : " + new String(payload) + ", type : " + type + " ] ");
		}
		try {
			// An empty suffix leaves the payload unchanged for devices not in the cache or of
			// other factories.
			String end = "";
            // 根据厂家填充消息的结尾
            if (chargeDeviceCache.get(deviceId) != null
                    && StringUtils.equals("hzchaoxiang", chargeDeviceCache.get(deviceId).getFactory())) {
				end = "#";
            } else if (chargeDeviceCache.get(deviceId) != null
                    && StringUtils.equals("silan", chargeDeviceCache.get(deviceId).getFactory())) {
                /*
                 * 填充当前时间，格式：10 位秒级时间戳
                 * 时区：东八区
				 */
                end = "#"
                        + String.format("%010d", new DateTime(DateTimeZone.forID("Etc/GMT-8")).getMillis() / 1000L);
			}
			// 在消息内容后追加结尾
			byte[] payloadExtend = new byte[payload.length+end.getBytes().length];
			// Sizes come from getBytes() in the default charset. For example, a 10-byte payload
			// plus the suffix "#" gives an 11-byte array with '#' at index 10.
			System.arraycopy(payload, 0, payloadExtend, 0, payload.length);
			if (end.getBytes().length > 0) {
                System.arraycopy(end.getBytes(), 0, payloadExtend, payload.length, end.getBytes().length);
            }
			// Kept as a String so the asynchronous task can split it to find the plug id.
			final String messageFinal = new String(payloadExtend);

			// 部分厂家的设备主题需要拼写成：$client/DeviceId
            MqttTopic mqttTopicDevice = mqttClient.getTopic(chargeDeviceCache.get(deviceId) != null
							&& StringUtils.equals("hzchaoxiang", chargeDeviceCache.get(deviceId).getFactory())
					? "$client/" + deviceId
					: deviceId);

			// Publishes the extended bytes, with the suffix included, not the caller's original
			// payload.
			final MqttMessage mm = new MqttMessage(payloadExtend);
			mm.setQos(QOS);
			mm.setRetained(RETAINED);
			MqttDeliveryToken token = mqttTopicDevice.publish(mm);
			token.waitForCompletion(WAITTIMEOUT);
			if (token.isComplete()) {
				if (logger.isDebugEnabled()) {
					logger.debug(" >>>>>> mm         : " + new String(mm.getPayload()) + " >>>>>> ");
					logger.debug(" >>>>>> completion : " + token.isComplete() + " >>>>>> ");
				}
				// A Thread object is passed to the pool only as a Runnable. Its run() executes on
				// a pool worker and the thread itself is never started.
				Thread thread = new Thread(() -> {
					// Logs every completed downlink, whatever its type, as direction "down".
					mqttMsgLogDao.insertMqttMsgLog(mqttTopicDevice.getName(), mm, deviceId, type, "down", "request");

					// Only these four command types mark a plug busy; other types are logged only.
					if (StringUtils.equals("start", type)
							|| StringUtils.equals("cardCharge", type)
							|| StringUtils.equals("cardCharge2", type)
							|| StringUtils.equals("coinCharge", type)
					) {

						String plugId = null;
						if (StringUtils.isNotBlank(messageFinal)) {
							// start and coinCharge carry the plug in field 1, cardCharge and cardCharge2 in field 3
							String[] msgArray = messageFinal.split("#");
							// For example, with type "start" and message "D1#3#60", msgArray is
							// [D1, 3, 60] and plugId is "3". A message with fewer fields leaves
							// plugId null, so no plug status is set.
							if (msgArray.length >= 2 && StringUtils.equalsAny(type, "start", "coinCharge")) {
								plugId = msgArray[1];
							}
							if (msgArray.length >= 4 && StringUtils.equalsAny(type, "cardCharge", "cardCharge2")) {
								plugId = msgArray[3];
							}
						}
						if (StringUtils.isNotBlank(deviceId) && StringUtils.isNotBlank(plugId)) {
							// Sets the plug status to "1" in the cache before the device entry is
							// reloaded.
							chargeDeviceCache.updatePlugStatus(deviceId, plugId, "1");
						}
						// Reloads the device entry even when no plug id could be parsed.
						ChargeDeviceProps cdp = chargeDeviceCache.reload(deviceId);
						if (logger.isDebugEnabled()) {
							logger.debug(" >>> 重新加载缓存 >>> ");
							logger.debug(" ChargeDeviceProps : " + (cdp != null ? cdp.toString() : null));
						}
					}
				});

				pool.execute(thread);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(" <<<<<<< end publish2device <<<<<<< ");
			}
			// When waitForCompletion returns without an exception, this reflects the token's state
			// at that moment.
			return token.isComplete();
		}
		catch (MqttException e) {
			logger.error(e.getMessage(), e.fillInStackTrace());
			if (logger.isDebugEnabled()) {
				logger.debug(" <<<<<<< end publish2device <<<<<<< ");
			}
			// Publish failures are logged and reported as false; nothing is retried.
			return false;
		}
	}

	@Override
	public boolean publish2device(String deviceId, String message, String type) {
		return publish2device(deviceId, message.getBytes(), type);
	}

	@Override
	public void finishChargeRecord(String deviceId, String plugId, int openFlag, int reason) {
		Map<String, Object> valueMap = new HashMap<>();
		if (openFlag == ChargeOpenFlag.FLAG_WAITING) {
			valueMap.put("chargeOpenFlag", (reason >= 0) ? ChargeOpenFlag.FLAG_SUCCESS : reason);
			valueMap.put("chargeOpenTime", new Date());
			chargeRecordCache.updateChargeRecord(deviceId, plugId, valueMap);
		}
		Map<String, Object> finishValueMap = new HashMap<>();
		finishValueMap.put("finishReason", String.valueOf(reason));
		chargeRecordCache.finishChargeRecord(deviceId, plugId, finishValueMap);
		updatePlugStatusByOpStatus(deviceId, plugId);
	}

	@Override
	public void finishFitconnDebugging(String deviceId, String plugId) {
		Map<String, Object> valueMap = new HashMap<>();
		valueMap.put("debugFinishTime", new Date());
		fitconnDebuggingCache.finishFitconnDebuggingLog(deviceId, plugId, valueMap);
		updatePlugStatusByOpStatus(deviceId, plugId);
	}

	/**
	 * Sets plug status "0" only when the cached device has operating status "1". A device missing
	 * from the cache, or with any other status, gets "9".
	 */
	private void updatePlugStatusByOpStatus(String deviceId, String plugId) {
		// 按设备运营状态更新插座缓存状态
		ChargeDeviceProps cdp = chargeDeviceCache.get(deviceId);
        if (cdp != null && StringUtils.equals("1", cdp.getOpStatus())) {
			chargeDeviceCache.updatePlugStatus(deviceId, plugId, "0");
		} else {
			chargeDeviceCache.updatePlugStatus(deviceId, plugId, "9");
		}
	}

	private void connectBroker(){
		final MqttConnectOptions options = new MqttConnectOptions();
		// Automatic reconnect is enabled, and cleanSession false asks the broker to keep the
		// session and subscriptions between connections.
		options.setAutomaticReconnect(true);
		options.setCleanSession(false);
		options.setUserName(ebikeChargeProfile.getBrokerUsername());
		options.setPassword(ebikeChargeProfile.getBrokerPassword().toCharArray());
		options.setConnectionTimeout(10);
		options.setKeepAliveInterval(30);

		try {
			if (logger.isDebugEnabled()) {
				logger.debug(" >>>>>> connectBroker >>>>>> ");
			}
			// The callback is set first, so messages the broker delivers at once are not lost.
			mqttClient.setCallback(new PushCallback());
			mqttClient.connect(options);
			// Reads the topic list as comma-separated text, trimmed with empty items dropped; for
			// example "a, b,,c" becomes [a, b, c].
			String[] subTopics = Iterables.toArray(Splitter.on(',').trimResults().omitEmptyStrings().split(ebikeChargeProfile.getServerSubTopic()), String.class);
			// Each subscribed topic gets the same QoS, so with three topics qoss is [1, 1, 1].
			int[] qoss = new int[subTopics.length];
			Arrays.fill(qoss, QOS);
			if (logger.isDebugEnabled()) {
				logger.debug(" subTopics    : " + Arrays.toString(subTopics));
				logger.debug(" qoss         : " + Arrays.toString(qoss));
			}
			mqttClient.subscribe(subTopics, qoss);
			// Acknowledgements are sent by the client automatically once messageArrived returns,
			// which happens before the pooled work has run.
			mqttClient.setManualAcks(false);
			mqttClient.setTimeToWait(WAITTIMEOUT);
		}
		catch (MqttException e) {
			logger.error(e.getMessage(), e.fillInStackTrace());
			// Automatic reconnect only takes over after a first successful connect, so a failed
			// first connect is tried again.
			if (!mqttClient.isConnected()) {
				// Each failed attempt queues another attempt after RECONNECT_WAIT seconds, so the
				// attempts repeat until a connect succeeds.
				pool.execute(() -> {
					try {
						TimeUnit.SECONDS.sleep(RECONNECT_WAIT);
						connectBroker();
					} catch (InterruptedException ie) {
						// Restores the interrupt flag and stops this retry chain.
						Thread.currentThread().interrupt();
					}
				});
			}
		}
	}

	/**
	 * Inner class, so it shares the outer client, caches, DAO and pool. Its work runs on the pool
	 * so the Paho callback thread returns quickly.
	 */
	private class PushCallback implements MqttCallbackExtended {

		@Override
		public void connectComplete(boolean reconnect, String serverURI) {
			if (logger.isDebugEnabled()) {
				logger.debug(" >>>>>> [main service] start connectComplete >>>>>> ");
				logger.debug(" reconnect  : " + reconnect);
				logger.debug(" serverURI  : " + serverURI);
				logger.debug(" <<<<<<< [main service] end connectComplete <<<<<<< ");
			}
		}

        @Override
		public void connectionLost(Throwable throwable) {
			/*
			 * 与 broker 的连接断开时回调
			 */
			logger.warn(" >>>>>> [main service] start connectionLost >>>>>> ");
			// Logs the cause's message, reason code and nested cause; the automatic reconnect set
			// in connectBroker handles reconnecting.
			logger.error(" Connection lost with cause \"" + throwable.getMessage() + "\", " +
					"Reason code : " + ((MqttException) throwable).getReasonCode() + "\" " +
					"Cause : \"" + throwable.getCause() + "\"");
			logger.error(" error ", throwable);
			logger.warn(" <<<<<<< [main service] end connectionLost <<<<<<< ");
		}

		@Override
		public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
			if (logger.isDebugEnabled()) {
				logger.debug(" >>>>>> [main service] start messageArrived >>>>>> ");
				logger.debug(" topic            : " + topic);
				if (mqttMessage != null && mqttMessage.getPayload() != null) {
					logger.debug(" messageId        : " + mqttMessage.getId());
					logger.debug(" messageContent   : " + new String(mqttMessage.getPayload()));
					logger.debug(" qos              : " + mqttMessage.getQos());
					logger.debug(" retained         : " + mqttMessage.isRetained());
					logger.debug(" duplicate        : " + mqttMessage.isDuplicate());
				} else {
					logger.debug(" mqttMessage is null ");
				}
			}

			if (mqttMessage != null && mqttMessage.getPayload() != null) {
				Thread thread = new Thread(() -> {

					String receivedMsg = new String(mqttMessage.getPayload());

					if (StringUtils.isNotBlank(receivedMsg) && receivedMsg.length() > 0) {
						// Expects "deviceId#opType#..." after trimming; for example "D1#X#..."
						// gives deviceId D1 and opType X. Messages with one field are dropped
						// without logging.
						String[] rcvdMsgArray = receivedMsg.trim().split("#");
						if (rcvdMsgArray.length >= 2) {
							String deviceId = rcvdMsgArray[0].trim();
							String opType = rcvdMsgArray[1].trim();
							if (logger.isDebugEnabled()) {
								logger.debug(" deviceId : " + deviceId + " , opType : " + opType);
							}
							// Every well-formed uplink is logged as direction "up" before any
							// cache change.
							mqttMsgLogDao.insertMqttMsgLog(topic, mqttMessage, deviceId, opType, "up", "request");

							ChargeDeviceProps cdp = chargeDeviceCache.get(deviceId);
                            // A device that is unknown or has no plugs skips the status update and
                            // still reaches the handler, with a null cdp when unknown.
                            if (cdp != null && MapUtils.isNotEmpty(cdp.getPlugPropsMap())) {
                                String[] plugStatus = null;
                                // plugStatus stays null unless the operating status is "0", so
                                // updateOpStatus then receives no per-plug values.
                                if (StringUtils.equals("0", cdp.getOpStatus())) {
                                    // 运营状态为 0 时，按插座状态生成各插座的运营状态
									plugStatus = new String[cdp.getPlugPropsMap().size()];
									for (int i = 0; i < cdp.getPlugPropsMap().size(); i++) {
										// Looks plugs up by number from 1 to the map size, so a
										// gap in the numbering leaves that slot as "0". For
										// example, two plugs, where plug 1 has status U and plug 2
										// has op status 8, give ["1", "8"].
										ChargePlugProps cpp = cdp.getPlugPropsMap().get(i + 1);
										if (cpp != null && StringUtils.equals("8", cpp.getOpStatus())) {
                                            plugStatus[i] = "8";
                                        } else if (cpp != null && StringUtils.isNotBlank(cpp.getStatus())) {
                                            if (StringUtils.equals("F", cpp.getStatus())) {
                                                plugStatus[i] = "0";
                                            } else if (StringUtils.equals("U", cpp.getStatus())) {
                                                plugStatus[i] = "1";
                                            } else if (StringUtils.equals("R", cpp.getStatus())) {
                                                plugStatus[i] = "2";
                                            } else {
                                                plugStatus[i] = "0";
                                            }
                                        } else {
                                            plugStatus[i] = "0";
                                        }
                                    }
                                }
                                // Sets the device's operating status to "1" on every uplink from a
                                // known device that has plugs.
                                chargeDeviceCache.updateOpStatus(deviceId, "1", plugStatus);
                                // Compares against cdp as read before updateOpStatus ran.
                                if (StringUtils.equals(AssetStatus.STATUS_TOBERUN, cdp.getStatus())) {
									// 资产状态由 02 更新为 03
                                    chargeDeviceCache.updateDeviceAssetStatus(deviceId, AssetStatus.STATUS_RUNNING);
                                }
                            }

							//根据MQTT消息类型调用对应的业务处理实例
							MqttMessageHandler handler = MqttMessageHandlerFactory.getInstance(opType, mqttClient, mqttMsgLogDao);
							// Caches and the publisher are passed to the handler before
							// handleUpMessage, which receives the cdp read before this message's
							// updates.
							if (handler != null) {
								handler.setChargeDeviceCache(chargeDeviceCache);
								handler.setChargeRecordCache(chargeRecordCache);
                                handler.setFitconnDebuggingCache(fitconnDebuggingCache);
								handler.setOpsWorkOrderCache(opsWorkOrderCache);
								handler.setChargeOrderEventPublisher(chargeOrderEventPublisher);
								MsgHandleResponse res = handler.handleUpMessage(cdp, mqttMessage);
								if (logger.isDebugEnabled()) {
									logger.debug("ChargeDeviceProps : " + JsonConvertUtils.convertToString(cdp));
									logger.debug("MsgHandleResponse : " + JsonConvertUtils.convertToString(res));
								}
							} else {
								// Unknown operation types are logged with the raw message and
								// otherwise ignored.
								logger.error(" MqttMessageHandlerFactory getInstance is null. [ opType : " + opType + " ] ");
								logger.error(" receivedMsg : " + receivedMsg);
							}
						}
					}
				});

				pool.execute(thread);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(" <<<<<<< [main service] end messageArrived <<<<<<< ");
			}
		}


		/*
		 * QoS值为1，接收方回复的ack包全部完成，则回调此方法。是在另一个线程里调用的。
		 */
		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
			if (logger.isDebugEnabled()) {
				logger.debug(" >>>>>> [main service] start deliveryComplete >>>>>> ");
				logger.debug(" deliveryComplete : " + token.isComplete());

				logger.debug(" <<<<<<< [main service] end deliveryComplete <<<<<<< ");
			}
		}
	}
}
