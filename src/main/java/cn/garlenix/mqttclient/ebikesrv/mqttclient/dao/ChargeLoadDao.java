/*
 * Declares saves of load data, each passed as a map, for charge devices, plugs and orders.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao;

import java.util.Map;

public interface ChargeLoadDao {

	public void saveChargedeviceLoadMap(Map<String, Object> loadMap);

	public void saveChargeplugLoadMap(Map<String, Object> loadMap);

	public void saveChargeorderLoadMap(Map<String, Object> loadMap);

}
