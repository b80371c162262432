/*
 * Reads records from JSON documents and writes them back. Each document has a meta header with
 * parallel datatype, type and format arrays, a keys array, and a values array holding one array
 * per row. Rows are read from a character stream or from a parsed JSONObject, as LITE or IN_MEMORY
 * records. The tests also check that a malformed header is rejected, and that written output reads
 * back equal to its source.
 */
package com.zoho.mickey.ds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Records read from JSON documents and written back to them.
 */
class JsonRecordsTest {

	/**
	 * The type codes are java.sql.Types values: BIGINT, VARCHAR, BOOLEAN and DATE. The second row
	 * gives its boolean as the string "false", and its name and day as null.
	 */
	private static final String JSON = "{\"meta\":{\"datatype\":[\"BIGINT\",\"CHAR\",\"bool\",\"DATE\"],\"type\":[-5,12,16,91],\"format\":[null,null,null,null]},"
			+ "\"keys\":[\"id\",\"name\",\"ok\",\"day\"],\"values\":[[1,\"pen\",true,\"2024-01-02\"],[2,null,\"false\",null]]}";

	private static final List<Object> FIRST = Arrays.asList(1L, "pen", true, Date.valueOf("2024-01-02"));
	/**
	 * The string "false" is read as Boolean false, and the JSON nulls stay null.
	 */
	private static final List<Object> SECOND = Arrays.asList(2L, null, false, null);

	@Test
	void readsJsonReaderAndObject() {
		// LITE reuses one record, so its values are copied before the next one is read
		List<List<Object>> lite = Records.jsonReader(new StringReader(JSON)).stream().map(r -> new ArrayList<>(r.getValues())).collect(Collectors.toList());
		assertEquals(Arrays.asList(FIRST, SECOND), lite);
		List<Record> inMemory = Records.jsonReader(new JSONObject(JSON)).type(Record.Type.IN_MEMORY).stream().collect(Collectors.toList());
		assertEquals(Arrays.asList(FIRST, SECOND), inMemory.stream().map(Record::getValues).collect(Collectors.toList()));
		// The meta keeps the datatype "bool" exactly as the document wrote it.
		assertEquals(Meta.builder().dataType("bool").type(16).build(), inMemory.get(0).getMeta("ok"));
	}

	private static Record first(Records.JsonSourceBuilder builder) {
		return builder.type(Record.Type.IN_MEMORY).stream().findFirst().get();
	}

	@Test
	void convertsByMickeyOrSqlTypes() throws Exception {
		// "AQI=" is base64 for the bytes 1 and 2.
		String json = "{\"meta\":{\"datatype\":[\"DECIMAL\",\"BLOB\"],\"type\":[3,2004],\"format\":[null,null]},\"keys\":[\"a\",\"b\"],\"values\":[[\"1.50\",\"AQI=\"]]}";
		Record mickey = first(Records.jsonReader(new StringReader(json)).valueSupplier(Transformers.mickeyMetaBasedValueSupplier()));
		assertEquals(new BigDecimal("1.50"), mickey.getObject("a"));
		// A BLOB is read as a stream, whose first byte is 1.
		assertEquals(1, mickey.getBlob("b").read());
		// Only the datatype changes to int8, while the type code stays 3. The SQL-based supplier
		// still returns the Long 15.
		Record sql = first(Records.jsonReader(new JSONObject(json.replace("DECIMAL", "int8").replace("1.50", "15")))
				.valueSupplier(Transformers.sqlMetaBasedValueSupplier()));
		assertEquals(15L, sql.getObject("a"));
		assertArrayEquals(new byte[] { 1, 2 }, sql.getBlob("b").readAllBytes());
	}

	@Test
	void rejectsMalformedHeader() {
		String noKeys = JSON.replace("\"keys\"", "\"names\"");
		// A reader fails only once the stream is consumed, here by count().
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> Records.jsonReader(new StringReader(noKeys)).stream().count());
		assertTrue(e.getMessage().contains("expected [keys] but was [names]"), e.getMessage());
		// A JSONObject source fails already at stream().
		assertThrows(IllegalStateException.class, () -> Records.jsonReader(new JSONObject(noKeys)).stream());
		// An empty object has no header, and it gives zero records rather than an error.
		assertEquals(0, Records.jsonReader(new StringReader("{}")).stream().count());
	}

	@Test
	void writesJsonStreamThatReadsBackEqual() {
		StringWriter writer = new StringWriter();
		// Writes the LITE records as a JSON stream, then reads that stream back and compares it
		// with the source.
		Records.jsonReader(new StringReader(JSON)).stream().collect(RecordCollectors.jsonStream(writer));
		assertTrue(Records.equals(Records.jsonReader(new StringReader(writer.toString())).type(Record.Type.IN_MEMORY).stream(),
				Records.jsonReader(new StringReader(JSON)).type(Record.Type.IN_MEMORY).stream()));
		assertTrue(new JSONArray("[{\"id\":1,\"name\":\"pen\"},{\"id\":2}]").similar(Records.jsonReader(new JSONObject(JSON)).stream()
				.map(r -> r.remove("ok", "day")).collect(RecordCollectors.toJSONArray())));
	}
}
