/*
 * Turns an operation-type string into a new handler bound to the given MQTT client and message-log
 * DAO. Each call constructs a fresh instance, so handlers share nothing through the factory. The
 * factory sets none of the caches or the event publisher, so the caller must supply those through
 * the MqttMessageHandler setters. Supporting a new operation type takes a new handler class plus
 * another branch here.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler;

import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl.AttachParamHandlerImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl.CardBalanceHandlerImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl.CardCharge2HandlerImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl.CardChargeHandlerImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl.CoinChargeHandlerImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl.ControlAdlampHandlerImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl.EventHandlerImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl.MqttHandlerImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl.MqttaddrHandlerImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl.ParamHandlerImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl.PreupgradeHandlerImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl.StartHandlerImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl.StatusHandlerImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl.StopHandlerImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl.SynctimeHandlerImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl.TransHandlerImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl.UpgradeHandlerImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl.VersionHandlerImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl.VoiceHandlerImpl;

import org.eclipse.paho.client.mqttv3.MqttClient;

/**
 * 挂载到mqtt上的消息处理器工厂类
 */
public class MqttMessageHandlerFactory {
    /**
     * Checks opType against each fixed name in turn and returns the handler for the first one that
     * matches, with the client and DAO passed straight to its constructor.
     */
    public static MqttMessageHandler getInstance(String opType, MqttClient mqttClient, MqttMsgLogDao mqttMsgLogDao) {
        if (StringUtils.equals("mqtt", opType)) {
            return new MqttHandlerImpl(mqttClient, mqttMsgLogDao);
        } else if (StringUtils.equals("param", opType)) {
            return new ParamHandlerImpl(mqttClient, mqttMsgLogDao);
        } else if (StringUtils.equals("attachParam", opType)) {
            return new AttachParamHandlerImpl(mqttClient, mqttMsgLogDao);
        } else if (StringUtils.equals("status", opType)) {
            return new StatusHandlerImpl(mqttClient, mqttMsgLogDao);
        } else if (StringUtils.equals("start", opType)) {
            return new StartHandlerImpl(mqttClient, mqttMsgLogDao);
        } else if (StringUtils.equals("stop", opType)) {
            return new StopHandlerImpl(mqttClient, mqttMsgLogDao);
        } else if (StringUtils.equals("cardBalance", opType)) {
            return new CardBalanceHandlerImpl(mqttClient, mqttMsgLogDao);
        } else if (StringUtils.equals("cardCharge", opType)) {
            // Matching is whole-string, so "cardCharge2" does not select this branch. It falls
            // through to the next one, and the order of the two checks does not matter.
            return new CardChargeHandlerImpl(mqttClient, mqttMsgLogDao);
        } else if (StringUtils.equals("cardCharge2", opType)) {
            return new CardCharge2HandlerImpl(mqttClient, mqttMsgLogDao);
        } else if (StringUtils.equals("coinCharge", opType)) {
            return new CoinChargeHandlerImpl(mqttClient, mqttMsgLogDao);
        } else if (StringUtils.equals("event", opType)) {
            return new EventHandlerImpl(mqttClient, mqttMsgLogDao);
        } else if (StringUtils.equals("preupgrade", opType)) {
            return new PreupgradeHandlerImpl(mqttClient, mqttMsgLogDao);
        } else if (StringUtils.equals("upgrade", opType)) {
            return new UpgradeHandlerImpl(mqttClient, mqttMsgLogDao);
        } else if (StringUtils.equals("synctime", opType)) {
            return new SynctimeHandlerImpl(mqttClient, mqttMsgLogDao);
        } else if (StringUtils.equals("version", opType)) {
            return new VersionHandlerImpl(mqttClient, mqttMsgLogDao);
        } else if (StringUtils.equals("mqttaddr", opType)) {
            // "mqttaddr" is likewise kept apart from "mqtt" by the whole-string match, even though
            // the "mqtt" check runs first.
            return new MqttaddrHandlerImpl(mqttClient, mqttMsgLogDao);
        } else if (StringUtils.equals("trans", opType)) {
            return new TransHandlerImpl(mqttClient, mqttMsgLogDao);
        } else if (StringUtils.equals("voice", opType)) {
            return new VoiceHandlerImpl(mqttClient, mqttMsgLogDao);
        } else if (StringUtils.equals("controlAdlamp", opType)) {
            // Each branch pairs a name with its own handler class, and every handler is built with
            // the same two constructor arguments.
            return new ControlAdlampHandlerImpl(mqttClient, mqttMsgLogDao);
        } else {
            // Any opType that matches none of the names gets null, so callers must check the
            // result before calling handleUpMessage or a setter on it.
            return null;
        }
    }
}
