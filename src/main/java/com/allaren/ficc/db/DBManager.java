/*
 * Static helpers that save, read, update and delete mapped models through the DAOs cached by the
 * application's ORM helper. Most methods catch SQLException and report failure as false or null
 * instead of throwing, and several do so silently. The boolean results compare the number of
 * affected rows with the number expected.
 */
package com.allaren.ficc.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.util.TDebug;

import java.sql.SQLException;
import java.util.List;

public class DBManager {

    private static ORMHelper helper;

    static{
        // The helper is read once when the class initializes and is not reassigned here.
        helper = FiccApp.getDBHelper();
    }

    /**
     * Works as an upsert: it deletes any row with the same id and then inserts. The result of the
     * delete is ignored, so a missing earlier row does not matter. It returns true only when
     * create reports exactly one row.
     */
    public static <T> boolean save(T model, Class<T> tClass){
        boolean success = true;
        try {
            Dao<T,Integer> dao = helper.getSimpleDao(tClass);
            deleteById(tClass, model);
            int result = dao.create(model);
            if(result != 1){
                success = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * With clear set, the whole table is emptied first, so the list becomes the table's entire
     * content. Success means each create added one row: five models and five rows give true. An
     * empty list also gives true. A failure partway leaves the clear and the earlier inserts in
     * place.
     */
    public static <T> boolean saveAll(List<T> list, Class<T> tClass, boolean clear){
        boolean success = false;
        try {
            Dao<T,Integer> dao = helper.getSimpleDao(tClass);

            if(clear) {
                TableUtils.clearTable(helper.getConnectionSource(), tClass);
            }
            int result = 0;
            for (T model : list) {
                result += dao.create(model);
            }
            if(list.size() == result){
                success = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Returns the first row whose column equals value, or null when nothing matches or the query
     * fails.
     */
    public static <T> T getByEq(Class<T> tClass, String columnName, Object value) {
        T model = null;
        try{
            Dao<T,Integer> dao = helper.getSimpleDao(tClass);
            QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
            model = queryBuilder.where().eq(columnName, value).queryForFirst();
        }catch(SQLException e){
        }
        return model;
    }

    /**
     * The query has no conditions, so this is any first row, or null when the table is empty or
     * the query fails.
     */
    public static <T> T getFirst(Class<T> tClass){
        T model = null;
        try{
            Dao<T,Integer> dao = helper.getSimpleDao(tClass);
            QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
            model = dao.queryForFirst(queryBuilder.prepare());
        }catch(SQLException e){
        }
        return model;
    }

    /**
     * On error this returns null, not an empty list, so callers must check for null.
     */
    public static <T> List<T> getAll(Class<T> tClass){
        List<T> models = null;
        try{
            Dao<T,Integer> dao = helper.getSimpleDao(tClass);
            models = dao.queryForAll();
        }catch(SQLException e){
            if(TDebug.debug) {
                e.printStackTrace();
            }
        }
        return models;
    }

    public static <T> void clear(Class<T> tClass) {
        try {
            TableUtils.clearTable(helper.getConnectionSource(), tClass);
        } catch (SQLException e) {
        }
    }

    /**
     * The update has no where clause, so the column is set on every row. The result is true only
     * if exactly one row changed, so a table with several rows reports false even after all of
     * them were updated.
     */
    public static <T> boolean update(Class<T> tClass, String columnName, String columnVal) {
        boolean success = true;
        try {
            Dao<T, Integer> dao = helper.getSimpleDao(tClass);
            UpdateBuilder<T,Integer> updateBuilder = dao.updateBuilder();
            updateBuilder.updateColumnValue(columnName, columnVal);
            int result = updateBuilder.update();
            if(result != 1){
                success = false;
            }
        } catch (SQLException e) {
            success = false;
        }
        return success;
    }

    public static <T> boolean update(Class<T> tClass, T t){
        boolean success = true;
        try {
            Dao<T,Integer> dao = helper.getSimpleDao(tClass);
            int result = dao.update(t);
            if(result != 1){
                success = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * OrmLite deletes by the model's id field; true only when exactly one row is removed.
     */
    public static <T> boolean deleteByT(Class<T> tClass, T t){
        boolean success = true;
        try{
            Dao<T,Integer> dao = helper.getSimpleDao(tClass);
            int result = dao.delete(t);
            success = result==1;
        }catch(SQLException e){
            success = false;
        }
        return success;
    }

    /**
     * Matches the row by the id value taken from the given model; true only when exactly one row
     * is removed.
     */
    public static <T> boolean deleteById(Class<T> tClass, T t){
        boolean success = true;
        try {
            Dao<T,Integer> dao = helper.getSimpleDao(tClass);
            DeleteBuilder<T, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().idEq(dao, t);
            int result = deleteBuilder.delete();
            success = result==1;
        }catch(SQLException e){
            success = false;
        }
        return success;
    }

    /**
     * Removes every row where the column equals id, but reports true only when exactly one row
     * went.
     */
    public static <T> boolean deleteById(Class<T> tClass, String column, String id){
        boolean success = true;
        try {
            Dao<T,Integer> dao = helper.getSimpleDao(tClass);
            DeleteBuilder<T, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq(column, id);
            int result = deleteBuilder.delete();
            success = result==1;
        }catch(SQLException e){
            success = false;
        }
        return success;
    }

    /**
     * True only when the deleted count equals the list size. Errors are swallowed and give false.
     */
    public static <T> boolean deleteAll(Class<T> tClass, List<T> list){
        boolean success = false;
        try {
            Dao<T,Integer> dao = helper.getSimpleDao(tClass);
            int deletedRows = dao.delete(list);
            if(deletedRows == list.size()) {
                success = true;
            }
        } catch (SQLException e) {
        }
        return success;
    }

}
