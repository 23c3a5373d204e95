/*
 * Stand-in for the host platform's query service: selects the fields from the entity's table in
 * the project's database, one DynamicObject per row.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.ebg.note.common.utils.SpringContextUtil;

import org.springframework.jdbc.core.JdbcTemplate;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        List<String> conditions = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (QFilter filter : filters) {
            conditions.add(filter.getCondition());
            params.addAll(filter.getParams());
        }
        // This stub uses the entity name as a table and builds the SQL from the fields and
        // conditions directly through Spring's JdbcTemplate, unlike the platform helper, which
        // resolves them through its ORM.
        String sql = "select " + fields + " from " + entity + " where " + String.join(" and ", conditions);
        DynamicObjectCollection collection = new DynamicObjectCollection();
        SpringContextUtil.getBean(JdbcTemplate.class).queryForList(sql, params.toArray())
                .forEach(row -> collection.add(new DynamicObject(row)));
        return collection;
    }
}
