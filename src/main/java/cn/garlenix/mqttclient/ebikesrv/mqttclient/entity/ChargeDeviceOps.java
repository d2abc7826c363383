/*
 * Operating state of one charge device: which company and device it is, how many plugs it has, its
 * operating status and when it last talked to the server.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 充电设备运营状态
 */
@Data
public class ChargeDeviceOps implements Serializable {
    private String orgNo;/*运营公司编号*/
    private String chargedeviceNo;/*充电设备编号*/
    private String deviceId;/*设备ID*/
    private Integer plugCount;/*插座数*/
    private Long chargedeviceId;/*充电设备标识*/
    private String opStatus;/*运营状态*/
    private Date latestCommTime;/*最近通讯时间*/
}
