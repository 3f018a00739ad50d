/* Stand-in for LitePal (org.litepal, not served): a small ORM over android.database.sqlite with
 * the members the app calls: initialize, where(...).order(...).find(...) and deleteAll. Tables are
 * made per model class when first used (see crud.TableHelper). */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.crud.TableHelper;

public class LitePal {

    private static final String DB_NAME = "litepal.db";
    private static SQLiteOpenHelper helper;

    /**
     * Opens (lazily) the app's database. Calling it again, e.g. for a new Application, drops the
     * old connection and the record of tables already checked.
     */
    public static void initialize(Context context) {
        synchronized (LitePal.class) {
            if (helper != null) {
                helper.close();
            }
            // LitePal takes the database name, version and model list from litepal.xml; this stub
            // uses a fixed name and version 1.
            helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        TableHelper.reset();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("LitePal.initialize(Context) was not called");
        }
        return helper.getWritableDatabase();
    }

    /**
     * @param conditions the where clause with ? placeholders, then one value per placeholder
     */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    /**
     * Deletes the rows of the model's table that match the conditions (all rows when none are
     * given) and returns how many were deleted.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        String table = TableHelper.table(modelClass);
        return getDatabase().delete(table, FluentQuery.clause(conditions), FluentQuery.args(conditions));
    }
}
