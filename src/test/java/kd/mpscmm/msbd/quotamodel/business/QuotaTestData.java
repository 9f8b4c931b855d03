/*
 * Builds and saves the records the quota tests run against: materials, field maps, calc rules with
 * their algorithm, quota schemes, quota bills, purchase orders and source lists. It also builds
 * QuotaCalInParam requests from them. Every builder takes its fields as alternating name and value
 * arguments, which set writes onto the object. The object is then saved with SaveServiceHelper.
 * Ids for suppliers and unique entity names come from one shared counter, so each test can work on
 * data no other test has touched.
 */
package kd.mpscmm.msbd.quotamodel.business;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaCalInParam;

/**
 * Saves test data into the host stand-in the way the host does; each call makes new ids.
 */
public class QuotaTestData {

    /**
     * The plugin class name that rule() puts on the algorithm; the tests pass null instead to get
     * an algorithm without a plugin.
     */
    public static final String PLUGIN = "kd.mpscmm.msbd.quotamodel.business.algorithm.DynamicQuotaStrategy";

    /**
     * The org of every bill, order, source list and request row made here, so that org matches
     * across all of them.
     */
    public static final Long ORG = 1001L;

    /**
     * Shared across all tests in the JVM; it only grows, so two calls never return the same value.
     */
    private static long nextId = 900000L;

    /**
     * Synchronized so that concurrent tests cannot read the same value before it is incremented;
     * the first call returns 900000 and the next returns 900001.
     */
    public static synchronized Long id() {
        return nextId++;
    }

    public static Date day(int offset) {
        // Integer division drops the milliseconds, so 12345 ms becomes 12000 ms. Two calls within
        // the same second therefore agree. The offset times the long 86400000L is computed in
        // long, so day(-1) is exactly 24 hours earlier.
        return new Date(System.currentTimeMillis() / 1000 * 1000 + offset * 86400000L);
    }

    public static DynamicObject save(String entityName, Object... values) {
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject(entityName);
        set(dataEntity, values);
        // The first element of the saved array is returned, and callers read its pk from it.
        return SaveServiceHelper.save(new DynamicObject[]{dataEntity})[0];
    }

    /**
     * Returns the new row, not its parent. The whole parent is saved again on every call, so n
     * rows cost n saves.
     */
    public static DynamicObject entry(DynamicObject dataEntity, String entryName, Object... values) {
        DynamicObject row = dataEntity.getDynamicObjectCollection(entryName).addNew();
        set(row, values);
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        return row;
    }

    private static void set(DynamicObject dataEntity, Object... values) {
        // Values must come in name and value pairs. An odd count fails with
        // ArrayIndexOutOfBoundsException at values[i + 1], and a name that is not a String fails
        // the cast.
        for (int i = 0; i < values.length; i += 2) {
            dataEntity.set((String) values[i], values[i + 1]);
        }
    }

    public static DynamicObject material() {
        DynamicObject material = save("bd_material", "baseunit", save("bd_measureunits"));
        // The material is made its own master. The tests lean on this when they pass its pk both
        // as the material and as the master id.
        material.set("masterid", material);
        return material;
    }

    public static DynamicObject fieldMap(String... sourceTargets) {
        // sourceTargets pairs a source field with a target field; each pair becomes one entry row
        // of the enabled map.
        DynamicObject fieldMap = save("msbd_fieldmap", "enable", "1");
        for (int i = 0; i < sourceTargets.length; i += 2) {
            entry(fieldMap, "entryentity", "source", sourceTargets[i], "target", sourceTargets[i + 1]);
        }
        return fieldMap;
    }

    public static DynamicObject quotaMapping() {
        // Maps the names the quota service reads (supplier, material, org, quotarate, priority,
        // validdate, invaliddate) onto the quota bill's header and entry fields. The dates come
        // from the entry's effectdate and expirydate.
        return fieldMap("supplier", "entryentity.supplier", "material", "entryentity.material", "org", "org",
                "quotarate", "entryentity.quotarate", "priority", "entryentity.priority",
                "validdate", "entryentity.effectdate", "invaliddate", "entryentity.expirydate");
    }

    /** A calc rule over the history orders pm_purorderbill, its algorithm running the plugin. */
    public static DynamicObject rule(boolean resultAdjust, boolean period, String plugin) {
        DynamicObject algorithm = save("msbd_quotaalgorithm", "enable", "1", "status", "C", "plugin", plugin);
        DynamicObject rule = save("msbd_quotacalrule", "enable", "1", "status", "C", "resultadjust", resultAdjust,
                "period", period, "algorithm", algorithm);
        // One data source: purchase orders limited to billstatus C, which every order() saves. The
        // supplier and the date (biztime) are taken from the header, and the material and baseqty
        // from the entry row.
        entry(rule, "entryentity", "datasource", save("bos_entityobject", "number", "pm_purorderbill"),
                "datamapping", fieldMap("supplier", "supplier", "material", "entryentity.material", "org", "org",
                        "baseqty", "entryentity.baseqty", "date", "biztime"), "datarangejson_tag", "billstatus = 'C'");
        return rule;
    }

    /** A scheme of one calc setting per quota source and match condition. */
    public static Long scheme(DynamicObject rule, String... sourceMatches) {
        // The number QS is what checkParam names in its messages.
        DynamicObject scheme = save("msbd_quotascheme", "number", "QS", "enable", "1", "status", "C");
        // sourceMatches pairs a quota source entity with a comma-separated match condition.
        // Priority is i / 2 + 1, so the first pair gets 1 and the second gets 2.
        for (int i = 0; i < sourceMatches.length; i += 2) {
            entry(scheme, "calsettingentity", "quotasource", sourceMatches[i], "quotamapping", quotaMapping(),
                    "matchcondition", sourceMatches[i + 1], "quotacalresult", "supplier", "quotacalrule", rule, "priority", i / 2 + 1);
        }
        // Only the pk is returned; tests that need the scheme object load it again by this id.
        return (Long) scheme.getPkValue();
    }

    /** A quota bill valid from..to, its rows (supplier, target rate text or null, priority). */
    public static DynamicObject quotaBill(String entityName, DynamicObject material, Date from, Date to, Object... rows) {
        DynamicObject bill = save(entityName, "org", ORG, "billstatus", "C");
        // Rows come in triples. Every row shares the material and the from and to dates. A null
        // rate text stays null, and any other text is parsed, so "60" becomes 60.
        for (int i = 0; i < rows.length; i += 3) {
            entry(bill, "entryentity", "supplier", rows[i], "material", material,
                    "quotarate", rows[i + 1] == null ? null : new BigDecimal((String) rows[i + 1]),
                    "priority", rows[i + 2], "effectdate", from, "expirydate", to);
        }
        return bill;
    }

    public static void order(Long supplier, DynamicObject material, String baseQty, Date date) {
        // A header with supplier, ORG, biztime and status C, plus one entry row carrying the
        // material and quantity.
        entry(save("pm_purorderbill", "supplier", supplier, "org", ORG, "biztime", date, "billstatus", "C"),
                "entryentity", "material", material, "baseqty", new BigDecimal(baseQty));
    }

    public static void sourceList(Long supplier, DynamicObject material, Date from, Date to, String max, String min, String pkg) {
        // max, min and pkg must be numeric text, because each is parsed with new BigDecimal.
        entry(save("pm_sourcelist", "org", ORG, "supplier", supplier, "enable", "1", "status", "C"), "entryentity",
                "material", material, "effectdate", from, "expirydate", to, "maxbillbaseqty", new BigDecimal(max),
                "minbillbaseqty", new BigDecimal(min), "packagebatchqty", new BigDecimal(pkg));
    }

    /** A request of rows given as data key, material, base quantity. */
    public static QuotaCalInParam request(Long schemeId, Object... rows) {
        // Linked so the data keys keep their request order; a repeated key replaces the earlier
        // row.
        Map<String, Map<String, Object>> dataInfos = new LinkedHashMap<>();
        for (int i = 0; i < rows.length; i += 3) {
            Map<String, Object> row = new LinkedHashMap<>();
            // rows[i + 1] must be a DynamicObject; only its pk goes into the request.
            row.put("material", ((DynamicObject) rows[i + 1]).getPkValue());
            row.put("org", ORG);
            row.put("baseQty", new BigDecimal((String) rows[i + 2]));
            dataInfos.put((String) rows[i], row);
        }
        QuotaCalInParam in = new QuotaCalInParam();
        // A null scheme id is accepted here, and checkParam's test uses that.
        in.setQuotaSchemeID(schemeId);
        in.setDataInfos(dataInfos);
        return in;
    }
}
