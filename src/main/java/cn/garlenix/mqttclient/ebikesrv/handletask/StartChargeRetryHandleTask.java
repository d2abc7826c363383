/*
 * Retries starting a charge for records that ChargeRecordCache flags for reopening, using the same
 * scan-thread/handler-thread pattern over a shared queue. The scan thread reads and locks such
 * records, pausing 7 s only when none are found, and enqueues them with a notify. The handler
 * reads the cached values for each device and plug and builds a "start#" message. It marks the
 * entry as no longer reopening and bumps its reopen count, writes the map back, and then publishes
 * the message to the device through EBikeChargeService. init starts both threads and destroy
 * interrupts and joins them.
 */
package cn.garlenix.mqttclient.ebikesrv.handletask;

import cn.garlenix.mqttclient.ebikesrv.common.utils.CollectionUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.ChargeRecordCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeRecord;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.service.EBikeChargeService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartChargeRetryHandleTask {
    
	/** 日志 */
    private final Logger logger = LoggerFactory.getLogger(getClass());
    
	/** 充电记录队列 */
    private final ConcurrentLinkedQueue<ChargeRecord> linkedQueue = new ConcurrentLinkedQueue<>();
    
    /** 时间间隔7s */
    private static final int INTERVAL_WAIT = 7;
    
    /** 充电记录扫描 */
    private Thread startChargeRetryScanThread;

    /** 充电记录处理 */
    private Thread startChargeRetryHandleThread;
    
    /** 充电记录缓存 */
    @Resource(name = "chargeRecordCache")
    private ChargeRecordCache chargeRecordCache;
    
    /** ebike_charge模块service */
    @Resource(name = "ebikeChargeService")
    private EBikeChargeService ebikeChargeService;
    
    /**
     * Runs after the cache and service are injected. Both threads are daemons, so they never hold
     * the JVM open.
     */
    @PostConstruct
    public void init() {
        
    	if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> start init StartChargeRetryHandleTask >>>>>> ");
        }
        
        // 充电记录重试扫描任务
        startChargeRetryScanThread = new StartChargeRetryScanThread();
        startChargeRetryScanThread.setDaemon(true);
        startChargeRetryScanThread.start();

        // 充电记录重试处理任务
        startChargeRetryHandleThread = new StartChargeRetryHandleThread();
        startChargeRetryHandleThread.setDaemon(true);
        startChargeRetryHandleThread.start();
        
    	if (logger.isDebugEnabled()) {
            logger.debug(" <<<<<<< end init StartChargeRetryHandleTask <<<<<<< ");
        }
    }
    
    @PreDestroy
    public void destroy() {

        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> start destroy StartChargeRetryHandleTask >>>>>> ");
        }

        // Each loop exits only when the interrupt surfaces as InterruptedException in a sleep or
        // wait, so join waits for that point.
        if (startChargeRetryScanThread != null) {
            try {
            	// 中断后等待线程退出循环
            	startChargeRetryScanThread.interrupt();
            	startChargeRetryScanThread.join();
            } catch (InterruptedException ie) {
                logger.error(ie.getMessage(), ie.fillInStackTrace());
            }
        }
        if (startChargeRetryHandleThread != null) {
            try {
            	startChargeRetryHandleThread.interrupt();
            	startChargeRetryHandleThread.join();
            } catch (InterruptedException ie) {
                logger.error(ie.getMessage(), ie.fillInStackTrace());
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(" <<<<<<< end destroy StartChargeRetryHandleTask <<<<<<< ");
        }
    }
    
    private List<ChargeRecord> getBeReopeningChargeRecordList() {
    	
    	// Read and lock are separate cache calls, and nothing is locked when the list is null or
    	// empty.
    	List<ChargeRecord> chargeRecordList = chargeRecordCache.getBeReopeningChargeRecordList();
    	if(CollectionUtils.sizeIsNotEmptyIgnoreNull(chargeRecordList)) {
    		chargeRecordCache.lockBeReopeningChargeRecordList(chargeRecordList);
    	}
    	
    	return chargeRecordList;
    }
    
    /**
     * 充电记录重试扫描任务
     */
    private class StartChargeRetryScanThread extends Thread {
    	
        @Override
        public void run() {
            while (true) {
                try {
                    // 获取充电记录
                    List<ChargeRecord> list = getBeReopeningChargeRecordList();
                    if (CollectionUtils.sizeIsEmptyIgnoreNull(list)) {
                        // 再次扫描，时间间隔设置
                        TimeUnit.SECONDS.sleep(INTERVAL_WAIT);
                        continue;
                    }

                    // Holding the monitor is required for notifyAll, which wakes a handler waiting
                    // on an empty queue.
                    synchronized (linkedQueue) {
                        for (ChargeRecord chargeRecord : list) {
                            if (logger.isInfoEnabled()) {
                                logger.info(" start charge retry scan   : " + chargeRecord.toString());
                            }

                            // 入队列
                            linkedQueue.offer(chargeRecord);
                        }

                        // 唤醒！
                        linkedQueue.notifyAll();
                    }

                } catch (InterruptedException ie) {
                    logger.error(ie.getMessage(), ie.fillInStackTrace());
                    break;
                }
            }
        }
    }
    
    /**
     * 充电记录重试处理任务
     */
    private class StartChargeRetryHandleThread extends Thread {

        @Override
        public void run() {
            while (true) {
                try {
                    // 队列取出一个充电记录
                    ChargeRecord chargeRecord = linkedQueue.poll();
                    if (chargeRecord == null) {
                        // 队列为空时等待唤醒
                        synchronized (linkedQueue) {
                        	linkedQueue.wait(100L);
                        }
                        continue;
                    }
                    if (logger.isInfoEnabled()) {
                        logger.info(" start charge retry handle : " + chargeRecord.toString());
                    }
                    
                    // 充电记录重试
                    if(StringUtils.isNotBlank(chargeRecord.getDeviceId()) && StringUtils.isNotBlank(chargeRecord.getPlugId())) {
                    	Map<String, Object> valueMap = chargeRecordCache.getChargeRecordMap(chargeRecord.getDeviceId(), chargeRecord.getPlugId());
                    	// The map must hold remainElecCons and remainTime as Double and reopens as
                    	// Integer. A missing key fails on unboxing, which is logged below.
                    	Double remainElecCons = (Double)valueMap.get("remainElecCons");
                    	// Rounded, then capped at 999. For example, 12.4 becomes 12, and 1234.6
                    	// becomes 1235 and is then capped to 999.
                    	long remainTime = Math.round((Double)valueMap.get("remainTime"));
                    	if (remainTime > 999){
                        	remainTime = 999;
                        }
                    	// Example: plug "2", remainElecCons 0.35 and remainTime 60 give
                    	// "start#2#350#60", since the energy value is multiplied by 1000 and
                    	// rounded.
                    	String msg2Device = "start#" + chargeRecord.getPlugId() + "#"
                                + Math.round(remainElecCons * 1000) + "#" + remainTime;
                    	logger.info("=======重试任务-----------------开始充电报文========= : " + msg2Device);
                    	
                    	// The cache is updated before publishing. If publish2device throws, the
                    	// flag is already "N" and the count already incremented, and the catch
                    	// below only logs.
                    	valueMap.put("reopeningFlag", "N");
                    	valueMap.put("reopens", ((Integer)valueMap.get("reopens")+1));
                    	chargeRecordCache.updateChargeRecord(chargeRecord.getDeviceId(), chargeRecord.getPlugId(), valueMap);
                    	ebikeChargeService.publish2device(chargeRecord.getDeviceId(), msg2Device, "start");
                    }
                } catch (RuntimeException re) {
                    // A record that cannot be retried is logged and skipped; the thread goes on.
                    logger.error(re.getMessage(), re.fillInStackTrace());
                } catch (InterruptedException ie) {
                    // Only an interrupt during wait ends this loop, which is how destroy stops the
                    // thread.
                    logger.error(ie.getMessage(), ie.fillInStackTrace());
                    break;
                }
            }
        }
    }
}
