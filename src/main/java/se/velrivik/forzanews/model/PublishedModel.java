/*
 * Base class for models that sync with a remote API. Each subclass reports whether a record is
 * published, names its remote-id column and returns that id. bindValues fills a prepared
 * SQLiteStatement from the ORM's table field list in order, binding each field at positions 1, 2
 * and so on. Any registered TypeSerializer runs first, and the Java type decides the SQLite
 * binding. getLongOrNull decodes the -1 marker that Language writes for a null id.
 */
package se.velrivik.forzanews.model;

import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.util.Log;
import com.activeandroid.util.ReflectionUtils;

import java.lang.reflect.Field;

public abstract class PublishedModel extends Model {

    public abstract boolean published();

    public abstract String remoteIdName();

    public abstract Long remoteId();


    public void bindValues(SQLiteStatement statement) {
        // SQLite parameters are 1-based. index advances once per field even when reading that
        // field fails, so later fields keep their positions.
        int index = 1;
        for (Field field : Cache.getTableInfo(getClass()).getFields()) {
            Class<?> fieldType = field.getType();
            // Model fields are private, so reflection needs access switched on to read them.
            field.setAccessible(true);
            try {
                Object value = field.get(this);
                if (value != null) {
                    // A serializer converts a field to a storable type; fieldType then becomes the
                    // serialized value's class, so the branches below bind by that class.
                    final TypeSerializer typeSerializer = Cache.getParserForType(fieldType);
                    if (typeSerializer != null) {
                        // serialize data
                        value = typeSerializer.serialize(value);
                        // new value
                        if (value != null) {
                            fieldType = value.getClass();
                            if (!fieldType.equals(typeSerializer.getSerializedType())) {
                                // A mismatched type only logs a warning; the value is still bound
                                // by its actual class.
                                Log.w(String.format("TypeSerializer returned wrong type: expected a %s but got a %s",
                                        typeSerializer.getSerializedType(), fieldType));



                            }
                        }
                    }
                }
                // bind the value according to its type
                if (value == null) {
                    // A null field, or a serializer that returns null, binds SQL NULL.
                    statement.bindNull(index);
                } else if (fieldType.equals(Byte.class) || fieldType.equals(byte.class)) {
                    // Integral types bind as SQLite integers.
                    statement.bindLong(index, (Byte) value);
                } else if (fieldType.equals(Short.class) || fieldType.equals(short.class)) {
                    statement.bindLong(index, (Short) value);
                } else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
                    statement.bindLong(index, (Integer) value);
                } else if (fieldType.equals(Long.class) || fieldType.equals(long.class)) {
                    statement.bindLong(index, (Long) value);
                } else if (fieldType.equals(Float.class) || fieldType.equals(float.class)) {
                    // Float and double bind as SQLite reals.
                    statement.bindDouble(index, (Float) value);
                } else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) {
                    statement.bindDouble(index, (Double) value);
                } else if (fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) {
                    // Booleans are stored as 1 or 0.
                    statement.bindLong(index, (Boolean) value ? 1 : 0);
                } else if (fieldType.equals(Character.class) || fieldType.equals(char.class)) {
                    // Characters and strings bind as text.
                    statement.bindString(index, value.toString());
                } else if (fieldType.equals(String.class)) {
                    statement.bindString(index, value.toString());
                } else if (ReflectionUtils.isModel(fieldType)) {
                    // A related Model is stored as its row id.
                    long entityId = ((Model) value).getId();
                    statement.bindLong(index, entityId);
                } else if (ReflectionUtils.isSubclassOf(fieldType, Enum.class)) {
                    // Enums bind by name() rather than ordinal, so reordering constants does not
                    // change the stored text.
                    statement.bindString(index, ((Enum<?>) value).name());
                }
            } catch (IllegalArgumentException e) {
                // A reflection failure is logged and that one parameter stays unbound; the loop
                // goes on to the next field.
                Log.e(e.getClass().getName(), e);
            } catch (IllegalAccessException e) {
                Log.e(e.getClass().getName(), e);
            }
            index++;
        }
    }

    /**
     * Any negative value maps to null: 42 gives 42, while -1 gives null.
     */
    public Long getLongOrNull(Parcel parcel) {
        Long value = parcel.readLong();
        return value >= 0 ? value : null;
    }
}
