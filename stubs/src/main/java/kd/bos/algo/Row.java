/*
 * Stand-in of the host platform's Row: one row of a DataSet, its values by column name. A date
 * is read as a java.sql.Timestamp.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInteger(String field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).intValue();
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null ? null : new BigDecimal(value.toString());
    }

    public Timestamp getDate(String field) {
        Object value = get(field);
        return value == null ? null : new Timestamp(((Date) value).getTime());
    }
}
