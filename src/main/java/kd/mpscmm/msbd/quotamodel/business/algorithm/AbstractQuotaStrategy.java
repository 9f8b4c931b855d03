package kd.mpscmm.msbd.quotamodel.business.algorithm;

import kd.bos.algo.DataSet;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordDetailInfo;

/**
 * 配额算法插件，由配额算法（msbd_quotaalgorithm）的plugin按类名创建，需有公共无参构造
 */
public abstract class AbstractQuotaStrategy {

    /**
     * 计算一行的配额
     *
     * @param calRecordDetailInfo 待配额明细
     * @param isResultAdjust 是否按源清单调整结果
     * @param sourcelistDS 源清单，逐行计算时为null
     * @return QuotaRecordDetailInfo 填好计算结果的明细
     */
    public abstract QuotaRecordDetailInfo quotaCalculate(QuotaRecordDetailInfo calRecordDetailInfo, Boolean isResultAdjust, DataSet sourcelistDS);
}
