package cn.garlenix.mqttclient.ebikesrv.mqttclient.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * MQTT消息日志
 */
@Data
public class MqttMsgLog implements Serializable {
    private String topic;/*主题*/
    private Integer msgId;/*消息ID*/
    private String msgContent;/*消息内容*/
    private Integer qos;
    private String deviceId;/*设备ID*/
    private String opType;/*消息类型*/
    private String direction;/*方向：up 上行, down 下行*/
    private String msgKind;/*request 请求, response 应答*/
    private Date createTime;/*记录时间*/
}
