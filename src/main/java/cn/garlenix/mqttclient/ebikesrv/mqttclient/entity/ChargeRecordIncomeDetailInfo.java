/*
 * Mutable holder for one profit-share line of a charging record: a sequence number, a recipient, a
 * ratio and an amount, trade and success data, plus a separate group of refund fields. All sixteen
 * fields are boxed or reference types behind plain getters and setters, so null stands for "unset"
 * and no method checks that the values fit together. equals, hashCode and toString each cover all
 * sixteen fields, so lines compare by value and not by any single id.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class ChargeRecordIncomeDetailInfo implements Serializable {
    /**
     * Equality does not key on this id alone: two instances with the same chargeRecordId but
     * different distSn values are unequal.
     */
    private String chargeRecordId;/*充电记录id*/
    private Integer distSn;/*分润顺序*/
    private String distUserType;/*分润单位类型*/
    private String distUserId;/*分润单位*/
    /**
     * The ratio and the amount are stored independently; nothing derives one from the other, so a
     * ratio of 0.3 beside an amount of 5.0 is kept exactly as given.
     */
    private Double distRatio;/*占比*/
    /**
     * Compared with Double.equals, so exact bits matter: an amount computed as 0.1 + 0.2 holds
     * 0.30000000000000004 and does not equal a stored 0.3.
     */
    private Double distMoney;/*分润金额*/
    /**
     * Date is mutable, and the getters return the stored object itself while the setters keep the
     * reference passed in, so changing a returned Date changes this instance and its hashCode.
     */
    private Date distTime;/*分润时间*/
    private String distDesc;/*分润描述*/
    private String distFlag;/*分润标志*/
    private String distTradeOrderId;/*交易订单id*/
    private Date distSuccessTime;/*交易成功时间*/
    /**
     * The refund fields are a separate group, each nullable, and nothing requires them to be set
     * together or only after the profit-share fields.
     */
    private String csrefundResult;/*充电退费结果*/
    private Double csrefundMoney;/*充电退费金额*/
    private Date csrefundTime;/*充电退费时间*/
    private String csrefundTradeOrderId;/*充电退费交易订单*/
    private Date csrefundSuccessTime;/*充电退费成功时间*/

    public String getChargeRecordId() {
        return chargeRecordId;
    }

    public void setChargeRecordId(String chargeRecordId) {
        this.chargeRecordId = chargeRecordId;
    }

    public Integer getDistSn() {
        return distSn;
    }

    public void setDistSn(Integer distSn) {
        this.distSn = distSn;
    }

    public String getDistUserType() {
        return distUserType;
    }

    public void setDistUserType(String distUserType) {
        this.distUserType = distUserType;
    }

    public String getDistUserId() {
        return distUserId;
    }

    public void setDistUserId(String distUserId) {
        this.distUserId = distUserId;
    }

    public Double getDistRatio() {
        return distRatio;
    }

    public void setDistRatio(Double distRatio) {
        this.distRatio = distRatio;
    }

    public Double getDistMoney() {
        return distMoney;
    }

    public void setDistMoney(Double distMoney) {
        this.distMoney = distMoney;
    }

    public Date getDistTime() {
        return distTime;
    }

    public void setDistTime(Date distTime) {
        this.distTime = distTime;
    }

    public String getDistDesc() {
        return distDesc;
    }

    public void setDistDesc(String distDesc) {
        this.distDesc = distDesc;
    }

    public String getDistFlag() {
        return distFlag;
    }

    public void setDistFlag(String distFlag) {
        this.distFlag = distFlag;
    }

    public String getDistTradeOrderId() {
        return distTradeOrderId;
    }

    public void setDistTradeOrderId(String distTradeOrderId) {
        this.distTradeOrderId = distTradeOrderId;
    }

    public Date getDistSuccessTime() {
        return distSuccessTime;
    }

    public void setDistSuccessTime(Date distSuccessTime) {
        this.distSuccessTime = distSuccessTime;
    }

    public String getCsrefundResult() {
        return csrefundResult;
    }

    public void setCsrefundResult(String csrefundResult) {
        this.csrefundResult = csrefundResult;
    }

    public Double getCsrefundMoney() {
        return csrefundMoney;
    }

    public void setCsrefundMoney(Double csrefundMoney) {
        this.csrefundMoney = csrefundMoney;
    }

    public Date getCsrefundTime() {
        return csrefundTime;
    }

    public void setCsrefundTime(Date csrefundTime) {
        this.csrefundTime = csrefundTime;
    }

    public String getCsrefundTradeOrderId() {
        return csrefundTradeOrderId;
    }

    public void setCsrefundTradeOrderId(String csrefundTradeOrderId) {
        this.csrefundTradeOrderId = csrefundTradeOrderId;
    }

    public Date getCsrefundSuccessTime() {
        return csrefundSuccessTime;
    }

    public void setCsrefundSuccessTime(Date csrefundSuccessTime) {
        this.csrefundSuccessTime = csrefundSuccessTime;
    }

    /**
     * Date fields are printed with Date.toString, which renders them in the JVM default time zone.
     */
    @Override
    public String toString() {
        return "ChargeRecordIncomeDetailInfo{" +
                "chargeRecordId='" + chargeRecordId + '\'' +
                ", distSn=" + distSn +
                ", distUserType='" + distUserType + '\'' +
                ", distUserId='" + distUserId + '\'' +
                ", distRatio=" + distRatio +
                ", distMoney=" + distMoney +
                ", distTime=" + distTime +
                ", distDesc='" + distDesc + '\'' +
                ", distFlag='" + distFlag + '\'' +
                ", distTradeOrderId='" + distTradeOrderId + '\'' +
                ", distSuccessTime=" + distSuccessTime +
                ", csrefundResult='" + csrefundResult + '\'' +
                ", csrefundMoney=" + csrefundMoney +
                ", csrefundTime=" + csrefundTime +
                ", csrefundTradeOrderId='" + csrefundTradeOrderId + '\'' +
                ", csrefundSuccessTime=" + csrefundSuccessTime +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() equality keeps subclass instances from ever matching this class.
        if (o == null || getClass() != o.getClass()) return false;
        ChargeRecordIncomeDetailInfo that = (ChargeRecordIncomeDetailInfo) o;
        // Date fields compare by their millisecond value through Date.equals, and null matches
        // only null.
        return Objects.equals(chargeRecordId, that.chargeRecordId) &&
                Objects.equals(distSn, that.distSn) &&
                Objects.equals(distUserType, that.distUserType) &&
                Objects.equals(distUserId, that.distUserId) &&
                Objects.equals(distRatio, that.distRatio) &&
                Objects.equals(distMoney, that.distMoney) &&
                Objects.equals(distTime, that.distTime) &&
                Objects.equals(distDesc, that.distDesc) &&
                Objects.equals(distFlag, that.distFlag) &&
                Objects.equals(distTradeOrderId, that.distTradeOrderId) &&
                Objects.equals(distSuccessTime, that.distSuccessTime) &&
                Objects.equals(csrefundResult, that.csrefundResult) &&
                Objects.equals(csrefundMoney, that.csrefundMoney) &&
                Objects.equals(csrefundTime, that.csrefundTime) &&
                Objects.equals(csrefundTradeOrderId, that.csrefundTradeOrderId) &&
                Objects.equals(csrefundSuccessTime, that.csrefundSuccessTime);
    }

    @Override
    public int hashCode() {
        // Hashes the same sixteen fields as equals, including the mutable Dates, so an instance
        // must stay unchanged while it is a key in a hashed collection.
        return Objects.hash(chargeRecordId, distSn, distUserType, distUserId, distRatio, distMoney, distTime, distDesc, distFlag,
                distTradeOrderId, distSuccessTime, csrefundResult, csrefundMoney, csrefundTime, csrefundTradeOrderId, csrefundSuccessTime);
    }
}
