/*
 * Drives card swipes the way a device would. A helper inserts a card row, another sends the swipe
 * and waits for the next message on the device's topic, and the tests then compare that answer or
 * the stored rows. One test instead builds handlers by message type through the factory and checks
 * the status that handleUpMessage returns.
 */
package cn.garlenix.mqttclient.ebikesrv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.ChargeDeviceCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.ChargeRecordCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.FitconnDebuggingCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.OpsWorkOrderCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandlerFactory;
import cn.garlenix.mqttclient.ebikesrv.syncevent.publisher.ChargeOrderEventPublisher;

import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

/**
 * What a card swipe is answered with when it cannot start a charge, and the free charge that
 * needs no payment.
 */
class CardChargeRulesTest extends EBikeTestSupport {

    /**
     * Returns the new card id. The other paid-path tests also put PAID in front, while the
     * C-prefixed card in the first test, on the same kind of device, is refused with voice#7.
     */
    private static String card(String status, int type) {
        String cardId = "PAID" + newId();
        insert("ebike.card_info", "card_id", cardId, "card_status", status, "card_type", type);
        return cardId;
    }

    /**
     * Sends the swipe as deviceId#cardCharge#plug#card and blocks until the next message on the
     * device's own topic, which becomes the return value.
     */
    private static String swipe(Device device, String plugId, String cardId) {
        send(device.deviceId + "#cardCharge#" + plugId + "#" + cardId);
        return awaitMessage(device.deviceId);
    }

    @Test
    void refusedSwipesAnswerWithVoiceCodes() {
        Device device = newDevice();
        // Plug 1 already carries another card's record, so the later swipe on plug 1 meets a busy
        // plug.
        newChargeRecord(device, 1, "card_id", "someone-else");
        String unpaidCard = "C" + newId();
        insert("ebike.card_info", "card_id", unpaidCard, "card_status", "1", "card_type", 1);

        // One refusal cause per line: unknown card voice#6, card status 0 voice#1, card type 2
        // voice#6, plug 9 voice#6, busy plug 1 voice#9, and the C-prefixed card voice#7.
        assertEquals("voice#6", swipe(device, "2", "unknown-" + newId()));
        assertEquals("voice#1", swipe(device, "2", card("0", 1)));
        assertEquals("voice#6", swipe(device, "2", card("1", 2)));
        assertEquals("voice#6", swipe(device, "9", card("1", 1)));
        assertEquals("voice#9", swipe(device, "1", card("1", 1)));
        assertEquals("voice#7", swipe(device, "2", unpaidCard));
        // This device is created with null as the last argument, where the other tests pass a
        // scheme type, and it refuses even a valid card on a free plug with voice#6.
        Device withoutScheme = newDevice("mqtt.ebike", "201805", "gaea", 2, null);
        assertEquals("voice#6", swipe(withoutScheme, "1", card("1", 1)));
    }

    @Test
    void aFreeSchemeStartsWithoutAnOrder() {
        // The scheme has a zero unit price and zero minimum charge; its maxChargeTime of 480
        // becomes the reply's last field, where the default device answers 120.
        Device device = newDevice("mqtt.ebike", "201805", "gaea", 2, "01", "unitPrice1", 0.0, "minCharge", 0.0, "maxChargeTime", 480);
        String cardId = "C" + newId();
        insert("ebike.card_info", "card_id", cardId, "card_status", "1", "card_type", 1);

        assertEquals("cardCharge#" + cardId + "#0#1#9000#480", swipe(device, "1", cardId));
        Map<String, Object> record = row("SELECT * FROM ebike.ebike_chargerecord WHERE chargeplugId = ?", device.plugId(1));
        assertEquals(0.0, record.get("chargeMoney"));
        assertNull(record.get("chargeTradeOrderId"));
    }

    @Test
    void aPaidSwipeWhoseRecordCannotBeStoredIsRefunded() {
        Device device = newDevice();
        // a plug numbered otherwise than device number + plug number: the record insert finds no plug
        JDBC.update("UPDATE cisp_dev.dev_ebikechargeplug SET chargeplugNo = ? WHERE id = ?", "X" + newId(), device.plugId(1));
        String cardId = card("1", 1);
        // The payment bean is the test's PaidTradeOrderService, which keeps the order id it made
        // for each card and every refunded order id.
        PaidTradeOrderService payments = CONTEXT.getBean("tradeOrderService", PaidTradeOrderService.class);

        send(device.deviceId + "#cardCharge#1#" + cardId);

        // Polls with a limit of 10 until the order made for this card appears among the refunds;
        // the refund comes asynchronously, so a single check could run too early.
        await(10, () -> payments.refundedOrderIds.contains(payments.orderIdByCounterUser.get(cardId)), refunded -> refunded);
        assertNull(row("SELECT * FROM ebike.ebike_chargerecord WHERE chargeplugId = ?", device.plugId(1)));
    }

    @Test
    void aStartedCardChargeIsReportedAsHandled() throws Exception {
        Device device = newDevice();
        MqttClient client = new MqttClient("tcp://localhost:1883", "handler-" + newId(), new MemoryPersistence());
        client.connect();
        // split("#")[1] takes the type from each request: "#cardCharge#1#" splits into "",
        // "cardCharge" and "1", so the factory first gets "cardCharge" and then "cardCharge2".
        for (String request : new String[] {"#cardCharge#1#", "#cardCharge2#"}) {
            // joined as the charge service joins a handler
            MqttMessageHandler handler = MqttMessageHandlerFactory.getInstance(request.split("#")[1], client,
                    CONTEXT.getBean("mqttMsgLogDao", MqttMsgLogDao.class));
            handler.setChargeDeviceCache(CONTEXT.getBean("chargeDeviceCache", ChargeDeviceCache.class));
            handler.setChargeRecordCache(CONTEXT.getBean("chargeRecordCache", ChargeRecordCache.class));
            handler.setFitconnDebuggingCache(CONTEXT.getBean("fitconnDebuggingCache", FitconnDebuggingCache.class));
            handler.setOpsWorkOrderCache(CONTEXT.getBean("opsWorkOrderCache", OpsWorkOrderCache.class));
            handler.setChargeOrderEventPublisher(CONTEXT.getBean("chargeOrderEventPublisher", ChargeOrderEventPublisher.class));

            MqttMessage message = new MqttMessage((device.deviceId + request + card("1", 1)).getBytes());
            // Status 0 is the handled result. Because the first round starts plug 1 on the same
            // device, the cardCharge2 round depends on plug 2 still being free.
            assertEquals(0, handler.handleUpMessage(CONTEXT.getBean("chargeDeviceCache", ChargeDeviceCache.class).get(device.deviceId),
                    message).getStatus(), request);
        }
        client.disconnect();
    }

    @Test
    void aTwoPlugPostWithBothPlugsTakenAnswersVoice2() {
        Device device = newDevice();
        // Both plugs get live records, so the two-plug swipe finds no free plug.
        newChargeRecord(device, 1);
        newChargeRecord(device, 2);

        send(device.deviceId + "#cardCharge2#" + card("1", 1));
        assertEquals("voice#2", awaitMessage(device.deviceId));
    }
}
