/*
 * Stores and lists OPS work orders: new orders are inserted, recovery and archive details are
 * updated by order id, and a device's or plug's orders of one type and recovery flag are listed.
 * The list query joins the device and plug tables to get from a device id and plug number to the
 * object id kept on the order. Every selected row becomes an OpsWorkOrder through one shared row
 * mapper.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.impl;

import cn.garlenix.mqttclient.ebikesrv.common.utils.ObjectUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.OpsWorkOrderDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.OpsWorkOrder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * OPS工单【ebike_ops_workorder】Dao. A device's orders have opsObjectType "EBikeChargeDevice" and
 * the device's chargedeviceId as object id; a plug's have "EBikeChargePlug" and its chargeplugId.
 */
public class OpsWorkOrderDaoImpl implements OpsWorkOrderDao {

	/**
	 * Reads the columns of a SELECT wo.* row by name; archiver, archiveType, archiveTime and
	 * archiveDesc are not read, so listed orders carry no archive data.
	 */
	private final RowMapper<OpsWorkOrder> owoRowMapper = (rs, rowNum) -> {
		OpsWorkOrder owo = new OpsWorkOrder();
		owo.setOpsworkorderId(rs.getString("opsworkorderId"));
		owo.setOpsworkorderType(rs.getString("opsworkorderType"));
		owo.setOpsworkorderStatus(rs.getString("opsworkorderStatus"));
		owo.setOpsObjectType(rs.getString("opsObjectType"));
		// getLong gives 0, not null, for a NULL opsObjectId.
		owo.setOpsObjectId(rs.getLong("opsObjectId"));
		// getTimestamp gives null for a NULL column, so unset times stay null on the entity.
		owo.setCreateTime(rs.getTimestamp("createTime"));
		owo.setIsRecovery(rs.getString("isRecovery"));
		owo.setRecoveryTime(rs.getTimestamp("recoveryTime"));
		owo.setAssigner(rs.getString("assigner"));
		owo.setAssignTime(rs.getTimestamp("assignTime"));
		owo.setHandler(rs.getString("handler"));
		owo.setHandleTime(rs.getTimestamp("handleTime"));
		owo.setOpsworkorderDesc(rs.getString("opsworkorderDesc"));
		return owo;
	};

	private final JdbcTemplate ebikeJdbcTemplate;

	public OpsWorkOrderDaoImpl(JdbcTemplate ebikeJdbcTemplate) {
		this.ebikeJdbcTemplate = ebikeJdbcTemplate;
	}

	/**
	 * A new order is not recovered ("N") and is created now unless the order says otherwise.
	 */
	@Override
	public void createOpsWorkOrder(OpsWorkOrder workOrder) {
		String sql = "INSERT INTO ebike.ebike_ops_workorder(opsworkorderId, opsworkorderType, opsworkorderStatus, opsObjectType, opsObjectId, "
				+ "createTime, isRecovery, opsworkorderDesc) VALUES (?, ?, ?, ?, ?, ?, ?, ?) ";
		// recoveryTime, assigner, assignTime, handler and handleTime are not written, so a new row
		// takes the table's defaults for them.
		ebikeJdbcTemplate.update(sql, workOrder.getOpsworkorderId(), workOrder.getOpsworkorderType(), workOrder.getOpsworkorderStatus(),
				workOrder.getOpsObjectType(), workOrder.getOpsObjectId(), ObjectUtils.defaultIfNull(workOrder.getCreateTime(), new Date()),
				ObjectUtils.defaultIfNull(workOrder.getIsRecovery(), "N"), workOrder.getOpsworkorderDesc());
	}

	@Override
	public void recoveryOpsWorkOrder(OpsWorkOrder workOrder) {
		// Writes isRecovery and recoveryTime as given, nulls included; an unknown order id updates
		// no row and raises nothing.
		String sql = "UPDATE ebike.ebike_ops_workorder SET isRecovery = ?, recoveryTime = ? WHERE opsworkorderId = ? ";
		ebikeJdbcTemplate.update(sql, workOrder.getIsRecovery(), workOrder.getRecoveryTime(), workOrder.getOpsworkorderId());
	}

	@Override
	public void archiveOpsWorkOrder(OpsWorkOrder workOrder, Map<String, Object> archiveMap) {
		// A key missing from archiveMap writes NULL into its column.
		String sql = "UPDATE ebike.ebike_ops_workorder SET archiver = ?, archiveType = ?, archiveTime = ?, archiveDesc = ? WHERE opsworkorderId = ? ";
		ebikeJdbcTemplate.update(sql, archiveMap.get("archiver"), archiveMap.get("archiveType"), archiveMap.get("archiveTime"),
				archiveMap.get("archiveDesc"), workOrder.getOpsworkorderId());
	}

	/**
	 * Plug number "0" selects the device's own orders, any other number the orders of that plug.
	 */
	@Override
	public List<OpsWorkOrder> getOpsWorkOrderList(String deviceId, String plugSn, String opsworkorderType, String isRecovery) {
		StringBuilder sqlBuilder = new StringBuilder();
		List<Object> params = new ArrayList<>();
		sqlBuilder.append("SELECT wo.* ");
		sqlBuilder.append("  FROM ebike.ebike_ops_workorder wo ");
		// StringUtils.equals is null-safe: a null plugSn takes the plug branch, where plugSn =
		// NULL matches no row; "00" also takes the plug branch.
		if (StringUtils.equals("0", plugSn)) {
			// The opsObjectType test in the join keeps a device id from matching a plug order that
			// happens to have the same numeric object id.
			sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.id = wo.opsObjectId AND wo.opsObjectType = 'EBikeChargeDevice' ");
			sqlBuilder.append(" WHERE ecd.deviceId = ? ");
			params.add(deviceId);
		} else {
			sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargeplug ecp ON ecp.id = wo.opsObjectId AND wo.opsObjectType = 'EBikeChargePlug' ");
			sqlBuilder.append(" INNER JOIN cisp_dev.dev_ebikechargedevice ecd ON ecd.id = ecp.chargedeviceId ");
			sqlBuilder.append(" WHERE ecd.deviceId = ? AND ecp.plugSn = ? ");
			params.add(deviceId);
			params.add(plugSn);
		}
		// Both filters are exact; a null type or recovery flag matches no row, because = NULL is
		// never true in SQL.
		sqlBuilder.append("   AND wo.opsworkorderType = ? AND wo.isRecovery = ? ");
		params.add(opsworkorderType);
		params.add(isRecovery);
		// Oldest order first.
		sqlBuilder.append(" ORDER BY wo.createTime ");
		// query gives an empty list when no row matches.
		return ebikeJdbcTemplate.query(sqlBuilder.toString(), owoRowMapper, params.toArray());
	}
}
