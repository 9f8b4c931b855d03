/*
 * Stand-in of the host platform's DataSet: rows of named columns held in memory. Every
 * operation but close returns a new DataSet and leaves this one as it is, so it can be read again.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row> {

    private final List<Map<String, Object>> rows;

    /** Stand-in only: a DataSet of the given rows. */
    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    /** The condition is read as QFilter.of reads it; a name on the right is a key of params. */
    public DataSet filter(String expr, Map<String, Object> params) {
        QFilter filter = QFilter.of(expr, params);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (filter.test(row::get)) {
                result.add(row);
            }
        }
        return new DataSet(result);
    }

    /** The number of rows whose field is not null, or of its distinct values. */
    public int count(String field, boolean distinct) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (row.get(field) != null) {
                values.add(row.get(field));
            }
        }
        return distinct ? new HashSet<>(values).size() : values.size();
    }

    /** Releases the rows; a closed DataSet reads as empty. */
    public void close() {
        rows.clear();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet union(DataSet other) {
        List<Map<String, Object>> result = new ArrayList<>(rows);
        result.addAll(other.rows);
        return new DataSet(result);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows, fields);
    }

    public DataSet select(String... fields) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> selected = new LinkedHashMap<>();
            for (String field : fields) {
                selected.put(field, row.get(field));
            }
            result.add(selected);
        }
        return new DataSet(result);
    }

    /** Each field is "name" or "name desc"; nulls come first. */
    public DataSet orderBy(String[] fields) {
        Comparator<Map<String, Object>> order = (a, b) -> 0;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            Comparator<Map<String, Object>> one = (a, b) -> {
                Object x = a.get(parts[0]);
                Object y = b.get(parts[0]);
                return x == null || y == null ? Boolean.compare(x != null, y != null) : QFilter.compare(x, y);
            };
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? one.reversed() : one);
        }
        List<Map<String, Object>> result = new ArrayList<>(rows);
        result.sort(order);
        return new DataSet(result);
    }
}
