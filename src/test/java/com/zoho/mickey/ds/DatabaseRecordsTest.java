/*
 * Creates two related tables, a copy table, a domain, an enum type and a citext column in the test
 * database once per class. The tests then stream them through Records as raw SQL, SelectQuery
 * objects and DataSets, and write records back to a table. Along the way they check values,
 * metadata, value suppliers applied per database and per builder, and the rule that a fetch size
 * needs the caller's transaction. The tables are dropped both before creation and after all tests,
 * so leftovers of an interrupted run do not make the CREATE statements fail.
 */
package com.zoho.mickey.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.BulkLoad;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.zoho.mickey.TestServerHome;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Records streamed from the test database: raw SQL, query objects and data sets, and records
 * written back to a table.
 */
class DatabaseRecordsTest {

	private static final String SELECT_ITEMS = "SELECT id, name FROM ds_item ORDER BY id";

	@BeforeAll
	static void createTables() throws Exception {
		// Comes first so that every RelationalAPI connection below goes to the test database named
		// in this home's database_params.conf.
		TestServerHome.create("ds");
		// CREATE DOMAIN, TYPE and TABLE here have no IF NOT EXISTS, so objects left by an earlier
		// run must go first.
		dropTables();
		// The extension uses IF NOT EXISTS because dropTables never removes it. The domain, enum
		// and citext columns give ds_item types that are not built in, and the supplier tests rely
		// on how they are reported.
		execute("CREATE EXTENSION IF NOT EXISTS citext",
				"CREATE DOMAIN ds_code AS VARCHAR(10)",
				"CREATE TYPE ds_mood AS ENUM ('HAPPY', 'SAD')",
				"CREATE TABLE ds_owner (id BIGINT PRIMARY KEY, name VARCHAR(20))",
				"CREATE TABLE ds_item (id BIGINT PRIMARY KEY, owner_id BIGINT, name VARCHAR(20), active BOOLEAN, code ds_code, mood ds_mood, note citext)",
				"CREATE TABLE ds_copy (id BIGINT PRIMARY KEY, name VARCHAR(20))");
		update("INSERT INTO ds_owner VALUES (?, ?), (?, ?)", 1, "ann", 2, "bob");
		// Gives three items: pen and cup belong to ann (owner 1), box to bob (owner 2). Box has
		// NULL active, code and mood, and cup has a NULL note. The ::ds_mood cast turns the bound
		// string into the enum value.
		update("INSERT INTO ds_item VALUES (?, ?, ?, ?, ?, ?::ds_mood, ?), (?, ?, ?, ?, ?, ?::ds_mood, NULL), (?, ?, ?, NULL, NULL, NULL, ?)",
				1, 1, "pen", true, "P1", "HAPPY", "Ink", 2, 1, "cup", false, "C2", "SAD", 3, 2, "box", "Lid");
	}

	@AfterAll
	static void dropTables() throws Exception {
		// ds_item goes before the type and domain because its columns use them. With IF EXISTS the
		// method also works before any table exists.
		execute("DROP TABLE IF EXISTS ds_item, ds_owner, ds_copy", "DROP TYPE IF EXISTS ds_mood", "DROP DOMAIN IF EXISTS ds_code");
	}

	private static void execute(String... sqls) throws Exception {
		// All statements share one connection and statement and run in the order given. Both are
		// closed even when one fails.
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
			for (String sql : sqls) {
				stmt.execute(sql);
			}
		}
	}

	private static void update(String sql, Object... values) throws Exception {
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				// JDBC parameters start at 1, so values[0] binds parameter 1.
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	/**
	 * Reads one column from every record, and closes the stream even when reading throws.
	 */
	private static List<Object> column(Stream<Record> records, String columnName) {
		try (records) {
			return records.map(r -> r.getObject(columnName)).collect(Collectors.toList());
		}
	}

	private static Column column(String table, String column) {
		return Column.getColumn(table, column);
	}

	@Test
	void streamsRawSql() throws Exception {
		// LITE on an internal connection: the one record follows the rows
		assertEquals(Arrays.asList("pen", "cup", "box"), column(Records.query(SELECT_ITEMS).stream(), "name"));
		// a fetch size on the internal connection streams inside its own transaction
		assertEquals(Arrays.asList(1L, 2L, 3L), column(Records.query(SELECT_ITEMS).fetchSize(2).stream(), "id"));
		// IN_MEMORY with arguments, on the caller's connection inside its transaction
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			// Autocommit is turned off because a fetch size on the caller's connection is only
			// accepted inside its transaction (see refusesFetchSizeOutsideTheCallersTransaction).
			conn.setAutoCommit(false);
			List<Record> records;
			// The replace turns the SQL into "... FROM ds_item WHERE owner_id = ? ORDER BY id",
			// and 1L binds to the parameter, giving pen and cup.
			try (Stream<Record> stream = Records.query(SELECT_ITEMS.replace("ORDER", "WHERE owner_id = ? ORDER"), 1L).connection(conn)
					.type(Record.Type.IN_MEMORY).fetchSize(1).stream()) {
				// The stream is closed before the assertions. The IN_MEMORY records still hold
				// their values after that, as the following lines check.
				records = stream.collect(Collectors.toList());
			}
			assertEquals(Arrays.asList(1L, "pen"), records.get(0).getValues());
			// Column indexes start at 1, so index 2 is name.
			assertEquals("cup", records.get(1).getString(2));
			// Closing the stream leaves the caller's connection open; the commit below is still up
			// to the caller.
			assertFalse(conn.isClosed());
			conn.commit();
		}
	}

	@Test
	void appliesValueSuppliersByDatabaseTypeAndBuilder() {
		String sql = "SELECT id, name, mood FROM ds_item ORDER BY id";
		Meta mood = Meta.of("ds_mood", Types.VARCHAR);
		// Both postgres suppliers pass null through, so box's NULL mood stays null in the result
		// below.
		Records.registerForSQL("postgres", Predicate.isEqual(mood), 10, ValueSupplier.<String, Object>from(v -> v == null ? null : v.toLowerCase()));
		// at the default priority, beside the built-in citext supplier
		Records.registerForSQL("postgres", mood, ValueSupplier.<String, Object>from(v -> v == null ? null : v + "!"));
		// The parameters are the column index, name, meta and value.
		ValueSupplier<Long, Long> times10 = (i, n, m, v) -> v * 10;
		Predicate<Meta> bigint = m -> m.type() == Types.BIGINT;
		// The builder supplier matches only BIGINT columns, at priority 20, so ids 1, 2, 3 come
		// back as 10, 20, 30.
		assertEquals(Arrays.asList(10L, 20L, 30L), column(Records.query(sql).registerForSQL(bigint, 20, times10).stream(), "id"));
		// This builder adds no supplier of its own, so ids stay as stored. The two configured
		// suppliers together turn HAPPY into happy!.
		assertEquals(Arrays.asList("happy!", "sad!", null), column(Records.query(sql).type(Record.Type.IN_MEMORY).stream(), "mood"));
		// without the configured ones only the builder's apply
		List<Record> records = Records.query(sql).type(Record.Type.IN_MEMORY).useConfiguredValueSupplier(false)
				.registerForSQL(bigint, 20, times10).stream().collect(Collectors.toList());
		// Without the configured suppliers, mood keeps its stored HAPPY. The id still becomes 10
		// through the builder's own supplier.
		assertEquals(Arrays.asList(10L, "pen", "HAPPY"), records.get(0).getValues());
		// Suppliers change values only; the column's meta stays as the database reports it.
		assertEquals(mood, records.get(0).getMeta("mood"));
		// the built-in postgres supplier reads citext as a String
		assertEquals(Arrays.asList("Ink", null, "Lid"), column(Records.query("SELECT note FROM ds_item ORDER BY id").stream(), "note"));
	}

	@Test
	void refusesFetchSizeOutsideTheCallersTransaction() throws Exception {
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			// Here conn still has autocommit on, so asking for a fetch size on it is rejected with
			// IllegalArgumentException.
			assertThrows(IllegalArgumentException.class, () -> Records.query(SELECT_ITEMS).connection(conn).fetchSize(1).stream());
		}
	}

	/**
	 * Joins ds_item to ds_owner and adds the owner's name as a column. The criteria use a subquery
	 * over ds_owner and the item ids 1 and 3. The tests expect only the pen row, owned by ann.
	 */
	private static SelectQuery itemsOfAnnWithOwner() {
		SelectQuery owners = new SelectQueryImpl(Table.getTable("ds_owner"));
		owners.addSelectColumn(column("ds_owner", "id"));
		owners.setCriteria(new Criteria(column("ds_owner", "name"), "ann", 0));

		SelectQuery query = new SelectQueryImpl(Table.getTable("ds_item"));
		query.addSelectColumn(column("ds_item", "*"));
		Column owner = column("ds_owner", "name");
		// Without the alias, the joined name would share its name with ds_item's own name column.
		owner.setColumnAlias("owner");
		query.addSelectColumn(owner);
		query.addJoin(new Join("ds_item", "ds_owner", new Criteria(column("ds_item", "owner_id"), column("ds_owner", "id"), 0), Join.INNER_JOIN));
		query.setCriteria(new Criteria(column("ds_item", "owner_id"), new DerivedColumn("id", owners), 8)
				.and(new Criteria(column("ds_item", "id"), new Long[] { 1L, 3L }, 8)));
		return query;
	}

	@Test
	void streamsSelectQuery() {
		List<Record> records = Records.query(itemsOfAnnWithOwner()).type(Record.Type.IN_MEMORY).stream().collect(Collectors.toList());
		assertEquals(1, records.size());
		// ds_item's columns come in table order, followed by the aliased owner column.
		assertEquals(Arrays.asList("id", "owner_id", "name", "active", "code", "mood", "note", "owner"), records.get(0).getColumnNames());
		assertEquals(Arrays.asList(1L, 1L, "pen", true, "P1", "HAPPY", "Ink", "ann"), records.get(0).getValues());
		// Through a query object, meta uses the upper-case data type name BIGINT, not the
		// database's type name.
		assertEquals(Meta.of("BIGINT", Types.BIGINT), records.get(0).getMeta(1));

		// LITE, NULL stays null, with configured and builder query suppliers
		Records.registerForQuery(Meta.of("DS_MOOD", Types.OTHER), QueryValueSupplier.<String, Object>from(v -> v == null ? "none" : v.toLowerCase()));
		// Box's id 3 becomes 30.
		Records.registerForQuery(Meta.of("BIGINT", Types.BIGINT), QueryValueSupplier.<Long, Object>from(v -> v * 10));
		SelectQuery query = new SelectQueryImpl(Table.getTable("ds_item"));
		query.addSelectColumn(column("ds_item", "*"));
		query.setCriteria(new Criteria(column("ds_item", "id"), 3, 0));
		QueryValueSupplier<String, String> tableAndValue = new QueryValueSupplier<String, String>() {
			@Override
			public String get(Query q, int columnIndex, String columnName, Meta meta, String value) {
				// The test expects the column to resolve to table ds_item, giving "ds_item:box".
				return tableName(q, columnIndex) + ":" + value;
			}
		};
		// Matches name, a VARCHAR(20) column, by its data type CHAR, at priority 50.
		try (Stream<Record> stream = Records.query(query).registerForQuery(m -> "CHAR".equals(m.dataType()), 50, tableAndValue).stream()) {
			stream.forEach(r -> {
				assertEquals(30L, r.getObject("id"));
				// No supplier matches active, so its NULL reaches the record as null.
				assertNull(r.getObject("active"));
				assertEquals("none", r.getObject("mood"));
				assertEquals("ds_item:box", r.getObject("name"));
			});
		}
	}

	@Test
	void appliesRangeAndEmptyInToTheQuery() {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ds_item"));
		query.addSelectColumn(column("ds_item", "name"));
		// The test expects this range to give only the second stored row, cup.
		query.setRange(new Range(1, 1));
		assertEquals(Arrays.asList("cup"), column(Records.query(query).stream(), "name"));
		// An empty array of ids is expected to give zero rows, not an SQL error.
		query.setCriteria(new Criteria(column("ds_item", "id"), new Long[0], 8));
		assertEquals(0, Records.query(query).stream().count());
	}

	@Test
	void streamsDataSet() throws Exception {
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			DataSet ds = RelationalAPI.getInstance().executeQuery(itemsOfAnnWithOwner(), conn);
			// Streams the rows of a DataSet that was already executed on this connection.
			List<Record> records = Records.stream(ds, Record.Type.IN_MEMORY, false).collect(Collectors.toList());
			assertEquals(1, records.size());
			assertEquals("ann", records.get(0).getString("owner"));
			assertEquals(Boolean.TRUE, records.get(0).getAsBoolean("active"));
		}
	}

	@Test
	void writesRecordsToTableAndRowsBack() throws Exception {
		Stream<Record> records = Records.query(SELECT_ITEMS).stream();
		// Records other than cup are written to ds_copy, whose id and name columns match the
		// selected ones.
		records.filter(Filters.notEqual("name", "cup")).collect(RecordCollectors.writeTo(new BulkLoad("ds_copy")));
		assertEquals(Arrays.asList(1L, 3L), column(Records.query("SELECT * FROM ds_copy ORDER BY id").stream(), "id"));

		// The id is given as the Integer 4 and the name with Meta.UNKNOWN. Turning the record into
		// a ds_copy row makes the id 4L.
		Record record = Record.from(Arrays.asList(Meta.of("BIGINT", Types.BIGINT), Meta.UNKNOWN), Arrays.asList("id", "name"), 4, "ink");
		Row row = Transformers.recordToRow("ds_copy").apply(record);
		assertEquals(4L, row.get("id"));
		Record back = Transformers.rowToRecord().apply(row);
		assertEquals(Arrays.asList(4L, "ink"), back.getValues());
		// Reading the row back takes the name's meta from the table (CHAR, VARCHAR), not UNKNOWN.
		assertEquals(Meta.of("CHAR", Types.VARCHAR), back.getMeta("name"));
		// A Long in the name column does not fit ds_copy, so the conversion throws.
		assertThrows(RuntimeException.class, () -> Transformers.recordToRow("ds_copy").apply(record.with(5L, 6L)));
	}
}
