/*
 * Starts the program's Spring context once, when the class first loads. It hands subclasses the
 * context's database template and an MQTT client subscribed to every topic, so tests can publish
 * as devices and await what the program sends back. Incoming messages are queued per topic in a
 * shared map, so a message that arrives before a test starts waiting is still there to be read.
 * Helpers insert rows from alternating column and value arguments, poll a query or supplier until
 * a check holds, and build a station, post, plugs, asset row and billing scheme from one shared id
 * counter. Records are built from a Device, so newDevice must run before newChargeRecord or
 * newHistoryRecord.
 */
package cn.garlenix.mqttclient.ebikesrv;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The program as it runs (its Spring context, started once for all tests), the database it uses
 * and an MQTT client acting as the devices: it hears every topic, so replies and events can be
 * awaited by topic.
 */
public abstract class EBikeTestSupport {

    protected static final ClassPathXmlApplicationContext CONTEXT;
    protected static final JdbcTemplate JDBC;
    private static final MqttClient DEVICES;
    /**
     * One queue per topic, created on first use by either the subscription callback or a waiting
     * test. Messages stay queued until polled, so each awaitMessage call consumes one and the next
     * call sees the following message.
     */
    private static final Map<String, BlockingQueue<String>> RECEIVED = new ConcurrentHashMap<>();
    /**
     * Seeded from the clock so runs started at different times draw different ids. For example, a
     * clock of 1,700,000,012,345 ms modulo 100,000,000 is 12,345; times 1000 that gives a start of
     * 12,345,000, so the first id is 12,345,001.
     */
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() % 100_000_000L * 1000);

    static {
        try {
            // Any failure in this block, including a broker that cannot be reached, is rethrown as
            // IllegalStateException, so the class cannot initialize and every subclass's tests
            // fail.
            CONTEXT = new ClassPathXmlApplicationContext("test-context.xml");
            JDBC = CONTEXT.getBean("ebikeJdbcTemplate", JdbcTemplate.class);
            // A random client id keeps concurrent runs from clashing on the broker at
            // localhost:1883; the in-memory persistence leaves no files behind.
            DEVICES = new MqttClient("tcp://localhost:1883", "ebike-test-" + UUID.randomUUID(), new MemoryPersistence());
            DEVICES.connect(new MqttConnectOptions());
            // In MQTT, "#" does not match topics that begin with "$", so "$client/#" is subscribed
            // separately to hear those as well.
            for (String topic : new String[] {"#", "$client/#"}) {
                // The payload is decoded with the platform's default charset, the same charset
                // publish uses in getBytes().
                DEVICES.subscribe(topic, 1, (t, message) -> queue(t).add(new String(message.getPayload())));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * computeIfAbsent lets the subscriber thread and a waiting test share one queue for a topic,
     * whichever of them touches it first.
     */
    private static BlockingQueue<String> queue(String topic) {
        return RECEIVED.computeIfAbsent(topic, t -> new LinkedBlockingQueue<>());
    }

    /**
     * Unique within the run across threads; the values serve as row ids and inside generated names
     * and record ids.
     */
    protected static long newId() {
        return IDS.incrementAndGet();
    }

    /** Publishes as a device does, to the charge service's topic. */
    protected static void send(String message) {
        publish("ebike/charge", message);
    }

    protected static void publish(String topic, String message) {
        try {
            // QoS 1 and not retained. Because the client subscribes to "#", it also receives its
            // own publications, so these land in that topic's queue too.
            DEVICES.publish(topic, message.getBytes(), 1, false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next message on the topic, failing after 15 s. */
    protected static String awaitMessage(String topic) {
        try {
            // poll removes the head, so each message is returned once. On timeout it returns null,
            // and fail throws before the return.
            String message = queue(topic).poll(15, TimeUnit.SECONDS);
            if (message == null) {
                fail("no message on " + topic);
            }
            return message;
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The event with the title for the charge record, failing after 10 s. */
    protected static String awaitEvent(String chargeRecordId, String title) {
        // Unlike awaitMessage, this scans the queue without removing anything, so unrelated events
        // stay queued. Matching is plain substring search on the JSON text, so it needs, e.g.,
        // "title":"return" written with no spaces.
        return await(10, () -> queue("ebike/event/chargeorder").stream()
                .filter(e -> e.contains("\"chargeRecordId\":\"" + chargeRecordId + "\"") && e.contains("\"title\":\"" + title + "\""))
                .findFirst().orElse(null), e -> e != null);
    }

    protected static void assertNoMessage(String topic) throws InterruptedException {
        // Waits the full 2 s when nothing arrives. Anything already queued on the topic, even from
        // an earlier test, counts as unexpected.
        assertNull(queue(topic).poll(2, TimeUnit.SECONDS), "unexpected message on " + topic);
    }

    /** Waits up to the given seconds for the value to satisfy the check and returns it. */
    protected static <T> T await(int seconds, Supplier<T> value, Predicate<T> check) {
        // The deadline is checked only after a failed check, so the value is always sampled at
        // least once. With 10 s and 200 ms sleeps that makes about 50 attempts, and the last may
        // come up to one sleep past the deadline.
        long end = System.currentTimeMillis() + seconds * 1000L;
        T current = value.get();
        while (!check.test(current)) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop and reports the last value seen.
                fail("condition not met within " + seconds + " s, last value: " + current);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            current = value.get();
        }
        return current;
    }

    /** The first row of the query, or null. */
    protected static Map<String, Object> row(String sql, Object... args) {
        // Args bind in order to the ? placeholders. Every matching row is fetched but only the
        // first is kept, so a query should match at most one row.
        List<Map<String, Object>> rows = JDBC.queryForList(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    protected static Map<String, Object> awaitRow(String sql, Object... args) {
        // Retries for 10 s while the query finds nothing, then returns the first row found.
        return await(10, () -> row(sql, args), r -> r != null);
    }

    /** columns(column1, value1, column2, value2, ...) in that order. */
    protected static Map<String, Object> columns(Object... columnsAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        // Reads pairs two at a time. An odd count throws on the missing last value, and a
        // non-String key throws ClassCastException. A repeated column keeps its first position but
        // takes the later value; this is how callers override defaults.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    protected static void insert(String table, Object... columnsAndValues) {
        insert(table, columns(columnsAndValues));
    }

    protected static void insert(String table, Map<String, Object> row) {
        // Produces, e.g., INSERT INTO t(a, b) VALUES (?, ?). Values are bound in the map's key
        // order, so each column lines up with its value.
        JDBC.update("INSERT INTO " + table + "(" + String.join(", ", row.keySet()) + ") VALUES ("
                + String.join(", ", Collections.nCopies(row.size(), "?")) + ")", row.values().toArray());
    }

    protected static Date minutesAgo(int minutes) {
        // The multiplication is done as long so large minute counts cannot overflow int. For
        // example, 31 minutes gives now minus 1,860,000 ms.
        return new Date(System.currentTimeMillis() - minutes * 60_000L);
    }

    /** A charge post in its own station, with its plugs and the station's billing scheme. */
    protected static class Device {
        /**
         * The tests await the program's replies to a device on a topic named by this deviceId.
         */
        public final String deviceId;
        public final long id;
        public final long stationId;
        public final String chargedeviceNo;
        public final String schemeId;

        Device(String deviceId, long id, long stationId, String chargedeviceNo, String schemeId) {
            this.deviceId = deviceId;
            this.id = id;
            this.stationId = stationId;
            this.chargedeviceNo = chargedeviceNo;
            this.schemeId = schemeId;
        }

        public long plugId(int plugSn) {
            // Derived from the device id, so plugs need no counter of their own. For example,
            // device 12,345,002 with plug 1 gives 1,234,500,201. A plug serial of 100 or more
            // would reach the next device id's range.
            return id * 100 + plugSn;
        }

        public String chargeplugNo(int plugSn) {
            // Pads the serial to two digits, e.g. CD7 with plug 3 gives CD703.
            return chargedeviceNo + String.format("%02d", plugSn);
        }
    }

    /**
     * A device at asset status "02" with plugs 1..plugCount. The scheme gives the billing scheme's
     * columns after schemeType, e.g. ("01", "unitPrice1", 2.0, "minCharge", 1.0).
     */
    protected static Device newDevice(String protocolType, String protocolVersion, String factory, int plugCount,
                                      String schemeType, Object... scheme) {
        // The post's id also names its device id, number and scheme id. For example, id 7 gives
        // D7, CD7 and S7.
        long stationId = newId();
        long id = newId();
        Device device = new Device("D" + id, id, stationId, "CD" + id, "S" + id);
        // The station and the post each get a base row here with the same id as their typed row;
        // className tells the two apart.
        insert("cisp_dev.dev_powersystemresource", "id", stationId, "className", "EBikeChargeStation", "name", "Station " + stationId,
                "buro", "33", "subburo", "3301");
        insert("cisp_dev.dev_powersystemresource", "id", id, "className", "EBikeChargeDevice", "buro", "33", "subburo", "3301");
        insert("cisp_dev.dev_ebikechargestation", "id", stationId, "stationNo", "ST" + stationId, "stationAddr", "Test street");
        insert("cisp_dev.dev_ebikechargedevice", "id", id, "deviceId", device.deviceId, "chargedeviceNo", device.chargedeviceNo,
                "chargestationId", stationId);
        // Plugs get serials 1 through plugCount; a count of 0 inserts none.
        for (int plugSn = 1; plugSn <= plugCount; plugSn++) {
            insert("cisp_dev.dev_ebikechargeplug", "id", device.plugId(plugSn), "chargedeviceId", id,
                    "chargeplugNo", device.chargeplugNo(plugSn), "plugId", String.valueOf(plugSn), "plugSn", plugSn);
        }
        // The caller's protocol type, version, factory and plug count go into the asset row. The
        // handler's expected replies in the tests vary with these values.
        insert("ebike.ebike_assets_chargedevice", "chargedeviceId", id, "buro", "33", "subburo", "3301",
                "chargedeviceNo", device.chargedeviceNo, "deviceId", device.deviceId, "protocolType", protocolType,
                "protocolVersion", protocolVersion, "plugCount", plugCount, "factory", factory, "modelNo", "001", "status", "02");
        // A null schemeType leaves the station with no scheme and no relation row. Otherwise the
        // scheme row starts with schemeId and schemeType, the caller's pairs are appended, and the
        // station is linked to it with disabled "F".
        if (schemeType != null) {
            Map<String, Object> schemeRow = columns("schemeId", device.schemeId, "schemeType", schemeType);
            schemeRow.putAll(columns(scheme));
            insert("ebike.ebike_billingscheme", schemeRow);
            insert("ebike.ebike_cs_bs_rela", "chargestationId", stationId, "schemeId", device.schemeId, "disabled", "F");
        }
        return device;
    }

    /** An EBIKE_201805 post of the "gaea" factory with two plugs and 1 yuan for 120 minutes. */
    protected static Device newDevice() {
        // These scheme values match the defaults in chargeRecordRow (type 01, unitPrice1 2.0, one
        // step, closingPeriod 10, isReturn Y), so a record built for this device agrees with its
        // station's scheme.
        return newDevice("mqtt.ebike", "201805", "gaea", 2, "01", "unitPrice1", 2.0, "stepCount", 1, "minCharge", 1.0,
                "isReturn", "Y", "closingPeriod", 10, "maxChargeTime", 600);
    }

    /**
     * A live charge record on the plug: started (flag 0) 5 minutes ago with 120 minutes and 9 kWh
     * left, unless the extra columns say otherwise.
     */
    protected static String newChargeRecord(Device device, int plugSn, Object... columns) {
        // updateTime is set before the caller's columns are applied, so a test can age the record
        // by passing an older updateTime. The returned id is the one actually inserted, including
        // a caller's override.
        Map<String, Object> row = chargeRecordRow(device, plugSn);
        row.put("updateTime", new Date());
        row.putAll(columns(columns));
        insert("ebike.ebike_chargerecord", row);
        return (String) row.get("chargeRecordId");
    }

    /** A finished charge record (reason "0", finished now) waiting for settlement. */
    protected static String newHistoryRecord(Device device, int plugSn, Object... columns) {
        Map<String, Object> row = chargeRecordRow(device, plugSn);
        // Set before the caller's columns, so they can be overridden too. A caller-given
        // chargeRecordId replaces the generated one, which is how tests make ids starting with
        // "PAID".
        row.put("finishReason", "0");
        row.put("chargeFinishTime", new Date());
        row.putAll(columns(columns));
        insert("ebike.ebike_chargerecord_his", row);
        return (String) row.get("chargeRecordId");
    }

    private static Map<String, Object> chargeRecordRow(Device device, int plugSn) {
        // Generated ids are "EB" plus the plug number plus a fresh id, e.g. EBCD701-8. The
        // defaults describe a record opened 5 minutes ago with 1.0 in coinMoney at unitPrice1 2.0,
        // of which nothing is used: 120 of amount and time, and 9.0 kWh left. These match what
        // ChargeRecordRulesTest expects the handler to build from 1.0 at a price of 2.0.
        return columns("chargeRecordId", "EB" + device.chargeplugNo(plugSn) + "-" + newId(), "chargeplugId", device.plugId(plugSn),
                "chargedeviceId", device.id, "chargestationId", device.stationId, "chargeUserId", "000000-ebike-coinsin-charge-user",
                "chargeTime", minutesAgo(5), "chargePayMode", "2", "chargeMoney", 0.0, "coinMoney", 1.0, "schemeId", device.schemeId,
                "schemeType", "01", "unitPrice1", 2.0, "stepCount", 1, "closingPeriod", 10, "isReturn", "Y", "chargeOpenFlag", 0,
                "chargeOpenTime", minutesAgo(5), "firstUnitPriceFlag", 1, "firstChargeAmount", 120.0, "currUnitPriceFlag", 1,
                "chargeAmount", 120.0, "usageAmount", 0.0, "surplusAmount", 120.0, "usageElecCons", 0.0, "remainElecCons", 9.0,
                "remainTime", 120.0);
    }
}
