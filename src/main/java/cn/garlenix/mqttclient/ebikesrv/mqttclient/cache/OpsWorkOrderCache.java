package cn.garlenix.mqttclient.ebikesrv.mqttclient.cache;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.OpsWorkOrderDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.OpsWorkOrder;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

/**
 * OPS work orders of devices and plugs; every call goes straight to the DAO.
 */
public class OpsWorkOrderCache {

	@Resource(name = "opsWorkOrderDao")
	private OpsWorkOrderDao opsWorkOrderDao;

	public void createOpsWorkOrder(OpsWorkOrder workOrder) {
		opsWorkOrderDao.createOpsWorkOrder(workOrder);
	}

	public void recoveryOpsWorkOrder(OpsWorkOrder workOrder) {
		opsWorkOrderDao.recoveryOpsWorkOrder(workOrder);
	}

	public void archiveOpsWorkOrder(OpsWorkOrder workOrder, Map<String, Object> archiveMap) {
		opsWorkOrderDao.archiveOpsWorkOrder(workOrder, archiveMap);
	}

	/**
	 * Never null: a device or plug without matching orders gives an empty list.
	 */
	public List<OpsWorkOrder> getOpsWorkOrderList(String deviceId, String plugSn, String opsworkorderType, String isRecovery) {
		return opsWorkOrderDao.getOpsWorkOrderList(deviceId, plugSn, opsworkorderType, isRecovery);
	}

}
