/*
 * Stores note details in one table, a column per property of the record (customID in custom_id),
 * keyed by bank_detail_seq_id. save is an optimistic lock: a record is updated only where its
 * version still matches the stored one, which it then raises, and a stale record fails the save.
 */
package kd.ebg.note.common.framework.services;

import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.note.common.model.NoteReceivableInfo;
import kd.ebg.note.common.utils.SpringContextUtil;

import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;

/**
 * T fixes which record class rows map to and which properties become columns; a subclass passes
 * its table and T's class.
 */
public abstract class NoteInfoService<T extends NoteReceivableInfo> {
    private final String table;
    private final Class<T> type;
    private final String insertSql;
    private final String updateSql;

    protected NoteInfoService(String table, Class<T> type) {
        this.table = table;
        this.type = type;
        // Every writable property except fileList, which has no column; getClass has no setter, so
        // class drops out here.
        List<String> properties = Arrays.stream(BeanUtils.getPropertyDescriptors(type))
                .filter(property -> property.getWriteMethod() != null && !"fileList".equals(property.getName()))
                .map(PropertyDescriptor::getName).collect(Collectors.toList());
        // Names each column and binds it by property, e.g. (custom_id, ...) values (:customID,
        // ...).
        this.insertSql = "insert into " + table + " (" + properties.stream().map(NoteInfoService::column).collect(Collectors.joining(", "))
                + ") values (" + properties.stream().map(property -> ":" + property).collect(Collectors.joining(", ")) + ")";
        // version is left out of the set list and raised by the database, and the where clause
        // matches only the row whose version equals the record's, so a stale record updates no
        // rows.
        this.updateSql = "update " + table + " set " + properties.stream().filter(property -> !"version".equals(property))
                .map(property -> column(property) + " = :" + property).collect(Collectors.joining(", "))
                + ", version = version + 1 where bank_detail_seq_id = :bankDetailSeqId and version = :version";
    }

    /**
     * Puts an underscore before each capital that follows a lowercase letter or digit, then lowers
     * all: detailSeqId gives detail_seq_id, customID gives custom_id.
     */
    private static String column(String property) {
        return property.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    /**
     * Looked up on every call, so the Spring context must be set before any query.
     */
    private static JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    public boolean batchSeqIDExist(String batchSeqID) {
        Integer count = jdbc().queryForObject("select count(*) from " + table + " where batch_seq_id = ?", Integer.class, batchSeqID);
        return count != null && count > 0;
    }

    /**
     * The batch's records in a list that the caller may change.
     */
    public List<T> selectByBatchSeqID(String batchSeqID) {
        // Ordered by detail_seq_id as text, so batch-10 comes before batch-2.
        return jdbc().query("select * from " + table + " where batch_seq_id = ? order by detail_seq_id",
                new BeanPropertyRowMapper<T>(type) {
                    // Reads columns by the same rule that names them on write, so customID finds
                    // custom_id.
                    @Override
                    protected String underscoreName(String name) {
                        return column(name);
                    }
                }, batchSeqID);
    }

    public void insert(List<T> infos) {
        new NamedParameterJdbcTemplate(jdbc()).batchUpdate(insertSql, SqlParameterSourceUtils.createBatch(infos));
    }

    public void save(List<T> infos) {
        NamedParameterJdbcTemplate jdbc = new NamedParameterJdbcTemplate(jdbc());
        for (T info : infos) {
            // No row updated means the id is absent or the version moved since this record was
            // read.
            if (jdbc.update(updateSql, new BeanPropertySqlParameterSource(info)) == 0) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细[%s]已被更新，保存失败。",
                        "NoteInfoService_0", "ebg-note-business", new Object[0]), info.getDetailSeqId()));
            }
            // Keeps the record in step with the row, so the same list can be saved again; an
            // exception at a stale record ends the loop, leaving later records untried.
            info.setVersion(info.getVersion() + 1);
        }
    }
}
