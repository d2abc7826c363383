package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.impl;

import cn.garlenix.mqttclient.ebikesrv.common.utils.MapUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.ChargeLoadDao;

import com.google.common.base.Joiner;

import java.util.Collections;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 负荷数据【ebike_chargedevice_load, ebike_chargeplug_load, ebike_chargeorder_load】Dao
 */
public class ChargeLoadDaoImpl implements ChargeLoadDao {

	private final JdbcTemplate ebikeJdbcTemplate;

	public ChargeLoadDaoImpl(JdbcTemplate ebikeJdbcTemplate) {
		this.ebikeJdbcTemplate = ebikeJdbcTemplate;
	}

	@Override
	public void saveChargedeviceLoadMap(Map<String, Object> loadMap) {
		insertLoadMap("ebike_chargedevice_load", loadMap);
	}

	@Override
	public void saveChargeplugLoadMap(Map<String, Object> loadMap) {
		insertLoadMap("ebike_chargeplug_load", loadMap);
	}

	@Override
	public void saveChargeorderLoadMap(Map<String, Object> loadMap) {
		insertLoadMap("ebike_chargeorder_load", loadMap);
	}

	/**
	 * The map keys are the column names (CHGDEVICEID, P01_LOADVALUE, LOADTIME, ...) and are
	 * written into the SQL text as given; only the values are bound. An empty map writes nothing.
	 */
	private void insertLoadMap(String tableName, Map<String, Object> loadMap) {
		if (MapUtils.isNotEmpty(loadMap)) {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("INSERT INTO ebike.").append(tableName);
			sqlBuilder.append("(").append(Joiner.on(", ").join(loadMap.keySet())).append(") ");
			sqlBuilder.append("VALUES (").append(Joiner.on(", ").join(Collections.nCopies(loadMap.size(), "?"))).append(") ");
			ebikeJdbcTemplate.update(sqlBuilder.toString(), loadMap.values().toArray());
		}
	}
}
