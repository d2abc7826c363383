/*
 * Builds ops work order IDs by joining EBOPS, type, object number and a 17-digit millisecond
 * timestamp with hyphens; null parts are skipped.
 */
package cn.garlenix.mqttclient.ebikesrv.common.utils;

import com.google.common.base.Joiner;

import java.util.Date;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkOrderIdUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(WorkOrderIdUtils.class);
	
	public static String getNewOpsWorkOrderId(String objectNo, String type) {
		// Example: type 101 with a null object number gives EBOPS-101- followed by the timestamp.
		return Joiner.on("-").skipNulls().join(
				"EBOPS",
				type,
				objectNo,
				new DateTime(new Date()).toString("yyyyMMddHHmmssSSS")
		);
		
	}
}
