/*
 * Handles a device's card-swipe charge request that arrives over MQTT and answers the device.
 * handleUpMessage takes the plug and card fields out of the '#'-separated payload and, when a
 * reply is wanted, passes them to handleDownMessage, whose result replaces its own.
 * handleDownMessage checks the card status, the card's inner account, the billing info and the
 * plug, and works out the charge amount. It then either answers with a voice prompt, or charges
 * the card through a trade order paid from its inner account, stores a charge record and sends a
 * start command. The logger, the caches, needRespond and response2device are inherited from
 * MqttMessageHandlerImpl and are not declared here.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl;

import cn.garlenix.mqttclient.ebikesrv.common.utils.JsonConvertUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.MapUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.ObjectUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.BillingInfo;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargePlugProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.CostInfo;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.MsgHandleResponse;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;

import com.ebikepay.openservices.entity.OrderTypeEnum;
import com.ebikepay.openservices.entity.PayTypeEnum;
import com.ebikepay.openservices.request.InnerAccountCreateRequest;
import com.ebikepay.openservices.request.InnerAccountLoadRequest;
import com.ebikepay.openservices.request.TradeOrderCreateRequest;
import com.ebikepay.openservices.request.TradeOrderPayRequest;
import com.ebikepay.openservices.response.InnerAccountLoadResponse;
import com.ebikepay.openservices.response.TradeOrderCreateResponse;
import com.ebikepay.openservices.response.TradeOrderPayResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class CardChargeHandlerImpl extends MqttMessageHandlerImpl implements MqttMessageHandler {

    public CardChargeHandlerImpl(MqttClient mqttClient, MqttMsgLogDao mqttMsgLogDao) {
        // The name "cardCharge" is the same tag this handler uses for the start command it sends
        // back; the true flag goes to the base constructor unchanged.
        super("cardCharge", mqttClient, mqttMsgLogDao, true);
    }

    /**
     * Parses the uplink payload and, when needRespond is set, delegates the reply to
     * handleDownMessage. The returned status is -1 unless the device props carry a non-blank
     * device id.
     */
    @Override
    public MsgHandleResponse handleUpMessage(ChargeDeviceProps chargeDeviceProps, MqttMessage mqttMessage) {
        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> start handleUpMessage >>>>>> ");
        }
        MsgHandleResponse res = new MsgHandleResponse();
        // Starts as a failure; only a message from a device with a known id moves it to success.
        res.setStatus(-1);
        res.setMsg("处理上行（设备到服务器）消息失败 <<< 刷卡充电请求 ");
        if (chargeDeviceProps != null && StringUtils.isNotBlank(chargeDeviceProps.getDeviceId())) {
            final String deviceId = chargeDeviceProps.getDeviceId();
            // The payload bytes are decoded with the platform default charset, so the device must
            // send characters that split the same way under it.
            String rcvdMsg = new String(mqttMessage.getPayload());
            String[] rcvdMsgArray = rcvdMsg.split("#");
            String plugId = null;
            String cardId = null;
            // Only the third and fourth fields are read. For "a#b#3#C01" plugId is "3" and cardId
            // is "C01". For "a#b#3" both stay null, and handleDownMessage then answers with voice
            // 6 because the card is blank.
            if (rcvdMsgArray.length >= 4) {
                plugId = rcvdMsgArray[2];
                cardId = rcvdMsgArray[3];
            }
            // Success is set before the downstream step, so a handler with no reply still reports
            // the uplink as handled.
            res.setStatus(0);
            res.setMsg("处理上行（设备到服务器）消息成功 <<< 刷卡充电请求 ");
            if (needRespond && res.getStatus() == 0) {
                // When a reply is sent, the caller sees the downstream outcome rather than the
                // uplink success.
                res = handleDownMessage(chargeDeviceProps, deviceId, plugId, cardId);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(" <<<<<<< end handleUpMessage <<<<<<< ");
        }
        return res;
    }


    /**
     * Decides the device's answer to a card swipe. Every path except a successful charge-record
     * insert leaves status -1. Paid charges go through create order, then pay, then insert record,
     * and the order is refunded when the insert fails. A zero amount skips the order step
     * entirely.
     */
    private MsgHandleResponse handleDownMessage(ChargeDeviceProps chargeDeviceProps, String deviceId, String plugId, String cardId) {
        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> start handleDownMessage >>>>>> ");
            logger.debug(" chargeDeviceProps    : " + JsonConvertUtils.convertToString(chargeDeviceProps));
            logger.debug(" deviceId             : " + deviceId);
            logger.debug(" plugId               : " + plugId);
            logger.debug(" cardId               : " + cardId);
        }
        // Holds the reply text; each branch builds either "voice#<id>" or a "cardCharge#..."
        // command.
        String msg2Device = "";
        String voiceId = "";
        MsgHandleResponse res = new MsgHandleResponse();
        res.setStatus(-1);
        res.setMsg("处理下行（服务器到设备）消息失败 >>> 刷卡充电请求");

        if (StringUtils.isNotBlank(cardId)) {
            // All three card lookups run before any check; orgNo is only used when cardType is 2.
            String cardStatus = chargeRecordCache.getStatusByCardId(cardId);
            Integer cardType = chargeRecordCache.getCardTypeByCardId(cardId);
            String orgNo = chargeRecordCache.getOrgNoByCustCardId(cardId);
            // Only status "1" can lead to a charge. Status "0" or "2" gets voice 1, and any other
            // value, null included, gets voice 6.
            if (StringUtils.equals("1", cardStatus)) {
                InnerAccountLoadRequest innerAccountLoadRequest = new InnerAccountLoadRequest();
                innerAccountLoadRequest.setUserId(cardId);
                innerAccountLoadRequest.setUserType("bike_card");
                // The card's own account is loaded as user type "bike_card" keyed by the card id.
                // A null or unsuccessful response answers voice 7 in the matching else branch.
                InnerAccountLoadResponse innerAccountLoadResponse = chargeRecordCache.loadInnerAccount(innerAccountLoadRequest);
                if (innerAccountLoadResponse != null && innerAccountLoadResponse.isSuccess()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(" InnerAccount         : " + JsonConvertUtils.convertToString(innerAccountLoadResponse.getInnerAccount()));
                    }
                    String chargeUserId = chargeRecordCache.getChargeUserIdByCardId(cardId);
                    // The billing lookup takes the device, the charge user resolved from the card,
                    // and the card. A null result rejects the swipe below.
                    BillingInfo bi = chargeDeviceCache.getBillingInfoByDeviceId(deviceId, chargeUserId, cardId);
                    CostInfo ci = chargeDeviceCache.getCostInfoByDeviceId(deviceId);
                    Double serviceRate = chargeDeviceCache.getServiceRateByDeviceId(deviceId);

                    if (logger.isDebugEnabled()) {
                        logger.debug(" chargeUserId         : " + chargeUserId);
                        logger.debug(" cardStatus           : " + cardStatus);
                        logger.debug(" cardType             : " + cardType);
                        logger.debug(" BillingInfo          : " + JsonConvertUtils.convertToString(bi));
                        logger.debug(" CostInfo             : " + JsonConvertUtils.convertToString(ci));
                        logger.debug(" serviceRate          : " + serviceRate);
                    }
                    // The per-device count is fetched only for type-2 cards. For other types it
                    // stays 0 and is never read.
                    int custCardCount = 0;
                    if (cardType != null && cardType == 2) {
                        custCardCount = chargeDeviceCache.getCountByDeviceIdAndCardId(deviceId, cardId);
                    }
                    // Three rejections are tried in order, and each answers voice 6: a type-2 card
                    // with no count on this device, missing billing info, then no plug props for
                    // plugId. The plug check also guarantees that the later
                    // Integer.parseInt(plugId) calls and plug-map lookups succeed.
                    if (cardType != null && cardType == 2 && custCardCount <= 0) {
                        voiceId = "6";
                        msg2Device = "voice#" + voiceId;
                        response2device(deviceId, msg2Device, "voice");
                    } else if (bi == null) {
                        voiceId = "6";
                        msg2Device = "voice#" + voiceId;
                        response2device(deviceId, msg2Device, "voice");
                    } else if (getChargePlugProps(chargeDeviceProps, plugId) == null) {
                        voiceId = "6";
                        msg2Device = "voice#" + voiceId;
                        response2device(deviceId, msg2Device, "voice");
                    } else {
                        String billingSchemeType = bi.getSchemeType();
                        // Amount rules: scheme "03" charges unitPrice1. Otherwise a positive
                        // minCharge is used, a unitPrice1 of exactly 0 makes the charge free, and
                        // anything else keeps the 1.0 default. For example, minCharge 2.0 gives
                        // 2.0, minCharge null with unitPrice1 0 gives 0.0, and minCharge 0 with
                        // unitPrice1 0.5 gives 1.0.
                        Double chargeMoney = 1.0D;
                        if (StringUtils.equals(billingSchemeType, "03")) {
                            chargeMoney = bi.getUnitPrice1();
                        } else {
                            if(bi.getMinCharge() != null && bi.getMinCharge().compareTo(0D) > 0 ){
                                chargeMoney = bi.getMinCharge();
                            } else if(bi.getUnitPrice1()!= null && bi.getUnitPrice1().compareTo(0D) == 0){
                                chargeMoney = 0D;
                            }
                        }
                        // The balance must cover the amount; equality is enough. A balance of 2.0
                        // against a charge of 2.0 proceeds, while 1.5 against 2.0 answers voice 7.
                        Double accountBalance = innerAccountLoadResponse.getInnerAccount().getAccountBalance();

                        if (logger.isDebugEnabled()) {
                            logger.debug(" [　计费类型]       : " + billingSchemeType);
                            logger.debug(" [　充电金额]       : " + chargeMoney);
                            logger.debug(" [充电卡余额]       : " + accountBalance);
                        }
                        if (accountBalance >= chargeMoney){
                            // The current record for this device and plug decides whether a new
                            // charge may start.
                            Map<String, Object> chargeRecordMap = chargeRecordCache.getChargeRecordMap(deviceId, plugId);
                            if (logger.isDebugEnabled()) {
                                logger.debug(" 1.1. ");
                                logger.debug(" deviceId         : " + deviceId);
                                logger.debug(" plugId           : " + plugId);
                                logger.debug(" chargeRecordMap  : " + JsonConvertUtils.convertToString(chargeRecordMap));
                            }
                            // 1: start a new charge, 2: same card on a running charge, 9: plug already in use
                            int chargeType;
                            // Any existing record blocks a new scheme-"03" charge. Otherwise only
                            // the same card on a non-"03" record counts as type 2. For example, an
                            // existing record with card_id "C01" and schemeType "01", swiped again
                            // by "C01" under scheme "01", gives 2; swiped by "C02" it gives 9.
                            if (MapUtils.isNotEmpty(chargeRecordMap)) {
                                if (StringUtils.equals(billingSchemeType, "03")) {
                                    chargeType = 9;
                                } else if (StringUtils.notEquals((String) chargeRecordMap.get("schemeType"), "03")
                                        && StringUtils.equals((String) chargeRecordMap.get("card_id"), cardId)) {
                                    chargeType = 2;
                                } else {
                                    chargeType = 9;
                                }
                            } else {
                                chargeType = 1;
                            }

                            if (logger.isDebugEnabled()) {
                                logger.debug(" chargeType       : " + chargeType);
                                logger.debug(" deviceId         : " + deviceId);
                                logger.debug(" plugId           : " + plugId);
                            }

                            if (chargeType == 1) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug(" old chargeRecordMap      : " + JsonConvertUtils.convertToString(chargeRecordMap));
                                }
                                // A plug still in a debugging session has that session closed with
                                // the current time, and its status is set to "0" before the charge
                                // is recorded.
                                if(fitconnDebuggingCache.checkIsDebugging(deviceId, plugId)){
                                    Map<String,Object> valueMap = new HashMap<>();
                                    valueMap.put("debugFinishTime", new Date());
                                    fitconnDebuggingCache.finishFitconnDebuggingLog(deviceId, plugId, valueMap);
                                    chargeDeviceCache.updatePlugStatus(deviceId, plugId, "0");
                                }
                                // The plug number is the device number followed by the plug as two
                                // digits: device "D100" with plugId "3" gives "D10003". Plug 100
                                // or above would give three digits.
                                String chargeplugNo = chargeDeviceProps.getChargedeviceNo() + String.format("%02d", Integer.parseInt(plugId));
                                Date chargeTime = new Date();
                                // The record id is created before the order so that it can serve
                                // as the order's business id.
                                String chargeRecordId = getNewChargeRecordId(chargeplugNo, chargeTime);

                                // The earlier lookup result, which is empty on this path, is
                                // replaced by a fresh map built from the billing info and the
                                // amount. The remaining keys are added below only after payment.
                                chargeRecordMap = getChargeRecordMapByCard(bi, chargeMoney);
                                if (logger.isDebugEnabled()) {
                                    logger.debug(" getChargeRecordMapByCard : " + JsonConvertUtils.convertToString(chargeRecordMap));
                                }
                                // Only a positive amount goes through ordering and payment. A zero
                                // amount takes the free branch further down.
                                if (chargeMoney.compareTo(0D) > 0) {
                                    TradeOrderCreateRequest tradeOrderCreateRequest = new TradeOrderCreateRequest();
                                    // Type-2 cards charge into the organisation's
                                    // "ebike_org_cust_card" account keyed by orgNo; all other
                                    // cards charge into the "ebike_transit" account with user id
                                    // "10000000".
                                    if (cardType != null && cardType == 2) {
                                        InnerAccountLoadRequest loadEbikeOrgCustCardAccountRequest = new InnerAccountLoadRequest();
                                        loadEbikeOrgCustCardAccountRequest.setUserId(orgNo);
                                        loadEbikeOrgCustCardAccountRequest.setUserType("ebike_org_cust_card");
                                        InnerAccountLoadResponse loadEbikeOrgCustCardAccountResponse = chargeRecordCache.loadInnerAccount(loadEbikeOrgCustCardAccountRequest);
                                        // If the organisation account cannot be loaded it is
                                        // created, using orgNo as both id and name. The create
                                        // result is not checked before the order is placed.
                                        if (loadEbikeOrgCustCardAccountResponse == null
                                                || !loadEbikeOrgCustCardAccountResponse.isSuccess()) {
                                            InnerAccountCreateRequest ebikeOrgCustCardAccountCreateRequest = new InnerAccountCreateRequest();
                                            ebikeOrgCustCardAccountCreateRequest.setUserId(orgNo);
                                            ebikeOrgCustCardAccountCreateRequest.setUserType("ebike_org_cust_card");
                                            ebikeOrgCustCardAccountCreateRequest.setUserName(orgNo);
                                            chargeRecordCache.createInnerAccount(ebikeOrgCustCardAccountCreateRequest);
                                        }
                                        tradeOrderCreateRequest.setUserId(orgNo);
                                        tradeOrderCreateRequest.setUserType("ebike_org_cust_card");
                                    } else {
                                        tradeOrderCreateRequest.setUserId("10000000");
                                        tradeOrderCreateRequest.setUserType("ebike_transit");
                                    }
                                    // The card is the counter party, so the order moves money from
                                    // the card to the chosen receiving account.
                                    tradeOrderCreateRequest.setCounterUserId(cardId);
                                    tradeOrderCreateRequest.setCounterUserType("bike_card");
                                    tradeOrderCreateRequest.setOrderMoney(chargeMoney);
                                    tradeOrderCreateRequest.setOrderType(OrderTypeEnum.TRADE.getCode());
                                    tradeOrderCreateRequest.setBusinessModule("ebike-card-charge");
                                    // The business module and the record id tie this order to the
                                    // charge record inserted later.
                                    tradeOrderCreateRequest.setBusinessId(chargeRecordId);
                                    tradeOrderCreateRequest.setOrderRemark("充电卡[" + cardId + "]充电，充电金额：" + chargeMoney + "元");
                                    TradeOrderCreateResponse tradeOrderCreateResponse = chargeRecordCache.createTradeOrder(tradeOrderCreateRequest);
                                    // A failed order creation answers "cardCharge#<card>#-5" in
                                    // the else branch, and no record is written.
                                    if (tradeOrderCreateResponse != null && tradeOrderCreateResponse.isSuccess()) {
                                        TradeOrderPayRequest tradeOrderPayRequest = new TradeOrderPayRequest();
                                        tradeOrderPayRequest.setOrderId(tradeOrderCreateResponse.getTradeOrder().getOrderId());
                                        tradeOrderPayRequest.setPayMoney(chargeMoney);
                                        // Payment is drawn from the inner account, whose balance
                                        // was checked above.
                                        tradeOrderPayRequest.setPayType(PayTypeEnum.INNERACCT.getCode());
                                        TradeOrderPayResponse tradeOrderPayResponse = chargeRecordCache.payTradeOrder(tradeOrderPayRequest);
                                        // If payment fails or the built map is null, nothing is
                                        // sent to the device and the status stays -1.
                                        if (tradeOrderPayResponse != null && tradeOrderPayResponse.isSuccess() && chargeRecordMap != null) {
                                            chargeRecordMap.put("chargeRecordId", chargeRecordId);
                                            chargeRecordMap.put("chargeTime", chargeTime);
                                            // This lookup and parse cannot fail here, because
                                            // getChargePlugProps already showed plugId numeric and
                                            // its entry present.
                                            chargeRecordMap.put("chargeplugId", chargeDeviceProps.getPlugPropsMap().get(Integer.parseInt(plugId)).getChargeplugId());

                                            chargeRecordMap.put("chargedeviceId", chargeDeviceProps.getChargedeviceId());
                                            chargeRecordMap.put("chargestationId", chargeDeviceProps.getChargestationId());

                                            chargeRecordMap.put("chargeUserId", chargeUserId);
                                            // The stored order id comes from the pay response,
                                            // which is the same order that is refunded if the
                                            // insert fails.
                                            chargeRecordMap.put("chargeTradeOrderId", tradeOrderPayResponse.getTradeOrder().getOrderId());

                                            // The recorded receiving account matches the one the
                                            // order was created for.
                                            if (cardType != null && cardType == 2) {
                                                chargeRecordMap.put("enterUserType", "ebike_org_cust_card");
                                                chargeRecordMap.put("enterUserId", orgNo);
                                            } else {
                                                chargeRecordMap.put("enterUserType", "ebike_transit");
                                                chargeRecordMap.put("enterUserId", "10000000");
                                            }

                                            chargeRecordMap.put("serviceRate", serviceRate);

                                            if (ObjectUtils.isNotNull(ci)) {
                                                chargeRecordMap.put("costSchemeId", ci.getCostSchemeId());
                                                chargeRecordMap.put("costUnitPrice", ci.getCostUnitPrice());
                                            }

                                            // The start command is
                                            // "cardCharge#card#0#plug#energy#time", with energy
                                            // scaled by 1000 and both values rounded. For example,
                                            // remainElecCons 1.5 and remainTime 240.0 with card
                                            // "C01" on plug "3" give
                                            // "cardCharge#C01#0#3#1500#240".
                                            Double remainElecCons = (Double) chargeRecordMap.get("remainElecCons");
                                            Double remainTime = (Double) chargeRecordMap.get("remainTime");
                                            msg2Device = "cardCharge" + "#" + cardId + "#" + 0 + "#"
                                                    + plugId + "#" + Math.round(remainElecCons * 1000.0)
                                                    + "#" + Math.round(remainTime);
                                            int result = 0;
                                            // Type-2 cards use the cust-card insert; all other
                                            // cards use the plain card insert.
                                            if (cardType != null && cardType == 2) {
                                                result = chargeRecordCache.insertChargeRecordByCustCard(chargeRecordMap, chargeplugNo, cardId);
                                            } else {
                                                result = chargeRecordCache.insertChargeRecordByCard(chargeRecordMap, chargeplugNo, cardId);
                                            }
                                            // The status becomes success once the record is
                                            // stored, even if sending the command fails; that
                                            // outcome is only logged.
                                            if (result > 0) {
                                                boolean r = response2device(deviceId, msg2Device, "cardCharge");
                                                if (logger.isInfoEnabled()) {
                                                    logger.info("刷卡充电请求下发开始充电命令" + (r ? "成功" : "失败"));
                                                }
                                                res.setStatus(0);
                                                res.setMsg("处理下行（服务器到设备）消息成功 >>> 刷卡充电请求");
                                            } else {
                                                // The record was not stored after payment, so the
                                                // paid amount is refunded. No command is sent and
                                                // the status stays -1.
                                                refundTradeOrder(tradeOrderPayResponse.getTradeOrder().getOrderId(), chargeMoney);
                                            }
                                        }
                                    } else {
                                        // "-5" is the reply sent when the trade order could not be
                                        // created.
                                        msg2Device = "cardCharge" + "#" + cardId + "#" + "-5";
                                        boolean r = response2device(deviceId, msg2Device, "cardCharge");
                                        if (logger.isInfoEnabled()) {
                                            logger.info("刷卡充电请求下发开始充电命令" + (r ? "成功" : "失败"));
                                        }
                                    }
                                } else {
                                    // Free charge: the record is stored with no trade order,
                                    // receiving account or service rate, and the device gets the
                                    // same start command.
                                    if (chargeRecordMap != null) {
                                        chargeRecordMap.put("chargeRecordId", chargeRecordId);
                                        chargeRecordMap.put("chargeTime", chargeTime);
                                        chargeRecordMap.put("chargeplugId", chargeDeviceProps.getPlugPropsMap().get(Integer.parseInt(plugId)).getChargeplugId());

                                        chargeRecordMap.put("chargedeviceId", chargeDeviceProps.getChargedeviceId());
                                        chargeRecordMap.put("chargestationId", chargeDeviceProps.getChargestationId());

                                        chargeRecordMap.put("chargeUserId", chargeUserId);
                                        // The order, receiving account and rate keys are written
                                        // explicitly as null, so a free record holds these keys
                                        // with empty values instead of leaving them out.
                                        chargeRecordMap.put("chargeTradeOrderId", null);

                                        chargeRecordMap.put("enterUserType", null);
                                        chargeRecordMap.put("enterUserId", null);

                                        chargeRecordMap.put("serviceRate", null);

                                        if (ObjectUtils.isNotNull(ci)) {
                                            chargeRecordMap.put("costSchemeId", ci.getCostSchemeId());
                                            chargeRecordMap.put("costUnitPrice", ci.getCostUnitPrice());
                                        }

                                        Double remainElecCons = (Double) chargeRecordMap.get("remainElecCons");
                                        Double remainTime = (Double) chargeRecordMap.get("remainTime");
                                        msg2Device = "cardCharge" + "#" + cardId + "#" + 0 + "#"
                                                + plugId + "#" + Math.round(remainElecCons * 1000.0)
                                                + "#" + Math.round(remainTime);
                                        int result = 0;
                                        if (cardType != null && cardType == 2) {
                                            result = chargeRecordCache.insertChargeRecordByCustCard(chargeRecordMap, chargeplugNo, cardId);
                                        } else {
                                            result = chargeRecordCache.insertChargeRecordByCard(chargeRecordMap, chargeplugNo, cardId);
                                        }
                                        // A failed insert here sends nothing and needs no refund,
                                        // because no money moved.
                                        if (result > 0) {
                                            boolean r = response2device(deviceId, msg2Device, "cardCharge");
                                            if (logger.isInfoEnabled()) {
                                                logger.info("刷卡充电请求下发开始充电命令" + (r ? "成功" : "失败"));
                                            }
                                            res.setStatus(0);
                                            res.setMsg("处理下行（服务器到设备）消息成功 >>> 刷卡充电请求");
                                        }
                                    }
                                }
                            } else if (chargeType == 2) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug(" old chargeRecordMap      : " + JsonConvertUtils.convertToString(chargeRecordMap));
                                }
                                Map<String, Object> newChargeRecordMap = getChargeRecordMapByCard(bi, chargeMoney);
                                if (logger.isDebugEnabled()) {
                                    logger.debug(" new add chargeRecordMap      : " + JsonConvertUtils.convertToString(newChargeRecordMap));
                                }
                            } else {
                                // Voice 9 is the answer when the plug already has a record that
                                // this swipe cannot join.
                                voiceId = "9";
                                msg2Device = "voice#" + voiceId;
                                response2device(deviceId, msg2Device, "voice");
                            }
                        } else {
                            // Voice 7 here means the balance is below the computed amount.
                            voiceId = "7";
                            msg2Device = "voice#" + voiceId;
                            response2device(deviceId, msg2Device, "voice");
                        }
                    }
                } else {
                    // Voice 7 is also used when the card's inner account cannot be loaded.
                    voiceId = "7";
                    msg2Device = "voice#" + voiceId;
                    response2device(deviceId, msg2Device, "voice");
                }
            } else if (StringUtils.equals("2", cardStatus)) {
                // Statuses "2" and "0" share voice 1.
                voiceId = "1";
                msg2Device = "voice#" + voiceId;
                response2device(deviceId, msg2Device, "voice");
            } else if (StringUtils.equals("0", cardStatus)) {
                voiceId = "1";
                msg2Device = "voice#" + voiceId;
                response2device(deviceId, msg2Device, "voice");
            } else {
                // Any card status other than "0", "1" or "2" answers voice 6.
                voiceId = "6";
                msg2Device = "voice#" + voiceId;
                response2device(deviceId, msg2Device, "voice");
            }
        } else {
            // A null or blank card id, including a payload with fewer than four fields, answers
            // voice 6.
            voiceId = "6";
            msg2Device = "voice#" + voiceId;
            response2device(deviceId, msg2Device, "voice");
        }
        if (logger.isDebugEnabled()) {
            logger.debug(" <<<<<<< end handleDownMessage <<<<<<< ");
        }
        return res;
    }

    /**
     * Returns the plug properties for a plug id, or null when the id is null or not a number, the
     * device has no plug map, or the entry is missing. Map keys are Integer
     * plug numbers.
     */
    private ChargePlugProps getChargePlugProps(ChargeDeviceProps chargeDeviceProps, String plugId) {
        // Both null checks come before parsing, so only a non-null id with a present map reaches
        // the lookup.
        if (plugId == null || chargeDeviceProps.getPlugPropsMap() == null) {
            return null;
        }
        int plugNo;
        try {
            plugNo = Integer.parseInt(plugId);
        } catch (NumberFormatException e) {
            return null;
        }
        // The parsed int is boxed to an Integer key, so "03" and "3" both find plug 3, while "3a"
        // returns null from the catch above.
        return chargeDeviceProps.getPlugPropsMap().get(plugNo);
    }

}
