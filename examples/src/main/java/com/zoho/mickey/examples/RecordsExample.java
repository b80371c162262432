/*
 * main runs in one pass: the table is recreated, the JSON records are read into a read-only list,
 * and that list is streamed three times (print, filter and transform, bulk write). Two queries
 * then read the table back, and the table is dropped. execute runs its statements in order on one
 * connection and statement.
 */
package com.zoho.mickey.examples;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.BulkLoad;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.zoho.mickey.ds.Filters;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordCollectors;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ds.Transformers;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Stream;

// Uses the record library as a program would, on the database of the server home (-Dserver.home):
// reads the JSON document named by the first argument into records, writes them to a new table
// example_item (id, name, price), then streams that table with raw SQL and with a query object
// whose criterion picks names.
public class RecordsExample
{
    public static void main(String[] args) throws Exception
    {
        // Dropping first lets a run follow one that failed before the final drop.
        execute("DROP TABLE IF EXISTS example_item", "CREATE TABLE example_item (id BIGINT PRIMARY KEY, name VARCHAR(20), price INTEGER)");

        List<Record> items;
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
            // Collected while the reader is open; later steps use only the list, after the reader
            // is closed.
            items = Records.jsonReader(reader).stream().collect(RecordCollectors.toReadOnlyList());
        }
        items.stream().map(Transformers.toJSONObject()).forEach(json -> System.out.println("from JSON: " + json));
        // Only records priced above 20 are doubled and printed, e.g. price 25 prints 50.
        items.stream().filter(Filters.greaterThan("price", 20)).map(Transformers.transform("price", (Integer price) -> price * 2))
                .forEach(r -> System.out.println("from JSON, price over 20 doubled: " + r.getString("name") + " " + r.getInt("price")));
        // Every item is written, not only those that passed the filter.
        items.stream().collect(RecordCollectors.writeTo(new BulkLoad("example_item")));

        // The placeholder is bound to 30, so a row priced 10 prints triple 30, read as a long.
        try (Stream<Record> rows = Records.query("SELECT name, price * 3 AS triple FROM example_item WHERE price < ? ORDER BY id", 30).stream()) {
            rows.forEach(r -> System.out.println("raw SQL, price under 30 tripled: " + r.getString("name") + " " + r.getLong("triple")));
        }

        SelectQuery query = new SelectQueryImpl(Table.getTable("example_item"));
        query.addSelectColumn(Column.getColumn("example_item", "*"));
        query.setCriteria(new Criteria(Column.getColumn("example_item", "name"), new String[] { "pen", "box" }, 8));
        // Each query's stream is closed by try-with-resources.
        try (Stream<Record> rows = Records.query(query).stream()) {
            rows.map(Transformers.toJSONObject()).forEach(json -> System.out.println("query, name in (pen, box): " + json));
        }
        // Not reached if an earlier step throws, which the drop at the start allows for.
        execute("DROP TABLE example_item");
    }

    private static void execute(String... sqls) throws Exception
    {
        // A failing statement throws and the remaining ones in sqls are not run.
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }
}
