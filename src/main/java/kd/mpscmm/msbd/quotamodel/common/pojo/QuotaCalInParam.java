/*
 * Request for the quota service: a scheme id plus pending rows keyed by data key, each row a map
 * from field name to value (material, org and baseQty in QuotaExample). The setter stores the
 * given map itself, without copying it.
 */
package kd.mpscmm.msbd.quotamodel.common.pojo;

import java.util.Map;

/**
 * 配额查询计算入参
 */
public class QuotaCalInParam {

    /** 配额应用方案ID */
    private Long quotaSchemeID;

    /** 待配额数据 key:dataKey value:行数据 */
    private Map<String, Map<String, Object>> dataInfos;

    public Long getQuotaSchemeID() {
        return quotaSchemeID;
    }

    public void setQuotaSchemeID(Long quotaSchemeID) {
        this.quotaSchemeID = quotaSchemeID;
    }

    public Map<String, Map<String, Object>> getDataInfos() {
        return dataInfos;
    }

    public void setDataInfos(Map<String, Map<String, Object>> dataInfos) {
        this.dataInfos = dataInfos;
    }

    @Override
    public String toString() {
        return "QuotaCalInParam{quotaSchemeID=" + quotaSchemeID + ", dataInfos=" + dataInfos + "}";
    }
}
