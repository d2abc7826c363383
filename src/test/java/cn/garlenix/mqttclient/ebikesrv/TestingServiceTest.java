/*
 * Binds a bench device with two plugs at test status "01". It then publishes a status report and a
 * plug start on the testing topic and checks the reply, the device's opStatus, the plug's new test
 * status and the logged start message.
 */
package cn.garlenix.mqttclient.ebikesrv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The testing service: devices on the bench publish to ebike/testing.
 */
class TestingServiceTest extends EBikeTestSupport {

    @Test
    void benchStatusIsAnsweredAndBenchStartIsRecorded() {
        long id = newId();
        String deviceId = "T" + id;
        String chargedeviceNo = "TCD" + id;
        insert("ebike.test_binding_chargedevice", "buro", "3301", "subburo", "3301", "chargedeviceNo", chargedeviceNo,
                "deviceId", deviceId, "protocolType", "mqtt.ebike", "protocolVersion", "201805", "plugCount", 2, "factory", "gaea",
                "testCount", 0);
        for (int plugSn = 1; plugSn <= 2; plugSn++) {
            insert("ebike.test_testing_chargeplug", "buro", "3301", "subburo", "3301", "chargedeviceNo", chargedeviceNo,
                    "plugSn", plugSn, "testStatus", "01");
        }

        // The reply to a bench status report comes on the device's own topic; the test expects it
        // to set the binding's opStatus to "1".
        publish("ebike/testing", deviceId + "#status#1500,100,300#0,0,0");
        assertEquals("status#U#F", awaitMessage(deviceId));
        assertEquals("1", row("SELECT opStatus FROM ebike.test_binding_chargedevice WHERE deviceId = ?", deviceId).get("opStatus"));

        // Starts plug 1. The plug row is polled until testStatus reaches "02", then its
        // description and a log row for the start are checked.
        publish("ebike/testing", deviceId + "#start#1#0");
        String plug = "SELECT * FROM ebike.test_testing_chargeplug WHERE chargedeviceNo = ? AND plugSn = ?";
        Map<String, Object> plug1 = await(10, () -> row(plug, chargedeviceNo, 1), r -> "02".equals(r.get("testStatus")));
        assertEquals("开启成功", plug1.get("testStatusDesc"));
        awaitRow("SELECT * FROM ebike.ebike_testing_mqtt_msg_log WHERE deviceId = ? AND opType = 'start'", deviceId);
    }
}
