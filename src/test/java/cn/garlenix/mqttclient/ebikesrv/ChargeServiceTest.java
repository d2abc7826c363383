/*
 * Runs the charge service's message types end to end on a test device. Each test seeds rows and
 * sends a message, then checks the reply on the device topic, the live and history record tables,
 * the plug and device status tables, the load tables and the events awaited by record id. Replies
 * and row changes arrive asynchronously, so the checks poll with await, awaitRow or awaitEvent
 * instead of reading once. The last two tests call the service bean directly and start services
 * against a broker that is not running yet.
 */
package cn.garlenix.mqttclient.ebikesrv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.service.EBikeChargeService;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.service.impl.EBikeChargeProfileImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.service.impl.EBikeChargeServiceImpl;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.service.impl.EBikeTestingServiceImpl;

import java.lang.ProcessBuilder.Redirect;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

/**
 * The charge service's jobs, driven as a device drives them: a message to ebike/charge, the reply
 * on the device's topic, the rows in the database and the events.
 */
class ChargeServiceTest extends EBikeTestSupport {

    /**
     * Live records; a finished record leaves this table, so the tests expect null here after a
     * finish.
     */
    private static final String RECORD = "SELECT * FROM ebike.ebike_chargerecord WHERE chargeRecordId = ?";
    /**
     * Finished records moved out of the live table, carrying finishReason, finishPower and
     * chargeOpenFlag.
     */
    private static final String HISTORY = "SELECT * FROM ebike.ebike_chargerecord_his WHERE chargeRecordId = ?";
    /**
     * Per-plug operating status: the tests read "1" for a started plug, "0" after a finish and "9"
     * after a forced -99 finish.
     */
    private static final String PLUG_OPS = "SELECT opStatus FROM ebike.ebike_chargeplug_ops WHERE chargeplugId = ?";

    @Test
    void everyMessageIsLoggedAndBringsTheDeviceOnlineWhileBaseAndUnknownTypesGetNoReply() throws InterruptedException {
        Device device = newDevice();
        // version goes through the base handler alone and nosuchtype names no message type; both
        // must still land in the message log.
        send(device.deviceId + "#version#1.0");
        send(device.deviceId + "#nosuchtype#1");

        awaitRow("SELECT * FROM ebike.ebike_mqtt_msg_log WHERE deviceId = ? AND opType = 'version' AND direction = 'up'", device.deviceId);
        awaitRow("SELECT * FROM ebike.ebike_mqtt_msg_log WHERE deviceId = ? AND opType = 'nosuchtype'", device.deviceId);
        // Any message marks the device online: opStatus 1 in the device ops table and, somewhat
        // later, asset status 03, which is why that value is polled.
        assertEquals("1", awaitRow("SELECT opStatus FROM ebike.ebike_chargedevice_ops WHERE chargedeviceId = ?", device.id).get("opStatus"));
        await(10, () -> row("SELECT `status` FROM ebike.ebike_assets_chargedevice WHERE chargedeviceId = ?", device.id).get("status"),
                "03"::equals);
        assertNoMessage(device.deviceId);
    }

    @Test
    void statusRefreshesTheRecordSavesLoadsAndRepliesPlugStates() {
        Device device = newDevice();
        // Plug 1 starts out marked 1 in the plug ops table, as a started plug would be.
        insert("ebike.ebike_chargeplug_ops", "chargeplugId", device.plugId(1), "opStatus", "1");
        String recordId = newChargeRecord(device, 1);

        // Plug 1 reports remain 1500, time 100 and power 300, and plug 2 reports all zeros; the
        // record gets remainTime 100 and usageAmount 20, and the 300 W is stored as 0.3.
        send(device.deviceId + "#status#1500,100,300#0,0,0");

        // Plug 1, which has a record, is answered U; plug 2, which has none, is answered F.
        assertEquals("status#U#F", awaitMessage(device.deviceId));
        // Polls until curPower is filled in, the sign that this status has been applied to the
        // record.
        Map<String, Object> record = await(10, () -> row(RECORD, recordId), r -> r.get("curPower") != null);
        assertEquals(100.0, record.get("remainTime"));
        assertEquals(20.0, record.get("usageAmount"));
        assertEquals(0.3, record.get("maxPower"));
        assertEquals(0.3, awaitRow("SELECT * FROM ebike.ebike_chargeorder_load WHERE CHGORDERNO = ?", recordId).get("LOADVALUE"));
        assertEquals(0.0, awaitRow("SELECT * FROM ebike.ebike_chargeplug_load WHERE CHGPLUGNO = ?", device.chargeplugNo(2)).get("LOADVALUE"));
        // The device sum of 0.3 is plug 1's 0.3 plus plug 2's 0.0.
        assertEquals(0.3, awaitRow("SELECT * FROM ebike.ebike_chargedevice_load WHERE DEVICEID = ?", device.deviceId).get("SUM_LOADVALUE"));
    }

    @Test
    void statusWithNothingLeftFinishesTheRecord() {
        Device device = newDevice();
        String recordId = newChargeRecord(device, 1);
        // A second live record on plug 2 checks the finish when no power is reported.
        String withoutPower = newChargeRecord(device, 2);

        // plug 2 reports remain and time only, no power
        send(device.deviceId + "#status#0,0,0#0,0");

        awaitEvent(recordId, "finish");
        // Reason -97 marks a finish caused by a status with nothing left, and the plug returns to
        // opStatus 0.
        assertEquals("-97", row(HISTORY, recordId).get("finishReason"));
        assertEquals("0", row(PLUG_OPS, device.plugId(1)).get("opStatus"));
        awaitEvent(withoutPower, "finish");
        // No power was reported, so finishPower stays null rather than zero.
        assertNull(row(HISTORY, withoutPower).get("finishPower"));
    }

    @Test
    void statusReadsTheOlderLayout() {
        // An older protocol, mqtt.yjm2m version 201804, whose status fields are grouped by kind
        // rather than by plug.
        Device device = newDevice("mqtt.yjm2m", "201804", "gaea", 2, "01", "unitPrice1", 2.0, "stepCount", 1);
        String recordId = newChargeRecord(device, 2);

        // remain,power of plug 1, remain,power of plug 2, then the times of both plugs
        send(device.deviceId + "#status#0#0#1500#300#0#100");

        // In this layout both plugs are answered F, even though plug 2 holds a record, and plug
        // 2's time 100 and power 300 still reach the record and the load table.
        assertEquals("status#F#F", awaitMessage(device.deviceId));
        assertEquals(100.0, await(10, () -> row(RECORD, recordId), r -> r.get("curPower") != null).get("remainTime"));
        assertEquals(0.3, awaitRow("SELECT * FROM ebike.ebike_chargeplug_load WHERE CHGPLUGNO = ?", device.chargeplugNo(2)).get("LOADVALUE"));
    }

    @Test
    void startAnswerOpensTheRecordOrFinishesItWithTheCode() {
        Device device = newDevice();
        // chargeOpenFlag 1 with no open time describes a record still waiting for the device's
        // start answer.
        String opened = newChargeRecord(device, 1, "chargeOpenFlag", 1, "chargeOpenTime", null);
        String refused = newChargeRecord(device, 2, "chargeOpenFlag", 1, "chargeOpenTime", null);

        // Code 0 accepts the start on plug 1; code -1 refuses it on plug 2.
        send(device.deviceId + "#start#1#0");
        send(device.deviceId + "#start#2#-1");

        awaitEvent(opened, "open");
        // An opened record stays live, with chargeOpenFlag reset to 0.
        assertEquals(0, row(RECORD, opened).get("chargeOpenFlag"));
        awaitEvent(refused, "finish");
        // A refused start is finished with its code as finishReason, stored as text, and as
        // chargeOpenFlag, stored as a number, and it leaves the live table.
        assertEquals("-1", row(HISTORY, refused).get("finishReason"));
        assertEquals(-1, row(HISTORY, refused).get("chargeOpenFlag"));
        assertNull(row(RECORD, refused));
    }

    @Test
    void stopFinishesTheRecordAndFreesThePlug() {
        Device device = newDevice();
        String recordId = newChargeRecord(device, 1);

        // plug 1, reason 2 (pulled out), power 300 W, 1400 Wh and 90 minutes left
        send(device.deviceId + "#stop#1#2#300#1400#90");

        awaitEvent(recordId, "finish");
        Map<String, Object> history = row(HISTORY, recordId);
        assertEquals("2", history.get("finishReason"));
        // The reported 300 W is stored as 0.3, the same scaling the status test sees in the load
        // tables.
        assertEquals(0.3, history.get("finishPower"));
        assertNull(row(RECORD, recordId));
        assertEquals("0", row(PLUG_OPS, device.plugId(1)).get("opStatus"));

        // a stop with the reason alone
        String reasonOnly = newChargeRecord(device, 2);
        // Two fields only, plug 2 and reason 2, with no power, energy or time.
        send(device.deviceId + "#stop#2#2");
        awaitEvent(reasonOnly, "finish");
        assertEquals("2", row(HISTORY, reasonOnly).get("finishReason"));
    }

    @Test
    void coinChargeStoresTheRecordAndStartsThePlug() {
        Device device = newDevice();

        // Plug 1 and a second field of 1, which comes back as coinMoney 1.0; the reply and the
        // record both carry 120.
        send(device.deviceId + "#coinCharge#1#1");

        assertEquals("coinCharge#1#9000#120", awaitMessage(device.deviceId));
        Map<String, Object> record = row("SELECT * FROM ebike.ebike_chargerecord WHERE chargeplugId = ?", device.plugId(1));
        assertEquals(1.0, record.get("coinMoney"));
        assertEquals(120.0, record.get("chargeAmount"));
        // The plug ops row may not exist yet when the reply arrives, so the test polls until it
        // does.
        assertEquals("1", await(10, () -> row(PLUG_OPS, device.plugId(1)), r -> r != null).get("opStatus"));
    }

    @Test
    void cardChargePaysAndStartsThePlug() {
        Device device = newDevice();
        String cardId = "PAID" + newId();
        // charge_user_id is filled in here, unlike the card rows in the other tests.
        insert("ebike.card_info", "card_id", cardId, "card_status", "1", "card_type", 1, "charge_user_id", "U" + cardId);

        send(device.deviceId + "#cardCharge#1#" + cardId);

        // Reply fields: type, card id, 0, plug, 9000 and 120, with the same last two numbers as
        // the coin reply.
        assertEquals("cardCharge#" + cardId + "#0#1#9000#120", awaitMessage(device.deviceId));
        Map<String, Object> record = row("SELECT * FROM ebike.ebike_chargerecord WHERE chargeplugId = ?", device.plugId(1));
        assertEquals(cardId, record.get("card_id"));
        assertEquals(1.0, record.get("chargeMoney"));
        assertEquals("ebike_transit", record.get("enterUserType"));
        assertNotNull(record.get("chargeTradeOrderId"));
    }

    @Test
    void cardCharge2StartsTheFirstFreePlug() {
        Device device = newDevice();
        // Plug 1 is taken, so the two-plug request must pick plug 2, which the reply sends back as
        // "02".
        newChargeRecord(device, 1);
        String cardId = "PAID" + newId();
        insert("ebike.card_info", "card_id", cardId, "card_status", "1", "card_type", 1);

        send(device.deviceId + "#cardCharge2#" + cardId);

        assertEquals("cardCharge2#" + cardId + "#0#02#9000#120", awaitMessage(device.deviceId));
        assertEquals(cardId, row("SELECT * FROM ebike.ebike_chargerecord WHERE chargeplugId = ?", device.plugId(2)).get("card_id"));
    }

    @Test
    void paramAttachParamAndSynctimeAreAnswered() {
        Device device = newDevice();

        send(device.deviceId + "#param");
        assertEquals("param#600#2500#1000#5#0,0#0,0", awaitMessage(device.deviceId));
        send(device.deviceId + "#attachParam");
        assertEquals("attachParam#120#180#1000#120", awaitMessage(device.deviceId));
        send(device.deviceId + "#synctime");
        // Epoch seconds, the unit the reply carries; the value is taken after the request, so the
        // 60-second window also covers the round trip.
        long now = new Date().getTime() / 1000;
        long synced = Long.parseLong(awaitMessage(device.deviceId).substring("synctime#".length()));
        assertTrue(Math.abs(synced - now) < 60, "synctime " + synced + " vs " + now);

        // a post whose station is linked to two billing schemes
        Device twoSchemes = newDevice();
        // A second scheme, the id plus B with unitPrice1 3.0, is linked to the same station and
        // not disabled.
        insert("ebike.ebike_billingscheme", "schemeId", twoSchemes.schemeId + "B", "schemeType", "01", "unitPrice1", 3.0);
        insert("ebike.ebike_cs_bs_rela", "chargestationId", twoSchemes.stationId, "schemeId", twoSchemes.schemeId + "B", "disabled", "F");
        send(twoSchemes.deviceId + "#param");
        // The extra scheme leaves the answer unchanged.
        assertEquals("param#600#2500#1000#5#0,0#0,0", awaitMessage(twoSchemes.deviceId));
    }

    @Test
    void serviceFinishesRecordsAndDebuggingAndPublishes() {
        Device device = newDevice();
        EBikeChargeService service = CONTEXT.getBean("ebikeChargeService", EBikeChargeService.class);
        String recordId = newChargeRecord(device, 1, "chargeOpenFlag", 1);
        insert("ebike.ebike_fitconn_debugging_log", "chargeplugId", device.plugId(2), "debugStartTime", new Date());

        // Finishes plug 1's record with -99, which becomes chargeOpenFlag -99 and finishReason
        // "-99" and sets the plug ops status to 9.
        service.finishChargeRecord(device.deviceId, "1", 1, -99);
        service.finishFitconnDebugging(device.deviceId, "2");
        // publish2device returns true, and the device receives the exact text that was passed in.
        assertTrue(service.publish2device(device.deviceId, "cardCharge#C1#0#2#9000#120", "cardCharge"));

        assertEquals(-99, row(HISTORY, recordId).get("chargeOpenFlag"));
        assertEquals("-99", row(HISTORY, recordId).get("finishReason"));
        assertEquals("9", row(PLUG_OPS, device.plugId(1)).get("opStatus"));
        assertNotNull(row("SELECT debugFinishTime FROM ebike.ebike_fitconn_debugging_log WHERE chargeplugId = ?",
                device.plugId(2)).get("debugFinishTime"));
        assertEquals("cardCharge#C1#0#2#9000#120", awaitMessage(device.deviceId));
        // Plug 2's ops status turns 1 only some time after these calls, so it is polled rather
        // than read once.
        await(10, () -> row(PLUG_OPS, device.plugId(2)).get("opStatus"), "1"::equals);
    }

    /**
     * Builds a profile for a broker on port 1884 that is not running yet; the newId suffix keeps
     * each client id unique.
     */
    private static EBikeChargeProfileImpl lateProfile(String clientId, String subTopic) {
        EBikeChargeProfileImpl profile = new EBikeChargeProfileImpl();
        profile.setBrokerHostIp("localhost");
        profile.setBrokerHostPort("1884");
        profile.setBrokerUsername("ebikesrv");
        profile.setBrokerPassword("ebikesrv");
        profile.setServerClientId(clientId + newId());
        profile.setServerSubTopic(subTopic);
        return profile;
    }

    @Test
    void servicesStartedBeforeTheirBrokerAnswerOnceItIsUp() throws Exception {
        Device device = newDevice();
        String benchId = "T" + newId();
        // A test bench device row, answered by the testing service just as the charge service
        // answers the ordinary device.
        insert("ebike.test_binding_chargedevice", "buro", "3301", "subburo", "3301", "chargedeviceNo", "TCD" + benchId,
                "deviceId", benchId, "protocolType", "mqtt.ebike", "protocolVersion", "201805", "plugCount", 2, "factory", "gaea",
                "testCount", 0);
        // nothing listens on port 1884 yet
        CONTEXT.getAutowireCapableBeanFactory().autowireBean(new EBikeChargeServiceImpl(lateProfile("late-charge-", "ebike/charge")));
        // Both services are created and wired while their broker is down, so the answers below
        // show that they connect and subscribe once it comes up.
        CONTEXT.getAutowireCapableBeanFactory().autowireBean(new EBikeTestingServiceImpl(lateProfile("late-testing-", "ebike/testing")));

        // Starts a local mosquitto on 1884 and discards its output; the finally block stops it
        // even when an assertion fails.
        Process broker = new ProcessBuilder("mosquitto", "-p", "1884").redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
        try {
            MqttClient devices = new MqttClient("tcp://localhost:1884", "late-devices-" + newId(), new MemoryPersistence());
            // Retries connecting with a limit of 10 until the new broker accepts clients, since
            // the process needs time to start listening.
            await(10, () -> {
                try {
                    devices.connect();
                    return true;
                } catch (MqttException e) {
                    return false;
                }
            }, connected -> connected);
            BlockingQueue<String> replies = new LinkedBlockingQueue<>();
            // Subscribes before publishing so neither reply can slip past; each listener queues
            // the topic and payload as one string.
            devices.subscribe(new String[] {device.deviceId, benchId}, new int[] {1, 1},
                    new IMqttMessageListener[] {
                        (t, m) -> replies.add(t + " " + m), (t, m) -> replies.add(t + " " + m)});
            // retained, so each service finds its request when it subscribes
            devices.publish("ebike/charge", (device.deviceId + "#param").getBytes(), 1, true);
            devices.publish("ebike/testing", (benchId + "#param").getBytes(), 1, true);

            Set<String> received = new HashSet<>();
            // The two replies may arrive in either order, so they are collected into a set.
            for (int i = 0; i < 2; i++) {
                String reply = replies.poll(20, TimeUnit.SECONDS);
                assertNotNull(reply, "replies so far: " + received);
                received.add(reply);
            }
            // The fourth field differs between the services: 5 from the charge service and 1 from
            // the testing service.
            assertEquals(Set.of(device.deviceId + " param#600#2500#1000#5#0,0#0,0", benchId + " param#600#2500#1000#1#0,0#0,0"), received);
            devices.disconnect();
        } finally {
            broker.destroy();
        }
    }
}
