/*
 * Base class for OrmLite SQLite helpers in which subclasses supply the table list and a URI for
 * each table. Database creation builds every listed table, and upgrades hand each table to
 * UpgradeHelper to append columns. DAO lookup and transactions are delegated to OrmLite over this
 * helper's connection source. Change notifications go through a ChangeSupportable that each
 * constructor creates, which by default notifies the Android ContentResolver at each changed
 * table's URI.
 */
package net.evsavan.commons.ormlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class SQLiteDatabaseHelper extends OrmLiteSqliteOpenHelper implements DatabaseHelper {
    
    private static final String TAG = SQLiteDatabaseHelper.class.getSimpleName();
    
    /**
     * Assigned once in each constructor from createChangeSupportable and returned unchanged by
     * getChangeSupportable.
     */
    private final DatabaseHelper.ChangeSupportable mChangeSupport; 

    public SQLiteDatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory,
            int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
        mChangeSupport = createChangeSupportable(context);
    }

    public SQLiteDatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory,
            int databaseVersion, File configFile) {
        super(context, databaseName, factory, databaseVersion, configFile);
        mChangeSupport = createChangeSupportable(context);
    }

    public SQLiteDatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory,
            int databaseVersion, InputStream stream) {
        super(context, databaseName, factory, databaseVersion, stream);
        mChangeSupport = createChangeSupportable(context);
    }

    public SQLiteDatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory,
            int databaseVersion, int configFileId) {
        super(context, databaseName, factory, databaseVersion, configFileId);
        mChangeSupport = createChangeSupportable(context);
    }

    /**
     * Runs inside this class's constructors, before any subclass field initializers, so an
     * override must not depend on subclass instance state.
     */
    protected ChangeSupportable createChangeSupportable(Context context) {
        return new ContentResolverChangeSupport(context);
    }

    @Override
    public <D extends Dao<E, ?>, E> D getDao(Table<E> table) throws SQLException {
        // The result is unchecked: D must match the DAO type DaoManager creates for
        // table.dataClass(), or the caller gets a ClassCastException where it assigns the result.
        return DaoManager.createDao(getConnectionSource(), table.dataClass());
    }

    @Override
    public <E> E callInTransaction(Callable<E> callable) throws SQLException {
        // OrmLite commits when the callable returns normally and rolls back when it throws,
        // returning the callable's result.
        return TransactionManager.callInTransaction(getConnectionSource(), callable);
    }

    @Override
    public ChangeSupportable getChangeSupportable() {
        return mChangeSupport;
    }

    @Override
    public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
        // Tables are created in the order getTables returns them. A failure is rethrown, so the
        // open fails and no version is recorded.
        try {
            for (Table<?> table : getTables()) {
                TableUtils.createTable(connectionSource, table.config);
            }
        } catch (SQLException ex) {
            Log.e(TAG, "Unable to create database", ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource,
                          int oldVer, int newVer) {
        // Upgrades only append columns, table by table. Any exception is rethrown, so the open
        // fails and the old version stays.
        try {
            UpgradeHelper upgradeHelper = new UpgradeHelper(connectionSource, oldVer, newVer);
            for (Table<?> table : getTables()) {
                upgradeHelper.alterTableAppendColumn(table);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unable to upgrade database from version " + oldVer + " to new "
                    + newVer, ex);
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Read again on every onCreate and onUpgrade, and the list order sets the order in which
     * tables are created and upgraded.
     */
    protected abstract List<Table<?>> getTables();
    /**
     * Used only by ContentResolverChangeSupport to turn a changed table into the URI whose
     * observers are notified.
     */
    protected abstract Uri getUri(Table<?> table); 

    /**
     * A non-static inner class, so it can call the enclosing helper's getUri for each table.
     */
    protected class ContentResolverChangeSupport extends AbstractChangeSupport {
        
        private final Context mContext;

        protected ContentResolverChangeSupport(Context context) {
            mContext = context;
        }
        
        protected void notifyChange(Uri uri) {
            // Passing a null observer means no registered observer is skipped, so every observer
            // of the URI is notified.
            mContext.getContentResolver().notifyChange(uri, null);
        }
        
        @Override
        protected void notifyChange(Table<?>... tables) {
            // Sends one notification per argument in the given order, so an empty call sends
            // nothing and a repeated table is notified twice.
            for (Table<?> table : tables) {
                notifyChange(SQLiteDatabaseHelper.this.getUri(table));
            }
        }
        
    }
}
