/*
 * A hook that DbItemHelper.getFromSqlQuery runs on each item after filling it and before adding it
 * to the list.
 */
package com.elnetia.elnetia.db;

public interface MoreToExecute {
    public abstract void executeMore(DbItem o);
}
