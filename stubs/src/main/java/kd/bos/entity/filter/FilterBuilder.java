/*
 * Stand-in of the host platform's FilterBuilder: turns a stored condition of an entity into a
 * QFilter. The condition is text in the form QFilter.of reads.
 */
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final String condition;

    public FilterBuilder(String entityName, String condition) {
        this.condition = condition;
    }

    public QFilter getQFilter() {
        return QFilter.of(condition);
    }
}
