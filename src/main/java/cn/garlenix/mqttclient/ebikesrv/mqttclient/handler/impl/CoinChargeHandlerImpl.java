/*
 * Handles a device's coin-insert report for one plug and, when allowed, opens a coin charge on it.
 * handleUpMessage splits the '#'-separated payload into a plug number and a coin amount, then
 * passes both to handleDownMessage, whose response replaces its own. handleDownMessage refuses
 * plugs that already have a charge record and closes any open debugging session. It then converts
 * the amount, builds a charge record from the device's default billing, inserts it and sends a
 * coinCharge command back. The inherited charge-record, device and debugging caches hold the state
 * both methods work on.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl;

import cn.garlenix.mqttclient.ebikesrv.common.utils.JsonConvertUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.MapUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.BillingInfo;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProtocolEnum;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.MsgHandleResponse;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Coin Charge Message Handler
 */
public class CoinChargeHandlerImpl extends MqttMessageHandlerImpl implements MqttMessageHandler {

    public CoinChargeHandlerImpl(MqttClient mqttClient, MqttMsgLogDao mqttMsgLogDao) {
        super("coinCharge", mqttClient, mqttMsgLogDao, true);
    }

    @Override
    public MsgHandleResponse handleUpMessage(ChargeDeviceProps chargeDeviceProps, MqttMessage mqttMessage) {
        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> start handleUpMessage >>>>>> ");
        }

        MsgHandleResponse res = new MsgHandleResponse();
        res.setStatus(-1);
        res.setMsg("处理上行（设备到服务器）消息失败 <<< 投币充电请求");
        if (chargeDeviceProps != null && StringUtils.isNotBlank(chargeDeviceProps.getDeviceId())) {

            String deviceId = chargeDeviceProps.getDeviceId();
            String rcvdMsg = new String(mqttMessage.getPayload());
            // Only the third and fourth fields are read: a payload such as "a#b#2#500" gives plug
            // "2" and amount "500". With fewer than four fields both stay null, and the down step
            // then fails on the blank plug.
            String[] rcvdMsgArray = rcvdMsg.split("#");
            String plugId = null;
            String smoney = null;
            Date reportTime = new Date();
            if (rcvdMsgArray.length >= 4) {
                plugId = rcvdMsgArray[2];
                smoney = rcvdMsgArray[3];
            }

            // The amount falls back to 0.0 when it is missing, unparseable, NaN, infinite or
            // negative; each rejected value is logged, but processing continues with zero.
            Double money = 0.0d;
            if (smoney != null) {
                try {
                    double parsedMoney = Double.parseDouble(smoney);
                    if (Double.isNaN(parsedMoney) || Double.isInfinite(parsedMoney) || parsedMoney < 0) {
                        logger.error("invalid coin amount: " + smoney);
                    }
                    else {
                        money = parsedMoney;
                    }
                } catch (NumberFormatException _nfe) {
                    logger.error(_nfe.getMessage(), _nfe.fillInStackTrace());
                }
            }

            // Success is recorded as soon as the device id is valid, before plug or amount are
            // checked. When needRespond holds, this result is overwritten by the down-message
            // result, so a bad plug still ends with status -1.
            res.setStatus(0);
            res.setMsg("处理上行（设备到服务器）消息成功 <<< 投币充电请求");
            if (needRespond && res.getStatus() == 0) {
                res = handleDownMessage(chargeDeviceProps, plugId, money);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(" <<<<<<< end handleUpMessage <<<<<<< ");
        }

        return res;
    }

    /**
     * Returns -1 for an invalid device or plug, or when no record is built or inserted; -2 when
     * the plug already has a charge record; and 0 only after the coin record is inserted.
     */
    private MsgHandleResponse handleDownMessage(ChargeDeviceProps chargeDeviceProps, String plugId, Double money) {
        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> start handleDownMessage >>>>>> ");
            logger.debug(" chargeDeviceProps    : " + JsonConvertUtils.convertToString(chargeDeviceProps));
            logger.debug(" plugId               : " + plugId);
            logger.debug(" money                : " + money);
        }

        MsgHandleResponse res = new MsgHandleResponse();
        res.setStatus(-1);
        res.setMsg("处理下行（服务器到设备）消息失败 >>> 投币充电请求");
        if (chargeDeviceProps != null && StringUtils.isNotBlank(chargeDeviceProps.getDeviceId())
                && StringUtils.isNotBlank(plugId) && isPlugNo(plugId)) {

            String deviceId = chargeDeviceProps.getDeviceId();
            Map<String, Object> chargeRecordMap = chargeRecordCache.getChargeRecordMap(deviceId, plugId);
            if (logger.isDebugEnabled()) {
                logger.debug(" chargeRecordMap      : " + JsonConvertUtils.convertToString(chargeRecordMap));
            }
            // A non-empty current record means the plug is busy, so the coin is not turned into a
            // second charge on it.
            if (MapUtils.isNotEmpty(chargeRecordMap)) {
                res.setStatus(-2);
                res.setMsg("处理下行（服务器到设备）消息失败 >>> 投币充电请求，充电插座正在充电");
            }
            else {

                // 查询是否测试充电
                if (fitconnDebuggingCache.checkIsDebugging(deviceId, plugId)) {
                    // 更新调试日志完成时间
                    Map<String, Object> valueMap = new HashMap<>();
                    valueMap.put("debugFinishTime", new Date());
                    fitconnDebuggingCache.finishFitconnDebuggingLog(deviceId, plugId, valueMap);
                    // 更新插座状态为空闲
                    chargeDeviceCache.updatePlugStatus(deviceId, plugId, "0");
                }

                // 该协议上报的金额以分为单位，需要将分转换成元。
                if (chargeDeviceProps.getChargeDeviceProtocol().equals(ChargeDeviceProtocolEnum.MQTT_YJM2M_201804)) {
                    // For this protocol an amount of 500 becomes 5.0; other protocols pass the
                    // amount through unchanged.
                    money = money / 100;
                }

                // 获取设备的默认计费规则
                BillingInfo bi = chargeDeviceCache.getDefaultBillingInfoByDeviceId(deviceId);
                // 计算出投币的剩余时间、剩余电量
                chargeRecordMap = getChargeRecordMapByCoinsin(bi, money);
                if (logger.isDebugEnabled()) {
                    logger.debug(" BillingInfo          : " + JsonConvertUtils.convertToString(bi));
                    logger.debug(" chargeRecordMap      : " + JsonConvertUtils.convertToString(chargeRecordMap));
                }
                // The plug number is reparsed and zero-padded to two digits, so plug "3" yields
                // the device number plus "03" and "12" stays "12". The raw plugId, not the padded
                // form, goes into the device command.
                String chargeplugNo = chargeDeviceProps.getChargedeviceNo() + String.format("%02d", Integer.parseInt(plugId));
                // This fixed user id is stored on every record started by coins.
                String chargeUserId = "000000-ebike-coinsin-charge-user";
                Date chargeTime = new Date();
                if (chargeRecordMap != null) {
                    chargeRecordMap.put("chargeRecordId", getNewChargeRecordId(chargeplugNo, chargeTime));
                    chargeRecordMap.put("chargeTime", chargeTime);
                    chargeRecordMap.put("chargeUserId", chargeUserId);
                    // getChargeRecordMapByCoinsin must store Double values under these keys, and a
                    // null here fails on unboxing. Energy is sent scaled by 1000, and both values
                    // are rounded, so 1.2345 and 95.6 become 1235 and 96.
                    Double remainElecCons = (Double)chargeRecordMap.get("remainElecCons");
                    Double remainTime = (Double)chargeRecordMap.get("remainTime");
                    String msg2Device = "coinCharge" + "#" + plugId + "#" + Math.round((remainElecCons * 1000)) + "#" + Math.round(remainTime);

                    // 记录投币充电记录
                    int result = chargeRecordCache.insertChargeRecordByCoinsin(chargeRecordMap, chargeplugNo);
                    // The start command is sent only after the record insert reports a positive
                    // result, and only then is success reported. A failed send is only logged.
                    if (result > 0) {
                        // 发送下发设备指令
                        boolean r = response2device(deviceId, msg2Device, "coinCharge");
                        if (logger.isInfoEnabled()) {
                            logger.info("投币下发开始充电命令" + (r ? "成功" : "失败"));
                        }
                        res.setStatus(0);
                        res.setMsg("处理下行（设备到服务器）消息成功 >>> 投币充电请求");
                    }
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(" <<<<<<< end handleDownMessage <<<<<<< ");
        }

        return res;
    }

    /**
     * Accepts only strings that Integer.parseInt reads as zero or more; "-1", "abc" and values
     * beyond the int range all return false.
     */
    private static boolean isPlugNo(String plugId) {
        try {
            return Integer.parseInt(plugId) >= 0;
        } catch (NumberFormatException _nfe) {
            return false;
        }
    }
}
