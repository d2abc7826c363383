/*
 * Calls the base handler's record builders, report refresh and downlink formatting directly,
 * instead of going through MQTT. The refresh tests first insert live records with newChargeRecord,
 * then pass one report per plug and check the returned values rather than the database. The param
 * and attachParam tests set up props by hand and compare the rendered strings across protocols and
 * factories.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.garlenix.mqttclient.ebikesrv.EBikeTestSupport;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.ChargeDeviceCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.ChargeRecordCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.BillingInfo;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProtocolEnum;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.RefreshChargeRecordResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The base handler's rules: the records it builds, how device reports refresh them, and the
 * param and attachParam replies per protocol and factory.
 */
class ChargeRecordRulesTest extends EBikeTestSupport {

    /**
     * Both constructor arguments are null. JUnit makes a new instance for each test, so the
     * constructor below sets the two caches from the running context every time.
     */
    private final MqttMessageHandlerImpl handler = new StatusHandlerImpl(null, null);

    ChargeRecordRulesTest() {
        handler.setChargeRecordCache(CONTEXT.getBean("chargeRecordCache", ChargeRecordCache.class));
        handler.setChargeDeviceCache(CONTEXT.getBean("chargeDeviceCache", ChargeDeviceCache.class));
    }

    private static BillingInfo billing(String schemeType, Double unitPrice1, Integer maxChargeTime) {
        BillingInfo bi = new BillingInfo();
        bi.setSchemeType(schemeType);
        bi.setUnitPrice1(unitPrice1);
        bi.setMaxChargeTime(maxChargeTime);
        return bi;
    }

    @Test
    void buildersGiveTheAllowanceOfEachScheme() {
        // A coin record: 1.0 × 2.0 × 60 gives 120 minutes, all of it remaining, with 9.0 kWh left
        // and the record opening with flag 1.
        Map<String, Object> coins = handler.getChargeRecordMapByCoinsin(billing("01", 2.0, null), 1.0);
        assertEquals(120.0, coins.get("chargeAmount"));
        assertEquals(120.0, coins.get("remainTime"));
        assertEquals(9.0, coins.get("remainElecCons"));
        assertEquals(1, coins.get("chargeOpenFlag"));
        // With unitPrice1 0.0 the test expects maxChargeTime 480 as the time, and with no billing
        // info a default of 600.
        assertEquals(480.0, handler.getChargeRecordMapByCoinsin(billing("01", 0.0, 480), 1.0).get("remainTime"));
        assertEquals(600.0, handler.getChargeRecordMapByCoinsin(null, 1.0).get("remainTime"));

        // Metered scheme 02: 5.0 × 0.8 gives 4.0 both as the amount and as the kWh remaining, with
        // 900 minutes of time.
        Map<String, Object> metered = handler.getChargeRecordMapByCard(billing("02", 0.8, null), 5.0);
        assertEquals(4.0, metered.get("chargeAmount"));
        assertEquals(4.0, metered.get("remainElecCons"));
        assertEquals(900.0, metered.get("remainTime"));
        // At a price of 0.0 the test expects 2.0 kWh; scheme 04 gets the 600-minute default; no
        // billing info gives no record.
        assertEquals(2.0, handler.getChargeRecordMapByCard(billing("02", 0.0, null), 5.0).get("remainElecCons"));
        assertEquals(600.0, handler.getChargeRecordMapByCard(billing("04", 0.8, null), 5.0).get("remainTime"));
        assertNull(handler.getChargeRecordMapByCard(null, 5.0));
    }

    @Test
    void aHigherPowerTierShortensTheTimeAllowanceAndALowerOneDoesNot() {
        Device device = newDevice();
        // Two steps: a first step of 300 W, with unitPrice2 1.5 above it. The 1.0 is held in
        // chargeMoney and none in coinMoney.
        Object[] tiers = {"stepCount", 2, "stepPower1", 300, "unitPrice2", 1.5, "chargeMoney", 1.0, "coinMoney", 0.0};
        newChargeRecord(device, 1, tiers);
        newChargeRecord(device, 2, tiers);

        // 450 W is above the 300 W step: 1 yuan now buys 1.5 * 60 = 90 minutes, 10 of them used
        RefreshChargeRecordResult higher = handler.refreshChargeRecord(device.deviceId, "1", 5000.0, 450.0, 110.0, new Date());
        // Moving into a higher tier changes the allowance, so the result asks for the param to be
        // sent to the device again.
        assertTrue(higher.isResendParamFlag());
        assertEquals(2, higher.getChargeRecordValueMap().get("currUnitPriceFlag"));
        assertEquals(90.0, higher.getChargeRecordValueMap().get("chargeAmount"));
        assertEquals(80.0, higher.getChargeRecordValueMap().get("remainTime"));

        // 200 W stays in tier 1, so the 120 stands and no resend is asked; the 200 W report is
        // kept as maxPower 0.2.
        RefreshChargeRecordResult lower = handler.refreshChargeRecord(device.deviceId, "2", 5000.0, 200.0, 110.0, new Date());
        assertFalse(lower.isResendParamFlag());
        assertEquals(120.0, lower.getChargeRecordValueMap().get("chargeAmount"));
        assertEquals(10.0, lower.getChargeRecordValueMap().get("usageAmount"));
        assertEquals(0.2, lower.getChargeRecordValueMap().get("maxPower"));

        // coins: the 1 yuan is the record's coinMoney
        Device coins = newDevice();
        // Here the default coinMoney of 1.0 and chargeMoney of 0.0 apply, and the test expects the
        // same 90 from the tier.
        newChargeRecord(coins, 1, "stepCount", 2, "stepPower1", 300, "unitPrice2", 1.5);
        assertEquals(90.0, handler.refreshChargeRecord(coins.deviceId, "1", 5000.0, 450.0, 110.0, new Date())
                .getChargeRecordValueMap().get("chargeAmount"));
        // coins taken without a billing scheme: no steps
        newChargeRecord(coins, 2, "schemeId", null, "schemeType", null, "unitPrice1", null, "stepCount", null);
        // With no scheme columns the usage still counts 10.
        assertEquals(10.0, handler.refreshChargeRecord(coins.deviceId, "2", 5000.0, 450.0, 110.0, new Date())
                .getChargeRecordValueMap().get("usageAmount"));
    }

    @Test
    void meteredSchemesCountTheEnergyUsedAndRepriceByPowerTier() {
        Device device = newDevice();
        // Scheme 02 with 4.0 as both the amount and the kWh left.
        newChargeRecord(device, 1, "schemeType", "02", "chargeAmount", 4.0, "remainElecCons", 4.0);
        // package scheme: steps 200 W and 400 W; 300 W is tier 2, priced 0.8 + 0.2 / 0.4 = 1.3, so 13 yuan buy 10 kWh
        newChargeRecord(device, 2, "schemeType", "05", "chargeMoney", 13.0, "coinMoney", 0.0, "chargeAmount", 13.0, "remainElecCons", 13.0,
                "stepCount", 2, "stepPower1", 200, "stepPower2", 400, "unitPrice1", 0.8, "unitPrice2", 0.1, "unitPrice3", 0.2,
                "schemeDetails", "{\"charge_service_fee\":\"0.3\"}");

        Map<String, Object> metered = handler.refreshChargeRecord(device.deviceId, "1", 3200.0, 300.0, 100.0, new Date())
                .getChargeRecordValueMap();
        // A report of 3200 against 4.0 is expected to count 0.8 as used. The tolerance covers 4.0
        // − 3.2, which in double arithmetic is 0.7999999999999998.
        assertEquals(0.8, (Double) metered.get("usageAmount"), 1e-9);
        assertEquals(0.8, (Double) metered.get("usageElecCons"), 1e-9);
        assertEquals(3.2, metered.get("surplusAmount"));

        // 300 W lies between the 200 W and 400 W steps, giving tier 2 and a resend. The service
        // fee in schemeDetails is expected to turn from the string "0.3" into the number 0.5.
        RefreshChargeRecordResult packaged = handler.refreshChargeRecord(device.deviceId, "2", 12000.0, 300.0, 100.0, new Date());
        assertTrue(packaged.isResendParamFlag());
        assertEquals(2, packaged.getChargeRecordValueMap().get("currUnitPriceFlag"));
        assertEquals(10.0, (Double) packaged.getChargeRecordValueMap().get("chargeAmount"), 1e-9);
        assertTrue(((String) packaged.getChargeRecordValueMap().get("schemeDetails")).contains("\"charge_service_fee\":0.5"));
    }

    @Test
    void paramCarriesEachPlugsRemainderInTheProtocolsLayout() {
        Device device = newDevice();
        newChargeRecord(device, 1, "remainElecCons", 1.5, "remainTime", 119.6);
        // Only the device id, plug count and protocol are set, so the other fields in the expected
        // strings come from the handler's defaults.
        ChargeDeviceProps cdp = new ChargeDeviceProps();
        cdp.setDeviceId(device.deviceId);
        cdp.setPlugCount(2);

        cdp.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.MQTT_YJM2M_201710);
        // YJM2M 201710 expects a field of twelve zeros and only plug 1's 1500, the 1.5 kWh
        // remaining.
        assertEquals("param#600#2500#000000000000#1000#1500#0", handler.makeupParamDownMsg(cdp));
        cdp.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.MQTT_EBIKE_201804);
        // EBIKE 201804 pairs each plug's 1500 with its minutes rounded, 119.6 → 120, and gives
        // "0,0" for idle plug 2. UNKNOWN combines both layouts.
        assertEquals("param#600#2500#1000#1500,120#0,0", handler.makeupParamDownMsg(cdp));
        cdp.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.UNKNOWN);
        assertEquals("param#600#2500#000000000000#1000#1500,120#0,0", handler.makeupParamDownMsg(cdp));
        Map<String, String> params = new HashMap<>();
        params.put("maxPlugPower", "800");
        params.put("reporttime", "10");
        cdp.setParamsMap(params);
        cdp.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.MQTT_EBIKE_201805);
        // The params override the defaults: maxPlugPower 800 replaces 600, and for 201805
        // reporttime adds a 10 before the plug values.
        assertEquals("param#800#2500#1000#10#1500,120#0,0", handler.makeupParamDownMsg(cdp));
    }

    @Test
    void attachParamFollowsProtocolFactoryAndTheDefaultScheme() {
        // A one-plug 201804 post whose station scheme has unitPrice1 2.5; the 150 in the expected
        // replies matches 2.5 × 60.
        Device device = newDevice("mqtt.ebike", "201804", "gaea", 1, "01", "unitPrice1", 2.5);
        ChargeDeviceProps cdp = new ChargeDeviceProps();
        cdp.setDeviceId(device.deviceId);

        cdp.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.MQTT_EBIKE_201804);
        // With no attach params, the test expects 120 and 180 as the first two fields.
        assertEquals("attachParam#120#180#1000#150", handler.makeupAttachParamDownMsg(cdp));
        Map<String, String> attachParams = new HashMap<>();
        attachParams.put("floatChargeTime", "100");
        attachParams.put("noloadTime", "181");
        cdp.setAttachParamsMap(attachParams);
        cdp.setFactory("hzchaoxiang");
        // For factory hzchaoxiang the test expects floatChargeTime 100 as 6000 (100 × 60) and
        // noloadTime 181 as 91.
        assertEquals("attachParam#6000#91#1000#150", handler.makeupAttachParamDownMsg(cdp));
        cdp.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.MQTT_EBIKE_201805);
        // 201805 with this factory drops the last two fields; switching back to gaea restores
        // them, and YJM2M 201804 keeps only the first field.
        assertEquals("attachParam#100#181", handler.makeupAttachParamDownMsg(cdp));
        cdp.setFactory("gaea");
        assertEquals("attachParam#100#181#1000#150", handler.makeupAttachParamDownMsg(cdp));
        cdp.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.MQTT_YJM2M_201804);
        assertEquals("attachParam#100", handler.makeupAttachParamDownMsg(cdp));
    }
}
