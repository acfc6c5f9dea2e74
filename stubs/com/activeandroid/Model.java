// Stand-in for the ActiveAndroid library (not served by any registry), written from the app's calls.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Base of the stored classes. A model is stored in the table named by its @Table; id is the row
 * id, null until the model is saved or loaded. Two models are equal when they have the same table
 * and the same non-null id.
 */
public abstract class Model {

    private Long id;

    public final Long getId() {
        return id;
    }

    /**
     * Inserts the model when it has no id yet, otherwise updates the row with its id (inserting it
     * again under that id if the row is gone). Unique columns resolve conflicts as their
     * onUniqueConflict says.
     */
    public final void save() {
        TableInfo info = Cache.getTableInfo(getClass());
        List<Field> fields = info.getFields();
        ContentValues values = new ContentValues();
        for (Field field : fields.subList(1, fields.size())) {
            putValue(values, info.getColumnName(field), readField(field));
        }
        SQLiteDatabase db = Cache.openDatabase();
        if (id != null) {
            int updated = db.update(info.getTableName(), values, info.getIdName() + " = ?",
                    new String[]{id.toString()});
            if (updated > 0) {
                return;
            }
            // Re-inserting under the old id is this stub's own rule; ActiveAndroid's save only
            // updates when the model has an id, so a missing row stays missing there.
            values.put(info.getIdName(), id);
        }
        // ActiveAndroid's save returns the id and notifies content observers of the change; this
        // one returns nothing and notifies no one.
        id = db.insertOrThrow(info.getTableName(), null, values);
    }

    /**
     * Sets the id field and each column field from the cursor's current row, matching columns by
     * name. Columns missing from the cursor leave their field unchanged, as does NULL in a
     * primitive field.
     */
    public final void loadFromCursor(Cursor cursor) {
        TableInfo info = Cache.getTableInfo(getClass());
        for (Field field : info.getFields()) {
            int index = cursor.getColumnIndex(info.getColumnName(field));
            if (index < 0) {
                continue;
            }
            Class<?> type = field.getType();
            Object value = cursor.isNull(index) ? null : readColumn(cursor, index, type);
            if (value == null && type.isPrimitive()) {
                continue;
            }
            try {
                field.set(this, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot set " + field, e);
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (id == null || !(other instanceof Model)) {
            return false;
        }
        Model that = (Model) other;
        return id.equals(that.id)
                && Cache.getTableName(getClass()).equals(Cache.getTableName(that.getClass()));
    }

    @Override
    public int hashCode() {
        if (id == null) {
            return super.hashCode();
        }
        return 31 * Cache.getTableName(getClass()).hashCode() + id.hashCode();
    }

    static Field idField() {
        try {
            Field field = Model.class.getDeclaredField("id");
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object readField(Field field) {
        try {
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read " + field, e);
        }
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Byte || value instanceof Short || value instanceof Integer
                || value instanceof Long) {
            values.put(column, ((Number) value).longValue());
        } else if (value instanceof Float || value instanceof Double) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof String || value instanceof Character) {
            values.put(column, value.toString());
        } else if (value instanceof Model) {
            Long modelId = ((Model) value).getId();
            if (modelId == null) {
                values.putNull(column);
            } else {
                values.put(column, modelId);
            }
        } else if (value instanceof Enum) {
            values.put(column, ((Enum<?>) value).name());
        } else {
            // ActiveAndroid first passes such a value through a registered serializer; this stub
            // has none and throws.
            throw new IllegalArgumentException("Cannot store a " + value.getClass().getName() + " in " + column);
        }
    }

    private static Object readColumn(Cursor cursor, int index, Class<?> type) {
        if (type.equals(Long.class) || type.equals(long.class)) {
            return cursor.getLong(index);
        } else if (type.equals(Integer.class) || type.equals(int.class)) {
            return cursor.getInt(index);
        } else if (type.equals(Short.class) || type.equals(short.class)) {
            return cursor.getShort(index);
        } else if (type.equals(Byte.class) || type.equals(byte.class)) {
            return (byte) cursor.getInt(index);
        } else if (type.equals(Double.class) || type.equals(double.class)) {
            return cursor.getDouble(index);
        } else if (type.equals(Float.class) || type.equals(float.class)) {
            return cursor.getFloat(index);
        } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            return cursor.getLong(index) != 0;
        } else if (type.equals(String.class)) {
            return cursor.getString(index);
        } else if (type.equals(Character.class) || type.equals(char.class)) {
            String text = cursor.getString(index);
            return text.isEmpty() ? null : text.charAt(0);
        } else if (Model.class.isAssignableFrom(type)) {
            return loadById(type.asSubclass(Model.class), cursor.getLong(index));
        } else if (type.isEnum()) {
            return enumValue(type, cursor.getString(index));
        }
        throw new IllegalArgumentException("Cannot load a " + type.getName());
    }

    /**
     * The row of the given type with the given id, or null if there is none.
     */
    private static Model loadById(Class<? extends Model> type, long modelId) {
        TableInfo info = Cache.getTableInfo(type);
        // Loads a fresh object every time; ActiveAndroid first looks in its entity cache, so it
        // can hand back the same instance.
        return new Select().from(type)
                .where(info.getTableName() + "." + info.getIdName() + " = ?", modelId)
                .executeSingle();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }
}
