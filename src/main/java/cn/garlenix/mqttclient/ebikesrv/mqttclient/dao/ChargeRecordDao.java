package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeRecord;

import java.util.List;
import java.util.Map;

public interface ChargeRecordDao {

	public boolean checkIsCharging(String deviceId, String plugId);

	/**
	 * isForUpdate chooses whether the read is a locking read; pass true only inside a transaction
	 * that later writes the flag.
	 */
	public String getClosingFlag(String deviceId, boolean isForUpdate);

	public String getReturnFlag(String deviceId, boolean isForUpdate);

	public Map<String, Object> getChargeRecordMap(String deviceId, String plugId);

	/**
	 * Each get*List query here pairs with a lock*List method; pass the fetched list to that method
	 * before processing it.
	 */
	public List<ChargeRecord> getWaitingStartTimeoutChargeRecordList();

	public List<ChargeRecord> getWaitingStopTimeoutChargeRecordList();

	public void lockWaitingTimeoutChargeRecordList(List<ChargeRecord> chargeRecordList);

	/**
	 * The three insert variants differ by payment source (coins, card, customer card); all take
	 * createTimeStr preformatted.
	 */
	public int insertChargeRecordByCoinsin(Map<String, Object> massageMap, String createTimeStr);

	public int insertChargeRecordByCard(Map<String, Object> massageMap, String createTimeStr, String cardNo);

	public int insertChargeRecordByCustCard(Map<String, Object> massageMap, String createTimeStr, String cardNo);

	public void updateChargeRecord(String deviceId, String plugId, Map<String, Object> massageMap);

	/**
	 * Unlike updateChargeRecord, this closes the record for the device and plug.
	 */
	public void finishChargeRecord(String deviceId, String plugId, Map<String, Object> massageMap);

	public List<ChargeRecord> getNotClosingChargeRecordList();

	public void lockNotClosingChargeRecordList(List<ChargeRecord> incomeRecordList);

	public void finshClosingChargeRecord(ChargeRecord incomeRecord);

	public List<ChargeRecord> getNotReturnChargeRecordList();

	public void lockNotReturnChargeRecordList(List<ChargeRecord> notReturnRecordList);

	public void finshReturnChargeRecord(ChargeRecord finishReturnRecord);

	public String getCsrefundResult(String deviceId, boolean isForUpdate);

	public String getCscReturnHandleResult(ChargeRecord financeRecord);

	public List<ChargeRecord> getWaitingCsrefundChargeRecordList();

	public void lockWaitingCsrefundChargeRecordList(List<ChargeRecord> csrefundRecordList);

	public void finshCsrefundChargeRecord(ChargeRecord csrefundRecord);

	public List<ChargeRecord> getBeReopeningChargeRecordList();

	public void lockBeReopeningChargeRecordList(List<ChargeRecord> beReopeningRecordList);
	
	public ChargeRecord getBeChargingRecord(String deviceId);

	public ChargeRecord getHistroyChargeRecord(String chargeOrderId);

	public ChargeRecord getHistroyChargeRecordByTradeOrderId(String tradeOrderId);

	/**
	 * Both the refund trade order and the charge order ID narrow the match.
	 */
	public ChargeRecord getHistroyChargeRecordByReturnTradeOrderId(String returnTradeOrderId, String chargeOrderId);

	public ChargeRecord getHistroyChargeRecordByCsrefundTradeOrderId(String csrefundOrderId, String chargeOrderId);

	public List<ChargeRecord> getBeChargingRecordList();

	public ChargeRecord getBeChargingRecordByDeviceIdAndPlugId(String deviceId, String plugId);

}
