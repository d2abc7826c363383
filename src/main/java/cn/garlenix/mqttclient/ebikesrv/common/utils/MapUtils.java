/*
 * Exposes the commons-collections map helpers under this project's utility package.
 */
package cn.garlenix.mqttclient.ebikesrv.common.utils;

public class MapUtils extends org.apache.commons.collections.MapUtils {}
