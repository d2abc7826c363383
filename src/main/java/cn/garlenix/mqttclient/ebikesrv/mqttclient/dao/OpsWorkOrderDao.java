/*
 * Declares creation, recovery and archiving of ops work orders. A list query filters orders by
 * device id, plug SN, order type and an isRecovery string.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.OpsWorkOrder;

import java.util.List;
import java.util.Map;

public interface OpsWorkOrderDao {

	void createOpsWorkOrder(OpsWorkOrder workOrder);

	void recoveryOpsWorkOrder(OpsWorkOrder workOrder);

	void archiveOpsWorkOrder(OpsWorkOrder workOrder, Map<String, Object> archiveMap);

	public List<OpsWorkOrder> getOpsWorkOrderList(String deviceId, String plugSn, String opsworkorderType, String isRecovery);

}
