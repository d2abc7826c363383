/*
 * Handles a card-swipe charge request from a two-plug charging device that arrives over MQTT. The
 * handler reads the card number from the '#'-separated payload, then checks the card's status and
 * its inner fund account. It works out a charge amount from the device's billing scheme and picks
 * a usable plug. On the start path it pays through a trade order drawn on the card's inner account
 * (skipped when the amount is zero), stores a charge record, and then publishes a start command to
 * the device. Card, account, billing, balance and plug rejections are answered with a "voice#<id>"
 * message instead. All lookups and writes go through the chargeRecordCache, chargeDeviceCache and
 * fitconnDebuggingCache fields inherited from the base handler.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.impl;

import cn.garlenix.mqttclient.ebikesrv.common.utils.JsonConvertUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.MapUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.ObjectUtils;
import cn.garlenix.mqttclient.ebikesrv.common.utils.StringUtils;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.dao.MqttMsgLogDao;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.BillingInfo;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.ChargeDeviceProps;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.CostInfo;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.entity.MsgHandleResponse;
import cn.garlenix.mqttclient.ebikesrv.mqttclient.handler.MqttMessageHandler;

import com.ebikepay.openservices.entity.OrderTypeEnum;
import com.ebikepay.openservices.entity.PayTypeEnum;
import com.ebikepay.openservices.request.InnerAccountLoadRequest;
import com.ebikepay.openservices.request.TradeOrderCreateRequest;
import com.ebikepay.openservices.request.TradeOrderPayRequest;
import com.ebikepay.openservices.response.InnerAccountLoadResponse;
import com.ebikepay.openservices.response.TradeOrderCreateResponse;
import com.ebikepay.openservices.response.TradeOrderPayResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class CardCharge2HandlerImpl extends MqttMessageHandlerImpl implements MqttMessageHandler {
	
	public CardCharge2HandlerImpl(MqttClient mqttClient, MqttMsgLogDao mqttMsgLogDao) {
		// Registers under the name cardCharge2, which is also the prefix of every start command
		// this handler publishes back to the device.
		super("cardCharge2", mqttClient, mqttMsgLogDao, true);
	}

	@Override
	public MsgHandleResponse handleUpMessage(ChargeDeviceProps chargeDeviceProps, MqttMessage mqttMessage) {
		if(logger.isDebugEnabled()) {
			logger.debug(" >>>>>> start handleUpMessage >>>>>> ");
		}
		
		// The result starts as a failure and stays that way when the device props are null or
		// carry a blank deviceId; in that case nothing is sent to the device.
		MsgHandleResponse res = new MsgHandleResponse();
		res.setStatus(-1);
		res.setMsg("处理上行（设备到服务器）消息失败 <<< 刷卡充电请求（一托二设备）");
		
		if(chargeDeviceProps != null && StringUtils.isNotBlank(chargeDeviceProps.getDeviceId())) {
			
			String deviceId = chargeDeviceProps.getDeviceId();
			
			// Decodes the payload with the platform default charset before splitting on '#'.
			String rcvdMsg = new String(mqttMessage.getPayload());
			// 设备->服务器：以#分隔，充电卡号为第三段
			String[] rcvdMsgArray = rcvdMsg.split("#");
			
			String cardId = null;
			// With a payload such as "cardCharge2#x#12345", the split gives three parts and cardId
			// becomes "12345". With fewer than three parts cardId stays null, and
			// handleDownMessage answers that with voice prompt 6.
			if(rcvdMsgArray.length >= 3) {
				cardId = rcvdMsgArray[2];
			}
			
			res.setStatus(0);
			res.setMsg("处理上行（设备到服务器）消息成功 <<< 刷卡充电请求（一托二设备）");
			
			// When a reply is sent, the down-message result replaces res entirely, so the success
			// set just above is overwritten by whatever handleDownMessage reports.
			if(needRespond && res.getStatus() == 0) {
				res = this.handleDownMessage(chargeDeviceProps, deviceId, cardId);
			}
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug(" <<<<<<< end handleUpMessage <<<<<<< ");
		}
		
		return res;
	}

	
	
	/**
	 * 处理下行消息
	 * @param chargeDeviceProps 设备属性对象
	 * @param deviceId          充电设备id
	 * @param cardId            充电卡号
	 * @return 处理结果
	 */
	private MsgHandleResponse handleDownMessage(ChargeDeviceProps chargeDeviceProps, String deviceId, String cardId) {
		
		if(logger.isDebugEnabled()) {
			logger.debug(" >>>>>> start handleDownMessage >>>>>> ");
			logger.debug(" chargeDeviceProps    : " + JsonConvertUtils.convertToString(chargeDeviceProps));
			logger.debug(" deviceId             : " + deviceId);
			logger.debug(" cardId               : " + cardId);
		}
		
		// Status is set to 0 only after a charge record is inserted. Every voice-prompt path, the
		// payment paths that do not reach the insert, and a failed insert all return -1.
		MsgHandleResponse res = new MsgHandleResponse();
		res.setStatus(-1);
		res.setMsg("处理下行（服务器到设备）消息失败 >>> 刷卡充电请求（一托二设备）");
		
		if(StringUtils.isNotBlank(cardId)) {
			
			//1.检查充电卡状态
			String cardStatus = chargeRecordCache.getStatusByCardId(cardId);
			
			//1.1.正常状态
			if(StringUtils.equals("1", cardStatus)) {
				
				//2.检查充电卡资金账号
				InnerAccountLoadRequest innerAccountLoadRequest = new InnerAccountLoadRequest();
				innerAccountLoadRequest.setUserId(cardId);
				// The user type "bike_card" marks the card as the account owner; the same type is
				// used for the counterparty of the trade order created below.
				innerAccountLoadRequest.setUserType("bike_card");
				// A null or unsuccessful response falls through to voice prompt 7, the same prompt
				// sent when the balance is too low.
				InnerAccountLoadResponse innerAccountLoadResponse = chargeRecordCache.loadInnerAccount(innerAccountLoadRequest);
				
				//2.1.充电卡资金账号已开通
				if(innerAccountLoadResponse != null && innerAccountLoadResponse.isSuccess()) {
					
					if(logger.isDebugEnabled()) {
						logger.debug(" InnerAccount         : " + JsonConvertUtils.convertToString(innerAccountLoadResponse.getInnerAccount()));
					}
					
					//3.1.根据充电卡号取得充电用户id
					String chargeUserId = chargeRecordCache.getChargeUserIdByCardId(cardId);
					
					//3.2.取得设备计费配置信息
					BillingInfo bi = chargeDeviceCache.getBillingInfoByDeviceId(deviceId, chargeUserId, cardId);
					
					//3.3.取得设备当前成本信息
					CostInfo ci = chargeDeviceCache.getCostInfoByDeviceId(deviceId);
					
					//3.4.取得设备服务费率
					Double serviceRate = chargeDeviceCache.getServiceRateByDeviceId(deviceId);
					
					if(logger.isDebugEnabled()) {
						logger.debug(" chargeUserId         : " + chargeUserId);
						logger.debug(" cardStatus           : " + cardStatus);
						logger.debug(" BillingInfo          : " + JsonConvertUtils.convertToString(bi));
						logger.debug(" CostInfo             : " + JsonConvertUtils.convertToString(ci));
						logger.debug(" serviceRate          : " + serviceRate);
					}
					
					// Without billing info no amount can be computed, so the device gets voice
					// prompt 6.
					if(bi != null) {
						
						String billingSchemeType = bi.getSchemeType();
						
						//4.计算充电金额
						Double chargeMoney;
						// Scheme "03" charges unitPrice1 as is. Any other scheme defaults to 1.0,
						// uses minCharge when it is positive, and falls to 0.0 only when minCharge
						// is not positive and unitPrice1 is exactly zero. For example, minCharge
						// 2.0 gives 2.0; minCharge null with unitPrice1 0.0 gives 0.0; minCharge
						// 0.0 with unitPrice1 0.5 gives 1.0.
						if(StringUtils.equals(billingSchemeType, "03")) {
							chargeMoney = bi.getUnitPrice1();
						} else {
							chargeMoney = 1.0; //默认最少1元
							if(bi.getMinCharge() != null && bi.getMinCharge().compareTo(0.0) > 0) {
								chargeMoney = bi.getMinCharge();
							} else if(bi.getUnitPrice1() != null && bi.getUnitPrice1().compareTo(0.0) == 0) {
								chargeMoney = 0.0;
							}
						}
						
						// The balance is compared to chargeMoney by unboxing both. For example, a
						// balance of 0.8 against 1.0 is rejected with voice prompt 7, while 1.0
						// against 1.0 passes.
						Double accountBalance = innerAccountLoadResponse.getInnerAccount().getAccountBalance();
						
						if(logger.isDebugEnabled()) {
							logger.debug(" [　计费类型]       : " + billingSchemeType);
							logger.debug(" [　充电金额]       : " + chargeMoney);
							logger.debug(" [充电卡余额]       : " + accountBalance);
						}
						
						//5.判断充电卡余额是否足够本次充电
						//5.1.足够
						if(accountBalance >= chargeMoney) {
							
							// Plug "01" is checked first. An empty or null record map means the
							// plug is free, and plugId is left holding whichever plug the code
							// below settles on.
							String plugId = "01";
							Map<String, Object> chargeRecordMap = chargeRecordCache.getChargeRecordMap(deviceId, plugId);
							
							if(logger.isDebugEnabled()) {
								logger.debug(" 1.1. ");
								logger.debug(" deviceId         : " + deviceId);
								logger.debug(" plugId           : " + plugId);
								logger.debug(" chargeRecordMap  : " + JsonConvertUtils.convertToString(chargeRecordMap));
							}
							
							// Under scheme "03" a busy plug 1 leads straight to checking plug 2,
							// whatever record plug 1 holds. Under other schemes, a busy plug whose
							// record is non-"03" and holds the same card gives type 2; otherwise
							// plug 2 is checked the same way. For example, plug 1 busy with
							// another card and plug 2 empty gives type 1 with plugId "02".
							int chargeType; //1-全部插头空闲 2-有相同卡充电卡号充电的插头 3-有占位充电的插头
							
							//1.进行第一个插头的检查
							//1.1.非空闲
							if(MapUtils.isNotEmpty(chargeRecordMap)) {
								//1.1.1.本次计费类型为03
								if(StringUtils.equals(billingSchemeType, "03")) {
									
									plugId = "02";
									chargeRecordMap = chargeRecordCache.getChargeRecordMap(deviceId, plugId);
									
									if(logger.isDebugEnabled()) {
										logger.debug(" 2.1. ");
										logger.debug(" deviceId         : " + deviceId);
										logger.debug(" plugId           : " + plugId);
										logger.debug(" chargeRecordMap  : " + JsonConvertUtils.convertToString(chargeRecordMap));
									}
									
									//1.1.1.1.第二个插头也非空闲
									if(MapUtils.isNotEmpty(chargeRecordMap)) {
										// Both plugs are busy, so this swipe cannot start and
										// later gets voice prompt 2.
										chargeType = 3;
									} else {
										//1.1.1.2.可以再次充电（第二个插头空闲）
										chargeType = 1;
									}
								} 
								//1.1.2.本次计费类型非03
								else {
									//1.1.2.1.记录中计费类型非03且记录中保存的卡号相同
									if(StringUtils.notEquals((String) chargeRecordMap.get("schemeType"), "03")
											&& StringUtils.equals((String) chargeRecordMap.get("card_id"), cardId)) {
										
										// The card already has a running non-"03" charge on plug
										// 1.
										chargeType = 2;
										
									} else {
										//1.1.2.2.进行第二个插头的检查
										plugId = "02";
										// The record map and plugId are overwritten here, so later
										// steps act on plug "02".
										chargeRecordMap = chargeRecordCache.getChargeRecordMap(deviceId, plugId);
										
										if(logger.isDebugEnabled()) {
											logger.debug(" 2.2. ");
											logger.debug(" deviceId         : " + deviceId);
											logger.debug(" plugId           : " + plugId);
											logger.debug(" chargeRecordMap  : " + JsonConvertUtils.convertToString(chargeRecordMap));
										}
										
										//1.1.2.2.1.非空闲
										if(MapUtils.isNotEmpty(chargeRecordMap)) {
											//1.1.2.2.1.1.记录中计费类型非03且卡号相同
											if(StringUtils.notEquals((String) chargeRecordMap.get("schemeType"), "03")
													&& StringUtils.equals((String) chargeRecordMap.get("card_id"), cardId)) {
												
												chargeType = 2;
												
											} else {
												//1.1.2.2.1.2.不能充电
												chargeType = 3;
											}
										} else {
											//1.1.2.2.2.可以充电
											chargeType = 1;
										}
									}
								}
							} 
							//1.2.空闲
							else {
								//1.2.1.可以充电
								chargeType = 1;
							}
							
							if(logger.isDebugEnabled()) {
								logger.debug(" chargeType       : " + chargeType);
								logger.debug(" deviceId         : " + deviceId);
								logger.debug(" plugId           : " + plugId);
							}
							
							// Only type 1 starts a new charge, on the plug now held in plugId.
							if(chargeType == 1) {
								if(logger.isDebugEnabled()) {
									logger.debug(" old chargeRecordMap      : " + JsonConvertUtils.convertToString(chargeRecordMap));
								}
								
								//5.2.1.检查是否维修模块
								if(fitconnDebuggingCache.checkIsDebugging(deviceId, plugId)) {
									
									/* 更新实时调试数据采集日志 */
									Map<String, Object> valueMap = new HashMap<String, Object>();
									// If the chosen plug is in debugging, its debug log is closed
									// with a finish time and the plug status is reset to "0"
									// before charging starts on it.
									valueMap.put("debugFinishTime", new Date()); //调试完成时间
									fitconnDebuggingCache.finishFitconnDebuggingLog(deviceId, plugId, valueMap);
									
									/* 更新插头状态 */
									chargeDeviceCache.updatePlugStatus(deviceId, plugId, "0");
								}
									
								// Appends the plug number as two digits to the device number. For
								// example, device number "A123" with plugId "02" gives parseInt 2,
								// formatted "02", so "A12302".
								String chargeplugNo = chargeDeviceProps.getChargedeviceNo() + String.format("%02d", Integer.parseInt(plugId));
								Date chargeTime = new Date();
								// The same record id goes into the trade order as businessId and
								// into the charge record, which ties the payment to the charge.
								String chargeRecordId = this.getNewChargeRecordId(chargeplugNo, chargeTime);
								
								// A fresh map built from the billing info replaces the plug's old
								// record. It supplies remainElecCons and remainTime for the device
								// command.
								chargeRecordMap = this.getChargeRecordMapByCard(bi, chargeMoney);
								
								if(logger.isDebugEnabled()) {
									logger.debug(" getChargeRecordMapByCard : " + JsonConvertUtils.convertToString(chargeRecordMap));
								}
								
								// A zero amount skips the trade order altogether and stores a
								// record with null payment fields.
								if(chargeMoney.compareTo(0.0) > 0) {
								
									//6.1.创建交易订单
									TradeOrderCreateRequest tradeOrderCreateRequest = new TradeOrderCreateRequest();
									// The fixed account "10000000" of type "ebike_transit" is the
									// order's owner and the card is the counterparty. The same
									// pair is stored as enterUserId/enterUserType in the record.
									tradeOrderCreateRequest.setUserId("10000000");
									tradeOrderCreateRequest.setUserType("ebike_transit");
									tradeOrderCreateRequest.setCounterUserId(cardId);
									tradeOrderCreateRequest.setCounterUserType("bike_card");
									tradeOrderCreateRequest.setOrderMoney(chargeMoney);
									tradeOrderCreateRequest.setOrderType(OrderTypeEnum.TRADE.getCode());
									tradeOrderCreateRequest.setBusinessModule("ebike-card-charge2");
									tradeOrderCreateRequest.setBusinessId(chargeRecordId);
									tradeOrderCreateRequest.setOrderRemark("充电卡[" + cardId + "]充电，充电金额：" + chargeMoney + "元");
									TradeOrderCreateResponse tradeOrderCreateResponse = chargeRecordCache.createTradeOrder(tradeOrderCreateRequest);
									
									//6.2.1.交易订单创建成功
									if(tradeOrderCreateResponse != null && tradeOrderCreateResponse.isSuccess()) {
										
										//6.2.2.支付交易订单
										TradeOrderPayRequest tradeOrderPayRequest = new TradeOrderPayRequest();
										// Pays the order just created, from the inner account, for
										// the same amount.
										tradeOrderPayRequest.setOrderId(tradeOrderCreateResponse.getTradeOrder().getOrderId());
										tradeOrderPayRequest.setPayMoney(chargeMoney);
										tradeOrderPayRequest.setPayType(PayTypeEnum.INNERACCT.getCode());
										TradeOrderPayResponse tradeOrderPayResponse = chargeRecordCache.payTradeOrder(tradeOrderPayRequest);
										
										//6.3.1.交易订单支付成功
										if(tradeOrderPayResponse != null && tradeOrderPayResponse.isSuccess()) {
											
											//6.3.2.创建充电记录
											if(chargeRecordMap != null) {
												chargeRecordMap.put("chargeRecordId", chargeRecordId);
												chargeRecordMap.put("chargeTime", chargeTime);
												// The plug props map is keyed by the integer plug
												// number, 1 or 2, taken from plugId.
												chargeRecordMap.put("chargeplugId", chargeDeviceProps.getPlugPropsMap().get(Integer.parseInt(plugId)).getChargeplugId());
												chargeRecordMap.put("chargedeviceId", chargeDeviceProps.getChargedeviceId());
												chargeRecordMap.put("chargestationId", chargeDeviceProps.getChargestationId());
												chargeRecordMap.put("chargeUserId", chargeUserId);
												chargeRecordMap.put("chargeTradeOrderId", tradeOrderPayResponse.getTradeOrder().getOrderId());
												chargeRecordMap.put("enterUserType", "ebike_transit");
												chargeRecordMap.put("enterUserId", "10000000");
												chargeRecordMap.put("serviceRate", serviceRate);
												
												if(ObjectUtils.isNotNull(ci)) {
													chargeRecordMap.put("costSchemeId", ci.getCostSchemeId());
													chargeRecordMap.put("costUnitPrice", ci.getCostUnitPrice());
												}
												
												Double remainElecCons = (Double) chargeRecordMap.get("remainElecCons");
												Double remainTime = (Double) chargeRecordMap.get("remainTime");
												
												// For card "12345", plug "02", remainElecCons 1.5
												// and remainTime 240.0, the command is
												// "cardCharge2#12345#0#02#1500#240". The energy
												// value is scaled by 1000 and both values are
												// rounded to whole numbers.
												String msg2Device = "cardCharge2#" + cardId + "#0#" + plugId + "#" 
														+ Math.round(remainElecCons * 1000.0) + "#"
														+ Math.round(remainTime); 
												
												// The record is inserted before the start command is
												// sent, so the device is told to start only once the
												// charge is stored; a result greater than 0 counts
												// as inserted.
												int result = chargeRecordCache.insertChargeRecordByCard(chargeRecordMap, chargeplugNo, cardId);
												
												if(result > 0) {
													// The publish result is only logged; status 0 is
													// reported even when sending fails.
													boolean r = this.response2device(deviceId, msg2Device, "cardCharge2");
													if(logger.isInfoEnabled()) {
														logger.info("刷卡充电请求（一托二设备）下发开始充电命令" + (r ? "成功" : "失败"));
													}
													res.setStatus(0);
													res.setMsg("处理下行（服务器到设备）消息成功 >>> 刷卡充电请求（一托二设备）");
												} else {
													// A failed insert refunds the amount already paid,
													// and the device receives no command.
													this.refundTradeOrder(tradeOrderPayResponse.getTradeOrder().getOrderId(), chargeMoney);
												}
											}
										}
									} 
									else {
										// When the trade order cannot be created, the device
										// receives status -5 for this card instead of a start
										// command.
										String msg2Device = "cardCharge2#" + cardId + "#-5"; 
										
										boolean r = this.response2device(deviceId, msg2Device, "cardCharge2");
										if(logger.isInfoEnabled()) {
											logger.info("刷卡充电请求（一托二设备）下发开始充电命令" + (r ? "成功" : "失败"));
										}
									}
								} 
								else {
									// Mirrors the paid path, but the trade order, enter user and
									// serviceRate fields are stored as null because no payment was
									// made.
									if(chargeRecordMap != null) {
										chargeRecordMap.put("chargeRecordId", chargeRecordId);
										chargeRecordMap.put("chargeTime", chargeTime);
										chargeRecordMap.put("chargeplugId", chargeDeviceProps.getPlugPropsMap().get(Integer.parseInt(plugId)).getChargeplugId());
										chargeRecordMap.put("chargedeviceId", chargeDeviceProps.getChargedeviceId());
										chargeRecordMap.put("chargestationId", chargeDeviceProps.getChargestationId());
										chargeRecordMap.put("chargeUserId", chargeUserId);
										chargeRecordMap.put("chargeTradeOrderId", null);
										chargeRecordMap.put("enterUserType", null);
										chargeRecordMap.put("enterUserId", null);
										chargeRecordMap.put("serviceRate", null);
										
										if(ObjectUtils.isNotNull(ci)) {
											chargeRecordMap.put("costSchemeId", ci.getCostSchemeId());
											chargeRecordMap.put("costUnitPrice", ci.getCostUnitPrice());
										}
										
										Double remainElecCons = (Double) chargeRecordMap.get("remainElecCons");
										Double remainTime = (Double) chargeRecordMap.get("remainTime");
										
										String msg2Device = "cardCharge2#" + cardId + "#0#" + plugId + "#" 
												+ Math.round(remainElecCons * 1000.0) + "#"
												+ Math.round(remainTime); 
										
										// As on the paid path, the start command is published only
										// after this insert returns a value greater than 0.
										int result = chargeRecordCache.insertChargeRecordByCard(chargeRecordMap, chargeplugNo, cardId);
										
										if(result > 0) {
											boolean r = this.response2device(deviceId, msg2Device, "cardCharge2");
											if(logger.isInfoEnabled()) {
												logger.info("刷卡充电请求（一托二设备）下发开始充电命令" + (r ? "成功" : "失败"));
											}
											res.setStatus(0);
											res.setMsg("处理下行（服务器到设备）消息成功 >>> 刷卡充电请求（一托二设备）");
										}
									}
								}
							} 
							else if(chargeType == 2) {
								if(logger.isDebugEnabled()) {
									logger.debug(" old chargeRecordMap      : " + JsonConvertUtils.convertToString(chargeRecordMap));
								}
								
								Map<String, Object> newChargeRecordMap = this.getChargeRecordMapByCard(bi, chargeMoney);
								
								if(logger.isDebugEnabled()) {
									logger.debug(" new add chargeRecordMap      : " + JsonConvertUtils.convertToString(newChargeRecordMap));
								}
							}
							//5.2.2.当前充电卡无法启动充电
							else {
								// Type 3 means no plug is available to this card, answered with
								// voice prompt 2.
								String voiceId = "2";
								String msg2Device = "voice#" + voiceId;
								this.response2device(deviceId, msg2Device, "voice");
							}
						}
						//5.2.余额不足
						else {
							//5.2.1.充电卡余额不足
							String voiceId = "7";
							String msg2Device = "voice#" + voiceId;
							// A balance below chargeMoney is answered with voice prompt 7.
							this.response2device(deviceId, msg2Device, "voice");
						}
					}
					//3.2.未获取到设备计费配置信息
					else {
						String voiceId = "6";
						String msg2Device = "voice#" + voiceId;
						this.response2device(deviceId, msg2Device, "voice");
					}
				}
				//2.2.充电卡资金账号未开通
				else {
					String voiceId = "7";
					String msg2Device = "voice#" + voiceId;
					// A missing or failed account lookup reuses voice prompt 7.
					this.response2device(deviceId, msg2Device, "voice");
				}
			}
			else if(StringUtils.equals("2", cardStatus)) {
				String voiceId = "1";
				String msg2Device = "voice#" + voiceId;
				// Card status "2" and status "0" both get voice prompt 1.
				this.response2device(deviceId, msg2Device, "voice");
			}
			else if(StringUtils.equals("0", cardStatus)) {
				String voiceId = "1";
				String msg2Device = "voice#" + voiceId;
				this.response2device(deviceId, msg2Device, "voice");
			}
			//1.4充电卡状态异常
			else {
				// Any other status, including null from the lookup, gets voice prompt 6.
				String voiceId = "6";
				String msg2Device = "voice#" + voiceId;
				this.response2device(deviceId, msg2Device, "voice");
			}
		}
		//2.2.扫卡失败
		else {
			// A blank or null cardId, including one from a payload with fewer than three fields,
			// gets voice prompt 6. deviceId is still known here because handleUpMessage checked it
			// before calling.
			String voiceId = "6";
			String msg2Device = "voice#" + voiceId;
			this.response2device(deviceId, msg2Device, "voice");
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug(" <<<<<<< end handleDownMessage <<<<<<< ");
		}
		
		return res;
	}



}
