/*
 * Declares reads and writes of testing charge devices and their plugs. A device is found by
 * deviceId or by chargedeviceNo. Plugs are listed by either of those keys, or picked singly by
 * that key plus plugSn. Devices can be inserted or updated, while plugs can only be updated.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.TestingChargeDevice;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.TestingChargePlug;

import java.util.List;

public interface TestingDao {

	public TestingChargeDevice getTestingChargeDeviceByDeviceId(String deviceId);

	public TestingChargeDevice getTestingChargeDeviceByChargedeviceNo(String chargedeviceNo);

	public void insertTestingChargeDevice(TestingChargeDevice testingChargeDevice);

	public void updateTestingChargeDevice(TestingChargeDevice testingChargeDevice);

	public List<TestingChargePlug> getTestingChargePlugListByDeviceId(String deviceId);

	public List<TestingChargePlug> getTestingChargePlugListByChargedeviceNo(String chargedeviceNo);

	public TestingChargePlug getTestingChargePlugByDeviceIdAndPlugSn(String deviceId, Integer plugSn);

	public TestingChargePlug getTestingChargePlugByChargedeviceNoAndPlugSn(String chargedeviceNo, Integer plugSn);

	public void updateTestingChargePlug(TestingChargePlug testingChargePlug);

}
