/*
 * Hands every table passed to fireChange straight to the notifyChange that a subclass supplies.
 */
package net.evsavan.commons.ormlite;

public abstract class AbstractChangeSupport implements DatabaseHelper.ChangeSupportable {

    @Override
    public void fireChange(Table<?>... tables) {
        notifyChange(tables);
    }

    protected abstract void notifyChange(Table<?>... tables);
}
