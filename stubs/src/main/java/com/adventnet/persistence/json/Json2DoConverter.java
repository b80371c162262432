// Replacement for the persistence layer's JSON to data object converter: reads what
// Do2JsonConverter wrote back into rows, each value turned into its column's data type.
package com.adventnet.persistence.json;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Json2DoConverter
{
    private Json2DoConverter()
    {
    }

    /** With addRows, the rows are to be inserted (DataAccess.add writes them); else they are held as read. */
    public static DataObject transform(String filePath, boolean addRows) throws Exception
    {
        JSONObject tables = new JSONObject(Files.readString(Paths.get(filePath), StandardCharsets.UTF_8));
        WritableDataObject dataObject = new WritableDataObject();
        for (String tableName : tables.keySet()) {
            JSONObject table = tables.getJSONObject(tableName);
            JSONArray columns = table.getJSONArray("columns");
            JSONArray types = table.getJSONArray("types");
            JSONArray rows = table.getJSONArray("rows");
            for (int r = 0; r < rows.length(); r++) {
                JSONArray values = rows.getJSONArray(r);
                Row row = new Row(tableName);
                for (int i = 0; i < columns.length(); i++) {
                    row.set(columns.getString(i), MetaDataUtil.convert(values.isNull(i) ? null : values.getString(i), types.getString(i)));
                }
                if (addRows) {
                    dataObject.addRow(row);
                } else {
                    dataObject.holdRow(row);
                }
            }
        }
        return dataObject;
    }
}
