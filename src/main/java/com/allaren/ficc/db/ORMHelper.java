/*
 * SQLite open helper built on OrmLite for the app database. On first install it creates all five
 * model tables, and on upgrade it adds two of them. It caches one DAO per model class so repeated
 * lookups reuse it. close empties that cache and releases the shared helper.
 */
package com.allaren.ficc.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.allaren.ficc.model.ActiveModel;
import com.allaren.ficc.model.CategoryNumModel;
import com.allaren.ficc.model.Contact;
import com.allaren.ficc.model.GroupContact;
import com.allaren.ficc.model.UserModel;
import com.allaren.ficc.util.TDebug;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class ORMHelper extends OrmLiteSqliteOpenHelper {

    private Map<String,Dao> daos = new HashMap<>();

    public ORMHelper(Context context) {
        // DB_VER is a compile-time constant, so it can be used here even though it is declared
        // below. Raising it makes existing installs run onUpgrade.
        super(context, DBConfig.DB_NAME_ORM, null, DB_VER);
    }

    private static final int DB_VER = 3;

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {

            TableUtils.createTable(connectionSource, UserModel.class);
            TableUtils.createTable(connectionSource, Contact.class);
            TableUtils.createTable(connectionSource, CategoryNumModel.class);
            TableUtils.createTable(connectionSource, GroupContact.class);
            TableUtils.createTable(connectionSource, ActiveModel.class);
        } catch (SQLException e) {
            // Errors are printed only in debug builds and never reach the caller. A table that
            // fails to create is simply left missing.
            if(TDebug.debug) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVer, int newVer) {
        try {
            // Any older version gets only these two tables, each created unless it already exists.
            TableUtils.createTableIfNotExists(connectionSource, GroupContact.class);
            TableUtils.createTableIfNotExists(connectionSource, ActiveModel.class);
        } catch (SQLException e) {
            if(TDebug.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The cache is keyed by the simple class name. On SQLException this returns null. It must not
     * be called after close, which sets the cache to null.
     */
    public <T> Dao<T,Integer> getSimpleDao(Class<T> tClass){
        Dao<T,Integer> dao = null;
        try {
            String model = tClass.getSimpleName();
            if(daos.containsKey(model)) {
                dao = daos.get(model);
            }else{
                dao = getDao(tClass);
                daos.put(model, dao);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return dao;
    }

    @Override
    public void close() {
        super.close();
        daos.clear();
        daos = null;
        // Hands the helper back to OrmLite's OpenHelperManager, which counts how many users it
        // has.
        OpenHelperManager.releaseHelper();
    }
}
