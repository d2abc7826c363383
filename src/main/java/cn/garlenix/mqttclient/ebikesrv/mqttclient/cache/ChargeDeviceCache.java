/*
 * Keeps charging-device properties in memory, keyed by device id, and mirrors status changes into
 * both the database and the cached objects. The map is filled from ChargeDeviceDao when the
 * container calls init, and it is emptied in destroy. get serves from the map and, on a miss,
 * falls back to reload, which queries one device. The update methods write through the DAO first
 * and then edit the cached device and plug objects in place. The remaining methods pass straight
 * through to ChargeDeviceDao or BillingDao and are not cached.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.cache;

import cn.garlenix.mqttclient.ebikesrv.common.utils.ArrayUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.CollectionUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.MapUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.ObjectUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.BillingDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.ChargeDeviceDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.BillingInfo;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceOps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargePlugProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.CostInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChargeDeviceCache {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Values can be null, because reload and updateDeviceAssetStatus store whatever the DAO
	 * returns, including a missing device.
	 */
	private Map<String, ChargeDeviceProps> devicePropsMap = new HashMap<String, ChargeDeviceProps>();

	@Resource(name = "chargeDeviceDao")
	private ChargeDeviceDao chargeDeviceDao;

	@Resource(name = "billingDao")
	private BillingDao billingDao;

	@PostConstruct
	public void init() {
		if (logger.isDebugEnabled()) logger.debug(" >>>>>> start init ChargeDeviceCache >>>>>> ");

		// Clearing first means a repeated init drops devices that are no longer in the fresh list
		// instead of keeping stale entries.
		devicePropsMap.clear();
		List<ChargeDeviceProps> cdpList = chargeDeviceDao.getAllChargeDevicePropsList();
		if (CollectionUtils.isNotEmpty(cdpList)) {
			for (ChargeDeviceProps cdp : cdpList) {
				if (logger.isDebugEnabled()) logger.debug(" put [ " + cdp.getDeviceId() + " ] to cache : " + cdp.toString());
				// If the list holds the same device id twice, the later entry replaces the earlier
				// one.
				devicePropsMap.put(cdp.getDeviceId(), cdp);
			}
		}

		if (logger.isDebugEnabled()) logger.debug(" <<<<<<< end init ChargeDeviceCache <<<<<<< ");
	}

	@PreDestroy
	public void destroy() {
		if (logger.isDebugEnabled()) logger.debug(" >>>>>> start destroy ChargeDeviceCache >>>>>> ");

		devicePropsMap.clear();

		if (logger.isDebugEnabled()) logger.debug(" <<<<<<< end destroy ChargeDeviceCache <<<<<<< ");
	}

	public ChargeDeviceProps get(String deviceId) {
		ChargeDeviceProps cdp = devicePropsMap.get(deviceId);
		// A blank id never reaches the database, and whatever the map holds for it is returned. A
		// key cached as null is queried again on every get.
		if (ObjectUtils.isNull(cdp) && StringUtils.isNotBlank(deviceId)) {
			cdp = reload(deviceId);
		}
		return cdp;
	}

	public ChargeDeviceProps reload(String deviceId) {
		if (StringUtils.isNotBlank(deviceId)) {
			// The DAO result is stored even when it is null, so the next get still misses and
			// queries again.
			put(deviceId, chargeDeviceDao.getChargeDeviceProps(deviceId));
		}
		return devicePropsMap.get(deviceId);
	}

	public void put(String deviceId, ChargeDeviceProps deviceProps) {
		devicePropsMap.put(deviceId, deviceProps);
	}

	public void remove(String deviceId) {
		if (logger.isDebugEnabled()) logger.debug(" remove [ " + deviceId + " ] from cache ");

		devicePropsMap.remove(deviceId);
	}

	public void updateOpStatus(String deviceId, String status, String[] plugStatuses) {
		// 更新数据库表中充电设备状态
		chargeDeviceDao.updateOpStatus(deviceId, status, plugStatuses);

		// 更新缓存中充电设备状态
		ChargeDeviceProps cdp = get(deviceId);
		// If the device exists neither in the cache nor in the database, only the database update
		// above has taken effect.
		if (ObjectUtils.isNotNull(cdp)) {
			cdp.setOpStatus(status);

			// 更新缓存中充电设备充电插座状态
			Map<Integer, ChargePlugProps> plugPropsMap = cdp.getPlugPropsMap();
			// The cache is left untouched when the device has no plugs or no statuses were given.
			// The device's own opStatus is still set.
			if (MapUtils.isNotEmpty(plugPropsMap) && ArrayUtils.isNotEmpty(plugStatuses) && plugStatuses.length > 0) {
				// Plug numbers start at 1, so plugStatuses[i - 1] holds plug i. For example,
				// {"1","2"} sets plug 1 to "U" and plug 2 to "R".
				for (int i = 1; i <= plugStatuses.length; i++) {
					// Plug keys are Integer, so i autoboxes to match them. Statuses beyond the
					// highest plug number find no entry and are skipped.
					ChargePlugProps cpp = plugPropsMap.get(i);
					if (cpp == null) {
						continue;
					}
					String plugStatus = plugStatuses[i - 1];
					// 更新插座运营状态
					cpp.setOpStatus(plugStatus);
					// 更新插座数据状态
					cpp.setStatus(convertPlugStatus(plugStatus));

					// cpp is the same object already in the map. Putting it back keeps the key
					// pointing at the updated instance.
					plugPropsMap.put(i, cpp);
				}
				cdp.setPlugPropsMap(plugPropsMap);
			}
		}
	}

	public void updatePlugStatus(String deviceId, String plugId, String status) {
		// 更新数据库表中充电插座状态
		chargeDeviceDao.updatePlugStatus(deviceId, plugId, status);

		// 更新缓存中充电插座状态
		ChargeDeviceProps cdp = get(deviceId);
		// The database was updated regardless, but the cache changes only when the device is found
		// and both plugId and status are non-blank.
		if (ObjectUtils.isNotNull(cdp) && StringUtils.isNotBlank(plugId) && StringUtils.isNotBlank(status)) {
			Map<Integer, ChargePlugProps> plugPropsMap = cdp.getPlugPropsMap();
			if (MapUtils.isNotEmpty(plugPropsMap)) {
				try {
					// plugId must be a decimal number equal to a map key; for example, "2" selects
					// plug 2. Text such as "A2" throws, gets logged, and leaves the cache
					// unchanged.
					Integer plugSn = Integer.parseInt(plugId);
					ChargePlugProps cpp = plugPropsMap.get(plugSn);
					if (cpp != null) {
						// 更新插座运营状态
						cpp.setOpStatus(status);
						// 更新插座数据状态
						cpp.setStatus(convertPlugStatus(status));

						plugPropsMap.put(plugSn, cpp);
						cdp.setPlugPropsMap(plugPropsMap);
					}
				} catch (NumberFormatException e) {
					logger.error(e.getMessage(), e.fillInStackTrace());
				}
			}
		}
	}

	/**
	 * Unlike the other updates, this one reloads the whole device from the database, replacing the
	 * cached object rather than editing it.
	 */
	public void updateDeviceAssetStatus(String deviceId, String status) {
		// 更新数据库表中资产状态
		chargeDeviceDao.updateDeviceAssetStatus(deviceId, status);
		// 重新加载充电设备缓存
		put(deviceId, chargeDeviceDao.getChargeDeviceProps(deviceId));
	}

	public List<ChargeDeviceOps> getTimeoutChargeDeviceOpsList() {
		return chargeDeviceDao.getTimeoutChargeDeviceOpsList();
	}

	public void lockTimeoutChargeDeviceOpsList(List<ChargeDeviceOps> cdoList) {
		chargeDeviceDao.lockTimeoutChargeDeviceOpsList(cdoList);
	}

	/**
	 * Only this lookup goes through BillingDao; it returns the device's default billing rather
	 * than the per-user or per-card one.
	 */
	public BillingInfo getDefaultBillingInfoByDeviceId(String deviceId) {
		return billingDao.getDefaultBillingInfoByDeviceId(deviceId);
	}

	public BillingInfo getBillingInfoByDeviceId(String deviceId, String chargeUserId, String cardId) {
		return chargeDeviceDao.getBillingInfoByDeviceId(deviceId, chargeUserId, cardId);
	}

	public Integer getCountByDeviceIdAndCardId(String deviceId, String cardId) {
		return chargeDeviceDao.getCountByDeviceIdAndCardId(deviceId, cardId);
	}

	public Double getServiceRateByDeviceId(String deviceId) {
		return chargeDeviceDao.getServiceRateByDeviceId(deviceId);
	}

	public CostInfo getCostInfoByDeviceId(String deviceId) {
		return chargeDeviceDao.getCostInfoByDeviceId(deviceId);
	}

	// 插座运营状态转换为插座数据状态: "1" -> "U", "2" -> "R", 其他 -> "F"
	private String convertPlugStatus(String plugStatus) {
		String result;
		if (StringUtils.equals("1", plugStatus)) {
			result = "U";
		} else if (StringUtils.equals("2", plugStatus)) {
			result = "R";
		} else {
			result = "F";
		}
		return result;
	}

}
