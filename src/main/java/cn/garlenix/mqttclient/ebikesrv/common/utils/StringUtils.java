/*
 * Adds a null-safe negation of equals to the commons-lang3 string helpers.
 */
package cn.garlenix.mqttclient.ebikesrv.common.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
	
	public static boolean notEquals(final CharSequence cs1, final CharSequence cs2) {
        return !equals(cs1, cs2);
    }
}
