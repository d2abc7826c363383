package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.CsshDistSchemeInfo;

import java.util.List;

public interface CsshDistschemeDao {

	/**
	 * One distribution scheme ID can map to several info rows.
	 */
	public List<CsshDistSchemeInfo> getCsshDistSchemeInfoList(Long csshDistschemeId);

}
