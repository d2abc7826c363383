/*
 * Substitutes defaults for null Doubles; defaultIfNegValue(-1.5, 0.0, 2.0) gives 0.0, null gives
 * 2.0, and 0.0 is kept.
 */
package cn.garlenix.mqttclient.ebikesrv.common.utils;

public class DoubleUtils {
	
	public static Double defaultIfNull(Double value, Double defaultValue) {
		return value != null ? value : defaultValue;
	}
	
	public static Double defaultIfNegValue(Double value, Double defaultValue, Double nullDefaultValue) {
		return value != null ? ( value.compareTo(0d) >= 0 ? value : defaultValue ) : nullDefaultValue;
	}
}
