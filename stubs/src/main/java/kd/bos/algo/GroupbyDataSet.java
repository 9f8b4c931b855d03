/*
 * Stand-in of the host platform's GroupbyDataSet: rows grouped by the values of the group
 * fields, with the sums asked for; finish() gives one row per group.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final List<Map<String, Object>> rows;

    private final String[] groupFields;

    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(List<Map<String, Object>> rows, String[] groupFields) {
        if (Arrays.asList(groupFields).contains(null)) {
            throw new IllegalArgumentException("Group field is null");
        }
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            Object[] key = new Object[groupFields.length];
            for (int i = 0; i < groupFields.length; i++) {
                key[i] = row.get(groupFields[i]);
            }
            Map<String, Object> group = groups.get(Arrays.asList(key));
            if (group == null) {
                group = new LinkedHashMap<>();
                for (int i = 0; i < groupFields.length; i++) {
                    group.put(groupFields[i], key[i]);
                }
                for (String field : sumFields) {
                    group.put(field, BigDecimal.ZERO);
                }
                groups.put(Arrays.asList(key), group);
            }
            for (String field : sumFields) {
                Object value = row.get(field);
                if (value != null) {
                    group.put(field, ((BigDecimal) group.get(field)).add(new BigDecimal(value.toString())));
                }
            }
        }
        return new DataSet(new ArrayList<>(groups.values()));
    }
}
