/*
 * Finds charge records that have waited too long to start and closes each one through the charge
 * service, using two daemon threads joined by a shared queue. A scan thread asks the cache for
 * timed-out records, locks them in the cache and queues them, sleeping between empty scans. A
 * handle thread drains the queue one record at a time and finishes each usable record with the
 * start-wait-timeout reason. init starts both threads and destroy stops them in scan-then-handle
 * order.
 */
package cn.garlenix.mqttclient.ebikesrv.handletask;

import cn.garlenix.mqttclient.ebikesrv.common.utils.CollectionUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.IntegerUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.cache.ChargeRecordCache;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.constant.FinishReason;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeRecord;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.service.EBikeChargeService;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartChargeTimeoutHandleTask {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Carries locked records from the scan thread to the handle thread, and doubles as the monitor
     * the two threads use to signal each other.
     */
    private final ConcurrentLinkedQueue<ChargeRecord> linkedQueue = new ConcurrentLinkedQueue<>();

    /**
     * Seconds the scan thread sleeps after a scan finds nothing; a scan that finds records loops
     * again at once.
     */
    private static final int INTERVAL_WAIT = 30;

    private Thread startChargeTimeoutScanThread;

    private Thread startChargeTimeoutHandleThread;

    @Resource(name = "chargeRecordCache")
    private ChargeRecordCache chargeRecordCache;

    @Resource(name = "ebikeChargeService")
    private EBikeChargeService ebikeChargeService;


    @PostConstruct
    public void init() {

        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> start init StartChargeTimeoutHandleTask >>>>>> ");
        }

        // Both threads are daemons, so they do not keep the JVM alive if destroy is never called.
        startChargeTimeoutScanThread = new StartChargeTimeoutScanThread();
        startChargeTimeoutScanThread.setDaemon(true);
        startChargeTimeoutScanThread.start();

        startChargeTimeoutHandleThread = new StartChargeTimeoutHandleThread();
        startChargeTimeoutHandleThread.setDaemon(true);
        startChargeTimeoutHandleThread.start();


        if (logger.isDebugEnabled()) {
            logger.debug(" <<<<<<< end init StartChargeTimeoutHandleTask <<<<<<< ");
        }

    }

    @PreDestroy
    public void destroy() {

        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> start destroy StartChargeTimeoutHandleTask >>>>>> ");
        }

        if (startChargeTimeoutScanThread != null) {
            try {
                // the worker loops only end on interruption
                startChargeTimeoutScanThread.interrupt();
                // Joining waits until the scan loop has exited, so no more records are queued once
                // this step finishes.
                startChargeTimeoutScanThread.join();
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e.fillInStackTrace());
            }
        }

        if (startChargeTimeoutHandleThread != null) {
            try {
                // The handle loop only reacts to the interrupt inside wait, so records already
                // queued may still be polled before it ends.
                startChargeTimeoutHandleThread.interrupt();
                startChargeTimeoutHandleThread.join();
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e.fillInStackTrace());
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(" <<<<<<< end destroy StartChargeTimeoutHandleTask <<<<<<< ");
        }

    }

    /**
     * Returns the cache's timed-out records, locking them in the cache first when there are any; a
     * null or empty list is returned without calling the lock.
     */
    private List<ChargeRecord> getWaitingStartTimeoutChargeRecordList() {
        List<ChargeRecord> chargeRecordList = chargeRecordCache.getWaitingStartTimeoutChargeRecordList();
        if (CollectionUtils.sizeIsNotEmptyIgnoreNull(chargeRecordList)) {
            chargeRecordCache.lockWaitingTimeoutChargeRecordList(chargeRecordList);
        }
        return chargeRecordList;
    }

    private class StartChargeTimeoutScanThread extends Thread {

        @Override
        public void run() {

            try {

                while (true) {

                    List<ChargeRecord> list = getWaitingStartTimeoutChargeRecordList();
                    // A null list counts as empty here, so a cache returning null also leads to
                    // the 30-second sleep.
                    if (CollectionUtils.sizeIsEmptyIgnoreNull(list)) {
                        TimeUnit.SECONDS.sleep(INTERVAL_WAIT);
                        continue;
                    }

                    // notifyAll must run while holding this monitor or it throws
                    // IllegalMonitorStateException; it wakes the handle thread if it is waiting on
                    // an empty queue.
                    synchronized (linkedQueue) {
                        for (ChargeRecord chargeRecord : list) {
                            if (logger.isInfoEnabled()) {
                                logger.info(" start charge timeout scan   : " + chargeRecord.toString());
                            }
                            linkedQueue.offer(chargeRecord);
                        }
                        linkedQueue.notifyAll();
                    }

                }

            } catch (InterruptedException e) {
                // An interrupt during the sleep, such as the one from destroy, ends the loop and
                // the thread.
                logger.error(e.getMessage(), e.fillInStackTrace());
            }

        }

    }

    private class StartChargeTimeoutHandleThread extends Thread {

        @Override
        public void run() {

            try {

                while (true) {

                    // poll returns null on an empty queue instead of blocking, so the empty case
                    // is handled just below.
                    final ChargeRecord chargeRecord = linkedQueue.poll();

                    if (chargeRecord == null) {
                        synchronized (linkedQueue) {
                            // The 100 ms timeout covers a record offered after poll saw an empty
                            // queue but before this wait began: its notifyAll is missed, yet the
                            // record is still picked up within 100 ms.
                            linkedQueue.wait(100);
                        }
                        continue;
                    }

                    if (logger.isInfoEnabled()) {
                        logger.info(" start charge timeout handle : " + chargeRecord.toString());
                    }

                    // Records without a device id or plug id are skipped; having been polled, they
                    // are already gone from the queue.
                    if (StringUtils.isNotBlank(chargeRecord.getDeviceId()) && StringUtils.isNotBlank(chargeRecord.getPlugId())) {
                        // Each record is finished with the start-wait-timeout reason, converted
                        // from the FinishReason constant to an int.
                        ebikeChargeService.finishChargeRecord(chargeRecord.getDeviceId(), chargeRecord.getPlugId(), chargeRecord.getChargeOpenFlag(), IntegerUtils.parseIntIgnoreIllegal(FinishReason.REASON_STARTWAITTIMEOUT));
                    }

                }

            } catch (InterruptedException e) {
                // An interrupt while waiting on the queue ends the loop and the thread.
                logger.error(e.getMessage(), e.fillInStackTrace());
            }

        }

    }


}
