package cn.garlenix.mqttclient.ebikesrv.mqttclient.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 充电插座属性
 */
@Data
public class ChargePlugProps implements Serializable {
    private String deviceId;/*设备ID*/
    private String plugId;/*插座ID*/
    private Long chargeplugId;/*充电插座标识*/
    private Integer plugSn;/*插座序号*/
    private String opStatus;/*运营状态*/
    private Date opStatusTime;/*运营状态时间*/
    private String status;/*数据状态：U 充电中，R 预约，F 空闲*/
}
