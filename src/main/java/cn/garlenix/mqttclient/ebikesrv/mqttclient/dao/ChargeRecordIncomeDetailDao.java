package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeRecordIncomeDetailInfo;

import java.util.List;

/**
 * Income detail rows are keyed by chargeRecordId, with one row per distSn.
 */
public interface ChargeRecordIncomeDetailDao {

	/**
	 * The list methods create or update all given details in one call.
	 */
	public void createChargeRecordIncomeDetailInfoList(List<ChargeRecordIncomeDetailInfo> detailList);
	
	public void updateChargeRecordIncomeDetailInfoList(List<ChargeRecordIncomeDetailInfo> detailList);
	/**
	 * 更新收益详情表的信息
	 * @param incomeDetail
	 */
	public void updateChargeRecordIncomeDetailInfo(ChargeRecordIncomeDetailInfo incomeDetail);

	public List<ChargeRecordIncomeDetailInfo> getChargeRecordIncomeDetailInfoList(String chargeRecordId);

	/**
	 * 查询收益详情
	 * @param chargeRecordId 充电记录ID
	 * @param distSn 分润顺序
	 * @return 收益详情
	 */
	public ChargeRecordIncomeDetailInfo getChargeRecordIncomeDetailInfo(String chargeRecordId, Integer distSn);

	/**
	 * 根据交易订单号查询收益详情。
	 * @param tradeOrderId 交易订单号
	 * @return 收益详情
	 */
	public ChargeRecordIncomeDetailInfo getChargeRecordIncomeDetailInfoByTradeOrderId(String tradeOrderId);

}
