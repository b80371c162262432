// Replacement for the persistence layer's data object to JSON converter: each table's columns, their
// data types and its rows' values (as text, null kept), in one JSON file.
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Do2JsonConverter
{
    private Do2JsonConverter()
    {
    }

    public static void transform(DataObject dataObject, String filePath) throws DataAccessException, IOException
    {
        JSONObject tables = new JSONObject();
        for (String tableName : dataObject.getTableNames()) {
            JSONArray columns = new JSONArray();
            JSONArray types = new JSONArray();
            JSONArray rows = new JSONArray();
            for (Iterator it = dataObject.getRows(tableName); it.hasNext();) {
                Row row = (Row) it.next();
                if (columns.isEmpty()) {
                    for (int i = 1; i <= row.getColumns().size(); i++) {
                        columns.put(row.getColumns().get(i - 1));
                        types.put(row.getColumnType(i));
                    }
                }
                JSONArray values = new JSONArray();
                for (Object value : row.getValues()) {
                    values.put(value == null ? JSONObject.NULL : value.toString());
                }
                rows.put(values);
            }
            tables.put(tableName, new JSONObject().put("columns", columns).put("types", types).put("rows", rows));
        }
        Files.writeString(Paths.get(filePath), tables.toString(2), StandardCharsets.UTF_8);
    }
}
