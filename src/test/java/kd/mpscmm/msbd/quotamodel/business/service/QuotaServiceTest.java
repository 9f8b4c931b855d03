/*
 * Runs QuotaService's checkParam, quotaQuery and quotaCal end to end on saved schemes, quota
 * bills, purchase orders and source lists. Each test saves its own data through QuotaTestData and
 * sends a request of data-keyed rows. It then reads the returned record's details by data key.
 * Where bills from other tests could match, a test uses a fresh material or a source entity name
 * made unique with id(). The service's messages are compared as whole strings, so any change to
 * their wording or spacing breaks these tests.
 */
package kd.mpscmm.msbd.quotamodel.business.service;

import static kd.mpscmm.msbd.quotamodel.business.QuotaTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaCalInParam;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordDetailInfo;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordInfo;

class QuotaServiceTest {

    /**
     * The detail text a row gets when its quota source gives no quota row for it.
     */
    private static final String NOT_FOUND = "配额来源中未查询到配额信息";

    /**
     * The detail text a quotaCal row gets when it ends without a result.
     */
    private static final String NOT_QUOTAED = "配额条件不符合或者配额来源中未查询到配额信息";

    /** The last detail of the data key: the one the record ends with for that row. */
    private static QuotaRecordDetailInfo detail(QuotaRecordInfo record, String dataKey) {
        QuotaRecordDetailInfo found = null;
        // No break, so the last detail with the key wins. If none matches, null is returned, and
        // supplierOf and baseQtyOf then fail with NullPointerException.
        for (QuotaRecordDetailInfo detail : record.getQuotaRecordDetails()) {
            if (dataKey.equals(detail.getDataKey())) {
                found = detail;
            }
        }
        return found;
    }

    private static Object supplierOf(QuotaRecordInfo record, String dataKey) {
        return detail(record, dataKey).getQuotaCalculateResultInfos().get("supplier");
    }

    private static BigDecimal baseQtyOf(QuotaRecordInfo record, String dataKey) {
        // The result key is lowercase baseqty, unlike the request's baseQty.
        return (BigDecimal) detail(record, dataKey).getQuotaCalculateResultInfos().get("baseqty");
    }

    @Test
    void checkParamPassesAUsableScheme() {
        Long scheme = scheme(rule(true, false, PLUGIN), "msbd_quotabill", "material,org");
        // The check runs in cal mode, so the algorithm with its plugin is checked as well.
        assertTrue(QuotaService.checkParam(request(scheme), "cal").getSuccess());
    }

    @Test
    void checkParamRefusesAMissingOrDisabledScheme() {
        // A request without a scheme id is refused before any lookup.
        assertEquals("参数[配额应用方案ID]为必填项，不能为空", QuotaService.checkParam(request(null), "query").getDetail());
        // A saved scheme that is not enabled reads as not found or unusable, and the message names
        // its pk.
        DynamicObject scheme = save("msbd_quotascheme", "number", "QS", "enable", "0", "status", "C");
        QuotaRecordInfo record = QuotaService.checkParam(request((Long) scheme.getPkValue()), "query");
        assertFalse(record.getSuccess());
        assertEquals("传入参数中配额应用方案" + scheme.getPkValue() + "未查找或不可用", record.getDetail());
    }

    @Test
    void checkParamReportsAllProblemsOfOneRowWithItsRowNumber() {
        DynamicObject rule = rule(true, false, PLUGIN);
        Long scheme = scheme(rule, "msbd_quotabill", "material");
        // Adds a second calc setting without a match condition, calc rule or priority. entry()
        // saves the reloaded scheme with it.
        entry(BusinessDataServiceHelper.loadSingleFromCache(scheme, "msbd_quotascheme"), "calsettingentity", "quotasource", "msbd_quotabill",
                "quotamapping", quotaMapping(), "quotacalresult", "supplier");
        QuotaRecordInfo record = QuotaService.checkParam(request(scheme), "query");
        assertFalse(record.getSuccess());
        // The row number counts from 1, and each of the three problems is followed by a space.
        assertEquals("传入参数中配额应用方案QS，第2行中配额匹配条件为空 配额计算规则为空 优先级为空 ", record.getDetail());
    }

    @Test
    void checkParamChecksTheAlgorithmForCalOnly() {
        DynamicObject rule = rule(true, false, PLUGIN);
        // The rule loses its algorithm; query mode does not look at it, while cal mode reports it
        // for row 1.
        rule.set("algorithm", null);
        Long scheme = scheme(rule, "msbd_quotabill", "material");
        assertTrue(QuotaService.checkParam(request(scheme), "query").getSuccess());
        assertEquals("传入参数中配额应用方案QS，第1行中配额计算规则中配额算法为空 ",
                QuotaService.checkParam(request(scheme), "cal").getDetail());
    }

    @Test
    void quotaQueryFindsTheQuotaOfEachRow() {
        DynamicObject found = material();
        DynamicObject none = material();
        DynamicObject bill = quotaBill("msbd_quotabill", found, day(-1), day(1), id(), "60", 1);
        Long scheme = scheme(rule(true, false, PLUGIN), "msbd_quotabill", "material,org");
        // r1 uses a material with a bill; r2 uses one without any.
        QuotaRecordInfo record = QuotaService.quotaQuery(request(scheme, "r1", found, "5", "r2", none, "5"));
        assertTrue(record.getSuccess());
        // The first quota row of priority 1 names the bill it came from as quotaId.
        assertEquals(bill.getPkValue(), detail(record, "r1").getQuotaQueryResultInfos().get(1).get(0).get("quotaId"));
        assertEquals(NOT_FOUND, detail(record, "r2").getRecordDetail());
    }

    @Test
    void quotaQueryTakesTheNewestValidBillGroupedByPriority() {
        DynamicObject material = material();
        Long a = id();
        Long b = id();
        quotaBill("msbd_quotabill", material, day(-1), day(1), a, "100", 1);
        DynamicObject newest = quotaBill("msbd_quotabill", material, day(-1), day(1), a, "60", 1, b, "40", 2);
        Long scheme = scheme(rule(true, false, PLUGIN), "msbd_quotabill", "material,org,validdate");
        Map<Integer, List<Map<String, Object>>> quotas = detail(QuotaService.quotaQuery(request(scheme, "r1", material, "5")), "r1")
                .getQuotaQueryResultInfos();
        // The priority groups come back in order 1, 2, both taken from the newer bill, which is
        // the only one holding b.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(quotas.keySet().toArray()));
        assertEquals(a, quotas.get(1).get(0).get("supplier"));
        assertEquals(b, quotas.get(2).get(0).get("supplier"));
        // Both bills are valid, yet only the newer one is used: a would be 100 at priority 1 if
        // the older one were.
        assertEquals(newest.getPkValue(), quotas.get(2).get(0).get("quotaId"));
    }

    @Test
    void quotaQueryRowByRowSkipsANewerExpiredBill() {
        // A unique source name, so only the two bills saved below exist for it.
        String source = "msbd_quotabill_" + id();
        DynamicObject material = material();
        DynamicObject valid = quotaBill(source, material, day(-10), day(10), id(), "100", 1);
        // Saved later, but it expired yesterday; matching on validdate must skip it in favour of
        // the older valid bill.
        quotaBill(source, material, day(-10), day(-1), id(), "100", 1);
        Long scheme = scheme(rule(true, false, PLUGIN), source, "validdate");
        QuotaRecordInfo record = QuotaService.quotaQuery(request(scheme, "r1", material, "5"));
        assertEquals(valid.getPkValue(), detail(record, "r1").getQuotaQueryResultInfos().get(1).get(0).get("quotaId"));
    }

    @Test
    void quotaQueryGivesARowMissingAMatchValueNotFound() {
        DynamicObject material = material();
        quotaBill("msbd_quotabill", material, day(-1), day(1), id(), "100", 1);
        QuotaCalInParam in = request(scheme(rule(true, false, PLUGIN), "msbd_quotabill", "material,org"), "r1", material, "5", "r2", material, "5");
        // r1 lacks org entirely and r2 has a null material; both end as not found even though a
        // bill matches the material.
        in.getDataInfos().get("r1").remove("org");
        in.getDataInfos().get("r2").put("material", null);
        QuotaRecordInfo record = QuotaService.quotaQuery(in);
        assertEquals(NOT_FOUND, detail(record, "r1").getRecordDetail());
        assertEquals(NOT_FOUND, detail(record, "r2").getRecordDetail());
    }

    @Test
    void quotaQueryLetsALaterSettingPickUpWhatAnEarlierOneLeft() {
        DynamicObject first = material();
        DynamicObject second = material();
        quotaBill("msbd_quotabill", first, day(-1), day(1), id(), "100", 1);
        DynamicObject later = quotaBill("msbd_quotabill_later", second, day(-1), day(1), id(), "100", 1);
        // Two settings: msbd_quotabill at priority 1, then msbd_quotabill_later at priority 2.
        // Each material has a bill in only one of the two sources.
        Long scheme = scheme(rule(true, false, PLUGIN), "msbd_quotabill", "material,org", "msbd_quotabill_later", "material,org");
        QuotaRecordInfo record = QuotaService.quotaQuery(request(scheme, "r1", first, "5", "r2", second, "5"));
        assertEquals(later.getPkValue(), detail(record, "r2").getQuotaQueryResultInfos().get(1).get(0).get("quotaId"));
        // r1 was already served by the first setting and ends with a single priority group.
        assertEquals(1, detail(record, "r1").getQuotaQueryResultInfos().size());
    }

    @Test
    void quotaCalGivesEachRowToTheSupplierFurthestBelowItsTarget() {
        DynamicObject material = material();
        Long a = id();
        Long b = id();
        quotaBill("msbd_quotabill", material, day(-1), day(1), a, "60", 1, b, "40", 1);
        order(a, material, "300", day(-1));
        order(b, material, "100", day(-1));
        sourceList(b, material, day(-1), day(1), "1000", "0", "10");
        Long scheme = scheme(rule(true, false, PLUGIN), "msbd_quotabill", "material,org");
        // Worked case with targets a 60 and b 40 over a history of 300 and 100. Shares are 75 and
        // 25, so the surpluses are a -15 and b 15, and r1 goes to b. b's source list rounds 195 up
        // to 20 packages of 10, which is 200. r2 goes to a only if r1's quantity counts toward b:
        // that makes 300 and 300, so a surplus 10 against b -10.
        QuotaRecordInfo record = QuotaService.quotaCal(request(scheme, "r1", material, "195", "r2", material, "25"));
        assertTrue(record.getSuccess());
        assertEquals(b, supplierOf(record, "r1"));
        assertEquals(0, new BigDecimal("200").compareTo(baseQtyOf(record, "r1")));
        assertEquals(a, supplierOf(record, "r2"));
    }

    @Test
    void quotaCalRowByRowKeepsTheQuantityWithoutAdjustAndSkipsAnExpiredBill() {
        String source = "msbd_quotabill_" + id();
        DynamicObject material = material();
        Long a = id();
        Long b = id();
        quotaBill(source, material, day(-10), day(10), a, "60", 1, b, "40", 1);
        quotaBill(source, material, day(-10), day(-1), a, "100", 1);
        order(a, material, "300", day(-1));
        order(b, material, "100", day(-1));
        sourceList(b, material, day(-1), day(1), "1000", "0", "10");
        // The rule has no result adjustment, and the match condition is validdate alone.
        Long scheme = scheme(rule(false, false, PLUGIN), source, "validdate");
        QuotaRecordInfo record = QuotaService.quotaCal(request(scheme, "r1", material, "25"));
        assertEquals(b, supplierOf(record, "r1"));
        // Without adjustment 25 stays 25, although b's package of 10 would make it 30.
        assertEquals(0, new BigDecimal("25").compareTo(baseQtyOf(record, "r1")));
    }

    @Test
    void quotaCalNeverGivesARowToASupplierWithoutTarget() {
        DynamicObject material = material();
        Long a = id();
        Long b = id();
        Long c = id();
        // With a history of 60 and 40, the shares are 60 and 40. That leaves a at -30 and b at
        // -20. c, without a target, gets -1: the highest surplus, yet it must still not be given
        // the row.
        quotaBill("msbd_quotabill", material, day(-1), day(1), a, "30", 1, b, "20", 1, c, null, 1);
        order(a, material, "60", day(-1));
        order(b, material, "40", day(-1));
        Long scheme = scheme(rule(true, false, PLUGIN), "msbd_quotabill", "material,org");
        QuotaRecordInfo record = QuotaService.quotaCal(request(scheme, "r1", material, "5"));
        assertFalse(record.getSuccess());
        assertEquals(NOT_QUOTAED, detail(record, "r1").getRecordDetail());
    }

    @Test
    void quotaCalLeavesRowsUnquotaedWithoutAPlugin() {
        DynamicObject material = material();
        quotaBill("msbd_quotabill", material, day(-1), day(1), id(), "100", 1);
        // The algorithm has no plugin.
        Long scheme = scheme(rule(true, false, null), "msbd_quotabill", "material,org");
        QuotaRecordInfo record = QuotaService.quotaCal(request(scheme, "r1", material, "5"));
        assertFalse(record.getSuccess());
        assertEquals(NOT_QUOTAED, detail(record, "r1").getRecordDetail());
    }

    @Test
    void quotaCalReportsAnUnknownScheme() {
        // A scheme id that was never saved: the message names the id.
        QuotaRecordInfo record = QuotaService.quotaCal(request(42L));
        assertFalse(record.getSuccess());
        assertEquals("方案42未找到配额方案，或配额方案不可用", record.getDetail());
    }
}
