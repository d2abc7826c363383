/*
 * Holds one charging session as a mutable, serializable record with no logic of its own. Its
 * fields cover who charged and where (station, device and plug), the billing scheme with up to
 * five tier prices and four tier power amounts, the session's live progress (power readings,
 * amounts used and remaining), how it finished, and the later settlement, refund, service-fee and
 * customer-service refund steps. Lombok's @Data generates a getter and setter for every field,
 * plus equals, hashCode and toString over all of them. Every field is a wrapper or reference type,
 * so any value may be null, and code reading it must check before unboxing. Because hashCode
 * covers every mutable field, changing a field after the record is placed in a hash-based
 * collection changes its hash.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 充电记录
 */
@Data
public class ChargeRecord implements Serializable {
    /**
     * 充电记录ID
     */
    private String chargeRecordId;

    /**
     * 充电用户ID
     */
    private String chargeUserId;

    /**
     * 充电用户编号
     */
    private String chargeUserNo;

    /**
     * 充电用户类型
     */
    private String chargeUserType;

    /**
     * 车行编号
     */
    private String merchantNo;

    /**
     * 设备ID
     */
    private String deviceId;

    /**
     * 插座ID
     */
    private String plugId;

    /**
     * 机构编号
     */
    private String orgNo;

    /**
     * 充电站ID
     */
    private Long chargestationId;

    /**
     * 充电站名称
     */
    private String chargestationName;

    /**
     * 充电站地址
     */
    private String chargestationAddr;

    /**
     * 充电站设备号
     */
    private String chargedeviceNo;

    /**
     * 插座序号
     */
    private Integer plugSn;

    /**
     * 充电时间
     */
    private Date chargeTime;

    /**
     * 充电金额
     */
    private Double chargeMoney;

    /**
     * 余额充电金额
     */
    private Double coinMoney;

    /**
     * 充电交易订单号
     */
    private String chargeTradeOrderId;

    /**
     * 归属用户类型
     */
    private String enterUserType;

    /**
     * 归属用户ID
     */
    private String enterUserId;

    /**
     * 服务费率
     */
    private Double serviceRate;

    /**
     * 计费方案ID
     */
    private String schemeId;

    /**
     * 计费方案类型
     */
    private String schemeType;

    /**
     * 阶梯1电价
     */
    private Double unitPrice1;

    /**
     * 阶梯2电价
     */
    private Double unitPrice2;

    /**
     * 阶梯3电价
     */
    private Double unitPrice3;

    /**
     * 阶梯4电价
     */
    private Double unitPrice4;

    /**
     * 阶梯5电价
     */
    private Double unitPrice5;

    /**
     * 阶梯数量
     */
    private Integer stepCount;

    /**
     * 阶梯1电量
     */
    private Integer stepPower1;

    /**
     * 阶梯2电量
     */
    private Integer stepPower2;

    /**
     * 阶梯3电量
     */
    private Integer stepPower3;

    /**
     * 阶梯4电量
     */
    private Integer stepPower4;

    /**
     * Unlike most of its neighbours this field has no description of its own. It is a nullable
     * Double like the other amount fields, so an unset value stays null rather than zero. Lombok
     * gives it getMinCharge and setMinCharge, and it takes part in equals, hashCode and toString
     * like every other field.
     */
    private Double minCharge;

    /**
     * 是否允许退款
     */
    private String isReturn;

    /**
     * This field is typed Integer, while closingTime is a Date. It therefore holds a whole number
     * rather than a point in time, and may be null when unset. Lombok gives it getClosingPeriod
     * and setClosingPeriod, and it takes part in equals, hashCode and toString like the rest of
     * the record.
     */
    private Integer closingPeriod;

    /**
     * 成本计费方案ID
     */
    private String costSchemeId;

    /**
     * 成本电价
     */
    private Double costUnitPrice;

    /**
     * 开启充电标记
     */
    private Integer chargeOpenFlag;

    /**
     * 开启充电时间
     */
    private Date chargeOpenTime;

    /**
     * 首次设置电价标记
     */
    private Integer firstUnitPriceFlag;

    /**
     * 首次充电金额
     */
    private Double firstChargeAmount;

    /**
     * 当前电价标记
     */
    private Integer currUnitPriceFlag;

    /**
     * 充电金额
     */
    private Double chargeAmount;

    /**
     * 已使用金额
     */
    private Double usageAmount;

    /**
     * 剩余金额
     */
    private Double surplusAmount;

    /**
     * 已使用电量
     */
    private Double usageElecCons;

    /**
     * 剩余电量
     */
    private Double remainElecCons;

    /**
     * 剩余时间
     */
    private Double remainTime;

    /**
     * 最大功率
     */
    private Double maxPower;

    /**
     * 最小功率
     */
    private Double minPower;

    /**
     * 平均功率
     */
    private Double avgPower;

    /**
     * 当前功率
     */
    private Double currPower;

    /**
     * 更新时间
     */
    private Date updateTime;

    /**
     * 充电结束时间
     */
    private Date chargeFinishTime;

    /**
     * 充电结束原因
     */
    private String finishReason;

    /**
     * 结束功率
     */
    private Double finishPower;

    /**
     * 结算标记
     */
    private String closingFlag;

    /**
     * 结算金额
     */
    private Double closingMoney;

    /**
     * 结算时间
     */
    private Date closingTime;

    /**
     * 退款标记
     */
    private String returnFlag;

    /**
     * 退款金额
     */
    private Double returnMoney;

    /**
     * 退款时间
     */
    private Date returnTime;

    /**
     * 退款说明
     */
    private String returnDesc;

    /**
     * 退款交易订单号
     */
    private String returnTradeOrderId;

    /**
     * 退款成功时间
     */
    private Date returnSuccessTime;

    /**
     * 收入
     */
    private Double income;

    /**
     * 成本
     */
    private Double cost;

    /**
     * 利润
     */
    private Double profit;

    /**
     * 服务费金额
     */
    private Double serviceMoney;

    /**
     * 不含服务费收入
     */
    private Double incomeExService;

    /**
     * 不含服务费利润
     */
    private Double profitExService;

    /**
     * 服务费结算标记
     */
    private String serviceFlag;

    /**
     * 服务费结算时间
     */
    private Date serviceTime;

    /**
     * 服务费结算说明
     */
    private String serviceDesc;

    /**
     * 服务费交易订单号
     */
    private String serviceTradeOrderId;

    /**
     * 服务费结算成功时间
     */
    private Date serviceSuccessTime;

    /**
     * 备注
     */
    private String remark;

    /**
     * 是否申请客服退款
     */
    private String isCsRefund;

    /**
     * 客服工单ID
     */
    private String csworkorderId;

    /**
     * 客服退款处理结果
     */
    private String csrefundResult;

    /**
     * 客服退款金额
     */
    private Double csrefundMoney;

    /**
     * 客服退款时间
     */
    private Date csrefundTime;

    /**
     * 客服退款交易订单号
     */
    private String csrefundTradeOrderId;

    /**
     * 总退款金额
     */
    private Double totalReturnMoney;

    /**
     * 计费方案详情
     */
    private String schemeDetails;
}
