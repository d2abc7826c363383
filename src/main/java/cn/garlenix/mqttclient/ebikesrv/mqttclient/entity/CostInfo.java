/*
 * Cost price scheme of an operating company: its id, number, name and unit price.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * 成本价信息
 */
@Data
public class CostInfo implements Serializable {
    private String orgNo;/*运营公司编号*/
    private String costSchemeId;/*成本价方案ID*/
    private String costSchemeNo;/*成本价方案编号*/
    private String costSchemeName;/*成本价方案名称*/
    private Double costUnitPrice;/*成本价单位电价*/
}
