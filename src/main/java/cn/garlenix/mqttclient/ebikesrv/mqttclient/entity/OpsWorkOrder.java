/*
 * Mutable holder for one work order: id, type and status, the type and id of the object it
 * concerns, a creation time, a recovery flag with its time, an assigner and a handler each with a
 * time, and a description. Every setter stores its argument unchanged, so nothing enforces an
 * order such as creation before assignment before handling, or that a time is set whenever its
 * partner field is. equals and hashCode use all thirteen fields, so updating the status changes an
 * instance's hash.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * OPS工单
 */
public class OpsWorkOrder implements Serializable {
    private String opsworkorderId;/*工单id*/
    private String opsworkorderType;/*工单类型*/
    private String opsworkorderStatus;/*工单状态*/
    /**
     * Object type and object id are meant to be read together; nothing checks that both are set or
     * that the id exists.
     */
    private String opsObjectType;/*工单对象类型*/
    private Long opsObjectId;/*工单对象id*/
    /**
     * The Date fields are mutable and the getters return the stored object itself, so changing a
     * returned Date also changes this order.
     */
    private Date createTime;/*创建时间*/
    /**
     * Flag and time are independent fields; recoveryTime can be set while isRecovery is null, or
     * the reverse.
     */
    private String isRecovery;/*是否收回*/
    private Date recoveryTime;/*收回时间*/
    /**
     * Assigner and handler are plain strings, each set separately from its time field.
     */
    private String assigner;/*分配人*/
    private Date assignTime;/*分配时间*/
    private String handler;/*处理人*/
    private Date handleTime;/*处理时间*/
    private String opsworkorderDesc;/*工单描述*/

    public String getOpsworkorderId() {
        return opsworkorderId;
    }

    public void setOpsworkorderId(String opsworkorderId) {
        this.opsworkorderId = opsworkorderId;
    }

    public String getOpsworkorderType() {
        return opsworkorderType;
    }

    public void setOpsworkorderType(String opsworkorderType) {
        this.opsworkorderType = opsworkorderType;
    }

    public String getOpsworkorderStatus() {
        return opsworkorderStatus;
    }

    public void setOpsworkorderStatus(String opsworkorderStatus) {
        this.opsworkorderStatus = opsworkorderStatus;
    }

    public String getOpsObjectType() {
        return opsObjectType;
    }

    public void setOpsObjectType(String opsObjectType) {
        this.opsObjectType = opsObjectType;
    }

    public Long getOpsObjectId() {
        return opsObjectId;
    }

    public void setOpsObjectId(Long opsObjectId) {
        this.opsObjectId = opsObjectId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getIsRecovery() {
        return isRecovery;
    }

    public void setIsRecovery(String isRecovery) {
        this.isRecovery = isRecovery;
    }

    public Date getRecoveryTime() {
        return recoveryTime;
    }

    public void setRecoveryTime(Date recoveryTime) {
        this.recoveryTime = recoveryTime;
    }

    public String getAssigner() {
        return assigner;
    }

    public void setAssigner(String assigner) {
        this.assigner = assigner;
    }

    public Date getAssignTime() {
        return assignTime;
    }

    public void setAssignTime(Date assignTime) {
        this.assignTime = assignTime;
    }

    public String getHandler() {
        return handler;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public Date getHandleTime() {
        return handleTime;
    }

    public void setHandleTime(Date handleTime) {
        this.handleTime = handleTime;
    }

    public String getOpsworkorderDesc() {
        return opsworkorderDesc;
    }

    public void setOpsworkorderDesc(String opsworkorderDesc) {
        this.opsworkorderDesc = opsworkorderDesc;
    }

    @Override
    public String toString() {
        // String fields are quoted and Dates use Date.toString in the default time zone; a null
        // String prints as 'null'.
        return "OpsWorkOrder{" +
                "opsworkorderId='" + opsworkorderId + '\'' +
                ", opsworkorderType='" + opsworkorderType + '\'' +
                ", opsworkorderStatus='" + opsworkorderStatus + '\'' +
                ", opsObjectType='" + opsObjectType + '\'' +
                ", opsObjectId=" + opsObjectId +
                ", createTime=" + createTime +
                ", isRecovery='" + isRecovery + '\'' +
                ", recoveryTime=" + recoveryTime +
                ", assigner='" + assigner + '\'' +
                ", assignTime=" + assignTime +
                ", handler='" + handler + '\'' +
                ", handleTime=" + handleTime +
                ", opsworkorderDesc='" + opsworkorderDesc + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() keeps subclass instances from matching.
        if (o == null || getClass() != o.getClass()) return false;
        OpsWorkOrder that = (OpsWorkOrder) o;
        // Compares every field, including status and description, so two snapshots of the same
        // order taken before and after a status change are unequal.
        return Objects.equals(opsworkorderId, that.opsworkorderId) &&
                Objects.equals(opsworkorderType, that.opsworkorderType) &&
                Objects.equals(opsworkorderStatus, that.opsworkorderStatus) &&
                Objects.equals(opsObjectType, that.opsObjectType) &&
                Objects.equals(opsObjectId, that.opsObjectId) &&
                Objects.equals(createTime, that.createTime) &&
                Objects.equals(isRecovery, that.isRecovery) &&
                Objects.equals(recoveryTime, that.recoveryTime) &&
                Objects.equals(assigner, that.assigner) &&
                Objects.equals(assignTime, that.assignTime) &&
                Objects.equals(handler, that.handler) &&
                Objects.equals(handleTime, that.handleTime) &&
                Objects.equals(opsworkorderDesc, that.opsworkorderDesc);
    }

    @Override
    public int hashCode() {
        // Hashes the same thirteen fields as equals; an instance must not be changed while it is a
        // key in a HashMap or a member of a HashSet.
        return Objects.hash(opsworkorderId, opsworkorderType, opsworkorderStatus, opsObjectType, opsObjectId, createTime, isRecovery, recoveryTime, assigner, assignTime, handler, handleTime, opsworkorderDesc);
    }
}
