/*
 * Typed handle around an ORMLite table configuration, passed wherever DAOs or schema changes need
 * one.
 */
package net.evsavan.commons.ormlite;

import com.j256.ormlite.table.DatabaseTableConfig;

public class Table<E> {

    public final DatabaseTableConfig<E> config;

    public Table(DatabaseTableConfig<E> config) {
        this.config = config;
    }

    public Class<E> dataClass() {
        return config.getDataClass();
    }
}
