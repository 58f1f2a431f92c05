/*
 * Contract for getting a DAO per table, running a callable inside one transaction and reaching the
 * object that broadcasts table changes.
 */
package net.evsavan.commons.ormlite;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.concurrent.Callable;

public interface DatabaseHelper {

    <D extends Dao<E, ?>, E> D getDao(Table<E> table) throws SQLException;

    <E> E callInTransaction(Callable<E> callable) throws SQLException;

    ChangeSupportable getChangeSupportable();

    /**
     * fireChange takes any number of tables, including none.
     */
    interface ChangeSupportable {
        void fireChange(Table<?>... tables);
    }
}
