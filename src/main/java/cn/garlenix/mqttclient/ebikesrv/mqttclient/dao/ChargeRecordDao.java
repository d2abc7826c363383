/*
 * Declares the persistence operations for charge records, addressed by device id and plug id, by
 * charge record id, or by trade order ids. Several record states share one set of methods: a
 * get...List query returns ChargeRecord lists, and a lock...List method takes such a list. Most
 * states also have a finish method that takes a single ChargeRecord. The flag and result getters
 * take a record id plus a boolean switch. History lookups sit beside lookups of records still
 * charging.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeRecord;

import java.util.List;
import java.util.Map;

public interface ChargeRecordDao {

	public boolean checkIsCharging(String deviceId, String plugId);

	/**
	 * setHandlingFlag moves a locked ('L') flag to 'H'; "L" comes back only to the caller that
	 * moved it.
	 */
	public String getClosingFlag(String chargeRecordId, boolean setHandlingFlag);

	/**
	 * Takes the same setHandlingFlag switch as getClosingFlag, applied to the return flag.
	 */
	public String getReturnFlag(String chargeRecordId, boolean setHandlingFlag);

	public Map<String, Object> getChargeRecordMap(String deviceId, String plugId);

	public List<ChargeRecord> getWaitingStartTimeoutChargeRecordList();

	public List<ChargeRecord> getWaitingStopTimeoutChargeRecordList();

	/**
	 * One lock method serves both the waiting-start and the waiting-stop timeout lists, since each
	 * returns a List of ChargeRecord.
	 */
	public void lockWaitingTimeoutChargeRecordList(List<ChargeRecord> chargeRecordList);

	/**
	 * The three insert variants differ by payment source (coins, card, customer card); all take
	 * the plug's chargeplugNo.
	 */
	public int insertChargeRecordByCoinsin(Map<String, Object> chargeRecordMap, String chargeplugNo);

	public int insertChargeRecordByCard(Map<String, Object> chargeRecordMap, String chargeplugNo, String cardId);

	public int insertChargeRecordByCustCard(Map<String, Object> chargeRecordMap, String chargeplugNo, String cardId);

	public void updateChargeRecord(String deviceId, String plugId, Map<String, Object> valueMap);

	/**
	 * Takes the same device, plug and valueMap arguments as updateChargeRecord.
	 */
	public void finishChargeRecord(String deviceId, String plugId, Map<String, Object> valueMap);

	public List<ChargeRecord> getNotClosingChargeRecordList();

	public void lockNotClosingChargeRecordList(List<ChargeRecord> chargeRecordList);

	public void finishClosingChargeRecord(ChargeRecord chargeRecord);

	public List<ChargeRecord> getNotReturnChargeRecordList();

	public void lockNotReturnChargeRecordList(List<ChargeRecord> notReturnRecordList);

	public void finishReturnChargeRecord(ChargeRecord finishReturnRecord);

	/**
	 * Its boolean is named setHandlingResult, not setHandlingFlag like the closing and return
	 * getters.
	 */
	public String getCsrefundResult(String chargeRecordId, boolean setHandlingResult);

	/**
	 * Unlike getCsrefundResult, this takes the whole ChargeRecord rather than a record id and has
	 * no boolean switch.
	 */
	public String getCscReturnHandleResult(ChargeRecord chargeRecord);

	public List<ChargeRecord> getWaitingCsrefundChargeRecordList();

	public void lockWaitingCsrefundChargeRecordList(List<ChargeRecord> csrefundRecordList);

	public void finishCsrefundChargeRecord(ChargeRecord csrefundRecord);

	public List<ChargeRecord> getBeReopeningChargeRecordList();

	public void lockBeReopeningChargeRecordList(List<ChargeRecord> beReopeningRecordList);
	
	public ChargeRecord getBeChargingRecord(String chargeRecordId);

	/**
	 * Takes the same record id as getBeChargingRecord; the three methods that follow find history
	 * records by trade order ids instead.
	 */
	public ChargeRecord getHistoryChargeRecord(String chargeRecordId);

	public ChargeRecord getHistoryChargeRecordByTradeOrderId(String chargeTradeOrderId);

	/**
	 * Both the charge trade order and the refund trade order narrow the match.
	 */
	public ChargeRecord getHistoryChargeRecordByReturnTradeOrderId(String chargeTradeOrderId, String returnTradeOrderId);

	public ChargeRecord getHistoryChargeRecordByCsrefundTradeOrderId(String chargeTradeOrderId, String csrefundTradeOrderId);

	/**
	 * Takes no arguments; the next method narrows the same kind of lookup to one device and plug.
	 */
	public List<ChargeRecord> getBeChargingRecordList();

	public ChargeRecord getBeChargingRecordByDeviceIdAndPlugId(String deviceId, String plugId);

}
