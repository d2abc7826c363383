/*
 * Mutable holder for the billing settings named in the field comments: five per-period unit
 * prices, a period count with four per-period power values, and scheme, minimum-charge and limit
 * fields. Every field is a boxed or String type behind a plain getter and setter, so null means
 * "not set" and no method checks ranges or how fields relate. equals, hashCode and toString all
 * cover the same nineteen fields, so two instances are equal exactly when each pair of fields
 * matches, with null matching null.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * 计费信息
 */
public class BillingInfo implements Serializable {
    private String orgNo;/*運營方組織機構代码*/
    private Long chargestationId;/*充电站标识*/
    private String csbsType;/*计费方式*/
    private String schemeId;/*方案ID*/
    private String schemeType;/*方案类型*/
    /**
     * There are five price slots but only four power slots, and nothing ties stepCount to how many
     * of either are filled, so a reader must check stepCount and each value for null.
     */
    private Double unitPrice1;/*时段1单价*/
    private Double unitPrice2;/*时段2单价*/
    private Double unitPrice3;/*时段3单价*/
    private Double unitPrice4;/*时段4单价*/
    private Double unitPrice5;/*时段5单价*/
    /**
     * Nothing bounds this count or keeps it in step with the filled price and power slots; it may
     * also be null.
     */
    private Integer stepCount;/*分时计费时段数目*/
    private Integer stepPower1;/*时段1功率*/
    private Integer stepPower2;/*时段2功率*/
    private Integer stepPower3;/*时段3功率*/
    private Integer stepPower4;/*时段4功率*/
    /**
     * equals compares this through Double.equals, which matches exact bit patterns, so 0.0 and
     * -0.0 are unequal while NaN equals NaN.
     */
    private Double minCharge;/*最低充电费用*/
    /**
     * Held as text rather than a Boolean, so equals compares the exact spelling and two different
     * spellings of the same answer are unequal.
     */
    private String isReturn;/*是否归还所有费用*/
    private Integer closingPeriod;/*结账周期*/
    private Integer maxChargeTime;/*最大充电时长*/

    public String getOrgNo() {
        return orgNo;
    }

    public void setOrgNo(String orgNo) {
        this.orgNo = orgNo;
    }

    public Long getChargestationId() {
        return chargestationId;
    }

    public void setChargestationId(Long chargestationId) {
        this.chargestationId = chargestationId;
    }

    public String getCsbsType() {
        return csbsType;
    }

    public void setCsbsType(String csbsType) {
        this.csbsType = csbsType;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public String getSchemeType() {
        return schemeType;
    }

    public void setSchemeType(String schemeType) {
        this.schemeType = schemeType;
    }

    public Double getUnitPrice1() {
        return unitPrice1;
    }

    public void setUnitPrice1(Double unitPrice1) {
        this.unitPrice1 = unitPrice1;
    }

    public Double getUnitPrice2() {
        return unitPrice2;
    }

    public void setUnitPrice2(Double unitPrice2) {
        this.unitPrice2 = unitPrice2;
    }

    public Double getUnitPrice3() {
        return unitPrice3;
    }

    public void setUnitPrice3(Double unitPrice3) {
        this.unitPrice3 = unitPrice3;
    }

    public Double getUnitPrice4() {
        return unitPrice4;
    }

    public void setUnitPrice4(Double unitPrice4) {
        this.unitPrice4 = unitPrice4;
    }

    public Double getUnitPrice5() {
        return unitPrice5;
    }

    public void setUnitPrice5(Double unitPrice5) {
        this.unitPrice5 = unitPrice5;
    }

    public Integer getStepCount() {
        return stepCount;
    }

    public void setStepCount(Integer stepCount) {
        this.stepCount = stepCount;
    }

    public Integer getStepPower1() {
        return stepPower1;
    }

    public void setStepPower1(Integer stepPower1) {
        this.stepPower1 = stepPower1;
    }

    public Integer getStepPower2() {
        return stepPower2;
    }

    public void setStepPower2(Integer stepPower2) {
        this.stepPower2 = stepPower2;
    }

    public Integer getStepPower3() {
        return stepPower3;
    }

    public void setStepPower3(Integer stepPower3) {
        this.stepPower3 = stepPower3;
    }

    public Integer getStepPower4() {
        return stepPower4;
    }

    public void setStepPower4(Integer stepPower4) {
        this.stepPower4 = stepPower4;
    }

    public Double getMinCharge() {
        return minCharge;
    }

    public void setMinCharge(Double minCharge) {
        this.minCharge = minCharge;
    }

    public String getIsReturn() {
        return isReturn;
    }

    public void setIsReturn(String isReturn) {
        this.isReturn = isReturn;
    }

    public Integer getClosingPeriod() {
        return closingPeriod;
    }

    public void setClosingPeriod(Integer closingPeriod) {
        this.closingPeriod = closingPeriod;
    }

    public Integer getMaxChargeTime() {
        return maxChargeTime;
    }

    public void setMaxChargeTime(Integer maxChargeTime) {
        this.maxChargeTime = maxChargeTime;
    }

    /**
     * Concatenation turns a null String into the text null, so orgNo shows as 'null' for both an
     * unset value and the literal string "null"; numeric fields are printed without quotes.
     */
    @Override
    public String toString() {
        return "BillingInfo{" +
                "orgNo='" + orgNo + '\'' +
                ", chargestationId=" + chargestationId +
                ", csbsType='" + csbsType + '\'' +
                ", schemeId='" + schemeId + '\'' +
                ", schemeType='" + schemeType + '\'' +
                ", unitPrice1=" + unitPrice1 +
                ", unitPrice2=" + unitPrice2 +
                ", unitPrice3=" + unitPrice3 +
                ", unitPrice4=" + unitPrice4 +
                ", unitPrice5=" + unitPrice5 +
                ", stepCount=" + stepCount +
                ", stepPower1=" + stepPower1 +
                ", stepPower2=" + stepPower2 +
                ", stepPower3=" + stepPower3 +
                ", stepPower4=" + stepPower4 +
                ", minCharge=" + minCharge +
                ", isReturn='" + isReturn + '\'' +
                ", closingPeriod=" + closingPeriod +
                ", maxChargeTime=" + maxChargeTime +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // The identity check returns early before any field comparison.
        if (this == o) return true;
        // Comparing getClass() instead of using instanceof means a subclass instance never equals
        // a BillingInfo, even with identical fields, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        BillingInfo that = (BillingInfo) o;
        // Objects.equals treats two nulls as equal and never throws on null; the && chain stops at
        // the first field that differs.
        return Objects.equals(orgNo, that.orgNo) &&
                Objects.equals(chargestationId, that.chargestationId) &&
                Objects.equals(csbsType, that.csbsType) &&
                Objects.equals(schemeId, that.schemeId) &&
                Objects.equals(schemeType, that.schemeType) &&
                Objects.equals(unitPrice1, that.unitPrice1) &&
                Objects.equals(unitPrice2, that.unitPrice2) &&
                Objects.equals(unitPrice3, that.unitPrice3) &&
                Objects.equals(unitPrice4, that.unitPrice4) &&
                Objects.equals(unitPrice5, that.unitPrice5) &&
                Objects.equals(stepCount, that.stepCount) &&
                Objects.equals(stepPower1, that.stepPower1) &&
                Objects.equals(stepPower2, that.stepPower2) &&
                Objects.equals(stepPower3, that.stepPower3) &&
                Objects.equals(stepPower4, that.stepPower4) &&
                Objects.equals(minCharge, that.minCharge) &&
                Objects.equals(isReturn, that.isReturn) &&
                Objects.equals(closingPeriod, that.closingPeriod) &&
                Objects.equals(maxChargeTime, that.maxChargeTime);
    }

    @Override
    public int hashCode() {
        // Uses the same nineteen fields as equals so that equal instances get equal hashes;
        // changing any field of an instance already used as a HashMap key or HashSet member
        // changes its hash and it can no longer be found.
        return Objects.hash(orgNo, chargestationId, csbsType, schemeId, schemeType, unitPrice1, unitPrice2, unitPrice3, unitPrice4, unitPrice5,
                stepCount, stepPower1, stepPower2, stepPower3, stepPower4, minCharge, isReturn, closingPeriod, maxChargeTime);
    }
}
