/*
 * Status and text a handler returns; a new instance has status 0, which the comment above counts
 * as success.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * 消息处理结果：status 0 成功，其他失败
 */
@Data
public class MsgHandleResponse implements Serializable {
    private int status;
    private String msg;
}
