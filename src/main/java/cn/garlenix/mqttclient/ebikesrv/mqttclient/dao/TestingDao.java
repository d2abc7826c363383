package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.TestingChargeDevice;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.TestingChargePlug;

import java.util.List;

public interface TestingDao {

	public TestingChargeDevice getTestingChargeDeviceByDeviceId(String deviceId);

	/**
	 * Despite the parameter names, the ChargedeviceNo methods look up by charge device number, not
	 * by device ID.
	 */
	public TestingChargeDevice getTestingChargeDeviceByChargedeviceNo(String devOldId);

	public void insertTestingChargeDevice(TestingChargeDevice deviceTestedLog);

	public void updateTestingChargeDevice(TestingChargeDevice deviceTestedLog);

	public List<TestingChargePlug> getTestingChargePlugListByDeviceId(String deviceId);

	public List<TestingChargePlug> getTestingChargePlugListByChargedeviceNo(String deviceId);

	/**
	 * plugSn is the plug's serial number within the device.
	 */
	public TestingChargePlug getTestingChargePlugByDeviceIdAndPlugSn(String deviceId, Integer plugSn);

	public TestingChargePlug getTestingChargePlugByChargedeviceNoAndPlugSn(String deviceId, Integer plugSn);

	public void updateTestingChargePlug(TestingChargePlug plugTestedLog);

}
