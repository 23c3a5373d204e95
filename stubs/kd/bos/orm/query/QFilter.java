/*
 * Stand-in for the host platform's query filter: renders a WHERE condition with "?" parameters.
 * and() adds the other filter's condition to this one.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QFilter {
    private final StringBuilder condition;
    private final List<Object> params = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        if ("in".equals(op)) {
            Collection<?> values = (Collection<?>) value;
            condition = new StringBuilder(field + " in (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")");
            params.addAll(values);
        } else {
            condition = new StringBuilder(field + " " + op + " ?");
            params.add(value);
        }
    }

    private QFilter(String expression, List<Object> params) {
        this.condition = new StringBuilder(expression);
        this.params.addAll(params);
    }

    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, Arrays.asList(params));
    }

    public QFilter and(QFilter other) {
        condition.append(" and ").append(other.condition);
        params.addAll(other.params);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getCondition() {
        return condition.toString();
    }

    public List<Object> getParams() {
        return params;
    }
}
