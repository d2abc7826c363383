/*
 * String codes for why a charging session ended. Codes "0" to "5" are plug-level end conditions
 * such as energy used up, charger unplugged or terminal power loss.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.constant;

/**
 * The negative codes cover failures and timeouts. "-1", "-2" and "-99" equal the ChargeOpenFlag
 * failure values as text, while "-97" (no remaining balance) and "-98" (stop timeout) occur only
 * here.
 */
public final class FinishReason {

	// 0 电量用完
	public static final String REASON_ELECCONS_USEUP = "0";

	// 1 浮充时间用完
	public static final String REASON_FLOATTIME_USEUP = "1";

	// 2 充电器拔出
	public static final String REASON_PLUGPULLOUT = "2";

	// 3 充电器过电流
	public static final String REASON_PLUGOVERPOWER = "3";

	// 4 充电时间用完
	public static final String REASON_CHARGETIME_USEUP = "4";

	// 5 充电端子失电
	public static final String REASON_PLUGLOSEPOWER = "5";

	// -1 设备功率超限
	public static final String REASON_DEVICEOVERPOWER = "-1";

	// -2 投币超限
	public static final String REASON_COINTAKEUP = "-2";

	// -97 剩余电量为0
	public static final String REASON_SURPLUS_ZERO = "-97";

	// -98 停止超时
	public static final String REASON_STOPWAITTIMEOUT = "-98";

	// -99 启动超时
	public static final String REASON_STARTWAITTIMEOUT = "-99";

}
