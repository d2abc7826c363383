package cn.garlenix.mqttclient.ebikesrv.common.utils;

public class IntegerUtils {
	
	public static Integer defaultIfNull(Integer value, Integer defaultValue) {
		return value != null ? value : defaultValue;
	}
	
	/**
	 * Example: -1 gives defaultValue, 0 is kept, and null gives nullDefaultValue.
	 */
	public static Integer defaultIfNegValue(Integer value, Integer defaultValue, Integer nullDefaultValue) {
		return value != null ? ( value.compareTo(0) >= 0 ? value : defaultValue ) : nullDefaultValue;
	}
	
	/**
	 * Example: "-99" gives -99, while null or "abc" gives 0.
	 */
	public static int parseIntIgnoreIllegal(String value) {
		return NumberUtils.toInt(value);
	}
}
