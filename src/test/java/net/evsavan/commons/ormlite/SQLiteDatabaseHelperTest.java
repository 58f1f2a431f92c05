/*
 * Robolectric tests of SQLiteDatabaseHelper through a Helper subclass that supplies the table list
 * and one content URI per table. Most tests use the shared version-1 helper over Book and Author.
 * They check table creation, DAO round trips, transaction rollback and ordered change
 * notifications. The last test reopens the file at version 2 to check that missing columns are
 * added without losing rows.
 */
package net.evsavan.commons.ormlite;

import static org.junit.Assert.*;

import android.database.ContentObserver;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.db.SqliteAndroidDatabaseType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SQLiteDatabaseHelperTest {

    @DatabaseTable
    static class Book {
        @DatabaseField(generatedId = true) int id;
        @DatabaseField String title;
    }

    /**
     * It maps to the same "book" table as Book, so at version 2 that table appears to gain genre
     * and note.
     */
    @DatabaseTable(tableName = "book")
    static class BookV2 extends Book {
        @DatabaseField(defaultValue = "none") String genre;
        @DatabaseField String note;
    }

    @DatabaseTable
    static class Author {
        @DatabaseField(generatedId = true) int id;
    }

    static class Helper extends SQLiteDatabaseHelper {
        private final List<Table<?>> mTables;

        Helper(int version, Table<?>... tables) {
            super(RuntimeEnvironment.getApplication(), "test.db", null, version);
            mTables = Arrays.asList(tables);
        }

        protected List<Table<?>> getTables() {
            return mTables;
        }

        protected Uri getUri(Table<?> table) {
            return Uri.parse("content://test/" + table.config.getTableName());
        }
    }

    private static <T> Table<T> table(Class<T> dataClass) throws SQLException {
        return new Table<>(DatabaseTableConfig.fromClass(new SqliteAndroidDatabaseType(), dataClass));
    }

    private final Table<Book> mBooks = table(Book.class);
    private final Table<Author> mAuthors = table(Author.class);
    private final Helper mHelper = new Helper(1, mBooks, mAuthors);

    public SQLiteDatabaseHelperTest() throws SQLException {
    }

    @Test
    public void firstOpenCreatesEveryTable() throws SQLException {
        // Opening a helper that lists Book twice must fail. Opening the same file through mHelper
        // afterwards must still give both tables.
        assertThrows(RuntimeException.class, new Helper(1, mBooks, mBooks, mAuthors)::getWritableDatabase);
        assertTrue(mHelper.getDao(mBooks).isTableExists());
        assertTrue(mHelper.getDao(mAuthors).isTableExists());
    }

    @Test
    public void daoWritesAndReadsRows() throws SQLException {
        Dao<Book, Integer> dao = mHelper.getDao(mBooks);
        Book book = new Book();
        book.title = "Emma";
        dao.create(book);
        assertEquals("Emma", dao.queryForId(book.id).title);
    }

    @Test
    public void transactionCommitsOrRollsBack() throws SQLException {
        Dao<Book, Integer> dao = mHelper.getDao(mBooks);
        // dao.create returns the row count, 1, which callInTransaction must pass back unchanged.
        assertEquals(1, (int) mHelper.callInTransaction(() -> dao.create(new Book())));
        SQLException thrown = new SQLException();
        // The exact exception must come out, and the second insert must roll back, so the count
        // stays 1.
        assertSame(thrown, assertThrows(SQLException.class, () -> mHelper.callInTransaction(() -> {
            dao.create(new Book());
            throw thrown;
        })));
        assertEquals(1, dao.countOf());
    }

    @Test
    public void fireChangeNotifiesEachTableUriInOrder() {
        List<Uri> heard = new ArrayList<>();
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                heard.add(uri);
            }
        };
        RuntimeEnvironment.getApplication().getContentResolver()
                .registerContentObserver(Uri.parse("content://test"), true, observer);
        // A call with no tables must notify nothing, so only the two URIs from the next call are
        // heard, in argument order.
        mHelper.getChangeSupportable().fireChange();
        mHelper.getChangeSupportable().fireChange(mBooks, mAuthors);
        // Runs pending main-looper work so any queued notifications arrive before the assertion.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(mHelper.getUri(mBooks), mHelper.getUri(mAuthors)), heard);
    }

    @Test
    public void upgradeAppendsMissingColumnsAndKeepsRows() throws SQLException {
        // Two books give a row with id 2 for the upgraded DAO to read later.
        mHelper.getDao(mBooks).create(Arrays.asList(new Book(), new Book()));
        mHelper.getDao(mAuthors).create(new Author());
        mHelper.close();
        Table<BookV2> books = table(BookV2.class);
        Table<Author> missing = table(Author.class);
        missing.config.setTableName("missing");
        // At version 2, a list naming a table absent from the file must make opening fail.
        assertThrows(RuntimeException.class, new Helper(2, missing, books)::getWritableDatabase);
        Helper helper = new Helper(2, books, mAuthors);
        Dao<BookV2, Integer> dao = helper.getDao(books);
        // The existing row reads the added column's default "none", and the author row survives
        // the upgrade.
        assertEquals("none", dao.queryForId(2).genre);
        assertEquals(1, helper.getDao(mAuthors).countOf());
    }
}
