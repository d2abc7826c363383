/*
 * Lets handlers ask whether a plug is being debugged and write or close its debugging log entry,
 * naming plugs by device id and plug id.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.cache;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.FitconnDebuggingDao;

import java.util.Map;

import javax.annotation.Resource;

/**
 * Debugging sessions of plugs; every call goes straight to the DAO.
 */
public class FitconnDebuggingCache {

	@Resource(name = "fitconnDebuggingDao")
	private FitconnDebuggingDao fitconnDebuggingDao;

	/**
	 * The answer comes wholly from the DAO.
	 */
	public boolean checkIsDebugging(String deviceId, String plugId) {
		return fitconnDebuggingDao.checkIsDebugging(deviceId, plugId);
	}

	/**
	 * Takes the same value map as finishFitconnDebuggingLog; only the DAO reads its keys.
	 */
	public void updateFitconnDebuggingLog(String deviceId, String plugId, Map<String, Object> valueMap) {
		fitconnDebuggingDao.updateFitconnDebuggingLog(deviceId, plugId, valueMap);
	}

	public void finishFitconnDebuggingLog(String deviceId, String plugId, Map<String, Object> valueMap) {
		fitconnDebuggingDao.finishFitconnDebuggingLog(deviceId, plugId, valueMap);
	}

}
