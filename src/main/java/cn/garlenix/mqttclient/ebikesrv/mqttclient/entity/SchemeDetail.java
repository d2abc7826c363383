/*
 * Serializable value holder for one fee scheme's four amounts, all kept as strings. Lombok
 * generates the accessors, field-based equals/hashCode and toString.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.entity;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class SchemeDetail implements Serializable {
    private String elec_cost; // 电费
    private String charge_service_fee; //充电服务费
    private String elec_loss_fee; // 电损费
    private String min_pre_fee; // 最小预存电费
}
