/*
 * Two-digit string codes for a charging device's asset lifecycle, from stock through deployment,
 * operation, repair, suspension and removal. The test code is "10", not the next number after
 * "07".
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.constant;

public final class AssetStatus {

	// 00 在库
	public static final String STATUS_STOCK = "00";
	// 01 待部署
	public static final String STATUS_TOBEINST = "01";
	// 02 待开通
	public static final String STATUS_TOBERUN = "02";
	// 03 开通运营
	public static final String STATUS_RUNNING = "03";
	// 04 维修
	public static final String STATUS_TROUBLE = "04";
	// 05 锁定/停运
	public static final String STATUS_PAUSE = "05";
	// 06 欠费停运
	public static final String STATUS_OUTAGE = "06";
	// 07 撤除
	public static final String STATUS_REMOVED = "07";
	// 10 测试
	public static final String STATUS_TEST = "10";

}
