/*
 * Exposes the commons-collections list helpers under this project's utility package.
 */
package cn.garlenix.mqttclient.ebikesrv.common.utils;

public class ListUtils extends org.apache.commons.collections.ListUtils {}
