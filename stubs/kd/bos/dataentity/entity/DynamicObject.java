/*
 * Stand-in for the host platform's data entity: one queried row, read by column name.
 */
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.Objects;

public class DynamicObject {
    private final Map<String, Object> row;

    public DynamicObject(Map<String, Object> row) {
        this.row = row;
    }

    public String getString(String field) {
        return Objects.toString(row.get(field), null);
    }
}
