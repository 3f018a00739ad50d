/* Part of the LitePal stand-in (org.litepal, not served): maps model classes to tables. A table is
 * named after the lower-cased simple class name and has an "id" key plus one column per non-static,
 * non-transient field (String -> TEXT; int, long, short, boolean -> INTEGER; float, double -> REAL).
 * It is created when the class is first used; columns for fields added later are added with
 * ALTER TABLE. */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class TableHelper {

    private static final Set<Class<?>> checked = new HashSet<>();

    private TableHelper() {
    }

    /** Forgets which tables were checked, for a newly opened database. */
    public static synchronized void reset() {
        checked.clear();
    }

    /** Makes sure the model's table and columns exist and returns the table name. */
    public static synchronized String table(Class<?> modelClass) {
        // LitePal creates tables only for the models listed in litepal.xml; here any class gets
        // its table the first time it is used.
        String name = modelClass.getSimpleName().toLowerCase(Locale.US);
        if (checked.contains(modelClass)) {
            return name;
        }
        SQLiteDatabase db = LitePal.getDatabase();
        List<Field> fields = fields(modelClass);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields) {
            sql.append(", ").append(column(f)).append(' ').append(sqlType(f.getType()));
        }
        db.execSQL(sql.append(')').toString());
        Set<String> have = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + name + ")", null);
        try {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                have.add(cursor.getString(nameIndex).toLowerCase(Locale.US));
            }
        } finally {
            cursor.close();
        }
        // LitePal changes tables only when the version in litepal.xml is raised, and it also drops
        // removed columns; here missing columns are added on each class's first use after
        // initialize, and no column is ever dropped.
        for (Field f : fields) {
            if (!have.contains(column(f))) {
                db.execSQL("ALTER TABLE " + name + " ADD COLUMN " + column(f) + " " + sqlType(f.getType()));
            }
        }
        checked.add(modelClass);
        return name;
    }

    /** Runs SELECT * on the model's table and builds one object per row. Never returns null. */
    public static synchronized <T> List<T> find(Class<T> modelClass, String where, String[] args, String orderBy) {
        String table = table(modelClass);
        List<Field> fields = fields(modelClass);
        List<T> list = new ArrayList<>();
        Cursor cursor = LitePal.getDatabase().query(table, null, where, args, null, null, orderBy);
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            int idIndex = cursor.getColumnIndexOrThrow("id");
            while (cursor.moveToNext()) {
                T model = constructor.newInstance();
                for (Field f : fields) {
                    int i = cursor.getColumnIndex(column(f));
                    if (i < 0) {
                        continue;
                    }
                    if (!cursor.isNull(i)) {
                        f.set(model, read(cursor, i, f.getType()));
                    } else if (!f.getType().isPrimitive()) {
                        f.set(model, null);
                    }
                }
                if (model instanceof LitePalSupport) {
                    ((LitePalSupport) model).baseObjId = cursor.getLong(idIndex);
                }
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot build " + modelClass.getName(), e);
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Inserts the model, or updates its row when it was saved or loaded before. */
    static synchronized boolean save(LitePalSupport model) {
        String table = table(model.getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(model.getClass())) {
                put(values, column(f), f.get(model));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        SQLiteDatabase db = LitePal.getDatabase();
        if (model.baseObjId > 0) {
            return db.update(table, values, "id = ?", new String[]{String.valueOf(model.baseObjId)}) > 0;
        }
        long id = db.insert(table, null, values);
        if (id == -1) {
            return false;
        }
        model.baseObjId = id;
        return true;
    }

    private static List<Field> fields(Class<?> modelClass) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || sqlType(f.getType()) == null) {
                    continue;
                }
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static String column(Field f) {
        return f.getName().toLowerCase(Locale.US);
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        return null;
    }

    private static void put(ContentValues values, String column, Object v) {
        if (v == null) {
            values.putNull(column);
        } else if (v instanceof Boolean) {
            values.put(column, (Boolean) v ? 1 : 0);
        } else if (v instanceof Float || v instanceof Double) {
            values.put(column, ((Number) v).doubleValue());
        } else if (v instanceof Number) {
            values.put(column, ((Number) v).longValue());
        } else {
            values.put(column, v.toString());
        }
    }

    private static Object read(Cursor cursor, int i, Class<?> t) {
        if (t == String.class) {
            return cursor.getString(i);
        } else if (t == int.class || t == Integer.class) {
            return cursor.getInt(i);
        } else if (t == long.class || t == Long.class) {
            return cursor.getLong(i);
        } else if (t == short.class || t == Short.class) {
            return cursor.getShort(i);
        } else if (t == boolean.class || t == Boolean.class) {
            return cursor.getInt(i) != 0;
        } else if (t == float.class || t == Float.class) {
            return cursor.getFloat(i);
        }
        return cursor.getDouble(i);
    }
}
