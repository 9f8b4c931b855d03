/*
 * Checks QuotaAlgorithmHelper's static helpers against data saved through QuotaTestData. The first
 * is the source-list adjustment of a base quantity (getQuotaedQtyBySourceList). The second is the
 * per-result-key sum of history order quantities (getHistoryBillBaseQty). The third is the
 * ordering of suppliers by surplus rate (getHistoryRate). Small builders turn plain values into
 * the helpers' inputs: a source-list DataSet, quota row maps and a QuotaRecordDetailInfo for one
 * material in ORG. keysAndRates flattens a rate list into "priority:key:surplus" strings, so order
 * and values are checked in one assertion.
 */
package kd.mpscmm.msbd.quotamodel.business.helper;

import static kd.mpscmm.msbd.quotamodel.business.QuotaTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRateDTO;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordDetailInfo;

class QuotaAlgorithmHelperTest {

    /** The source list as QuotaService hands it to the algorithm: pm_sourcelist of the material. */
    private static DataSet sourceListDS(DynamicObject material) {
        // Filters on the material's master id with the material's own pk, which material() made
        // its own master.
        return QueryServiceHelper.queryDataSet("sourceListQuery", "pm_sourcelist", "org,supplier,enable,status,"
                        + "entryentity.material.masterid.id,entryentity.effectdate,entryentity.expirydate,"
                        + "entryentity.packagebatchqty,entryentity.maxbillbaseqty,entryentity.minbillbaseqty",
                new QFilter[]{new QFilter("entryentity.material.masterid.id", "in", material.getPkValue())}, null);
    }

    private static BigDecimal adjusted(Long supplier, DynamicObject material, String baseQty, Date bizDate, DataSet ds) {
        Long id = (Long) material.getPkValue();
        // The material's pk goes in twice, as the third and sixth arguments. Only srcAdjustBaseQty
        // of the result map is returned.
        return QuotaAlgorithmHelper.getQuotaedQtyBySourceList(supplier, ORG, id, new BigDecimal(baseQty), bizDate, id, ds)
                .get("srcAdjustBaseQty");
    }

    private static Map<String, Object> quota(Long supplier, String rate) {
        Map<String, Object> quota = new HashMap<>();
        quota.put("supplier", supplier);
        // A null rate text gives a quota row without a target, which the getHistoryRate tests use.
        quota.put("quotarate", rate == null ? null : new BigDecimal(rate));
        return quota;
    }

    /** A calculation detail for one material in ORG, with quota rows in priority 1. */
    private static QuotaRecordDetailInfo detail(DynamicObject material, List<Map<String, Object>> quotas, String... matchKeys) {
        QuotaRecordDetailInfo detail = new QuotaRecordDetailInfo();
        // Linked so the match keys keep their given order.
        detail.setMatchKey(new LinkedHashSet<>(Arrays.asList(matchKeys)));
        // Only supplier is the result key, so the history sums come back keyed by supplier id.
        detail.setQuotaResultKey(Collections.singleton("supplier"));
        detail.setQuotaQueryResultInfos(Collections.singletonMap(1, quotas));
        // Only material and org carry match values; any other match key, such as ordertype, has no
        // value here.
        Map<String, Object> matchValues = new HashMap<>();
        matchValues.put("material", material.getPkValue());
        matchValues.put("org", ORG);
        detail.setMatchValues(matchValues);
        return detail;
    }

    private static List<String> keysAndRates(List<QuotaRateDTO> rates) {
        List<String> result = new ArrayList<>();
        for (QuotaRateDTO rate : rates) {
            // stripTrailingZeros makes 7.00 and 7 print alike. toPlainString then keeps 100, which
            // stripping turns into 1E+2, printing as "100".
            result.add(rate.getPriority() + ":" + rate.getQuotaKey() + ":" + rate.getSurplusRate().stripTrailingZeros().toPlainString());
        }
        return result;
    }

    @Test
    void sourceListRoundsUpToWholePackagesBetweenTheBounds() {
        DynamicObject material = material();
        Long supplier = id();
        sourceList(supplier, material, day(-1), day(1), "100", "0", "20");
        // Worked case with max 100, min 0 and a package of 20: 45 needs 3 packages, which gives
        // 60. compareTo is used so the scale of the result does not matter.
        assertEquals(0, new BigDecimal("60").compareTo(adjusted(supplier, material, "45", day(0), sourceListDS(material))));
    }

    @Test
    void sourceListReadItselfCapsAtTheMaximumAndRaisesToTheMinimum() {
        DynamicObject material = material();
        Long supplier = id();
        sourceList(supplier, material, day(-1), day(1), "100", "10", "20");
        // With a null DataSet the helper reads the source list by itself. 150 is capped at 100,
        // not at the package multiple 160, and 5 becomes 10, not 20.
        assertEquals(0, new BigDecimal("100").compareTo(adjusted(supplier, material, "150", day(0), null)));
        assertEquals(0, new BigDecimal("10").compareTo(adjusted(supplier, material, "5", day(0), null)));
    }

    @Test
    void sourceListPassesTheBaseThroughWithoutAMatch() {
        DynamicObject material = material();
        // A fresh supplier id has no source list, so nothing can match.
        Map<String, BigDecimal> result = QuotaAlgorithmHelper.getQuotaedQtyBySourceList(id(), ORG, (Long) material.getPkValue(),
                new BigDecimal("45"), day(0), (Long) material.getPkValue(), null);
        // assertEquals uses BigDecimal.equals, so the scale must match too: the base comes back as
        // 45 with scale 0, and the package quantity as exactly BigDecimal.ZERO.
        assertEquals(new BigDecimal("45"), result.get("srcAdjustBaseQty"));
        assertEquals(BigDecimal.ZERO, result.get("packageBaseQty"));
    }

    @Test
    void sourceListDateWindowIsInclusiveAtBothEnds() {
        DynamicObject material = material();
        Long supplier = id();
        Date from = day(-1);
        Date to = day(1);
        sourceList(supplier, material, from, to, "100", "0", "20");
        // A business date equal to the effect date or to the expiry date still matches.
        assertEquals(0, new BigDecimal("60").compareTo(adjusted(supplier, material, "45", from, sourceListDS(material))));
        assertEquals(0, new BigDecimal("60").compareTo(adjusted(supplier, material, "45", to, sourceListDS(material))));
        // day() dropped the milliseconds, so this is a whole second after the expiry and falls
        // outside the window.
        Date after = new Date(to.getTime() + 1000);
        assertEquals(0, new BigDecimal("45").compareTo(adjusted(supplier, material, "45", after, sourceListDS(material))));
    }

    @Test
    void historyBaseQtyIsSummedPerResultKey() {
        DynamicObject material = material();
        Long a = id();
        Long b = id();
        order(a, material, "100", day(-1));
        order(a, material, "200", day(-1));
        order(b, material, "50", day(-1));
        DynamicObject rule = rule(true, false, PLUGIN);
        QuotaRecordDetailInfo detail = detail(material, Arrays.asList(quota(a, "60"), quota(b, "40")), "material", "org");
        Map<String, BigDecimal> qty = QuotaAlgorithmHelper.getHistoryBillBaseQty((Long) rule.getPkValue(), detail);
        // Supplier a's two orders sum to 100 + 200 = 300; b's single order gives 50. The keys are
        // the supplier ids as strings.
        assertEquals(0, new BigDecimal("300").compareTo(qty.get(a.toString())));
        assertEquals(0, new BigDecimal("50").compareTo(qty.get(b.toString())));
        // Adding validdate to the result keys leaves the map unchanged; neither the quota rows nor
        // the rule's data mapping carry that field.
        detail.setQuotaResultKey(new LinkedHashSet<>(Arrays.asList("supplier", "validdate")));
        assertEquals(qty, QuotaAlgorithmHelper.getHistoryBillBaseQty((Long) rule.getPkValue(), detail));
    }

    @Test
    void historyBaseQtySkipsARuleEntryWithoutTheMatchKeyOrAMissingRule() {
        DynamicObject material = material();
        Long a = id();
        order(a, material, "100", day(-1));
        DynamicObject rule = rule(true, false, PLUGIN);
        // The match key ordertype has no field in the rule's data mapping, so the result is null
        // rather than an empty map.
        assertNull(QuotaAlgorithmHelper.getHistoryBillBaseQty((Long) rule.getPkValue(),
                detail(material, Arrays.asList(quota(a, "100")), "material", "org", "ordertype")));
        // A fresh id names no saved rule, which also gives null.
        assertNull(QuotaAlgorithmHelper.getHistoryBillBaseQty(id(), detail(material, Arrays.asList(quota(a, "100")), "material")));
    }

    @Test
    void historyBaseQtyOfAPeriodRuleIsBoundByTheQuotaDates() {
        DynamicObject material = material();
        Long a = id();
        order(a, material, "100", day(-1));
        order(a, material, "200", day(-20));
        Map<String, Object> quota = quota(a, "100");
        // The dates go in as Timestamp values and bound a period rule's history to day(-10)
        // through day(10).
        quota.put("validdate", new Timestamp(day(-10).getTime()));
        quota.put("invaliddate", new Timestamp(day(10).getTime()));
        DynamicObject rule = rule(true, true, PLUGIN);
        Map<String, BigDecimal> qty = QuotaAlgorithmHelper.getHistoryBillBaseQty((Long) rule.getPkValue(),
                detail(material, Arrays.asList(quota), "material", "org"));
        // Only the day(-1) order lies inside the quota dates, so the sum is 100, not 300.
        assertEquals(0, new BigDecimal("100").compareTo(qty.get(a.toString())));
    }

    @Test
    void historyRateIsTargetLessWholePercentShareSortedByPriorityThenSurplus() {
        Map<String, BigDecimal> qty = new HashMap<>();
        qty.put("1", new BigDecimal("30"));
        qty.put("2", new BigDecimal("40"));
        Map<Integer, List<Map<String, Object>>> quotas = new HashMap<>();
        quotas.put(2, Arrays.asList(quota(3L, "100")));
        quotas.put(1, Arrays.asList(quota(2L, "50"), quota(1L, "50")));
        // Worked case: the history totals 70. Supplier 1 holds 30/70 = 42.857%, which becomes 43,
        // so its surplus is 50 - 43 = 7. Supplier 2 holds 57% and gets -7. Supplier 3 has no
        // history and keeps 100. Priority 1 comes before priority 2, and within a priority the
        // higher surplus comes first, whatever order the quotas were given in.
        assertEquals(Arrays.asList("1:1:7", "1:2:-7", "2:3:100"),
                keysAndRates(QuotaAlgorithmHelper.getHistoryRate(qty, quotas, Collections.singleton("supplier"))));
    }

    @Test
    void historyRateGivesZeroSharesWithoutHistoryAndANegativeSurplusWithoutTarget() {
        Map<Integer, List<Map<String, Object>>> quotas = Collections.singletonMap(1, Arrays.asList(quota(1L, "60"), quota(2L, null)));
        // Without history every share is 0, so supplier 1 keeps its target of 60. Supplier 2 has
        // no target and gets -1.
        assertEquals(Arrays.asList("1:1:60", "1:2:-1"),
                keysAndRates(QuotaAlgorithmHelper.getHistoryRate(null, quotas, Collections.singleton("supplier"))));
        Map<String, BigDecimal> qty = new HashMap<>();
        qty.put("1", new BigDecimal("30"));
        qty.put("2", new BigDecimal("40"));
        // With history 30 and 40, supplier 1 gets 60 - 43 = 17. Supplier 2, without a target, gets
        // -1 - 57 = -58, so a missing target counts as -1.
        assertEquals(Arrays.asList("1:1:17", "1:2:-58"),
                keysAndRates(QuotaAlgorithmHelper.getHistoryRate(qty, quotas, Collections.singleton("supplier"))));
    }
}
