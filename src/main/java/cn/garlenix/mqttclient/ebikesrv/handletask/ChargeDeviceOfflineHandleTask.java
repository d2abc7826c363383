/*
 * Reacts to charge devices that ChargeDeviceCache reports as offline past a timeout, using two
 * daemon threads that init starts and destroy stops. The scan thread queries the cache and passes
 * each non-empty batch to lockTimeoutChargeDeviceOpsList. It then offers the items to a shared
 * queue and signals through that queue's monitor. The handle thread takes items one at a time and
 * writes device status "0" with recomputed plug statuses back to the cache. Unless a type 102
 * order is open, it then keeps only the first open type 101 work order, or creates one when none
 * exists.
 */
package cn.garlenix.mqttclient.ebikesrv.handletask;

import cn.garlenix.mqttclient.ebikesrv.common.utils.CollectionUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.JsonConvertUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.MapUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.WorkOrderIdUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.ChargeDeviceCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.OpsWorkOrderCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceOps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargePlugProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.OpsWorkOrder;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChargeDeviceOfflineHandleTask {
	
	private final Logger logger = LoggerFactory.getLogger(getClass()); 
	
	/**
	 * Handoff from the scan thread to the handle thread. The same instance is the monitor for wait
	 * and notifyAll, so both synchronized blocks must lock it.
	 */
	private final ConcurrentLinkedQueue<ChargeDeviceOps> linkedQueue = new ConcurrentLinkedQueue<>();
	
	/**
	 * Seconds the scan thread sleeps after a round that finds no timed-out devices.
	 */
	private static final int INTERVAL_WAIT = 60;
	
	private Thread chargeDeviceOfflineTimeoutScanThread;
	
	private Thread chargeDeviceOfflineTimeoutHandleThread;
	
	@Resource(name = "chargeDeviceCache")
	private ChargeDeviceCache chargeDeviceCache;
	
	@Resource(name = "opsWorkOrderCache")
	private OpsWorkOrderCache opsWorkOrderCache; 
	
	/**
	 * Runs after injection, so both caches are set before either thread uses them. Because the
	 * threads are daemons, they do not keep the JVM alive if destroy is never reached.
	 */
	@PostConstruct
	public void init() {
		if (logger.isDebugEnabled()) {
			logger.debug(" >>>>>> start init ChargeDeviceOfflineHandleTask >>>>>> ");
		}
		
		chargeDeviceOfflineTimeoutScanThread = new ChargeDeviceOfflineTimeoutScanThread();
		chargeDeviceOfflineTimeoutScanThread.setDaemon(true);
		chargeDeviceOfflineTimeoutScanThread.start();
		
		chargeDeviceOfflineTimeoutHandleThread = new ChargeDeviceOfflineTimeoutHandleThread();
		chargeDeviceOfflineTimeoutHandleThread.setDaemon(true);
		chargeDeviceOfflineTimeoutHandleThread.start();

		if (logger.isDebugEnabled()) {
			logger.debug(" <<<<<<< end init ChargeDeviceOfflineHandleTask <<<<<<< ");
		}
	}
	
	/**
	 * Interrupts and then joins each thread in turn, so this returns only after both loops have
	 * exited. If the wait on the first join is interrupted, that is logged and the second thread
	 * is still stopped.
	 */
	@PreDestroy
	public void destroy() {
		if (logger.isDebugEnabled()) {
			logger.debug(" >>>>>> start destroy ChargeDeviceOfflineHandleTask >>>>>> ");
		}
		
		if (chargeDeviceOfflineTimeoutScanThread != null) {
			try {
				// the worker loops only end on interruption
				chargeDeviceOfflineTimeoutScanThread.interrupt();
				chargeDeviceOfflineTimeoutScanThread.join();
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e.fillInStackTrace());
			}
		}
		
		if (chargeDeviceOfflineTimeoutHandleThread != null) {
			try {
				chargeDeviceOfflineTimeoutHandleThread.interrupt();
				chargeDeviceOfflineTimeoutHandleThread.join();
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e.fillInStackTrace());
			}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug(" <<<<<<< end destroy ChargeDeviceOfflineHandleTask <<<<<<< ");
		}
	}
	
	/**
	 * The lock call is made only for a non-empty batch; a null or empty result is returned as it
	 * came from the cache.
	 */
	private List<ChargeDeviceOps> getTimeoutChargeDeviceOpsList() {
		List<ChargeDeviceOps> cdoList = chargeDeviceCache.getTimeoutChargeDeviceOpsList();
		if (CollectionUtils.sizeIsNotEmptyIgnoreNull(cdoList)) {
			chargeDeviceCache.lockTimeoutChargeDeviceOpsList(cdoList);
		}
		return cdoList;
	}
	
	
	private class ChargeDeviceOfflineTimeoutScanThread extends Thread {
		public void run() {
			try {
				while (true) {
					List<ChargeDeviceOps> list = getTimeoutChargeDeviceOpsList();
					// Sleeps only after an empty round, so a non-empty batch is followed at once
					// by another cache query.
					if (CollectionUtils.sizeIsEmptyIgnoreNull(list)) {
						TimeUnit.SECONDS.sleep(INTERVAL_WAIT);
					} else {
						// The whole batch is offered before notifyAll, so a woken handler finds
						// every item already queued.
						synchronized (linkedQueue) {
							for (ChargeDeviceOps chargeDeviceOps : list) {
								if (logger.isInfoEnabled()) {
									logger.info(" charge device offline timeout scan   : " + JsonConvertUtils.convertToString(chargeDeviceOps));
								}
								linkedQueue.offer(chargeDeviceOps);
							}
							linkedQueue.notifyAll();
						}
					}
				}
			} catch (InterruptedException ie) {
				// Only the sleep throws this. An interrupt that arrives during a non-empty round
				// takes effect at the next sleep.
				logger.error(ie.getMessage(), ie.fillInStackTrace());
				return;
			}
		}
	}
	
	private class ChargeDeviceOfflineTimeoutHandleThread extends Thread {
		public void run() {
			try {
				while (true) {
					// poll never blocks. On an empty queue the thread waits at most 100 ms, so an
					// item offered just before the wait starts is still picked up after the
					// timeout.
					ChargeDeviceOps chargeDeviceOps = linkedQueue.poll();
					if (chargeDeviceOps == null) {
						synchronized (linkedQueue) {
							linkedQueue.wait(100);
						}
					} else {
						if (logger.isInfoEnabled()) {
							logger.info(" charge device offline timeout handle : " + JsonConvertUtils.convertToString(chargeDeviceOps));
						}
						
						// Items without a device id, or with a null or non-positive plug count,
						// get no status update and no work order check.
						if (StringUtils.isNotBlank(chargeDeviceOps.getDeviceId())
								&& chargeDeviceOps.getPlugCount() != null && chargeDeviceOps.getPlugCount() > 0) {
							// every plug defaults to "9" unless its cached status is "1", "2" or "8"
							String[] plugStatus = new String[chargeDeviceOps.getPlugCount()];
							Arrays.fill(plugStatus, "9");
							
							// Example: plug count 3 with cached opStatus 1 = "2", 2 = "5", 3 blank
							// gives ["2", "9", "9"]. Without cached props or with an empty plug
							// map, all three stay "9".
							ChargeDeviceProps cdp = chargeDeviceCache.get(chargeDeviceOps.getDeviceId());
							if (cdp != null && MapUtils.isNotEmpty(cdp.getPlugPropsMap())) {
								// Map keys are 1-based plug numbers, so plugStatus[0] comes from
								// key 1. Plugs beyond the device's plug count are left out.
								for (int i = 0; i < plugStatus.length; i++) {
									ChargePlugProps cpp = cdp.getPlugPropsMap().get(i + 1);
									
									if (cpp != null && StringUtils.isNotBlank(cpp.getOpStatus())) {
										if (StringUtils.equals("1", cpp.getOpStatus())) {
											plugStatus[i] = "1";
										} else if (StringUtils.equals("2", cpp.getOpStatus())) {
											plugStatus[i] = "2";
										} else if (StringUtils.equals("8", cpp.getOpStatus())) {
											plugStatus[i] = "8";
										}
									}
								}
							}
							
							// The plug array always has exactly plugCount entries, whatever the
							// cached map holds.
							chargeDeviceCache.updateOpStatus(chargeDeviceOps.getDeviceId(), "0", plugStatus);
							
							// Work orders are looked up for plug "0" with the fixed last argument
							// "N", keyed by deviceId.
							Integer plugSn = 0;
							List<OpsWorkOrder> opsWorkOrderList102 =
									opsWorkOrderCache.getOpsWorkOrderList(chargeDeviceOps.getDeviceId(), String.valueOf(plugSn), "102", "N");
							
							// Any open type 102 order ends handling for this device; only
							// otherwise are type 101 orders checked.
							if (CollectionUtils.sizeIsEmptyIgnoreNull(opsWorkOrderList102)) {
								List<OpsWorkOrder> opsWorkOrderList101 =
										opsWorkOrderCache.getOpsWorkOrderList(chargeDeviceOps.getDeviceId(), String.valueOf(plugSn), "101", "N");
								
								if (CollectionUtils.sizeIsNotEmptyIgnoreNull(opsWorkOrderList101)) {
									// keep the first open order, recover the duplicates
									int index = 1;
									// With three open orders, index runs 1, 2, 3, so the second
									// and third get the current time and "Y" and go to
									// recoveryOpsWorkOrder; a single order is left untouched.
									for (OpsWorkOrder opsWorkOrder : opsWorkOrderList101) {
										if (index > 1) {
											opsWorkOrder.setRecoveryTime(new Date());
											opsWorkOrder.setIsRecovery("Y");
											opsWorkOrderCache.recoveryOpsWorkOrder(opsWorkOrder);
										}
										index++;
									}
								} else {
									// The ID is built from chargedeviceNo and the object id comes
									// from chargedeviceId, both separate from the deviceId used in
									// the lookups.
									OpsWorkOrder opsWorkOrder = new OpsWorkOrder();
									opsWorkOrder.setOpsworkorderId(
											WorkOrderIdUtils.getNewOpsWorkOrderId(chargeDeviceOps.getChargedeviceNo(), "101"));
									opsWorkOrder.setOpsworkorderType("101");
									opsWorkOrder.setOpsworkorderStatus("10");
									opsWorkOrder.setOpsObjectType("EBikeChargeDevice");
									opsWorkOrder.setOpsObjectId(chargeDeviceOps.getChargedeviceId());
									opsWorkOrder.setOpsworkorderDesc("设备离线");
									
									opsWorkOrderCache.createOpsWorkOrder(opsWorkOrder);
								}
							}
						}
					}
				}
			} catch (InterruptedException ie) {
				// Only the timed wait throws this. An interrupt during processing takes effect at
				// the next wait, which comes only once the queue is empty, so queued items are
				// handled first.
				logger.error(ie.getMessage(), ie.fillInStackTrace());
				return;
			}
		}
	}
}
