/*
 * The start: does the host platform's part with the stand-in in stubs/ (signs a user in, saves
 * what one quota scheme needs), then runs the quota model service on a request of three rows.
 */
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.quotamodel.business.algorithm.DynamicQuotaStrategy;
import kd.mpscmm.msbd.quotamodel.business.service.QuotaService;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaCalInParam;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordDetailInfo;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordInfo;

/**
 * Records are created with newDynamicObject, filled by key/value pairs through set, and saved.
 * Later records refer to earlier saved ones, so main builds the mappings and the algorithm before
 * the rule, and the rule before the scheme.
 */
public class QuotaExample {

    /**
     * Milliseconds per day: 24 * 3600 * 1000 = 86,400,000. The 24L keeps the arithmetic in long,
     * so 365 * DAY = 31,536,000,000 does not overflow int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * ORG and the two supplier ids are put into "org" and "supplier" fields as raw Long values,
     * while materials and units are passed as saved objects.
     */
    private static final Long ORG = 1001L;

    private static final Long SUPPLIER_A = 2001L;

    private static final Long SUPPLIER_B = 2002L;

    public static void main(String[] args) {
        // Stores the saved user's primary key under the system property kd.bos.currentUserId
        // before any service call below runs.
        DynamicObject user = save("bos_user", "number", "admin");
        System.setProperty("kd.bos.currentUserId", user.getPkValue().toString());

        DynamicObject unit = save("bd_measureunits", "number", "pcs");
        DynamicObject bolt = material("bolt", unit);
        DynamicObject nut = material("nut", unit);

        // The pairs are source/target: standard field names on the left, quota bill paths on the
        // right. QuotaSchemeHelper later reads the target column, so validdate and invaliddate
        // resolve to the entry's effectdate and expirydate.
        DynamicObject quotaMapping = fieldMap("quotamap", "supplier", "entryentity.supplier", "material", "entryentity.material",
                "org", "org", "quotarate", "entryentity.quotarate", "priority", "entryentity.priority",
                "validdate", "entryentity.effectdate", "invaliddate", "entryentity.expirydate");
        // Supplier and org are read from the order header and material and baseqty from its entry,
        // while date maps to biztime.
        DynamicObject historyMapping = fieldMap("ordermap", "supplier", "supplier", "material", "entryentity.material",
                "org", "org", "baseqty", "entryentity.baseqty", "date", "biztime");

        // The enable "1" and status "C" values are the codes EnableStatusEnum.ENABLE and
        // StatusEnum.AUDIT carry. The plugin field holds DynamicQuotaStrategy's fully qualified
        // class name.
        DynamicObject algorithm = save("msbd_quotaalgorithm", "number", "dynamic", "enable", "1", "status", "C",
                "plugin", DynamicQuotaStrategy.class.getName());
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("msbd_quotacalrule");
        set(rule, "number", "dynamicrule", "enable", "1", "status", "C", "resultadjust", true, "period", false, "algorithm", algorithm);
        set(rule.getDynamicObjectCollection("entryentity").addNew(), "datasource", save("bos_entityobject", "number", "pm_purorderbill"),
                "datamapping", historyMapping, "datarangejson_tag", "billstatus = 'C'");
        // The rule entry sends history lookups to pm_purorderbill through historyMapping, limited
        // by the text condition billstatus = 'C'; resultadjust is true.
        SaveServiceHelper.save(new DynamicObject[]{rule});

        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("msbd_quotascheme");
        set(scheme, "number", "QS-001", "enable", "1", "status", "C");
        set(scheme.getDynamicObjectCollection("calsettingentity").addNew(), "quotasource", "msbd_quotabill", "quotamapping", quotaMapping,
                "matchcondition", "material,org", "quotacalresult", "supplier", "quotacalrule", rule, "priority", 1,
                "srcrangejson_tag", "billstatus = 'C'");
        // QuotaSchemeHelper.queryScheme only finds this scheme because enable is "1" and status is
        // "C". Its one setting row splits into match keys [material, org] and result keys
        // [supplier].
        SaveServiceHelper.save(new DynamicObject[]{scheme});

        // 配额单：供应商A目标60%，B目标40%
        Date now = new Date();
        // Both rows apply to bolt only, and their validity window runs from 30 days before now to
        // 365 days after, so the current date falls inside it.
        DynamicObject quotaBill = BusinessDataServiceHelper.newDynamicObject("msbd_quotabill");
        set(quotaBill, "org", ORG, "billstatus", "C");
        set(quotaBill.getDynamicObjectCollection("entryentity").addNew(), "supplier", SUPPLIER_A, "material", bolt,
                "quotarate", new BigDecimal("60"), "priority", 1, "effectdate", new Date(now.getTime() - 30 * DAY),
                "expirydate", new Date(now.getTime() + 365 * DAY));
        set(quotaBill.getDynamicObjectCollection("entryentity").addNew(), "supplier", SUPPLIER_B, "material", bolt,
                "quotarate", new BigDecimal("40"), "priority", 1, "effectdate", new Date(now.getTime() - 30 * DAY),
                "expirydate", new Date(now.getTime() + 365 * DAY));
        // No quota bill row is created for nut, so row3 of the request has no quota defined for
        // it.
        SaveServiceHelper.save(new DynamicObject[]{quotaBill});

        // 历史订单：A 300，B 100
        order(SUPPLIER_A, bolt, "300", now);
        // With the A order above, bolt history totals 400: A holds 300 of 400 (75%) against its 60
        // target, and B holds 100 of 400 (25%) against its 40 target.
        order(SUPPLIER_B, bolt, "100", now);

        // 源清单：B 单批包装数10
        DynamicObject sourceList = BusinessDataServiceHelper.newDynamicObject("pm_sourcelist");
        set(sourceList, "org", ORG, "supplier", SUPPLIER_B, "enable", "1", "status", "C");
        set(sourceList.getDynamicObjectCollection("entryentity").addNew(), "material", bolt, "purchaseunit", unit,
                "effectdate", new Date(now.getTime() - 30 * DAY), "expirydate", new Date(now.getTime() + 365 * DAY),
                "maxbillqty", new BigDecimal("1000"), "minbillqty", BigDecimal.ZERO, "packagebatchqty", new BigDecimal("10"),
                "maxbillbaseqty", new BigDecimal("1000"), "minbillbaseqty", BigDecimal.ZERO);
        // Purchase and base limits are both 0 to 1000. B is the only supplier with a source list,
        // and only for bolt within the same date window.
        SaveServiceHelper.save(new DynamicObject[]{sourceList});

        // The cast relies on the saved scheme's primary key being a Long, which QuotaCalInParam
        // expects.
        Long schemeId = (Long) scheme.getPkValue();
        // request builds a new parameter object and row maps for each of the four calls, so no
        // call receives maps an earlier call held.
        print("checkParam(query)", QuotaService.checkParam(request(schemeId, bolt, nut), "query"));
        print("checkParam(cal)", QuotaService.checkParam(request(schemeId, bolt, nut), "cal"));
        print("quotaQuery", QuotaService.quotaQuery(request(schemeId, bolt, nut)));
        print("quotaCal", QuotaService.quotaCal(request(schemeId, bolt, nut)));
    }

    /**
     * The LinkedHashMap keeps rows in the order row1, row2, row3; two rows ask for bolt (195 and
     * 25) and one for nut (10).
     */
    private static QuotaCalInParam request(Long schemeId, DynamicObject bolt, DynamicObject nut) {
        Map<String, Map<String, Object>> dataInfos = new LinkedHashMap<>();
        dataInfos.put("row1", row(bolt, "195"));
        dataInfos.put("row2", row(bolt, "25"));
        dataInfos.put("row3", row(nut, "10"));
        QuotaCalInParam in = new QuotaCalInParam();
        in.setQuotaSchemeID(schemeId);
        in.setDataInfos(dataInfos);
        return in;
    }

    /**
     * DynamicQuotaStrategy reads "material" and "org" from these match values and casts them to
     * Long, so both are stored as primary-key values.
     */
    private static Map<String, Object> row(DynamicObject material, String baseQty) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("material", material.getPkValue());
        row.put("org", ORG);
        row.put("baseQty", new BigDecimal(baseQty));
        return row;
    }

    /**
     * For each detail, print uses the calculate result when it is set and the query result
     * otherwise. Null values print as empty text.
     */
    private static void print(String job, QuotaRecordInfo record) {
        System.out.println("== " + job + ": success=" + record.getSuccess() + ", detail=" + record.getDetail());
        for (QuotaRecordDetailInfo detail : record.getQuotaRecordDetails()) {
            Object result = detail.getQuotaCalculateResultInfos() != null ? detail.getQuotaCalculateResultInfos()
                    : detail.getQuotaQueryResultInfos();
            System.out.println("   " + detail.getDataKey() + ": " + (result != null ? result : "") + " "
                    + (detail.getRecordDetail() != null ? detail.getRecordDetail() : ""));
        }
    }

    /**
     * Gives the material a masterid that refers to itself; DynamicQuotaStrategy resolves the
     * master id through this field when adjusting by source list.
     */
    private static DynamicObject material(String number, DynamicObject unit) {
        DynamicObject material = save("bd_material", "number", number, "baseunit", unit);
        material.set("masterid", material);
        return material;
    }

    /**
     * sourceTargets must come in source/target pairs; an odd count makes sourceTargets[i + 1]
     * throw ArrayIndexOutOfBoundsException. Each pair becomes one entry row.
     */
    private static DynamicObject fieldMap(String number, String... sourceTargets) {
        DynamicObject fieldMap = BusinessDataServiceHelper.newDynamicObject("msbd_fieldmap");
        set(fieldMap, "number", number, "enable", "1");
        for (int i = 0; i < sourceTargets.length; i += 2) {
            set(fieldMap.getDynamicObjectCollection("entryentity").addNew(), "source", sourceTargets[i], "target", sourceTargets[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{fieldMap})[0];
    }

    /**
     * The order is dated 10 days ago with billstatus "C", matching the rule's range condition.
     */
    private static void order(Long supplier, DynamicObject material, String baseQty, Date now) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
        set(order, "supplier", supplier, "org", ORG, "biztime", new Date(now.getTime() - 10 * DAY), "billstatus", "C");
        set(order.getDynamicObjectCollection("entryentity").addNew(), "material", material, "baseqty", new BigDecimal(baseQty));
        SaveServiceHelper.save(new DynamicObject[]{order});
    }

    /**
     * Returns the first element of the saved array rather than the unsaved object, so callers get
     * the saved record and its primary key.
     */
    private static DynamicObject save(String entityName, Object... values) {
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject(entityName);
        set(dataEntity, values);
        return SaveServiceHelper.save(new DynamicObject[]{dataEntity})[0];
    }

    /**
     * Takes alternating key/value arguments: each key must be a String (otherwise a
     * ClassCastException), an odd count throws at values[i + 1], and no arguments leave the object
     * unchanged.
     */
    private static void set(DynamicObject dataEntity, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            dataEntity.set((String) values[i], values[i + 1]);
        }
    }
}
