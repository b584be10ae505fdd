/* Stand-in for the platform's query layer (com.definesys.mpaas), written from this module's callers. */
package com.definesys.mpaas.query;

import com.definesys.mpaas.common.exception.MpaasRuntimeException;
import com.definesys.mpaas.query.annotation.Column;
import com.definesys.mpaas.query.annotation.ColumnType;
import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.SQL;
import com.definesys.mpaas.query.annotation.SQLQuery;
import com.definesys.mpaas.query.annotation.Table;
import com.definesys.mpaas.query.db.PageQueryResult;
import com.definesys.mpaas.query.model.MpaasBasePojo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * A mutable builder of one SQL statement: conditions, order, SET pairs and view variables are
 * collected, and a do* method runs the statement through Spring's JdbcTemplate.
 */
public class MpaasQuery {

    private static final Pattern VAR = Pattern.compile("#([A-Za-z_][A-Za-z0-9_]*)");

    private final JdbcTemplate jdbc;
    private final List<Condition> conditions = new ArrayList<>();
    private final List<String> orders = new ArrayList<>();
    private final Map<String, Object> updates = new LinkedHashMap<>();
    private final Map<String, Object> vars = new LinkedHashMap<>();
    private boolean nextOr;
    private boolean viewMode;
    private String view;
    private String table;

    MpaasQuery(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    private static class Condition {
        final String column;
        final String operator;
        final Object value;
        final boolean or;

        Condition(String column, String operator, Object value, boolean or) {
            this.column = column;
            this.operator = operator;
            this.value = value;
            this.or = or;
        }
    }

    private MpaasQuery add(String column, String operator, Object value) {
        conditions.add(new Condition(column(column), operator, value, nextOr));
        nextOr = false;
        return this;
    }

    public MpaasQuery eq(String column, Object value) {
        return add(column, "=", value);
    }

    public MpaasQuery ne(String column, Object value) {
        return add(column, "<>", value);
    }

    public MpaasQuery lt(String column, Object value) {
        return add(column, "<", value);
    }

    public MpaasQuery lteq(String column, Object value) {
        return add(column, "<=", value);
    }

    public MpaasQuery gteq(String column, Object value) {
        return add(column, ">=", value);
    }

    public MpaasQuery like(String column, Object value) {
        return add(column, "LIKE", value);
    }

    public MpaasQuery in(String column, Collection<?> values) {
        return add(column, "IN", values == null ? null : new ArrayList<>(values));
    }

    public MpaasQuery in(String column, Object... values) {
        return add(column, "IN", values == null ? null : Arrays.asList(values));
    }

    public MpaasQuery isNull(String column) {
        return add(column, "IS NULL", null);
    }

    public MpaasQuery rowid(String column, Object value) {
        return add(column, "ROWID", value);
    }

    public MpaasQuery conjuctionOr() {
        nextOr = true;
        return this;
    }

    public MpaasQuery orderBy(String column, String direction) {
        orders.add(column(column) + ("desc".equalsIgnoreCase(direction) ? " DESC" : " ASC"));
        return this;
    }

    public MpaasQuery update(String column, Object value) {
        updates.put(column(column), value);
        return this;
    }

    public MpaasQuery table(String name) {
        this.table = name;
        return this;
    }

    public MpaasQuery viewQueryMode(boolean viewMode) {
        this.viewMode = viewMode;
        return this;
    }

    public MpaasQuery view(String name) {
        this.view = name;
        return this;
    }

    public MpaasQuery setVar(String name, Object value) {
        vars.put(name, value);
        return this;
    }

    /* ---------------------------------------------------------------- reading */

    public <T> List<T> doQuery(Class<T> type) {
        return select(type, null, null);
    }

    public <T> T doQueryFirst(Class<T> type) {
        List<T> rows = select(type, 1, 0);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public <T> PageQueryResult<T> doPageQuery(Integer page, Integer size, Class<T> type) {
        int pageNumber = page == null || page < 1 ? 1 : page;
        int pageSize = size == null || size < 1 ? 10 : size;
        List<Object> params = new ArrayList<>();
        String from = source(type, params);
        String where = where(params, true);
        Long count = run(() -> jdbc.queryForObject("SELECT COUNT(*) FROM (" + from + ") t" + where, Long.class, params.toArray()));
        List<T> result = select(type, pageSize, (pageNumber - 1) * pageSize);
        return new PageQueryResult<>(count, result);
    }

    private <T> List<T> select(Class<T> type, Integer limit, Integer offset) {
        List<Object> params = new ArrayList<>();
        String from = source(type, params);
        String where = where(params, true);
        // without conditions or order the view's own ORDER BY stays in force, paging included
        boolean plain = where.isEmpty() && orders.isEmpty();
        StringBuilder sql = new StringBuilder(plain ? from : "SELECT * FROM (" + from + ") t" + where);
        if (!orders.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", orders));
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
        }
        return run(() -> new ArrayList<>(jdbc.query(sql.toString(), rowMapper(type), params.toArray())));
    }

    /** The view's SQL with its variables bound, or the whole table. */
    private String source(Class<?> type, List<Object> params) {
        if (!viewMode || view == null) {
            return "SELECT * FROM " + tableOf(type);
        }
        String sql = viewSql(type);
        Matcher matcher = VAR.matcher(sql);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            Object value = bindable(vars.get(matcher.group(1)));
            String placeholder = "?";
            if (value instanceof Collection) {
                Collection<?> values = (Collection<?>) value;
                placeholder = values.isEmpty() ? "NULL" : values.stream().map(v -> "?").collect(Collectors.joining(", "));
                values.forEach(v -> params.add(bindable(v)));
            } else {
                params.add(value);
            }
            matcher.appendReplacement(out, placeholder);
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private String viewSql(Class<?> type) {
        SQLQuery query = type.getAnnotation(SQLQuery.class);
        if (query != null) {
            for (SQL sql : query.value()) {
                if (sql.view().equals(view)) {
                    return sql.sql();
                }
            }
        }
        throw new MpaasRuntimeException("no view " + view + " on " + type.getName(), null);
    }

    private String where(List<Object> params, boolean dropEmpty) {
        StringBuilder sql = new StringBuilder();
        for (Condition c : conditions) {
            if (dropEmpty && !"ROWID".equals(c.operator) && !"IS NULL".equals(c.operator) && isEmpty(c.value)) {
                continue;
            }
            sql.append(sql.length() == 0 ? " WHERE " : c.or ? " OR " : " AND ");
            switch (c.operator) {
                case "IS NULL":
                    sql.append(c.column).append(" IS NULL");
                    break;
                case "ROWID":
                    sql.append(c.column).append(" = ?");
                    params.add(bindable(c.value));
                    break;
                case "LIKE":
                    sql.append(c.column).append(" LIKE ?");
                    params.add(c.value == null ? null : "%" + c.value + "%");
                    break;
                case "IN":
                    sql.append(in(c, params));
                    break;
                default:
                    sql.append(c.column).append(' ').append(c.operator).append(" ?");
                    params.add(bindable(c.value));
            }
        }
        return sql.toString();
    }

    private String in(Condition c, List<Object> params) {
        if (c.value == null) {
            return "1 = 0";
        }
        List<?> values = (List<?>) c.value;
        List<?> present = values.stream().filter(Objects::nonNull).collect(Collectors.toList());
        String list = present.isEmpty() ? "1 = 0" : c.column + " IN (" + present.stream().map(v -> "?").collect(Collectors.joining(", ")) + ")";
        present.forEach(v -> params.add(bindable(v)));
        return present.size() < values.size() ? "(" + list + " OR " + c.column + " IS NULL)" : list;
    }

    private static boolean isEmpty(Object value) {
        return value == null || "".equals(value) || value instanceof Collection && ((Collection<?>) value).isEmpty();
    }

    /* ---------------------------------------------------------------- writing */

    public Object doInsert(Object pojo) {
        Class<?> type = pojo.getClass();
        Field idField = rowIdField(type);
        if (idField != null && read(idField, pojo) == null && idField.getType() == String.class) {
            write(idField, pojo, UUID.randomUUID().toString());
        }
        Map<String, Object> values = persisted(pojo);
        String sql = "INSERT INTO " + tableOf(type) + " (" + String.join(", ", values.keySet()) + ") VALUES ("
                + values.keySet().stream().map(k -> "?").collect(Collectors.joining(", ")) + ")";
        run(() -> jdbc.update(sql, values.values().toArray()));
        Object id = idField == null ? null : read(idField, pojo);
        if (pojo instanceof MpaasBasePojo && id != null) {
            ((MpaasBasePojo) pojo).setRowId(String.valueOf(id));
        }
        return id;
    }

    public void doBatchInsert(Collection<?> pojos) {
        if (pojos != null) {
            pojos.forEach(this::doInsert);
        }
    }

    public int doUpdate(Class<?> type) {
        return update(tableOf(type), updates);
    }

    public int doUpdate() {
        return update(table, updates);
    }

    public int doUpdate(Object pojo) {
        return update(tableOf(pojo.getClass()), persisted(pojo));
    }

    public int doDelete(Class<?> type) {
        List<Object> params = new ArrayList<>();
        String where = guardedWhere(params);
        return run(() -> jdbc.update("DELETE FROM " + tableOf(type) + where, params.toArray()));
    }

    private int update(String tableName, Map<String, Object> sets) {
        if (sets.isEmpty()) {
            return 0;
        }
        List<Object> params = sets.values().stream().map(MpaasQuery::bindable).collect(Collectors.toList());
        String set = sets.keySet().stream().map(k -> k + " = ?").collect(Collectors.joining(", "));
        String where = guardedWhere(params);
        return run(() -> jdbc.update("UPDATE " + tableName + " SET " + set + where, params.toArray()));
    }

    /** In UPDATE and DELETE no condition is dropped, and a statement without one touches nothing. */
    private String guardedWhere(List<Object> params) {
        String where = where(params, false);
        return where.isEmpty() ? " WHERE 1 = 0" : where;
    }

    /* ---------------------------------------------------------------- mapping */

    private static String column(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    private static String tableOf(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new MpaasRuntimeException("no @Table on " + type.getName(), null);
        }
        return table.value();
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class && c != MpaasBasePojo.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static ColumnType columnType(Field field) {
        Column column = field.getAnnotation(Column.class);
        return column == null ? ColumnType.DB : column.type();
    }

    private static String columnOf(Field field) {
        Column column = field.getAnnotation(Column.class);
        return column != null && !column.value().isEmpty() ? column.value() : column(field.getName());
    }

    private static Field rowIdField(Class<?> type) {
        return fields(type).stream().filter(f -> f.isAnnotationPresent(RowID.class)).findFirst().orElse(null);
    }

    private static Map<String, Object> persisted(Object pojo) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Field field : fields(pojo.getClass())) {
            if (columnType(field) == ColumnType.DB) {
                values.put(columnOf(field), bindable(read(field, pojo)));
            }
        }
        return values;
    }

    private static Object bindable(Object value) {
        if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    private static String key(String name) {
        return name.replace("_", "").replace("'", "").replace("\"", "").toLowerCase();
    }

    private static <T> RowMapper<T> rowMapper(Class<T> type) {
        Map<String, Field> byKey = new LinkedHashMap<>();
        for (Field field : fields(type)) {
            if (columnType(field) != ColumnType.JAVA) {
                byKey.putIfAbsent(key(field.getName()), field);
                byKey.putIfAbsent(key(columnOf(field)), field);
            }
        }
        Field idField = rowIdField(type);
        return (rs, rowNum) -> {
            T row = newInstance(type);
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                Field field = byKey.get(key(meta.getColumnLabel(i)));
                if (field != null) {
                    Object value = value(rs, i, field.getType());
                    if (value != null || !field.getType().isPrimitive()) {
                        write(field, row, value);
                    }
                }
            }
            if (row instanceof MpaasBasePojo && idField != null && read(idField, row) != null) {
                ((MpaasBasePojo) row).setRowId(String.valueOf(read(idField, row)));
            }
            return row;
        };
    }

    private static Object value(ResultSet rs, int i, Class<?> type) throws SQLException {
        if (Timestamp.class.equals(type) || Date.class.equals(type)) {
            return rs.getTimestamp(i);
        }
        if (LocalDateTime.class.equals(type)) {
            Timestamp timestamp = rs.getTimestamp(i);
            return timestamp == null ? null : timestamp.toLocalDateTime();
        }
        if (LocalDate.class.equals(type)) {
            java.sql.Date date = rs.getDate(i);
            return date == null ? null : date.toLocalDate();
        }
        if (String.class.equals(type)) {
            Object value = rs.getObject(i);
            if (value instanceof Timestamp || value instanceof LocalDateTime) {
                return rs.getTimestamp(i).toLocalDateTime().toString().replace('T', ' ');
            }
            return value == null ? null : rs.getString(i);
        }
        Object value = rs.getObject(i);
        if (value == null) {
            return null;
        }
        return DefaultConversionService.getSharedInstance().convert(value instanceof byte[] ? rs.getString(i) : value, type);
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new MpaasRuntimeException("cannot build a row of " + type.getName(), e);
        }
    }

    private static Object read(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new MpaasRuntimeException(e.getMessage(), e);
        }
    }

    private static void write(Field field, Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new MpaasRuntimeException(e.getMessage(), e);
        }
    }

    private static <R> R run(java.util.function.Supplier<R> statement) {
        try {
            return statement.get();
        } catch (DataAccessException e) {
            throw new MpaasRuntimeException(e.getMostSpecificCause().getMessage(), e);
        }
    }
}
