/*
 * Fixed Chinese sentences describing refunds for a charging session.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.constant;

/**
 * The first states that the station refunds unspent amounts. Each of the others gives one cause
 * (charger not plugged in on time, plug over power, terminal power loss, device over power,
 * communication failure) and announces a full refund.
 */
public final class TemplateReturnDesc {

	// 该充电站支持未消费金额的退费。
	public static final String RETURN_DESC_BSISRETUR = "该充电站支持未消费金额的退费。";
	
	// 由于该充电插座未及时插入充电器导致本次充电结束，本次充电全额退费。
	public static final String RETURN_DESC_NOTINTIME = "由于该充电插座未及时插入充电器导致本次充电结束，本次充电全额退费。";
	
	// 由于该充电插座功率超限导致本次充电结束，本次充电全额退费。
	public static final String RETURN_DESC_OVERPOWER = "由于该充电插座功率超限导致本次充电结束，本次充电全额退费。";
	
	// 由于该充电插座端子失电导致本次充电结束，本次充电全额退费。
	public static final String RETURN_DESC_LOSEPOWER = "由于该充电插座端子失电导致本次充电结束，本次充电全额退费。";
	
	// 由于设备功率超限导致本次充电失败，本次充电全额退费。
	public static final String RETURN_DESC_DEVICEOVERPOWER = "由于设备功率超限导致本次充电失败，本次充电全额退费。";
	
	// 由于通讯原因导致本次充电失败，本次充电全额退费。
	public static final String RETURN_DESC_COMMFAILURE = "由于通讯原因导致本次充电失败，本次充电全额退费。";

}
