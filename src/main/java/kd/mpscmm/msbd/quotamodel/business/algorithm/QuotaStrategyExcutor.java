/*
 * Holds a strategy, a row detail, the adjust flag and a source-list data set given through
 * setters, then passes them unchanged to one quotaCalculate call and returns its result. If no
 * strategy is set, executeAlgorithm throws NullPointerException; other unset fields reach the
 * strategy as null.
 */
package kd.mpscmm.msbd.quotamodel.business.algorithm;

import kd.bos.algo.DataSet;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordDetailInfo;

/**
 * 配额算法执行器
 */
public class QuotaStrategyExcutor {

    private AbstractQuotaStrategy quotaStrategy;

    private QuotaRecordDetailInfo calRecordDetailInfo;

    private Boolean isResultAdjust;

    private DataSet sourcelistDS;

    public void setQuotaStrategy(AbstractQuotaStrategy quotaStrategy) {
        this.quotaStrategy = quotaStrategy;
    }

    public void setCalRecordDetailInfo(QuotaRecordDetailInfo calRecordDetailInfo) {
        this.calRecordDetailInfo = calRecordDetailInfo;
    }

    public void setIsResultAdjust(Boolean isResultAdjust) {
        this.isResultAdjust = isResultAdjust;
    }

    public void setSourcelistDS(DataSet sourcelistDS) {
        this.sourcelistDS = sourcelistDS;
    }

    /**
     * 执行配额算法
     *
     * @return QuotaRecordDetailInfo 算法返回的明细
     */
    public QuotaRecordDetailInfo executeAlgorithm() {
        return quotaStrategy.quotaCalculate(calRecordDetailInfo, isResultAdjust, sourcelistDS);
    }
}
