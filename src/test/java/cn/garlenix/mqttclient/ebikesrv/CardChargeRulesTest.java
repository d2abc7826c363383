package cn.garlenix.mqttclient.ebikesrv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * What a card swipe is answered with when it cannot start a charge, and the free charge that
 * needs no payment.
 */
class CardChargeRulesTest extends EBikeTestSupport {

    private static String card(String status, int type) {
        String cardId = "PAID" + newId();
        insert("ebike.card_info", "card_id", cardId, "card_status", status, "card_type", type);
        return cardId;
    }

    private static String swipe(Device device, String plugId, String cardId) {
        send(device.deviceId + "#cardCharge#" + plugId + "#" + cardId);
        return awaitMessage(device.deviceId);
    }

    @Test
    void refusedSwipesAnswerWithVoiceCodes() {
        Device device = newDevice();
        newChargeRecord(device, 1, "card_id", "someone-else");
        String unpaidCard = "C" + newId();
        insert("ebike.card_info", "card_id", unpaidCard, "card_status", "1", "card_type", 1);

        assertEquals("voice#6", swipe(device, "2", "unknown-" + newId()));
        assertEquals("voice#1", swipe(device, "2", card("0", 1)));
        assertEquals("voice#6", swipe(device, "2", card("1", 2)));
        assertEquals("voice#6", swipe(device, "9", card("1", 1)));
        assertEquals("voice#9", swipe(device, "1", card("1", 1)));
        assertEquals("voice#7", swipe(device, "2", unpaidCard));
        Device withoutScheme = newDevice("mqtt.ebike", "201805", "gaea", 2, null);
        assertEquals("voice#6", swipe(withoutScheme, "1", card("1", 1)));
    }

    @Test
    void aFreeSchemeStartsWithoutAnOrder() {
        Device device = newDevice("mqtt.ebike", "201805", "gaea", 2, "01", "unitPrice1", 0.0, "minCharge", 0.0, "maxChargeTime", 480);
        String cardId = "C" + newId();
        insert("ebike.card_info", "card_id", cardId, "card_status", "1", "card_type", 1);

        assertEquals("cardCharge#" + cardId + "#0#1#9000#480", swipe(device, "1", cardId));
        Map<String, Object> record = row("SELECT * FROM ebike.ebike_chargerecord WHERE chargeplugId = ?", device.plugId(1));
        assertEquals(0.0, record.get("chargeMoney"));
        assertNull(record.get("chargeTradeOrderId"));
    }

    @Test
    void aTwoPlugPostWithBothPlugsTakenAnswersVoice2() {
        Device device = newDevice();
        newChargeRecord(device, 1);
        newChargeRecord(device, 2);

        send(device.deviceId + "#cardCharge2#" + card("1", 1));
        assertEquals("voice#2", awaitMessage(device.deviceId));
    }
}
