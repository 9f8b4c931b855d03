/*
 * Stand-in of the host platform's QueryServiceHelper: queries the saved objects of an entity.
 * There is one row per object, or one per row of its entry collection when a selected field
 * names that collection ("entryentity.material"); an object whose collection is empty gives one
 * row with the entry fields null. Paths follow references and a reference reads as its pk;
 * "x as y" names a column y. orderBys ("f" or "f desc", comma-separated) names selected columns.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Builds query rows from the objects SaveServiceHelper holds: each selected path is read through a
 * lookup function, one per object or per entry row, and rows that pass meets become column maps in
 * a DataSet. The DataSet is then sorted by orderBys and, when top is zero or more, copied down to
 * its first top rows.
 */
public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String> paths = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+as\\s+");
            paths.add(parts[0]);
            columns.add(parts[parts.length - 1]);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject dataEntity : SaveServiceHelper.stored(entityName)) {
            String entry = null;
            for (String path : paths) {
                String head = path.split("\\.")[0];
                if (dataEntity.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            List<Function<String, Object>> sources = new ArrayList<>();
            if (entry == null) {
                sources.add(path -> BusinessDataServiceHelper.resolve(dataEntity, path));
            } else {
                List<DynamicObject> entryRows = dataEntity.getDynamicObjectCollection(entry);
                String prefix = entry + ".";
                for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                    sources.add(path -> !path.startsWith(prefix) ? BusinessDataServiceHelper.resolve(dataEntity, path)
                            : entryRow == null ? null : BusinessDataServiceHelper.resolve(entryRow, path.substring(prefix.length())));
                }
            }
            for (Function<String, Object> source : sources) {
                if (meets(filters, source)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 0; i < paths.size(); i++) {
                        row.put(columns.get(i), source.apply(paths.get(i)));
                    }
                    rows.add(row);
                }
            }
        }
        DataSet dataSet = new DataSet(rows);
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            dataSet = dataSet.orderBy(orderBys.split(","));
        }
        if (top < 0) {
            return dataSet;
        }
        List<Map<String, Object>> limited = new ArrayList<>();
        for (Row row : dataSet) {
            if (limited.size() == top) {
                break;
            }
            Map<String, Object> copy = new LinkedHashMap<>();
            for (String column : columns) {
                copy.put(column, row.get(column));
            }
            limited.add(copy);
        }
        return new DataSet(limited);
    }

    static boolean meets(QFilter[] filters, Function<String, Object> values) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (!filter.test(values)) {
                return false;
            }
        }
        return true;
    }
}
