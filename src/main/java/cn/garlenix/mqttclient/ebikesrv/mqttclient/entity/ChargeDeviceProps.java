/*
 * Full property set of one charge device: asset data and its dates, MQTT broker address and topic,
 * parameter maps, billing scheme with unit prices and minimum charge, and a map of each plug's
 * properties keyed by plug number.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * 充电设备属性
 */
@Data
public class ChargeDeviceProps implements Serializable {
    private String deviceId;/*设备ID*/
    private String orgNo;/*运营公司编号*/
    private String chargedeviceNo;/*充电设备编号*/
    private ChargeDeviceProtocolEnum chargeDeviceProtocol;/*通讯协议*/
    private String factory;/*厂家*/
    private String modelNo;/*型号*/
    private Integer plugCount;/*插座数*/
    private String opStatus;/*运营状态*/
    private Date latestCommTime;/*最近通讯时间*/
    private String status;/*资产状态*/
    private Long chargedeviceId;/*充电设备标识*/
    private Date importTime;/*导入时间*/
    private Date installTime;/*安装时间*/
    private Date runTime;/*运行时间*/
    private Date dismantleTime;/*拆除时间*/
    /**
     * Broker host, port and topic are all kept as strings.
     */
    private String mqttBrokerHostIp;
    private String mqttBrokerHostPort;
    private String serverSubTopic;
    /**
     * Keys and values are both strings, here and in attachParamsMap.
     */
    private Map<String, String> paramsMap;/*设备参数*/
    private Map<String, String> attachParamsMap;/*设备附加参数*/
    private Long chargestationId;/*充电站标识*/
    private String billingSchemeId;/*计费方案ID*/
    private String billingSchemeType;/*计费方案类型*/
    private Double billingUnitPrice1;
    private Double billingUnitPrice2;
    private Double billingUnitPrice3;
    private Double minChargeMoney;/*最低充电金额*/
    private String isReturn;/*是否退费*/
    private Map<Integer, ChargePlugProps> plugPropsMap;/*插座属性，按插座序号*/
}
