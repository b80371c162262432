// Replacement for the persistence layer's data object: rows of one or more tables, filtered in
// memory with the same Criteria the queries take, and the rows added or updated in it, which
// DataAccess.add and DataAccess.update write.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

public interface DataObject
{
    List<String> getTableNames();

    Iterator getRows(String tableName) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;

    /** The first row of the table, or null. */
    Row getRow(String tableName) throws DataAccessException;

    /** The first matching row of the table, or null. */
    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    /** The column's value in the table's first row, or null when the table has no row. */
    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    boolean isEmpty();

    /** The row, to be inserted. */
    void addRow(Row row) throws DataAccessException;

    /** The row, to be updated by its primary key; it takes the place of a row here with the same key. */
    void updateRow(Row row) throws DataAccessException;

    /** The other data object's rows, and what is to be written of them, join this one's. */
    void append(DataObject dataObject) throws DataAccessException;

    /** The matching rows of the table, in a new data object. */
    DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

    List<Row> getAddedRows();

    List<Row> getUpdatedRows();

    /** Forgets what was to be written, once it is written. */
    void clearOperations();
}
