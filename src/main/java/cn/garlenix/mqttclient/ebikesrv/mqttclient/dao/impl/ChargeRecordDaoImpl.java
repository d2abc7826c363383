/*
 * Reads and writes electric-bike charge records through one JdbcTemplate. Live sessions are kept
 * in ebike.ebike_chargerecord and finished ones in ebike.ebike_chargerecord_his, and both are tied
 * to plugs and devices in cisp_dev by joins on deviceId with plugSn, or on chargeplugNo. A session
 * is inserted by one of the insert methods and updated by updateChargeRecord while it runs;
 * finishChargeRecord then moves it to history by copying the row and deleting it. Work on history
 * rows goes find, lock, claim, finish: a get...List query selects candidates, and a lock...List
 * batch moves a flag to 'L' only from its expected prior value. A get...Flag or getCsrefundResult
 * call with its handling argument true then moves 'L' to 'H', and a finish... method writes the
 * outcome. crRowMapper builds ChargeRecord objects and mapRowMapper builds plain maps, while
 * builderChargeRecordPreSQL supplies the SELECT prefix the ChargeRecord queries share.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.impl;

import cn.garlenix.mqttclient.ebikesrv.common.utils.CollectionUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.DateUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.JsonConvertUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.MapUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.ObjectUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.constant.ChargeOpenFlag;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.ChargeRecordDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeRecord;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Holds no state besides the logger and the injected template. Each method builds its SQL and
 * parameter list per call and binds every value as a ? parameter; the one exception is the table
 * name in builderChargeRecordPreSQL.
 */
public class ChargeRecordDaoImpl implements ChargeRecordDao {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Single template used for every statement. The SQL names its tables with schema prefixes
     * (ebike., cisp_dev.), so queries reach both schemas through the same connection.
     */
    private final JdbcTemplate ebikeJdbcTemplate;

    /**
     * The template is supplied by the caller and stored as given; nothing here checks it, so a
     * null template fails on the first query instead.
     */
    public ChargeRecordDaoImpl(JdbcTemplate ebikeJdbcTemplate) {
		super();
		this.ebikeJdbcTemplate = ebikeJdbcTemplate;
	}

	/**
	 * Counts live rows joined to the plug whose plugSn equals plugId and to that plug's device
	 * with the given deviceId; any count above zero means a session is open on that plug. Because
	 * finishChargeRecord moves rows out of this table, a finished session no longer counts.
	 */
	@Override
	public boolean checkIsCharging(String deviceId, String plugId) {
		StringBuilder sqlBuilder = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		sqlBuilder.append("SELECT COUNT(ecr.chargeplugId) AS CNT ");
		sqlBuilder.append("  FROM ebike.ebike_chargerecord ecr ");
		sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargeplug ecp ON ecp.id = ecr.chargeplugId ");
		sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.id = ecp.chargedeviceId ");
		sqlBuilder.append(" WHERE ecd.deviceId = ? ");     // deviceId
		params.add(deviceId);
		sqlBuilder.append("   AND ecp.plugSn = ? ");       // plugId
        // plugSn is compared as a number, so plugId is parsed first. A non-numeric plugId such as
        // "A1" is logged and bound as 0, which matches only a plug whose plugSn is 0. The same
        // fallback appears in every method here that filters by plugSn.
        try {
            params.add(Integer.parseInt(plugId));
        } catch (NumberFormatException nfe) {
            logger.error(nfe.getMessage(), nfe.fillInStackTrace());
            params.add(0);
        }
		// COUNT always yields exactly one row, so queryForObject cannot reach its empty-result
		// case in this query.
		int cnt = ebikeJdbcTemplate.queryForObject(sqlBuilder.toString(), params.toArray(), Integer.class);
		return cnt > 0;
	}

	/**
	 * Callers claim a settlement by passing setHandlingFlag=true and going on only when "L" comes
	 * back; with false the method only reads. Example: stored 'L' and the guarded update changes 1
	 * row gives "L", and the row is now 'H'. Stored 'Y' returns "Y" with no update attempted.
	 */
	@Override
	public String getClosingFlag(String chargeRecordId, boolean setHandlingFlag) {
		// IFNULL turns a NULL flag into 'N', so null comes back only when no history row exists.
		// The flag moves N -> L (lockNotClosingChargeRecordList) -> H (here) -> final value
		// (finishClosingChargeRecord). More than one row for the id is not caught and propagates as
		// an exception.
		String sql = "SELECT IFNULL(closingFlag, 'N') AS closingFlag FROM ebike.ebike_chargerecord_his WHERE chargeRecordId = ? ";
		String closingFlag;
		try {
			closingFlag = ebikeJdbcTemplate.queryForObject(sql, new Object[]{ chargeRecordId }, String.class);
			if (setHandlingFlag && StringUtils.equals("L", closingFlag)) {
				// A caller passing setHandlingFlag=true that gets "L" back has moved the row to 'H'.
				// The WHERE guard on 'L' means the row changes only if it is still locked when the
				// update runs; when another worker moved it first, 'H' is returned instead.
				String sqlUpdate = "UPDATE ebike.ebike_chargerecord_his ecr SET ecr.closingFlag = 'H' WHERE ecr.closingFlag = 'L' AND ecr.chargeRecordId = ? ";
	        	if (ebikeJdbcTemplate.update(sqlUpdate, new Object[] { chargeRecordId }) == 0) {
	        		closingFlag = "H";
	        	}
			}
		} catch (EmptyResultDataAccessException erdae) {
			closingFlag = null;
		}
		return closingFlag;
	}

	/**
	 * Example: returnFlag is 'L' but closingFlag is still 'N'. The guarded update then changes 0
	 * rows and "H" is returned, so a caller that proceeds only on "L" leaves the record alone.
	 */
	@Override
	public String getReturnFlag(String chargeRecordId, boolean setHandlingFlag) {
		// Same pattern as getClosingFlag. A NULL returnFlag reads as 'N', null means no history
		// row, and the flag moves N -> L -> H -> final value set by finishReturnChargeRecord.
		String sql = "SELECT IFNULL(returnFlag, 'N') AS returnFlag FROM ebike.ebike_chargerecord_his WHERE chargeRecordId = ? ";
		String returnFlag;
		try {
			returnFlag = ebikeJdbcTemplate.queryForObject(sql, new Object[]{ chargeRecordId }, String.class);
			if (setHandlingFlag && StringUtils.equals("L", returnFlag)) {
				// This update also requires closingFlag 'Y', so a record that has not finished
				// closing cannot be moved to 'H' even when its returnFlag reads 'L'. When the row
				// was not moved (not closed, or another worker moved it first), 'H' is returned.
				String sqlUpdate = "UPDATE ebike.ebike_chargerecord_his ecr SET ecr.returnFlag = 'H' WHERE ecr.closingFlag = 'Y' AND ecr.returnFlag = 'L' AND ecr.chargeRecordId = ? ";
	        	if (ebikeJdbcTemplate.update(sqlUpdate, new Object[] { chargeRecordId }) == 0) {
	        		returnFlag = "H";
	        	}
			}
		} catch (EmptyResultDataAccessException erdae) {
			returnFlag = null;
		}
		return returnFlag;
	}

	/**
	 * Returns the live record for a device and plug as a map keyed by column label, built by
	 * mapRowMapper, or null when there is none. Only ecr.* is selected, so the keys are the charge
	 * record's own columns. Columns holding NULL are left out of the map rather than stored as
	 * null.
	 */
	@Override
	public Map<String, Object> getChargeRecordMap(String deviceId, String plugId) {
		if (logger.isDebugEnabled()) {
			logger.debug(" >>>>>> getChargeRecordMap >>>>>> ");
			logger.debug(" deviceId : " + deviceId);
			logger.debug(" plugId   : " + plugId);
		}
		StringBuilder sqlBuilder = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		sqlBuilder.append("SELECT ecr.* ");
		sqlBuilder.append("  FROM ebike.ebike_chargerecord ecr ");
		sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargeplug ecp ON ecp.id = ecr.chargeplugId ");
		sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.id = ecp.chargedeviceId ");
		sqlBuilder.append(" WHERE ecd.deviceId = ? ");   // deviceId
		params.add(deviceId);
		sqlBuilder.append("   AND ecp.plugSn = ? ");     // plugId
        try {
            params.add(Integer.parseInt(plugId));
        } catch (NumberFormatException nfe) {
            logger.error(nfe.getMessage(), nfe.fillInStackTrace());
            params.add(0);
        }
        // LIMIT 1 stops queryForObject from throwing when several live rows match the plug; with
        // no ORDER BY, the database decides which row comes back.
        sqlBuilder.append(" LIMIT 1 ");
        Map<String, Object> chargeRecordMap;
        try {
        	chargeRecordMap = ebikeJdbcTemplate.queryForObject(sqlBuilder.toString(), params.toArray(), mapRowMapper);
        } catch (EmptyResultDataAccessException erdae) {
        	chargeRecordMap = null;
        }
		return chargeRecordMap;
	}

	/**
	 * Live sessions still in FLAG_WAITING whose last update is between 60 days and 30 minutes old.
	 * Example: at 12:00 a row updated at 11:20 is returned and one updated at 11:45 is not. Each
	 * bound calls new Date() separately, so the two limits come from separate clock reads.
	 */
	@Override
	public List<ChargeRecord> getWaitingStartTimeoutChargeRecordList() {
		// The table argument picks live or history rows; the prefix ends at its joins so the WHERE
		// clause can be appended straight after it.
		StringBuilder sqlBuilder = builderChargeRecordPreSQL("ebike_chargerecord");
		List<Object> params = new ArrayList<Object>();
		sqlBuilder.append(" WHERE ecr.chargeOpenFlag = ? ");  // 充电启动标志 = 启动中
		params.add(ChargeOpenFlag.FLAG_WAITING);
		sqlBuilder.append("   AND ecr.updateTime >= ? ");     // 60天内的充电记录
		params.add(DateUtils.addDays(new Date(), -60));
		sqlBuilder.append("   AND ecr.updateTime <= ? ");     // 距最近一次更新时间超过30分钟
		params.add(DateUtils.addMinutes(new Date(), -30));
		return ebikeJdbcTemplate.query(sqlBuilder.toString(), params.toArray(), crRowMapper);
	}
	
	/**
	 * Same shape for sessions in FLAG_SUCCESS, with a 6-hour silence limit. Example: at 18:00 the
	 * upper bound is 12:00, so a row last updated at 11:59 qualifies and one updated at 12:30 does
	 * not.
	 */
	@Override
	public List<ChargeRecord> getWaitingStopTimeoutChargeRecordList() {
		StringBuilder sqlBuilder = builderChargeRecordPreSQL("ebike_chargerecord");
		List<Object> params = new ArrayList<Object>();
		sqlBuilder.append(" WHERE ecr.chargeOpenFlag = ? ");  // 充电启动标志 = 停止中
		params.add(ChargeOpenFlag.FLAG_SUCCESS);
		sqlBuilder.append("   AND ecr.updateTime >= ? ");     // 60天内的充电记录
		params.add(DateUtils.addDays(new Date(), -60));
		sqlBuilder.append("   AND ecr.updateTime <= ? ");     // 距最近一次更新时间超过6小时
		params.add(DateUtils.addHours(new Date(), -6));
		return ebikeJdbcTemplate.query(sqlBuilder.toString(), params.toArray(), crRowMapper);
	}

	/**
	 * Serves both timeout lists. Instead of setting a flag, it stamps updateTime with the current
	 * time, which pushes each row back inside the silence window: the 30-minute query then skips
	 * it for 30 minutes and the 6-hour query for 6 hours. There is no condition on the current
	 * flag, so every listed id is stamped. When sizeIsNotEmptyIgnoreNull reports no elements, no
	 * batch is sent.
	 */
	@Override
	public void lockWaitingTimeoutChargeRecordList(final List<ChargeRecord> chargeRecordList) {
		if (CollectionUtils.sizeIsNotEmptyIgnoreNull(chargeRecordList)) {
        	String sql = "UPDATE ebike.ebike_chargerecord ecr SET ecr.updateTime = ? WHERE ecr.chargeRecordId = ? ";
        	// batchUpdate sends one parameter set per list element; getBatchSize tells Spring how
        	// many times to call setValues, with rowNum indexing the list.
        	ebikeJdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {		
    			@Override
    			public void setValues(PreparedStatement ps, int rowNum) throws SQLException {
    				// rowNum runs from 0 to getBatchSize()-1. A record with a null id binds NULL
    				// and matches no row.
    				ChargeRecord chargeRecord = chargeRecordList.get(rowNum);
    				// A fresh Timestamp is made per row, so rows in one batch can differ by the
    				// time the binding takes.
    				ps.setTimestamp(1, new Timestamp(new Date().getTime()));
    				ps.setString(2, chargeRecord.getChargeRecordId());
    			}
    			@Override
    			public int getBatchSize() {
    				return chargeRecordList.size();
    			}
        	});
        }
	}

	/**
	 * Inserts a live coin record with INSERT ... SELECT. The plug, device and station ids come
	 * from the plug whose chargeplugNo matches, and the rest from chargeRecordMap, with
	 * chargePayMode fixed at 2 and updateTime set to now. Returns the inserted row count. It is 0
	 * when the map is empty, when no plug has that chargeplugNo, or when the plug lacks a device
	 * or station, because the joins are inner. It is above 1 if several plugs share the number.
	 */
	@Override
	public int insertChargeRecordByCoinsin(Map<String, Object> chargeRecordMap, String chargeplugNo) {
		int result = 0;
		if (!MapUtils.isEmpty(chargeRecordMap)) {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("INSERT INTO ebike.ebike_chargerecord(chargeRecordId, chargeplugId, chargedeviceId, chargestationId, chargeUserId, chargeTime, chargePayMode, ");
			sqlBuilder.append("										chargeMoney, coinMoney, chargeTradeOrderId, enterUserType, enterUserId, serviceRate, ");
			sqlBuilder.append("										schemeId, schemeType, unitPrice1, unitPrice2, unitPrice3, unitPrice4, unitPrice5, ");
			sqlBuilder.append("										stepCount, stepPower1, stepPower2, stepPower3, stepPower4, minCharge, isReturn, closingPeriod, ");
			sqlBuilder.append("										costSchemeId, costUnitPrice, chargeOpenFlag, firstUnitPriceFlag, firstChargeAmount, currUnitPriceFlag, ");
			sqlBuilder.append("										chargeAmount, usageAmount, surplusAmount, usageElecCons, remainElecCons, remainTime, updateTime) ");
			// The ? groups follow the column list line by line: 3, 6, 7, 8, 6 and 7 placeholders,
			// giving 37 values plus the chargeplugNo in the WHERE, 38 in all. A column added to
			// the list needs a ? here and a params.add in the same position.
			sqlBuilder.append("SELECT ?, ecp.id AS chargeplugId, ecd.id AS chargedeviceId, ecs.id AS chargestationId, ?, ?, 2 AS chargePayMode, ");
			sqlBuilder.append("       ?, ?, ?, ?, ?, ?, ");
			sqlBuilder.append("       ?, ?, ?, ?, ?, ?, ?, ");
			sqlBuilder.append("       ?, ?, ?, ?, ?, ?, ?, ?, ");
			sqlBuilder.append("       ?, ?, ?, ?, ?, ?, ");
			sqlBuilder.append("       ?, ?, ?, ?, ?, ?, ? ");
			// Construction of table
			sqlBuilder.append("  FROM cisp_dev.dev_ebikechargeplug ecp ");
			sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.id = ecp.chargedeviceId ");
			sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargestation ecs ON ecs.id = ecd.chargestationId ");
			sqlBuilder.append(" WHERE ecp.chargeplugNo = ? ");    // chargeplugNo
			List<Object> params = new ArrayList<Object>();
			// Map values are bound as found, and a missing key binds NULL. Values reach the driver
			// without conversion, so their Java types must suit the target columns.
			params.add(chargeRecordMap.get("chargeRecordId"));
			params.add(chargeRecordMap.get("chargeUserId"));
			params.add(chargeRecordMap.get("chargeTime"));
			params.add(chargeRecordMap.get("chargeMoney"));
			params.add(chargeRecordMap.get("coinMoney"));
			params.add(chargeRecordMap.get("chargeTradeOrderId"));
			params.add(chargeRecordMap.get("enterUserType"));
			params.add(chargeRecordMap.get("enterUserId"));
			params.add(chargeRecordMap.get("serviceRate"));
			params.add(chargeRecordMap.get("schemeId"));
			params.add(chargeRecordMap.get("schemeType"));
			params.add(chargeRecordMap.get("unitPrice1"));
			params.add(chargeRecordMap.get("unitPrice2"));
			params.add(chargeRecordMap.get("unitPrice3"));
			params.add(chargeRecordMap.get("unitPrice4"));
			params.add(chargeRecordMap.get("unitPrice5"));
			params.add(chargeRecordMap.get("stepCount"));
			params.add(chargeRecordMap.get("stepPower1"));
			params.add(chargeRecordMap.get("stepPower2"));
			params.add(chargeRecordMap.get("stepPower3"));
			params.add(chargeRecordMap.get("stepPower4"));
			params.add(chargeRecordMap.get("minCharge"));
			params.add(chargeRecordMap.get("isReturn"));
			params.add(chargeRecordMap.get("closingPeriod"));
			params.add(chargeRecordMap.get("costSchemeId"));
			params.add(chargeRecordMap.get("costUnitPrice"));
			params.add(chargeRecordMap.get("chargeOpenFlag"));
			params.add(chargeRecordMap.get("firstUnitPriceFlag"));
			params.add(chargeRecordMap.get("firstChargeAmount"));
			params.add(chargeRecordMap.get("currUnitPriceFlag"));
			params.add(chargeRecordMap.get("chargeAmount"));
			params.add(chargeRecordMap.get("usageAmount"));
			params.add(chargeRecordMap.get("surplusAmount"));
			params.add(chargeRecordMap.get("usageElecCons"));
			params.add(chargeRecordMap.get("remainElecCons"));
			params.add(chargeRecordMap.get("remainTime"));
			// The insert time goes into updateTime, which starts the silence clock the timeout
			// queries measure from.
			params.add(new java.util.Date());   // updateTime
			params.add(chargeplugNo);           // chargeplugNo
			result = ebikeJdbcTemplate.update(sqlBuilder.toString(), params.toArray());
		}
		return result;
	}
	
	/**
	 * Same as the coin insert except that chargePayMode is 3 and cardId is written to card_id
	 * right after coinMoney. The first placeholder row after the ids therefore has 7 entries,
	 * giving 39 bound values in all.
	 */
	@Override
	public int insertChargeRecordByCard(Map<String, Object> chargeRecordMap, String chargeplugNo, String cardId) {
		int result = 0;
		if (!MapUtils.isEmpty(chargeRecordMap)) {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("INSERT INTO ebike.ebike_chargerecord(chargeRecordId, chargeplugId, chargedeviceId, chargestationId, chargeUserId, chargeTime, chargePayMode, ");
			sqlBuilder.append("										chargeMoney, coinMoney, card_id, chargeTradeOrderId, enterUserType, enterUserId, serviceRate, ");
			sqlBuilder.append("										schemeId, schemeType, unitPrice1, unitPrice2, unitPrice3, unitPrice4, unitPrice5, ");
			sqlBuilder.append("										stepCount, stepPower1, stepPower2, stepPower3, stepPower4, minCharge, isReturn, closingPeriod, ");
			sqlBuilder.append("										costSchemeId, costUnitPrice, chargeOpenFlag, firstUnitPriceFlag, firstChargeAmount, currUnitPriceFlag, ");
			sqlBuilder.append("										chargeAmount, usageAmount, surplusAmount, usageElecCons, remainElecCons, remainTime, updateTime) ");
			sqlBuilder.append("SELECT ?, ecp.id AS chargeplugId, ecd.id AS chargedeviceId, ecs.id AS chargestationId, ?, ?, 3 AS chargePayMode, ");
			sqlBuilder.append("       ?, ?, ?, ?, ?, ?, ?, ");
			sqlBuilder.append("       ?, ?, ?, ?, ?, ?, ?, ");
			sqlBuilder.append("       ?, ?, ?, ?, ?, ?, ?, ?, ");
			sqlBuilder.append("       ?, ?, ?, ?, ?, ?, ");
			sqlBuilder.append("       ?, ?, ?, ?, ?, ?, ? ");
			// Construction of table
			sqlBuilder.append("  FROM cisp_dev.dev_ebikechargeplug ecp ");
			sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.id = ecp.chargedeviceId ");
			sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargestation ecs ON ecs.id = ecd.chargestationId ");
			sqlBuilder.append(" WHERE ecp.chargeplugNo = ? ");    // chargeplugNo
			List<Object> params = new ArrayList<Object>();
			params.add(chargeRecordMap.get("chargeRecordId"));
			params.add(chargeRecordMap.get("chargeUserId"));
			params.add(chargeRecordMap.get("chargeTime"));
			params.add(chargeRecordMap.get("chargeMoney"));
			params.add(chargeRecordMap.get("coinMoney"));
			// cardId comes from the argument, not from the map, and must sit at this position to
			// line up with card_id in the column list.
			params.add(cardId);
			params.add(chargeRecordMap.get("chargeTradeOrderId"));
			params.add(chargeRecordMap.get("enterUserType"));
			params.add(chargeRecordMap.get("enterUserId"));
			params.add(chargeRecordMap.get("serviceRate"));
			params.add(chargeRecordMap.get("schemeId"));
			params.add(chargeRecordMap.get("schemeType"));
			params.add(chargeRecordMap.get("unitPrice1"));
			params.add(chargeRecordMap.get("unitPrice2"));
			params.add(chargeRecordMap.get("unitPrice3"));
			params.add(chargeRecordMap.get("unitPrice4"));
			params.add(chargeRecordMap.get("unitPrice5"));
			params.add(chargeRecordMap.get("stepCount"));
			params.add(chargeRecordMap.get("stepPower1"));
			params.add(chargeRecordMap.get("stepPower2"));
			params.add(chargeRecordMap.get("stepPower3"));
			params.add(chargeRecordMap.get("stepPower4"));
			params.add(chargeRecordMap.get("minCharge"));
			params.add(chargeRecordMap.get("isReturn"));
			params.add(chargeRecordMap.get("closingPeriod"));
			params.add(chargeRecordMap.get("costSchemeId"));
			params.add(chargeRecordMap.get("costUnitPrice"));
			params.add(chargeRecordMap.get("chargeOpenFlag"));
			params.add(chargeRecordMap.get("firstUnitPriceFlag"));
			params.add(chargeRecordMap.get("firstChargeAmount"));
			params.add(chargeRecordMap.get("currUnitPriceFlag"));
			params.add(chargeRecordMap.get("chargeAmount"));
			params.add(chargeRecordMap.get("usageAmount"));
			params.add(chargeRecordMap.get("surplusAmount"));
			params.add(chargeRecordMap.get("usageElecCons"));
			params.add(chargeRecordMap.get("remainElecCons"));
			params.add(chargeRecordMap.get("remainTime"));
			params.add(new java.util.Date());   // updateTime
			params.add(chargeplugNo);           // chargeplugNo
			result = ebikeJdbcTemplate.update(sqlBuilder.toString(), params.toArray());
		}
		return result;
	}
	
	/**
	 * Identical to insertChargeRecordByCard except for chargePayMode: the only stored difference
	 * between the two card inserts is 4 here versus 3 there.
	 */
	@Override
	public int insertChargeRecordByCustCard(Map<String, Object> chargeRecordMap, String chargeplugNo, String cardId) {
		int result = 0;
		if (!MapUtils.isEmpty(chargeRecordMap)) {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("INSERT INTO ebike.ebike_chargerecord(chargeRecordId, chargeplugId, chargedeviceId, chargestationId, chargeUserId, chargeTime, chargePayMode, ");
			sqlBuilder.append("										chargeMoney, coinMoney, card_id, chargeTradeOrderId, enterUserType, enterUserId, serviceRate, ");
			sqlBuilder.append("										schemeId, schemeType, unitPrice1, unitPrice2, unitPrice3, unitPrice4, unitPrice5, ");
			sqlBuilder.append("										stepCount, stepPower1, stepPower2, stepPower3, stepPower4, minCharge, isReturn, closingPeriod, ");
			sqlBuilder.append("										costSchemeId, costUnitPrice, chargeOpenFlag, firstUnitPriceFlag, firstChargeAmount, currUnitPriceFlag, ");
			sqlBuilder.append("										chargeAmount, usageAmount, surplusAmount, usageElecCons, remainElecCons, remainTime, updateTime) ");
			sqlBuilder.append("SELECT ?, ecp.id AS chargeplugId, ecd.id AS chargedeviceId, ecs.id AS chargestationId, ?, ?, 4 AS chargePayMode, ");
			sqlBuilder.append("       ?, ?, ?, ?, ?, ?, ?, ");
			sqlBuilder.append("       ?, ?, ?, ?, ?, ?, ?, ");
			sqlBuilder.append("       ?, ?, ?, ?, ?, ?, ?, ?, ");
			sqlBuilder.append("       ?, ?, ?, ?, ?, ?, ");
			sqlBuilder.append("       ?, ?, ?, ?, ?, ?, ? ");
			// Construction of table
			sqlBuilder.append("  FROM cisp_dev.dev_ebikechargeplug ecp ");
			sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.id = ecp.chargedeviceId ");
			sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargestation ecs ON ecs.id = ecd.chargestationId ");
			sqlBuilder.append(" WHERE ecp.chargeplugNo = ? ");    // chargeplugNo
			List<Object> params = new ArrayList<Object>();
			params.add(chargeRecordMap.get("chargeRecordId"));
			params.add(chargeRecordMap.get("chargeUserId"));
			params.add(chargeRecordMap.get("chargeTime"));
			params.add(chargeRecordMap.get("chargeMoney"));
			params.add(chargeRecordMap.get("coinMoney"));
			params.add(cardId);
			params.add(chargeRecordMap.get("chargeTradeOrderId"));
			params.add(chargeRecordMap.get("enterUserType"));
			params.add(chargeRecordMap.get("enterUserId"));
			params.add(chargeRecordMap.get("serviceRate"));
			params.add(chargeRecordMap.get("schemeId"));
			params.add(chargeRecordMap.get("schemeType"));
			params.add(chargeRecordMap.get("unitPrice1"));
			params.add(chargeRecordMap.get("unitPrice2"));
			params.add(chargeRecordMap.get("unitPrice3"));
			params.add(chargeRecordMap.get("unitPrice4"));
			params.add(chargeRecordMap.get("unitPrice5"));
			params.add(chargeRecordMap.get("stepCount"));
			params.add(chargeRecordMap.get("stepPower1"));
			params.add(chargeRecordMap.get("stepPower2"));
			params.add(chargeRecordMap.get("stepPower3"));
			params.add(chargeRecordMap.get("stepPower4"));
			params.add(chargeRecordMap.get("minCharge"));
			params.add(chargeRecordMap.get("isReturn"));
			params.add(chargeRecordMap.get("closingPeriod"));
			params.add(chargeRecordMap.get("costSchemeId"));
			params.add(chargeRecordMap.get("costUnitPrice"));
			params.add(chargeRecordMap.get("chargeOpenFlag"));
			params.add(chargeRecordMap.get("firstUnitPriceFlag"));
			params.add(chargeRecordMap.get("firstChargeAmount"));
			params.add(chargeRecordMap.get("currUnitPriceFlag"));
			params.add(chargeRecordMap.get("chargeAmount"));
			params.add(chargeRecordMap.get("usageAmount"));
			params.add(chargeRecordMap.get("surplusAmount"));
			params.add(chargeRecordMap.get("usageElecCons"));
			params.add(chargeRecordMap.get("remainElecCons"));
			params.add(chargeRecordMap.get("remainTime"));
			params.add(new java.util.Date());   // updateTime
			params.add(chargeplugNo);           // chargeplugNo
			result = ebikeJdbcTemplate.update(sqlBuilder.toString(), params.toArray());
		}
		return result;
	}

	/**
	 * Builds a SET list from the non-null entries of valueMap, always starting with updateTime =
	 * now, and applies it to the live row for the device and plug through a multi-table UPDATE
	 * with joins. Example: {usageAmount=1.2, curPower=300} gives SET updateTime=?, usageAmount=?,
	 * curPower=? with params [now, 1.2, 300, deviceId, plugSn]. Keys not checked below are
	 * ignored, and a key mapped to null is skipped, so this method cannot clear a column.
	 */
	@Override
	public void updateChargeRecord(String deviceId, String plugId, Map<String, Object> valueMap) {
		if (logger.isDebugEnabled()) {
			logger.debug(" >>>>>> updateChargeRecord >>>>>> ");
			logger.debug(" deviceId : " + deviceId);
			logger.debug(" plugId   : " + plugId);
			logger.debug(" valueMap : " + JsonConvertUtils.convertToString(valueMap));
		}
		// An empty valueMap sends no statement, so updateTime is not refreshed either and the row
		// can still age into a timeout query.
		if (MapUtils.isNotEmpty(valueMap)) {
			StringBuilder sqlBuilderUpdate = new StringBuilder();
			List<Object> paramsUpdate = new ArrayList<Object>();
			sqlBuilderUpdate.append("UPDATE ebike.ebike_chargerecord ecr ");
			sqlBuilderUpdate.append(" INNER JOIN cisp_dev.dev_ebikechargeplug ecp ON ecp.id = ecr.chargeplugId ");
			sqlBuilderUpdate.append(" INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.id = ecp.chargedeviceId ");
			// updateTime is set on every call, which keeps a reporting session out of the timeout
			// queries while reports keep arriving within their windows.
			sqlBuilderUpdate.append("   SET ecr.updateTime = ? ");
			paramsUpdate.add(new Date());
			// 充电启动标志
			if (valueMap.get("chargeOpenFlag") != null) {
				sqlBuilderUpdate.append("     , ecr.chargeOpenFlag = ? ");
				paramsUpdate.add(valueMap.get("chargeOpenFlag"));
			}
			// 充电启动时间
			if (valueMap.get("chargeOpenTime") != null) {
				sqlBuilderUpdate.append("     , ecr.chargeOpenTime = ? ");
				paramsUpdate.add(valueMap.get("chargeOpenTime"));
			}
			// 重新开始充电成功标志
			if (valueMap.get("reopeningFlag") != null) {
				sqlBuilderUpdate.append("     , ecr.reopeningFlag = ? ");
				paramsUpdate.add(valueMap.get("reopeningFlag"));
			}
			// 重开充电次数
			if (valueMap.get("reopens") != null) {
				sqlBuilderUpdate.append("     , ecr.reopens = ? ");
				paramsUpdate.add(valueMap.get("reopens"));
			}
			// 超时启动单价
			if (valueMap.get("currUnitPriceFlag") != null) {
				sqlBuilderUpdate.append("     , ecr.currUnitPriceFlag = ? ");
				paramsUpdate.add(valueMap.get("currUnitPriceFlag"));
			}
			// 可用总金额
			if (valueMap.get("chargeAmount") != null) {
				sqlBuilderUpdate.append("     , ecr.chargeAmount = ? ");
				paramsUpdate.add(valueMap.get("chargeAmount"));
			}
			// 已用实时累计金额
			if (valueMap.get("usageAmount") != null) {
				sqlBuilderUpdate.append("     , ecr.usageAmount = ? ");
				paramsUpdate.add(valueMap.get("usageAmount"));
			}
			// 剩余累计余额
			if (valueMap.get("surplusAmount") != null) {
				sqlBuilderUpdate.append("     , ecr.surplusAmount = ? ");
				paramsUpdate.add(valueMap.get("surplusAmount"));
			}
			// 已用实时累计电量
			if (valueMap.get("usageElecCons") != null) {
				sqlBuilderUpdate.append("     , ecr.usageElecCons = ? ");
				paramsUpdate.add(valueMap.get("usageElecCons"));
			}
			// 剩余累计电量
			if (valueMap.get("remainElecCons") != null) {
				sqlBuilderUpdate.append("     , ecr.remainElecCons = ? ");
				paramsUpdate.add(valueMap.get("remainElecCons"));
			}
			// 剩余累计时间
			if (valueMap.get("remainTime") != null) {
				sqlBuilderUpdate.append("     , ecr.remainTime = ? ");
				paramsUpdate.add(valueMap.get("remainTime"));
			}
			// 当前功率
			if (valueMap.get("curPower") != null) {
				sqlBuilderUpdate.append("     , ecr.curPower = ? ");
				paramsUpdate.add(valueMap.get("curPower"));
			}
			// 最大功率
			if (valueMap.get("maxPower") != null) {
				sqlBuilderUpdate.append("     , ecr.maxPower = ? ");
				paramsUpdate.add(valueMap.get("maxPower"));
			}
			// 最大功率时间
			if (valueMap.get("maxPowerTime") != null) {
				sqlBuilderUpdate.append("     , ecr.maxPowerTime = ? ");
				paramsUpdate.add(valueMap.get("maxPowerTime"));
			}
			// 最小功率
			if (valueMap.get("minPower") != null) {
				sqlBuilderUpdate.append("     , ecr.minPower = ? ");
				paramsUpdate.add(valueMap.get("minPower"));
			}
			// 最小功率时间
			if (valueMap.get("minPowerTime") != null) {
				sqlBuilderUpdate.append("     , ecr.minPowerTime = ? ");
				paramsUpdate.add(valueMap.get("minPowerTime"));
			}
			// 平均功率
			if (valueMap.get("avgPower") != null) {
				sqlBuilderUpdate.append("     , ecr.avgPower = ? ");
				paramsUpdate.add(valueMap.get("avgPower"));
			}
			// 统计功率的次数
			if (valueMap.get("statPowerCount") != null) {
				sqlBuilderUpdate.append("     , ecr.statPowerCount = ? ");
				paramsUpdate.add(valueMap.get("statPowerCount"));
			}

			// 计费方案明细
			if (valueMap.get("schemeDetails") != null) {
				sqlBuilderUpdate.append("     , ecr.schemeDetails = ? ");
				paramsUpdate.add(valueMap.get("schemeDetails"));
			}
			
			// WHERE values are added last because their placeholders come after all SET
			// placeholders in the final SQL.
			sqlBuilderUpdate.append(" WHERE ecd.deviceId = ? ");   // deviceId
			paramsUpdate.add(deviceId);
			sqlBuilderUpdate.append("   AND ecp.plugSn = ? ");     // plugId
	        try {
	            paramsUpdate.add(Integer.parseInt(plugId));
	        } catch (NumberFormatException nfe) {
	            logger.error(nfe.getMessage(), nfe.fillInStackTrace());
	            paramsUpdate.add(0);
	        }
	        // The affected-row count is discarded. When no live row matches, for example after
	        // finishChargeRecord has moved it, the call does nothing and raises no error.
	        ebikeJdbcTemplate.update(sqlBuilderUpdate.toString(), paramsUpdate.toArray());
		}
	}

	/**
	 * Moves the live record for a device and plug into history. INSERT ... SELECT copies the row
	 * and adds finishReason, finishPower and chargeFinishTime = now. The live row is deleted only
	 * if that copy inserted at least one row, so a filter that matched nothing never deletes. Both
	 * statements use the same device and plug filter.
	 */
	@Override
	public void finishChargeRecord(String deviceId, String plugId, Map<String, Object> valueMap) {
		String finishReason = null;
		Double finishPower = null;
		// finishReason must be a String and finishPower a Double when present; another type, such
		// as Integer, raises ClassCastException before any SQL runs. An empty map binds both as
		// NULL.
		if (MapUtils.isNotEmpty(valueMap)) {
			finishReason = (String) valueMap.get("finishReason");
			finishPower = (Double) valueMap.get("finishPower");
		}
		// insert into his table
		StringBuilder sqlBuilderInsert = new StringBuilder();
		List<Object> paramsInsert = new ArrayList<Object>();
		sqlBuilderInsert.append("INSERT INTO ebike.ebike_chargerecord_his(chargeRecordId, chargeplugId, chargedeviceId, chargestationId, chargeUserId, chargeTime, ");
		sqlBuilderInsert.append("                                         chargePayMode, chargeMoney, coinMoney, card_id, chargeTradeOrderId, enterUserType, enterUserId, sharingReceivers, sharingMoneyFreezeCycle, serviceRate, schemeId, schemeType, ");
		sqlBuilderInsert.append("                                         unitPrice1, unitPrice2, unitPrice3, unitPrice4, unitPrice5, ");
		sqlBuilderInsert.append("                                         stepCount, stepPower1, stepPower2, stepPower3, stepPower4, minCharge, isReturn, closingPeriod, costSchemeId, ");
		sqlBuilderInsert.append("                                         costUnitPrice, chargeOpenFlag, chargeOpenTime, reopeningFlag, reopens, firstUnitPriceFlag, firstChargeAmount, ");
		sqlBuilderInsert.append("                                         currUnitPriceFlag, chargeAmount, usageAmount, surplusAmount, usageElecCons, remainElecCons, remainTime, ");
		sqlBuilderInsert.append("                                         maxPower, maxPowerTime, minPower, minPowerTime, avgPower, statPowerCount, ");
		sqlBuilderInsert.append("                                         finishReason, finishPower, chargeFinishTime,schemeDetails) ");
		// Columns absent from this list, such as closingFlag, returnFlag, csrefundResult, curPower
		// and updateTime, are not copied; the history row gets the table's defaults or NULL for
		// them.
		sqlBuilderInsert.append("SELECT ecr.chargeRecordId, ecr.chargeplugId, ecr.chargedeviceId, ecr.chargestationId, ecr.chargeUserId, ecr.chargeTime, ");
		sqlBuilderInsert.append("       ecr.chargePayMode, ecr.chargeMoney, ecr.coinMoney, ecr.card_id, ecr.chargeTradeOrderId, ecr.enterUserType, ecr.enterUserId, ecr.sharingReceivers, ecr.sharingMoneyFreezeCycle, ecr.serviceRate, ecr.schemeId, ecr.schemeType, ");
		sqlBuilderInsert.append("       ecr.unitPrice1, ecr.unitPrice2, ecr.unitPrice3, ecr.unitPrice4, ecr.unitPrice5, ");
		sqlBuilderInsert.append("       ecr.stepCount, ecr.stepPower1, ecr.stepPower2, ecr.stepPower3, ecr.stepPower4, ecr.minCharge, ecr.isReturn, closingPeriod, ecr.costSchemeId, ");
		sqlBuilderInsert.append("       ecr.costUnitPrice, ecr.chargeOpenFlag, ecr.chargeOpenTime, ecr.reopeningFlag, ecr.reopens, ecr.firstUnitPriceFlag, ecr.firstChargeAmount, ");
		sqlBuilderInsert.append("       ecr.currUnitPriceFlag, ecr.chargeAmount, ecr.usageAmount, ecr.surplusAmount, ecr.usageElecCons, ecr.remainElecCons, ecr.remainTime, ");
		sqlBuilderInsert.append("       ecr.maxPower, ecr.maxPowerTime, ecr.minPower, ecr.minPowerTime, ecr.avgPower, ecr.statPowerCount, ?, ?, ?,schemeDetails  ");
		paramsInsert.add(finishReason);
		paramsInsert.add(finishPower);
		// This chargeFinishTime is the value that the 7-day and 6-month windows of the history
		// queries compare against.
		paramsInsert.add(new Date());
		// sql for table
		sqlBuilderInsert.append("  FROM ebike.ebike_chargerecord ecr ");
		sqlBuilderInsert.append(" INNER JOIN cisp_dev.dev_ebikechargeplug ecp ON ecp.id = ecr.chargeplugId ");
		sqlBuilderInsert.append(" INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.id = ecp.chargedeviceId ");
		// sql filter
		sqlBuilderInsert.append(" WHERE ecd.deviceId = ? ");    // deviceId
		paramsInsert.add(deviceId);
		sqlBuilderInsert.append("   AND ecp.plugSn = ? ");      // plugId
        try {
            paramsInsert.add(Integer.parseInt(plugId));
        } catch (NumberFormatException nfe) {
            logger.error(nfe.getMessage(), nfe.fillInStackTrace());
            paramsInsert.add(0);
        }
		// resultInsert counts copied rows. It is 0 when no live row matches the device and plug,
		// and then the delete is skipped.
		int resultInsert = ebikeJdbcTemplate.update(sqlBuilderInsert.toString(), paramsInsert.toArray());
		if (resultInsert > 0) {
			// delete from table
			StringBuilder sqlBuilderDelete = new StringBuilder();
			List<Object> paramsDelete = new ArrayList<Object>();
			// DELETE ecr.* with joins removes rows only from ebike_chargerecord; the plug and
			// device rows used in the filter are untouched.
			sqlBuilderDelete.append("DELETE ecr.* ");
			sqlBuilderDelete.append("  FROM ebike.ebike_chargerecord ecr ");
			sqlBuilderDelete.append(" INNER JOIN cisp_dev.dev_ebikechargeplug ecp ON ecp.id = ecr.chargeplugId ");
			sqlBuilderDelete.append(" INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.id = ecp.chargedeviceId ");
			// sql filter
			sqlBuilderDelete.append(" WHERE ecd.deviceId = ? ");    // deviceId
			paramsDelete.add(deviceId);
			sqlBuilderDelete.append("   AND ecp.plugSn = ? ");      // plugId
			try {
				paramsDelete.add(Integer.parseInt(plugId));
			} catch (NumberFormatException nfe) {
				logger.error(nfe.getMessage(), nfe.fillInStackTrace());
				paramsDelete.add(0);
			}
			ebikeJdbcTemplate.update(sqlBuilderDelete.toString(), paramsDelete.toArray());
		}
	}

	/**
	 * First step of settlement: history rows whose closingFlag is exactly 'N' and that finished
	 * within the last 7 days. A NULL closingFlag does not satisfy '=' here, even though
	 * getClosingFlag reads NULL as 'N'.
	 */
	@Override
	public List<ChargeRecord> getNotClosingChargeRecordList() {
		StringBuilder sqlBuilder = builderChargeRecordPreSQL("ebike_chargerecord_his");
		List<Object> params = new ArrayList<Object>();
		sqlBuilder.append(" WHERE ecr.closingFlag = ? ");  // 充电结算标志 = 未结算
		params.add("N");
		sqlBuilder.append("   AND ecr.chargeFinishTime >= ? ");     // 7天内的充电记录
		params.add(DateUtils.addDays(new Date(), -7));
		return ebikeJdbcTemplate.query(sqlBuilder.toString(), params.toArray(), crRowMapper);
	}

	/**
	 * Marks each listed record 'L' only if it is still 'N', so a record that is already locked or
	 * settled is left alone. The per-row counts from batchUpdate are dropped; callers learn which
	 * rows they own only through getClosingFlag(id, true).
	 */
	@Override
	public void lockNotClosingChargeRecordList(final List<ChargeRecord> chargeRecordList) {
		if (logger.isDebugEnabled()) {
			logger.debug(" >>>>>>>>>> start lockNotClosingChargeRecordList >>>>>>>>>> ");
			logger.debug(" chargeRecordList : " + JsonConvertUtils.convertToString(chargeRecordList));
		}
		if (CollectionUtils.sizeIsNotEmptyIgnoreNull(chargeRecordList)) {
        	String sql = "UPDATE ebike.ebike_chargerecord_his ecr SET ecr.closingFlag = 'L' WHERE ecr.closingFlag = 'N' AND ecr.chargeRecordId = ? ";
        	ebikeJdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {		
    			@Override
    			public void setValues(PreparedStatement ps, int rowNum) throws SQLException {
    				ChargeRecord chargeRecord = chargeRecordList.get(rowNum);
    				ps.setString(1, chargeRecord.getChargeRecordId());
    			}
    			@Override
    			public int getBatchSize() {
    				return chargeRecordList.size();
    			}
        	});
        }
	}

	/**
	 * Writes the settlement outcome (flag, money, time) from the record onto its history row by
	 * id, without checking the current flag. A null record or blank id skips the update. The
	 * closingFlag written here decides later selection: 'Y' makes the row eligible for
	 * getNotReturnChargeRecordList and for the return and customer-refund locks.
	 */
	@Override
	public void finishClosingChargeRecord(ChargeRecord chargeRecord) {
        if (ObjectUtils.isNotNull(chargeRecord) && StringUtils.isNotBlank(chargeRecord.getChargeRecordId())) {
        	String sql = "UPDATE ebike.ebike_chargerecord_his ecr SET ecr.closingFlag = ?, ecr.closingMoney = ?, ecr.closingTime = ? WHERE ecr.chargeRecordId = ? ";
        	ebikeJdbcTemplate.update(sql, new Object[] { chargeRecord.getClosingFlag(),
        			                                     chargeRecord.getClosingMoney(),
        			                                     chargeRecord.getClosingTime(),
        			                                     chargeRecord.getChargeRecordId() });
        }
	}

	/**
	 * Refund candidates: settled ('Y') history rows with returnFlag 'N' that finished within the
	 * last 7 days.
	 */
	@Override
	public List<ChargeRecord> getNotReturnChargeRecordList() {
		StringBuilder sqlBuilder = builderChargeRecordPreSQL("ebike_chargerecord_his");
		List<Object> params = new ArrayList<Object>();
		sqlBuilder.append(" WHERE ecr.closingFlag = ? ");  // 充电结算标志 = 已结算
		params.add("Y");
		sqlBuilder.append("   AND ecr.returnFlag = ? ");   // 充电退款标志 = 未退款
		params.add("N");
		sqlBuilder.append("   AND ecr.chargeFinishTime >= ? ");     // 7天内的充电记录
		params.add(DateUtils.addDays(new Date(), -7));
		return ebikeJdbcTemplate.query(sqlBuilder.toString(), params.toArray(), crRowMapper);
	}
	
	/**
	 * Sets returnFlag 'L' only on rows still settled and not yet returned. The closingFlag 'Y'
	 * condition is repeated in getReturnFlag's move from 'L' to 'H'.
	 */
	@Override
	public void lockNotReturnChargeRecordList(final List<ChargeRecord> chargeRecordList) {
		if (CollectionUtils.sizeIsNotEmptyIgnoreNull(chargeRecordList)) {
        	String sql = "UPDATE ebike.ebike_chargerecord_his ecr SET ecr.returnFlag = 'L' WHERE ecr.closingFlag = 'Y' AND ecr.returnFlag = 'N' AND ecr.chargeRecordId = ? ";
        	ebikeJdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {		
    			@Override
    			public void setValues(PreparedStatement ps, int rowNum) throws SQLException {
    				ChargeRecord chargeRecord = chargeRecordList.get(rowNum);
    				ps.setString(1, chargeRecord.getChargeRecordId());
    			}
    			@Override
    			public int getBatchSize() {
    				return chargeRecordList.size();
    			}
        	});
        }
	}

	/**
	 * Writes 19 outcome fields plus the id from the record, covering the refund, the income, cost
	 * and profit split, and the service-fee transfer. Whatever the record holds for each field
	 * replaces the stored value, so the record must carry every value the row should keep.
	 */
	@Override
	public void finishReturnChargeRecord(ChargeRecord chargeRecord) {
		// The update has no guard on the current flags. totalReturnMoney is also written by
		// finishCsrefundChargeRecord, so whichever runs last sets it.
		if (ObjectUtils.isNotNull(chargeRecord) && StringUtils.isNotBlank(chargeRecord.getChargeRecordId())) {
        	String sql = "UPDATE ebike.ebike_chargerecord_his ecr SET ecr.returnFlag = ?, ecr.returnMoney = ?, ecr.totalReturnMoney = ?, ecr.returnTime = ?, ecr.returnDesc = ?, ecr.returnTradeOrderId = ?,"
        			  + " ecr.returnSuccessTime = ?, ecr.income = ?, ecr.cost = ?, ecr.profit = ?, ecr.serviceMoney = ?, ecr.incomeExService = ?, ecr.profitExService = ?,"
        			  + " ecr.serviceFlag = ?, ecr.serviceTime = ?, ecr.serviceDesc = ?, ecr.serviceTradeOrderId = ?, ecr.serviceSuccessTime = ?, ecr.remark = ? WHERE ecr.chargeRecordId = ? ";
        	ebikeJdbcTemplate.update(sql, new Object[] { chargeRecord.getReturnFlag(),
        			                                     chargeRecord.getReturnMoney(),
        			                                     chargeRecord.getTotalReturnMoney(),
        			                                     chargeRecord.getReturnTime(),
        			                                     chargeRecord.getReturnDesc(),
        			                                     chargeRecord.getReturnTradeOrderId(),
        			                                     chargeRecord.getReturnSuccessTime(),
        			                                     chargeRecord.getIncome(),
        			                                     chargeRecord.getCost(),
        			                                     chargeRecord.getProfit(),
        			                                     chargeRecord.getServiceMoney(),
        			                                     chargeRecord.getIncomeExService(),
        			                                     chargeRecord.getProfitExService(),
        			                                     chargeRecord.getServiceFlag(),
        			                                     chargeRecord.getServiceTime(),
        			                                     chargeRecord.getServiceDesc(),
        			                                     chargeRecord.getServiceTradeOrderId(),
        			                                     chargeRecord.getServiceSuccessTime(),
        			                                     chargeRecord.getRemark(),
        			                                     chargeRecord.getChargeRecordId() });
        }
	}

	/**
	 * Live sessions still waiting to start, with chargePayMode "1", reopeningFlag 'N' and
	 * chargeTime between 60 and 6 seconds ago. Example: at 12:00:00 the window is 11:59:00 to
	 * 11:59:54, so a start at 11:59:57 is not yet eligible and one at 11:58:50 has aged out.
	 */
	@Override
	public List<ChargeRecord> getBeReopeningChargeRecordList() {
		StringBuilder sqlBuilder = builderChargeRecordPreSQL("ebike_chargerecord");
		List<Object> params = new ArrayList<Object>();
		sqlBuilder.append(" WHERE ecr.chargeOpenFlag = ? ");  // 充电启动标志 = 启动中
		params.add(ChargeOpenFlag.FLAG_WAITING);
		sqlBuilder.append("   AND ecr.chargePayMode = ? ");   // 充电记录扣费模式 = 微信
		params.add("1");
		sqlBuilder.append("   AND ecr.reopeningFlag = ? ");   // 重开充电标志 = 未重开充电成功
		params.add("N");
		sqlBuilder.append("   AND ecr.chargeTime >= ? ");     // 1分钟内的充电记录
		params.add(DateUtils.addSeconds(new Date(), -60));
		sqlBuilder.append("   AND ecr.chargeTime <= ? ");     // 距最近一次充电启动时间超过6秒
		params.add(DateUtils.addSeconds(new Date(), -6));
		return ebikeJdbcTemplate.query(sqlBuilder.toString(), params.toArray(), crRowMapper);
	}

	/**
	 * Sets reopeningFlag 'L' by id with no condition on its current value. That alone drops the
	 * row from getBeReopeningChargeRecordList, which requires 'N'. Two callers locking the same id
	 * both succeed.
	 */
	@Override
	public void lockBeReopeningChargeRecordList(final List<ChargeRecord> chargeRecordList) {
		if (CollectionUtils.sizeIsNotEmptyIgnoreNull(chargeRecordList)) {
        	String sql = "UPDATE ebike.ebike_chargerecord ecr SET ecr.reopeningFlag = 'L' WHERE ecr.chargeRecordId = ? ";
        	ebikeJdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {		
    			@Override
    			public void setValues(PreparedStatement ps, int rowNum) throws SQLException {
    				ChargeRecord chargeRecord = chargeRecordList.get(rowNum);
    				ps.setString(1, chargeRecord.getChargeRecordId());
    			}
    			@Override
    			public int getBatchSize() {
    				return chargeRecordList.size();
    			}
        	});
        }
	}

	/**
	 * Looks up a live record by id with the shared join prefix. No row yields a new empty
	 * ChargeRecord rather than null, so callers must test its id. Because those joins are inner, a
	 * record whose plug, device or device resource is missing also comes back as no row. Several
	 * matching rows raise Spring's IncorrectResultSizeDataAccessException.
	 */
	@Override
	public ChargeRecord getBeChargingRecord(String chargeRecordId) {
		StringBuilder sqlBuilder = builderChargeRecordPreSQL("ebike_chargerecord");
		List<Object> params = new ArrayList<Object>();
		sqlBuilder.append(" WHERE ecr.chargeRecordId = ? ");     // chargeRecordId
		params.add(chargeRecordId);
		ChargeRecord chargeRecord;
        try {
        	chargeRecord = ebikeJdbcTemplate.queryForObject(sqlBuilder.toString(), params.toArray(), crRowMapper);
        } catch (EmptyResultDataAccessException erdae) {
        	chargeRecord = new ChargeRecord();
        }
		return chargeRecord;
	}

	/**
	 * Returns a new empty list without running any query.
	 */
	@Override
	public List<ChargeRecord> getBeChargingRecordList() {
		return new ArrayList<ChargeRecord>();
	}

	/**
	 * Returns null without running any query.
	 */
	@Override
	public ChargeRecord getBeChargingRecordByDeviceIdAndPlugId(String deviceId, String plugId) {
		return null;
	}

	/**
	 * History counterpart of getBeChargingRecord. It has the same empty-object result when nothing
	 * matches and the same exception when more than one row matches.
	 */
	@Override
	public ChargeRecord getHistoryChargeRecord(String chargeRecordId) {
		StringBuilder sqlBuilder = builderChargeRecordPreSQL("ebike_chargerecord_his");
		List<Object> params = new ArrayList<Object>();
		sqlBuilder.append(" WHERE ecr.chargeRecordId = ? ");     // chargeRecordId
		params.add(chargeRecordId);
		ChargeRecord chargeRecord;
        try {
        	chargeRecord = ebikeJdbcTemplate.queryForObject(sqlBuilder.toString(), params.toArray(), crRowMapper);
        } catch (EmptyResultDataAccessException erdae) {
        	chargeRecord = new ChargeRecord();
        }
		return chargeRecord;
	}

	/**
	 * Finds a history row by payment order id. LIMIT 1 with no ORDER BY returns whichever match
	 * the database yields first when several rows share the order id, and an empty ChargeRecord
	 * when none do.
	 */
	@Override
	public ChargeRecord getHistoryChargeRecordByTradeOrderId(String chargeTradeOrderId) {
		StringBuilder sqlBuilder = builderChargeRecordPreSQL("ebike_chargerecord_his");
		List<Object> params = new ArrayList<Object>();
		sqlBuilder.append(" WHERE ecr.chargeTradeOrderId = ? ");   // chargeTradeOrderId
		params.add(chargeTradeOrderId);
		sqlBuilder.append(" LIMIT 1 ");
		ChargeRecord chargeRecord;
        try {
        	chargeRecord = ebikeJdbcTemplate.queryForObject(sqlBuilder.toString(), params.toArray(), crRowMapper);
        } catch (EmptyResultDataAccessException erdae) {
        	chargeRecord = new ChargeRecord();
        }
		return chargeRecord;
	}
	
	/**
	 * Matches on both the charge order id and the refund order id, so a row is found only once
	 * finishReturnChargeRecord has stored returnTradeOrderId; otherwise an empty ChargeRecord
	 * comes back.
	 */
	@Override
	public ChargeRecord getHistoryChargeRecordByReturnTradeOrderId(String chargeTradeOrderId,
			                                                       String returnTradeOrderId) {
		StringBuilder sqlBuilder = builderChargeRecordPreSQL("ebike_chargerecord_his");
		List<Object> params = new ArrayList<Object>();
		sqlBuilder.append(" WHERE ecr.chargeTradeOrderId = ? AND ecr.returnTradeOrderId = ? ");   // chargeTradeOrderId
		params.add(chargeTradeOrderId);
		params.add(returnTradeOrderId);
		sqlBuilder.append(" LIMIT 1 ");
		ChargeRecord chargeRecord;
        try {
        	chargeRecord = ebikeJdbcTemplate.queryForObject(sqlBuilder.toString(), params.toArray(), crRowMapper);
        } catch (EmptyResultDataAccessException erdae) {
        	chargeRecord = new ChargeRecord();
        }
		return chargeRecord;
	}
	
	/**
	 * Same lookup as the return-order one, but on csrefundTradeOrderId, the column
	 * finishCsrefundChargeRecord writes.
	 */
	@Override
	public ChargeRecord getHistoryChargeRecordByCsrefundTradeOrderId(String chargeTradeOrderId,
			                                                         String csrefundTradeOrderId) {
		StringBuilder sqlBuilder = builderChargeRecordPreSQL("ebike_chargerecord_his");
		List<Object> params = new ArrayList<Object>();
		sqlBuilder.append(" WHERE ecr.chargeTradeOrderId = ? AND ecr.csrefundTradeOrderId = ? ");   // chargeTradeOrderId
		params.add(chargeTradeOrderId);
		params.add(csrefundTradeOrderId);
		sqlBuilder.append(" LIMIT 1 ");
		ChargeRecord chargeRecord;
        try {
        	chargeRecord = ebikeJdbcTemplate.queryForObject(sqlBuilder.toString(), params.toArray(), crRowMapper);
        } catch (EmptyResultDataAccessException erdae) {
        	chargeRecord = new ChargeRecord();
        }
		return chargeRecord;
	}

	/**
	 * Claim step for customer refunds, following the getClosingFlag pattern, with 'W' as the
	 * reading for a NULL result. null means no history row; "L" means this call moved the row to
	 * 'H'; "H" means the claim failed; any other value is the stored result.
	 */
	@Override
	public String getCsrefundResult(String chargeRecordId, boolean setHandlingResult) {
		String sql = "SELECT IFNULL(csrefundResult, 'W') AS csrefundResult FROM ebike.ebike_chargerecord_his WHERE chargeRecordId = ? ";
		String csrefundResult;
		try {
			csrefundResult = ebikeJdbcTemplate.queryForObject(sql, new Object[]{ chargeRecordId }, String.class);
			if (setHandlingResult && StringUtils.equals("L", csrefundResult)) {
				// Moves L -> H only while closingFlag is 'Y' and returnFlag is one of Y, D, F,
				// matching the guard used when locking. "L" is returned only when this call moved
				// the row; otherwise 'H' is returned.
				String sqlUpdate = "UPDATE ebike.ebike_chargerecord_his ecr SET ecr.csrefundResult = 'H' WHERE ecr.closingFlag = 'Y' AND ecr.returnFlag IN ('Y', 'D', 'F') AND ecr.csrefundResult = 'L' AND ecr.chargeRecordId = ? ";
	        	if (ebikeJdbcTemplate.update(sqlUpdate, new Object[] { chargeRecordId }) == 0) {
	        		csrefundResult = "H";
	        	}
			}
		} catch (EmptyResultDataAccessException erdae) {
			csrefundResult = null;
		}
		return csrefundResult;
	}
	
	/**
	 * Reads returnHandleResult from the work order history row linked by the record's
	 * csworkorderId, reading NULL as 'N' and returning null when no work order row exists.
	 * chargeRecord itself must not be null; a null csworkorderId binds NULL, matches nothing and
	 * gives null.
	 */
	@Override
	public String getCscReturnHandleResult(ChargeRecord chargeRecord) {
		String sql = "SELECT IFNULL(returnHandleResult, 'N') AS returnHandleResult FROM ebike.csc_workorder_his WHERE csworkorderId = ? ";
		String returnHandleResult;
		try {
			returnHandleResult = ebikeJdbcTemplate.queryForObject(sql, new Object[]{ chargeRecord.getCsworkorderId() }, String.class);
		} catch (EmptyResultDataAccessException erdae) {
			returnHandleResult = null;
		}
		return returnHandleResult;
	}

	/**
	 * Customer-refund candidates: settled history rows that finished within 6 months and whose
	 * normal refund is done ('Y', 'D' or 'F'). They must also be marked isCsRefund 'Y', hold
	 * csrefundResult 'W', and link to a work order with needReturn 'Y'. The window is counted in
	 * months, wider than the 7 days used for settlement and refunds.
	 */
	@Override
	public List<ChargeRecord> getWaitingCsrefundChargeRecordList() {
		StringBuilder sqlBuilder = builderChargeRecordPreSQL("ebike_chargerecord_his");
		List<Object> params = new ArrayList<Object>();
		sqlBuilder.append(" WHERE ecr.closingFlag = ? ");   // 充电结算标志 = 已结算
		params.add("Y");
		sqlBuilder.append("   AND ecr.chargeFinishTime >= ? ");  // 6月内
		params.add(DateUtils.addMonths(new Date(), -6));
		sqlBuilder.append("   AND ecr.returnFlag IN (?, ?, ?) ");  // 充电退款标志 = 已退款, 无需退款, 失败
		params.add("Y");
		params.add("D");
		params.add("F");
		sqlBuilder.append("   AND ecr.isCsRefund = ? ");             // 是否客服退款 = 是
		params.add("Y");
		sqlBuilder.append("   AND ecr.csrefundResult = ? ");         // 客服退款结果 = 未确定
		params.add("W");
		// EXISTS yields each candidate record once even if several work order rows share its
		// csworkorderId, which a join would not.
		sqlBuilder.append("   AND EXISTS (SELECT 1 FROM ebike.csc_workorder_his cw WHERE cw.csworkorderId = ecr.csworkorderId AND cw.needReturn ='Y') "); // 客服退款工单
		return ebikeJdbcTemplate.query(sqlBuilder.toString(), params.toArray(), crRowMapper);
	}

	/**
	 * Moves csrefundResult from 'W' to 'L' under the settled-and-returned conditions that
	 * getCsrefundResult's claim repeats. isCsRefund, the date window and the work order check are
	 * not tested again here.
	 */
	@Override
	public void lockWaitingCsrefundChargeRecordList(final List<ChargeRecord> chargeRecordList) {
		if (CollectionUtils.sizeIsNotEmptyIgnoreNull(chargeRecordList)) {
        	String sql = "UPDATE ebike.ebike_chargerecord_his ecr SET ecr.csrefundResult = 'L' WHERE ecr.closingFlag = 'Y' AND ecr.returnFlag IN ('Y', 'D', 'F') AND ecr.csrefundResult = 'W' AND ecr.chargeRecordId = ? ";
        	ebikeJdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {		
    			@Override
    			public void setValues(PreparedStatement ps, int rowNum) throws SQLException {
    				ChargeRecord chargeRecord = chargeRecordList.get(rowNum);
    				ps.setString(1, chargeRecord.getChargeRecordId());
    			}
    			@Override
    			public int getBatchSize() {
    				return chargeRecordList.size();
    			}
        	});
        }
	}

	/**
	 * Writes the customer-refund outcome (result, money, time, order id) by id, without checking
	 * the current csrefundResult.
	 */
	@Override
	public void finishCsrefundChargeRecord(ChargeRecord chargeRecord) {
		// A null record or a blank id skips the update. totalReturnMoney overwrites the value from
		// finishReturnChargeRecord.
		if (ObjectUtils.isNotNull(chargeRecord) && StringUtils.isNotBlank(chargeRecord.getChargeRecordId())) {
        	String sql = "UPDATE ebike.ebike_chargerecord_his ecr SET ecr.csrefundResult = ?, ecr.csrefundMoney = ?, ecr.totalReturnMoney = ?, ecr.csrefundTime = ?, ecr.csrefundTradeOrderId = ? WHERE ecr.chargeRecordId = ? ";
        	ebikeJdbcTemplate.update(sql, new Object[] { chargeRecord.getCsrefundResult(),
        			                                     chargeRecord.getCsrefundMoney(),
        			                                     chargeRecord.getTotalReturnMoney(),
                                                         chargeRecord.getCsrefundTime(),
                                                         chargeRecord.getCsrefundTradeOrderId(),
                                                         chargeRecord.getChargeRecordId() });
        }
	}

	/**
	 * Tells whether the result set has a column with this label. JDBC's findColumn throws
	 * SQLException for an unknown label, and that is turned into false. This lets crRowMapper
	 * serve both the live and history tables, whose column sets differ.
	 */
	private boolean isExistColumn(ResultSet rs, String columnName) {
	    try {
	        if (rs.findColumn(columnName) <= 0) {
	            return false;
	        }
	    } catch (SQLException sqle) {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Builds the SELECT and FROM shared by every ChargeRecord query and returns it open for a
	 * WHERE clause. A blank tableName falls back to ebike_chargerecord_his. The name is pasted
	 * into the SQL rather than bound, since a table cannot be a ? parameter; every call here
	 * passes one of the two table names as a literal.
	 */
	private StringBuilder builderChargeRecordPreSQL(String tableName) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT ecd.deviceId, ecp.plugId, pss.buro, pss.subburo, ecs.chargestationNo, ecs.chargestationName, ecs.chargestationAddr, ecd.chargedeviceNo, ecp.plugSn, ");  
		// ecr.* comes last, after the joined columns that crRowMapper reads by label, such as
		// deviceId, plugId, subburo, the station fields and chargeUserNo.
		sqlBuilder.append("       cu.chargeUserNo, cu.chargeUserType, cu.merchantNo, ecr.* ");
		sqlBuilder.append("  FROM ebike.").append(StringUtils.defaultIfBlank(tableName, "ebike_chargerecord_his")).append(" ecr ");     
		// Inner joins to the plug, the device and the device's power-system resource (class
		// EBikeChargeDevice) drop any record that lacks one of them. The device join here goes
		// through ecr.chargedeviceId, while the other methods reach the device through the plug.
		sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargeplug ecp ON ecp.`id` = ecr.chargeplugId ");
		sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.`id` = ecr.chargedeviceId ");
		sqlBuilder.append(" INNER JOIN cisp_dev.dev_powersystemresource pss ON pss.`id` = ecd.`id` AND pss.className = 'EBikeChargeDevice' ");
		// Station and user are left joins, so a record without them still appears, with NULL
		// station and user fields. The station subquery pairs each station with its
		// EBikeChargeStation resource row to get its name.
		sqlBuilder.append("  LEFT JOIN (SELECT s.id AS chargestationId, s.stationNo AS chargestationNo, p.name AS chargestationName, s.stationAddr AS chargestationAddr ");
		sqlBuilder.append("               FROM cisp_dev.dev_ebikechargestation s, cisp_dev.dev_powersystemresource p "); 
		sqlBuilder.append("              WHERE p.id = s.id AND p.className = 'EBikeChargeStation') ecs ON ecs.chargestationId = ecr.chargestationId ");
		sqlBuilder.append("  LEFT JOIN ebike.ebike_chargeuser cu ON cu.chargeUserId = ecr.chargeUserId ");
		return sqlBuilder;
	}

	/**
	 * Maps one row from a builderChargeRecordPreSQL query to a ChargeRecord. Columns common to
	 * both tables are read directly, and the primitive getters turn SQL NULL into 0, so a NULL
	 * chargeMoney reads as 0.0 and a NULL plugSn as 0.
	 */
	private final RowMapper<ChargeRecord> crRowMapper = (rs, rowNum) -> {
		ChargeRecord cr = new ChargeRecord();
		cr.setChargeRecordId(rs.getString("chargeRecordId"));                    //充电记录编码
		cr.setChargeUserId(rs.getString("chargeUserId"));                        //充电使用者编码
		cr.setChargeUserNo(rs.getString("chargeUserNo"));                        //充电使用者账号
		cr.setChargeUserType(rs.getString("chargeUserType"));                    //充电使用者类型
		cr.setMerchantNo(rs.getString("merchantNo"));                            //充电使用者商户编号
		cr.setDeviceId(rs.getString("deviceId"));                                //充电设备编号
		cr.setPlugId(rs.getString("plugId"));                                    //充电枪编号
		// orgNo takes the device resource's subburo; buro is selected but not read here.
		cr.setOrgNo(rs.getString("subburo"));                                    //运营公司编号
		// chargestationId comes from ecr.*: the station subquery's chargestationId is used in the
		// join but not selected.
		cr.setChargestationId(rs.getLong("chargestationId"));                    //充电站编号
		cr.setChargestationName(rs.getString("chargestationName"));              //充电站名称
		cr.setChargestationAddr(rs.getString("chargestationAddr"));              //充电站地址
		cr.setChargedeviceNo(rs.getString("chargedeviceNo"));                    //充电设备编号
		cr.setPlugSn(rs.getInt("plugSn"));                                       //充电枪口序号
		cr.setChargeTime(rs.getTimestamp("chargeTime"));                         //充电时间
		cr.setChargeMoney(rs.getDouble("chargeMoney"));                          //充电金额
		cr.setCoinMoney(rs.getDouble("coinMoney"));                              //投币数
		cr.setChargeTradeOrderId(rs.getString("chargeTradeOrderId"));            //下单订单号
		cr.setEnterUserType(rs.getString("enterUserType"));                      //归属用户类型 : 0-平台, 3-公司, 4-企业, 5-个人
		cr.setEnterUserId(rs.getString("enterUserId"));                          //归属用户编码
		cr.setServiceRate(rs.getDouble("serviceRate"));                          //服务费率
		cr.setSchemeId(rs.getString("schemeId"));                                //计费方案编号
		cr.setSchemeType(rs.getString("schemeType"));                            //计费方案类型
		cr.setUnitPrice1(rs.getDouble("unitPrice1"));                            //单位电价1
		cr.setUnitPrice2(rs.getDouble("unitPrice2"));                            //单位电价2
		cr.setUnitPrice3(rs.getDouble("unitPrice3"));                            //单位电价3
		cr.setUnitPrice4(rs.getDouble("unitPrice4"));                            //单位电价4
		cr.setUnitPrice5(rs.getDouble("unitPrice5"));                            //单位电价5
		cr.setStepCount(rs.getInt("stepCount"));                                 //充电阶段个数
		cr.setStepPower1(rs.getInt("stepPower1"));                               //充电阶段1功率
		cr.setStepPower2(rs.getInt("stepPower2"));                               //充电阶段2功率
		cr.setStepPower3(rs.getInt("stepPower3"));                               //充电阶段3功率
		cr.setStepPower4(rs.getInt("stepPower4"));                               //充电阶段4功率
		cr.setMinCharge(rs.getDouble("minCharge"));                              //市电最小充电金额
		cr.setIsReturn(rs.getString("isReturn"));                                //下单是否退费：1-是, 0-否
		cr.setClosingPeriod(rs.getInt("closingPeriod"));                         //结算周期（天）
		cr.setCostSchemeId(rs.getString("costSchemeId"));                        //成本价计费方案编号
		cr.setCostUnitPrice(rs.getDouble("costUnitPrice"));                      //成本价单位电价
		cr.setChargeOpenFlag(rs.getInt("chargeOpenFlag"));                       //充电启动标志
		cr.setChargeOpenTime(rs.getTimestamp("chargeOpenTime"));                 //充电启动时间
		cr.setFirstUnitPriceFlag(rs.getInt("firstUnitPriceFlag"));               //几号单价启动充电的标志：1,2,3,4,5
		cr.setFirstChargeAmount(rs.getDouble("firstChargeAmount"));              //充电启动的单价
		cr.setCurrUnitPriceFlag(rs.getInt("currUnitPriceFlag"));                 //充电启动的单价实时标志：1,2,3,4,5
		cr.setChargeAmount(rs.getDouble("chargeAmount"));                        //可用总金额
		cr.setUsageAmount(rs.getDouble("usageAmount"));                          //已用实时累计金额
		cr.setSurplusAmount(rs.getDouble("surplusAmount"));                      //剩余累计余额
		cr.setUsageElecCons(rs.getDouble("usageElecCons"));                      //已用实时累计电量
		cr.setRemainElecCons(rs.getDouble("remainElecCons"));                    //剩余累计电量
		cr.setRemainTime(rs.getDouble("remainTime"));                            //剩余累计时间
		cr.setMaxPower(rs.getDouble("maxPower"));                                //最大功率
		cr.setMinPower(rs.getDouble("minPower"));                                //最小功率
		cr.setAvgPower(rs.getDouble("avgPower"));                                //平均功率
		// ebike_chargerecord
		cr.setCurrPower(isExistColumn(rs, "curPower") ? rs.getDouble("curPower") : null);             //当前功率
		cr.setUpdateTime(isExistColumn(rs, "updateTime") ? rs.getTimestamp("updateTime") : null);        //最后一次上报数据的更新时间
		cr.setChargeFinishTime(isExistColumn(rs, "chargeFinishTime") ? rs.getTimestamp("chargeFinishTime") : null);        //充电结束时间
		cr.setFinishReason(isExistColumn(rs, "finishReason") ? rs.getString("finishReason") : null);                       //充电结束原因
		cr.setFinishPower(isExistColumn(rs, "finishPower") ? rs.getDouble("finishPower") : null);                          //充电结束功率
		// ebike_chargerecord_his
		cr.setClosingFlag(isExistColumn(rs, "closingFlag") ? rs.getString("closingFlag") : null);                                 //充电结算标志
		cr.setClosingMoney(isExistColumn(rs, "closingMoney") ? rs.getDouble("closingMoney") : null);                              //充电结算金额
		cr.setClosingTime(isExistColumn(rs, "closingTime") ? rs.getTimestamp("closingTime") : null);                              //结算时间
		cr.setReturnFlag(isExistColumn(rs, "returnFlag") ? rs.getString("returnFlag") : null);                                    //退款标志
		cr.setReturnMoney(isExistColumn(rs, "returnMoney") ? rs.getDouble("returnMoney") : null);                                 //退款金额
		cr.setReturnTime(isExistColumn(rs, "returnTime") ? rs.getTimestamp("returnTime") : null);                                 //退款时间
		cr.setReturnDesc(isExistColumn(rs, "returnDesc") ? rs.getString("returnDesc") : null);                                    //退款的描述信息
		cr.setReturnTradeOrderId(isExistColumn(rs, "returnTradeOrderId") ? rs.getString("returnTradeOrderId") : null);            //退款订单号
		cr.setReturnSuccessTime(isExistColumn(rs, "returnSuccessTime") ? rs.getTimestamp("returnSuccessTime") : null);           //退款成功时间
		cr.setIncome(isExistColumn(rs, "income") ? rs.getDouble("income") : null);                                               //收入
		cr.setCost(isExistColumn(rs, "cost") ? rs.getDouble("cost") : null);                                                     //成本
		cr.setProfit(isExistColumn(rs, "profit") ? rs.getDouble("profit") : null);                                               //利润
		cr.setServiceMoney(isExistColumn(rs, "serviceMoney") ? rs.getDouble("serviceMoney") : null);                             //服务费金额
		cr.setIncomeExService(isExistColumn(rs, "incomeExService") ? rs.getDouble("incomeExService") : null);                    //除去服务费的收入
		cr.setProfitExService(isExistColumn(rs, "profitExService") ? rs.getDouble("profitExService") : null);                    //除去服务费的利润
		cr.setServiceFlag(isExistColumn(rs, "serviceFlag") ? rs.getString("serviceFlag") : null);                                 //服务费标志
		cr.setServiceTime(isExistColumn(rs, "serviceTime") ? rs.getTimestamp("serviceTime") : null);                              //服务费时间
		cr.setServiceDesc(isExistColumn(rs, "serviceDesc") ? rs.getString("serviceDesc") : null);                                 //服务费描述
		cr.setServiceTradeOrderId(isExistColumn(rs, "serviceTradeOrderId") ? rs.getString("serviceTradeOrderId") : null);         //服务费订单
		cr.setServiceSuccessTime(isExistColumn(rs, "serviceSuccessTime") ? rs.getTimestamp("serviceSuccessTime") : null);        //服务费成功时间
		cr.setRemark(isExistColumn(rs, "remark") ? rs.getString("remark") : null);                                               //备注
		cr.setIsCsRefund(isExistColumn(rs, "isCsRefund") ? rs.getString("isCsRefund") : null);                                   //是否客服退款
		cr.setCsworkorderId(isExistColumn(rs, "csworkorderId") ? rs.getString("csworkorderId") : null);                          //客服工单编号
		cr.setCsrefundResult(isExistColumn(rs, "csrefundResult") ? rs.getString("csrefundResult") : null);                       //部分退款结果
		cr.setCsrefundMoney(isExistColumn(rs, "csrefundMoney") ? rs.getDouble("csrefundMoney") : null);                          //部分退款金额
		cr.setCsrefundTime(isExistColumn(rs, "csrefundTime") ? rs.getTimestamp("csrefundTime") : null);                          //部分退款时间
		cr.setCsrefundTradeOrderId(isExistColumn(rs, "csrefundTradeOrderId") ? rs.getString("csrefundTradeOrderId") : null);     //部分退款订单
		cr.setTotalReturnMoney(isExistColumn(rs, "totalReturnMoney") ? rs.getDouble("totalReturnMoney") : null);                 //累计退款总金额
		cr.setSchemeDetails(isExistColumn(rs, "schemeDetails") ? rs.getString("schemeDetails") : null);
		return cr;
	};
	
	/**
	 * Turns any row into a map keyed by trimmed column label, choosing the Java type from the JDBC
	 * type code. Columns whose value is SQL NULL are left out, so a missing key and a NULL column
	 * look the same to callers. A repeated label keeps the value of the last such column.
	 */
	private final RowMapper<Map<String, Object>> mapRowMapper = (rs, rowNum) -> {
        ResultSetMetaData rsmd = rs.getMetaData();
        Map<String, Object> map = new HashMap<String, Object>();
        // JDBC column indexes start at 1, hence the loop runs from 1 to getColumnCount inclusive.
        for (int i = 1; i <= rsmd.getColumnCount(); i ++) {
        	// Testing getObject first avoids calling getTime() on a null date, time or timestamp,
        	// and keeps NULL numbers from being stored as 0.
        	if (rs.getObject(i) != null) {
	            switch (rsmd.getColumnType(i)) {
		            case Types.TINYINT:
		                // Precision 1 with scale 0 is read as Boolean, so a one-digit TINYINT
		                // holding 1 becomes true; wider TINYINT values stay Integer.
		                if (rsmd.getScale(i) == 0 && rsmd.getPrecision(i) == 1) {
		                    map.put(rsmd.getColumnLabel(i).trim(), rs.getBoolean(i));
		                } else {
		                    map.put(rsmd.getColumnLabel(i).trim(), rs.getInt(i));
		                }
		                break;
		            case Types.SMALLINT:
		                map.put(rsmd.getColumnLabel(i).trim(), rs.getInt(i));
		                break;
		            case Types.INTEGER:
		                map.put(rsmd.getColumnLabel(i).trim(), rs.getInt(i));
		                break;
		            case Types.BIGINT:
		                map.put(rsmd.getColumnLabel(i).trim(), rs.getLong(i));
		                break;
		            case Types.REAL:
		                map.put(rsmd.getColumnLabel(i).trim(), rs.getFloat(i));
		                break;
		            case Types.FLOAT:
		                map.put(rsmd.getColumnLabel(i).trim(), rs.getFloat(i));
		                break;
		            case Types.DOUBLE:
		                map.put(rsmd.getColumnLabel(i).trim(), rs.getDouble(i));
		                break;
		            case Types.DECIMAL:
		                // DECIMAL and NUMERIC with scale 0 become Long and all others Double:
		                // DECIMAL(10,0) 42 gives 42L, and DECIMAL(10,2) 12.50 gives 12.5.
		                // longValue keeps only the low 64 bits of a value beyond the long range,
		                // and doubleValue may round.
		                if (rsmd.getScale(i) == 0) {
		                    map.put(rsmd.getColumnLabel(i).trim(), rs.getBigDecimal(i).longValue());
		                } else {
		                    map.put(rsmd.getColumnLabel(i).trim(), rs.getBigDecimal(i).doubleValue());
		                }
		                break;
		            case Types.NUMERIC:
		                if (rsmd.getScale(i) == 0) {
		                    map.put(rsmd.getColumnLabel(i).trim(), rs.getBigDecimal(i).longValue());
		                } else {
		                    map.put(rsmd.getColumnLabel(i).trim(), rs.getBigDecimal(i).doubleValue());
		                }
		                break;
		            case Types.DATE:
		                // Date, time and timestamp values are copied into plain java.util.Date, so
		                // callers never receive the java.sql subclasses.
		                map.put(rsmd.getColumnLabel(i).trim(), new java.util.Date(rs.getDate(i).getTime()));
		                break;
		            case Types.TIME:
		                map.put(rsmd.getColumnLabel(i).trim(), new java.util.Date(rs.getTime(i).getTime()));
		                break;
		            case Types.TIMESTAMP:
		                map.put(rsmd.getColumnLabel(i).trim(), new java.util.Date(rs.getTimestamp(i).getTime()));
		                break;
		            default:
		                // Every other type, such as CHAR or VARCHAR, is stored as its string form.
		                map.put(rsmd.getColumnLabel(i).trim(), rs.getString(i));
		                break;
	            }
        	}
        }
        return map;
	};

}
