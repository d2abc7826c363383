package cn.garlenix.mqttclient.ebikesrv.common.utils;

/**
 * Adds null checks to the commons-lang3 ObjectUtils helpers.
 */
public class ObjectUtils extends org.apache.commons.lang3.ObjectUtils {

	public static boolean isNull(Object object) {
		return object == null;
	}

	public static boolean isNotNull(Object object) {
		return !isNull(object);
	}
}
