/*
 * Mutable holder for one Cssh scheme row, linking a scheme id and a charging station to an
 * operator code and a stakeholder code, with an income ratio and a cost ratio. Fields have plain
 * getters and setters with no checks, and equals, hashCode and toString cover all seven fields.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.entity;

import java.io.Serializable;
import java.util.Objects;

public class CsshDistSchemeInfo implements Serializable {
    private String csshDistSchemeId;/*分润方案id*/
    private Long chargestationId;/*充电站id*/
    private String orgoprOrgNo;/*运营机构代码*/
    private String stakeholderOrgNo;/*利益相关单位组织机构代码*/
    /**
     * Status is free text; equals compares it exactly and is case-sensitive.
     */
    private String csshdsStatus;/*分润方案状态*/
    /**
     * Both ratios are stored as given; nothing bounds them or checks that the rows for one station
     * add up to any total.
     */
    private Double incomeRatio;/*收益占比*/
    private Double costRatio;/*支出占比*/

    public String getCsshDistSchemeId() {
        return csshDistSchemeId;
    }

    public void setCsshDistSchemeId(String csshDistSchemeId) {
        this.csshDistSchemeId = csshDistSchemeId;
    }

    public Long getChargestationId() {
        return chargestationId;
    }

    public void setChargestationId(Long chargestationId) {
        this.chargestationId = chargestationId;
    }

    public String getOrgoprOrgNo() {
        return orgoprOrgNo;
    }

    public void setOrgoprOrgNo(String orgoprOrgNo) {
        this.orgoprOrgNo = orgoprOrgNo;
    }

    public String getStakeholderOrgNo() {
        return stakeholderOrgNo;
    }

    public void setStakeholderOrgNo(String stakeholderOrgNo) {
        this.stakeholderOrgNo = stakeholderOrgNo;
    }

    public String getCsshdsStatus() {
        return csshdsStatus;
    }

    public void setCsshdsStatus(String csshdsStatus) {
        this.csshdsStatus = csshdsStatus;
    }

    public Double getIncomeRatio() {
        return incomeRatio;
    }

    public void setIncomeRatio(Double incomeRatio) {
        this.incomeRatio = incomeRatio;
    }

    public Double getCostRatio() {
        return costRatio;
    }

    public void setCostRatio(Double costRatio) {
        this.costRatio = costRatio;
    }

    @Override
    public String toString() {
        return "CsshDistSchemeInfo{" +
                "csshDistSchemeId='" + csshDistSchemeId + '\'' +
                ", chargestationId=" + chargestationId +
                ", orgoprOrgNo='" + orgoprOrgNo + '\'' +
                ", stakeholderOrgNo='" + stakeholderOrgNo + '\'' +
                ", csshdsStatus='" + csshdsStatus + '\'' +
                ", incomeRatio=" + incomeRatio +
                ", costRatio=" + costRatio +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() comparison means only exact CsshDistSchemeInfo instances can match.
        if (o == null || getClass() != o.getClass()) return false;
        CsshDistSchemeInfo that = (CsshDistSchemeInfo) o;
        // Objects.equals compares the Long station id by value, so two separately boxed 1000L ids
        // match even though they are different objects.
        return Objects.equals(csshDistSchemeId, that.csshDistSchemeId) &&
                Objects.equals(chargestationId, that.chargestationId) &&
                Objects.equals(orgoprOrgNo, that.orgoprOrgNo) &&
                Objects.equals(stakeholderOrgNo, that.stakeholderOrgNo) &&
                Objects.equals(csshdsStatus, that.csshdsStatus) &&
                Objects.equals(incomeRatio, that.incomeRatio) &&
                Objects.equals(costRatio, that.costRatio);
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so changing any field of an instance held in a
        // hashed collection changes its hash.
        return Objects.hash(csshDistSchemeId, chargestationId, orgoprOrgNo, stakeholderOrgNo, csshdsStatus, incomeRatio, costRatio);
    }
}
