package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.CsshDistSchemeInfo;

import java.util.List;

public interface CsshDistschemeDao {

	/**
	 * One charge station can have several distribution scheme rows.
	 */
	public List<CsshDistSchemeInfo> getCsshDistSchemeInfoList(Long chargestationId);

}
