// Stand-in for the ActiveAndroid library (not served by any registry), written from the app's calls.
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Table name, id column and column fields of one model class. The field list starts with Model's
 * own id field, then the @Column fields of the class and its superclasses up to Model, the
 * topmost class first and each class in declaration order.
 */
public final class TableInfo {

    private final String tableName;
    private final String idName;
    private final List<Field> fields;
    private final Map<Field, String> columnNames = new HashMap<Field, String>();

    TableInfo(Class<? extends Model> type) {
        Table table = findTable(type);
        // A class without @Table throws here, while ActiveAndroid uses the class's simple name as
        // the table name; findTable also searches superclasses, where ActiveAndroid reads only the
        // class's own annotation.
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table annotation");
        }
        tableName = table.name();
        idName = table.id();

        List<Field> list = new ArrayList<Field>();
        Field idField = Model.idField();
        list.add(idField);
        columnNames.put(idField, idName);

        LinkedList<Class<?>> chain = new LinkedList<Class<?>>();
        for (Class<?> c = type; c != null && !c.equals(Model.class); c = c.getSuperclass()) {
            chain.addFirst(c);
        }
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) {
                    continue;
                }
                if (sqlType(field.getType()) == null) {
                    throw new IllegalArgumentException("Unsupported column type " + field.getType().getName()
                            + " of " + c.getName() + "." + field.getName());
                }
                field.setAccessible(true);
                list.add(field);
                columnNames.put(field, column.name());
            }
        }
        fields = Collections.unmodifiableList(list);
    }

    private static Table findTable(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Table table = c.getAnnotation(Table.class);
            if (table != null) {
                return table;
            }
        }
        return null;
    }

    public String getTableName() {
        return tableName;
    }

    public List<Field> getFields() {
        return fields;
    }

    public String getColumnName(Field field) {
        return columnNames.get(field);
    }

    String getIdName() {
        return idName;
    }

    /**
     * CREATE TABLE and CREATE INDEX statements, each safe to run on a database that has them.
     */
    List<String> getCreateStatements() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
                .append(" (").append(idName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        List<String> indexes = new ArrayList<String>();
        for (Field field : fields.subList(1, fields.size())) {
            Column column = field.getAnnotation(Column.class);
            String name = columnNames.get(field);
            sql.append(", ").append(name).append(' ').append(sqlType(field.getType()));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
            if (column.index()) {
                indexes.add("CREATE INDEX IF NOT EXISTS index_" + tableName + "_" + name
                        + " ON " + tableName + " (" + name + ")");
            }
        }
        sql.append(')');
        List<String> statements = new ArrayList<String>();
        statements.add(sql.toString());
        statements.addAll(indexes);
        return statements;
    }

    /**
     * The SQL type a field of this Java type is stored as, or null if it cannot be stored.
     */
    static String sqlType(Class<?> type) {
        if (type.equals(Byte.class) || type.equals(byte.class)
                || type.equals(Short.class) || type.equals(short.class)
                || type.equals(Integer.class) || type.equals(int.class)
                || type.equals(Long.class) || type.equals(long.class)
                || type.equals(Boolean.class) || type.equals(boolean.class)
                || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        if (type.equals(Float.class) || type.equals(float.class)
                || type.equals(Double.class) || type.equals(double.class)) {
            return "REAL";
        }
        if (type.equals(String.class) || type.equals(Character.class) || type.equals(char.class)
                || type.isEnum()) {
            return "TEXT";
        }
        return null;
    }
}
