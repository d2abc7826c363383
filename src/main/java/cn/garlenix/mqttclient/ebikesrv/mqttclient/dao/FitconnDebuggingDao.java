/*
 * Declares per-device, per-plug checks, updates and finishing of debugging logs, plus an
 * argument-free call that finishes timed-out logs.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao;

import java.util.Map;

public interface FitconnDebuggingDao {

	public boolean checkIsDebugging(String deviceId, String plugId);

	public void updateFitconnDebuggingLog(String deviceId, String plugId, Map<String, Object> fitconnDebuggingInfo);
	
	public void finishFitconnDebuggingLog(String deviceId, String plugId, Map<String, Object> fitconnDebuggingInfo);

	/**
	 * 结束超时的调试日志。
	 */
	public void finishTimeoutFitconnDebuggingLog();

}
