/*
 * Carries one pending row through query and calculation: its key and outcome, the scheme setting
 * it was matched under, the quota definitions found for it, the quantity, date and match values,
 * and the results. DynamicQuotaStrategy reads the match values, definitions, result keys, quantity
 * and date from it, and writes back the calculate result and a new batch total. Plain getters and
 * setters store and return the given references without copying.
 */
package kd.mpscmm.msbd.quotamodel.common.pojo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 配额查询/计算记录单明细（一行待配额数据）
 */
public class QuotaRecordDetailInfo {

    /** 数据key */
    private String dataKey;

    /** 本行是否成功 */
    private Boolean dataSuccess;

    /** 本行说明 */
    private String recordDetail;

    /** 配额来源（实体名） */
    private String quotaSource;

    /** 配额来源映射ID */
    private Long quotaMappingID;

    /** 配额匹配条件 */
    private Set<String> matchKey;

    /** 输出结果 */
    private Set<String> quotaResultKey;

    /** 配额计算规则ID */
    private Long quotaCalRuleID;

    /** 标准字段与配额来源字段的映射 */
    private Map<String, String> quotaTgtFieldMap;

    /** 查询到的配额 key:优先级 value:配额行 */
    private Map<Integer, List<Map<String, Object>>> quotaQueryResultInfos;

    /** 待配额基本数量 */
    private BigDecimal unprocessBaseQty;

    /** 基本单位ID */
    private Long baseUnitID;

    /** 配额日期 */
    private Date quotaDate;

    /** 行数据（匹配值） */
    private Map<String, Object> matchValues;

    /** 本轮已分配数量 key:结果字段组合 */
    private Map<String, BigDecimal> currentBatchQuotaQty;

    /** 配额计算结果 */
    private Map<String, Object> quotaCalculateResultInfos;

    /**
     * dataKey labels the log lines DynamicQuotaStrategy writes and the lines QuotaExample prints.
     */
    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public Boolean getDataSuccess() {
        return dataSuccess;
    }

    public void setDataSuccess(Boolean dataSuccess) {
        this.dataSuccess = dataSuccess;
    }

    public String getRecordDetail() {
        return recordDetail;
    }

    /**
     * recordDetail is printed after the result by QuotaExample when it is not null.
     */
    public void setRecordDetail(String recordDetail) {
        this.recordDetail = recordDetail;
    }

    public String getQuotaSource() {
        return quotaSource;
    }

    public void setQuotaSource(String quotaSource) {
        this.quotaSource = quotaSource;
    }

    public Long getQuotaMappingID() {
        return quotaMappingID;
    }

    public void setQuotaMappingID(Long quotaMappingID) {
        this.quotaMappingID = quotaMappingID;
    }

    public Set<String> getMatchKey() {
        return matchKey;
    }

    public void setMatchKey(Set<String> matchKey) {
        this.matchKey = matchKey;
    }

    public Set<String> getQuotaResultKey() {
        return quotaResultKey;
    }

    /**
     * The strategy joins result values in this set's iteration order when building keys, and
     * copies each of these fields into the result map.
     */
    public void setQuotaResultKey(Set<String> quotaResultKey) {
        this.quotaResultKey = quotaResultKey;
    }

    public Long getQuotaCalRuleID() {
        return quotaCalRuleID;
    }

    public void setQuotaCalRuleID(Long quotaCalRuleID) {
        this.quotaCalRuleID = quotaCalRuleID;
    }

    public Map<String, String> getQuotaTgtFieldMap() {
        return quotaTgtFieldMap;
    }

    public void setQuotaTgtFieldMap(Map<String, String> quotaTgtFieldMap) {
        this.quotaTgtFieldMap = quotaTgtFieldMap;
    }

    /**
     * Keys are priorities; DynamicQuotaStrategy looks up the winner's priority here and expects
     * that list to contain the winning definition.
     */
    public Map<Integer, List<Map<String, Object>>> getQuotaQueryResultInfos() {
        return quotaQueryResultInfos;
    }

    public void setQuotaQueryResultInfos(Map<Integer, List<Map<String, Object>>> quotaQueryResultInfos) {
        this.quotaQueryResultInfos = quotaQueryResultInfos;
    }

    public BigDecimal getUnprocessBaseQty() {
        return unprocessBaseQty;
    }

    /**
     * This quantity is what the winning supplier receives unless source-list adjustment replaces
     * it.
     */
    public void setUnprocessBaseQty(BigDecimal unprocessBaseQty) {
        this.unprocessBaseQty = unprocessBaseQty;
    }

    public Long getBaseUnitID() {
        return baseUnitID;
    }

    public void setBaseUnitID(Long baseUnitID) {
        this.baseUnitID = baseUnitID;
    }

    /**
     * The quota date is passed to the source-list lookup when result adjustment is on.
     */
    public Date getQuotaDate() {
        return quotaDate;
    }

    public void setQuotaDate(Date quotaDate) {
        this.quotaDate = quotaDate;
    }

    public Map<String, Object> getMatchValues() {
        return matchValues;
    }

    /**
     * The strategy casts the "material" and "org" entries to Long.
     */
    public void setMatchValues(Map<String, Object> matchValues) {
        this.matchValues = matchValues;
    }

    public Map<String, BigDecimal> getCurrentBatchQuotaQty() {
        return currentBatchQuotaQty;
    }

    /**
     * DynamicQuotaStrategy sets a new map here rather than changing the old one, so a map obtained
     * before the call keeps its old totals.
     */
    public void setCurrentBatchQuotaQty(Map<String, BigDecimal> currentBatchQuotaQty) {
        this.currentBatchQuotaQty = currentBatchQuotaQty;
    }

    public Map<String, Object> getQuotaCalculateResultInfos() {
        return quotaCalculateResultInfos;
    }

    /**
     * After a successful calculation, this holds every configured result field plus "baseqty".
     */
    public void setQuotaCalculateResultInfos(Map<String, Object> quotaCalculateResultInfos) {
        this.quotaCalculateResultInfos = quotaCalculateResultInfos;
    }

    @Override
    public String toString() {
        // The output includes every field, so the full definitions and maps appear when a detail
        // is logged or printed.
        return "QuotaRecordDetailInfo{dataKey=" + dataKey + ", dataSuccess=" + dataSuccess
                + ", recordDetail=" + recordDetail + ", quotaSource=" + quotaSource
                + ", quotaMappingID=" + quotaMappingID + ", matchKey=" + matchKey
                + ", quotaResultKey=" + quotaResultKey + ", quotaCalRuleID=" + quotaCalRuleID
                + ", quotaTgtFieldMap=" + quotaTgtFieldMap + ", quotaQueryResultInfos=" + quotaQueryResultInfos
                + ", unprocessBaseQty=" + unprocessBaseQty + ", baseUnitID=" + baseUnitID
                + ", quotaDate=" + quotaDate + ", matchValues=" + matchValues
                + ", currentBatchQuotaQty=" + currentBatchQuotaQty
                + ", quotaCalculateResultInfos=" + quotaCalculateResultInfos + "}";
    }
}
