/*
 * Drives the program's scheduled tasks end to end: each test inserts rows in a state some task
 * should act on, then polls the database or the MQTT queues with long timeouts. The tests cover
 * live records that time out and move to history with a finish reason, resending the start of
 * records flagged for reopening, marking silent devices offline with work orders, settling
 * finished records, and refunds granted by customer-service work orders. The settlement and refund
 * tests use record and trade order ids starting with "PAID", the prefix PaidTradeOrderService
 * answers as paid.
 */
package cn.garlenix.mqttclient.ebikesrv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The background tasks as the context starts them. Each scans on its own interval (up to 60 s), so
 * the waits are long.
 */
class HandleTasksTest extends EBikeTestSupport {

    /**
     * A record appears here only after a task moves it to history, so waiting for a non-null row
     * waits for that move.
     */
    private static final String HISTORY = "SELECT * FROM ebike.ebike_chargerecord_his WHERE chargeRecordId = ?";

    @Test
    void startTimeoutFinishesRecordsStartingForHalfAnHour() {
        Device device = newDevice();
        // Opening (flag 1) and aged 31 minutes, so the record is already past the half hour in the
        // test name when the task first sees it.
        String recordId = newChargeRecord(device, 1, "chargeOpenFlag", 1, "updateTime", minutesAgo(31));

        // 45 s leaves room for the task's own scan interval.
        Map<String, Object> history = await(45, () -> row(HISTORY, recordId), r -> r != null);
        assertEquals("-99", history.get("finishReason"));
        assertEquals(-99, history.get("chargeOpenFlag"));
    }

    @Test
    void stopTimeoutFinishesRecordsSilentForSixHours() {
        Device device = newDevice();
        // 6 × 60 + 1 = 361 minutes, one past six hours, with the default chargeOpenFlag 0.
        String recordId = newChargeRecord(device, 1, "updateTime", minutesAgo(6 * 60 + 1));

        Map<String, Object> history = await(45, () -> row(HISTORY, recordId), r -> r != null);
        assertEquals("-98", history.get("finishReason"));
        // Unlike the start timeout, which the test above expects to set the flag to -99, this one
        // leaves the flag at 0.
        assertEquals(0, history.get("chargeOpenFlag"));
    }

    @Test
    void startRetryResendsTheStartOfRecordsMarkedForReopening() throws InterruptedException {
        Device device = newDevice();
        // a record that cannot be retried, as it has no remaining time, is passed over first
        String withoutTime = newChargeRecord(device, 2, "chargePayMode", "1", "chargeOpenFlag", 1,
                "chargeTime", new Date(System.currentTimeMillis() - 10_000), "remainTime", null);
        // Once a scan has marked that record "L", the task is known to have run over it. Only then
        // is the record to retry inserted, so its resend should be the next message on the
        // device's topic.
        await(15, () -> row("SELECT reopeningFlag FROM ebike.ebike_chargerecord WHERE chargeRecordId = ?", withoutTime)
                .get("reopeningFlag"), "L"::equals);
        Thread.sleep(1000);
        String recordId = newChargeRecord(device, 1, "chargePayMode", "1", "chargeOpenFlag", 1,
                "chargeTime", new Date(System.currentTimeMillis() - 10_000), "remainElecCons", 0.75, "remainTime", 1234.0);

        // Plug 1 is expected with 750 for the 0.75 kWh remaining and 999 for the 1234 minutes
        // remaining.
        assertEquals("start#1#750#999", awaitMessage(device.deviceId));
        Map<String, Object> record = row("SELECT * FROM ebike.ebike_chargerecord WHERE chargeRecordId = ?", recordId);
        // Compared with >= because more than one scan may resend before the row is read.
        assertTrue((Integer) record.get("reopens") >= 1);
    }

    @Test
    void silentDevicesGoOfflineWithAWorkOrderThatTheirNextStatusRecovers() {
        Device device = newDevice();
        // Status 1 with its last communication 31 minutes ago, old enough for the offline scan to
        // take the post.
        insert("ebike.ebike_chargedevice_ops", "chargedeviceId", device.id, "opStatus", "1", "latestCommTime", minutesAgo(31));
        // a post with a charging third plug beyond its plug count of 2
        Device extraPlug = newDevice();
        insert("cisp_dev.dev_ebikechargeplug", "id", extraPlug.plugId(3), "chargedeviceId", extraPlug.id,
                "chargeplugNo", extraPlug.chargeplugNo(3), "plugId", "3", "plugSn", 3);
        // The extra plug is charging according to its ops row but lies beyond the post's plug
        // count of 2; the test still expects the post to go offline and get a work order.
        insert("ebike.ebike_chargeplug_ops", "chargeplugId", extraPlug.plugId(3), "opStatus", "1");
        insert("ebike.ebike_chargedevice_ops", "chargedeviceId", extraPlug.id, "opStatus", "1", "latestCommTime", minutesAgo(31));
        String orders = "SELECT * FROM ebike.ebike_ops_workorder WHERE opsObjectId = ? AND opsworkorderType = '101'";

        // Each post gets up to 75 s, since the scan runs on its own interval of up to 60 s.
        for (Device silent : new Device[] {extraPlug, device}) {
            await(75, () -> row("SELECT opStatus FROM ebike.ebike_chargedevice_ops WHERE chargedeviceId = ?", silent.id).get("opStatus"),
                    "0"::equals);
        }
        awaitRow(orders, extraPlug.id);
        // Work order type "101" for the post, expected to be unrecovered and at status "10".
        Map<String, Object> order = awaitRow(orders, device.id);
        assertEquals("N", order.get("isRecovery"));
        assertEquals("10", order.get("opsworkorderStatus"));

        // A status report from the post. The program's reply on the post's topic is consumed by
        // awaitMessage, and the report is expected to mark the work order recovered.
        send(device.deviceId + "#status#0,0,0#0,0,0");
        awaitMessage(device.deviceId);
        // Polled until isRecovery turns "Y"; the order's archive description is then compared with
        // the expected text.
        order = await(10, () -> row(orders, device.id), r -> "Y".equals(r.get("isRecovery")));
        assertEquals("直接归档", order.get("archiveDesc"));
    }

    @Test
    void closingSettlesChargesPaysServiceFeeAndIncomeAndRefundsTheRest() {
        Device device = newDevice();
        // 2 yuan paid; 25.7 minutes used at 0.5 yuan per hour-of-60, billed in 10-minute periods: 30 / 30 = 1.00
        String recordId = "PAID" + newId();
        // A record paid with 2.0 that opened 60 minutes ago and used 25.7. The test expects 1.0
        // kept and 1.0 returned.
        newHistoryRecord(device, 1, "chargeRecordId", recordId, "chargeMoney", 2.0, "chargeTradeOrderId", "PAID-" + recordId,
                "enterUserType", "ebike_transit", "enterUserId", "10000000", "serviceRate", 6.0, "unitPrice1", 0.5,
                "chargeOpenTime", minutesAgo(60), "usageAmount", 25.7);

        // Waiting for the return event first means settlement has finished before the history row
        // is read.
        String event = awaitEvent(recordId, "return");
        assertTrue(event.contains("\"returnFlag\":\"Y\""));
        Map<String, Object> history = row(HISTORY, recordId);
        assertEquals("Y", history.get("closingFlag"));
        assertEquals(1.0, history.get("closingMoney"));
        assertEquals(1.0, history.get("returnMoney"));
        // A serviceRate of 6.0 on the 1.0 kept gives 0.06; the remaining 1.0 − 0.06 = 0.94 is
        // expected as income for distUserId 3301.
        assertEquals(0.06, history.get("serviceMoney"));
        assertEquals("S", history.get("serviceFlag"));
        Map<String, Object> income = row("SELECT * FROM ebike.ebike_chargerecord_incomedetail WHERE chargeRecordId = ?", recordId);
        assertEquals("3301", income.get("distUserId"));
        assertEquals(0.94, income.get("distMoney"));
        assertEquals("S", income.get("distFlag"));
    }

    @Test
    void customerServiceRefundsWhatTheWorkOrderGrants() {
        Device device = newDevice();
        String recordId = "PAID" + newId();
        String workOrderId = "W" + recordId;
        // The record already has 0.5 of its 2.0 returned and 1.5 as income. The work order grants
        // a refund, so 1.5 should be refunded, for 2.0 returned in total.
        insert("ebike.csc_workorder_his", "csworkorderId", workOrderId, "needReturn", "Y", "returnHandleResult", "Y");
        newHistoryRecord(device, 1, "chargeRecordId", recordId, "chargeMoney", 2.0, "chargeTradeOrderId", "PAID-" + recordId,
                "closingFlag", "Y", "returnFlag", "Y", "returnMoney", 0.5, "income", 1.5, "isCsRefund", "Y",
                "csrefundResult", "W", "csworkorderId", workOrderId);

        // all of it returned already; and a service fee whose refund is rejected
        String returned = "PAID" + newId();
        // returnMoney equals chargeMoney, leaving nothing to refund; the test expects result "F"
        // with 0.0 refunded.
        insert("ebike.csc_workorder_his", "csworkorderId", "W" + returned, "needReturn", "Y", "returnHandleResult", "Y");
        newHistoryRecord(device, 1, "chargeRecordId", returned, "chargeMoney", 2.0, "chargeTradeOrderId", "PAID-" + returned,
                "closingFlag", "Y", "returnFlag", "Y", "returnMoney", 2.0, "income", 0.0, "isCsRefund", "Y",
                "csrefundResult", "W", "csworkorderId", "W" + returned);
        String feeRejected = "PAID" + newId();
        insert("ebike.csc_workorder_his", "csworkorderId", "W" + feeRejected, "needReturn", "Y", "returnHandleResult", "Y");
        // The service trade order id does not start with "PAID"; the test expects this record to
        // end at "F".
        newHistoryRecord(device, 1, "chargeRecordId", feeRejected, "chargeMoney", 2.0, "chargeTradeOrderId", "PAID-" + feeRejected,
                "closingFlag", "Y", "returnFlag", "Y", "returnMoney", 0.5, "income", 1.44, "serviceMoney", 0.06,
                "serviceTradeOrderId", "UNPAID-" + feeRejected, "enterUserType", "ebike_transit", "enterUserId", "10000000",
                "isCsRefund", "Y", "csrefundResult", "W", "csworkorderId", "W" + feeRejected);

        // 75 s for the refund scan; "S" is the result expected on success.
        Map<String, Object> history = await(75, () -> row(HISTORY, recordId), r -> "S".equals(r.get("csrefundResult")));
        assertEquals(1.5, history.get("csrefundMoney"));
        assertEquals(2.0, history.get("totalReturnMoney"));
        // Waits until the result is neither the inserted "W" nor "L".
        history = await(10, () -> row(HISTORY, returned), r -> !"W".equals(r.get("csrefundResult")) && !"L".equals(r.get("csrefundResult")));
        assertEquals("F", history.get("csrefundResult"));
        assertEquals(0.0, history.get("csrefundMoney"));
        assertEquals("F", await(10, () -> row(HISTORY, feeRejected).get("csrefundResult"), r -> "F".equals(r) || "S".equals(r)));
    }
}
