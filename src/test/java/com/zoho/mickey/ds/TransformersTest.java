/*
 * Checks the record stream helpers on small in-memory records. `item` and `price` build records
 * with fixed column types and names, and `values` turns the results into plain value lists for
 * comparison. The first test runs one pipeline through zip, transform, rename, remove, filter,
 * sort, a structure check and a read-only collector. The other tests cover the zip variants (by
 * position, with defaults, by matcher) and the predicate builders.
 */
package com.zoho.mickey.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Streams of records: transformers, filters, comparators, consumers and collectors.
 */
class TransformersTest {

	/**
	 * Column types only: item records pair them with the names id and name, price records with
	 * item and price.
	 */
	private static final List<Meta> ITEM = Arrays.asList(Meta.of("BIGINT", Types.BIGINT), Meta.of("CHAR", Types.VARCHAR));
	private static final List<Meta> PRICE = Arrays.asList(Meta.of("BIGINT", Types.BIGINT), Meta.of("INTEGER", Types.INTEGER));

	private static Stream<Record> items() {
		return Stream.of(item(1L, "pen"), item(2L, "cup"), item(3L, "box"));
	}

	private static Record item(Object... values) {
		return Record.from(ITEM, Arrays.asList("id", "name"), values);
	}

	private static Record price(Object... values) {
		return Record.from(PRICE, Arrays.asList("item", "price"), values);
	}

	/**
	 * Records are compared by their value lists alone, so column names are checked separately
	 * where they matter.
	 */
	private static List<List<Object>> values(Stream<Record> records) {
		return records.map(Record::getValues).collect(Collectors.toList());
	}

	@Test
	void transformsFiltersAndSortsStreams() {
		// Item 2 has no price, so MERGE gives it the default price(null, 0). Doubled prices are 20
		// for pen, 0 for cup and 60 for box. The filter for prices over 10 drops cup, and the
		// order list puts box before pen.
		List<Record> prices = Arrays.asList(price(3L, 30), price(1L, 10));
		List<Record> records = items()
				.map(Transformers.zip(Record.Zip.MERGE, prices, price(null, 0), new String[] { "id" }, new String[] { "item" }))
				.map(Transformers.transform("price", (Integer p) -> p * 2))
				.map(Transformers.rename("name", "title"))
				.map(Transformers.remove("item"))
				.filter(Filters.greaterThan("price", 10L))
				.sorted(RecordComparators.orderBasedComparator("title", Arrays.asList("box", "pen")))
				.peek(Consumers.validateStructure())
				.collect(RecordCollectors.toReadOnlyList());
		// After the merge, the joined item column is removed and name has become title, which
		// leaves three columns.
		assertEquals(Arrays.asList("id", "title", "price"), records.get(0).getColumnNames());
		assertEquals(Arrays.asList(Arrays.asList(3L, "box", 60), Arrays.asList(1L, "pen", 20)), values(records.stream()));
		// The collector's list refuses changes.
		assertThrows(UnsupportedOperationException.class, () -> records.add(item(4L, "ink")));

		// LITE records from JSON are kept by converting them
		assertEquals(values(items()), values(RecordTest.lite(items().toArray(Record[]::new)).map(Transformers.toInMemory())));
		// Collecting LITE records straight into the read-only list also keeps their values, with
		// no explicit conversion.
		assertEquals(values(items()), values(RecordTest.lite(items().toArray(Record[]::new)).collect(RecordCollectors.toReadOnlyList()).stream()));
	}

	@Test
	void zipsStreamsAndListsWithDefaults() {
		// FLAT zips by position, not by key: item 1 is joined to price(1, 10) and item 2 to
		// price(3, 30). The result ends after two rows, the length of the shorter stream.
		assertEquals(Arrays.asList(Arrays.asList(1L, "pen", 1L, 10), Arrays.asList(2L, "cup", 3L, 30)),
				values(Transformers.zip(Record.Zip.FLAT, items(), Stream.of(price(1L, 10), price(3L, 30)))));
		// Once the second stream runs out with a null default, the leftover item gets nulls for
		// both price columns.
		assertEquals(Arrays.asList(2L, "cup", null, null), values(items().map(Transformers.zip(Record.Zip.FLAT, Stream.of(price(1L, 10)), (Record) null))).get(1));
		// The matcher pairs each item with the price whose item equals its id, and otherwise with
		// the default price(0, 0). Item 1 therefore gets the default, item 2 gets price(2, 20) and
		// box gets the default.
		List<Record> byMatcher = items().map(Transformers.zip(Arrays.asList(price(2L, 20)), price(0L, 0), (a, b) -> a.zip(Record.Zip.FLAT, b),
				(a, b) -> a.getLong("id") == b.getLong("item"))).collect(Collectors.toList());
		assertEquals(Arrays.asList(2L, "cup", 2L, 20), byMatcher.get(1).getValues());
		assertEquals(Arrays.asList(3L, "box", 0L, 0), byMatcher.get(2).getValues());
		// Merging an item with a record that has the item's own columns is refused.
		assertThrows(IllegalArgumentException.class, () -> items().map(Transformers.zip(Record.Zip.MERGE, Stream.of(item(1L, "x")), price(0L, 0))).collect(Collectors.toList()));
	}

	@Test
	void filtersAndValidatesRecords() {
		Record pen = item(1L, "pen");
		// The Integer 1 matches the Long id, and the Double 1.0 on the next lines counts as equal
		// too, so numbers are compared by value.
		assertTrue(Filters.equal("id", 1).test(pen));
		assertTrue(Filters.in(1, 3, 1).test(pen));
		assertFalse(Filters.notIn("id", Arrays.asList(1.0)).test(pen));
		assertTrue(Filters.between("id", 0.5, 1.5).test(pen));
		// Index 1 is the id column, since index 2 holds name below; 1 < 1 is false.
		assertFalse(Filters.lessThan(1, 1L).test(pen));
		assertTrue(Filter.and(Filters.notNull(2), Filters.equalIgnoreCase(2, "PEN"), Filters.like("name", Pattern.compile("p.n"))).test(pen));
		assertTrue(Filter.or(Filters.startsWith("name", "x"), Filters.contains(2, "e")).test(pen));
		assertTrue(Filters.isNull("name").test(item(2L, null)));
		// A lower bound above the upper bound is refused when the filter is built, not when it is
		// tested.
		assertThrows(IllegalArgumentException.class, () -> Filters.between("id", 2L, 1L));
		// The first record accepted fixes the structure, so a price record with other columns is
		// refused afterwards.
		RecordConsumer sameStructure = Consumers.validateStructure();
		sameStructure.accept(pen);
		sameStructure.accept(item(2L, "cup"));
		assertThrows(IllegalArgumentException.class, () -> sameStructure.accept(price(1L, 10)));
	}
}
