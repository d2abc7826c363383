/*
 * Exposes the commons-lang3 array helpers under this project's utility package.
 */
package cn.garlenix.mqttclient.ebikesrv.common.utils;

public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {}
