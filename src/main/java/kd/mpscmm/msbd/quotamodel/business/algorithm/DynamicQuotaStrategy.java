/*
 * Picks one supplier combination for a single pending row. Historical order quantities from
 * QuotaAlgorithmHelper are added to quantities already given out earlier in the batch, and the
 * combined totals are turned into remaining-quota rates. The first rate that is not negative, in
 * the order getHistoryRate returns them, wins. Its quota definition supplies the result fields,
 * and the row's whole unprocessed base quantity goes to it, replaced by a source-list adjusted
 * quantity when adjustment is on. The same detail object comes back with the result and a new
 * running batch total set on it.
 */
package kd.mpscmm.msbd.quotamodel.business.algorithm;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaAlgorithmHelper;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRateDTO;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordDetailInfo;

/**
 * 动态配额：订单分给历史比例离目标比例最远（剩余配额比例最大）的供应商
 */
public class DynamicQuotaStrategy extends AbstractQuotaStrategy {

    private static final Log log = LogFactory.getLog(DynamicQuotaStrategy.class);

    @Override
    public QuotaRecordDetailInfo quotaCalculate(QuotaRecordDetailInfo calRecordDetailInfo, Boolean isResultAdjust, DataSet sourcelistDS) {
        // 历史订单基本数量加上本轮已分配数量
        Map<String, BigDecimal> allSupplierQtyMap = QuotaAlgorithmHelper.getHistoryBillBaseQty(calRecordDetailInfo.getQuotaCalRuleID(), calRecordDetailInfo);
        // A null history is treated as none; a new mutable map is needed because merge below
        // writes into it.
        if (allSupplierQtyMap == null) {
            allSupplierQtyMap = new HashMap<>(16);
        }
        Map<String, BigDecimal> currBatchQty = calRecordDetailInfo.getCurrentBatchQuotaQty();
        if (currBatchQty != null) {
            for (Map.Entry<String, BigDecimal> qty : currBatchQty.entrySet()) {
                // Batch quantities are added per result-key string: for example, history 100 plus
                // 25 already assigned in this batch gives 125 for that key.
                allSupplierQtyMap.merge(qty.getKey(), qty.getValue(), BigDecimal::add);
            }
        }
        Map<Integer, List<Map<String, Object>>> quotaDefMap = calRecordDetailInfo.getQuotaQueryResultInfos();
        Set<String> quotaRsltKey = calRecordDetailInfo.getQuotaResultKey();
        // Rates come from the combined totals, the quota definitions grouped by priority, and the
        // result keys.
        List<QuotaRateDTO> rateDTOs = QuotaAlgorithmHelper.getHistoryRate(allSupplierQtyMap, quotaDefMap, quotaRsltKey);

        // 剩余配额比例为负的供应商不能参与此订单，取排序后第一个不为负的
        QuotaRateDTO winner = null;
        if (rateDTOs != null) {
            for (QuotaRateDTO rateDTO : rateDTOs) {
                // A surplus of exactly zero still qualifies. With surpluses of -15 and +15, the
                // -15 entry is skipped even if listed first, and the +15 entry wins.
                if (rateDTO.getSurplusRate().compareTo(BigDecimal.ZERO) >= 0) {
                    winner = rateDTO;
                    break;
                }
            }
        }
        // With no qualifying rate, the detail comes back without a result and without a batch
        // update; only a log line records it.
        if (winner == null) {
            log.info("Quota,dataKey：{} 没有剩余配额比例不为负的配额", calRecordDetailInfo.getDataKey());
            return calRecordDetailInfo;
        }
        Map<String, Object> quotaInfo = null;
        // The definition is found by rebuilding each definition's key with getRsltKey and
        // comparing it to the winner's key. quotaInfo is read below without a null check, so a
        // match here is required.
        for (Map<String, Object> quotaDef : quotaDefMap.get(winner.getPriority())) {
            if (winner.getQuotaKey().equals(getRsltKey(quotaDef, quotaRsltKey))) {
                quotaInfo = quotaDef;
                break;
            }
        }

        // By default the winner receives the full unprocessed quantity, e.g. all 195 for a row
        // asking for 195.
        BigDecimal baseQty = calRecordDetailInfo.getUnprocessBaseQty();
        // Boolean.TRUE.equals makes a null flag behave like false.
        if (Boolean.TRUE.equals(isResultAdjust)) {
            // 按源清单调整数量
            Map<String, Object> matchValues = calRecordDetailInfo.getMatchValues();
            DynamicObject materialObj = BusinessDataServiceHelper.loadSingleFromCache("bd_material", "id,masterid",
                    new QFilter[]{new QFilter("id", "=", matchValues.get("material"))});
            // The master id is null when the material is not found or has no masterid.
            Long materialMasterId = materialObj != null && materialObj.getDynamicObject("masterid") != null
                    ? (Long) materialObj.getDynamicObject("masterid").getPkValue() : null;
            // Only the "srcAdjustBaseQty" entry of the returned map is used. It replaces baseQty,
            // and the lookup uses the winner's supplier with the row's org, material and quota
            // date.
            baseQty = QuotaAlgorithmHelper.getQuotaedQtyBySourceList((Long) quotaInfo.get("supplier"), (Long) matchValues.get("org"),
                    (Long) matchValues.get("material"), baseQty, calRecordDetailInfo.getQuotaDate(), materialMasterId, sourcelistDS)
                    .get("srcAdjustBaseQty");
        }

        Map<String, Object> resultInfos = new HashMap<>(16);
        // Every result key is copied from the winning definition, including validdate and
        // invaliddate if configured. With result keys [supplier] the map becomes {supplier=...,
        // baseqty=...}.
        for (String rsltKey : quotaRsltKey) {
            resultInfos.put(rsltKey, quotaInfo.get(rsltKey));
        }
        resultInfos.put("baseqty", baseQty);
        calRecordDetailInfo.setQuotaCalculateResultInfos(resultInfos);

        // 本轮累计配额：胜出的结果字段组合加上本次分配数量
        Map<String, BigDecimal> quotaedQty = currBatchQty == null ? new HashMap<>(16) : new HashMap<>(currBatchQty);
        quotaedQty.merge(winner.getQuotaKey(), baseQty, BigDecimal::add);
        calRecordDetailInfo.setCurrentBatchQuotaQty(quotaedQty);
        log.info("Quota,dataKey：{} 动态配额结果：{}", calRecordDetailInfo.getDataKey(), resultInfos);
        return calRecordDetailInfo;
    }

    // 结果字段值以$$连接，与QuotaAlgorithmHelper.getHistoryRate的key一致
    private static String getRsltKey(Map<String, Object> quotaDef, Set<String> quotaRsltKey) {
        // Values are joined in the set's iteration order, so the order must match the one used to
        // build the winner's key. A missing value is appended as the text "null".
        StringBuilder rsltKeysb = new StringBuilder();
        for (String rsltKey : quotaRsltKey) {
            // Validity dates are left out case-insensitively, so definitions that differ only in
            // their dates produce the same key.
            if (rsltKey.equalsIgnoreCase("validdate") || rsltKey.equalsIgnoreCase("invaliddate")) {
                continue;
            }
            // The separator goes only between parts: keys [supplier, material] with values 7 and 9
            // give "7$$9", and a set holding only date keys gives "".
            if (rsltKeysb.length() > 0) {
                rsltKeysb.append("$$");
            }
            rsltKeysb.append(quotaDef.get(rsltKey));
        }
        return rsltKeysb.toString();
    }
}
