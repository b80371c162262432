// Replacement for the persistence layer's writable data object.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject
{
    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    private final Map<Row, Boolean> added = new IdentityHashMap<>();
    private final Map<Row, Boolean> updated = new IdentityHashMap<>();

    @Override
    public List<String> getTableNames()
    {
        return new ArrayList<>(tables.keySet());
    }

    private List<Row> rows(String tableName)
    {
        return tables.getOrDefault(tableName, Collections.emptyList());
    }

    private List<Row> rows(String tableName, Criteria criteria)
    {
        List<Row> matching = new ArrayList<>();
        for (Row row : rows(tableName)) {
            if (criteria == null || criteria.matches(row)) {
                matching.add(row);
            }
        }
        return matching;
    }

    /** Holds the row as read, with nothing to write. */
    public void holdRow(Row row)
    {
        tables.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
    }

    @Override
    public Iterator getRows(String tableName)
    {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Criteria criteria)
    {
        return rows(tableName, criteria).iterator();
    }

    @Override
    public Row getRow(String tableName)
    {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria)
    {
        List<Row> rows = rows(tableName, criteria);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Row getFirstRow(String tableName)
    {
        return getRow(tableName);
    }

    @Override
    public Object getFirstValue(String tableName, String columnName)
    {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public boolean isEmpty()
    {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void addRow(Row row)
    {
        holdRow(row);
        added.put(row, Boolean.TRUE);
    }

    @Override
    public void updateRow(Row row)
    {
        if (added.containsKey(row) || updated.containsKey(row)) {
            return;
        }
        List<Row> rows = tables.computeIfAbsent(row.getTableName(), t -> new ArrayList<>());
        int index = rows.indexOf(row);
        if (index < 0) {
            for (int i = 0; i < rows.size() && index < 0; i++) {
                if (rows.get(i).getPKValues().equals(row.getPKValues())) {
                    index = i;
                }
            }
        }
        if (index < 0) {
            rows.add(row);
        } else {
            rows.set(index, row);
        }
        updated.put(row, Boolean.TRUE);
    }

    @Override
    public void append(DataObject dataObject) throws DataAccessException
    {
        for (String tableName : dataObject.getTableNames()) {
            for (Iterator it = dataObject.getRows(tableName); it.hasNext();) {
                holdRow((Row) it.next());
            }
        }
        for (Row row : dataObject.getAddedRows()) {
            added.put(row, Boolean.TRUE);
        }
        for (Row row : dataObject.getUpdatedRows()) {
            updated.put(row, Boolean.TRUE);
        }
    }

    @Override
    public DataObject getDataObject(String tableName, Criteria criteria)
    {
        WritableDataObject dataObject = new WritableDataObject();
        for (Row row : rows(tableName, criteria)) {
            dataObject.holdRow(row);
        }
        return dataObject;
    }

    @Override
    public List<Row> getAddedRows()
    {
        return ordered(added);
    }

    @Override
    public List<Row> getUpdatedRows()
    {
        return ordered(updated);
    }

    private List<Row> ordered(Map<Row, Boolean> marked)
    {
        List<Row> list = new ArrayList<>();
        for (List<Row> rows : tables.values()) {
            for (Row row : rows) {
                if (marked.containsKey(row)) {
                    list.add(row);
                }
            }
        }
        return list;
    }

    @Override
    public void clearOperations()
    {
        added.clear();
        updated.clear();
    }

    @Override
    public String toString()
    {
        return tables.toString();
    }
}
