/*
 * Adds to an existing table any configured columns it lacks, so a schema upgrade keeps its rows.
 * alterTableAppendColumn reads the table's current column names with an empty query. It then runs
 * one ALTER TABLE ... ADD COLUMN for each field whose column name is absent. The new column's
 * definition comes from the database type, just as it would for CREATE TABLE.
 */
package net.evsavan.commons.ormlite;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.misc.IOUtils;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpgradeHelper {

    private final ConnectionSource mConnectionSource;

    public UpgradeHelper(ConnectionSource connectionSource, int oldVer, int newVer) {
        mConnectionSource = connectionSource;
    }

    public void alterTableAppendColumn(Table<?> table) throws SQLException {
        DatabaseType databaseType = mConnectionSource.getDatabaseType();
        String tableName = table.config.getTableName();
        StringBuilder escapedName = new StringBuilder();
        databaseType.appendEscapedEntityName(escapedName, tableName);
        Dao<?, ?> dao = DaoManager.createDao(mConnectionSource, table.config);
        // LIMIT 0 returns no rows, yet the results still report the table's column names.
        GenericRawResults<String[]> results = dao.queryRaw("SELECT * FROM " + escapedName + " LIMIT 0");
        List<String> columns = Arrays.asList(results.getColumnNames());
        IOUtils.closeQuietly(results);
        // One list takes all four extra outputs of appendColumnArg, since only the column text
        // appended to sql is used.
        List<String> ignored = new ArrayList<>();
        for (FieldType fieldType : table.config.getFieldTypes(databaseType)) {
            // List.contains matches names exactly. A stored "title" skips field title, while a
            // field "genre" missing from the table gets added.
            if (!columns.contains(fieldType.getColumnName())) {
                StringBuilder sql = new StringBuilder("ALTER TABLE ").append(escapedName).append(" ADD COLUMN ");
                databaseType.appendColumnArg(tableName, sql, fieldType, ignored, ignored, ignored, ignored);
                dao.executeRaw(sql.toString());
            }
        }
    }
}
