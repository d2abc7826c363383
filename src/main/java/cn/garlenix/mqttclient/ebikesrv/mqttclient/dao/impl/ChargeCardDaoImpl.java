/*
 * Reads single columns of a card's card_info row by card id, all through one query helper. Each
 * public lookup names its column and the Java type the value is converted to, and an unknown card
 * id gives null instead of an exception.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.impl;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.ChargeCardDao;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 充电卡【card_info】Dao
 */
public class ChargeCardDaoImpl implements ChargeCardDao {

	/**
	 * Shared by every lookup; set once in the constructor.
	 */
	private final JdbcTemplate ebikeJdbcTemplate;

	public ChargeCardDaoImpl(JdbcTemplate ebikeJdbcTemplate) {
		this.ebikeJdbcTemplate = ebikeJdbcTemplate;
	}

	@Override
	public String getStatusByCardId(String cardId) {
		return getCardColumn("card_status", cardId, String.class);
	}

	@Override
	public Integer getCardTypeByCardId(String cardId) {
		// Read as Integer, so a row whose card_type is NULL also gives null, just like an unknown
		// card.
		return getCardColumn("card_type", cardId, Integer.class);
	}

	@Override
	public String getOrgNoByCustCardId(String cardId) {
		return getCardColumn("org_no", cardId, String.class);
	}

	@Override
	public String getChargeUserIdByCardId(String cardId) {
		return getCardColumn("charge_user_id", cardId, String.class);
	}

	/**
	 * The column name is one of the constants above; an unknown card gives null.
	 */
	private <T> T getCardColumn(String columnName, String cardId, Class<T> requiredType) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT ci.").append(columnName);
		sqlBuilder.append("  FROM ebike.card_info ci ");
		sqlBuilder.append(" WHERE ci.card_id = ? ");
		// Keeps queryForObject from throwing a result-size error when one card id matches several
		// rows; the database picks which row is used.
		sqlBuilder.append(" LIMIT 1 ");
		try {
			return ebikeJdbcTemplate.queryForObject(sqlBuilder.toString(), requiredType, cardId);
		} catch (EmptyResultDataAccessException erdae) {
			return null;
		}
	}
}
