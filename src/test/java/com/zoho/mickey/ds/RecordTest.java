/*
 * Builds single records and checks typed getters, lookup, equality and derived records. The same
 * derivations run on an in-memory record and on a LITE one. The LITE record comes from writing
 * records to a JSON stream and reading them back.
 */
package com.zoho.mickey.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * One record: building, reading and deriving new records, in memory and LITE.
 */
class RecordTest {

	private static final Meta BIGINT = Meta.of("BIGINT", Types.BIGINT);
	private static final List<Meta> METAS = Arrays.asList(BIGINT, Meta.of("CHAR", Types.VARCHAR), Meta.of("TIMESTAMP", Types.TIMESTAMP));
	private static final List<String> NAMES = Arrays.asList("id", "name", "at");
	private static final Timestamp AT = Timestamp.valueOf("2024-01-02 03:04:05");

	/**
	 * Values must match METAS and NAMES one to one.
	 */
	static Record record(Object... values) {
		return Record.from(METAS, NAMES, values);
	}

	/** The records as the LITE JSON reader gives them: one record following the rows. */
	static Stream<Record> lite(Record... records) {
		StringWriter json = new StringWriter();
		Stream.of(records).collect(RecordCollectors.jsonStream(json));
		return Records.jsonReader(new StringReader(json.toString())).stream();
	}

	@Test
	void buildsAndReadsOneRecord() {
		Record record = record(7L, "pen", AT);
		Record built = Record.builder().add(BIGINT, "id", 7L).add("extra", 1).add(METAS.get(1), "name", "pen").add(METAS.get(2), "at", AT)
				.build().toBuilder().remove("extra").build();
		// Adding and then removing "extra" gives a record equal to one built straight from the
		// same metas, names and values.
		assertEquals(record, built);
		// a builder used again leaves the record it built as it was
		Record.Builder builder = Record.builder().add("id", 7L);
		Record first = builder.build();
		builder.add("qty", 2);
		assertEquals(Arrays.asList("id"), first.getColumnNames());
		// Lookup by name ignores case.
		assertEquals(7, record.getInt("ID"));
		// Indexes start at 1. The BIGINT 7 converts to a Short.
		assertEquals(Short.valueOf((short) 7), record.getAsShort(1));
		assertEquals(BigDecimal.valueOf(7), record.getBigDecimal("id"));
		assertEquals("7", record.getString(1));
		// A date and a time are taken from the parts of the timestamp.
		assertEquals(LocalDate.of(2024, 1, 2), record.getLocalDate("at"));
		assertEquals(LocalTime.of(3, 4, 5), record.getLocalTime(3));
		// The CHAR column cannot be read as a timestamp.
		assertThrows(IllegalArgumentException.class, () -> record.getTimestamp("name"));
		assertThrows(IllegalArgumentException.class, () -> record.getObject("missing"));
		// There are only three columns, so index 4 is out of range.
		assertThrows(IllegalArgumentException.class, () -> record.getObject(4));
		// One value for three names is rejected.
		assertThrows(IllegalArgumentException.class, () -> Record.from(METAS, NAMES, 7L));
		assertEquals(Map.of("id", 7L, "name", "pen", "at", AT), record.toMap());
		List<String> seen = new ArrayList<>();
		// forEach passes the 1-based index, the name, the meta and the value.
		record.forEach((i, n, m, v) -> seen.add(i + n + "=" + v));
		assertEquals(Arrays.asList("1id=7", "2name=pen", "3at=" + AT), seen);

		List<Record> records = Arrays.asList(record(1L, "cup", null), record(7L, "pen", AT));
		// The lookup compares by value, and built matches the second list element, at index 1.
		assertEquals(1, Records.indexOf(records, built));
		assertTrue(Records.contains(records, record(1L, "cup", null)));
		// The null and AT timestamps differ, so there is no match.
		assertFalse(Records.contains(records, record(1L, "cup", AT)));
		assertFalse(Records.equals(record(1L, "cup", AT), record(1L, "cup", null)));
		// The names are compared as well as the values.
		assertFalse(Records.equals(record, record.rename("at", "when")));
	}

	@Test
	void derivesRecordsInMemoryAndLite() {
		Record pen = record(7L, "pen", AT);
		derive(pen);
		// the LITE record derives views over its current row
		assertEquals(1, lite(pen).filter(r -> {
			derive(r);
			return r.getType() == Record.Type.LITE;
		}).count());
	}

	private static void derive(Record record) {
		Record other = Record.builder().add(BIGINT, "id", 1L).add("qty", 2).build();

		// The id goes from 7 to 8, column 2 is renamed title, and at is dropped.
		Record changed = record.transform("id", (Long v) -> v + 1).rename(2, "title").remove("at");
		assertEquals(Arrays.asList("id", "title"), changed.getColumnNames());
		assertEquals(Arrays.asList(8L, "pen"), changed.getValues());
		// remove returns a new record, so record keeps its id for the lines below.
		assertEquals("pen", record.remove("id").getObject("name"));
		// Column 1 becomes "k7", with CHAR/VARCHAR meta and the new name key.
		Record keyed = record.transform(1, (Long v) -> "k" + v, m -> Meta.of("CHAR", Types.VARCHAR), "key");
		assertEquals(Arrays.asList("key", "name", "at"), keyed.getColumnNames());
		assertEquals("k7", keyed.getObject("key"));
		assertEquals(Types.VARCHAR, keyed.getMeta(1).type());

		// FLAT keeps both id columns, so index 5 is qty.
		Record flat = record.zip(Record.Zip.FLAT, other);
		assertEquals(Arrays.asList("id", "name", "at", "id", "qty"), flat.getColumnNames());
		assertEquals(Arrays.asList(7L, "pen", AT, 1L, 2), flat.getValues());
		assertEquals(2, flat.getObject(5));
		// MERGE puts other's id 1 in place of 7 and appends qty.
		Record merged = record.zip(Record.Zip.MERGE, other);
		assertEquals(Arrays.asList("id", "name", "at", "qty"), merged.getColumnNames());
		assertEquals(Arrays.asList(1L, "pen", AT, 2), merged.getValues());

		// For a LITE record, this copy is what stays valid after the stream moves on.
		Record copy = record.toType(Record.Type.IN_MEMORY);
		assertEquals(Record.Type.IN_MEMORY, copy.getType());
		assertEquals(record(7L, "pen", AT), copy);
		// with replaces all values in column order.
		assertEquals(Arrays.asList(2L, "cup", null), record.with(2L, "cup", null).getValues());
	}
}
