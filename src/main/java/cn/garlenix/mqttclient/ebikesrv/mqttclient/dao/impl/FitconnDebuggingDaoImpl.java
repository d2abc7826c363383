package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.impl;

import cn.garlenix.mqttclient.ebikesrv.common.utils.DateUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.FitconnDebuggingDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 插座调试日志【ebike_fitconn_debugging_log】Dao. A session is in progress while its
 * debugFinishTime is NULL.
 */
public class FitconnDebuggingDaoImpl implements FitconnDebuggingDao {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final JdbcTemplate ebikeJdbcTemplate;

	public FitconnDebuggingDaoImpl(JdbcTemplate ebikeJdbcTemplate) {
		this.ebikeJdbcTemplate = ebikeJdbcTemplate;
	}

	@Override
	public boolean checkIsDebugging(String deviceId, String plugId) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT COUNT(*) AS CNT ");
		sqlBuilder.append("  FROM ebike.ebike_fitconn_debugging_log fdl ");
		sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargeplug ecp ON ecp.id = fdl.chargeplugId ");
		sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.id = ecp.chargedeviceId ");
		sqlBuilder.append(" WHERE ecd.deviceId = ? AND ecp.plugSn = ? AND fdl.debugFinishTime IS NULL ");
		int cnt = ebikeJdbcTemplate.queryForObject(sqlBuilder.toString(), Integer.class, deviceId, parsePlugSn(plugId));
		return cnt > 0;
	}

	@Override
	public void updateFitconnDebuggingLog(String deviceId, String plugId, Map<String, Object> valueMap) {
		updateDebuggingLog(deviceId, plugId, valueMap.get("debugOpenTime"), valueMap.get("debugFinishTime"));
	}

	/**
	 * Stamps debugFinishTime, now when the map carries none.
	 */
	@Override
	public void finishFitconnDebuggingLog(String deviceId, String plugId, Map<String, Object> valueMap) {
		Object debugFinishTime = valueMap.get("debugFinishTime");
		updateDebuggingLog(deviceId, plugId, valueMap.get("debugOpenTime"), debugFinishTime != null ? debugFinishTime : new Date());
	}

	/**
	 * Sessions started more than 30 minutes ago and still in progress are finished now.
	 */
	@Override
	public void finishTimeoutFitconnDebuggingLog() {
		String sql = "UPDATE ebike.ebike_fitconn_debugging_log fdl SET fdl.debugFinishTime = ? WHERE fdl.debugFinishTime IS NULL AND fdl.debugStartTime <= ? ";
		ebikeJdbcTemplate.update(sql, new Date(), DateUtils.addMinutes(new Date(), -30));
	}

	/**
	 * Only the session in progress on the plug is written; a null value leaves its column as it is.
	 */
	private void updateDebuggingLog(String deviceId, String plugId, Object debugOpenTime, Object debugFinishTime) {
		StringBuilder sqlBuilder = new StringBuilder();
		List<Object> params = new ArrayList<>();
		sqlBuilder.append("UPDATE ebike.ebike_fitconn_debugging_log fdl ");
		sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargeplug ecp ON ecp.id = fdl.chargeplugId ");
		sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.id = ecp.chargedeviceId ");
		sqlBuilder.append("   SET fdl.debugOpenTime = IFNULL(?, fdl.debugOpenTime) ");
		params.add(debugOpenTime);
		sqlBuilder.append("     , fdl.debugFinishTime = ? ");
		params.add(debugFinishTime);
		sqlBuilder.append(" WHERE ecd.deviceId = ? AND ecp.plugSn = ? AND fdl.debugFinishTime IS NULL ");
		params.add(deviceId);
		params.add(parsePlugSn(plugId));
		ebikeJdbcTemplate.update(sqlBuilder.toString(), params.toArray());
	}

	/**
	 * A plugId that is not a number is logged and plugSn 0 is used, as in the other DAOs.
	 */
	private int parsePlugSn(String plugId) {
		try {
			return Integer.parseInt(plugId);
		} catch (NumberFormatException nfe) {
			logger.error(nfe.getMessage(), nfe.fillInStackTrace());
			return 0;
		}
	}
}
