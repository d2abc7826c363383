/*
 * Exposes the commons-lang3 date formatting helpers under this project's utility package.
 */
package cn.garlenix.mqttclient.ebikesrv.common.utils;

public class DateFormatUtils extends org.apache.commons.lang3.time.DateFormatUtils {}
