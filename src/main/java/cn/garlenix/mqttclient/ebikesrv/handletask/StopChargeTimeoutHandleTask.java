/*
 * Finds charge records that have waited too long to stop and closes each one through the charge
 * service, using two daemon threads that share a queue. The scan thread pulls timed-out records
 * from the cache, locks them there and queues them, pausing between scans that find nothing. The
 * handle thread takes records off the queue one by one and finishes each usable one with the
 * stop-wait-timeout reason. init starts both threads and destroy halts the scanner before the
 * handler.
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

public class StopChargeTimeoutHandleTask {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Hands locked records from the scan thread to the handle thread and serves as the monitor
     * both threads synchronize on for wake-ups.
     */
    private final ConcurrentLinkedQueue<ChargeRecord> linkedQueue = new ConcurrentLinkedQueue<>();

    /**
     * Seconds the scan thread sleeps after an empty scan; a non-empty scan is followed by another
     * scan straight away.
     */
    private static final int INTERVAL_WAIT = 30;

    private Thread stopChargeTimeoutScanThread;

    private Thread stopChargeTimeoutHandleThread;

    @Resource(name = "chargeRecordCache")
    private ChargeRecordCache chargeRecordCache;

    @Resource(name = "ebikeChargeService")
    private EBikeChargeService ebikeChargeService;


    @PostConstruct
    public void init() {

        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> start init StopChargeTimeoutHandleTask >>>>>> ");
        }

        // As daemon threads they never hold the JVM open on their own, even if destroy is skipped.
        stopChargeTimeoutScanThread = new StopChargeTimeoutScanThread();
        stopChargeTimeoutScanThread.setDaemon(true);
        stopChargeTimeoutScanThread.start();

        stopChargeTimeoutHandleThread = new StopChargeTimeoutHandleThread();
        stopChargeTimeoutHandleThread.setDaemon(true);
        stopChargeTimeoutHandleThread.start();


        if (logger.isDebugEnabled()) {
            logger.debug(" <<<<<<< end init StopChargeTimeoutHandleTask <<<<<<< ");
        }

    }

    @PreDestroy
    public void destroy() {

        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> start destroy StopChargeTimeoutHandleTask >>>>>> ");
        }

        if (stopChargeTimeoutScanThread != null) {
            try {
                // the worker loops only end on interruption
                stopChargeTimeoutScanThread.interrupt();
                // Waiting for the scan thread to exit guarantees it queues nothing further after
                // this step.
                stopChargeTimeoutScanThread.join();
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e.fillInStackTrace());
            }
        }

        if (stopChargeTimeoutHandleThread != null) {
            try {
                // Only the wait call reacts to this interrupt, so any records still queued may be
                // polled and finished before the thread stops.
                stopChargeTimeoutHandleThread.interrupt();
                stopChargeTimeoutHandleThread.join();
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e.fillInStackTrace());
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(" <<<<<<< end destroy StopChargeTimeoutHandleTask <<<<<<< ");
        }

    }

    /**
     * Fetches the cache's stop-timeout records and locks them in the cache when the list has
     * entries; null or empty results skip the lock call.
     */
    private List<ChargeRecord> getWaitingStopTimeoutChargeRecordList() {
        List<ChargeRecord> chargeRecordList = chargeRecordCache.getWaitingStopTimeoutChargeRecordList();
        if (CollectionUtils.sizeIsNotEmptyIgnoreNull(chargeRecordList)) {
            chargeRecordCache.lockWaitingTimeoutChargeRecordList(chargeRecordList);
        }
        return chargeRecordList;
    }

    private class StopChargeTimeoutScanThread extends Thread {

        @Override
        public void run() {

            try {

                while (true) {

                    List<ChargeRecord> list = getWaitingStopTimeoutChargeRecordList();
                    // Null is treated like an empty list, so either result makes the scanner sleep
                    // for 30 seconds.
                    if (CollectionUtils.sizeIsEmptyIgnoreNull(list)) {
                        TimeUnit.SECONDS.sleep(INTERVAL_WAIT);
                        continue;
                    }

                    // Calling notifyAll requires holding the queue's monitor, otherwise
                    // IllegalMonitorStateException is thrown; it rouses the handle thread if it is
                    // waiting.
                    synchronized (linkedQueue) {
                        for (ChargeRecord chargeRecord : list) {
                            if (logger.isInfoEnabled()) {
                                logger.info(" stop charge timeout scan   : " + chargeRecord.toString());
                            }
                            linkedQueue.offer(chargeRecord);
                        }
                        linkedQueue.notifyAll();
                    }

                }

            } catch (InterruptedException e) {
                // Interruption while sleeping, for example from destroy, exits the loop and ends
                // the thread.
                logger.error(e.getMessage(), e.fillInStackTrace());
            }

        }

    }

    private class StopChargeTimeoutHandleThread extends Thread {

        @Override
        public void run() {

            try {

                while (true) {

                    // poll does not block; an empty queue yields null, handled in the branch
                    // below.
                    final ChargeRecord chargeRecord = linkedQueue.poll();

                    if (chargeRecord == null) {
                        synchronized (linkedQueue) {
                            // Bounding the wait to 100 ms means a record offered between the empty
                            // poll and this wait, whose notifyAll is missed, is still found on the
                            // next pass.
                            linkedQueue.wait(100);
                        }
                        continue;
                    }

                    if (logger.isInfoEnabled()) {
                        logger.info(" stop charge timeout handle : " + chargeRecord.toString());
                    }

                    // Records lacking a device id or plug id are skipped and, already polled, no
                    // longer sit in the queue.
                    if (StringUtils.isNotBlank(chargeRecord.getDeviceId()) && StringUtils.isNotBlank(chargeRecord.getPlugId())) {
                        // Each record is finished with the stop-wait-timeout reason, converted
                        // from the FinishReason constant to an int.
                        ebikeChargeService.finishChargeRecord(chargeRecord.getDeviceId(), chargeRecord.getPlugId(), chargeRecord.getChargeOpenFlag(), IntegerUtils.parseIntIgnoreIllegal(FinishReason.REASON_STOPWAITTIMEOUT));
                    }

                }

            } catch (InterruptedException e) {
                // Interruption while waiting on the queue exits the loop and ends the thread.
                logger.error(e.getMessage(), e.fillInStackTrace());
            }

        }

    }


}
