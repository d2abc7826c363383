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
	 * Returns the IDs of devices created or updated since createTime, so callers can reload only
	 * those devices.
	 */
	public List<String> getNewUpdatedDeviceIds(Date createTime);
	
	/**
	 * The deviceIds list narrows the query; massageMap carries the decoded message fields.
	 */
	public List<ChargeDeviceProps> getChargeDevicePropsList(Map<String, Object> massageMap, List<String> deviceIds);

	public ChargeDeviceProps getChargeDeviceProps(String deviceId);

	/**
	 * 查询充电装置详细信息
	 * @param chargestationId 所属充电站ID
	 * @param deviceType 充电装置类型
	 */
	public ChargeDeviceProps getChargeDevicePropsByChargedeviceNo(String chargestationId, String deviceType);

	public List<ChargePlugProps> getChargePlugPropsList(String deviceId);

	public ChargePlugProps getChargePlugProps(String deviceId, String plugId);

	/**
	 * 查询充电插座详细信息
	 * @param chargestationId 所属充电站ID
	 * @param deviceType 充电装置类型
	 * @param plugNo 充电插座SN
	 */
	public ChargePlugProps getChargePlugPropsByChargedeviceNo(String chargestationId, String deviceType, Integer plugNo);

	public void updateOpStatus(String lockType, String opNo, String[] opTimes);

	public void updateDeviceAssertStatus(String deviceId, String deviceStatus);

	public void updatePlugStatus(String deviceId, String plugId, String plugStatus);

	/**
	 * Unlike BillingDao's default lookup, this one also uses the plug and customer card, so the
	 * result can differ per plug and card.
	 */
	public BillingInfo getBillingInfoByDeviceId(String deviceId, String plugId, String custCardId);
	
	public int getCountByDeviceIdAndCardId(String deviceId, String cardId);

	public Double getServiceRateByDeviceId(String deviceId);

	public CostInfo getCostInfoByDeviceId(String deviceId);
}
