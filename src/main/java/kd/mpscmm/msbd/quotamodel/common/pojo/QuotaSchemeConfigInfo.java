/*
 * One calculation-setting row of a scheme as QuotaSchemeHelper.querySchemeEntry fills it: source
 * entity name, mapping id with its resolved field map, match and result field sets, rule id and
 * source range text. A row with no mapping or rule, or with blank keys, leaves those fields null.
 * Most fields have same-named counterparts on QuotaRecordDetailInfo.
 */
package kd.mpscmm.msbd.quotamodel.common.pojo;

import java.util.Map;
import java.util.Set;

/**
 * 配额应用方案的一行配额计算设置
 */
public class QuotaSchemeConfigInfo {

    /** 配额来源（实体名） */
    private String quotaSource;

    /** 配额来源映射ID */
    private Long quotaMappingID;

    /** 配额匹配条件 */
    private Set<String> quotaMatchKey;

    /** 输出结果 */
    private Set<String> quotaResultKey;

    /** 配额计算规则ID */
    private Long quotaCalRuleID;

    /** 标准字段与配额来源字段的映射 */
    private Map<String, String> quotaTgtFieldMap;

    /** 配额来源范围条件 */
    private String srcRange;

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

    /**
     * Match keys come from a comma-separated condition, e.g. [material, org] in QuotaExample, in
     * their configured order.
     */
    public Set<String> getQuotaMatchKey() {
        return quotaMatchKey;
    }

    public void setQuotaMatchKey(Set<String> quotaMatchKey) {
        this.quotaMatchKey = quotaMatchKey;
    }

    /**
     * Result keys keep their configured order, which the strategy uses when joining values into
     * one key.
     */
    public Set<String> getQuotaResultKey() {
        return quotaResultKey;
    }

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
     * This is raw condition text such as "billstatus = 'C'";
     * QuotaSchemeHelper.convertStringToQFilter can wrap such text in a FilterBuilder for an
     * entity.
     */
    public String getSrcRange() {
        return srcRange;
    }

    public void setSrcRange(String srcRange) {
        this.srcRange = srcRange;
    }
}
