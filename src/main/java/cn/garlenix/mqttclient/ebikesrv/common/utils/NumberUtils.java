/*
 * Exposes the commons-lang3 number helpers under this project's utility package.
 */
package cn.garlenix.mqttclient.ebikesrv.common.utils;

public class NumberUtils extends org.apache.commons.lang3.math.NumberUtils {}
