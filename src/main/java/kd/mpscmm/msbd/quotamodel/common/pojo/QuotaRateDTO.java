/*
 * Holds one candidate's priority, joined result key and remaining-quota rate; within this class
 * only acceptQuotaRate assigns them, as there are no setters. sortDynamicQuota orders a list of
 * these for DynamicQuotaStrategy-style selection.
 */
package kd.mpscmm.msbd.quotamodel.common.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 动态配额的剩余配额比例
 */
public class QuotaRateDTO {

    /** 优先级 */
    private int priority;

    /** 结果字段组合（以$$连接） */
    private String quotaKey;

    /** 剩余配额比例=目标比例-历史比例 */
    private BigDecimal surplusRate;

    /**
     * 封装一行的剩余配额比例
     *
     * @param priority 优先级
     * @param quotaKey 结果字段组合
     * @param surplusRate 剩余配额比例
     * @return QuotaRateDTO
     */
    public static QuotaRateDTO acceptQuotaRate(int priority, String quotaKey, BigDecimal surplusRate) {
        QuotaRateDTO rate = new QuotaRateDTO();
        rate.priority = priority;
        rate.quotaKey = quotaKey;
        rate.surplusRate = surplusRate;
        return rate;
    }

    /**
     * 排序：优先级升序，同优先级按剩余配额比例降序
     *
     * @param rates 剩余配额比例
     * @return List 排序后的剩余配额比例
     */
    public static List<QuotaRateDTO> sortDynamicQuota(List<QuotaRateDTO> rates) {
        // The input is copied first, so the caller's list keeps its order.
        List<QuotaRateDTO> sorted = new ArrayList<>(rates);
        // Priority decides before the rate: (1, A, -15), (1, B, 15), (2, C, 30) sort as B, A, C
        // even though C has the largest rate. A null surplusRate throws NullPointerException
        // during comparison.
        sorted.sort(Comparator.comparingInt(QuotaRateDTO::getPriority)
                .thenComparing(QuotaRateDTO::getSurplusRate, Comparator.reverseOrder()));
        return sorted;
    }

    public int getPriority() {
        return priority;
    }

    public String getQuotaKey() {
        return quotaKey;
    }

    public BigDecimal getSurplusRate() {
        return surplusRate;
    }

    @Override
    public String toString() {
        return "QuotaRateDTO{priority=" + priority + ", quotaKey=" + quotaKey + ", surplusRate=" + surplusRate + "}";
    }
}
