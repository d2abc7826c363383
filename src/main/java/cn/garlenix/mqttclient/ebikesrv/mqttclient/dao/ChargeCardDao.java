/*
 * Declares lookups keyed by a card id that return its status, card type, orgNo and charge user id.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao;

public interface ChargeCardDao {

	public String getStatusByCardId(String cardId);

	/**
	 * 根据卡号查询卡的类型。
	 * @param cardId 卡号
	 * @return 卡类型
	 */
	public Integer getCardTypeByCardId(String cardId);

	public String getOrgNoByCustCardId(String cardId);

	public String getChargeUserIdByCardId(String cardId);
}
