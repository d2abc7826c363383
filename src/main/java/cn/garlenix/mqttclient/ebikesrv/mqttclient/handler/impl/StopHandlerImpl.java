/*
 * Handles a device's stop-charging report. It splits the '#'-separated payload into plug, reason,
 * power and remaining fields and refreshes the cached charge record. It then either sends a start
 * command back to resume charging, or finishes the record and publishes a finish event. A load
 * sample is stored in both cases, and afterwards the plug status in the device cache is set from
 * the device's op status. When no charge record is cached for the plug, an open fitconn debugging
 * log is closed instead.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl;

import cn.garlenix.mqttclient.ebikesrv.common.utils.DateFormatUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.MapUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.constant.ChargeOpenFlag;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.constant.FinishReason;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProtocolEnum;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.MsgHandleResponse;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.RefreshChargeRecordResult;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class StopHandlerImpl extends MqttMessageHandlerImpl implements MqttMessageHandler {

    /**
     * Registers this handler under the "stop" name with the shared client and message-log DAO.
     */
    public StopHandlerImpl(MqttClient mqttClient, MqttMsgLogDao mqttMsgLogDao) {
        super("stop", mqttClient, mqttMsgLogDao, false);
    }

    @Override
    public MsgHandleResponse handleUpMessage(ChargeDeviceProps chargeDeviceProps, MqttMessage mqttMessage) {
        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> start handleUpMessage >>>>>> ");
        }
        // Starts as failure (-1); only a device with a non-blank id reaches the success path.
        MsgHandleResponse res = new MsgHandleResponse();
        res.setStatus(-1);
        res.setMsg("处理上行（设备到服务器）消息失败 <<< 结束充电命令");
        if (chargeDeviceProps!=null && StringUtils.isNotBlank(chargeDeviceProps.getDeviceId())) {
            boolean continueCharge = false;
            String deviceId = chargeDeviceProps.getDeviceId();
            // The payload bytes are decoded with the platform default charset.
            String rcvdMsg = new String(mqttMessage.getPayload());
            String[] rcvdMsgArray = rcvdMsg.split("#");
            String plugId = null;
            String remain = null;
            String stopReason = null;
            String stopPower = null;
            String remainTime = null;
            // One timestamp is reused for the record refresh, the LOADTIME value and the 120000 ms
            // reopen window.
            Date currTime = new Date();
            boolean ebikeLayout = chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_EBIKE_201804) || chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_EBIKE_201805);
            // Field positions depend on the layout. For the 201804/201805 ebike protocols,
            // "a#b#2#1#500#30#60" gives plug 2, reason 1, power 500, remain 30 and time 60. Other
            // protocols read remain at index 3, reason at 4 and power at 5. Missing trailing
            // fields stay null.
            if (rcvdMsgArray.length >= 3) plugId = rcvdMsgArray[2];
            if (rcvdMsgArray.length > (ebikeLayout ? 5 : 3)) remain = rcvdMsgArray[ebikeLayout ? 5 : 3];
            if (rcvdMsgArray.length > (ebikeLayout ? 3 : 4)) stopReason = rcvdMsgArray[ebikeLayout ? 3 : 4];
            if (rcvdMsgArray.length > (ebikeLayout ? 4 : 5)) stopPower = rcvdMsgArray[ebikeLayout ? 4 : 5];
            if (rcvdMsgArray.length >= 7) remainTime = rcvdMsgArray[6];
            Map<String, Object> chargeRecordMap = chargeRecordCache.getChargeRecordMap(deviceId, plugId);
            if (MapUtils.isNotEmpty(chargeRecordMap)) {
                Map<String, Object> chargeorderLoadMap = new HashMap<>();
                // Missing or unparsable numbers stay 0.0; parse errors are logged and do not stop
                // the handling.
                Double valRemain = 0.0;
                Double valStopPower = 0.0;
                Double valRemainTime = 0.0;
                if (StringUtils.isNotBlank(remain)) {
                    try {
                        valRemain = Double.parseDouble(remain);
                    } catch (NumberFormatException e) {
                        logger.error(e.getMessage(), e.fillInStackTrace());
                    }
                }
                if (StringUtils.isNotBlank(stopPower)) {
                    try {
                        valStopPower = Double.parseDouble(stopPower);
                    } catch (NumberFormatException e) {
                        logger.error(e.getMessage(), e.fillInStackTrace());
                    }
                }
                if (StringUtils.isNotBlank(remainTime)) {
                    try {
                        valRemainTime = Double.parseDouble(remainTime);
                    } catch (NumberFormatException e) {
                        logger.error(e.getMessage(), e.fillInStackTrace());
                    }
                }
                // The refresh must come first because the load map and the cache update both read
                // the refreshed record values.
                RefreshChargeRecordResult result = refreshChargeRecord(deviceId, plugId, valRemain, valStopPower, valRemainTime, currTime);
                chargeorderLoadMap.put("CHGORDERNO", result.getChargeRecordValueMap().get("chargeRecordId"));
                chargeorderLoadMap.put("LOADTIME", DateFormatUtils.format(currTime, "yyyyMMddHHmmss"));
                // Power is divided by 1000, so 500 is stored as 0.5.
                chargeorderLoadMap.put("LOADVALUE", valStopPower/1000);
                chargeRecordCache.updateChargeRecord(deviceId, plugId, result.getChargeRecordValueMap());
                Integer chargeOpenFlag = (Integer)result.getChargeRecordValueMap().get("chargeOpenFlag");
                Date chargeOpenTime = (Date)result.getChargeRecordValueMap().get("chargeOpenTime");
                // Charging resumes only when all of these hold: the protocol is none of the two
                // ebike ones or the YJM2M one, and the reason is plug pull-out. In addition,
                // either power, remain and remaining time are all positive, or the charge opened
                // successfully less than 120000 ms ago.
                if (!(chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_EBIKE_201804) ||
                        chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_EBIKE_201805) ||
                        chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_YJM2M_201804)) &&
                        StringUtils.equals(stopReason, FinishReason.REASON_PLUGPULLOUT) &&
                        ((valStopPower.compareTo(0.0)>0 && valRemain.compareTo(0.0)>0 && valRemainTime.compareTo(0.0)>0)
                        ||(chargeOpenFlag==ChargeOpenFlag.FLAG_SUCCESS && (currTime.getTime()-chargeOpenTime.getTime())<120000))) {
                    // Values are rounded, so remain 29.6 and time 59.5 give "start#2#30#60".
                    String msg2Device = "start#" + plugId + "#" + Math.round(valRemain) + "#" + Math.round(valRemainTime);
                    response2device(deviceId, msg2Device, "start");
                    continueCharge = true;
                }
                if (!continueCharge) {
                    Map<String, Object> finishValueMap = new HashMap<>();
                    finishValueMap.put("finishReason", stopReason);
                    if (StringUtils.isNotBlank(stopPower)) {
                        try {
                            // Uses the same division by 1000 as the load value; the key is left
                            // out when the power does not parse.
                            finishValueMap.put("finishPower", Double.valueOf(stopPower)/1000);
                        } catch (NumberFormatException e) {
                            logger.error(e.getMessage(), e.fillInStackTrace());
                        }
                    }
                    chargeRecordCache.finishChargeRecord(deviceId, plugId, finishValueMap);
                    // The history lookup uses the record id read before the refresh. It runs after
                    // finishChargeRecord so that the finished record is found.
                    chargeOrderEventPublisher.publishEvent("finish", chargeRecordCache.getHistoryChargeRecord((String)chargeRecordMap.get("chargeRecordId")));
                }
                // Saved whether charging resumes or finishes.
                chargeRecordCache.saveChargeorderLoadMap(chargeorderLoadMap);
            } else {
                // With no cached record, a plug under fitconn debugging has its log closed,
                // stamped with the current time.
                if (fitconnDebuggingCache.checkIsDebugging(deviceId, plugId)) {
                    Map<String, Object> valueMap = new HashMap<>();
                    valueMap.put("debugFinishTime", new Date());
                    fitconnDebuggingCache.finishFitconnDebuggingLog(deviceId, plugId, valueMap);
                }
            }
            logger.debug(" chargedevice opstatus    : " + chargeDeviceProps.getOpStatus());
            logger.debug(" continueCharge           : " + continueCharge);
            // With op status "1", the plug becomes "0" only when charging finished. Any other op
            // status sets "9", even if a start was sent.
            if (StringUtils.equals("1", chargeDeviceProps.getOpStatus())) {
                if (!continueCharge) {
                    logger.debug(" deviceId : " + deviceId);
                    logger.debug(" plugId   : " + plugId);
                    chargeDeviceCache.updatePlugStatus(deviceId, plugId, "0");
                }
            } else {
                chargeDeviceCache.updatePlugStatus(deviceId, plugId, "9");
            }
            res.setStatus(0);
            res.setMsg("处理上行（设备到服务器）消息成功 <<< 结束充电命令");
            // When needRespond is set, the result is replaced by that of handleDownMessage, which
            // always reports success.
            if (needRespond && res.getStatus() == 0) {
                res = handleDownMessage(chargeDeviceProps);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(" <<<<<<< end handleUpMessage <<<<<<< ");
        }
        return res;
    }

    /**
     * Sends nothing to the device and only returns a success response.
     */
    @Override
    public MsgHandleResponse handleDownMessage(ChargeDeviceProps chargeDeviceProps) {
        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> start handleDownMessage >>>>>> ");
        }
        MsgHandleResponse res = new MsgHandleResponse();
        res.setStatus(0);
        res.setMsg("处理下行（服务器到设备）消息成功 >>> 结束充电命令");
        if (logger.isDebugEnabled()) {
            logger.debug(" <<<<<<< end handleDownMessage <<<<<<< ");
        }
        return res;
    }
}
