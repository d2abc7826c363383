/*
 * Extends the commons-collections helpers with size checks that accept null, which counts as empty
 * and is never passed to sizeIsEmpty.
 */
package cn.garlenix.mqttclient.ebikesrv.common.utils;

public class CollectionUtils extends org.apache.commons.collections.CollectionUtils {
	
	public static boolean sizeIsEmptyIgnoreNull(Object object) {
        return object == null || sizeIsEmpty(object);
    }
	
	public static boolean sizeIsNotEmptyIgnoreNull(Object object) {
        return !sizeIsEmptyIgnoreNull(object);
    }
}
