/*
 * The outcome of one query or calculation run: overall success and message, start and end time,
 * the scheme and executor ids, one detail per pending row, and the running quantities per match
 * group. QuotaExample prints success, detail and each row's result from it.
 */
package kd.mpscmm.msbd.quotamodel.common.pojo;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 配额查询/计算记录单
 */
public class QuotaRecordInfo {

    /** 是否成功 */
    private Boolean success;

    /** 说明 */
    private String detail;

    /** 执行开始时间 */
    private LocalDateTime executeBeginTime;

    /** 执行结束时间 */
    private LocalDateTime executeEndTime;

    /** 配额应用方案ID */
    private Long quotaSchemeID;

    /** 执行人ID */
    private Long executorID;

    /** 配额明细 */
    private List<QuotaRecordDetailInfo> quotaRecordDetails = new ArrayList<>(16);

    /** 本轮累计配额 key:匹配字段组合 value:(key:结果字段组合 value:基本数量) */
    private Map<String, Map<String, BigDecimal>> currBatchQuotaQty;

    /**
     * success is a Boolean and may be null; QuotaExample prints it as is.
     */
    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public LocalDateTime getExecuteBeginTime() {
        return executeBeginTime;
    }

    public void setExecuteBeginTime(LocalDateTime executeBeginTime) {
        this.executeBeginTime = executeBeginTime;
    }

    public LocalDateTime getExecuteEndTime() {
        return executeEndTime;
    }

    public void setExecuteEndTime(LocalDateTime executeEndTime) {
        this.executeEndTime = executeEndTime;
    }

    public Long getQuotaSchemeID() {
        return quotaSchemeID;
    }

    public void setQuotaSchemeID(Long quotaSchemeID) {
        this.quotaSchemeID = quotaSchemeID;
    }

    public Long getExecutorID() {
        return executorID;
    }

    public void setExecutorID(Long executorID) {
        this.executorID = executorID;
    }

    /**
     * The list starts empty with capacity 16, so iterating it works before any detail is added;
     * passing null to the setter removes that guarantee.
     */
    public List<QuotaRecordDetailInfo> getQuotaRecordDetails() {
        return quotaRecordDetails;
    }

    public void setQuotaRecordDetails(List<QuotaRecordDetailInfo> quotaRecordDetails) {
        this.quotaRecordDetails = quotaRecordDetails;
    }

    /**
     * Each inner map has the same shape as a detail's currentBatchQuotaQty, which
     * DynamicQuotaStrategy reads and replaces per row.
     */
    public Map<String, Map<String, BigDecimal>> getCurrBatchQuotaQty() {
        return currBatchQuotaQty;
    }

    public void setCurrBatchQuotaQty(Map<String, Map<String, BigDecimal>> currBatchQuotaQty) {
        this.currBatchQuotaQty = currBatchQuotaQty;
    }

    @Override
    public String toString() {
        return "QuotaRecordInfo{success=" + success + ", detail=" + detail + ", executeBeginTime=" + executeBeginTime
                + ", executeEndTime=" + executeEndTime + ", quotaSchemeID=" + quotaSchemeID + ", executorID=" + executorID
                + ", quotaRecordDetails=" + quotaRecordDetails + ", currBatchQuotaQty=" + currBatchQuotaQty + "}";
    }
}
