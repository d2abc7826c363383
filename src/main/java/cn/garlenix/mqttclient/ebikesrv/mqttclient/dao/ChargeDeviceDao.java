package cn.garlenix.mqttclient.ebikesrv.mqttclient.dao;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.BillingInfo;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceOps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargePlugProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.CostInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface ChargeDeviceDao {

	/**
	 * Pairs with lockTimeoutChargeDeviceOpsList: pass the list returned here to that method so the
	 * same rows get locked.
	 */
	public List<ChargeDeviceOps> getTimeoutChargeDeviceOpsList();

	public void lockTimeoutChargeDeviceOpsList(List<ChargeDeviceOps> chargeDeviceOpsList);

	public List<ChargeDeviceProps> getAllChargeDevicePropsList();

	/**
	 * Returns the IDs of devices created or updated since lastLoadTime, so callers can reload only
	 * those devices.
	 */
	public List<String> getNewUpdatedDeviceIds(Date lastLoadTime);
	
	/**
	 * paramsMap filters by column and value; ordersList holds the ORDER BY expressions.
	 */
	public List<ChargeDeviceProps> getChargeDevicePropsList(Map<String, Object> paramsMap, List<String> ordersList);

	public ChargeDeviceProps getChargeDeviceProps(String deviceId);

	/**
	 * 查询充电装置详细信息
	 * @param orgNo 所属组织编号
	 * @param chargedeviceNo 充电装置编号
	 */
	public ChargeDeviceProps getChargeDevicePropsByChargedeviceNo(String orgNo, String chargedeviceNo);

	public List<ChargePlugProps> getChargePlugPropsList(String deviceId);

	public ChargePlugProps getChargePlugProps(String deviceId, String plugId);

	/**
	 * 查询充电插座详细信息
	 * @param orgNo 所属组织编号
	 * @param chargedeviceNo 充电装置编号
	 * @param plugSn 充电插座SN
	 */
	public ChargePlugProps getChargePlugPropsByChargedeviceNo(String orgNo, String chargedeviceNo, Integer plugSn);

	public void updateOpStatus(String deviceId, String status, String[] plugStatus);

	public void updateDeviceAssetStatus(String deviceId, String deviceStatus);

	public void updatePlugStatus(String deviceId, String plugId, String plugStatus);

	/**
	 * Unlike BillingDao's default lookup, this one also uses the charge user, so the result can
	 * differ per user.
	 */
	public BillingInfo getBillingInfoByDeviceId(String deviceId, String chargeUserId, String cardId);
	
	public int getCountByDeviceIdAndCardId(String deviceId, String cardId);

	public Double getServiceRateByDeviceId(String deviceId);

	public CostInfo getCostInfoByDeviceId(String deviceId);
}
