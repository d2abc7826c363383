package cn.garlenix.mqttclient.ebikesrv.common.utils;

/**
 * Exposes commons-lang3 DateUtils under this package name and adds nothing.
 */
public class DateUtils extends org.apache.commons.lang3.time.DateUtils {}
