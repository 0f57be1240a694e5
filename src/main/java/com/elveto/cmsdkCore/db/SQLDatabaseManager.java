package com.elveto.cmsdkCore.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.elveto.cmsdkCore.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * This class holds one process-wide writable connection. All fields are static, so a second
 * instance would share the same database.
 */
public final class SQLDatabaseManager {

    public static final String TAG = "SQLDatabaseManager";
    private static CMSDKDatabaseHelper mDatabaseHelper;
    private static SQLiteDatabase mDatabase;
    private volatile static SQLDatabaseManager mInstance = null;

    /**
     * Opens the database, which may trigger onCreate or onUpgrade, and throws SQLException if
     * opening fails.
     */
    private SQLDatabaseManager(Context context) throws SQLException {
        mDatabaseHelper = CMSDKDatabaseHelper.getInstance(context);
        mDatabase = mDatabaseHelper.getWritableDatabase();
    }


    /**
     * Provides SQL Manager singleton
     *
     * @param context Context must be non-null
     * @return instance if exists already or create a new instance
     * @throws SQLException  If database was not opened on try for that
     */
    public static SQLDatabaseManager getInstance(Context context) throws SQLException {
        if (mInstance == null) {
            synchronized (SQLDatabaseManager.class) {
                if (mInstance == null) {
                    mInstance = new SQLDatabaseManager(context);
                }
            }
        } else {
            // This reopens the connection after close() has been called, but only through
            // getInstance. Callers that kept an old instance reference will use a closed database.
            if (!mDatabase.isOpen()) {
                mDatabase = mDatabaseHelper.getWritableDatabase();
            }
        }
        return mInstance;
    }

    /**
     * Close all connection to database
     */
    public void close() {
        if (mDatabase != null) {
            mDatabase.close();
        }
    }

    /**
     * Builds an AND of id column equals id value for each id. For example, ids {5, 7} on columns
     * {a, b} give "a = 5 AND b = 7 ". An empty id array gives an empty clause, which matches every
     * row.
     */
    private String whereClauseCreator(Itemable object) {

        String whereClause = "";
        int k = object.getId().length;
        for (int i = 0; i < k; i++) {
            whereClause = whereClause + object.getIdColumnName()[i] + " = " + object.getId()[i] + " ";
            if (i != (k - 1)) {
                whereClause = whereClause + "AND ";
            }
        }
        return whereClause;
    }

    /**
     * Entries equal to -1 are left out of the condition. For example, {-1, 7} gives "b = 7 ". If
     * every entry is -1 the clause is empty, which matches every row.
     */
    private String whereClauseCreator(Itemable obj, long[] array) {

        String wClause = "";
        int k = obj.getId().length;
        for (int i = 0; i < k; i++) {
            if (array[i] != -1) {
                wClause = wClause + obj.getIdColumnName()[i] + " = " + array[i] + " ";

                boolean operandNeeded = false;
                // AND is appended only if some later entry is not -1, so the clause never ends
                // with a dangling AND.
                for (int j = i + 1; j < array.length; j++) {
                    if (array[j] != -1) {
                        operandNeeded = true;
                    }
                }
                if (operandNeeded) {
                    wClause = wClause + "AND ";
                }

            }
        }
        return wClause;
    }

    /**
     * Counting records that was founden by joining two or more tables.
     *
     * @param distinct      is query distinct.
     * @param obj           array of objects that will be joined.
     * @param selection     following where clause after joining tables.
     * @param selectionArgs A TableColumns to insert into main where and main togather
     * @param order         An order for querying
     * @param groupBy group by query
     * @param having having query
     * @param limit          a limit number for result
     * @return number of selected items
     */
    public long joinCount(boolean distinct, Itemable[] obj, String selection, String[] selectionArgs,
                          String order, String groupBy, String having, String limit) {
        long count = 0;

        // A join needs at least two tables. With fewer, the count is 0 without running any query.
        if (obj == null || obj.length < 2) {
            return count;
        }

        String myTables = tableBuilder(obj);

        // Only the first object's columns are selected, so rows are counted as rows of the joined
        // result.
        Cursor cursor = mDatabase.query(distinct, myTables, obj[0].getTableColumns(),
                selection, selectionArgs, groupBy, having, order, limit);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Joins every object in obj to master in a star shape. getJoinKind must return text ending in
     * a space, because the table name is appended straight after it.
     */
    private String tableBuilder(Itemable master, Itemable[] obj) {
        String result = master.getTableName() + " ";

        for (int i = 0; i < obj.length; i++) {
            result = result + master.getJoinKind(obj[i]) +
                    obj[i].getTableName() + " ON (" + master.getJoinKeyName(obj[i]) +
                    " = " + obj[i].getJoinKeyName(master) + ") ";
        }
        return result;
    }

    /**
     * Joins the tables as a chain, each one to the one before it. For example, [A, B, C] gives "A
     * <kind> B ON (...) <kind> C ON (...)".
     */
    private String tableBuilder(Itemable[] obj) {
        String result = obj[0].getTableName() + " ";

        for (int i = 1; i < obj.length; i++) {
            result += obj[i - 1].getJoinKind(obj[i]) +
                    obj[i].getTableName() + " ON (" + obj[i - 1].getJoinKeyName(obj[i]) +
                    " = " + obj[i].getJoinKeyName(obj[i - 1]) + ") ";
        }
        return result;
    }

    /**
     * @param master        master table to connect join with
     * @param obj           array of objects that will be joined
     * @param selection     following where clause after joining tables.
     * @param selectionArgs A TableColumns to insert into main where and main together
     * @param order         An order for querying
     * @param groupBy group by query
     * @param having having query
     * @return the joined items, or null if nothing was found or fewer than two objects were given
     */
    public ArrayList<Itemable> joinQuery(boolean distinct, Itemable master, Itemable[] obj, String selection,
                                         String[] selectionArgs, String order, String groupBy, String having, String limit) {
        // Returns null when fewer than two objects are given, even though master is added to the
        // join separately.
        if (obj == null || (obj != null && obj.length < 2)) {
            return null;
        }

        String theTables = tableBuilder(master, obj);

        Cursor cursor = mDatabase.query(distinct, theTables, master.getTableColumns(),
                selection, selectionArgs,
                groupBy, having, order, limit);
        return cursorExtracter(cursor, master);
    }

    /**
     * Producing a join table with specified objects in Array.
     *
     * @param obj           array of objects that will be joined.
     * @param selection     following where clause after joining tables.
     * @param selectionArgs A TableColumns to insert into main where and main together
     * @param order         An order for querying
     * @param groupBy group by query
     * @param having having query
     * @param limit          limit number for rows
     * @return an ArrayList<Itemable> that was joined by specified conditions.
     */
    public ArrayList<Itemable> joinQuery(boolean distinct, Itemable[] obj, String selection, String[] selectionArgs,
                                         String order, String groupBy, String having, String limit) {

        // Unlike the overload above, this has no length check. An empty or null array throws
        // before any query runs.
        String theTables = tableBuilder(obj);

        Cursor cursor = mDatabase.query(distinct, theTables, obj[0].getTableColumns(),
                selection, selectionArgs, groupBy, having, order, limit);
        return cursorExtracter(cursor, obj[0]);
    }

    /**
     * Counting items in a locally joined table.
     *
     * @param obj           array of objects that will be joined.
     * @param selection     following where clause after joining tables.
     * @param selectionArgs a TableColumns to insert into main where and main together
     * @param order         An order for querying
     * @param groupBy group by query
     * @param having having query
     * @return number of result selected by query
     */
    public int joinQueryCount(boolean distinct, Itemable[] obj, String selection, String[] selectionArgs,
                              String order, String groupBy, String having, String limit) {
        String theTables = tableBuilder(obj);

        Cursor cursor = mDatabase.query(distinct, theTables, obj[0].getTableColumns(),
                selection, selectionArgs, groupBy, having, order, limit);
        return cursorCounter(cursor);
    }

    @Deprecated
  /*
   * @a is a master table to connect join with
   * @b is a first slave table
   * @c is a second slave table
   * @selection is a following where clause after joining tables.
   * @selectionArgs is a args to insert into main where and main togather
   * @order is an order for querying
   * @limit is a limit number for rows
   * */
    public ArrayList<Itemable> joinQuery(boolean distinct, Itemable a, Itemable b, Itemable c, String selection, String[] selectionArgs, String orderBy, String groupBy, String having, String limit) {
        // The join keyword is always a plain JOIN here, and c is joined only when b is present.
        String theTables = a.getTableName() + " ";

        if (b != null) {
            theTables = theTables + "JOIN " + b.getTableName() + " ON (" + a.getJoinKeyName(b) +
                    " = " + b.getJoinKeyName(a) + ") ";
        }

        if (c != null && b != null) {
            theTables = theTables + "JOIN " + c.getTableName() + " ON (" + b.getJoinKeyName(c) +
                    " = " + c.getJoinKeyName(b) + ") ";
        }
        Cursor cursor = mDatabase.query(distinct, theTables, a.getTableColumns(),
                selection, selectionArgs, groupBy, having, orderBy, limit);
        return cursorExtracter(cursor, a);
    }

    /**
     * Counts all rows in the cursor and always closes it. An empty or null cursor gives 0.
     */
    private int cursorCounter(Cursor cursor) {
        int counter = 0;
        if (cursor != null && cursor.moveToFirst()) {
            counter = cursor.getCount();
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return 0;
        }
        return counter;
    }

    /**
     * A null result means no rows were found, not an error. Each row is built by the object made
     * from the previous row, starting from the given prototype.
     */
    private ArrayList<Itemable> cursorExtracter(Cursor cursor, Itemable obj) {
        if (cursor != null && cursor.moveToFirst()) {
            ArrayList<Itemable> resultArray = new ArrayList<>();
            do {
                obj = obj.getInitializedObject(cursor);
                resultArray.add(obj);

            } while (cursor.moveToNext());
            cursor.close();
            return resultArray;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    private Itemable singleExtracter(Cursor cursor, Itemable obj) {
        if (cursor != null && cursor.moveToFirst()) {
            obj = obj.getInitializedObject(cursor);
            cursor.close();
            return obj;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    public ArrayList<Itemable> query(Itemable obj, String selection, String order) {
        // An empty order string counts as no ordering. A non-empty one is sorted
        // case-insensitively in ascending order, so the order argument must not already contain a
        // direction.
        String ord = ((order != null) && (!order.equals(""))) ? order + " COLLATE NOCASE ASC" : null;

        Cursor cursor = mDatabase.query(obj.getTableName(), obj.getTableColumns(), selection,
                null, null, null, ord);
        return cursorExtracter(cursor, obj);
    }

    public ArrayList<Itemable> query(Itemable obj, String selection, String groupBy, String order) {
        String ord = ((order != null) && (!order.equals(""))) ? order + " COLLATE NOCASE ASC" : null;

        Cursor cursor = mDatabase.query(obj.getTableName(), obj.getTableColumns(), selection,
                null, groupBy, null, ord);
        return cursorExtracter(cursor, obj);
    }

    /**
     * @param obj       prototype object that defines the table and builds the result items
     * @param selection where clause
     * @param orderBy   order by clause
     * @param having    having query
     * @param groupBy   group by query
     * @param limit     limit for rows
     * @param distinct  not used; the query is always distinct
     */
    public ArrayList<Itemable> query(Itemable obj, String selection, String orderBy, String having,
                                     String groupBy, String limit, boolean distinct) {
        // distinct is hard-coded to true, so the boolean parameter has no effect.
        Cursor cursor = mDatabase.query(true, obj.getTableName(), obj.getTableColumns(), selection,
                null, groupBy, having, orderBy, limit);

        return cursorExtracter(cursor, obj);
    }

    public Itemable query(Itemable obj, String selection,
                          String orderBy, String having, String groupBy, String limit) {
        String ord = ((orderBy != null) && (!orderBy.equals(""))) ? orderBy + " COLLATE NOCASE ASC" : null;
        Cursor cursor = mDatabase.query(true, obj.getTableName(), obj.getTableColumns(), selection,
                null, groupBy, having, ord, limit);
        // Only the first row is returned, even if the limit allows more.
        return singleExtracter(cursor, obj);
    }

    public boolean isExist(Itemable obj) {
        boolean isExist = false;
        String selectionStatement = whereClauseCreator(obj);
        Cursor cursor = mDatabase.query(obj.getTableName(), obj.getTableColumns(), selectionStatement,
                null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isExist = true;
            }
            cursor.close();
        }

        return isExist;
    }

    /**
     * Never returns null. When no row matches, it returns an empty list.
     */
    public ArrayList<Itemable> isExistUpdate(Itemable obj) {
        ArrayList<Itemable> updateState = null;
        String selectionStatement = whereClauseCreator(obj);
        Cursor cursor = mDatabase.query(obj.getTableName(), obj.getTableColumns(), selectionStatement,
                null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            updateState = new ArrayList<>();
            do {
                obj = obj.getInitializedObject(cursor);
                updateState.add(obj);
            } while (cursor.moveToNext());
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        if (updateState == null) {
            updateState = new ArrayList<>();
        }

        return updateState;
    }

    public long insert(Itemable obj) {
        long output = -1;
        ContentValues values = obj.getObjectFieldValues();

        // SQLiteDatabase.insert returns -1 on failure instead of throwing.
        output = mDatabase.insert(obj.getTableName(), null, values);
        return output;
    }

    /*
    * Batch insert list of itemable obj to the DataBase.
    * !Important If you are performing several operations(insert, update, delete)
    * to the db, please wrap them in a transaction,
    * it will accelerate the performance.
    * */
    public void insert(List<Itemable> list) {
        // An empty list counts as a caller error and throws, rather than doing nothing.
        if (list == null || list.isEmpty()) {
            throw new IllegalArgumentException("Argumented list is null or empty.");
        }
        for (Itemable itmbl : list) {
            insert(itmbl);
        }
    }


    public int update(Itemable obj) {
        String wClause = whereClauseCreator(obj);
        // The id values are placed into the WHERE clause as numbers, with no selection arguments.
        return mDatabase.update(obj.getTableName(), obj.getObjectFieldValues(), wClause, null);
    }

    /**
     * This is a special update function implementation that takes the values and the where clause
     * directly instead of building them from {@code obj}
     *
     * @param obj          - Itemable object that holds the tableName for where clause
     * @param vls          - ContentValues to update on row
     * @param stringClause - String where clause eg: "user_id = 10"
     * @return result of update query
     */
    public int updateTable(Itemable obj, ContentValues vls, String stringClause) {
        return mDatabase.update(obj.getTableName(), vls, stringClause, null);
    }

    // updates rows matched by the given ids; ids equal to -1 are skipped
    public int update(Itemable obj, long[] wArray) {
        String wClause = whereClauseCreator(obj, wArray);
        return mDatabase.update(obj.getTableName(), obj.getObjectFieldValues(), wClause, null);
    }

    /*
    * Batch UPDATE list of itemable obj to the DataBase.
    * !Important If you are performing several operations(insert, update, delete)
    * to the db, please wrap them in a transaction,
    * it will accelerate the performance.
    * */
    public int update(List<Itemable> list) {
        if (list == null || list.isEmpty()) {
            throw new IllegalArgumentException("Argumented list is null or empty.");
        }
        int count = 0;
        for (Itemable itmbl : list) {
            count += update(itmbl);
        }

        return count;
    }

    public int delete(Itemable obj) {
        int res = 0;
        String wClause = "";
        boolean and = false;
        for (int i = 0; i < obj.getId().length; i++) {
            if (and == true) {
                wClause = wClause + "AND ";
            }
            wClause = wClause + obj.getIdColumnName()[i] + " = " + obj.getId()[i] + " ";
            and = true;
        }
        res = mDatabase.delete(obj.getTableName(), wClause, null);

        return res;
    }

    public int delete(Itemable obj, int pos) {
        int res = 0;
        String wClause = "";
        // Deletes only by the id at index pos. A pos outside the getId range throws.
        wClause = obj.getIdColumnName()[pos] + " = " + obj.getId()[pos] + " ";
        res = mDatabase.delete(obj.getTableName(), wClause, null);

        return res;
    }

    /**
     * Builds an OR of column equals id for each id. An empty list deletes nothing and returns 0.
     */
    public int deleteById(Itemable obj, String column, List<Long> ids) {
        int res = 0;
        if (ids.isEmpty()) {
            return res;
        }
        String whereClause = "";
        for (long id : ids) {
            if (whereClause.length() > 0) {
                whereClause = whereClause + " OR ";
            }
            whereClause = whereClause + column + " = " + id + " ";
        }
        res = mDatabase.delete(obj.getTableName(), whereClause, null);
        Logger.log(TAG, "deleteById(" + obj.getTableName() + "): rowsNumber=" + res);

        return res;
    }

    /*
    * Batch delete list of Itemable obj to the DataBase.
    * !Important If you are performing several operations(insert, update, delete)
    * to the db, please wrap them in a transaction,
    * it will accelerate the performance.
    * */
    public int delete(List<Itemable> list) {
        if (list == null || list.isEmpty()) {
            throw new IllegalArgumentException("Argumented list is null or empty.");
        }
        int count = 0;
        for (Itemable itmbl : list) {
            count += delete(itmbl);
        }
        return count;
    }

    /**
     * To improve performance when insert or update some data
     *
     * @param call      Callable that will return string value
     * @param botCommit not used; the transaction is always ended
     * @return string value from callback tx argument
     */
    public String bulkUpdate(final Callable<String> call, boolean botCommit) {
        String result = null;
        if (call == null) {
            return result;
        }
        // The callable runs inside one transaction. Any exception rolls back the whole callable
        // and is reported only as a null result.
        mDatabase.beginTransaction();
        try {
            result = call.call();
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {
            mDatabase.endTransaction();
        }
        return result;
    }

    /**
     * To improve performance when insert or update some data
     *
     * @param call Callable that will return boolean type
     * @return boolean value from callback call
     */
    public boolean bulkUpdate(Callable<Boolean> call) {
        boolean result = false;
        if (call == null) {
            return result;
        }
        mDatabase.beginTransaction();
        try {
            result = call.call();
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            mDatabase.endTransaction();
        }
        return result;
    }

    /**
     * Lets other threads use the database in the middle of a long transaction. Any error is
     * swallowed and reported as false.
     */
    public boolean yieldTransaction() {
        boolean result = false;
        try {
            result = mDatabase.yieldIfContendedSafely();
        } catch (Throwable th) {
        }
        return result;
    }

    public int deleteItemHelper(Itemable observedItem, long[] ids) {
        String queryString = whereClauseCreator(observedItem, ids);
        return mDatabase.delete(observedItem.getTableName(), queryString, null);
    }

    /**
     * A null where clause deletes all rows but keeps the table.
     */
    public void cleanTable(String tableName) {
        mDatabase.delete(tableName, null, null);
    }

    /**
     * Only seven tables are cleared here. CAMPAIGN_EVENTS and NOTIFICATION_EVENTS keep their rows.
     */
    public void clearDataBase() {
        mDatabase.delete(DbContract.Tables.USER_EXTRA_DATA, null, null);
        mDatabase.delete(DbContract.Tables.USERS, null, null);
        mDatabase.delete(DbContract.Tables.APP_EVENTS, null, null);
        mDatabase.delete(DbContract.Tables.MEDIA_EVENTS, null, null);
        mDatabase.delete(DbContract.Tables.CONSUMPTION_EVENTS, null, null);
        mDatabase.delete(DbContract.Tables.CONSUMER_TAGS, null, null);
        mDatabase.delete(DbContract.Tables.MEDIA_TAGS, null, null);
    }
}
