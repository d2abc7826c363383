/*
 * Settles finished e-bike charge records, then refunds what is owed, collects the platform service
 * fee and splits the income, all through a payment trade-order service. init starts four daemon
 * threads that form two pipelines. In each pipeline a scan thread locks a batch through the DAO
 * and offers it to a ConcurrentLinkedQueue, and a handler thread polls that queue and waits on its
 * monitor while it is empty. When a record is settled, the closing handler locks it for return
 * itself and pushes it onto the return queue, so the refund can follow without waiting for the
 * next return scan. Each handler rereads a flag from the DAO and skips the record unless the flag
 * reads "L".
 */
package cn.garlenix.mqttclient.ebikesrv.handletask;

import cn.garlenix.mqttclient.ebikesrv.common.utils.CollectionUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.DoubleUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.IntegerUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.JsonConvertUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.ObjectUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.constant.ChargeOpenFlag;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.constant.FinishReason;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.constant.TemplateReturnDesc;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.ChargeRecordDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.ChargeRecordIncomeDetailDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.CsshDistschemeDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeRecord;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeRecordIncomeDetailInfo;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.CsshDistSchemeInfo;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.SchemeDetail;
import cn.garlenix.mqttclient.ebikesrv.syncevent.publisher.ChargeOrderEventPublisher;

import com.ebikepay.openservices.entity.OrderTypeEnum;
import com.ebikepay.openservices.entity.PayResultEnum;
import com.ebikepay.openservices.entity.PayTypeEnum;
import com.ebikepay.openservices.entity.RefundResultEnum;
import com.ebikepay.openservices.entity.ResponseResultEnum;
import com.ebikepay.openservices.entity.TradeOrderDo;
import com.ebikepay.openservices.entity.TradeOrderRefundDo;
import com.ebikepay.openservices.request.TradeOrderCreateRequest;
import com.ebikepay.openservices.request.TradeOrderPayRequest;
import com.ebikepay.openservices.request.TradeOrderRefundRequest;
import com.ebikepay.openservices.response.TradeOrderCreateResponse;
import com.ebikepay.openservices.response.TradeOrderPayResponse;
import com.ebikepay.openservices.response.TradeOrderRefundResponse;
import com.ebikepay.openservices.service.TradeOrderService;

import java.math.BigDecimal;
import java.util.ArrayList;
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

/**
 * 充电结算处理任务
 *
 */
public class ChargeRecordClosingHandleTask {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	///////////////////////////////////////////////////////
	// 全额退款判断阈值1：小于10分钟的时长
	private static final long CHARGDURTIME_THRVAL1 = (10 * 60 * 1000);
	
	// 全额退款判断阈值2：小于30分钟的时长
	private static final long CHARGDURTIME_THRVAL2 = (30 * 60 * 1000);
	
	///////////////////////////////////////////////////////
	private static final String EB_TRANSIT_USERTYPE = "ebike_transit";
	
	/**
	 * Together with EB_TRANSIT_USERTYPE this identifies the transit account. Service-fee
	 * collection and income distribution run only when the record's enter user type and id match
	 * both values. This account is the counterparty of every service-fee and distribution order
	 * created here.
	 */
	private static final String EB_TRANSIT_USERID = "10000000";
	
	/**
	 * User type of the account that receives the service-fee order; the same string is also used
	 * as that order's business module.
	 */
	private static final String EB_SERVICE_USERTYPE = "ebike_service";
	
	private static final String EB_SERVICE_USERID = "10000000";
	
	///////////////////////////////////////////////////////
	private static final int INTERVAL_WAIT = 1;
	
	///////////////////////////////////////////////////////
	private final ConcurrentLinkedQueue<ChargeRecord> closingLinkedQueue = new ConcurrentLinkedQueue<ChargeRecord>();
	
	/**
	 * Two producers feed this queue: the return scan thread and the closing handler after a
	 * settlement. The queue is thread-safe on its own, so its monitor is used only for wait and
	 * notify with the return handler.
	 */
	private final ConcurrentLinkedQueue<ChargeRecord> returnLinkedQueue = new ConcurrentLinkedQueue<ChargeRecord>();
	
	/**
	 * Handles kept so destroy can interrupt and join each thread; they stay null until init has
	 * run.
	 */
	private Thread closingHandleChargeRecordScanThread;
	
	private Thread closingChargeRecordHandleThread;
	
	private Thread returnHandleChargeRecordScanThread;
	
	private Thread returnChargeRecordHandleThread;
	
	///////////////////////////////////////////////////////
	@Resource(name = "tradeOrderService")
	private TradeOrderService tradeOrderService;
	
	/**
	 * Supplies the not-settled and not-refunded batches, the lock calls, the closing and return
	 * flag rereads and the final record writes.
	 */
	@Resource(name = "chargeRecordDao")
	private ChargeRecordDao chargeRecordDao;
	
	/**
	 * Stores the per-record income distribution rows in one batch call at the end of a refund.
	 */
	@Resource(name = "chargeRecordIncomeDetailDao")
	private ChargeRecordIncomeDetailDao chargeRecordIncomeDetailDao;
	
	/**
	 * Looks up the stakeholder distribution entries for a charge station; they are read once per
	 * refunded record.
	 */
	@Resource(name = "csshDistschemeDao")
	private CsshDistschemeDao csshDistschemeDao;
	
	/**
	 * Receives a "return" event only after a record has been written with returnFlag "Y".
	 */
	@Resource(name = "chargeOrderEventPublisher")
	private ChargeOrderEventPublisher chargeOrderEventPublisher;
	
	//======================================================================
	
	@PostConstruct
	public void init() {
		
		if( logger.isDebugEnabled() ) {
			
			logger.debug( " >>>>>> start init ChargeRecordClosingHandleTask >>>>>> " );
			
		}
		
		// Each thread is a daemon, so a worker that is still blocked cannot keep the JVM alive. In
		// each pipeline the scan thread and the handler thread run independently and interact only
		// through the shared queue and its monitor.
		closingHandleChargeRecordScanThread = new ClosingHandleChargeRecordScanThread();
		closingHandleChargeRecordScanThread.setDaemon( true );
		closingHandleChargeRecordScanThread.start();
		
		closingChargeRecordHandleThread = new ClosingChargeRecordHandleThread();
		closingChargeRecordHandleThread.setDaemon( true );
		closingChargeRecordHandleThread.start();
		
		returnHandleChargeRecordScanThread = new ReturnHandleChargeRecordScanThread();
		returnHandleChargeRecordScanThread.setDaemon( true );
		returnHandleChargeRecordScanThread.start();
		
		returnChargeRecordHandleThread = new ReturnChargeRecordHandleThread();
		returnChargeRecordHandleThread.setDaemon( true );
		returnChargeRecordHandleThread.start();
		
		if( logger.isDebugEnabled() ) {
			
			logger.debug( " <<<<<<< end init ChargeRecordClosingHandleTask <<<<<<< " );
			
		}
		
	}
	
	/**
	 * Runs at container shutdown. interrupt makes a worker's next sleep or wait throw
	 * InterruptedException, which is caught outside its while loop and ends the thread. join then
	 * blocks until that thread has exited, so the four threads stop one after another in the order
	 * they were started.
	 */
	@PreDestroy
	public void destroy() {
		
		if( logger.isDebugEnabled() ) {
			
			logger.debug( " >>>>>> start destroy ChargeRecordClosingHandleTask >>>>>> " );
			
		}
		
		if( closingHandleChargeRecordScanThread != null ) {
			
			try {
				
				closingHandleChargeRecordScanThread.interrupt();
				closingHandleChargeRecordScanThread.join();
				
			}catch( InterruptedException _ie ) {
				
				logger.error( _ie.getMessage(), _ie.fillInStackTrace() );
				
			}
			
		}
		
		if( closingChargeRecordHandleThread != null ) {
			
			try {
				
				closingChargeRecordHandleThread.interrupt();
				closingChargeRecordHandleThread.join();
				
			}catch( InterruptedException _ie ) {
				
				logger.error( _ie.getMessage(), _ie.fillInStackTrace() );
				
			}
			
		}
		
		if( returnHandleChargeRecordScanThread != null ) {
			
			try {
				
				returnHandleChargeRecordScanThread.interrupt();
				returnHandleChargeRecordScanThread.join();
				
			}catch( InterruptedException _ie ) {
				
				logger.error( _ie.getMessage(), _ie.fillInStackTrace() );
				
			}
			
		}
		
		if( returnChargeRecordHandleThread != null ) {
			
			try {
				
				returnChargeRecordHandleThread.interrupt();
				returnChargeRecordHandleThread.join();
				
			}catch( InterruptedException _ie ) {
				
				logger.error( _ie.getMessage(), _ie.fillInStackTrace() );
				
			}
			
		}
		
		if( logger.isDebugEnabled() ) {
			
			logger.debug( " <<<<<<< end destroy ChargeRecordClosingHandleTask <<<<<<< " );
			
		}
		
	}
	
	//======================================================================
	
	private List<ChargeRecord> lockTobeClosingChargeRecordList() throws Exception {
		
		if( logger.isDebugEnabled() ) {
			
			logger.debug( " >>>>>>>>>> start lockTobeClosingChargeRecordList >>>>>>>>>> " );
			
		}
		
		// The batch is locked only when it is non-empty. A null or empty result is returned as it
		// is, and the scan thread treats both cases as nothing to do.
		List<ChargeRecord> crList = chargeRecordDao.getNotClosingChargeRecordList();
		
		if( logger.isDebugEnabled() ) {
			
			logger.debug( " crList size : " + ( (crList != null) ? crList.size() : 0 ) );
			logger.debug( " crList      : " + JsonConvertUtils.convertToString( crList ) );
			
		}
		
		if( CollectionUtils.sizeIsNotEmptyIgnoreNull( crList ) ) {
			
			chargeRecordDao.lockNotClosingChargeRecordList( crList );
			
		}
		
		return crList;
		
	}
	
	/**
	 * Same fetch-then-lock pattern as the closing batch, but it uses the DAO's not-returned query
	 * and return lock.
	 */
	private List<ChargeRecord> lockTobeReturnChargeRecordList() throws Exception {
		
		List<ChargeRecord> crList = chargeRecordDao.getNotReturnChargeRecordList();
		
		if( CollectionUtils.sizeIsNotEmptyIgnoreNull( crList ) ) {
			
			chargeRecordDao.lockNotReturnChargeRecordList( crList );
			
		}
		
		return crList;
		
	}
	
	/**
	 * Decides whether the whole charge money goes back. A record whose open flag is not
	 * FLAG_SUCCESS always qualifies. For an opened record: plug pulled out qualifies when both
	 * times are set, max power (null counts as 0) is at most 0.005 and the run lasted under 10
	 * minutes. Over-power or lost power qualifies outright for scheme type 03, and for other types
	 * when the run lasted under 10 minutes, with no power test. Surplus-zero uses the power test
	 * with a 30-minute limit. Other reasons never qualify, and a null record returns false.
	 */
	private boolean isFullReturn( ChargeRecord chargeRecord ) {
		
		boolean isFullReturn = false;
		
		if( ObjectUtils.isNotNull( chargeRecord ) ) {
			
			String finishReason = chargeRecord.getFinishReason();
			
			if( chargeRecord.getChargeOpenFlag().intValue()==ChargeOpenFlag.FLAG_SUCCESS ) {
				
				Date chargeOpenTime = chargeRecord.getChargeOpenTime();
				Date chargeFinishTime = chargeRecord.getChargeFinishTime();
				Double maxPower = chargeRecord.getMaxPower();
				
				// Example: a finish time minus open time of 480000 ms is below
				// CHARGDURTIME_THRVAL1 (600000 ms). With maxPower 0.003 the record qualifies; with
				// maxPower 0.01 it does not.
				if( StringUtils.equals( FinishReason.REASON_PLUGPULLOUT, finishReason ) ) {
					
					// 最大功率极低视为未即时插入充电器
					// 充电时长小于10分钟
					
					if( 
							(
									( chargeOpenTime != null )
									&&
									( chargeFinishTime != null )
									&&
									( DoubleUtils.defaultIfNull( maxPower,
											0D ).compareTo( 0.005 )<=0 )
									&&
									( ( chargeFinishTime.getTime() - chargeOpenTime.getTime() ) < CHARGDURTIME_THRVAL1 )
							)
					) {
						
						isFullReturn = true;
						
					}
					
				}else if( StringUtils.equals( FinishReason.REASON_PLUGOVERPOWER, finishReason )
						||
						StringUtils.equals( FinishReason.REASON_PLUGLOSEPOWER, finishReason ) ) {
					
					// 充电超功率 或者 端子失电
					// 计费方案类型为按充电量
					
					if( StringUtils.equals( chargeRecord.getSchemeType(), "03" ) ) {
						
						isFullReturn = true;
						
					// 计费方案类型为非按充电量
					// 充电时长小于10分钟
					
					}else {
						
						if( 
								(
										( chargeOpenTime != null )
										&&
										( chargeFinishTime != null )
										&&
										( ( chargeFinishTime.getTime() - chargeOpenTime.getTime() ) < CHARGDURTIME_THRVAL1 )
								)
						) {
							
							isFullReturn = true;
							
						}
						
					}
					
				}else if( StringUtils.equals( FinishReason.REASON_SURPLUS_ZERO, finishReason ) ) {
					
					// 最大功率极低视为未即时插入充电器
					// 充电时长小于30分钟
					
					if( 
							(
									( chargeOpenTime != null )
									&&
									( chargeFinishTime != null )
									&&
									( DoubleUtils.defaultIfNull( maxPower,
											0D ).compareTo( 0.005 )<=0 )
									&&
									( ( chargeFinishTime.getTime() - chargeOpenTime.getTime() ) < CHARGDURTIME_THRVAL2 )
							)
					) {
							
						isFullReturn = true;
							
					}
					
				}
				
			}else {
				
				// Charging never started, so the whole amount is refunded whatever the finish
				// reason.
				isFullReturn = true;
				
			}
			
		}
		
		return isFullReturn;
		
	}
	
	/**
	 * Returns the text that explains a full refund. Its branches repeat isFullReturn's conditions
	 * but give over-power and lost power separate texts. For an unopened record it picks the
	 * device over-power text when that is the finish reason, and the communication-failure text
	 * otherwise. When no rule matches it returns the empty string. Every caller here reaches it
	 * only after isFullReturn has returned true, so any change to one method's conditions has to
	 * be mirrored in the other.
	 */
	private String getFullReturnDesc( ChargeRecord chargeRecord ) {
		
		String returnDesc = "";
		
		if( ObjectUtils.isNotNull( chargeRecord ) ) {
			
			String finishReason = chargeRecord.getFinishReason();
			
			if( chargeRecord.getChargeOpenFlag().intValue()==ChargeOpenFlag.FLAG_SUCCESS ) {
				
				Date chargeOpenTime = chargeRecord.getChargeOpenTime();
				Date chargeFinishTime = chargeRecord.getChargeFinishTime();
				Double maxPower = chargeRecord.getMaxPower();
				
				if( StringUtils.equals( FinishReason.REASON_PLUGPULLOUT, finishReason ) ) {
					
					// 最大功率极低视为未即时插入充电器
					// 充电时长小于10分钟
					
					if( 
							(
									( chargeOpenTime != null )
									&&
									( chargeFinishTime != null )
									&&
									( DoubleUtils.defaultIfNull( maxPower,
											0D ).compareTo( 0.005 )<=0 )
									&&
									( ( chargeFinishTime.getTime() - chargeOpenTime.getTime() ) < CHARGDURTIME_THRVAL1 )
							)
					) {
						
						returnDesc = TemplateReturnDesc.RETURN_DESC_NOTINTIME;
						
					}
					
				}else if( StringUtils.equals( FinishReason.REASON_PLUGOVERPOWER, finishReason ) ) {
					
					// 充电超功率
					// 计费方案类型为按充电量
					
					if( StringUtils.equals( chargeRecord.getSchemeType(), "03" ) ) {
						
						returnDesc = TemplateReturnDesc.RETURN_DESC_OVERPOWER;
						
					// 计费方案类型为非按充电量
					// 充电时长小于10分钟
					
					}else {
						
						if( 
								(
										( chargeOpenTime != null )
										&&
										( chargeFinishTime != null )
										&&
										( ( chargeFinishTime.getTime() - chargeOpenTime.getTime() ) < CHARGDURTIME_THRVAL1 )
								)
						) {
							
							returnDesc = TemplateReturnDesc.RETURN_DESC_OVERPOWER;
							
						}
						
					}
					
				}else if( StringUtils.equals( FinishReason.REASON_PLUGLOSEPOWER, finishReason ) ) {
					
					// 端子失电
					// 计费方案类型为按充电量
					
					if( StringUtils.equals( chargeRecord.getSchemeType(), "03" ) ) {
						
						returnDesc = TemplateReturnDesc.RETURN_DESC_LOSEPOWER;
						
					// 计费方案类型为非按充电量
					// 充电时长小于10分钟
					
					}else {
						
						if( 
								(
										( chargeOpenTime != null )
										&&
										( chargeFinishTime != null )
										&&
										( ( chargeFinishTime.getTime() - chargeOpenTime.getTime() ) < CHARGDURTIME_THRVAL1 )
								)
						) {
							
							returnDesc = TemplateReturnDesc.RETURN_DESC_LOSEPOWER;
							
						}
						
					}
					
				}else if( StringUtils.equals( FinishReason.REASON_SURPLUS_ZERO, finishReason ) ) {
					
					// 最大功率极低视为未即时插入充电器
					// 充电时长小于30分钟
					
					if( 
							(
									( chargeOpenTime != null )
									&&
									( chargeFinishTime != null )
									&&
									( DoubleUtils.defaultIfNull( maxPower,
											0D ).compareTo( 0.005 )<=0 )
									&&
									( ( chargeFinishTime.getTime() - chargeOpenTime.getTime() ) < CHARGDURTIME_THRVAL2 )
							)
					) {
							
						returnDesc = TemplateReturnDesc.RETURN_DESC_NOTINTIME;
							
					}
					
				}
				
			}else {
				
				if( StringUtils.equals( finishReason, FinishReason.REASON_DEVICEOVERPOWER ) ) {
					
					returnDesc = TemplateReturnDesc.RETURN_DESC_DEVICEOVERPOWER;
					
				}else {
					
					returnDesc = TemplateReturnDesc.RETURN_DESC_COMMFAILURE;
					
				}
				
			}
			
		}
		
		return returnDesc;
		
	}
	
	//======================================================================
	
	private boolean checkToClosingChargeRecord( ChargeRecord chargeRecord ) {
		
		// Rereads the record's closing flag from the DAO by id, passing true as the second
		// argument, and settles only when the flag equals "L". For any other value the handler
		// returns false and leaves the record untouched.
		return StringUtils.equals("L", 
				chargeRecordDao.getClosingFlag( chargeRecord.getChargeRecordId(), true ) );
		
	}
	
	public static void main(String[] args) {
		BigDecimal up = new BigDecimal("0.655");
		up = up.add(new BigDecimal("0.2"));
		up = up.add(new BigDecimal("0.2"));
		System.out.println(up);
		double closingMoney = new BigDecimal(0.039).multiply(up).
				setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
		System.out.println(closingMoney);
	}
	/**
	 * Computes the settlement amount for one record and stores it with closing flag "Y" and the
	 * current time. A fully refunded record settles at 0. Otherwise the scheme type decides: 02
	 * and 05 price usage per unit, 03 takes the charge amount itself, and every other type,
	 * including null, charges usage at the selected tier price over the closing period. Exceptions
	 * propagate to the handler thread.
	 */
	private boolean closingChargeRecordHandle( ChargeRecord chargeRecord ) throws Exception {
		
		boolean result = false;
		
		if( logger.isDebugEnabled() ) {
			
			logger.debug( " >>>>>>>>>> start closingChargeRecordHandle >>>>>>>>>> " );
			logger.debug( " ChargeRecord : " + JsonConvertUtils.convertToString( chargeRecord ) );
			
		}
		
		if( checkToClosingChargeRecord( chargeRecord ) ) {
			
			// This value is only logged here; isFullReturn reads the raw open flag itself.
			Integer chargeOpenFlag = IntegerUtils.defaultIfNull(
					                          chargeRecord.getChargeOpenFlag(), 0 );
			
			if( logger.isDebugEnabled() ) {
				
				logger.debug( "chargeOpenFlag : " + chargeOpenFlag );
				
			}
			
			// 计费方案类型
			//    01-时间、02-电量、03-按充电量 04-包时价格、05-包电量、06-赠送/手工充值
			String schemeType = chargeRecord.getSchemeType();
			
			// 当前单价标志
			Integer currUnitPriceFlag = IntegerUtils.defaultIfNull(
					                              chargeRecord.getCurrUnitPriceFlag(), 1 );
			// The tier flag defaults to 1, and any value outside 1..5 falls back to 1, so the tier
			// selection below always matches one of the five prices.
			if( currUnitPriceFlag < 1 || currUnitPriceFlag > 5 ) {
				currUnitPriceFlag = 1;
			}
			// 各档单价
			Double unitPrice1 = DoubleUtils.defaultIfNegValue( 
					                        chargeRecord.getUnitPrice1(), 0D, 0D );
			Double unitPrice2 = DoubleUtils.defaultIfNegValue(
					                        chargeRecord.getUnitPrice2(), 0D, 0D );
			Double unitPrice3 = DoubleUtils.defaultIfNegValue(
					                        chargeRecord.getUnitPrice3(), 0D, 0D );
			Double unitPrice4 = DoubleUtils.defaultIfNegValue(
					                        chargeRecord.getUnitPrice4(), 0D, 0D );
			Double unitPrice5 = DoubleUtils.defaultIfNegValue(
					                        chargeRecord.getUnitPrice5(), 0D, 0D );
			
			Double chargeAmount = DoubleUtils.defaultIfNegValue(
					                        chargeRecord.getChargeAmount(), 0D, 0D );
			
			// 实际用量
			Double usageAmount = DoubleUtils.defaultIfNegValue( 
					                       chargeRecord.getUsageAmount(), 0D, 0D );
			
			// 计算结算金额（全额退费时为0）
			Double closingMoney = 0D;
			
			// A full refund keeps the settlement at 0. The return step then refunds the entire
			// charge money, because the refund is charge money minus settlement.
			if( !isFullReturn( chargeRecord ) ) {
				
				if( StringUtils.equals("02", schemeType ) ) { // 按电量
					
					if( unitPrice1.compareTo( 0D )>0 ) {
						
						//解析计费方案方案说明
						SchemeDetail sd =JsonConvertUtils.convertFromString(SchemeDetail.class,chargeRecord.getSchemeDetails());
						// The unit price starts from tier 1. When schemeDetails parses to a
						// SchemeDetail, both its service fee and its electricity loss fee are
						// added. Example: price 0.6, service fee 0.2 and loss fee 0.1 give 0.9,
						// and usage 1.5 then settles at 1.35 after HALF_UP rounding to two places.
						BigDecimal up = new BigDecimal(unitPrice1.toString());
						//判断是否存在方案说明
						if(sd!= null){
							//方案服务费及电损费
							 up = up.add(new BigDecimal( sd.getCharge_service_fee())).add(new BigDecimal(sd.getElec_loss_fee()));
						}
						closingMoney = new BigDecimal(
								usageAmount.doubleValue()).multiply( up ).
								      setScale( 2,BigDecimal.ROUND_HALF_UP ).doubleValue();
						
						if( logger.isDebugEnabled() ) {
							
							logger.debug( " usageAmount          : " + usageAmount );
							logger.debug( " unitPrice            : " + unitPrice1 );
							logger.debug( " closingMoney         : " + closingMoney );
							
						}
						
					}
					
				}else if( StringUtils.equals("03", schemeType ) ) { // 按充电量
					
					// Scheme 03 bills the recorded charge amount directly, rounded to two places;
					// usage and tier prices are ignored.
					closingMoney = new BigDecimal(
							chargeAmount.doubleValue() ).
							      setScale( 2,BigDecimal.ROUND_HALF_UP ).doubleValue();
					
				}else if( StringUtils.equals("05", schemeType ) ) { // 包电量
					
					if( unitPrice1.compareTo( 0D )>0 ) {
						
						//解析计费方案方案说明
						SchemeDetail sd =JsonConvertUtils.convertFromString(SchemeDetail.class,chargeRecord.getSchemeDetails());
						// Scheme 05 adds one service fee to tier 1: the scheme detail's fee when
						// it is present, otherwise unitPrice2. Example: unitPrice1 0.6 with no
						// detail and unitPrice2 0.4 gives 1.0, so usage 2 settles at 2.00.
						BigDecimal up = new BigDecimal(unitPrice1.toString());
						//判断是否存在方案说明
						if(sd!= null&& sd.getCharge_service_fee()!=null){
							//方案服务费
							 up = up.add(new BigDecimal( sd.getCharge_service_fee()));
						}else{
							//原始服务费
							 up = up.add(new BigDecimal(unitPrice2.toString()));
						}
						
						closingMoney = new BigDecimal(
								usageAmount.doubleValue()).multiply( up ).
							      setScale( 2,BigDecimal.ROUND_HALF_UP ).doubleValue();
						
					}
					
				}else {
					
					// 结算周期
					Integer closingPeriod = IntegerUtils.defaultIfNegValue( 
							           chargeRecord.getClosingPeriod(), 0, 0 );
					
					// 选用单价
					Double unitPrice = 0D;
					
					// Takes the price of the current tier. Because currUnitPriceFlag was clamped
					// to 1..5 above, exactly one branch matches.
					if( currUnitPriceFlag==1 ) {
						
						unitPrice = unitPrice1;
						
					}else if( currUnitPriceFlag==2 ) {
						
						unitPrice = unitPrice2;
						
					}else if( currUnitPriceFlag==3 ) {
						
						unitPrice = unitPrice3;
						
					}else if( currUnitPriceFlag==4 ) {
						
						unitPrice = unitPrice4;
						
					}else if( currUnitPriceFlag==5 ) {
						
						unitPrice = unitPrice5;
						
					}
					
					// A zero tier price leaves closingMoney at 0, which also keeps the unitPrice *
					// 60 divisor below from being zero.
					if( unitPrice.compareTo( 0D )>0 ) {
						
						if( closingPeriod.intValue()>0 ) {
							
							// 按结算周期向上取整
							int closingPeriodCount = usageAmount.intValue() / closingPeriod.intValue();
							// Usage is truncated to an int, rounded up to whole closing periods,
							// and then capped at chargeAmount. Example: usage 25 with period 10
							// gives 25 / 10 = 2 with remainder 5, so 3 periods and a closingAmount
							// of 30. With chargeAmount 28 the cap gives 28, and at price 2 the
							// money is 28 / 120 = 0.2333, rounded to 0.23.
							int mod = usageAmount.intValue() % closingPeriod.intValue();
							if( mod>0 ) closingPeriodCount++;
							Double closingAmount = closingPeriodCount * closingPeriod.intValue() * 1.0;
							closingAmount = ( closingAmount.doubleValue()<chargeAmount.doubleValue() ) ? closingAmount :
								                                                                chargeAmount;
							closingMoney = new BigDecimal( closingAmount.doubleValue() ).
									               divide( 
									            		   ( new BigDecimal( unitPrice.doubleValue() * 60.0 ) ),
									            		   2, BigDecimal.ROUND_HALF_UP ).doubleValue();
							
							if( logger.isDebugEnabled() ) {
								
								logger.debug( " mod                      : " + mod );
								logger.debug( " closingPeriodCount       : " + closingPeriodCount );
								logger.debug( " closingPeriod            : " + closingPeriod );
								logger.debug( " closingAmount            : " + closingAmount );
								
							}
							
						}else {
							
							// Without a closing period the usage is not truncated and is divided
							// directly. Example: usage 25 at price 2 gives 25 / 120 = 0.208,
							// rounded to 0.21.
							closingMoney = new BigDecimal( usageAmount.doubleValue() ).
									          divide(
									        		  ( new BigDecimal( unitPrice.doubleValue() * 60.0 ) ),
									        		  2, BigDecimal.ROUND_HALF_UP ).doubleValue();
							
						}
						
						if( logger.isDebugEnabled() ) {
							
							logger.debug( " usageAmount          : " + usageAmount );
							logger.debug( " unitPrice            : " + unitPrice );
							logger.debug( " unitPrice * 60.0D    : " + ( new BigDecimal( unitPrice.doubleValue() * 60.0 ).
									                                         doubleValue() ) );
							logger.debug( " closingMoney         : " + closingMoney );
							
						}
						
					}
					
				}
				
			}
			
			// These fields are changed only in memory until finishClosingChargeRecord writes them.
			// If that call throws, the handler thread logs the exception and no success is
			// reported.
			chargeRecord.setClosingFlag( "Y" );
			chargeRecord.setClosingMoney( closingMoney );
			chargeRecord.setClosingTime( new Date() );
			
			chargeRecordDao.finishClosingChargeRecord( chargeRecord );
			
			// A true result tells the closing handler thread to lock the record for return and
			// queue it for refunding.
			result = true;
			
		}
		
		if( logger.isDebugEnabled() ) {
			
			logger.debug( " <<<<<<<<<<< end closingChargeRecordHandle <<<<<<<<<<< " );
			
		}
		
		return result;
		
	}
	
	//======================================================================
	
	private boolean checkToReturnChargeRecord( ChargeRecord chargeRecord ) {
		
		// Same check as the closing step, but on the return flag: refund, fee collection and
		// distribution run only when the DAO reports "L".
		return StringUtils.equals("L", 
				chargeRecordDao.getReturnFlag( chargeRecord.getChargeRecordId(), true ) );
		
	}
	
	/**
	 * Refund, service fee and income distribution run in that order, and the record is written
	 * once at the end. An exception before finishReturnChargeRecord leaves the stored record as it
	 * was.
	 */
	private boolean returnChargeRecordHandle( ChargeRecord chargeRecord ) throws Exception {
		
		boolean result = false;
		
		if( logger.isDebugEnabled() ) {
			
			logger.debug( " >>>>>>>>>> start returnChargeRecordHandle >>>>>>>>>> " );
			logger.debug( " ChargeRecord         : " + JsonConvertUtils.convertToString( chargeRecord ) );
			
		}
		
		if( checkToReturnChargeRecord( chargeRecord ) ) {
			
			// 是否需要退款
			boolean needReturn = false;
			
			// 全额退费
			if( isFullReturn( chargeRecord ) ) {
				
				// A full refund is owed even when the scheme forbids refunds, because isReturn is
				// not consulted on this path.
				needReturn = true;
				
			// 结束原因不为-98且计费方案允许退费
			}else if( StringUtils.notEquals(FinishReason.REASON_STOPWAITTIMEOUT, chargeRecord.getFinishReason() ) &&
					  StringUtils.equals( "Y", chargeRecord.getIsReturn() ) ) {
				
				// When neither condition holds, the record still goes through the no-refund branch
				// and through the fee and distribution steps below.
				needReturn = true;
				
			}
			
			String enterUserType = chargeRecord.getEnterUserType();
			
			String enterUserId = chargeRecord.getEnterUserId();
			
			// 充电金额
			Double chargeMoney = DoubleUtils.defaultIfNegValue(
					                        chargeRecord.getChargeMoney(), 0D, 0D );
			
			// 结算金额
			Double closingMoney = DoubleUtils.defaultIfNegValue(
                    chargeRecord.getClosingMoney(), 0D, 0D );
			
			// 平台服务费率
			Double serviceRate = DoubleUtils.defaultIfNegValue(
                    chargeRecord.getServiceRate(), 0D, 0D );
			
			if( logger.isDebugEnabled() ) {
				
				logger.debug( "enterUserType : " + enterUserType );
				logger.debug( "enterUserId   : " + enterUserId );
				logger.debug( "chargeMoney   : " + chargeMoney );
				logger.debug( "closingMoney  : " + closingMoney );
				logger.debug( "serviceRate   : " + serviceRate );
				
			}
			
			Double returnMoney = 0D;
			
			if( needReturn ) {
				
				// The refund is charge money minus settlement, rounded to two places. Charge money
				// equal to or below the settlement sends the record to the no-refund branch.
				// Example: charge 5.00 and settlement 3.20 give a refund of 1.80.
				if( chargeMoney>closingMoney ) {
					
					returnMoney = new BigDecimal(
							chargeMoney.doubleValue() - closingMoney.doubleValue() ).
							      setScale( 2,BigDecimal.ROUND_HALF_UP ).doubleValue();
					
					// 需要进行返还
					// 设置退款发起标志(F:发起失败)
					chargeRecord.setReturnFlag( "F" );
					// The flag and description are preset to failure before the payment service is
					// called. A null response, a result other than SUCCESS or FAILURE, or a refund
					// result matching none of the three cases is therefore stored as "F" with the
					// default failure text.
					chargeRecord.setReturnMoney( returnMoney );
					
					chargeRecord.setTotalReturnMoney( returnMoney );
					
					// 设置退款日期(退款发起时间)
					chargeRecord.setReturnTime( new Date() );
					
					// 设置退款说明
					chargeRecord.setReturnDesc( "退费失败" );
					
					// 生成退费交易订单
					TradeOrderRefundRequest tradeOrderRefundRequest = new TradeOrderRefundRequest();
					
					tradeOrderRefundRequest.setOrderId( chargeRecord.getChargeTradeOrderId() );
					// A random UUID with its four hyphens removed and lower-cased gives 32 hex
					// characters. A new number is generated on every attempt.
					tradeOrderRefundRequest.setRefundNo( UUID.randomUUID().toString().
							                              replaceAll("-", "").toLowerCase() ); // 生成32位小写退款单号
					tradeOrderRefundRequest.setRefundMoney( returnMoney );
					
					// The refund is made against the charge's own trade order and covers
					// returnMoney only.
					TradeOrderRefundResponse tradeOrderRefundResponse = tradeOrderService.
							                                               refundTradeOrder( tradeOrderRefundRequest );
					
					if( tradeOrderRefundResponse !=null &&
						ResponseResultEnum.SUCCESS.getResult().equals( 
								           tradeOrderRefundResponse.getResult() ) ) {
						
						TradeOrderRefundDo tradeOrderRefund = tradeOrderRefundResponse.getTradeOrderRefund();
						
						// 退款中
						// 设置退款发起标志(W:退款中)
						if( RefundResultEnum.REFUND_NOTIFY_WAITING.getResult().equals( 
								             tradeOrderRefund.getRefundResult() ) ) {
							
							chargeRecord.setReturnFlag( "W" );
							
							// The description is the full-refund reason when isFullReturn holds,
							// and RETURN_DESC_BSISRETUR otherwise. isFullReturn is recomputed from
							// the same record in each branch.
							chargeRecord.setReturnDesc( isFullReturn( chargeRecord ) ?
									                    getFullReturnDesc( chargeRecord ) : 
									                    TemplateReturnDesc.RETURN_DESC_BSISRETUR );
							
							chargeRecord.setReturnTradeOrderId( tradeOrderRefund.getRefundNo() );
							
						// 退款成功
						// 设置退款发起标志(Y:退款成功)
						}else if( RefundResultEnum.REFUND_SUCCESS.getResult().equals( 
								  tradeOrderRefund.getRefundResult() ) ) {
							
							chargeRecord.setReturnFlag( "Y" );
							
							chargeRecord.setReturnDesc( isFullReturn( chargeRecord ) ?
									                    getFullReturnDesc( chargeRecord ) : 
									                    TemplateReturnDesc.RETURN_DESC_BSISRETUR );
							
							chargeRecord.setReturnTradeOrderId( tradeOrderRefund.getRefundNo() );
							
							// Only the immediate-success path records a success time. A waiting
							// refund (W) gets none here.
							chargeRecord.setReturnSuccessTime( new Date() );
							
						// 退款失败
						// 设置退款发起标志(F:发起失败)
						}else if( RefundResultEnum.REFUND_FAILURE.getResult().equals( 
								  tradeOrderRefund.getRefundResult() ) ) {
							
							chargeRecord.setReturnFlag( "F" );
							
							chargeRecord.setReturnDesc( isFullReturn( chargeRecord ) ?
									                    getFullReturnDesc( chargeRecord ) : 
									                    TemplateReturnDesc.RETURN_DESC_BSISRETUR );
							
							chargeRecord.setReturnTradeOrderId( tradeOrderRefund.getRefundNo() );
							
						}
						
					// 失败
					// 设置退款发起标志(F:发起失败)
					}else if( tradeOrderRefundResponse !=null &&
							  ResponseResultEnum.FAILURE.getResult().equals( 
									             tradeOrderRefundResponse.getResult() ) ) {
						
						// A FAILURE response appends the service's failure code and message, in
						// full-width brackets, to the chosen description.
						chargeRecord.setReturnFlag( "F" );
						
						chargeRecord.setReturnDesc( ( isFullReturn( chargeRecord ) ?
								                      getFullReturnDesc( chargeRecord ) : 
								                      TemplateReturnDesc.RETURN_DESC_BSISRETUR ) +
								                    "（" + tradeOrderRefundResponse.getFailureCode() +
								                    ":" + tradeOrderRefundResponse.getFailureMsg() + "）" );
						
					}
					
				}else {
					
					// 无需退款
					// 设置退款发起标志(D:无需退款)
					chargeRecord.setReturnFlag( "D" );
					// With nothing to refund, the flag becomes D and returnMoney stays 0. The
					// description separates paid charging, where the settlement reached the charge
					// money, from free charging with charge money 0.
					chargeRecord.setReturnMoney( returnMoney );
					
					// 设置退款日期(退款发起时间)
					chargeRecord.setReturnTime( new Date() );
					
					// 设置退款说明
					chargeRecord.setReturnDesc( "无需退费" + ( chargeMoney.compareTo( 0D )>0 ? 
							                                  " : 充电金额小于等于结算金额" : 
							                                  " : 免费充电" ) );
					
				}
				
			}else {
				
				// 无需退款
				// 设置退款发起标志(D:无需退款)
				chargeRecord.setReturnFlag( "D" );
				// The refund is not allowed here: flag D and money 0. The scheme-forbids-refund
				// note is added only when isReturn is exactly "N".
				chargeRecord.setReturnMoney( returnMoney );
				
				// 设置退款日期(退款发起时间)
				chargeRecord.setReturnTime( new Date() );
				
				// 设置退款说明
				chargeRecord.setReturnDesc( "无需退费" + ( StringUtils.equals("N", chargeRecord.getIsReturn() ) ?
						                                " : 计费方案为不退费" : "" ) );
				
			}
			
			Double usageElecCons = DoubleUtils.defaultIfNegValue( chargeRecord.getUsageElecCons(),
					                                              0D, 0D );
			
			Double costUnitPrice = DoubleUtils.defaultIfNegValue( chargeRecord.getCostUnitPrice(),
                    0D, 0D );
			
			// Income is the charge money less the refund, and every figure below derives from it.
			// Example: charge 5.00 and refund 1.80 give income 3.20. Usage 2 at cost price 0.6
			// gives cost 1.20 and profit 2.00. A 10 percent service rate then gives service money
			// 0.32, income after service 2.88 and profit after service 1.68.
			Double income = new BigDecimal(
					chargeMoney.doubleValue() - returnMoney.doubleValue() ).
			                 setScale( 2,BigDecimal.ROUND_HALF_UP ).doubleValue();
			
			Double cost = new BigDecimal( 
					usageElecCons.doubleValue() * costUnitPrice.doubleValue() ).
			               setScale( 2,BigDecimal.ROUND_HALF_UP ).doubleValue();
			
			Double profit = new BigDecimal(
					income.doubleValue() - cost.doubleValue() ).
					setScale( 2,BigDecimal.ROUND_HALF_UP ).doubleValue();
			
			// The service rate is a percentage capped at 100, so the fee cannot exceed the income.
			if( serviceRate.compareTo( 100D )>0 ) {
				
				serviceRate = 100D;
				
			}
			
			Double serviceMoney = new BigDecimal( 
					income.doubleValue() * serviceRate.doubleValue() / 100 ).
			                    setScale( 2,BigDecimal.ROUND_HALF_UP ).doubleValue();
			
			Double incomeExService = new BigDecimal( 
					income.doubleValue() - serviceMoney.doubleValue() ).
					                 setScale( 2,BigDecimal.ROUND_HALF_UP ).doubleValue();
			
			Double profitExService = new BigDecimal(
					profit.doubleValue() - serviceMoney.doubleValue() ).
					                 setScale( 2,BigDecimal.ROUND_HALF_UP ).doubleValue();
			
			// All six figures are set on the record whether or not the fee and distribution orders
			// below succeed.
			chargeRecord.setIncome( income );
			chargeRecord.setCost( cost );
			chargeRecord.setProfit( profit );
			
			chargeRecord.setServiceMoney( serviceMoney );
			chargeRecord.setIncomeExService( incomeExService );
			chargeRecord.setProfitExService( profitExService );
			
			// 平台服务费
			if( ( serviceMoney.compareTo( 0D )>0 ) &&
					StringUtils.equals( EB_TRANSIT_USERTYPE, enterUserType ) &&
					StringUtils.equals( EB_TRANSIT_USERID, enterUserId ) ) {
				
				// The service time is stamped before the order is created, so it is set even if
				// creation fails. A null create response or an unrecognised result leaves
				// serviceFlag unset.
				chargeRecord.setServiceTime( new Date() );
				
				// 生成服务费收取交易订单
				TradeOrderCreateRequest tradeOrderCreateRequest = new TradeOrderCreateRequest();
				
				// The service account is the order's user and the transit account its
				// counterparty. The charge record id is used as the business id.
				tradeOrderCreateRequest.setUserId( EB_SERVICE_USERID );
				tradeOrderCreateRequest.setUserType( EB_SERVICE_USERTYPE );
				tradeOrderCreateRequest.setCounterUserId( EB_TRANSIT_USERID );
				tradeOrderCreateRequest.setCounterUserType( EB_TRANSIT_USERTYPE );
				tradeOrderCreateRequest.setOrderMoney( serviceMoney );
				tradeOrderCreateRequest.setOrderType( OrderTypeEnum.TRADE.getCode() );
				tradeOrderCreateRequest.setBusinessModule( EB_SERVICE_USERTYPE );
				tradeOrderCreateRequest.setBusinessId( chargeRecord.getChargeRecordId() );
				tradeOrderCreateRequest.setOrderRemark( "电动自行车充电服务费" );
				
				TradeOrderCreateResponse tradeOrderCreateResponse = tradeOrderService.
						                                               createTradeOrder( tradeOrderCreateRequest );
				
				if( tradeOrderCreateResponse!=null &&
					ResponseResultEnum.SUCCESS.getResult().equals( tradeOrderCreateResponse.getResult() ) ) {
					
					TradeOrderDo tradeOrder = tradeOrderCreateResponse.getTradeOrder();
					
					String serviceTradeOrderId = tradeOrder.getOrderId();
					
					if( logger.isDebugEnabled() ) {
						
						logger.debug( " [ 生成服务费交易订单ID ] : " + serviceTradeOrderId );
						
					}
					
					// 支付
					TradeOrderPayRequest tradeOrderPayRequest = new TradeOrderPayRequest();
					
					// The pay request uses the amount reported by the created order and pays from
					// the inner account. Flag S needs both a SUCCESS result and PAY_SUCCESS;
					// anything else gives F, and the order id is stored in either case.
					tradeOrderPayRequest.setOrderId( serviceTradeOrderId );
					tradeOrderPayRequest.setPayMoney( tradeOrder.getOrderMoney() );
					tradeOrderPayRequest.setPayType( PayTypeEnum.INNERACCT.getCode() );
					
					TradeOrderPayResponse tradeOrderPayResponse = tradeOrderService.
							                                         payTradeOrder( tradeOrderPayRequest );
					
					if( ResponseResultEnum.SUCCESS.getResult().equals( tradeOrderPayResponse.getResult() ) &&
							PayResultEnum.PAY_SUCCESS.getResult().equals( 
									      tradeOrderPayResponse.getTradeOrderPay().getPayResult() ) ) {
						
						if( logger.isDebugEnabled() ) {
							
							logger.debug( " [ 电动自行车充电服务费收取成功 ] : " + serviceTradeOrderId );
							
						}
						
						// 服务费收取成功
						// 设置服务费收取标志(S:收取成功)
						chargeRecord.setServiceFlag( "S" );
						chargeRecord.setServiceDesc( "电动自行车充电服务费收取成功" );
						chargeRecord.setServiceTradeOrderId( serviceTradeOrderId );
						
						chargeRecord.setServiceSuccessTime( new Date() );
						
					}else {
						
						if( logger.isDebugEnabled() ) {
							
							logger.debug( " [ 电动自行车充电服务费收取失败 ] : " + serviceTradeOrderId );
							
						}
						
						// 服务费收取失败
						// 设置服务费收取标志(F:收取失败)
						chargeRecord.setServiceFlag( "F" );
						chargeRecord.setServiceDesc( "电动自行车充电服务费收取失败" );
						chargeRecord.setServiceTradeOrderId( serviceTradeOrderId );
						
					}
					
				// 服务费收取失败
				// 设置服务费收取标志(F:收取失败)
				}else if( tradeOrderCreateResponse!=null &&
						  ResponseResultEnum.FAILURE.getResult().equals( 
								     tradeOrderCreateResponse.getResult() ) ) {
					
					// Creation failed, so no order id exists; only the flag and the failure text
					// are stored.
					chargeRecord.setServiceFlag( "F" );
					chargeRecord.setServiceDesc( "电动自行车充电服务费收取失败 : " +
							                     "未知原因（" + tradeOrderCreateResponse.getFailureCode() +
							                     ":" + tradeOrderCreateResponse.getFailureMsg() + "）" );
					
				}
				
			// 无服务费
			// 设置服务费收取标志(N:无服务费)
			}else {
				
				// N covers both a zero fee and a record whose enter user is not the transit
				// account.
				chargeRecord.setServiceFlag( "N" );
				chargeRecord.setServiceDesc( "无服务费" );
				
			}
			
			// 收入分配（百分比）
			if( ( incomeExService.compareTo( 0D )>0 ) &&
				StringUtils.equals( EB_TRANSIT_USERTYPE, enterUserType ) &&
				StringUtils.equals( EB_TRANSIT_USERID, enterUserId ) ) {
				
				// Distribution splits incomeExService. Each stakeholder in the station's scheme
				// list gets its own ratio, and the operator org, taken from the record's orgNo,
				// gets whatever percentage remains.
				Double orgoprIncomeRatio = 100D;
				
				Double allocatedIncomeRatio = 0D;
				
				List<ChargeRecordIncomeDetailInfo> cridInfoList = 
						new ArrayList<ChargeRecordIncomeDetailInfo>();
				
				// The stakeholders come from the distribution scheme of the record's charge
				// station. A null or empty list sends the whole 100 percent to the operator row.
				List<CsshDistSchemeInfo> cdsInfoList = 
						csshDistschemeDao.getCsshDistSchemeInfoList(
								chargeRecord.getChargestationId() );
				
				int distIndex = 0;
				
				if( CollectionUtils.sizeIsNotEmptyIgnoreNull( cdsInfoList ) ) {
					
					for( CsshDistSchemeInfo cdsInfo : cdsInfoList ) {
						
						if( logger.isDebugEnabled() ) {
							
							logger.debug( " CsshDistSchemeInfo : " +
									      JsonConvertUtils.convertToString( cdsInfo ) );
							
						}
						
						Double distRatio = 
								DoubleUtils.defaultIfNegValue( 
										cdsInfo.getIncomeRatio(), 0D, 0D );
						
						// Ratios are capped so that their running total never passes 100. Example:
						// ratios 30 and 80 on income 2.88. The first takes 30 percent, 0.864,
						// rounded to 0.86. The second is cut to 70 percent, 2.016, rounded to
						// 2.02. Any later stakeholder gets ratio 0, and the operator row gets
						// ratio 0 and money 0.00.
						if( ( distRatio + allocatedIncomeRatio ) > 100D ) {
							
							distRatio = 100D - allocatedIncomeRatio;
							
						}
						
						Double distMoney = new BigDecimal( incomeExService.doubleValue() *
								                           distRatio.doubleValue() / 100 ).
								                           setScale( 2,BigDecimal.ROUND_HALF_UP ).
								                           doubleValue();
						
						allocatedIncomeRatio = distRatio + allocatedIncomeRatio;
						
						// distIndex numbers the rows from 1 in scheme-list order. The operator row
						// takes the next number after the last stakeholder.
						distIndex++;
						
						ChargeRecordIncomeDetailInfo cridInfo = new ChargeRecordIncomeDetailInfo();
						
						cridInfo.setChargeRecordId( chargeRecord.getChargeRecordId() );
						
						cridInfo.setDistSn( distIndex );
						
						cridInfo.setDistUserType( "platform_org" );
						
						cridInfo.setDistUserId( cdsInfo.getStakeholderOrgNo() );
						
						cridInfo.setDistRatio( distRatio );
						
						cridInfo.setDistMoney( distMoney );
						
						cridInfo.setDistTime( new Date() );
						
						// 生成收益分配（利益相关方）交易订单
						TradeOrderCreateRequest tradeOrderCreateRequest = new TradeOrderCreateRequest();
						
						tradeOrderCreateRequest.setUserId( cridInfo.getDistUserId() );
						tradeOrderCreateRequest.setUserType( cridInfo.getDistUserType() );
						tradeOrderCreateRequest.setCounterUserId( EB_TRANSIT_USERID );
						tradeOrderCreateRequest.setCounterUserType( EB_TRANSIT_USERTYPE );
						tradeOrderCreateRequest.setOrderMoney( cridInfo.getDistMoney() );
						tradeOrderCreateRequest.setOrderType( OrderTypeEnum.TRADE.getCode() );
						tradeOrderCreateRequest.setBusinessModule( "ebike_distincome" );
						
						// The business id joins the record id, the literal "_2_", the row number,
						// a colon and the org number. For example, record CR1, row 2 and org G9
						// give "CR1_2_2:G9".
						tradeOrderCreateRequest.setBusinessId( chargeRecord.getChargeRecordId() + "_2_" +
					                                          cridInfo.getDistSn() + ":" + 
					                                          cdsInfo.getStakeholderOrgNo() );
						
						tradeOrderCreateRequest.setOrderRemark( "电动自行车充电收入分配（利益相关方）" );
						
						// Each stakeholder gets its own create-and-pay round trip, and its outcome
						// is kept on its own detail row. A failed order does not stop the loop,
						// but an exception ends it before any detail row is stored.
						TradeOrderCreateResponse tradeOrderCreateResponse = tradeOrderService.
								                                               createTradeOrder( tradeOrderCreateRequest );
						
						if( tradeOrderCreateResponse!=null &&
							ResponseResultEnum.SUCCESS.getResult().equals( tradeOrderCreateResponse.getResult() ) ) {
							
							TradeOrderDo tradeOrder = tradeOrderCreateResponse.getTradeOrder();
							
							String distTradeOrderId = tradeOrder.getOrderId();
							
							if( logger.isDebugEnabled() ) {
								
								logger.debug( " [ 生成收入分配交易订单ID ] : " + distTradeOrderId );
								
							}
							
							// 支付
							TradeOrderPayRequest tradeOrderPayRequest = new TradeOrderPayRequest();
							
							tradeOrderPayRequest.setOrderId( distTradeOrderId );
							tradeOrderPayRequest.setPayMoney( tradeOrder.getOrderMoney() );
							tradeOrderPayRequest.setPayType( PayTypeEnum.INNERACCT.getCode() );
							
							TradeOrderPayResponse tradeOrderPayResponse = tradeOrderService.
					                                                         payTradeOrder( tradeOrderPayRequest );
							
							if( ResponseResultEnum.SUCCESS.getResult().equals( tradeOrderPayResponse.getResult() ) &&
									PayResultEnum.PAY_SUCCESS.getResult().equals( 
											      tradeOrderPayResponse.getTradeOrderPay().getPayResult() ) ) {
				
								if( logger.isDebugEnabled() ) {
									
									logger.debug( " [ 电动自行车充电收入分配（利益相关方）成功 ] : " + distTradeOrderId );
									
								}
								
								// 收入分配成功
								// 设置收入分配（利益相关方）标志(S:分配成功)
								cridInfo.setDistFlag( "S" );
								cridInfo.setDistDesc( "电动自行车充电收入分配（利益相关方）成功" );
								cridInfo.setDistTradeOrderId( distTradeOrderId );
								
								cridInfo.setDistSuccessTime( new Date() );
			
								
							}else {
								
								if( logger.isDebugEnabled() ) {
									
									logger.debug( " [ 电动自行车充电收入分配（利益相关方）失败 ] : " + distTradeOrderId );
									
								}
								
								// 收入分配失败
								// 设置收入分配（利益相关方）标志(F:分配失败)
								cridInfo.setDistFlag( "F" );
								cridInfo.setDistDesc( "电动自行车充电收入分配（利益相关方）失败" );
								cridInfo.setDistTradeOrderId( distTradeOrderId );
								
							}
							
						// 收入分配失败
						// 设置收入分配（利益相关方）标志(F:分配失败)
						}else if( tradeOrderCreateResponse!=null &&
								  ResponseResultEnum.FAILURE.getResult().equals( 
										     tradeOrderCreateResponse.getResult() ) ) {
					
							cridInfo.setDistFlag( "F" );
							cridInfo.setDistDesc( "电动自行车充电收入分配（利益相关方）失败 : " +
									              "原因（" + tradeOrderCreateResponse.getFailureCode() +
									              ":" + tradeOrderCreateResponse.getFailureMsg() + "）" );
							
						}
						
						// The row is collected whatever its outcome, including a null create
						// response, which leaves distFlag unset.
						cridInfoList.add( cridInfo );
						
					}
					
				}
				
				// The operator ratio is 100 minus what the stakeholders took; with no stakeholders
				// it stays 100.
				orgoprIncomeRatio = orgoprIncomeRatio - allocatedIncomeRatio;
				
				Double orgoprIncomeMoney = new BigDecimal( incomeExService.doubleValue() *
						                           orgoprIncomeRatio.doubleValue() / 100 ).
						                           setScale( 2,BigDecimal.ROUND_HALF_UP ).
						                           doubleValue();
				
				distIndex++;
				
				ChargeRecordIncomeDetailInfo orgoprCridInfo = new ChargeRecordIncomeDetailInfo();
				
				orgoprCridInfo.setChargeRecordId( chargeRecord.getChargeRecordId() );
				
				orgoprCridInfo.setDistSn( distIndex );
				
				orgoprCridInfo.setDistUserType( "platform_org" );
				
				orgoprCridInfo.setDistUserId( chargeRecord.getOrgNo() );
				
				orgoprCridInfo.setDistRatio( orgoprIncomeRatio );
				
				orgoprCridInfo.setDistMoney( orgoprIncomeMoney );
				
				orgoprCridInfo.setDistTime( new Date() );
				
				// 生成收益分配（运营方）交易订单
				TradeOrderCreateRequest tradeOrderCreateRequest = new TradeOrderCreateRequest();
				
				tradeOrderCreateRequest.setUserId( orgoprCridInfo.getDistUserId() );
				tradeOrderCreateRequest.setUserType( orgoprCridInfo.getDistUserType() );
				tradeOrderCreateRequest.setCounterUserId( EB_TRANSIT_USERID );
				tradeOrderCreateRequest.setCounterUserType( EB_TRANSIT_USERTYPE );
				tradeOrderCreateRequest.setOrderMoney( orgoprCridInfo.getDistMoney() );
				tradeOrderCreateRequest.setOrderType( OrderTypeEnum.TRADE.getCode() );
				tradeOrderCreateRequest.setBusinessModule( "ebike_distincome" );
				
				tradeOrderCreateRequest.setBusinessId( chargeRecord.getChargeRecordId() + "_2_" +
													  orgoprCridInfo.getDistSn() + ":" +
													  chargeRecord.getOrgNo() );
				
				tradeOrderCreateRequest.setOrderRemark( "电动自行车充电收入分配（运营方）" );
				
				// The operator order goes through the same create-then-pay steps as each
				// stakeholder, and its outcome is recorded the same way.
				TradeOrderCreateResponse tradeOrderCreateResponse = tradeOrderService.
						                                               createTradeOrder( tradeOrderCreateRequest );
				
				if( tradeOrderCreateResponse!=null &&
					ResponseResultEnum.SUCCESS.getResult().equals( tradeOrderCreateResponse.getResult() ) ) {
					
					TradeOrderDo tradeOrder = tradeOrderCreateResponse.getTradeOrder();
					
					String orgoprDistTradeOrderId = tradeOrder.getOrderId();
					
					if( logger.isDebugEnabled() ) {
						
						logger.debug( " [ 生成收入分配交易订单ID ] : " + orgoprDistTradeOrderId );
						
					}
					
					// 支付
					TradeOrderPayRequest tradeOrderPayRequest = new TradeOrderPayRequest();
					
					tradeOrderPayRequest.setOrderId( orgoprDistTradeOrderId );
					tradeOrderPayRequest.setPayMoney( tradeOrder.getOrderMoney() );
					tradeOrderPayRequest.setPayType( PayTypeEnum.INNERACCT.getCode() );
					
					TradeOrderPayResponse tradeOrderPayResponse = tradeOrderService.
			                                                         payTradeOrder( tradeOrderPayRequest );
					
					if( ResponseResultEnum.SUCCESS.getResult().equals( tradeOrderPayResponse.getResult() ) &&
							PayResultEnum.PAY_SUCCESS.getResult().equals( 
									      tradeOrderPayResponse.getTradeOrderPay().getPayResult() ) ) {
		
						if( logger.isDebugEnabled() ) {
							
							logger.debug( " [ 电动自行车充电收入分配（运营方）成功 ] : " + orgoprDistTradeOrderId );
							
						}
						
						// 收入分配成功
						// 设置收入分配（运营方）标志(S:分配成功)
						orgoprCridInfo.setDistFlag( "S" );
						orgoprCridInfo.setDistDesc( "电动自行车充电收入分配（运营方）成功" );
						orgoprCridInfo.setDistTradeOrderId( orgoprDistTradeOrderId );
						
						orgoprCridInfo.setDistSuccessTime( new Date() );
	
						
					}else {
						
						if( logger.isDebugEnabled() ) {
							
							logger.debug( " [ 电动自行车充电收入分配（运营方）失败 ] : " + orgoprDistTradeOrderId );
							
						}
						
						// 收入分配失败
						// 设置收入分配（运营方）标志(F:分配失败)
						orgoprCridInfo.setDistFlag( "F" );
						orgoprCridInfo.setDistDesc( "电动自行车充电收入分配（运营方）失败" );
						orgoprCridInfo.setDistTradeOrderId( orgoprDistTradeOrderId );
						
					}
					
				// 收入分配失败
				// 设置收入分配（运营方）标志(F:分配失败)
				}else if( tradeOrderCreateResponse!=null &&
						  ResponseResultEnum.FAILURE.getResult().equals( 
								     tradeOrderCreateResponse.getResult() ) ) {
			
					orgoprCridInfo.setDistFlag( "F" );
					orgoprCridInfo.setDistDesc( "电动自行车充电收入分配（运营方）失败 : " +
							                    "原因（" + tradeOrderCreateResponse.getFailureCode() +
							                    ":" + tradeOrderCreateResponse.getFailureMsg() + "）" );
					
				}
				
				cridInfoList.add( orgoprCridInfo );
				
				// All detail rows are stored in one call after every order has been attempted, and
				// before the charge record itself is written.
				chargeRecordIncomeDetailDao.createChargeRecordIncomeDetailInfoList( cridInfoList );
				
			}
			
			// Stores the refund, service-fee and profit fields in a single write after every
			// payment call has been made.
			chargeRecordDao.finishReturnChargeRecord( chargeRecord );
			
			/* 发布退费完成事件 */
			if(StringUtils.equals(chargeRecord.getReturnFlag(), "Y")) {
			// Only a confirmed refund (flag Y) raises the "return" event; W, F and D do not.
			chargeOrderEventPublisher.publishEvent( "return", chargeRecord );
			}
			
			result = true;
			
		}
		
		if( logger.isDebugEnabled() ) {
			
			logger.debug( " <<<<<<<<<<< end returnChargeRecordHandle <<<<<<<<<<< " );
			
		}
		
		return result;
		
	}
	
	//======================================================================
	
	private class ClosingHandleChargeRecordScanThread extends Thread {
		
		@Override
		public void run() {
			
			try {
				
				// Each pass fetches and locks a batch. A DAO exception is logged and treated as an
				// empty batch, so the thread sleeps INTERVAL_WAIT (1 second) and tries again. An
				// interrupt during that sleep ends the thread.
				while( true ) {
			
					List<ChargeRecord> list = null;
					
					try {
						
						list = lockTobeClosingChargeRecordList();
						
					}catch( Exception e ) {
						
						logger.error( e.getMessage(), e.fillInStackTrace() );
						
					}
					
					// 暂停设定的间隔再走查扫描（避免不必要的频繁走查）
					if( CollectionUtils.sizeIsEmptyIgnoreNull(list) ) {
						
						TimeUnit.SECONDS.sleep( INTERVAL_WAIT );
						continue;
						
					}
					
					// The monitor is held only so that notifyAll can wake a handler waiting on the
					// queue; offer itself needs no lock.
					synchronized( closingLinkedQueue ) {
						
						for( ChargeRecord chargeRecord : list ) {
							
							if( logger.isInfoEnabled() ) {
								
								logger.info( " closing charge record scan   : " +
										     chargeRecord.toString() );
								
							}
							
							closingLinkedQueue.offer( chargeRecord );
							
						}
						
						closingLinkedQueue.notifyAll();
						
					}
					
				}
				
			}catch( InterruptedException _ie ) {
			
				logger.error( _ie.getMessage(), _ie.fillInStackTrace() );
				
			}
			
		}
		
	}
	
	private class ClosingChargeRecordHandleThread extends Thread {
		
		@Override
		public void run() {
	
			try {
				
				while( true ) {
			
					// poll returns null when the queue is empty. The handler then waits at most
					// 100 ms on the queue monitor, so a notify sent before it starts waiting
					// delays it by no more than that.
					ChargeRecord chargeRecord = closingLinkedQueue.poll();
					
					// 没有充电订单数据，则线程等待100毫秒后继续
					if( chargeRecord == null ) {
						
						synchronized( closingLinkedQueue ) {
							
							closingLinkedQueue.wait( 100 );
							continue;
							
						}
						
					}
					
					if( logger.isInfoEnabled() ) {
						
						logger.info( " closing charge record handle : " +
								     chargeRecord.toString() );
						
					}
					
		    		boolean b = false;
		    		
		    		try {
					
		    			// On an exception b stays false and the thread pauses 1 second before
		    			// taking the next record. The failed record is not put back in the queue
		    			// here.
		    			b = closingChargeRecordHandle( chargeRecord );
		    			
		    		}catch( Exception e ) {
		    			
		    			logger.error( e.getMessage(), e.fillInStackTrace() );
		    			
		    			TimeUnit.SECONDS.sleep( INTERVAL_WAIT );
		    			
		    		}
		    		
		    		// A settled record goes straight to the refund pipeline. It is locked for
		    		// return through the DAO, then offered, and one waiter is notified. All of
		    		// this happens under the return queue's monitor, which notify requires.
		    		if( b ) {
		    			
		    			if( logger.isInfoEnabled() ) {
		    				
		    				logger.info( " closing charge record finish : " +
		    						     chargeRecord.toString() );
		    				
		    			}
		    			
		    			// 结算成功之后对退款订单进行锁定
			    		synchronized( returnLinkedQueue ) {
			    			
			    			List<ChargeRecord> crList = new ArrayList<ChargeRecord>();
			    			
			    			crList.add( chargeRecord );
			    			
			    			// A failed lock is logged and the record left to the return scan, so
			    			// the closing handler keeps running.
			    			try {
			    				chargeRecordDao.lockNotReturnChargeRecordList( crList );
			    			}catch( Exception e ) {
			    				logger.error( e.getMessage(), e.fillInStackTrace() );
			    				continue;
			    			}
			                
			                if( logger.isInfoEnabled() ) {
								
								logger.info( " return charge record scan   : " +
										     chargeRecord.toString() );
								
							}
			                
							returnLinkedQueue.offer( chargeRecord );
							
							// 唤醒单个线程进行处理
							returnLinkedQueue.notify();
							
			    		}
		    			
		    		}
					
				}
				
			}catch( InterruptedException _ie ) {
			
				logger.error( _ie.getMessage(), _ie.fillInStackTrace() );
				
			}
			
		}
		
	}
	
	private class ReturnHandleChargeRecordScanThread extends Thread {
		
		@Override
		public void run() {
			
			try {
				
				while( true ) {
			
					List<ChargeRecord> list = null;
					
					try {
						
						// Same loop as the closing scan, using the not-returned batch, with a 1
						// second pause when nothing was found.
						list = lockTobeReturnChargeRecordList();
						
					}catch( Exception e ) {
						
						logger.error( e.getMessage(), e.fillInStackTrace() );
						
					}
					
					// 暂停设定的间隔再走查扫描（避免不必要的频繁走查）
					if( CollectionUtils.sizeIsEmptyIgnoreNull(list) ) {
						
						TimeUnit.SECONDS.sleep( INTERVAL_WAIT );
						continue;
						
					}
					
					synchronized( returnLinkedQueue ) {
						
						for( ChargeRecord chargeRecord : list ) {
							
							if( logger.isInfoEnabled() ) {
								
								logger.info( " return charge record scan   : " +
										     chargeRecord.toString() );
								
							}
							
							returnLinkedQueue.offer( chargeRecord );
							
						}
						
						returnLinkedQueue.notifyAll();
						
					}
					
				}
				
			}catch( InterruptedException _ie ) {
			
				logger.error( _ie.getMessage(), _ie.fillInStackTrace() );
				
			}
			
		}
		
	}
	
	private class ReturnChargeRecordHandleThread extends Thread {
		
		@Override
		public void run() {
	
			try {
				
				while( true ) {
			
					// Same pattern as the closing handler, but the wait lasts up to 500 ms. This
					// thread is the only one waiting on the return queue, so notify and notifyAll
					// both wake it.
					ChargeRecord chargeRecord = returnLinkedQueue.poll();
					
					// 没有充电订单数据，则线程等待500毫秒后继续
					if( chargeRecord == null ) {
						
						synchronized( returnLinkedQueue ) {
							
							returnLinkedQueue.wait( 500 );
							continue;
							
						}
						
					}
					
					if( logger.isInfoEnabled() ) {
						
						logger.info( " return charge record handle   : " +
								     chargeRecord.toString() );
						
						logger.info( " tradeOrderService             : " +
								     tradeOrderService );
						
					}
					
					boolean b = false;
		    		
		    		try {
					
		    			// Exceptions are logged and followed by a 1 second pause. The failed
		    			// record is not requeued here, and an interrupt during that pause ends the
		    			// thread.
		    			b = returnChargeRecordHandle( chargeRecord );
		    			
		    		}catch( Exception e ) {
		    			
		    			logger.error( e.getMessage(), e.fillInStackTrace() );
		    			
		    			TimeUnit.SECONDS.sleep( INTERVAL_WAIT );
		    			
		    		}
		    		
		    		if( b ) {
		    			
		    			if( logger.isInfoEnabled() ) {
		    				
		    				logger.info( " return charge record finish : " +
		    						     chargeRecord.toString() );
		    				
		    			}
		    			
		    		}
		    		
				}
				
			}catch( InterruptedException e ) {
			
				logger.error( e.getMessage(), e.fillInStackTrace() );
				
			}
			
		}
		
	}

}
