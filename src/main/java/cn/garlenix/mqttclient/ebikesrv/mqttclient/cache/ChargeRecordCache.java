/*
 * Gathers the charge-record, card and load DAOs and the payment trade-order service behind one
 * bean that handlers and tasks call. Each method passes its arguments unchanged to exactly one
 * collaborator and returns that collaborator's result, so nulls, empty lists and exceptions are
 * whatever the DAO or service produces; nothing here catches or converts them. The four
 * collaborators are injected by bean name, so all four beans must exist in the Spring context
 * before any method is called.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.cache;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.ChargeCardDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.ChargeLoadDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.ChargeRecordDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeRecord;

import com.ebikepay.openservices.request.InnerAccountCreateRequest;
import com.ebikepay.openservices.request.InnerAccountLoadRequest;
import com.ebikepay.openservices.request.TradeOrderCreateRequest;
import com.ebikepay.openservices.request.TradeOrderPayRequest;
import com.ebikepay.openservices.request.TradeOrderRefundRequest;
import com.ebikepay.openservices.response.InnerAccountCreateResponse;
import com.ebikepay.openservices.response.InnerAccountLoadResponse;
import com.ebikepay.openservices.response.TradeOrderCreateResponse;
import com.ebikepay.openservices.response.TradeOrderPayResponse;
import com.ebikepay.openservices.response.TradeOrderRefundResponse;
import com.ebikepay.openservices.service.TradeOrderService;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

/**
 * Charge records, cards, load rows and payments for the handlers and tasks. Nothing is kept in
 * memory: every call goes straight to the DAOs or to the payment service.
 */
public class ChargeRecordCache {

	/**
	 * Serves all charge-record reads and writes below, both for the record in progress on a plug
	 * and for history and timeout batches.
	 */
	@Resource(name = "chargeRecordDao")
	private ChargeRecordDao chargeRecordDao;

	/**
	 * Serves the four card lookups, each keyed by card id.
	 */
	@Resource(name = "chargeCardDao")
	private ChargeCardDao chargeCardDao;

	/**
	 * Writes device, plug and order load rows.
	 */
	@Resource(name = "chargeLoadDao")
	private ChargeLoadDao chargeLoadDao;

	/**
	 * Serves the payment calls for inner accounts and trade orders; their responses and failures
	 * reach the caller as the service gives them.
	 */
	@Resource(name = "tradeOrderService")
	private TradeOrderService tradeOrderService;

	/**
	 * The answer comes wholly from the DAO; plugs are named by device id and plug id, as in the
	 * other plug-level methods here.
	 */
	public boolean checkIsCharging(String deviceId, String plugId) {
		return chargeRecordDao.checkIsCharging(deviceId, plugId);
	}

	/**
	 * The DAO's row map of the live record, or null when the plug has none.
	 */
	public Map<String, Object> getChargeRecordMap(String deviceId, String plugId) {
		return chargeRecordDao.getChargeRecordMap(deviceId, plugId);
	}

	/**
	 * Coin-insertion variant of the three inserts; the DAO's int result is returned as is.
	 */
	public int insertChargeRecordByCoinsin(Map<String, Object> chargeRecordMap, String chargeplugNo) {
		return chargeRecordDao.insertChargeRecordByCoinsin(chargeRecordMap, chargeplugNo);
	}

	/**
	 * Card variant; takes the card id alongside the record map and plug number.
	 */
	public int insertChargeRecordByCard(Map<String, Object> chargeRecordMap, String chargeplugNo, String cardId) {
		return chargeRecordDao.insertChargeRecordByCard(chargeRecordMap, chargeplugNo, cardId);
	}

	/**
	 * Customer-card variant with the same arguments as the card variant.
	 */
	public int insertChargeRecordByCustCard(Map<String, Object> chargeRecordMap, String chargeplugNo, String cardId) {
		return chargeRecordDao.insertChargeRecordByCustCard(chargeRecordMap, chargeplugNo, cardId);
	}

	/**
	 * Changes values of the plug's live record, while finishChargeRecord below closes it; both
	 * take the same device, plug and value map.
	 */
	public void updateChargeRecord(String deviceId, String plugId, Map<String, Object> valueMap) {
		chargeRecordDao.updateChargeRecord(deviceId, plugId, valueMap);
	}

	public void finishChargeRecord(String deviceId, String plugId, Map<String, Object> valueMap) {
		chargeRecordDao.finishChargeRecord(deviceId, plugId, valueMap);
	}

	/**
	 * Looks a record up by its id among records still charging, whereas getHistoryChargeRecord
	 * looks among finished ones.
	 */
	public ChargeRecord getBeChargingRecord(String chargeRecordId) {
		return chargeRecordDao.getBeChargingRecord(chargeRecordId);
	}

	public ChargeRecord getHistoryChargeRecord(String chargeRecordId) {
		return chargeRecordDao.getHistoryChargeRecord(chargeRecordId);
	}

	public List<ChargeRecord> getWaitingStartTimeoutChargeRecordList() {
		return chargeRecordDao.getWaitingStartTimeoutChargeRecordList();
	}

	public List<ChargeRecord> getWaitingStopTimeoutChargeRecordList() {
		return chargeRecordDao.getWaitingStopTimeoutChargeRecordList();
	}

	/**
	 * Takes a list of the kind the two timeout queries above return.
	 */
	public void lockWaitingTimeoutChargeRecordList(List<ChargeRecord> chargeRecordList) {
		chargeRecordDao.lockWaitingTimeoutChargeRecordList(chargeRecordList);
	}

	public List<ChargeRecord> getBeReopeningChargeRecordList() {
		return chargeRecordDao.getBeReopeningChargeRecordList();
	}

	/**
	 * Takes a list of the kind getBeReopeningChargeRecordList returns.
	 */
	public void lockBeReopeningChargeRecordList(List<ChargeRecord> chargeRecordList) {
		chargeRecordDao.lockBeReopeningChargeRecordList(chargeRecordList);
	}

	public String getStatusByCardId(String cardId) {
		return chargeCardDao.getStatusByCardId(cardId);
	}

	public Integer getCardTypeByCardId(String cardId) {
		return chargeCardDao.getCardTypeByCardId(cardId);
	}

	public String getOrgNoByCustCardId(String cardId) {
		return chargeCardDao.getOrgNoByCustCardId(cardId);
	}

	public String getChargeUserIdByCardId(String cardId) {
		return chargeCardDao.getChargeUserIdByCardId(cardId);
	}

	/**
	 * Device-level load row; the map's shape is left to the DAO.
	 */
	public void saveChargedeviceLoadMap(Map<String, Object> loadMap) {
		chargeLoadDao.saveChargedeviceLoadMap(loadMap);
	}

	public void saveChargeplugLoadMap(Map<String, Object> loadMap) {
		chargeLoadDao.saveChargeplugLoadMap(loadMap);
	}

	public void saveChargeorderLoadMap(Map<String, Object> loadMap) {
		chargeLoadDao.saveChargeorderLoadMap(loadMap);
	}

	/**
	 * Forwards to the payment service unchanged, as do the four payment methods after it.
	 */
	public InnerAccountLoadResponse loadInnerAccount(InnerAccountLoadRequest request) {
		return tradeOrderService.loadInnerAccount(request);
	}

	public InnerAccountCreateResponse createInnerAccount(InnerAccountCreateRequest request) {
		return tradeOrderService.createInnerAccount(request);
	}

	public TradeOrderCreateResponse createTradeOrder(TradeOrderCreateRequest request) {
		return tradeOrderService.createTradeOrder(request);
	}

	public TradeOrderPayResponse payTradeOrder(TradeOrderPayRequest request) {
		return tradeOrderService.payTradeOrder(request);
	}

	public TradeOrderRefundResponse refundTradeOrder(TradeOrderRefundRequest request) {
		return tradeOrderService.refundTradeOrder(request);
	}

}
