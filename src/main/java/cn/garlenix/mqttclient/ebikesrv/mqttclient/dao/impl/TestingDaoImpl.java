/*
 * Reads and writes the test records of charging devices and their plugs through a JDBC template,
 * using two tables in the ebike schema. Each device row is turned into a TestingChargeDevice by
 * one shared row mapper, and each plug row into a TestingChargePlug by the other, so every query
 * returns entities filled the same way. The single-row lookups return null when nothing matches,
 * and the list lookups return an empty list. The writes fill a positional parameter list whose
 * order must match the SQL placeholders. The organisation number goes into both the buro and
 * subburo columns, while reads take it from subburo only.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.impl;

import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.TestingDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProtocolEnum;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.TestingChargeDevice;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.TestingChargePlug;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class TestingDaoImpl implements TestingDao {
	
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Maps one test_binding_chargedevice row, with the organisation number read from the subburo
	 * column. Columns that the updates do not set, such as buro, are not carried into the entity.
	 */
	private final RowMapper<TestingChargeDevice> tcdRowMapper = (rs, rowNum) -> {
		TestingChargeDevice tcd = new TestingChargeDevice();
		
		tcd.setOrgNo(rs.getString("subburo"));
		tcd.setChargedeviceNo(rs.getString("chargedeviceNo"));
		tcd.setDeviceId(rs.getString("deviceId"));
		// 充电设备协议
		if(StringUtils.equals("mqtt.yjm2m", rs.getString("protocolType"))) {
			if(StringUtils.equals("201801", rs.getString("protocolVersion"))) {
				tcd.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.MQTT_YJM2M_201801);
			} else if(StringUtils.equals("201804", rs.getString("protocolVersion"))) {
				tcd.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.MQTT_YJM2M_201804);
			}
		} else if(StringUtils.equals("mqtt.ebike", rs.getString("protocolType"))) {
			if(StringUtils.equals("201804", rs.getString("protocolVersion"))) {
				tcd.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.MQTT_EBIKE_201804);
			} else if(StringUtils.equals("201805", rs.getString("protocolVersion"))) {
				tcd.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.MQTT_EBIKE_201805);
			}
		}
		// Only four protocolType and protocolVersion pairs map to a concrete protocol. Any other
		// pair, for example mqtt.yjm2m with 201805 or mqtt.ebike with 201801, gets UNKNOWN, so a
		// mapped device never has a null protocol.
		if(tcd.getChargeDeviceProtocol() == null) {
			tcd.setChargeDeviceProtocol(ChargeDeviceProtocolEnum.UNKNOWN);
		}
		
		// JDBC getInt returns 0 for a SQL NULL, so a missing plugCount or testCount reads as zero,
		// not null.
		tcd.setPlugCount(rs.getInt("plugCount"));
		tcd.setFactory(rs.getString("factory"));
		tcd.setModelNo(rs.getString("modelNo"));
		tcd.setStatus(rs.getString("status"));
		tcd.setOpStatus(rs.getString("opStatus"));
		tcd.setBinder(rs.getString("binder"));
		// Each nullable timestamp is checked before it is converted, because calling getTime on a
		// null would throw. When the column is NULL, the Date field is left unset.
		if(rs.getTimestamp("bindTime") != null) {
			tcd.setBindTime(new Date(rs.getTimestamp("bindTime").getTime()));
		}
		tcd.setTestCount(rs.getInt("testCount"));
		tcd.setLatestTester(rs.getString("latestTester"));
		if(rs.getTimestamp("latestTestTime") != null) {
			tcd.setLatestTestTime(new Date(rs.getTimestamp("latestTestTime").getTime()));
		}
		tcd.setLatestTestResult(rs.getString("latestTestResult"));
		tcd.setLatestTestFailCause(rs.getString("latestTestFailCause"));
		if(rs.getTimestamp("importAssetTime") != null) {
			tcd.setImportAssetTime(new Date(rs.getTimestamp("importAssetTime").getTime()));
		}
		tcd.setImportAssetResult(rs.getString("importAssetResult"));
		tcd.setImportAssetFailCause(rs.getString("importAssetFailCause"));
		
		return tcd;
	};
	
	/**
	 * Maps one test_testing_chargeplug row in the same way. A NULL plugSn reads as 0 through
	 * getInt, and NULL start or end times leave those fields unset.
	 */
	private final RowMapper<TestingChargePlug> tcpRowMapper = (rs, rowNum) -> {
		TestingChargePlug tcp = new TestingChargePlug();
		
		tcp.setOrgNo(rs.getString("subburo"));
		tcp.setChargedeviceNo(rs.getString("chargedeviceNo"));
		tcp.setPlugSn(rs.getInt("plugSn"));
		tcp.setTestStatus(rs.getString("testStatus"));
		tcp.setTestStatusDesc(rs.getString("testStatusDesc"));
		tcp.setTester(rs.getString("tester"));
		if(rs.getTimestamp("startTestTime") != null) {
			tcp.setStartTestTime(new Date(rs.getTimestamp("startTestTime").getTime()));
		}
		if(rs.getTimestamp("endTestTime") != null) {
			tcp.setEndTestTime(new Date(rs.getTimestamp("endTestTime").getTime()));
		}
		
		return tcp;
	};
	
	/**
	 * Every query and update in this class goes through this template, which the constructor
	 * receives.
	 */
	private final JdbcTemplate ebikeJdbcTemplate;
	
	public TestingDaoImpl(JdbcTemplate ebikeJdbcTemplate) {
		this.ebikeJdbcTemplate = ebikeJdbcTemplate;
	}

	@Override
	public TestingChargeDevice getTestingChargeDeviceByDeviceId(String deviceId) {
		if(logger.isDebugEnabled()) {
			logger.debug(" >>>>>>>>>> getTestingChargeDeviceByDeviceId >>>>>>>>>> ");
			logger.debug(" deviceId : " + deviceId);
		}
		
		// LIMIT 1 keeps duplicate deviceId rows from making queryForObject fail on too many
		// results. One of them is returned, and no ORDER BY fixes which one.
		String sql = "SELECT tbd.* FROM ebike.test_binding_chargedevice tbd WHERE tbd.deviceId = ? LIMIT 1 ";
		
		TestingChargeDevice tcd = null;
		try {
			tcd = ebikeJdbcTemplate.queryForObject(sql, new Object[] {deviceId}, tcdRowMapper);
		} catch(EmptyResultDataAccessException e) {
			tcd = null;
		}
		
		return tcd;
	}
	
	@Override
	public TestingChargeDevice getTestingChargeDeviceByChargedeviceNo(String chargedeviceNo) {
		if(logger.isDebugEnabled()) {
			logger.debug(" >>>>>>>>>> getTestingChargeDeviceByChargedeviceNo >>>>>>>>>> ");
			logger.debug(" chargedeviceNo : " + chargedeviceNo);
		}
		
		String sql = "SELECT tbd.* FROM ebike.test_binding_chargedevice tbd WHERE tbd.chargedeviceNo = ? LIMIT 1 ";
		
		TestingChargeDevice tcd = null;
		try {
			tcd = ebikeJdbcTemplate.queryForObject(sql, new Object[] {chargedeviceNo}, tcdRowMapper);
		} catch(EmptyResultDataAccessException e) {
			tcd = null;
		}
		
		return tcd;
	}
	
	@Override
	public void insertTestingChargeDevice(TestingChargeDevice testingChargeDevice) {
		// Writes 15 columns. The test, tester and import-asset fields beyond testCount and
		// latestTestResult are not written here.
		String sql = "INSERT INTO ebike.test_binding_chargedevice(buro, subburo, chargedeviceNo, deviceId, "
				+ "protocolType, protocolVersion, plugCount, factory, modelNo, status, opStatus, binder, bindTime, testCount, latestTestResult) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
		
		List<Object> params = new ArrayList<>();
		// The same orgNo fills both buro and subburo. This keeps the new row matchable by the
		// updates, which filter on both columns.
		params.add(testingChargeDevice.getOrgNo());
		params.add(testingChargeDevice.getOrgNo());
		params.add(testingChargeDevice.getChargedeviceNo());
		params.add(testingChargeDevice.getDeviceId());
		// The protocol must not be null, or this dereference throws before the insert runs.
		// Devices built by tcdRowMapper always carry at least UNKNOWN.
		params.add(testingChargeDevice.getChargeDeviceProtocol().getType());
		params.add(testingChargeDevice.getChargeDeviceProtocol().getVersion());
		params.add(testingChargeDevice.getPlugCount());
		params.add(testingChargeDevice.getFactory());
		params.add(testingChargeDevice.getModelNo());
		params.add(testingChargeDevice.getStatus());
		params.add(testingChargeDevice.getOpStatus());
		params.add(testingChargeDevice.getBinder());
		params.add(testingChargeDevice.getBindTime());
		params.add(testingChargeDevice.getTestCount());
		params.add(testingChargeDevice.getLatestTestResult());
		
		ebikeJdbcTemplate.update(sql, params.toArray());
	}
	
	@Override
	public void updateTestingChargeDevice(TestingChargeDevice testingChargeDevice) {
		// Overwrites all ten status and test columns from the entity, so a field left null there
		// clears the stored value. The key columns are never changed.
		String sql = "UPDATE ebike.test_binding_chargedevice SET status = ?, opStatus = ?, testCount = ?, latestTester = ?, "
				+ "latestTestTime = ?, latestTestResult = ?, latestTestFailCause = ?, importAssetTime = ?, importAssetResult = ?, "
				+ "importAssetFailCause = ? WHERE buro = ? AND subburo = ? AND chargedeviceNo = ? ";
		
		List<Object> params = new ArrayList<>();
		params.add(testingChargeDevice.getStatus());
		params.add(testingChargeDevice.getOpStatus());
		params.add(testingChargeDevice.getTestCount());
		params.add(testingChargeDevice.getLatestTester());
		params.add(testingChargeDevice.getLatestTestTime());
		params.add(testingChargeDevice.getLatestTestResult());
		params.add(testingChargeDevice.getLatestTestFailCause());
		params.add(testingChargeDevice.getImportAssetTime());
		params.add(testingChargeDevice.getImportAssetResult());
		params.add(testingChargeDevice.getImportAssetFailCause());
		// The WHERE clause matches only rows whose buro and subburo both equal orgNo, as the
		// insert writes them. A row whose two columns differ is not updated, and update reports no
		// error for zero rows.
		params.add(testingChargeDevice.getOrgNo());
		params.add(testingChargeDevice.getOrgNo());
		params.add(testingChargeDevice.getChargedeviceNo());
		
		ebikeJdbcTemplate.update(sql, params.toArray());
	}

	@Override
	public List<TestingChargePlug> getTestingChargePlugListByDeviceId(String deviceId) {
		// The join on buro, subburo and chargedeviceNo resolves the device's deviceId to its
		// plugs. A deviceId with no binding row yields an empty list, and the results are ordered
		// by plug number.
		String sql = "SELECT ttc.* FROM ebike.test_testing_chargeplug ttc "
				+ "INNER JOIN ebike.test_binding_chargedevice tbc "
				+ "ON tbc.buro = ttc.buro AND tbc.subburo = ttc.subburo AND tbc.chargedeviceNo = ttc.chargedeviceNo "
				+ "WHERE tbc.deviceId = ? ORDER BY ttc.plugSn";
		
		return ebikeJdbcTemplate.query(sql, new Object[] {deviceId}, tcpRowMapper);
	}
	
	@Override
	public List<TestingChargePlug> getTestingChargePlugListByChargedeviceNo(String chargedeviceNo) {
		// Filters on chargedeviceNo alone, without buro or subburo. If the same device number
		// exists under several organisations, plugs from all of them are returned together, still
		// ordered by plugSn.
		String sql = "SELECT ttc.* FROM ebike.test_testing_chargeplug ttc "
				+ "WHERE ttc.chargedeviceNo = ? ORDER BY ttc.plugSn";
		
		return ebikeJdbcTemplate.query(sql, new Object[] {chargedeviceNo}, tcpRowMapper);
	}
	
	@Override
	public TestingChargePlug getTestingChargePlugByDeviceIdAndPlugSn(String deviceId, Integer plugSn) {
		if(logger.isDebugEnabled()) {
			logger.debug(" >>>>>>>>>> getTestingChargePlugByDeviceIdAndPlugSn >>>>>>>>>> ");
			logger.debug(" deviceId : " + deviceId);
			logger.debug(" plugSn   : " + plugSn);
		}
		
		// Same join as the deviceId list, narrowed to one plug number. LIMIT 1 guards
		// queryForObject against duplicate matches.
		String sql = "SELECT ttc.* FROM ebike.test_testing_chargeplug ttc "
				+ "INNER JOIN ebike.test_binding_chargedevice tbc "
				+ "ON tbc.buro = ttc.buro AND tbc.subburo = ttc.subburo AND tbc.chargedeviceNo = ttc.chargedeviceNo "
				+ "WHERE tbc.deviceId = ? AND ttc.plugSn = ? LIMIT 1 ";
		
		TestingChargePlug tcp = null;
		try {
			tcp = ebikeJdbcTemplate.queryForObject(sql, new Object[] {deviceId, plugSn}, tcpRowMapper);
		} catch(EmptyResultDataAccessException e) {
			tcp = null;
		}
		
		return tcp;
	}
	
	@Override
	public TestingChargePlug getTestingChargePlugByChargedeviceNoAndPlugSn(String chargedeviceNo, Integer plugSn) {
		if(logger.isDebugEnabled()) {
			logger.debug(" >>>>>>>>>> getTestingChargePlugByDeviceIdAndPlugSn >>>>>>>>>> ");
			logger.debug(" chargedeviceNo   : " + chargedeviceNo);
			logger.debug(" plugSn           : " + plugSn);
		}
		
		// Looks up by chargedeviceNo and plugSn only, so the organisation is not part of the match
		// here either.
		String sql = "SELECT ttc.* FROM ebike.test_testing_chargeplug ttc "
				+ "WHERE ttc.chargedeviceNo = ? AND ttc.plugSn = ? LIMIT 1 ";
		
		TestingChargePlug tcp = null;
		try {
			tcp = ebikeJdbcTemplate.queryForObject(sql, new Object[] {chargedeviceNo, plugSn}, tcpRowMapper);
		} catch(EmptyResultDataAccessException e) {
			tcp = null;
		}
		
		return tcp;
	}

	@Override
	public void updateTestingChargePlug(TestingChargePlug testingChargePlug) {
		// Rewrites all five test fields of one plug. Null values in the entity clear the stored
		// values, for example an unset endTestTime while a test is in progress.
		String sql = "UPDATE ebike.test_testing_chargeplug SET testStatus = ?, testStatusDesc = ?, tester = ?, startTestTime = ?, endTestTime = ? "
				+ "WHERE buro = ? AND subburo = ? AND chargedeviceNo = ? AND plugSn = ? ";
		
		List<Object> params = new ArrayList<>();
		params.add(testingChargePlug.getTestStatus());
		params.add(testingChargePlug.getTestStatusDesc());
		params.add(testingChargePlug.getTester());
		params.add(testingChargePlug.getStartTestTime());
		params.add(testingChargePlug.getEndTestTime());
		params.add(testingChargePlug.getOrgNo());
		params.add(testingChargePlug.getOrgNo());
		params.add(testingChargePlug.getChargedeviceNo());
		// plugSn is the fourth key column. Together with buro, subburo and chargedeviceNo, it
		// picks out a single plug row.
		params.add(testingChargePlug.getPlugSn());
		
		ebikeJdbcTemplate.update(sql, params.toArray());
	}

}
