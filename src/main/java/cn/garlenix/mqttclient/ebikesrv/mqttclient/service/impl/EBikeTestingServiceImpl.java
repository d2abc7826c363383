/*
 * Connects to an MQTT broker as a test server, answers charging devices' "#"-separated messages
 * and records each exchange through two DAOs. The constructor builds the client from the profile
 * and calls connectBroker, which installs PushCallback, connects and subscribes. Each arriving
 * message is parsed on the shared pool: its first two segments give device id and operation, and
 * the handler updates device or plug rows and may reply through publish2device. publish2device
 * adds a factory-specific suffix, picks the topic, publishes with QoS 1 and logs the outgoing
 * message on the same pool once delivery completes.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.service.impl;

import cn.garlenix.mqttclient.ebikesrv.common.utils.JsonConvertUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.TestingDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProtocolEnum;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.TestingChargeDevice;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.TestingChargePlug;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.service.EBikeChargeProfile;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.service.EBikeTestingService;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Date;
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

/**
 * Callers need only the constructor; it leaves the client connected, or a reconnect pending,
 * before any publish. The two DAO fields are filled by injection after construction, so they are
 * null while the constructor runs.
 */
public class EBikeTestingServiceImpl implements EBikeTestingService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * QoS 1 is used both for subscriptions and for every published message, so delivery is at
     * least once and a device can see a reply twice.
     */
    private static final int QOS = 1;
    private static final boolean RETAINED = false;
    /**
     * Milliseconds: how long publish2device waits for a delivery token, and the client's default
     * wait for blocking calls.
     */
    private static final long WAITTIMEOUT = 3000L;
    /**
     * Seconds slept before retrying a failed first connect.
     */
    private static final long RECONNECT_WAIT = 5L;
    /**
     * Runs message handling, log inserts and connect retries. Because the queue is unbounded,
     * tasks queue once ten threads are busy and the pool never grows beyond its core size of ten.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(10, 30, 60,
            TimeUnit.SECONDS, new LinkedBlockingDeque<>());

    /**
     * Supplies broker host, port, credentials, client id and the comma-separated subscription
     * list.
     */
    private final EBikeChargeProfile ebikeTestingProfile;
    /**
     * One client shared by the callback threads and all publish calls.
     */
    private final MqttClient mqttClient;

    @Resource(name = "testingDao")
    private TestingDao testingDao;
    @Resource(name = "mqttMsgLogDao")
    private MqttMsgLogDao mqttMsgLogDao;

    /**
     * Throws MqttException only when the client itself cannot be built; a failed connect is
     * handled inside connectBroker and does not reach the caller.
     */
    public EBikeTestingServiceImpl(EBikeChargeProfile ebikeTestingProfile) throws MqttException {
        this.ebikeTestingProfile = ebikeTestingProfile;


        final String serverURI = "tcp://" + ebikeTestingProfile.getBrokerHostIp() + ":" + ebikeTestingProfile.getBrokerHostPort();
        final String clientId = ebikeTestingProfile.getServerClientId();
        // Memory persistence keeps in-flight QoS 1 state only for the life of this process.
        mqttClient = new MqttClient(serverURI, clientId, new MemoryPersistence());

        connectBroker();
    }

    @Override
    public boolean publish2device(String deviceId, byte[] payload, String type) {

        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> start publish2device >>>>>> ");
            logger.debug(" [ deviceId : " + deviceId + ", message : " + new String(payload) + ", type : " + type + " ] ");
        }
        try {

            // The device row decides both the suffix and the topic; an unknown device gets no
            // suffix and the bare device id as topic.
            TestingChargeDevice tcd = testingDao.getTestingChargeDeviceByDeviceId(deviceId);
            String end = "";
            // One factory value gets a lone trailing "#"; another gets "#" plus the current Unix
            // time in seconds, zero-padded to ten digits.
            if (tcd != null && StringUtils.equals("hzchaoxiang", tcd.getFactory())) {
                end = "#";
            } else if (tcd != null && StringUtils.equals("silan", tcd.getFactory())) {
                // getMillis returns epoch milliseconds, so the zone does not change the number;
                // 1700000000123 ms gives "#1700000000".
                end = "#" + String.format("%010d", new DateTime(DateTimeZone.forID("Etc/GMT-8")).getMillis() / 1000L);
            }

            // The payload is copied into a larger array so the suffix follows the original bytes;
            // for "param#600" with the timestamp suffix the result is "param#600#1700000000".
            byte[] payloadExtend = new byte[payload.length + end.getBytes().length];
            System.arraycopy(payload, 0, payloadExtend, 0, payload.length);
            if (end.getBytes().length > 0) {
                System.arraycopy(end.getBytes(), 0, payloadExtend, payload.length, end.getBytes().length);
            }


            // The same factory test that chose the lone "#" suffix also prefixes the topic with
            // "$client/"; every other device publishes to its own id as the topic.
            final MqttTopic mqttTopicDevice = mqttClient.getTopic(tcd != null && StringUtils.equals("hzchaoxiang", tcd.getFactory()) ? "$client/" + deviceId : deviceId);
            final MqttMessage mm = new MqttMessage(payloadExtend);
            mm.setQos(QOS);
            mm.setRetained(RETAINED);
            // Publishing through the MqttTopic object returns a token that is then waited on for
            // the fixed timeout.
            final MqttDeliveryToken token = mqttTopicDevice.publish(mm);
            token.waitForCompletion(WAITTIMEOUT);
            // Only messages whose token completed are written to the log, marked as downward
            // requests with the caller's type.
            if (token.isComplete()) {
                // The Thread object is used only as a Runnable; the pool runs its body, so the log
                // insert happens after this method may already have returned.
                Thread thread = new Thread(() -> {
                    mqttMsgLogDao.insertTestingMqttMsgLog(mqttTopicDevice.getName(), mm, deviceId, type, "down", "request");
                });
                pool.execute(thread);
            }
            if (logger.isDebugEnabled()) {
                logger.debug(" <<<<<<< end publish2device <<<<<<< ");
            }
            // True only when delivery finished within the wait; any MqttException ends in the log
            // line below and a false result.
            return token.isComplete();
        } catch (MqttException _me) {
            logger.error(_me.getMessage(), _me.fillInStackTrace());
        }
        if (logger.isDebugEnabled()) {
            logger.debug(" <<<<<<< end publish2device <<<<<<< ");
        }
        return false;
    }

    /**
     * Converts with the platform default charset and delegates, so suffix, topic and logging rules
     * are the same as for byte payloads.
     */
    @Override
    public boolean publish2device(String deviceId, String message, String type) {
        return publish2device(deviceId, message.getBytes(), type);
    }

    /**
     * 链接mqtt服务器
     */
    private void connectBroker() {

        // Automatic reconnect with a persistent session means the broker keeps this client id's
        // subscriptions and queued QoS 1 messages across drops; the timeouts are in seconds.
        final MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(false);
        options.setUserName(ebikeTestingProfile.getBrokerUsername());
        options.setPassword(ebikeTestingProfile.getBrokerPassword().toCharArray());
        options.setConnectionTimeout(10);
        options.setKeepAliveInterval(30);
        try {

            if (logger.isDebugEnabled()) {
                logger.debug(" >>>>>> connectBroker >>>>>> ");
            }

            // The callback is set first, so messages the broker delivers at once are not lost.
            mqttClient.setCallback(new PushCallback());
            mqttClient.connect(options);

            // The topic list is split on commas with blanks trimmed and empty parts dropped, so "
            // a/b, ,c " subscribes to ["a/b", "c"].
            String[] subTopics = Iterables
                    .toArray(Splitter.on(',')
                            .trimResults()
                            .omitEmptyStrings()
                            .split(ebikeTestingProfile.getServerSubTopic()), String.class);
            // One QoS entry per topic, all set to 1, as subscribe needs arrays of equal length.
            int[] qoss = new int[subTopics.length];
            Arrays.fill(qoss, QOS);

            if (logger.isDebugEnabled()) {
                logger.debug(" subTopics    : " + Arrays.toString(subTopics));
                logger.debug(" qoss         : " + Arrays.toString(qoss));
            }
            mqttClient.subscribe(subTopics, qoss);
            // With manual acks off, the client acknowledges each message once messageArrived
            // returns, before the pooled work on it has run.
            mqttClient.setManualAcks(false);
            mqttClient.setTimeToWait(WAITTIMEOUT);
        } catch (MqttException _me) {
            logger.error(_me.getMessage(), _me.fillInStackTrace());
            // Automatic reconnect only takes over after a first successful connect, so a failed
            // first connect is tried again.
            if (!mqttClient.isConnected()) {
                // The retry runs on the pool after five seconds and calls connectBroker again, so
                // it repeats until a connect succeeds; a failure after connecting, such as in
                // subscribe, leaves isConnected true and schedules no retry.
                pool.execute(() -> {
                    try {
                        TimeUnit.SECONDS.sleep(RECONNECT_WAIT);
                        connectBroker();
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and gives up this retry, so an interrupted
                        // sleep ends the retry chain.
                        Thread.currentThread().interrupt();
                    }
                });
            }
        }
    }

    /**
     * Receives all client events; only messageArrived changes data or sends replies, the other
     * three methods only log.
     */
    private class PushCallback implements MqttCallbackExtended {

        /**
         * Called after each successful connect, the first included; reconnect tells the two apart.
         * Subscriptions are not repeated here and rely on the persistent session.
         */
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            if (logger.isDebugEnabled()) {

                logger.debug(" >>>>>> [testing service] start connectComplete >>>>>> ");
                logger.debug(" reconnect  : " + reconnect);
                logger.debug(" serverURI  : " + serverURI);
                logger.debug(" <<<<<<< [testing service] end connectComplete <<<<<<< ");
            }
        }

        /**
         * Logs the message, MQTT reason code and cause; reconnecting is left to the automatic
         * reconnect option.
         */
        @Override
        public void connectionLost(Throwable throwable) {

            logger.warn(" >>>>>> [testing service] start connectionLost >>>>>> ");
            logger.error(" Connection lost with cause \"" + throwable.getMessage() + "\", " +
                    "Reason code : " + ((MqttException) throwable).getReasonCode() + "\" " +
                    "Cause : \"" + throwable.getCause() + "\"");
            logger.error(" error ", throwable);
            logger.warn(" <<<<<<< [testing service] end connectionLost <<<<<<< ");
        }

        /**
         * Returns at once after queueing the work, so the client's callback thread is not held by
         * parsing, database calls or the replies this handler publishes.
         */
        @Override
        public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {

            if (logger.isDebugEnabled()) {

                logger.debug(" >>>>>> [testing service] start messageArrived >>>>>> ");
                logger.debug(" topic            : " + topic);
                if (mqttMessage != null) {
                    logger.debug(" mqttMessage      : " + new String(mqttMessage.getPayload()));
                } else {
                    logger.debug(" mqttMessage is null ");
                }
            }


            // A null message is only logged and gets no task.
            if (mqttMessage != null) {

                //分析客户端数据，反馈给客户端

                Thread thread = new Thread(() -> {
                    // Expected layout is "deviceId#opType#...", for example
                    // "D001#status#5,30,100#0,0,0".
                    String strMsg = new String(mqttMessage.getPayload());

                    if (StringUtils.isNotBlank(strMsg) && strMsg.length() > 0) {

                        // The payload is trimmed before splitting here, while the status, start
                        // and stop branches split the untrimmed payload again.
                        String[] strMsgArray = strMsg.trim().split("#");
                        // Fewer than two segments means no operation can be read, so the message
                        // is dropped without a log row or reply.
                        if (strMsgArray.length >= 2) {

                            String deviceId = strMsgArray[0].trim();
                            String opType = strMsgArray[1].trim();

                            if (logger.isDebugEnabled()) {
                                logger.debug(" deviceId : " + deviceId + " , opType : " + opType);
                                logger.debug(" msgArray : " + Arrays.toString(strMsgArray));
                                logger.debug(" size     : " + strMsgArray.length);
                            }


                            // Every well-formed message is logged as an upward request, even one
                            // whose device is unknown or whose operation matches no branch.
                            mqttMsgLogDao.insertTestingMqttMsgLog(topic, mqttMessage, deviceId, opType, "up", "request");

                            TestingChargeDevice tcd = testingDao.getTestingChargeDeviceByDeviceId(deviceId);

                            // Any message from a known device sets its operation status to "1",
                            // before the operation is handled.
                            if (tcd != null) {
                                tcd.setOpStatus("1");
                                testingDao.updateTestingChargeDevice(tcd);
                            }

                            // The "mqtt" operation always gets the fixed reply "mqtt#ERROR" on the
                            // device's topic.
                            if (StringUtils.equals("mqtt", opType)) {
                                String msg2Device = "mqtt#ERROR";
                                publish2device(deviceId, msg2Device, opType);
                            } else if (StringUtils.equals("param", opType)) {

                                // Unknown devices get no param reply, because plug count and
                                // protocol come from the device row.
                                if (tcd != null) {
                                    String maxPlugPower = "600";//低压电口充电功率
                                    String maxDevicePower = "2500";//设备最大充电功率
                                    String cardPassword = "000000000000";//卡密码
                                    String factor = "1000";//功率系数
                                    String reporttime = "1";
                                    StringBuilder msg2Device = new StringBuilder();
                                    msg2Device.append("param");
                                    // The protocol picks the field list: 201804 sends plug power,
                                    // device power and factor; 201805 adds the report time; any
                                    // other protocol puts the card password before the factor.
                                    if (ChargeDeviceProtocolEnum.MQTT_EBIKE_201804.equals(tcd.getChargeDeviceProtocol())) {
                                        msg2Device.append("#").append(maxPlugPower);
                                        msg2Device.append("#").append(maxDevicePower);
                                        msg2Device.append("#").append(factor);
                                    } else if (ChargeDeviceProtocolEnum.MQTT_EBIKE_201805.equals(tcd.getChargeDeviceProtocol())) {
                                        msg2Device.append("#").append(maxPlugPower);
                                        msg2Device.append("#").append(maxDevicePower);
                                        msg2Device.append("#").append(factor);
                                        msg2Device.append("#").append(reporttime);
                                    } else {
                                        msg2Device.append("#").append(maxPlugPower);
                                        msg2Device.append("#").append(maxDevicePower);
                                        msg2Device.append("#").append(cardPassword);
                                        msg2Device.append("#").append(factor);
                                    }


                                    // 每个插座追加一组 r,t
                                    String r = "0";
                                    String t = "0";
                                    // For protocol 201805 with two plugs the full reply is
                                    // "param#600#2500#1000#1#0,0#0,0".
                                    for (int i = 0; i < tcd.getPlugCount().intValue(); i++) {
                                        msg2Device.append("#").append(r).append(",").append(t);
                                    }

                                    publish2device(deviceId, msg2Device.toString(), opType);

                                }
                            } else if (StringUtils.equals("attachParam", opType)) {
                                if (tcd != null) {
                                    String floatChargeTime = "120";
                                    String noloadTime = "180";
                                    String unitLimit = "1000";
                                    String unitLimitTime = "180";

                                    StringBuilder msg2Device = new StringBuilder();
                                    msg2Device.append("attachParam");

                                    // For protocol 201804 one factory value gets the float-charge
                                    // time multiplied by 60, so 120 becomes 7200, while others
                                    // receive 120 unchanged.
                                    if (ChargeDeviceProtocolEnum.MQTT_EBIKE_201804.equals(tcd.getChargeDeviceProtocol())) {
                                        if (StringUtils.equals("hzchaoxiang", tcd.getFactory())) {
                                            msg2Device.append("#").append(String.valueOf(Integer.parseInt(floatChargeTime) * 60));
                                        } else {
                                            msg2Device.append("#").append(floatChargeTime);
                                        }
                                        msg2Device.append("#").append(noloadTime);
                                        msg2Device.append("#").append(unitLimit);
                                        msg2Device.append("#").append(unitLimitTime);
                                    } else if (ChargeDeviceProtocolEnum.MQTT_EBIKE_201805.equals(tcd.getChargeDeviceProtocol())) {
                                        msg2Device.append("#").append(floatChargeTime);
                                        msg2Device.append("#").append(noloadTime);
                                        if (StringUtils.equals("gaea", tcd.getFactory())) {
                                            msg2Device.append("#").append(unitLimit);
                                            msg2Device.append("#").append(unitLimitTime);
                                        }
                                    } else {
                                        msg2Device.append("#").append(floatChargeTime);
                                    }
                                    publish2device(deviceId, msg2Device.toString(), opType);
                                }
                            } else if (StringUtils.equals("status", opType)) {
                                // Unknown devices get no status reply; the plug count from the row
                                // fixes how many segments are read and how many flags are
                                // returned.
                                if (tcd != null) {

                                    String rcvdMsg = new String(mqttMessage.getPayload());
                                    String[] rcvdMsgArray = rcvdMsg.split("#");

                                    // A null plug count becomes zero, which makes the arrays empty
                                    // and the reply just "status".
                                    Integer plugCount = tcd.getPlugCount() != null ? tcd.getPlugCount().intValue() : 0;
                                    Double[] remains = new Double[plugCount];
                                    Double[] powers = new Double[plugCount];
                                    Double[] times = new Double[plugCount];
                                    // Protocols 201804 and 201805 put one "remain,time,power"
                                    // group per plug from segment three onward; a group with fewer
                                    // parts leaves the missing values null.
                                    if (ChargeDeviceProtocolEnum.MQTT_EBIKE_201804.equals(tcd.getChargeDeviceProtocol())
                                            || ChargeDeviceProtocolEnum.MQTT_EBIKE_201805.equals(tcd.getChargeDeviceProtocol())) {
                                        // Too few segments skips parsing, so every value stays
                                        // null and every plug is reported free.
                                        if (rcvdMsgArray.length >= plugCount.intValue() + 2) {
                                            for (int i = 0; i < plugCount.intValue(); i++) {
                                                String[] plugValArray = rcvdMsgArray[2 + i].split(",");
                                                String strRemain = (plugValArray.length >= 1) ? plugValArray[0] : null;
                                                String strTime = (plugValArray.length >= 2) ? plugValArray[1] : null;
                                                String strPower = (plugValArray.length >= 3) ? plugValArray[2] : null;
                                                remains[i] = StringUtils.isNotBlank(strRemain) ? Double.parseDouble(strRemain) : null;
                                                powers[i] = StringUtils.isNotBlank(strPower) ? Double.parseDouble(strPower) : null;
                                                times[i] = StringUtils.isNotBlank(strTime) ? Double.parseDouble(strTime) : null;
                                            }
                                        }
                                    } else {
                                        // Other protocols use a flat layout: remain and power
                                        // alternate for each plug, then all times follow.
                                        if (rcvdMsgArray.length >= plugCount.intValue() * 3 + 2) {
                                            for (int i = 0; i < plugCount.intValue(); i++) {
                                                remains[i] = StringUtils.isNotBlank(rcvdMsgArray[2 + i * 2]) ? Double.parseDouble(rcvdMsgArray[2 + i * 2]) : null;
                                                powers[i] = StringUtils.isNotBlank(rcvdMsgArray[2 + i * 2 + 1]) ? Double.parseDouble(rcvdMsgArray[2 + i * 2 + 1]) : null;
                                                // The time index works out to 2 + 2n + i; with two
                                                // plugs remains come from segments 2 and 4, powers
                                                // from 3 and 5 and times from 6 and 7, needing eight
                                                // segments.
                                                times[i] = StringUtils.isNotBlank(rcvdMsgArray[2 + plugCount.intValue() * 3 - (plugCount.intValue() - i)]) ? Double.parseDouble(rcvdMsgArray[2 + plugCount.intValue() * 3 - (plugCount.intValue() - i)]) : null;
                                            }
                                        }
                                    }

                                    if (logger.isDebugEnabled()) {
                                        logger.debug(" remains      : " + JsonConvertUtils.convertToString(remains));
                                        logger.debug(" powers       : " + JsonConvertUtils.convertToString(powers));
                                        logger.debug(" times        : " + JsonConvertUtils.convertToString(times));
                                    }

                                    StringBuilder msg2Device = new StringBuilder();
                                    msg2Device.append(opType);
                                    // One flag per plug, in plug order, appended after the
                                    // operation name.
                                    for (int i = 0; i < plugCount.intValue(); i++) {
                                        Double remain = remains[i];
                                        Double time = times[i];
                                        String plugStatus = "F";//Free
                                        // A plug is used when its known values are positive:
                                        // remain and time both above zero, or one of them null and
                                        // the other above zero. Both null, or a zero in either
                                        // present value, leaves it free, so "5,0,100" gives "F".
                                        if ((remain != null && time != null && remain.compareTo(0d) > 0 && time.compareTo(0d) > 0)
                                                || (remain != null && time == null && remain.compareTo(0d) > 0)
                                                || (remain == null && time != null && time.compareTo(0d) > 0)) {
                                            plugStatus = "U";//Used
                                        }
                                        msg2Device.append("#").append(plugStatus);
                                    }
                                    publish2device(deviceId, msg2Device.toString(), opType);
                                }


                            } else if (StringUtils.equals("start", opType)) {
                                // 第3段为插座号，第4段为结果
                                String rcvdMsg = new String(mqttMessage.getPayload());
                                String[] rcvdMsgArray = rcvdMsg.split("#");
                                String plugId = null;
                                String result = null;
                                // The third segment is the plug number and the fourth the result;
                                // with fewer than four segments both stay null and nothing is
                                // updated.
                                if (rcvdMsgArray.length >= 4) {
                                    plugId = rcvdMsgArray[2];
                                    result = rcvdMsgArray[3];
                                }
                                if (logger.isDebugEnabled()) {
                                    logger.debug(" plugId   : " + plugId);
                                    logger.debug(" result   : " + result);
                                }
                                // The plug number must parse as an integer to find the plug row by
                                // device id and plug number.
                                if (StringUtils.isNotBlank(plugId)) {
                                    TestingChargePlug tcp = testingDao.getTestingChargePlugByDeviceIdAndPlugSn(deviceId, Integer.parseInt(plugId));
                                    // An unknown plug ends this task without any update or reply.
                                    if (tcp == null) {
                                        return;
                                    }
                                    // Result "0" records status "02" with the start-succeeded
                                    // description; any other result records "03" with the
                                    // start-failed description.
                                    if (StringUtils.equals("0", result)) {
                                        tcp.setTestStatus("02");
                                        tcp.setTestStatusDesc("开启成功");
                                    } else {
                                        tcp.setTestStatus("03");
                                        tcp.setTestStatusDesc("开启失败");
                                    }
                                    testingDao.updateTestingChargePlug(tcp);
                                }
                            } else if (StringUtils.equals("stop", opType)) {
                                // 第3段为插座号
                                String rcvdMsg = new String(mqttMessage.getPayload());
                                String[] rcvdMsgArray = rcvdMsg.split("#");
                                String plugId = null;
                                // Only the third segment, the plug number, is read; with fewer
                                // segments nothing is updated.
                                if (rcvdMsgArray.length >= 3) {
                                    plugId = rcvdMsgArray[2];
                                }
                                if (logger.isDebugEnabled()) {
                                    logger.debug(" plugId   : " + plugId);
                                }
                                if (StringUtils.isNotBlank(plugId)) {
                                    TestingChargePlug tcp = testingDao.getTestingChargePlugByDeviceIdAndPlugSn(deviceId, Integer.parseInt(plugId));
                                    if (tcp == null) {
                                        return;
                                    }
                                    // Stopping records status "07" with the charge-finished
                                    // description and sets the test end time to now.
                                    tcp.setTestStatus("07");
                                    tcp.setTestStatusDesc("充电结束");
                                    tcp.setEndTestTime(new Date());
                                    testingDao.updateTestingChargePlug(tcp);
                                }
                            }
                        }


                    }

                });
                // Like the log insert in publish2device, the Thread object serves only as a
                // Runnable for a pool worker.
                pool.execute(thread);
            }

            if (logger.isDebugEnabled()) {

                logger.debug(" <<<<<<< [testing service] end messageArrived <<<<<<< ");
            }

        }


        /**
         * Only logs; publish2device learns completion from its own token wait instead.
         */
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            if (logger.isDebugEnabled()) {
                logger.debug(" >>>>>> [testing service] start deliveryComplete >>>>>> ");
                logger.debug(" deliveryComplete : " + token.isComplete());
                logger.debug(" <<<<<<< [testing service] end deliveryComplete <<<<<<< ");
            }

        }
    }

}
