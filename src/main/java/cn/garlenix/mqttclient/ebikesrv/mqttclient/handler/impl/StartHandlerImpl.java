/*
 * Processes a device's reply to a start-charge command for one plug. handleUpMessage reads the
 * plug number and result code from the '#'-separated payload. It then advances either the plug's
 * waiting charge record or, when there is none, its debugging session. A result of "0" marks the
 * charge open, may send a voice prompt for two device models and publishes an "open" event. Any
 * other code closes the record with that code as finish reason, resets the plug status and
 * publishes a "finish" event. handleDownMessage sends nothing and only reports success.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl;

import cn.garlenix.mqttclient.ebikesrv.common.utils.JsonConvertUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.MapUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.ObjectUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.constant.ChargeOpenFlag;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.MsgHandleResponse;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Start Handler<br>
 * 设备回复服务器开始充电命令
 */
public class StartHandlerImpl extends MqttMessageHandlerImpl implements MqttMessageHandler {

    public StartHandlerImpl(MqttClient mqttClient, MqttMsgLogDao mqttMsgLogDao) {
        super("start", mqttClient, mqttMsgLogDao, false);
    }

    @Override
    public MsgHandleResponse handleUpMessage(ChargeDeviceProps chargeDeviceProps, MqttMessage mqttMessage) {
        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> start handleUpMessage >>>>>> ");
        }

        MsgHandleResponse res = new MsgHandleResponse();
        res.setStatus(-1);
        res.setMsg("处理上行（设备到服务器）消息失败 <<< 开始充电命令");

        if (chargeDeviceProps != null && StringUtils.isNotBlank(chargeDeviceProps.getDeviceId())) {

            String deviceId = chargeDeviceProps.getDeviceId();
            String rcvdMsg = new String(mqttMessage.getPayload());
            // The third field is the plug and the fourth is the device's result code, so "a#b#1#0"
            // gives plug "1" and result "0". Fewer than four fields leaves plugId null, which
            // skips all record handling while still reporting success.
            String[] rcvdMsgArray = rcvdMsg.split("#");
            String plugId = null;
            String result = null;
            if (rcvdMsgArray.length >= 4) {
                plugId = rcvdMsgArray[2];
                result = rcvdMsgArray[3];
            }

            if (StringUtils.isNotBlank(plugId)) {

                Map<String, Object> chargeRecordMap = chargeRecordCache.getChargeRecordMap(deviceId, plugId);
                if (logger.isDebugEnabled()) {
                    logger.debug(" deviceId             : " + deviceId);
                    logger.debug(" plugId               : " + plugId);
                    logger.debug(" result               : " + result);
                    logger.debug(" chargeRecordMap      : " + JsonConvertUtils.convertToString(chargeRecordMap));
                }

                if (MapUtils.isNotEmpty(chargeRecordMap)) {

                    // A record without a flag counts as FLAG_SUCCESS, so only records explicitly
                    // waiting are changed. A repeated reply for a record that has already left the
                    // waiting state is ignored.
                    Integer chargeOpenFlag = (Integer)ObjectUtils.defaultIfNull(chargeRecordMap.get("chargeOpenFlag"), ChargeOpenFlag.FLAG_SUCCESS);
                    if (chargeOpenFlag == ChargeOpenFlag.FLAG_WAITING) {

                        if (StringUtils.equals("0", result)) {

                            // Voice prompts go only to factory "gaea" models "002" and "003", and
                            // only for schemeType "03" or "01". Every other device or scheme gets
                            // no prompt, and the record is still updated the same way.
                            if (StringUtils.equals(chargeDeviceProps.getFactory(), "gaea")
                                    && StringUtils.equals(chargeDeviceProps.getModelNo(), "002")) {

                                // 按计费类型下发语音提示
                                String schemeType = (String)chargeRecordMap.get("schemeType");
                                if (StringUtils.equals(schemeType, "03")) {
                                    String voiceId = "3";
                                    String msg2Device = "voice" + "#" + voiceId;

                                    // 发送下发设备指令
                                    response2device(deviceId, msg2Device, "voice");
                                }
                                else if (StringUtils.equals(schemeType, "01")) {
                                    String voiceId = "4";
                                    // chargeAmount must be a Double; intValue truncates, so 2.9 is
                                    // sent as 2.
                                    String msg2Device = "voice" + "#" + voiceId + "#" + ((Double)chargeRecordMap.get("chargeAmount")).intValue();

                                    // 发送下发设备指令
                                    response2device(deviceId, msg2Device, "voice");
                                }
                            }
                            else if (StringUtils.equals(chargeDeviceProps.getFactory(), "gaea")
                                    && StringUtils.equals(chargeDeviceProps.getModelNo(), "003")) {

                                // 按计费类型下发带插座号的语音提示
                                String schemeType = (String)chargeRecordMap.get("schemeType");
                                if (StringUtils.equals(schemeType, "03")) {
                                    String voiceId = "10";
                                    // Prompts for model "003" also carry the plug number exactly
                                    // as received.
                                    String msg2Device = "voice" + "#" + voiceId + "#" + plugId;

                                    // 发送下发设备指令
                                    response2device(deviceId, msg2Device, "voice");
                                }
                                else if (StringUtils.equals(schemeType, "01")) {
                                    String voiceId = "11";
                                    String msg2Device = "voice" + "#" + voiceId + "#" + plugId + "#" + ((Double)chargeRecordMap.get("chargeAmount")).intValue();

                                    // 发送下发设备指令
                                    response2device(deviceId, msg2Device, "voice");
                                }
                            }

                            Map<String, Object> valueMap = Maps.newHashMap();
                            // The stored flag is the device's own code parsed as an integer, which
                            // is 0 on this branch.
                            valueMap.put("chargeOpenFlag", Integer.valueOf(result));
                            valueMap.put("chargeOpenTime", new Date());
                            chargeRecordCache.updateChargeRecord(deviceId, plugId, valueMap);

                            // The record is looked up again after the update, by the
                            // chargeRecordId read from the map fetched earlier. The event
                            // therefore gets the record as read after the open flag and time are
                            // written.
                            chargeOrderEventPublisher.publishEvent("open", chargeRecordCache.getBeChargingRecord((String)chargeRecordMap.get("chargeRecordId")));
                        }
                        else {

                            Map<String, Object> valueMap = Maps.newHashMap();
                            // result must be a decimal integer here: a non-numeric code makes
                            // Integer.valueOf throw, and the exception leaves this method before
                            // the record is finished.
                            valueMap.put("chargeOpenFlag", Integer.valueOf(result));
                            valueMap.put("chargeOpenTime", new Date());
                            chargeRecordCache.updateChargeRecord(deviceId, plugId, valueMap);

                            // 未开启充电成功，订单结束
                            Map<String, Object> finishValueMap = new HashMap<>();
                            finishValueMap.put("finishReason", result);
                            // The raw result code, not a mapped reason, is stored as the finish
                            // reason.
                            chargeRecordCache.finishChargeRecord(deviceId, plugId, finishValueMap);

                            // The plug goes back to "0" only when the device's opStatus is "1";
                            // otherwise it is set to "9".
                            if (StringUtils.equals("1", chargeDeviceProps.getOpStatus())) {
                                chargeDeviceCache.updatePlugStatus(deviceId, plugId, "0");
                            }
                            else {
                                chargeDeviceCache.updatePlugStatus(deviceId, plugId, "9");
                            }

                            // The record is read from the history side because finishChargeRecord
                            // has just closed it. The id comes from the map read before the
                            // update.
                            chargeOrderEventPublisher.publishEvent("finish", chargeRecordCache.getHistoryChargeRecord((String)chargeRecordMap.get("chargeRecordId")));
                        }
                    }
                }
                else {

                    // 查询是否测试充电
                    if (fitconnDebuggingCache.checkIsDebugging(deviceId, plugId)) {

                        // Reached only when the plug has no charge record but is under debugging;
                        // a plug with neither is left untouched. Code "0" only stamps the open
                        // time and keeps the session running.
                        if (StringUtils.equals("0", result)) {

                            Map<String, Object> valueMap = new HashMap<>();
                            valueMap.put("debugOpenTime", new Date());
                            fitconnDebuggingCache.updateFitconnDebuggingLog(deviceId, plugId, valueMap);
                        }
                        else {

                            // 更新调试日志完成时间
                            Map<String, Object> valueMap = new HashMap<>();
                            valueMap.put("debugOpenTime", new Date());
                            valueMap.put("debugFinishTime", new Date());
                            // Any other code ends the session, with open and finish times taken
                            // from separate new Date() calls. It then resets the plug status by
                            // the same opStatus rule as a failed charge.
                            fitconnDebuggingCache.finishFitconnDebuggingLog(deviceId, plugId, valueMap);

                            if (StringUtils.equals("1", chargeDeviceProps.getOpStatus())) {
                                chargeDeviceCache.updatePlugStatus(deviceId, plugId, "0");
                            }
                            else {
                                chargeDeviceCache.updatePlugStatus(deviceId, plugId, "9");
                            }
                        }
                    }
                }
            }

            // Success is reported whenever the device id is valid, even when the plug was blank or
            // no record or session matched.
            res.setStatus(0);
            res.setMsg("处理上行（设备到服务器）消息成功 <<< 开始充电命令");

            if (needRespond && res.getStatus() == 0) {
                res = handleDownMessage(chargeDeviceProps);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(" <<<<<<< end handleUpMessage <<<<<<< ");
        }

        return res;
    }

    @Override
    public MsgHandleResponse handleDownMessage(ChargeDeviceProps chargeDeviceProps) {
        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> start handleDownMessage >>>>>> ");
        }

        MsgHandleResponse res = new MsgHandleResponse();
        res.setStatus(0);
        res.setMsg("处理下行（服务器到设备）消息成功 >>> 开始充电命令");

        if (logger.isDebugEnabled()) {
            logger.debug(" <<<<<<< end handleDownMessage <<<<<<< ");
        }

        return res;
    }
}
