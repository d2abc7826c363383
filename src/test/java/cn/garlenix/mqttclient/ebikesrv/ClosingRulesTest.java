/*
 * Exercises the closing task by inserting finished records straight into the history table. Each
 * record is polled until its settlement is final, then closingMoney, returnMoney, returnFlag and
 * returnDesc are checked. The last test calls the record DAO's claim methods from two threads at
 * the same moment and counts how many claims win.
 */
package cn.garlenix.mqttclient.ebikesrv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.ChargeRecordDao;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

/**
 * Settlement of finished records by the closing task: the money per billing scheme, and whether
 * and why the rest is refunded. The payment service is the unpaid stand-in here, so a refund that
 * is due fails ("F").
 */
class ClosingRulesTest extends EBikeTestSupport {

    /**
     * Polls with a limit of 20 until closingFlag is Y and returnFlag is none of N, L or H, the
     * point at which these tests treat the settlement as final.
     */
    private static Map<String, Object> settled(String chargeRecordId) {
        return await(20, () -> row("SELECT * FROM ebike.ebike_chargerecord_his WHERE chargeRecordId = ?", chargeRecordId),
                r -> "Y".equals(r.get("closingFlag")) && !"N".equals(r.get("returnFlag")) && !"L".equals(r.get("returnFlag"))
                        && !"H".equals(r.get("returnFlag")));
    }

    @Test
    void closingMoneyFollowsTheBillingScheme() {
        Device device = newDevice();
        // 2.88 is 3.2 × (0.6 + 0.2 + 0.1): the unit price plus the service and loss fees from
        // schemeDetails, for each unit used.
        String energy = newHistoryRecord(device, 1, "schemeType", "02", "unitPrice1", 0.6, "usageAmount", 3.2,
                "schemeDetails", "{\"charge_service_fee\":\"0.2\",\"elec_loss_fee\":\"0.1\"}");
        // Type 03 settles at the charge amount, 4.567, rounded to two places as 4.57.
        String amount = newHistoryRecord(device, 1, "schemeType", "03", "chargeAmount", 4.567);
        // Type 05 with both prices: 4.0 × (0.5 + 0.3) = 3.2.
        String packaged = newHistoryRecord(device, 1, "schemeType", "05", "unitPrice1", 0.5, "unitPrice2", 0.3, "usageAmount", 4.0);
        // This record and the next both use unitPrice1 0.5 and usage 25.7; this one adds
        // chargeAmount 20.0 and settles at 0.67, while the next sets closingPeriod 0 and settles
        // at 0.86.
        String periods = newHistoryRecord(device, 1, "unitPrice1", 0.5, "usageAmount", 25.7, "chargeAmount", 20.0);
        String noPeriod = newHistoryRecord(device, 1, "unitPrice1", 0.5, "usageAmount", 25.7, "closingPeriod", 0);
        // Has only unitPrice2 (0.25) and currUnitPriceFlag 2, and settles at 2.0 for 30.0 used.
        String secondTier = newHistoryRecord(device, 1, "unitPrice2", 0.25, "currUnitPriceFlag", 2, "usageAmount", 30.0);

        assertEquals(2.88, settled(energy).get("closingMoney"));
        assertEquals(4.57, settled(amount).get("closingMoney"));
        assertEquals(3.2, settled(packaged).get("closingMoney"));
        assertEquals(0.67, settled(periods).get("closingMoney"));
        assertEquals(0.86, settled(noPeriod).get("closingMoney"));
        assertEquals(2.0, settled(secondTier).get("closingMoney"));
    }

    /** A charge paid by a trade order of its own. */
    private static String paidCharge(Device device, Object... columns) {
        // Makes two more slots for the trade order pair: ("chargeMoney", 2.0) grows to
        // ("chargeMoney", 2.0, "chargeTradeOrderId", "T" plus a new id).
        Object[] withOrder = Arrays.copyOf(columns, columns.length + 2);
        withOrder[columns.length] = "chargeTradeOrderId";
        withOrder[columns.length + 1] = "T" + newId();
        return newHistoryRecord(device, 1, withOrder);
    }

    @Test
    void theRestIsRefundedWhenTheSchemeOrAFaultSaysSo() {
        Device device = newDevice();
        // 2.0 paid and 1.0 returned; the F flag and the UNPAID note in returnDesc show that the
        // refund call failed.
        String partial = paidCharge(device, "chargeMoney", 2.0, "unitPrice1", 0.5, "usageAmount", 30.0);
        // Finish reason 2 with a maximum power of 0.001 counts as a charger never plugged in:
        // closing 0 and the full 2.0 returned.
        String notPluggedIn = paidCharge(device, "chargeMoney", 2.0, "usageAmount", 30.0, "finishReason", "2", "maxPower", 0.001);
        // A -99 finish with chargeOpenFlag -99 is refunded in full as a communication failure.
        String neverStarted = paidCharge(device, "chargeMoney", 2.0, "chargeOpenFlag", -99, "finishReason", "-99");
        // isReturn N on the record rules out any refund.
        String noReturnScheme = paidCharge(device, "chargeMoney", 2.0, "usageAmount", 30.0, "isReturn", "N");
        // Reason -98 settles with returnFlag D.
        String stopTimeout = paidCharge(device, "chargeMoney", 2.0, "usageAmount", 30.0, "finishReason", "-98");
        // 1.0 paid is less than 30.0 used at 0.5 would cost, so nothing is due.
        String usedUp = paidCharge(device, "chargeMoney", 1.0, "unitPrice1", 0.5, "usageAmount", 30.0);

        Map<String, Object> record = settled(partial);
        assertEquals(1.0, record.get("returnMoney"));
        assertEquals("F", record.get("returnFlag"));
        assertTrue(((String) record.get("returnDesc")).startsWith("该充电站支持未消费金额的退费。（UNPAID:"));
        record = settled(notPluggedIn);
        assertEquals(0.0, record.get("closingMoney"));
        assertEquals(2.0, record.get("returnMoney"));
        assertTrue(((String) record.get("returnDesc")).startsWith("由于该充电插座未及时插入充电器导致本次充电结束，本次充电全额退费。"));
        assertTrue(((String) settled(neverStarted).get("returnDesc")).startsWith("由于通讯原因导致本次充电失败，本次充电全额退费。"));
        assertEquals("无需退费 : 计费方案为不退费", settled(noReturnScheme).get("returnDesc"));
        assertEquals("D", settled(stopTimeout).get("returnFlag"));
        assertEquals("无需退费 : 充电金额小于等于结算金额", settled(usedUp).get("returnDesc"));
    }

    @Test
    void aLockedRecordIsClaimedByOneOfTwoWorkers() throws Exception {
        ChargeRecordDao dao = CONTEXT.getBean("chargeRecordDao", ChargeRecordDao.class);
        Device device = newDevice();
        ExecutorService workers = Executors.newFixedThreadPool(2);
        try {
            // Twenty rounds make it likely that an interleaving letting both threads through would
            // show up at least once.
            for (int round = 0; round < 20; round++) {
                // One record for each lock column: closingFlag, returnFlag and csrefundResult each
                // start at L.
                String closing = newHistoryRecord(device, 1, "closingFlag", "L");
                String returning = newHistoryRecord(device, 1, "closingFlag", "Y", "returnFlag", "L");
                String csrefund = newHistoryRecord(device, 1, "closingFlag", "Y", "returnFlag", "Y", "csrefundResult", "L");
                // For each of the three columns, exactly one of two simultaneous calls with true
                // may get L back.
                assertEquals(1, claims(workers, () -> dao.getClosingFlag(closing, true)), "closing " + closing);
                assertEquals(1, claims(workers, () -> dao.getReturnFlag(returning, true)), "return " + returning);
                assertEquals(1, claims(workers, () -> dao.getCsrefundResult(csrefund, true)), "csrefund " + csrefund);
            }
        } finally {
            workers.shutdown();
        }
    }

    /** How many of two workers asking at the same moment get "L" back, that is, claim the record. */
    private static long claims(ExecutorService workers, Callable<String> claim) throws Exception {
        // The barrier releases both tasks together so their calls overlap.
        CyclicBarrier together = new CyclicBarrier(2);
        Callable<String> atOnce = () -> {
            together.await();
            return claim.call();
        };
        long claimed = 0;
        // invokeAll waits for both tasks; get rethrows a failure inside a task as an
        // ExecutionException.
        for (Future<String> result : workers.invokeAll(List.of(atOnce, atOnce))) {
            claimed += "L".equals(result.get()) ? 1 : 0;
        }
        return claimed;
    }
}
