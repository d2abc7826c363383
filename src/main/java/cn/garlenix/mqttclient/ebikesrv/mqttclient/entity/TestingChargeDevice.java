package cn.garlenix.mqttclient.ebikesrv.mqttclient.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 测试绑定的充电设备
 */
@Data
public class TestingChargeDevice implements Serializable {
    private String orgNo;/*运营公司编号*/
    private String chargedeviceNo;/*充电设备编号*/
    private String deviceId;/*设备ID*/
    private ChargeDeviceProtocolEnum chargeDeviceProtocol;/*通讯协议*/
    private Integer plugCount;/*插座数*/
    private String factory;/*厂家*/
    private String modelNo;/*型号*/
    private String status;/*状态*/
    private String opStatus;/*运营状态*/
    private String binder;/*绑定人*/
    private Date bindTime;/*绑定时间*/
    private Integer testCount;/*测试次数*/
    private String latestTester;/*最近测试人*/
    private Date latestTestTime;/*最近测试时间*/
    private String latestTestResult;/*最近测试结果*/
    private String latestTestFailCause;/*最近测试失败原因*/
    private Date importAssetTime;/*导入资产时间*/
    private String importAssetResult;/*导入资产结果*/
    private String importAssetFailCause;/*导入资产失败原因*/
}
