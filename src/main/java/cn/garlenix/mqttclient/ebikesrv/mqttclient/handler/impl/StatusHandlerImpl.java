/*
 * Handles a device's status report received over MQTT. It first marks open work orders of types
 * 101, 102 and 103 on plug "0" as recovered. It then parses remaining charge, power and remaining
 * time for each plug from the '#'-separated payload and writes load snapshots for the device, each
 * plug and each active charge order. Using the inherited caches, it opens or finishes charge
 * records, updates plug states and closes debugging sessions. handleUpMessage ends by calling
 * handleDownMessage when needRespond is set, so the device gets a reply listing each plug's
 * status.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl;

import cn.garlenix.mqttclient.ebikesrv.common.utils.CollectionUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.DateFormatUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.DoubleUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.JsonConvertUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.MapUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.NumberUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.ObjectUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.constant.ChargeOpenFlag;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.constant.FinishReason;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProtocolEnum;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.MsgHandleResponse;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.OpsWorkOrder;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.RefreshChargeRecordResult;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class StatusHandlerImpl extends MqttMessageHandlerImpl implements MqttMessageHandler {

	/**
	 * Milliseconds, compared against the age of a record's chargeTime: once a charge is more than
	 * 10000 ms old, its readings are acted on even if the open was never confirmed.
	 */
	private static final long START_RESULT_TIMEOUT = 10000;

	public StatusHandlerImpl(MqttClient mqttClient, MqttMsgLogDao mqttMsgLogDao) {
		super("status", mqttClient, mqttMsgLogDao, true);
	}

	@Override
	public MsgHandleResponse handleUpMessage(ChargeDeviceProps chargeDeviceProps, MqttMessage mqttMessage) {
		if (logger.isDebugEnabled()) {
			logger.debug(" >>>>>> start handleUpMessage >>>>>> ");
		}
		// The response starts as a failure (-1) and is only set to 0 after every plug has been
		// processed; any early return keeps -1.
		MsgHandleResponse res = new MsgHandleResponse();
		// 设置响应结果的初始值
		res.setStatus(-1);
		res.setMsg("处理上行（设备到服务器）消息失败 <<< 设备各插座的状态的查询");

		if (
				(chargeDeviceProps == null)
				||
				(StringUtils.isBlank(chargeDeviceProps.getDeviceId()))
				) {
			if (logger.isDebugEnabled()) {
				logger.debug(" <<<<<<< end handleUpMessage <<<<<<< ");
			}
			return res;
		}

		// Work orders are looked up against plug "0" with flag "N" for each of the three types,
		// and the lists are merged. Every order is marked recovered, and those whose status is
		// "10" are also archived directly.
		Integer plugSn = 0;
		List<OpsWorkOrder> opsWorkOrderList101 = opsWorkOrderCache.getOpsWorkOrderList(chargeDeviceProps.getDeviceId(), String.valueOf(plugSn), "101", "N");
		List<OpsWorkOrder> opsWorkOrderList102 = opsWorkOrderCache.getOpsWorkOrderList(chargeDeviceProps.getDeviceId(), String.valueOf(plugSn), "102", "N");
		List<OpsWorkOrder> opsWorkOrderList103 = opsWorkOrderCache.getOpsWorkOrderList(chargeDeviceProps.getDeviceId(), String.valueOf(plugSn), "103", "N");
		List<OpsWorkOrder> opsWorkOrderList = new ArrayList<OpsWorkOrder>();
		opsWorkOrderList.addAll(opsWorkOrderList101);
		opsWorkOrderList.addAll(opsWorkOrderList102);
		opsWorkOrderList.addAll(opsWorkOrderList103);
		if (CollectionUtils.sizeIsNotEmptyIgnoreNull(opsWorkOrderList)) {
			for (OpsWorkOrder opsWorkOrder : opsWorkOrderList) {
				// 恢复服务记录
				opsWorkOrder.setIsRecovery("Y");
				opsWorkOrder.setRecoveryTime(new Date());
				opsWorkOrderCache.recoveryOpsWorkOrder(opsWorkOrder);

				if (StringUtils.equals("10", opsWorkOrder.getOpsworkorderStatus())) {
					// 归档服务记录
					Map<String, Object> archiveMap = new HashMap<String, Object>();
					archiveMap.put("archiver", "EBIKE");
					archiveMap.put("archiveType", "10");
					archiveMap.put("archiveTime", new Date());
					archiveMap.put("archiveDesc", "直接归档");
					opsWorkOrderCache.archiveOpsWorkOrder(opsWorkOrder, archiveMap);
				}
			}
		}

		String deviceId = chargeDeviceProps.getDeviceId();
		// The payload is decoded with the platform default charset before being split on '#'.
		String rcvdMsg = new String(mqttMessage.getPayload());
		String[] rcvdMsgArray = rcvdMsg.split("#");
		// A null plug count becomes 0, so the arrays are empty and the plug loop never runs; only
		// a device load map with sum 0.0 is saved.
		Integer plugCount = (chargeDeviceProps.getPlugCount() != null) ? chargeDeviceProps.getPlugCount() : 0;

		Double[] remains = new Double[plugCount];
		Double[] powers = new Double[plugCount];
		Double[] times = new Double[plugCount];

		Date currTime = new Date();

		if (
				!chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_EBIKE_201804)
				&&
				!chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_EBIKE_201805)) {

			// Fields 0 and 1 are the header. With plugCount 2 and at least 8 fields, the
			// remain/power pairs sit at 2,3 and 4,5, and times at (2+6)-(2-i), which is 6 and 7.
			// With only 6 fields the times stay null. With fewer fields, all values stay null.
			if (rcvdMsgArray.length >= ((plugCount*3)+2)) {
				for (int i = 0; i < plugCount; i++) {
					String strRemain = rcvdMsgArray[(2 + (i*2))];
					String strPower = rcvdMsgArray[(2 + (i*2) + 1)];
					String strTime = rcvdMsgArray[(2 + (plugCount*3)) - (plugCount-i)];
					// A value that does not parse becomes null rather than throwing, and a null is
					// read later as "not reported".
					remains[i] = NumberUtils.isParsable(strRemain) ? Double.parseDouble(strRemain) : null;
					powers[i] = NumberUtils.isParsable(strPower) ? Double.parseDouble(strPower) : null;
					times[i] = NumberUtils.isParsable(strTime) ? Double.parseDouble(strTime) : null;
				}
			} else if (rcvdMsgArray.length >= ((plugCount*2)+2)) {
				for (int i = 0; i < plugCount; i++) {
					String strRemain = rcvdMsgArray[(2 + (i*2))];
					String strPower = rcvdMsgArray[(2 + (i*2) + 1)];
					remains[i] = NumberUtils.isParsable(strRemain) ? Double.parseDouble(strRemain) : null;
					powers[i] = NumberUtils.isParsable(strPower) ? Double.parseDouble(strPower) : null;
				}
			}
		} else {

			// status#I3HH0101808310001#0,1200,1200#0,1545,1545
			if (rcvdMsgArray.length >= (plugCount+2)) {
				for (int i = 0; i < plugCount; i++) {
					String strPlugValue = rcvdMsgArray[(2 + i)];
					String[] plugValArray = strPlugValue.split(",");
					String strRemain = (plugValArray.length >= 1) ? plugValArray[0] : null;
					String strTime = (plugValArray.length >= 2) ? plugValArray[1] : null;
					String strPower = (plugValArray.length >= 3) ? plugValArray[2] : null;
					remains[i] = NumberUtils.isParsable(strRemain) ? Double.parseDouble(strRemain) : null;
					powers[i] = NumberUtils.isParsable(strPower) ? Double.parseDouble(strPower) : null;
					times[i] = NumberUtils.isParsable(strTime) ? Double.parseDouble(strTime) : null;
				}
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug(" deviceId     : " + deviceId);
			logger.debug(" remains      : " + JsonConvertUtils.convertToString(remains));
			logger.debug(" powers       : " + JsonConvertUtils.convertToString(powers));
			logger.debug(" times        : " + JsonConvertUtils.convertToString(times));
		}

		Map<String, Object> chargedeviceLoadMap = new HashMap<String, Object>();
		chargedeviceLoadMap.put("CHGDEVICEID", chargeDeviceProps.getChargedeviceId());
		chargedeviceLoadMap.put("CHGDEVICENO", chargeDeviceProps.getChargedeviceNo());
		// The same currTime is formatted for device, plug and order maps, so one report produces a
		// single consistent snapshot time.
		chargedeviceLoadMap.put("LOADTIME", DateFormatUtils.format(currTime, "yyyyMMddHHmmss"));
		chargedeviceLoadMap.put("DEVICEID", chargeDeviceProps.getDeviceId());
		chargedeviceLoadMap.put("PLUG_COUNT", plugCount);
		Double sumLoadValue = 0.0;

		for (int i = 1; i <= plugCount; i++) {

			Map<String, Object> chargeplugLoadMap = new HashMap<String, Object>();
			// Plugs are numbered from 1 while the arrays are 0-based. The plug number is the
			// device number plus a two-digit index, so plug 3 gives the suffix "03".
			chargeplugLoadMap.put("CHGPLUGNO", chargeDeviceProps.getChargedeviceNo() + String.format("%02d", i));
			chargeplugLoadMap.put("LOADTIME", DateFormatUtils.format(currTime, "yyyyMMddHHmmss"));

			String plugId = String.valueOf(i);
			Double remain = remains[i-1];
			Double power = powers[i-1];
			Double time = times[i-1];
			// Power goes through defaultIfNegValue with 0.0 fallbacks and is then divided by 1000,
			// so a reading of 1545 is stored as 1.545.
			Double loadValue = DoubleUtils.defaultIfNegValue(power, 0.0, 0.0) / 1000;
			chargeplugLoadMap.put("LOADVALUE", loadValue);

			chargedeviceLoadMap.put("P"+String.format("%02d", i)+"_LOADVALUE", loadValue);

			sumLoadValue += loadValue;

			// Only plugs with an active charge record take this branch; refreshChargeRecord
			// supplies both the resend flag and the record's value map.
			if (chargeRecordCache.checkIsCharging(deviceId, plugId)) {
				Map<String, Object> chargeorderLoadMap = new HashMap<String, Object>();
				RefreshChargeRecordResult result = refreshChargeRecord(deviceId, plugId, remain, power, time, currTime);
				if (logger.isDebugEnabled()) {
					logger.debug(" RefreshChargeRecordResult : " + JsonConvertUtils.convertToString(result));
				}

				boolean  resendParam = result.isResendParamFlag();
				Map<String, Object> valueMap = result.getChargeRecordValueMap();
				chargeorderLoadMap.put("CHGORDERNO", valueMap.get("chargeRecordId"));
				chargeorderLoadMap.put("LOADTIME", DateFormatUtils.format(currTime, "yyyyMMddHHmmss"));
				chargeorderLoadMap.put("LOADVALUE", loadValue);

				if (MapUtils.isNotEmpty(valueMap)
						&& ObjectUtils.isNotNull(valueMap.get("chargeTime"))
						) {
					// A missing open flag is treated as waiting.
					Integer chargeOpenFlag = (Integer) ObjectUtils.defaultIfNull(valueMap.get("chargeOpenFlag"), ChargeOpenFlag.FLAG_WAITING);	//是否已下发开启充电(开启充电 1 未开启 0 已开启)
					Date chargeTime = (Date) valueMap.get("chargeTime");
					long timeInterval = System.currentTimeMillis() - chargeTime.getTime();	//时间间隔(毫秒)
					if (logger.isDebugEnabled()) {
						logger.debug(" chargeOpenFlag       : " + chargeOpenFlag);
						logger.debug(" timeInterval         : " + timeInterval);
						logger.debug(" chargeRecordValueMap : " + JsonConvertUtils.convertToString(valueMap));
					}

					// A waiting record whose chargeTime is 4000 ms old is left alone; only its
					// order load snapshot is saved.
					if (
							(chargeOpenFlag == ChargeOpenFlag.FLAG_SUCCESS)
							||
								(timeInterval > START_RESULT_TIMEOUT)
							) {

						// Every reading that is present must be above 0. If both readings are
						// null, or any present reading is 0 or less, the record is finished. For
						// example, remain 0 with time 1200 fails all three clauses.
						if (
								(
										(remain != null && time != null && remain.compareTo(0.0d) > 0 && time.compareTo(0.0d) > 0)
									||
										(remain != null && time == null && remain.compareTo(0.0d) > 0)
									||
										(remain == null && time != null && time.compareTo(0.0d) > 0)
								)
							) {	// 还有充电电量或充电时间
							// The first qualifying report for a waiting record flips the flag to
							// success, stamps the open time and publishes "open" once. Later
							// reports only update the record.
							if (chargeOpenFlag == ChargeOpenFlag.FLAG_WAITING) {
								valueMap.put("chargeOpenFlag", ChargeOpenFlag.FLAG_SUCCESS);	//是否已下发开启充电(开启充电 1 未开启 0 已开启)
								valueMap.put("chargeOpenTime", new Date());	//开启充电时间

								chargeRecordCache.updateChargeRecord(deviceId, plugId, valueMap);

								// 推送 【状态变化-充电开启】
								chargeOrderEventPublisher.publishEvent(
										"open"
										, chargeRecordCache.getBeChargingRecord((String) valueMap.get("chargeRecordId"))
								);

							} else {
								chargeRecordCache.updateChargeRecord(deviceId, plugId, valueMap);
							}

							// The device is re-sent its remaining limits: remainElecCons is scaled
							// by 1000 and rounded, and remainTime is rounded, so 1.2 and 60.4 on
							// plug 1 give "start#1#1200#60". The 100 ms pause follows each send,
							// and an interrupt restores the thread's interrupt flag.
							if (resendParam) {
								Double remainElecCons = (Double) valueMap.get("remainElecCons");
								Double remainTime = (Double) valueMap.get("remainTime");
								String msg2Device = "start" + "#" + plugId + "#"
										+ Math.round(remainElecCons * 1000) + "#" + Math.round(remainTime);
								response2device(deviceId, msg2Device, "start");

								try {
									TimeUnit.MILLISECONDS.sleep(100);
								} catch (InterruptedException e) {
									logger.error(e.getMessage(), e.fillInStackTrace());
									Thread.currentThread().interrupt();
								}
							}
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug(" >>> 剩余充电电量或剩余充电时间小于等于0，结束充电记录 >>> ");
								logger.debug(" chargeOpenFlag   : " + chargeOpenFlag);
								logger.debug(" remain           : " + remain);
								logger.debug(" time             : " + time);
							}

							// 结束充电记录
							Map<String, Object> finishValueMap = Maps.newHashMap();
							// When the flag reads start-wait-timeout, only the flag and a fresh
							// open time are written and the reason is the timeout. Otherwise the
							// whole refreshed map is written and the reason is surplus zero.
							if (chargeOpenFlag == ChargeOpenFlag.FLAG_FAILURE_STARTWAITTIMEOUT) {
								Map<String, Object> mapTemp = Maps.newHashMap();
								mapTemp.put("chargeOpenFlag", chargeOpenFlag);
								mapTemp.put("chargeOpenTime", new Date());

								chargeRecordCache.updateChargeRecord(deviceId, plugId, mapTemp);

								finishValueMap.put("finishReason", FinishReason.REASON_STARTWAITTIMEOUT);
							} else {
								chargeRecordCache.updateChargeRecord(deviceId, plugId, valueMap);

								finishValueMap.put("finishReason", FinishReason.REASON_SURPLUS_ZERO);
							}
							// Finish power uses the same division by 1000 as LOADVALUE; a plug that
							// reported no power has none.
							finishValueMap.put("finishPower", power != null ? power/1000 : null);

							// The finish event is read from the history records, so
							// finishChargeRecord must run before the publish.
							chargeRecordCache.finishChargeRecord(deviceId, plugId, finishValueMap);

							// 推送 【状态变化-充电结束】
							chargeOrderEventPublisher.publishEvent(
									"finish"
									, chargeRecordCache.getHistoryChargeRecord((String) valueMap.get("chargeRecordId"))
							);

							// 更新充电桩的插座状态
							if (StringUtils.equals("1", chargeDeviceProps.getOpStatus())) {	//设备启用标志 0 未启用 1 启用
								chargeDeviceCache.updatePlugStatus(deviceId, plugId, "0");	//插座状态：0 空闲 1充电 2 充电中（暂不用） 3 预约 4 未接线 5 故障 9未确定
							} else {
								chargeDeviceCache.updatePlugStatus(deviceId, plugId, "9");	//插座状态：0 空闲 1充电 2 充电中（暂不用） 3 预约 4 未接线 5 故障 9未确定
							}

							// Stop is sent only while the device still reports something positive.
							// Examples are a timed-out start, or remain 0 with time 1200, where
							// the record was finished but the plug may still be delivering.
							if (
									(
											(remain != null && remain.compareTo(0.0d) > 0)
											||
											(time != null && time.compareTo(0.0d) > 0)
									)
								) {
								String msg2Device = "stop" + "#" + plugId;
								response2device(deviceId, msg2Device, "stop");
							}
						}
					}
				}

				// The order load snapshot is saved for every charging plug, whether or not the
				// record changed.
				chargeRecordCache.saveChargeorderLoadMap(chargeorderLoadMap);
			} else {

				// With no record but positive readings, only the in-memory plug properties are
				// marked "U" and enabled; no charge record is created. The map is keyed by
				// Integer, hence the parse of plugId.
				if (
						(
								(remain != null && time != null && remain.compareTo(0.0d) > 0 && time.compareTo(0.0d) > 0)
							||
								(remain != null && time == null && remain.compareTo(0.0d) > 0)
							||
								(remain == null && time != null && time.compareTo(0.0d) > 0)
						)
					) { // 还有充电电量或充电时间

					// 实际已经开始了充电
					// 更新内存插座的信息
					if (
							(chargeDeviceProps.getPlugPropsMap() != null)
							&&
							(chargeDeviceProps.getPlugPropsMap().get(Integer.parseInt(plugId)) != null)
							) {
						chargeDeviceProps.getPlugPropsMap().get(Integer.parseInt(plugId)).setStatus("U"); // U-充电中
						chargeDeviceProps.getPlugPropsMap().get(Integer.parseInt(plugId)).setOpStatus("1");	// 设备启用标志 0 未启用 1 启用
					}
					
				} else if (fitconnDebuggingCache.checkIsDebugging(deviceId, plugId)) {
					// 调试结束
					Map<String, Object> valueMap = new HashMap<String, Object>();
					valueMap.put("debugFinishTime", new Date());
					fitconnDebuggingCache.finishFitconnDebuggingLog(deviceId, plugId, valueMap);
					if (StringUtils.equals("1", chargeDeviceProps.getOpStatus())) {	//设备启用标志 0 未启用 1 启用
						chargeDeviceCache.updatePlugStatus(deviceId, plugId, "0");	//插座状态：0 空闲 1充电 2 充电中（暂不用） 3 预约 4 未接线 5 故障 9未确定
					} else {
						chargeDeviceCache.updatePlugStatus(deviceId, plugId, "9");	//插座状态：0 空闲 1充电 2 充电中（暂不用） 3 预约 4 未接线 5 故障 9未确定
					}
				}
			}

			// The plug load snapshot is saved for every plug, whichever branch ran.
			chargeRecordCache.saveChargeplugLoadMap(chargeplugLoadMap);
		}

		// The sum of the per-plug values after the division by 1000, for example 1.2 + 0.0 = 1.2.
		chargedeviceLoadMap.put("SUM_LOADVALUE", sumLoadValue);
		chargeRecordCache.saveChargedeviceLoadMap(chargedeviceLoadMap);
		

		// 设置响应结果
		res.setStatus(0);
		res.setMsg("处理上行（设备到服务器）消息成功 <<< 设备各插座的状态的查询");

		// On success the result is replaced by handleDownMessage's, so the final status reports
		// whether the reply to the device was sent.
		if (needRespond && res.getStatus() == 0) {
			res = handleDownMessage(chargeDeviceProps);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(" <<<<<<< end handleUpMessage <<<<<<< ");
		}
		return res;
	}

	/**
	 * Builds the reply as opType followed by "#status" for each plug, numbered from 1. A missing
	 * or blank status is sent as "F", so two plugs with statuses "U" and none give opType +
	 * "#U#F". A null plug count gives opType alone. The status is set to 0 only when
	 * response2device returns true.
	 */
	@Override
	public MsgHandleResponse handleDownMessage(ChargeDeviceProps chargeDeviceProps) {
		if (logger.isDebugEnabled()) {
			logger.debug(" >>>>>> start handleDownMessage >>>>>> ");
		}
		MsgHandleResponse res = new MsgHandleResponse();
		// 设置响应结果的初始值
		res.setStatus(-1);
		res.setMsg("处理下行（服务器到设备）消息失败 >>> 设备各插座的状态的查询");

		if (chargeDeviceProps == null || chargeDeviceProps.getDeviceId() == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(" <<<<<<< end handleDownMessage <<<<<<< ");
			}
			return res;
		}

		Integer plugCount = (chargeDeviceProps.getPlugCount() != null) ? chargeDeviceProps.getPlugCount() : 0;
		StringBuilder msg2Device = new StringBuilder();
		msg2Device.append(opType);
		for (int i = 1; i <= plugCount; i++) {
			String plugStatus = null;
			if (
					(chargeDeviceProps.getPlugPropsMap() != null)
					&&
					(chargeDeviceProps.getPlugPropsMap().get(i) != null)
					) {
				plugStatus = chargeDeviceProps.getPlugPropsMap().get(i).getStatus();
			}
			plugStatus = (StringUtils.isNotBlank(plugStatus) ? plugStatus.trim() : "F");
			msg2Device.append("#").append(plugStatus);
		}

		boolean bp = response2device(chargeDeviceProps.getDeviceId(), msg2Device.toString(), opType);

		if (bp) {
			res.setStatus(0);
			res.setMsg("处理下行（服务器到设备）消息成功 >>> 设备各插座的状态的查询");
		}
		if (logger.isDebugEnabled()) {
			logger.debug(" <<<<<<< end handleDownMessage <<<<<<< ");
		}
		return res;
	}

}
