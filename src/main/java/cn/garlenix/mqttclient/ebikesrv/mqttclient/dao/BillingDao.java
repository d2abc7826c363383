/*
 * Declares a single lookup of a device's default billing info.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.BillingInfo;

public interface BillingDao {

	public BillingInfo getDefaultBillingInfoByDeviceId(String deviceId);

}
