/*
 * Integer results for starting a charge: 0 is success, 1 means still preparing, and negative
 * values are failures.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.constant;

/**
 * The failure values -1, -2 and -99 reappear as strings in FinishReason.
 */
public final class ChargeOpenFlag {

	// 成功 0
	public static final int FLAG_SUCCESS = 0;

	// 准备中 1
	public static final int FLAG_WAITING = 1;

	// 功率超限 -1
	public static final int FLAG_FAILURE_DEVICEOVERPOWER = -1;

	// 投币超限 -2
	public static final int FLAG_FAILURE_COINTAKEUP = -2;

	// 启动超时 -99
	public static final int FLAG_FAILURE_STARTWAITTIMEOUT = -99;

}
