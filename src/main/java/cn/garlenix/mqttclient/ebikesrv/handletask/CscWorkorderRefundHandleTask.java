/*
 * Refunds charge records in the background through a producer/consumer pair of daemon threads that
 * share one queue. The scan thread reads waiting records from chargeRecordDao, locks them and
 * enqueues them, then notifies the handler thread, which takes records one at a time and runs
 * csrefundChargeRecordHandle on each. That method re-reads the record's status and the work-order
 * result, then sends up to three kinds of refund through TradeOrderService: distributor income
 * details, the service fee and the charge itself. The outcome is written back with
 * finishCsrefundChargeRecord. init starts both threads; destroy interrupts and joins them in the
 * same order.
 */
package cn.garlenix.mqttclient.ebikesrv.handletask;

import cn.garlenix.mqttclient.ebikesrv.common.utils.CollectionUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.DoubleUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.JsonConvertUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.ChargeRecordDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.ChargeRecordIncomeDetailDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeRecord;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeRecordIncomeDetailInfo;

import com.ebikepay.openservices.entity.RefundResultEnum;
import com.ebikepay.openservices.entity.TradeOrderRefundDo;
import com.ebikepay.openservices.request.TradeOrderRefundRequest;
import com.ebikepay.openservices.response.TradeOrderRefundResponse;
import com.ebikepay.openservices.service.TradeOrderService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CscWorkorderRefundHandleTask {

    /** 分销商交易系统用户类型 */
    private static final String EB_TRANSIT_USERTYPE = "ebike_transit";

    /** 分销商交易系统用户ID */
    private static final String EB_TRANSIT_USERID = "10000000";

    /** 日志 */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** 可退款的充电记录队列 */
    private final ConcurrentLinkedQueue<ChargeRecord> csrefundLinkedQueue = new ConcurrentLinkedQueue<>();

    /** 时间间隔60S */
    private static final int INTERVAL_WAIT = 60;

    /** 可退款充电记录扫描 */
    private Thread csrefundHandleChargeRecordScanThread;

    /** 可退款充电记录处理 */
    private Thread csrefundChargeRecordHandleThread;

    /** 交易系统 */
    @Resource(name = "tradeOrderService")
    private TradeOrderService tradeOrderService;

    /** 订单dao */
    @Resource(name = "chargeRecordDao")
    private ChargeRecordDao chargeRecordDao;

    /** 订单分润dao */
    @Resource(name = "chargeRecordIncomeDetailDao")
    private ChargeRecordIncomeDetailDao chargeRecordIncomeDetailDao;

    @PostConstruct
    public void init() {
        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> start init CscWorkorderRefundHandleTask >>>>>> ");
        }

        // 可退款充电记录扫描任务
        csrefundHandleChargeRecordScanThread = new CsrefundHandleChargeRecordScanThread();
        csrefundHandleChargeRecordScanThread.setDaemon(true);
        csrefundHandleChargeRecordScanThread.start();

        // 可退款充电记录处理任务
        csrefundChargeRecordHandleThread = new CsrefundChargeRecordHandleThread();
        csrefundChargeRecordHandleThread.setDaemon(true);
        csrefundChargeRecordHandleThread.start();

        if (logger.isDebugEnabled()) {
            logger.debug(" <<<<<<< end init CscWorkorderRefundHandleTask <<<<<<< ");
        }
    }

    @PreDestroy
    public void destroy() {
        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>> start destroy CscWorkorderRefundHandleTask >>>>>> ");
        }

        // interrupt only ends a loop when it lands in, or is still pending at, a sleep or wait,
        // because those throw InterruptedException and the run loops break on it. join then blocks
        // until that loop has exited.
        if (csrefundHandleChargeRecordScanThread != null) {
            try {
                // 中断后等待线程退出循环
                csrefundHandleChargeRecordScanThread.interrupt();
                csrefundHandleChargeRecordScanThread.join();
            } catch (InterruptedException ie) {
                logger.error(ie.getMessage(), ie.fillInStackTrace());
            }
        }
        if (csrefundChargeRecordHandleThread != null) {
            try {
                csrefundChargeRecordHandleThread.interrupt();
                csrefundChargeRecordHandleThread.join();
            } catch (InterruptedException ie) {
                logger.error(ie.getMessage(), ie.fillInStackTrace());
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(" <<<<<<< end destroy CscWorkorderRefundHandleTask <<<<<<< ");
        }
    }

    /**
     * 获取待退款的充电记录列表，并加锁
     * 
     * @return 待退款的充电记录列表
     */
    private List<ChargeRecord> lockTobeCsrefundChargeRecordList() throws Exception {
        // The list is read and then locked in two separate DAO calls, and the lock is skipped for
        // a null or empty list. The list is returned as is, and the scan thread treats null and
        // empty alike.
        List<ChargeRecord> crList = chargeRecordDao.getWaitingCsrefundChargeRecordList();
        if (CollectionUtils.sizeIsNotEmptyIgnoreNull(crList)) {
            // 加锁
            chargeRecordDao.lockWaitingCsrefundChargeRecordList(crList);
        }
        return crList;
    }

    /**
     * 判断是否可以退款
     * 
     * @param chargeRecord 充电记录
     * @return 是否可以退款
     */
    private boolean checkToCsrefundChargeRecord(ChargeRecord chargeRecord) {
        // Only a record whose stored refund result is still "L" is processed. Any other value,
        // including null, makes the handler return false without writing anything.
        return StringUtils.equals("L", chargeRecordDao.getCsrefundResult(chargeRecord.getChargeRecordId(), true));
    }

    /**
     * 判断工单是否处理完毕
     * 
     * @param chargeRecord 充电记录
     * @return 该充电记录的工单是否处理完毕
     */
    private boolean checkCscReturnHandleResult(ChargeRecord chargeRecord) {
        // Only "Y" counts as a finished work order. Any other value, null included, sends the
        // record down the "不予退款" branch.
        return StringUtils.equals("Y", chargeRecordDao.getCscReturnHandleResult(chargeRecord));
    }

    /**
     * 退款处理
     * 
     * @param chargeRecord 充电记录
     * @return 处理结果
     */
    private boolean csrefundChargeRecordHandle(ChargeRecord chargeRecord) throws Exception {
        // Stays false when the "L" check fails; it becomes true once a record has been written by
        // finishCsrefundChargeRecord.
        boolean result = false;
        if (logger.isDebugEnabled()) {
            logger.debug(" >>>>>>>>>> start csrefundChargeRecordHandle >>>>>>>>>> ");
            logger.debug(" ChargeRecord : " + JsonConvertUtils.convertToString(chargeRecord));
        }

        // 判断是否可以退款
        if (checkToCsrefundChargeRecord(chargeRecord)) {

            boolean needCsrefund = false;

            // 判断工单是否处理完毕
            if (checkCscReturnHandleResult(chargeRecord)) {
                needCsrefund = true;
            }

            // 订单类型
            String enterUserType = chargeRecord.getEnterUserType();
            // 订单企业ID
            String enterUserId = chargeRecord.getEnterUserId();
            // 充电金额
            Double chargeMoney = DoubleUtils.defaultIfNegValue(chargeRecord.getChargeMoney(), 0D, 0D);
            // 已退款金额
            Double totalReturnMoney = DoubleUtils.defaultIfNegValue(chargeRecord.getReturnMoney(), 0D, 0D);
            // 充电金额分润
            Double income = DoubleUtils.defaultIfNegValue(chargeRecord.getIncome(), 0D, 0D);
            // 充电服务费
            Double serviceMoney = DoubleUtils.defaultIfNegValue(chargeRecord.getServiceMoney(), 0D, 0D);
            // 不含充电服务费的充电金额
            Double incomeExService = DoubleUtils.defaultIfNegValue(chargeRecord.getIncomeExService(), 0D, 0D);
            // 退款金额
            Double csrefundMoney = 0D;
            // 充电服务费退款是否被拒绝
            boolean serviceRefundRejected = false;

            if (needCsrefund) {

                // 充电订单退款
                if (chargeMoney > totalReturnMoney) {

                    // 退款金额
                    csrefundMoney =
                        new BigDecimal(chargeMoney.doubleValue() - totalReturnMoney.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    // 累计退款金额
                    totalReturnMoney = chargeMoney;

                    // 分润订单退款
                    if (incomeExService.compareTo(0D) > 0 && StringUtils.equals(EB_TRANSIT_USERTYPE, enterUserType)
                        && StringUtils.equals(EB_TRANSIT_USERID, enterUserId)) {

                        List<ChargeRecordIncomeDetailInfo> cridInfoList =
                            chargeRecordIncomeDetailDao.getChargeRecordIncomeDetailInfoList(chargeRecord.getChargeRecordId());
                        // Each detail is refunded for its own distMoney and updated on its own, so
                        // a rejected detail neither stops the other details nor stops the
                        // service-fee and charge refunds.
                        for (ChargeRecordIncomeDetailInfo cridInfo : cridInfoList) {

                            TradeOrderRefundRequest distRefundRequest = new TradeOrderRefundRequest();
                            distRefundRequest.setOrderId(cridInfo.getDistTradeOrderId());
                            // A random UUID with its four dashes removed gives a fresh
                            // 32-character hex refund number per request.
                            distRefundRequest.setRefundNo(UUID.randomUUID().toString().replaceAll("-", "").toLowerCase());
                            distRefundRequest.setRefundMoney(cridInfo.getDistMoney());

                            TradeOrderRefundResponse distRefundResponse = tradeOrderService.refundTradeOrder(distRefundRequest);
                            if (distRefundResponse.isSuccess()) {

                                TradeOrderRefundDo distTradeOrderRefund = distRefundResponse.getTradeOrderRefund();
                                String csrefundDistRefundNo = distRefundResponse.getTradeOrderRefund().getRefundNo();

                                // The detail is first marked "S" once the call is accepted, then
                                // refined by the reported result. REFUND_SUCCESS keeps "S" and
                                // sets the success time, REFUND_FAILURE sets "F", and any other
                                // result keeps "S" with no success time.
                                cridInfo.setCsrefundResult("S");
                                cridInfo.setCsrefundMoney(distRefundRequest.getRefundMoney());
                                cridInfo.setCsrefundTime(new Date());
                                cridInfo.setCsrefundTradeOrderId(csrefundDistRefundNo);

                                if (RefundResultEnum.REFUND_SUCCESS.getResult().equals(distTradeOrderRefund.getRefundResult())) {
                                    cridInfo.setCsrefundResult("S");
                                    cridInfo.setCsrefundSuccessTime(new Date());
                                } else if (RefundResultEnum.REFUND_FAILURE.getResult().equals(distTradeOrderRefund.getRefundResult())) {
                                    cridInfo.setCsrefundResult("F");
                                }
                            } else {
                                // A rejected call still records the requested money and time, but
                                // clears the refund trade number and the success time.
                                cridInfo.setCsrefundResult("F");
                                cridInfo.setCsrefundMoney(distRefundRequest.getRefundMoney());
                                cridInfo.setCsrefundTime(new Date());
                                cridInfo.setCsrefundTradeOrderId(null);
                                cridInfo.setCsrefundSuccessTime(null);
                            }

                            // 更新订单退款详情
                            chargeRecordIncomeDetailDao.updateChargeRecordIncomeDetailInfo(cridInfo);
                        }
                    }

                    // 充电服务费订单退款
                    if (serviceMoney.compareTo(0D) > 0 && StringUtils.equals(EB_TRANSIT_USERTYPE, enterUserType)
                        && StringUtils.equals(EB_TRANSIT_USERID, enterUserId)) {

                        // 充电服务费订单退款
                        TradeOrderRefundRequest serviceRefundRequest = new TradeOrderRefundRequest();
                        serviceRefundRequest.setOrderId(chargeRecord.getServiceTradeOrderId());
                        serviceRefundRequest.setRefundNo(UUID.randomUUID().toString().replaceAll("-", "").toLowerCase());
                        serviceRefundRequest.setRefundMoney(serviceMoney);

                        // The service-fee refund number is stored only on success. The charge
                        // refund below overwrites that field when its own call succeeds. A
                        // rejected service-fee refund marks the whole refund "F" below.
                        TradeOrderRefundResponse serviceRefundResponse = tradeOrderService.refundTradeOrder(serviceRefundRequest);
                        if (serviceRefundResponse.isSuccess()) {
                            String csrefundServiceRefundNo = serviceRefundResponse.getTradeOrderRefund().getRefundNo();
                            chargeRecord.setCsrefundTradeOrderId(csrefundServiceRefundNo);
                        } else {
                            serviceRefundRejected = true;
                        }
                    }

                    // 充电金额订单退款
                    TradeOrderRefundRequest chargeRefundRequest = new TradeOrderRefundRequest();
                    chargeRefundRequest.setOrderId(chargeRecord.getChargeTradeOrderId());
                    chargeRefundRequest.setRefundNo(UUID.randomUUID().toString().replaceAll("-", "").toLowerCase());
                    // The amount sent is income, while csrefundMoney is what gets stored on the
                    // record below.
                    chargeRefundRequest.setRefundMoney(income);

                    TradeOrderRefundResponse chargeRefundResponse = tradeOrderService.refundTradeOrder(chargeRefundRequest);
                    if (chargeRefundResponse.isSuccess()) {
                        TradeOrderRefundDo csrefundRefund = chargeRefundResponse.getTradeOrderRefund();
                        String csrefundRefundNo = csrefundRefund.getRefundNo();

                        // "S" is only a starting value. The reported result then maps
                        // REFUND_NOTIFY_WAITING to "T", REFUND_SUCCESS to "S" and REFUND_FAILURE
                        // to "F", and any other result keeps "S".
                        chargeRecord.setCsrefundResult("S");
                        chargeRecord.setCsrefundMoney(csrefundMoney);
                        chargeRecord.setTotalReturnMoney(totalReturnMoney);
                        chargeRecord.setCsrefundTime(new Date());
                        chargeRecord.setCsrefundTradeOrderId(csrefundRefundNo);

                        if (RefundResultEnum.REFUND_NOTIFY_WAITING.getResult().equals(csrefundRefund.getRefundResult())) {
                            chargeRecord.setCsrefundResult("T");
                        } else if (RefundResultEnum.REFUND_SUCCESS.getResult().equals(csrefundRefund.getRefundResult())) {
                            chargeRecord.setCsrefundResult("S");
                        } else if (RefundResultEnum.REFUND_FAILURE.getResult().equals(csrefundRefund.getRefundResult())) {
                            chargeRecord.setCsrefundResult("F");
                        }
                        // This check comes after the result mapping, so a rejected service-fee
                        // refund turns even a successful charge refund into "F".
                        if (serviceRefundRejected) {
                            chargeRecord.setCsrefundResult("F");
                        }
                    } else {
                        // On rejection the totals still advance to the full charge. The refund
                        // trade number is not touched here, so it keeps the service-fee number if
                        // that call succeeded.
                        chargeRecord.setCsrefundResult("F");
                        chargeRecord.setCsrefundMoney(csrefundMoney);
                        chargeRecord.setTotalReturnMoney(totalReturnMoney);
                        chargeRecord.setCsrefundTime(new Date());
                    }
                } else {
                    // totalReturnMoney is left unchanged here. The note is appended on a new line
                    // after any existing remark, or becomes the remark when there is none.
                    chargeRecord.setCsrefundResult("F");
                    chargeRecord.setCsrefundMoney(csrefundMoney);
                    chargeRecord.setCsrefundTime(new Date());
                    chargeRecord
                        .setRemark(StringUtils.isNotBlank(chargeRecord.getRemark()) ? (chargeRecord.getRemark() + "\n已经退款") : "已经退款");
                }
            } else {
                // Work order not finished: the record is closed as "F" with a refund of 0 and a
                // "不予退款" note added the same way.
                chargeRecord.setCsrefundResult("F");
                chargeRecord.setCsrefundMoney(csrefundMoney);
                chargeRecord.setCsrefundTime(new Date());
                chargeRecord
                    .setRemark(StringUtils.isNotBlank(chargeRecord.getRemark()) ? (chargeRecord.getRemark() + "\n不予退款") : "不予退款");
            }

            // 更新订单退款信息
            chargeRecordDao.finishCsrefundChargeRecord(chargeRecord);

            result = true;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(" <<<<<<<<<<< end csrefundChargeRecordHandle <<<<<<<<<<< ");
        }
        return result;
    }

    /**
     * 可退款充电记录扫描任务
     */
    private class CsrefundHandleChargeRecordScanThread extends Thread {

        @Override
        public void run() {
            // On a DAO error the list stays null and is handled like an empty scan, so failures
            // are retried every 60 s. After a non-empty scan the loop fetches again at once,
            // without pausing.
            while (true) {
                
                try {
                    List<ChargeRecord> list = null;

                    try {
                        // 获取可退款充电记录
                        list = lockTobeCsrefundChargeRecordList();
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e.fillInStackTrace());
                    }

                    if (CollectionUtils.sizeIsEmptyIgnoreNull(list)) {
                        TimeUnit.SECONDS.sleep(INTERVAL_WAIT);
                        continue;
                    }

                    // notifyAll must be called while holding the queue's monitor. Otherwise it
                    // throws IllegalMonitorStateException.
                    synchronized (csrefundLinkedQueue) {
                        for (ChargeRecord chargeRecord : list) {
                            if (logger.isInfoEnabled()) {
                                logger.info(" csrefund charge record scan   : " + chargeRecord.toString());
                            }

                            // 入队列
                            csrefundLinkedQueue.offer(chargeRecord);
                        }

                        // 唤醒！
                        csrefundLinkedQueue.notifyAll();
                    }

                } catch (InterruptedException ie) {
                    // Only an interrupt during sleep ends this loop; it is the exit path destroy
                    // relies on.
                    logger.error(ie.getMessage(), ie.fillInStackTrace());
                    break;
                }
            }
        }
    }

    /**
     * 可退款充电记录处理任务
     */
    private class CsrefundChargeRecordHandleThread extends Thread {

        @Override
        public void run() {
            while (true) {
                try {
                    // 队列取出一条充电记录
                    ChargeRecord chargeRecord = csrefundLinkedQueue.poll();
                    if (chargeRecord == null) {
                        // 队列为空时等待唤醒
                        synchronized (csrefundLinkedQueue) {
                            csrefundLinkedQueue.wait(100L);
                        }
                        continue;
                    }
                    if (logger.isInfoEnabled()) {
                        logger.info(" csrefund charge record handle : " + chargeRecord.toString());
                    }

                    try {
                        if (csrefundChargeRecordHandle(chargeRecord)) {
                            if (logger.isInfoEnabled()) {
                                logger.info(" csrefund charge record finish : " + chargeRecord.toString());
                            }
                        }
                    } catch (Exception e) {
                        // The failed record has already been polled, so it is not handled again by
                        // this thread. The 60 s pause spaces out repeated errors, and an interrupt
                        // during it ends the loop.
                        logger.error(e.getMessage(), e.fillInStackTrace());
                        TimeUnit.SECONDS.sleep(INTERVAL_WAIT);
                    }
                } catch (InterruptedException ie) {
                    logger.error(ie.getMessage(), ie.fillInStackTrace());
                    break;
                }
            }
        }
    }
}
