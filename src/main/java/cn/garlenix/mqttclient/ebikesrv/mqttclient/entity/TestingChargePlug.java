/*
 * One plug under test, named by company, device number and plug number, with its test status,
 * tester and start and end times.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 测试中的充电插座
 */
@Data
public class TestingChargePlug implements Serializable {
    private String orgNo;/*运营公司编号*/
    private String chargedeviceNo;/*充电设备编号*/
    private Integer plugSn;/*插座序号*/
    private String testStatus;/*测试状态*/
    private String testStatusDesc;/*测试状态描述*/
    private String tester;/*测试人*/
    private Date startTestTime;/*开始测试时间*/
    private Date endTestTime;/*结束测试时间*/
}
