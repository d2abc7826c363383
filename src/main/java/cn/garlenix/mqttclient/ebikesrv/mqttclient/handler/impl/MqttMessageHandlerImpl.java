/*
 * Base behaviour for MQTT charging-device handlers: it builds the first charge-record map for coin
 * and card starts, formats `param`, `attachParam` and `synctime` down messages, publishes them to
 * a device topic, and updates cached charge records from readings reported by the device. The
 * caches and the event publisher are set through setters after construction, so `response2device`,
 * `refreshChargeRecord` and the message builders need `chargeDeviceCache` and `chargeRecordCache`
 * injected before first use. `refreshChargeRecord` runs three helpers on the same cached map in a
 * fixed order: the open flag is settled first, then the power statistics are updated, and only
 * then is usage priced. Pricing reads the `maxPower` and `avgPower` values that the power step has
 * just written. `handleUpMessage` hands off to the overridable `handleDownMessage` when the
 * handler was built with `needRespond`.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl;

import cn.garlenix.mqttclient.ebikesrv.common.utils.DoubleUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.IntegerUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.JsonConvertUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.NumberUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.ObjectUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.ChargeDeviceCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.ChargeRecordCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.FitconnDebuggingCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.OpsWorkOrderCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.constant.ChargeOpenFlag;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.BillingInfo;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProtocolEnum;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.MsgHandleResponse;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.RefreshChargeRecordResult;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;
import cn.garlenix.mqttclient.ebikesrv.syncevent.publisher.ChargeOrderEventPublisher;

import com.ebikepay.openservices.request.TradeOrderRefundRequest;
import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sf.json.JSONObject;

import org.apache.commons.collections.MapUtils;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MqttMessageHandlerImpl implements MqttMessageHandler {

	/**
	 * Publishes use QoS 1 and are not retained, and `response2device` waits at most 3000 ms for
	 * the delivery token.
	 */
	private static final int QOS = 1;
	private static final boolean RETAINED = false;
	private static final long WAITTIMEOUT = 3000L;
	/**
	 * In unit terms this is 9000 / 1000 = 9.0, the starting `remainElecCons` of time-based
	 * records, in the same unit that `refreshChargeRecord` divides device readings into.
	 */
	private static final Double MAX_CHARGE_EC = 9000d;
	/**
	 * Default length of a free time-based charge. It also serves as the fallback charge length
	 * when no scheme matches and as the fallback for `unitLimitTime` in `attachParam`.
	 */
	private static final Integer MAX_CHARGE_TIME_FOR_FREE = 600;
	/**
	 * `remainTime` given to energy-metered (scheme 02) card records, whose `chargeAmount` is
	 * energy rather than time.
	 */
	private static final Double MAX_CHARGE_TIME = 900d;
	/**
	 * Free energy-metered card charges start with 2000 / 1000 = 2.0 of energy.
	 */
	private static final Double MAX_CHARGE_EC_FOR_FREE = 2000d;

	final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * `opType` is sent as the log type by `respondDownMessage` and appears in its result text.
	 * `needRespond` decides whether `handleUpMessage` calls `handleDownMessage`.
	 */
	final String opType;
	final boolean needRespond;
	protected final MqttClient mqttClient;
	protected final MqttMsgLogDao mqttMsgLogDao;

	/**
	 * These collaborators are left null by the constructor and are filled only by the setters
	 * further down.
	 */
	ChargeDeviceCache chargeDeviceCache;
	ChargeRecordCache chargeRecordCache;
	FitconnDebuggingCache fitconnDebuggingCache;
	OpsWorkOrderCache opsWorkOrderCache;
	ChargeOrderEventPublisher chargeOrderEventPublisher;

	MqttMessageHandlerImpl(String opType, MqttClient mqttClient, MqttMsgLogDao mqttMsgLogDao, boolean needRespond) {
		this.opType = opType;
		this.mqttClient = mqttClient;
		this.mqttMsgLogDao = mqttMsgLogDao;
		this.needRespond = needRespond;
	}

	/**
	 * Builds the ID as "EB" plus the plug number, a hyphen, and a 17-digit `yyyyMMddHHmmssSSS`
	 * stamp of `chargeTime` taken in the JVM default time zone.
	 */
	String getNewChargeRecordId(String chargeplugNo, Date chargeTime) {
		return Joiner.on("-").skipNulls().join("EB" + chargeplugNo,
				new DateTime(chargeTime).toString("yyyyMMddHHmmssSSS"));
	}

	/**
	 * Builds the initial record for a coin start, in which the paid amount lives in `coinMoney`
	 * and `chargeMoney` is 0. Only scheme 01 is priced. A positive `unitPrice1` gives `coinMoney *
	 * unitPrice1 * 60`. A zero `unitPrice1` gives `maxChargeTime`, or 600 when that is missing. A
	 * null or negative `unitPrice1` leaves the amount at 0. Any other scheme, and a null
	 * `billingInfo`, starts a free 600-unit time charge.
	 */
	Map<String, Object> getChargeRecordMapByCoinsin(BillingInfo billingInfo, Double coinMoney) {

		if (logger.isDebugEnabled()) {
			logger.debug(" >>>>>>> start getChargeRecordMapByCoinsin >>>>>>> ");
			logger.debug(" billingInfo  : " + (billingInfo != null ? billingInfo.toString() : null));
			logger.debug(" coinMoney    : " + coinMoney);
		}

		Double chargeMoney = 0d;
		// A null coin amount is treated as 0, so scheme 01 with a positive price then yields an
		// amount of 0.
		coinMoney = coinMoney != null ? coinMoney.doubleValue() : 0d;

		Map<String, Object> chargeRecordMap = new HashMap<String, Object>();
		chargeRecordMap.put("chargeMoney", chargeMoney);
		chargeRecordMap.put("coinMoney", coinMoney);

		if (billingInfo != null) {
			chargeRecordMap.put("schemeId", billingInfo.getSchemeId());
			chargeRecordMap.put("schemeType", billingInfo.getSchemeType());
			chargeRecordMap.put("unitPrice1", billingInfo.getUnitPrice1());
			chargeRecordMap.put("unitPrice2", billingInfo.getUnitPrice2());
			chargeRecordMap.put("unitPrice3", billingInfo.getUnitPrice3());
			chargeRecordMap.put("unitPrice4", billingInfo.getUnitPrice4());
			chargeRecordMap.put("unitPrice5", billingInfo.getUnitPrice5());
			chargeRecordMap.put("stepCount", billingInfo.getStepCount());
			chargeRecordMap.put("stepPower1", billingInfo.getStepPower1());
			chargeRecordMap.put("stepPower2", billingInfo.getStepPower2());
			chargeRecordMap.put("stepPower3", billingInfo.getStepPower3());
			chargeRecordMap.put("stepPower4", billingInfo.getStepPower4());
			chargeRecordMap.put("minCharge", billingInfo.getMinCharge());
			chargeRecordMap.put("isReturn", billingInfo.getIsReturn());
			chargeRecordMap.put("closingPeriod", billingInfo.getClosingPeriod());
		}

		// Starting in the WAITING state makes the first `refreshChargeRecord` decide between
		// success and start-timeout failure.
		chargeRecordMap.put("chargeOpenFlag", ChargeOpenFlag.FLAG_WAITING);

		// Every record starts at price step 1. `currUnitPriceFlag` is given the same value, and
		// `calcChargeUsage` may raise it later.
		Integer firstUnitPriceFlag = 1;
		Double firstChargeAmount = 0d;

		Double usageAmount = 0d;
		Double surplusAmount = 0d;
		Double usageElecCons = 0d;

		if (billingInfo != null && StringUtils.equals("01", billingInfo.getSchemeType())) {

			firstUnitPriceFlag = 1;
			if (billingInfo.getUnitPrice1() != null && billingInfo.getUnitPrice1().compareTo(0d) > 0) {
				// For example, `coinMoney` 1.0 and `unitPrice1` 2.5 give 1.0 * 2.5 * 60 = 150.0.
				firstChargeAmount = coinMoney * billingInfo.getUnitPrice1() * 60.0;
				// `new BigDecimal(double)` keeps the exact binary value, and `HALF_UP` at scale 4
				// then trims noise such as 149.99999999 to 150.0.
				BigDecimal bd = new BigDecimal(firstChargeAmount.doubleValue());
				bd = bd.setScale(4, BigDecimal.ROUND_HALF_UP);
				firstChargeAmount = bd.doubleValue();
			} else if (billingInfo.getUnitPrice1() != null && billingInfo.getUnitPrice1().compareTo(0d) == 0) {
				/* 免费充电，按最大充电时间的情况进行充电 */
				firstChargeAmount =
						(billingInfo.getMaxChargeTime() != null ? billingInfo.getMaxChargeTime()
						: MAX_CHARGE_TIME_FOR_FREE).intValue() * 1d;
			}
			// `usageAmount` is still 0 here, so the surplus equals the whole first amount.
			surplusAmount = firstChargeAmount - usageAmount;

		} else {

			// This branch also covers scheme types such as 02, so a coin start is never
			// energy-metered.
			firstUnitPriceFlag = 1;
			/* 免费充电，按最大充电时间的情况进行充电 */
			firstChargeAmount = MAX_CHARGE_TIME_FOR_FREE.intValue() * 1d;
			surplusAmount = firstChargeAmount - usageAmount;

		}

		chargeRecordMap.put("firstUnitPriceFlag", firstUnitPriceFlag);
		chargeRecordMap.put("firstChargeAmount", firstChargeAmount);
		chargeRecordMap.put("currUnitPriceFlag", firstUnitPriceFlag);
		chargeRecordMap.put("chargeAmount", firstChargeAmount);

		chargeRecordMap.put("usageAmount", usageAmount);
		chargeRecordMap.put("surplusAmount", surplusAmount);
		chargeRecordMap.put("usageElecCons", usageElecCons);
		// Coin records always start with 9.0 remaining energy and with `remainTime` equal to the
		// charge amount.
		chargeRecordMap.put("remainElecCons", MAX_CHARGE_EC / 1000.0);
		chargeRecordMap.put("remainTime", firstChargeAmount);

		return chargeRecordMap;
	}

	/**
	 * Card version of the builder. It returns null when no billing info exists, and the paid
	 * amount goes into `chargeMoney` with `coinMoney` set to 0. Scheme 01 is time-based exactly as
	 * for coins. Scheme 02 buys energy instead: for example, 5.0 * `unitPrice1` 0.8 = 4.0, or a
	 * free 2.0 when `unitPrice1` is 0.
	 */
	Map<String, Object> getChargeRecordMapByCard(BillingInfo billingInfo, Double chargeMoney) {

		if (logger.isDebugEnabled()) {
			logger.debug(" >>>>>>> start getChargeRecordMapByCard >>>>>>> ");
			logger.debug(" billingInfo  : " + (billingInfo != null ? billingInfo.toString() : null));
			logger.debug(" chargeMoney  : " + chargeMoney);
		}

		if (billingInfo == null) {
			return null;
		}

		// A null card amount counts as 0.
		chargeMoney = chargeMoney != null ? chargeMoney.doubleValue() : 0d;
		Double coinMoney = 0d;

		Map<String, Object> chargeRecordMap = new HashMap<String, Object>();
		chargeRecordMap.put("chargeMoney", chargeMoney);
		chargeRecordMap.put("coinMoney", coinMoney);

		if (billingInfo != null) {
			chargeRecordMap.put("schemeId", billingInfo.getSchemeId());
			chargeRecordMap.put("schemeType", billingInfo.getSchemeType());
			chargeRecordMap.put("unitPrice1", billingInfo.getUnitPrice1());
			chargeRecordMap.put("unitPrice2", billingInfo.getUnitPrice2());
			chargeRecordMap.put("unitPrice3", billingInfo.getUnitPrice3());
			chargeRecordMap.put("unitPrice4", billingInfo.getUnitPrice4());
			chargeRecordMap.put("unitPrice5", billingInfo.getUnitPrice5());
			chargeRecordMap.put("stepCount", billingInfo.getStepCount());
			chargeRecordMap.put("stepPower1", billingInfo.getStepPower1());
			chargeRecordMap.put("stepPower2", billingInfo.getStepPower2());
			chargeRecordMap.put("stepPower3", billingInfo.getStepPower3());
			chargeRecordMap.put("stepPower4", billingInfo.getStepPower4());
			chargeRecordMap.put("minCharge", billingInfo.getMinCharge());
			chargeRecordMap.put("isReturn", billingInfo.getIsReturn());
			chargeRecordMap.put("closingPeriod", billingInfo.getClosingPeriod());
		}

		chargeRecordMap.put("chargeOpenFlag", ChargeOpenFlag.FLAG_WAITING);

		Integer firstUnitPriceFlag = 1;
		Double firstChargeAmount = 0d;

		Double usageAmount = 0d;
		Double surplusAmount = 0d;
		Double usageElecCons = 0d;

		if (StringUtils.equals("01", billingInfo.getSchemeType())) {
			firstUnitPriceFlag = 1;
			if (billingInfo.getUnitPrice1() != null && billingInfo.getUnitPrice1().compareTo(0d) > 0) {
				firstChargeAmount = chargeMoney * billingInfo.getUnitPrice1() * 60.0;
				BigDecimal bd = new BigDecimal(firstChargeAmount.doubleValue());
				bd = bd.setScale(4, BigDecimal.ROUND_HALF_UP);
				firstChargeAmount = bd.doubleValue();
			} else if (billingInfo.getUnitPrice1() != null && billingInfo.getUnitPrice1().compareTo(0d) == 0) {
				/* 免费充电，按最大充电时间的情况进行充电 */
				firstChargeAmount =
						(billingInfo.getMaxChargeTime() != null ? billingInfo.getMaxChargeTime()
						: MAX_CHARGE_TIME_FOR_FREE).intValue() * 1d;
			}
			surplusAmount = firstChargeAmount - usageAmount;
		} else if (StringUtils.equals("02", billingInfo.getSchemeType())) {
			firstUnitPriceFlag = 1;
			if (billingInfo.getUnitPrice1() != null && billingInfo.getUnitPrice1().compareTo(0d) > 0) {
				// There is no factor of 60 here because the amount is energy, not minutes.
				firstChargeAmount = chargeMoney * billingInfo.getUnitPrice1();
				BigDecimal bd = new BigDecimal(firstChargeAmount.doubleValue());
				bd = bd.setScale(4, BigDecimal.ROUND_HALF_UP);
				firstChargeAmount = bd.doubleValue();
			} else if (billingInfo.getUnitPrice1() != null && billingInfo.getUnitPrice1().compareTo(0d) == 0) {
				/* 免费充电，按最大充电电量的情况进行充电 */
				firstChargeAmount = MAX_CHARGE_EC_FOR_FREE / 1000.0;
			}
			// A null or negative `unitPrice1` leaves both the amount and the surplus at 0 for
			// scheme 02.
			surplusAmount = firstChargeAmount - usageAmount;
		} else {
			// Unknown or blank scheme types fall back to a free 600-unit time charge, as in the
			// coin builder.
			firstUnitPriceFlag = 1;
			/* 免费充电，按最大充电时间的情况进行充电 */
			firstChargeAmount = MAX_CHARGE_TIME_FOR_FREE.intValue() * 1d;
			surplusAmount = firstChargeAmount - usageAmount;
		}

		chargeRecordMap.put("firstUnitPriceFlag", firstUnitPriceFlag);
		chargeRecordMap.put("firstChargeAmount", firstChargeAmount);
		chargeRecordMap.put("currUnitPriceFlag", firstUnitPriceFlag);
		chargeRecordMap.put("chargeAmount", firstChargeAmount);

		chargeRecordMap.put("usageAmount", usageAmount);
		chargeRecordMap.put("surplusAmount", surplusAmount);
		chargeRecordMap.put("usageElecCons", usageElecCons);
		// For scheme 02 the energy is the limiting quantity, so `remainElecCons` holds the bought
		// amount and time is capped at 900. Every other scheme does the reverse: 9.0 of energy,
		// with `remainTime` equal to the amount.
		if (StringUtils.equals("02", billingInfo.getSchemeType())) {
			chargeRecordMap.put("remainElecCons", firstChargeAmount);
			chargeRecordMap.put("remainTime", MAX_CHARGE_TIME);
		} else {
			chargeRecordMap.put("remainElecCons", MAX_CHARGE_EC / 1000.0);
			chargeRecordMap.put("remainTime", firstChargeAmount);
		}

		return chargeRecordMap;
	}

	/**
	 * Publishes `message` to the device and returns true only when the delivery token reports
	 * completion. That happens either within the 3000 ms wait or not at all, and an
	 * `MqttException` is logged and also yields false. The vendor recorded in the device cache
	 * decides both the message suffix and the topic.
	 */
	boolean response2device(String deviceId, String message, String type) {

		if (logger.isDebugEnabled()) {
			logger.debug(" >>>>>> start response2device >>>>>> ");
			logger.debug(" [ deviceId : " + deviceId + ", message : " + message + ", type : " + type + " ] ");
		}

		// "hzchaoxiang" devices get a trailing "#". "silan" devices get "#" plus the current epoch
		// seconds, zero-padded to ten digits. Devices missing from the cache get no suffix.
		if (chargeDeviceCache.get(deviceId) != null && StringUtils.equals("hzchaoxiang", chargeDeviceCache.get(deviceId).getFactory())) {
			message = message + "#";
		} else if (chargeDeviceCache.get(deviceId) != null && StringUtils.equals("silan", chargeDeviceCache.get(deviceId).getFactory())) {
			message = message + "#" + String.format("%010d", new DateTime(DateTimeZone.forID("Etc/GMT-8")).getMillis() / 1000);
		}

		// "hzchaoxiang" devices listen on "$client/<deviceId>", and every other device listens on
		// the bare device ID.
		MqttTopic mqttTopicDevice = mqttClient.getTopic(
				(chargeDeviceCache.get(deviceId) != null && StringUtils.equals("hzchaoxiang", chargeDeviceCache.get(deviceId).getFactory())) ?
				("$client/" + deviceId) : deviceId);
		boolean result = false;

		try {

			// `getBytes()` encodes with the platform default charset.
			MqttMessage mm = new MqttMessage(message.getBytes());
			mm.setQos(QOS);
			mm.setRetained(RETAINED);
			MqttDeliveryToken token = mqttTopicDevice.publish(mm);

			token.waitForCompletion(WAITTIMEOUT);

			if (token.isComplete()) {

				if (logger.isDebugEnabled()) {
					logger.debug(" [ response2device MqttMessage ] : " + JsonConvertUtils.convertToString(mm));
					logger.debug(" >>>>>> completion : " + token.isComplete() + " >>>>>> ");
				}

				// Only completed publishes are logged, with direction "down" and kind "response".
				// The suffixed message is what gets stored.
				mqttMsgLogDao.insertMqttMsgLog(mqttTopicDevice.getName(), mm, deviceId, type, "down", "response");

				// For start-type messages the plug ID is read back from the sent text: field 1 for
				// "start" and "coinCharge", and field 3 for the card types. For example,
				// "start#2#..." gives plug "2". That plug is then marked with status "1".
				if (StringUtils.equalsAny(type, "start", "cardCharge", "cardCharge2", "coinCharge")) {
					String plugId = null;
					if (StringUtils.isNotBlank(message)) {
						String[] msgArray = message.split("#");
						if (msgArray.length >= 2 && StringUtils.equalsAny(type, "start", "coinCharge")) {
							plugId = msgArray[1];
						}
						if (msgArray.length >= 4 && StringUtils.equalsAny(type, "cardCharge", "cardCharge2")) {
							plugId = msgArray[3];
						}
					}
					if (StringUtils.isNotBlank(deviceId) && StringUtils.isNotBlank(plugId)) {
						chargeDeviceCache.updatePlugStatus(deviceId, plugId, "1");
					}
					// The device entry is reloaded for every start-type message, even when no plug
					// ID could be read.
					ChargeDeviceProps cdp = chargeDeviceCache.reload(deviceId);
					if (logger.isDebugEnabled()) {
						logger.debug(" >>> 重新加载缓存 >>> ");
						logger.debug(" ChargeDeviceProps : " + (cdp != null ? cdp.toString() : null));
					}
				}

			}

			result = token.isComplete();

		} catch (MqttException e) {
			logger.error(e.getMessage(), e.fillInStackTrace());
		}

		if (logger.isDebugEnabled()) {
			logger.debug(" <<<<<<< end response2device <<<<<<< ");
		}

		return result;
	}

	/**
	 * Applies one device status report to the cached record of a plug and returns the record along
	 * with a flag. The flag is true when `calcChargeUsage` changed `chargeAmount`. When no record
	 * is cached, the map comes back as it was fetched and the flag is false.
	 */
	RefreshChargeRecordResult refreshChargeRecord(String deviceId, String plugId, Double remain, Double power,
	Double remainTime, Date currTime) {

		if (logger.isDebugEnabled()) {
			logger.debug(" >>>>>> start refreshChargeRecord >>>>>> ");
			logger.debug(" deviceId     : " + deviceId);
			logger.debug(" plugId       : " + plugId);
			logger.debug(" remain       : " + remain);
			logger.debug(" power        : " + power);
			logger.debug(" remainTime   : " + remainTime);
			logger.debug(" currTime     : " + currTime);
		}

		/** 单位换算（转换成kWh） **/
		if (remain != null) {
			// Energy and power readings go through `DoubleUtils.defaultIfNegValue` with defaults
			// of 0 and are then divided by 1000, so a reading of 1500 becomes 1.5. A null reading
			// stays null, and the helpers treat null as "not reported".
			remain = DoubleUtils.defaultIfNegValue(remain, 0d, 0d) / 1000;
		}
		if (power != null) {
			power = DoubleUtils.defaultIfNegValue(power, 0d, 0d) / 1000;
		}
		if (remainTime != null) {
			remainTime = DoubleUtils.defaultIfNegValue(remainTime, 0d, 0d);
		}

		boolean resendParamFlag = false;
		Map<String, Object> valueMap = chargeRecordCache.getChargeRecordMap(deviceId, plugId);

		if (MapUtils.isNotEmpty(valueMap)) {

			if (logger.isDebugEnabled()) {
				logger.debug(" before handle [ valueMap ] : " + JsonConvertUtils.convertToString(valueMap));
			}

			// This order matters. The open flag is decided from the raw report, and the new power
			// must be folded into `maxPower` and `avgPower` before `calcChargeUsage` chooses a
			// price step from them.
			handleWaitingChargeOpenFlag(remain, remainTime, valueMap);

			calcPowerChar(power, currTime, valueMap);

			/** 处理充电用量 **/
			if (calcChargeUsage(remain, remainTime, valueMap)) {
				resendParamFlag = true;
			}

			if (logger.isDebugEnabled()) {
				logger.debug(" after handle [ valueMap ]  : " + JsonConvertUtils.convertToString(valueMap));
			}

		}

		if (logger.isDebugEnabled()) {
			logger.debug(" <<<<<<< end refreshChargeRecord <<<<<<< ");
		}

		return new RefreshChargeRecordResult(resendParamFlag, valueMap);
	}

	/**
	 * 拼接params
	 * 
	 * @param chargeDeviceProps
	 * @return
	 */
	String makeupParamDownMsg(ChargeDeviceProps chargeDeviceProps) {

		// Defaults for a device without parameter entries. A blank entry in `paramsMap` also falls
		// back to these values.
		String maxPlugPower = "600";
		String maxDevicePower = "2500";
		String cardPassword = "000000000000";
		String factor = "1000";

		String reporttime = "5";

		String remain = "0";
		String time = "0";

		StringBuilder msg2Device = new StringBuilder();

		if (ObjectUtils.isNotNull(chargeDeviceProps)) {

			if (ObjectUtils.isNotNull(chargeDeviceProps.getParamsMap())) {
				maxPlugPower = StringUtils.defaultIfBlank(chargeDeviceProps.getParamsMap().get("maxPlugPower"), maxPlugPower);
				maxDevicePower = StringUtils.defaultIfBlank(chargeDeviceProps.getParamsMap().get("maxDevicePower"), maxDevicePower);
				cardPassword = StringUtils.defaultIfBlank(chargeDeviceProps.getParamsMap().get("cardPassword"), cardPassword);
				factor = StringUtils.defaultIfBlank(chargeDeviceProps.getParamsMap().get("factor"), factor);
				reporttime = StringUtils.defaultIfBlank(chargeDeviceProps.getParamsMap().get("reporttime"), reporttime);
			}

			/* 参数下行 */
			msg2Device.append("param");
			// Header fields depend on the protocol. The YJM2M protocols and unknown protocols send
			// plug power, device power, card password and factor. `EBIKE_201804` omits the
			// password, and `EBIKE_201805` omits the password and appends the report interval.
			if (chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_YJM2M_201710) ||
					chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_YJM2M_201712) ||
					chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_YJM2M_201801) ||
					chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_YJM2M_201804)) {
				msg2Device.append("#").append(maxPlugPower);
				msg2Device.append("#").append(maxDevicePower);
				msg2Device.append("#").append(cardPassword);
				msg2Device.append("#").append(factor);
			} else if (chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_EBIKE_201804)) {
				msg2Device.append("#").append(maxPlugPower);
				msg2Device.append("#").append(maxDevicePower);
				msg2Device.append("#").append(factor);
			} else if (chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_EBIKE_201805)) {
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

			String deviceId = chargeDeviceProps.getDeviceId();
			// After the header comes one field per plug, numbered 1 to `plugCount`. A null count
			// or a blank device ID adds no plug fields at all.
			Integer plugCount = IntegerUtils.defaultIfNull(chargeDeviceProps.getPlugCount(), 0);

			if (StringUtils.isNotBlank(deviceId)) {

				for (int i = 1; i < (plugCount + 1); i++) {

					/*
					 * 下发时, params域中不带pluginId
					 */
					String plugId = String.valueOf(i);

					String remainValue = remain;
					String timeValue = time;

					// A plug with no cached record sends "0" (or "0,0"). Otherwise it sends
					// `remainElecCons * 1000` and `remainTime`, each rounded. For example, with
					// protocol `EBIKE_201805`, default parameters and two plugs, where plug 1 has
					// 1.25 and 300.4 and plug 2 has no record, the message is
					// "param#600#2500#1000#5#1250,300#0,0".
					Map<String, Object> chargeRecordMap = chargeRecordCache.getChargeRecordMap(deviceId, plugId);

					if (cn.garlenix.mqttclient.ebikesrv.common.utils.MapUtils.isNotEmpty(chargeRecordMap)) {
						remainValue = String.valueOf(Math.round(((Double)ObjectUtils.defaultIfNull(
								chargeRecordMap.get("remainElecCons"), 0d)).doubleValue() * 1000));
						timeValue = String.valueOf(Math.round(((Double)ObjectUtils.defaultIfNull(
								chargeRecordMap.get("remainTime"), 0d)).doubleValue()));
					}

					// `YJM2M_201710` sends only the remaining energy per plug, and every other
					// protocol sends "energy,time".
					switch (chargeDeviceProps.getChargeDeviceProtocol()) {
						case MQTT_YJM2M_201710:
							msg2Device.append("#").append(remainValue);
							break;
						case MQTT_YJM2M_201712:
							msg2Device.append("#").append(remainValue).append(",").append(timeValue);
							break;
						case MQTT_YJM2M_201801:
							msg2Device.append("#").append(remainValue).append(",").append(timeValue);
							break;
						case MQTT_YJM2M_201804:
							msg2Device.append("#").append(remainValue).append(",").append(timeValue);
							break;
						case MQTT_EBIKE_201804:
							msg2Device.append("#").append(remainValue).append(",").append(timeValue);
							break;
						case MQTT_EBIKE_201805:
							msg2Device.append("#").append(remainValue).append(",").append(timeValue);
							break;
						default:
							msg2Device.append("#").append(remainValue).append(",").append(timeValue);
							break;
					}

				} // end for

			} // end if

		}

		return msg2Device.toString();
	}

	/**
	 * attachParam
	 * 
	 * @param chargeDeviceProps
	 * @return
	 */
	String makeupAttachParamDownMsg(ChargeDeviceProps chargeDeviceProps) {

		// Defaults for the `attachParam` fields. `unitLimit` is always "1000", and `unitLimitTime`
		// is recalculated below from the default billing info of the device.
		String floatChargeTime = "120";

		String noloadTime = "180";

		String unitLimit = "1000";
		String unitLimitTime = "180";

		StringBuilder msg2Device = new StringBuilder();

		if (ObjectUtils.isNotNull(chargeDeviceProps)) {

			BillingInfo bi = chargeDeviceCache.getDefaultBillingInfoByDeviceId(chargeDeviceProps.getDeviceId());
			// For a scheme 01 price, `unitLimitTime` is the minutes bought per unit of money: for
			// example, `unitPrice1` 2.5 gives round(150.0) = "150". A zero or negative price uses
			// `maxChargeTime`, or 600 when that is missing.
			if (bi != null && StringUtils.equals("01", bi.getSchemeType()) && bi.getUnitPrice1() != null) {
				if (bi.getUnitPrice1() > 0d) {
					unitLimitTime = "" + Math.round(bi.getUnitPrice1() * 60d);
				} else {
					unitLimitTime = "" + IntegerUtils.defaultIfNull(bi.getMaxChargeTime(), MAX_CHARGE_TIME_FOR_FREE);
				}
			}

			if (ObjectUtils.isNotNull(chargeDeviceProps.getAttachParamsMap())
			&& StringUtils.isNotBlank(chargeDeviceProps.getAttachParamsMap().get("floatChargeTime"))) {
				floatChargeTime = chargeDeviceProps.getAttachParamsMap().get("floatChargeTime");
			}

			if (ObjectUtils.isNotNull(chargeDeviceProps.getAttachParamsMap())) {
				noloadTime = StringUtils.defaultIfBlank(chargeDeviceProps.getAttachParamsMap().get("noloadTime"), noloadTime);
			}

			/* 参数下行 */
			msg2Device.append("attachParam");
			// The YJM2M protocols and unknown protocols send only `floatChargeTime`. For example,
			// with the defaults the message is "attachParam#120".
			if (chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_YJM2M_201710)
			|| chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_YJM2M_201712)
			|| chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_YJM2M_201801)
			|| chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_YJM2M_201804)) {
				msg2Device.append("#").append(floatChargeTime);
			} else if (chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_EBIKE_201804)) {
				// "hzchaoxiang" devices take the float-charge time multiplied by 60, so 120 is
				// sent as 7200. A value that is not an integer also sends 7200.
				if (StringUtils.equals("hzchaoxiang", chargeDeviceProps.getFactory())) {
					try {
						msg2Device.append("#").append(String.valueOf(Integer.parseInt(floatChargeTime) * 60));
					} catch (NumberFormatException nfe) {
						msg2Device.append("#").append(String.valueOf(60 * 120));
					}
				} else {
					msg2Device.append("#").append(floatChargeTime);
				}
				if (StringUtils.equals("hzchaoxiang", chargeDeviceProps.getFactory())) {
					// "hzchaoxiang" devices get the no-load time halved and rounded, so 180 is
					// sent as 90.
					msg2Device.append("#").append(Math.round(NumberUtils.toDouble(noloadTime) / 2));
				} else {
					msg2Device.append("#").append(noloadTime);
				}
				msg2Device.append("#").append(unitLimit);
				msg2Device.append("#").append(unitLimitTime);
			} else if (chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_EBIKE_201805)) {
				msg2Device.append("#").append(floatChargeTime);
				msg2Device.append("#").append(noloadTime);
				// Under `EBIKE_201805` only "gaea" devices receive the two unit-limit fields.
				if (StringUtils.equals("gaea", chargeDeviceProps.getFactory())) {
					msg2Device.append("#").append(unitLimit);
					msg2Device.append("#").append(unitLimitTime);
				}
			} else {
				msg2Device.append("#").append(floatChargeTime);
			}

		}

		return msg2Device.toString();
	}

	/**
	 * synctime
	 * 
	 * @param chargeDeviceProps
	 * @return
	 */
	String makeupSynctimeDownMsg(ChargeDeviceProps chargeDeviceProps) {

		// Builds "synctime#" followed by the current epoch seconds, zero-padded to ten digits. A
		// null device gives an empty string.
		StringBuilder msg2Device = new StringBuilder();

		if (ObjectUtils.isNotNull(chargeDeviceProps)) {
			/* 参数下行 */
			msg2Device.append("synctime");
			msg2Device.append("#").append(String.format("%010d", new DateTime(DateTimeZone.forID("Etc/GMT-8")).getMillis() / 1000));
		}

		return msg2Device.toString();
	}

	/**
	 * Settles a record that is still WAITING after its start. A missing flag counts as success, so
	 * the record is left alone. The start succeeds when every reported value among `remain` and
	 * `remainTime` is positive and at least one of them is reported. For example, `remain` 1.2
	 * with `remainTime` 0 marks a start-timeout failure, as does a report that has neither value.
	 * Either outcome stamps `chargeOpenTime` with the current time, so this runs only once per
	 * record.
	 */
	private void handleWaitingChargeOpenFlag(Double remain, Double remainTime, Map<String, Object> valueMap) {

		Integer chargeOpenFlag = (Integer)ObjectUtils.defaultIfNull(valueMap.get("chargeOpenFlag"), ChargeOpenFlag.FLAG_SUCCESS);

		if (chargeOpenFlag.intValue() == ChargeOpenFlag.FLAG_WAITING) {

			if ((remain != null && remainTime != null
			&& (remain.compareTo(0d) > 0 && remainTime.compareTo(0d) > 0))
			|| (remain != null && remainTime == null
			&& remain.compareTo(0d) > 0) || (remain == null && remainTime != null && remainTime.compareTo(0d) > 0)) {
				valueMap.put("chargeOpenFlag", ChargeOpenFlag.FLAG_SUCCESS);
				valueMap.put("chargeOpenTime", new Date());
			} else {
				valueMap.put("chargeOpenFlag", ChargeOpenFlag.FLAG_FAILURE_STARTWAITTIMEOUT);
				valueMap.put("chargeOpenTime", new Date());
			}

		}

	}

	/**
	 * Keeps the current, maximum, minimum and running-average power. A stored value of -1 means
	 * "no reading yet", so the first reading sets both the maximum and the minimum. A null power
	 * changes nothing.
	 */
	private void calcPowerChar(Double power, Date currTime, Map<String, Object> valueMap) {

		Double maxPower = (Double)ObjectUtils.defaultIfNull(valueMap.get("maxPower"), -1d);
		Double minPower = (Double)ObjectUtils.defaultIfNull(valueMap.get("minPower"), -1d);
		Double avgPower = (Double)ObjectUtils.defaultIfNull(valueMap.get("avgPower"), 0d);
		Integer statPowerCount = (Integer)ObjectUtils.defaultIfNull(valueMap.get("statPowerCount"), 0);

		/** 根据实时功率，判定最大功率 **/
		if (power != null) {

			valueMap.put("curPower", power);

			if (power.compareTo(maxPower) > 0 || maxPower.compareTo(0d) < 0) {
				valueMap.put("maxPower", power);
				valueMap.put("maxPowerTime", currTime != null ? currTime : new Date());
			}

			if (power.compareTo(minPower) < 0 || minPower.compareTo(0d) < 0) {
				valueMap.put("minPower", power);
				valueMap.put("minPowerTime", currTime != null ? currTime : new Date());
			}

			// Incremental mean: an average of 0.3 over 2 readings and a new reading of 0.6 give
			// (0.6 + 0.6) / 3 = 0.4.
			avgPower = (power + avgPower * statPowerCount)
					/ (statPowerCount + 1);
			statPowerCount = statPowerCount + 1;
			valueMap.put("avgPower", avgPower);
			valueMap.put("statPowerCount", statPowerCount);

		}

	}

	/**
	 * Recalculates usage and surplus from the reported remainders and returns true when a
	 * price-step change altered `chargeAmount`. Energy-metered schemes 02 and 05 measure against
	 * `remain`, and every other scheme measures against `remainTime`.
	 */
	private boolean calcChargeUsage(Double remain, Double remainTime, Map<String, Object> valueMap) {

		boolean changeChargeAmount = false;

		String schemeType = (String)ObjectUtils.defaultIfNull(valueMap.get("schemeType"), "");

		Double chargeAmount = (Double)ObjectUtils.defaultIfNull(valueMap.get("chargeAmount"), 0d);
		Double usageAmount = (Double)ObjectUtils.defaultIfNull(valueMap.get("usageAmount"), 0d);
		Double surplusAmount = (Double)ObjectUtils.defaultIfNull(valueMap.get("surplusAmount"), 0d);
		Double usageElecCons = (Double)ObjectUtils.defaultIfNull(valueMap.get("usageElecCons"), 0d);

		Double lastRemainElecCons = (Double)ObjectUtils.defaultIfNull(valueMap.get("remainElecCons"), 0d);
		Double lastRemainTime = (Double)ObjectUtils.defaultIfNull(valueMap.get("remainTime"), 0d);

		Double ttUsageElecCons = 0d;
		Double ttUsageTime = 0d;

		// The energy used since the previous report is counted only when a positive `remain` is
		// below the stored `remainElecCons`. For example, 9.0 followed by 8.7 adds 0.3, and a rise
		// adds nothing.
		ttUsageElecCons = (remain != null && remain.compareTo(0d) > 0
				&& (lastRemainElecCons.doubleValue() - remain.doubleValue() > 0)) ? (lastRemainElecCons.doubleValue() - remain
				.doubleValue()) : 0d;
		ttUsageTime = (remainTime != null && remainTime.compareTo(0d) > 0
				&& (lastRemainTime.doubleValue() - remainTime.doubleValue() > 0)) ? (lastRemainTime.doubleValue() - remainTime
				.doubleValue()) : 0d;

		// 计量充电，按电量扣费
		if (StringUtils.equals("02", schemeType)) {
			// For scheme 02 the remaining energy is the surplus. For example, `chargeAmount` 4.0
			// with `remain` 1.5 gives a usage of 2.5. Usage updates only while 0 <= surplus <=
			// `chargeAmount`.
			surplusAmount = (remain != null) ? remain : surplusAmount;
			if (chargeAmount.compareTo(0d) >= 0 && surplusAmount.compareTo(0d) >= 0 && chargeAmount.compareTo(surplusAmount) >= 0) {
				usageAmount = (chargeAmount - surplusAmount);
				usageElecCons = usageAmount;
			}

			// 按剩余电量计算用量，并按最大功率所在档位重新计算单价
		} else if (StringUtils.equals("05", schemeType)) {
			surplusAmount = (remain != null) ? remain : surplusAmount;
			if (chargeAmount.compareTo(0d) >= 0 && surplusAmount.compareTo(0d) >= 0 && chargeAmount.compareTo(surplusAmount) >= 0) {
				usageAmount = (chargeAmount - surplusAmount);
				usageElecCons = usageAmount;
			}

			// 获取基础信息（投币记录的金额在 coinMoney 中，chargeMoney 为 0）
			Double chargeMoney = (Double)ObjectUtils.defaultIfNull(valueMap.get("chargeMoney"), 0d)
					+ (Double)ObjectUtils.defaultIfNull(valueMap.get("coinMoney"), 0d);
			Double maxPower = (Double)valueMap.get("maxPower");
			Integer stepCount = (Integer)valueMap.get("stepCount");

			// The step thresholds are compared in watts, as `maxPower` (kW) * 1000. Step 1 is
			// always used, and steps 2 to 4 only when nonzero. The added price for a step comes
			// from the next price: step 1 uses `unitPrice2`, step 2 uses `unitPrice3`, and so on,
			// skipping zero prices.
			Integer stepPower1 = (Integer)valueMap.get("stepPower1");
			Integer stepPower2 = (Integer)valueMap.get("stepPower2");
			Integer stepPower3 = (Integer)valueMap.get("stepPower3");
			Integer stepPower4 = (Integer)valueMap.get("stepPower4");

			Double unitPrice1 = (Double)valueMap.get("unitPrice1");
			Double unitPrice2 = (Double)valueMap.get("unitPrice2");
			Double unitPrice3 = (Double)valueMap.get("unitPrice3");
			Double unitPrice4 = (Double)valueMap.get("unitPrice4");
			Double unitPrice5 = (Double)valueMap.get("unitPrice5");
			// 重新计算单价
			List<Integer> validSteps = new LinkedList<Integer>();
			if (stepCount >= 1 && stepPower1 != null) {
				validSteps.add(stepPower1);
			}
			if (stepCount >= 2 && stepPower2 != null && stepPower2 != 0) {
				validSteps.add(stepPower2);
			}
			if (stepCount >= 3 && stepPower3 != null && stepPower3 != 0) {
				validSteps.add(stepPower3);
			}
			if (stepCount >= 4 && stepPower4 != null && stepPower4 != 0) {
				validSteps.add(stepPower4);
			}

			List<Double> unitPriceList = new LinkedList<Double>();
			if (stepCount >= 1 && stepPower1 != null) {
				unitPriceList.add(unitPrice2);
			}
			if (stepCount >= 2 && stepPower2 != null && unitPrice3.doubleValue() != 0d) {
				unitPriceList.add(unitPrice3);
			}
			if (stepCount >= 3 && stepPower3 != null && unitPrice4.doubleValue() != 0d) {
				unitPriceList.add(unitPrice4);
			}
			if (stepCount >= 4 && stepPower4 != null && unitPrice5.doubleValue() != 0d) {
				unitPriceList.add(unitPrice5);
			}

			// The target step is the first whose threshold is at least `maxPower` in watts. When
			// no threshold is high enough, the target is one past the last step.
			int targetInterval = 0;

			for (int i = 0; i < validSteps.size(); i++) {
				if (maxPower * 1000 <= validSteps.get(i)) {
					targetInterval = i + 1;
					break;
				}
			}

			if (targetInterval == 0)
				targetInterval = validSteps.size() + 1;

			// 单价没有发生变化，则不处理
			Integer currUnitPriceFlag = (Integer)valueMap.get("currUnitPriceFlag");
			// On a step change the price becomes `unitPrice1` plus the step's added price divided
			// by its threshold in kW. The step past the last uses the last threshold + 200 W. For
			// example, with thresholds [500, 1000], prices 0.5, 0.1 and 0.2, and `maxPower` 0.8:
			// the target is step 2, the added price is 0.2 / 1.0 = 0.2, the price is 0.7, money 7
			// buys 10.0, and usage 2.5 leaves a surplus of 7.5.
			if (currUnitPriceFlag.intValue() != targetInterval) {
				Integer powerResult = (targetInterval > validSteps.size()) ?
						(validSteps.get(targetInterval - 2) + 200) :
						validSteps.get(targetInterval - 1);

				Double addPrice = unitPriceList.get(targetInterval - 1) / (powerResult * 0.001d);
				Double resultPrice = unitPrice1 + addPrice;

				changeChargeAmount = true;

				Double resultAmount = chargeMoney / resultPrice;
				// When the new amount does not exceed usage, the surplus is set to the whole new
				// amount rather than to 0.
				surplusAmount = resultAmount.compareTo(usageAmount) > 0 ? (resultAmount - usageAmount) : resultAmount;

				valueMap.put("currUnitPriceFlag", targetInterval);
				valueMap.put("chargeAmount", resultAmount);

				// The stored JSON scheme details are rewritten so that `charge_service_fee` holds
				// the new added price.
				if (valueMap.get("schemeDetails") != null) {
					JSONObject schemeDetails = JSONObject.fromObject(valueMap.get("schemeDetails").toString());
					schemeDetails.put("charge_service_fee", addPrice);
					valueMap.put("schemeDetails", schemeDetails.toString());
				}
			}

		} else {
			// Time-based schemes, including 01 and records without a scheme. The surplus is the
			// reported remaining time, and `chargeAmount` is capped at 999 only in the local copy
			// used for these comparisons.
			surplusAmount = (remainTime != null) ? remainTime : surplusAmount;
			if (chargeAmount > 999d)
				chargeAmount = 999d;
			if (chargeAmount.compareTo(0d) >= 0 && surplusAmount.compareTo(0d) >= 0 && chargeAmount.compareTo(surplusAmount) >= 0) {
				usageAmount = (chargeAmount - surplusAmount);
				// `usageElecCons` accumulates the drop in energy, while the time difference sets
				// `usageAmount`.
				usageElecCons = usageElecCons + ttUsageElecCons;
			}

			// 获取基础信息（投币记录的金额在 coinMoney 中，chargeMoney 为 0；无计费方案的记录按一档计）
			Double chargeMoney = (Double)ObjectUtils.defaultIfNull(valueMap.get("chargeMoney"), 0d)
					+ (Double)ObjectUtils.defaultIfNull(valueMap.get("coinMoney"), 0d);
			Double maxPower = (Double)valueMap.get("maxPower");
			Double avgPower = (Double)valueMap.get("avgPower");
			Integer stepCount = (Integer)ObjectUtils.defaultIfNull(valueMap.get("stepCount"), 1);

			Integer stepPower1 = (Integer)valueMap.get("stepPower1");
			Integer stepPower2 = (Integer)valueMap.get("stepPower2");
			Integer stepPower3 = (Integer)valueMap.get("stepPower3");
			Integer stepPower4 = (Integer)valueMap.get("stepPower4");

			Double unitPrice1 = (Double)valueMap.get("unitPrice1");
			Double unitPrice2 = (Double)valueMap.get("unitPrice2");
			Double unitPrice3 = (Double)valueMap.get("unitPrice3");
			Double unitPrice4 = (Double)valueMap.get("unitPrice4");
			Double unitPrice5 = (Double)valueMap.get("unitPrice5");

			Integer currUnitPriceFlag = (Integer)valueMap.get("currUnitPriceFlag");

			// 判定新单价
			Integer unitPriceFlag = 0;
			Double unitPrice = 0d;

			// stepCount限定在1到5之间
			if (stepCount < 1) {
				stepCount = 1;
			} else if (stepCount > 5) {
				stepCount = 5;
			}

			if (stepCount == 1) {
				unitPriceFlag = 1;
				unitPrice = unitPrice1;
			} else if (stepCount == 2) {
				// The step is chosen from `NumberUtils.min(maxPower, avgPower)` in kW against each
				// `stepPower` / 1000. Each bound is inclusive, so exactly 0.3 against a threshold
				// of 300 stays in the lower step.
				if (Double.compare(NumberUtils.min(maxPower, avgPower), (stepPower1 / 1000d)) <= 0) {
					unitPriceFlag = 1;
					unitPrice = unitPrice1;
				} else {
					unitPriceFlag = 2;
					unitPrice = unitPrice2;
				}
			} else if (stepCount == 3) {
				if (Double.compare(NumberUtils.min(maxPower, avgPower), (stepPower1 / 1000d)) <= 0) {
					unitPriceFlag = 1;
					unitPrice = unitPrice1;
				} else if (Double.compare(NumberUtils.min(maxPower, avgPower), (stepPower1 / 1000d)) > 0
				&& Double.compare(NumberUtils.min(maxPower, avgPower), (stepPower2 / 1000d)) <= 0) {
					unitPriceFlag = 2;
					unitPrice = unitPrice2;
				} else {
					unitPriceFlag = 3;
					unitPrice = unitPrice3;
				}
			} else if (stepCount == 4) {
				if (Double.compare(NumberUtils.min(maxPower, avgPower), (stepPower1 / 1000d)) <= 0) {
					unitPriceFlag = 1;
					unitPrice = unitPrice1;
				} else if (Double.compare(NumberUtils.min(maxPower, avgPower), (stepPower1 / 1000d)) > 0
				&& Double.compare(NumberUtils.min(maxPower, avgPower), (stepPower2 / 1000d)) <= 0) {
					unitPriceFlag = 2;
					unitPrice = unitPrice2;
				} else if (Double.compare(NumberUtils.min(maxPower, avgPower), (stepPower2 / 1000d)) > 0
				&& Double.compare(NumberUtils.min(maxPower, avgPower), (stepPower3 / 1000d)) <= 0) {
					unitPriceFlag = 3;
					unitPrice = unitPrice3;
				} else {
					unitPriceFlag = 4;
					unitPrice = unitPrice4;
				}
			} else {
				if (Double.compare(NumberUtils.min(maxPower, avgPower), (stepPower1 / 1000d)) <= 0) {
					unitPriceFlag = 1;
					unitPrice = unitPrice1;
				} else if (Double.compare(NumberUtils.min(maxPower, avgPower), (stepPower1 / 1000d)) > 0
				&& Double.compare(NumberUtils.min(maxPower, avgPower), (stepPower2 / 1000d)) <= 0) {
					unitPriceFlag = 2;
					unitPrice = unitPrice2;
				} else if (Double.compare(NumberUtils.min(maxPower, avgPower), (stepPower2 / 1000d)) > 0
				&& Double.compare(NumberUtils.min(maxPower, avgPower), (stepPower3 / 1000d)) <= 0) {
					unitPriceFlag = 3;
					unitPrice = unitPrice3;
				} else if (Double.compare(NumberUtils.min(maxPower, avgPower), (stepPower3 / 1000d)) > 0
				&& Double.compare(NumberUtils.min(maxPower, avgPower), (stepPower4 / 1000d)) <= 0) {
					unitPriceFlag = 4;
					unitPrice = unitPrice4;
				} else {
					unitPriceFlag = 5;
					unitPrice = unitPrice5;
				}
			}

			// Repricing only ever moves to a higher step with a positive price, and it applies
			// only when the result is shorter than the current amount. For example, money 1.0 at
			// 2.5 gives 150. At step 2 with a price of 2.0 it gives 120, and with usage 40 the
			// surplus becomes 80. `remainTime` is overwritten with that 80 so the next `param`
			// message carries the shortened time.
			if ((unitPriceFlag.compareTo(currUnitPriceFlag) > 0)
			&& unitPrice.compareTo(0d) > 0) {
				Double currChargeAmount = chargeMoney * unitPrice * 60.0;
				BigDecimal bd = new BigDecimal(currChargeAmount.doubleValue());
				bd = bd.setScale(4, BigDecimal.ROUND_HALF_UP);
				currChargeAmount = bd.doubleValue();

				if (currChargeAmount.compareTo(chargeAmount) < 0) {

					changeChargeAmount = true;

					chargeAmount = currChargeAmount;

					surplusAmount = chargeAmount.compareTo(usageAmount) > 0 ? (chargeAmount - usageAmount) : 0d;

					remainTime = surplusAmount;

					valueMap.put("currUnitPriceFlag", unitPriceFlag);
					valueMap.put("chargeAmount", chargeAmount);

				}
			}
		}

		// Usage values are always written back. The remainders are written only when reported, or,
		// for `remainTime`, when it was replaced by a repriced surplus.
		valueMap.put("usageAmount", usageAmount);
		valueMap.put("surplusAmount", surplusAmount);
		valueMap.put("usageElecCons", usageElecCons);

		if (remain != null)
			valueMap.put("remainElecCons", remain);
		if (remainTime != null)
			valueMap.put("remainTime", remainTime);

		return changeChargeAmount;
	}

	/**
	 * Setter injection. Each cache field stays null until its setter has been called, and the
	 * methods above dereference the caches without checking for null.
	 */
	@Override
	public void setChargeDeviceCache(ChargeDeviceCache chargeDeviceCache) {
		this.chargeDeviceCache = chargeDeviceCache;
	}

	@Override
	public void setChargeRecordCache(ChargeRecordCache chargeRecordCache) {
		this.chargeRecordCache = chargeRecordCache;
	}

	@Override
	public void setFitconnDebuggingCache(FitconnDebuggingCache fitconnDebuggingCache) {
		this.fitconnDebuggingCache = fitconnDebuggingCache;
	}

	@Override
	public void setOpsWorkOrderCache(OpsWorkOrderCache opsWorkOrderCache) {
		this.opsWorkOrderCache = opsWorkOrderCache;
	}

	@Override
	public void setChargeOrderEventPublisher(ChargeOrderEventPublisher chargeOrderEventPublisher) {
		this.chargeOrderEventPublisher = chargeOrderEventPublisher;
	}

	/**
	 * The up-message result is always success. When `needRespond` is set, it is replaced entirely
	 * by the result of `handleDownMessage`, so a failed down message is what the caller sees.
	 */
	@Override
	public MsgHandleResponse handleUpMessage(ChargeDeviceProps chargeDeviceProps, MqttMessage mqttMessage) {

		if (logger.isDebugEnabled()) {
			logger.debug(" >>>>>> start handleUpMessage >>>>>> ");
			logger.debug(" chargeDeviceProps : " + JsonConvertUtils.convertToString(chargeDeviceProps));
		}

		MsgHandleResponse res = new MsgHandleResponse();
		res.setStatus(0);
		res.setMsg("处理上行（设备到服务器）消息成功");
		if (needRespond && res.getStatus() == 0) {
			res = handleDownMessage(chargeDeviceProps);
		}

		if (logger.isDebugEnabled()) {
			logger.debug(" <<<<<<< end handleUpMessage <<<<<<< ");
		}

		return res;
	}

	/**
	 * The base version sends nothing and reports success. Subclasses override it to build and send
	 * the actual down message.
	 */
	protected MsgHandleResponse handleDownMessage(ChargeDeviceProps chargeDeviceProps) {

		if (logger.isDebugEnabled()) {
			logger.debug(" >>>>>> start handleDownMessage >>>>>> ");
			logger.debug(" chargeDeviceProps    : " + JsonConvertUtils.convertToString(chargeDeviceProps));
		}

		MsgHandleResponse res = new MsgHandleResponse();
		res.setStatus(0);
		res.setMsg("处理下行（服务器到设备）消息成功");

		if (logger.isDebugEnabled()) {
			logger.debug(" <<<<<<< end handleDownMessage <<<<<<< ");
		}

		return res;
	}

	/**
	 * Sends msg2Device to the device as this handler's opType. The result is success only when the
	 * message reached the broker; a missing device sends nothing and fails.
	 */
	MsgHandleResponse respondDownMessage(ChargeDeviceProps chargeDeviceProps, String msg2Device) {
		MsgHandleResponse res = new MsgHandleResponse();
		res.setStatus(-1);
		res.setMsg("处理下行（服务器到设备）消息失败 >>> " + opType);
		if (chargeDeviceProps != null && chargeDeviceProps.getDeviceId() != null
				&& response2device(chargeDeviceProps.getDeviceId(), msg2Device, opType)) {
			res.setStatus(0);
			res.setMsg("处理下行（服务器到设备）消息成功 >>> " + opType);
		}
		return res;
	}

	/**
	 * Refunds a paid trade order whose charge record could not be stored, so that no card is
	 * debited for a charge that is never started.
	 */
	void refundTradeOrder(String orderId, Double refundMoney) {
		TradeOrderRefundRequest refundRequest = new TradeOrderRefundRequest();
		refundRequest.setOrderId(orderId);
		// The refund number is a random UUID with its hyphens removed and lower-cased, 32 hex
		// characters, so every call submits a separate refund request.
		refundRequest.setRefundNo(UUID.randomUUID().toString().replaceAll("-", "").toLowerCase());
		refundRequest.setRefundMoney(refundMoney);
		// The refund outcome is only logged. The caller gets no result and cannot see a failed
		// refund.
		boolean r = chargeRecordCache.refundTradeOrder(refundRequest).isSuccess();
		logger.info("充电记录保存失败，交易订单[" + orderId + "]退款" + (r ? "成功" : "失败"));
	}

	/**
	 * Plug-specific variant of `handleDownMessage`. Like the other base version it sends nothing
	 * and reports success until a subclass overrides it.
	 */
	protected MsgHandleResponse handleDownMessage(ChargeDeviceProps chargeDeviceProps, String plugId) {

		if (logger.isDebugEnabled()) {
			logger.debug(" >>>>>> start handleDownMessage >>>>>> ");
			logger.debug(" chargeDeviceProps    : " + JsonConvertUtils.convertToString(chargeDeviceProps));
			logger.debug(" plugId               : " + plugId);
		}

		MsgHandleResponse res = new MsgHandleResponse();
		res.setStatus(0);
		res.setMsg("处理下行（服务器到设备）消息成功");

		if (logger.isDebugEnabled()) {
			logger.debug(" <<<<<<< end handleDownMessage <<<<<<< ");
		}

		return res;
	}

}
