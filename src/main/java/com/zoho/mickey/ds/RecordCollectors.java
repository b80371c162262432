/*
 * Supplies collectors that turn a stream of Records into a read-only list, a JSONArray of per-row
 * objects, a JSON document streamed to a caller's Writer, or rows pushed into a BulkLoad. The JSON
 * stream runs through the nested builder: its supplier opens the root object, the first record
 * writes meta, keys and an open values array, each record adds one inner array, and the finisher
 * closes what was opened. The JSON-stream and BulkLoad collectors write to one shared sink and
 * throw when asked to combine, so a parallel stream that combines fails.
 */
package com.zoho.mickey.ds;

import com.adventnet.ds.query.BulkLoad;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import lombok.NonNull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Collectors that terminate a stream of {@link Record}s into an
 * accumulated type.
 *
 */
public final class RecordCollectors {

	/**
	 * The API assures that you receive an in-memory read only list.
	 *
	 * <pre>
	 * List<Record> result = Query.getQuery("select * from table")
	 *          .stream()
	 *          .collect(RecordCollectors.toReadOnlyList());
	 * </pre>
	 *
	 * @return the {@link List} of inmemory {@link Record}
	 *
	 */
	public static Collector<Record, ?, List<Record>> toReadOnlyList() {
		// Each record is converted to IN_MEMORY as it arrives, since a LITE record reads from the
		// streamed row and does not keep its values.
		BiConsumer<List<Record>, Record> accumulator = (l, v) -> l.add(v.toType(Record.Type.IN_MEMORY));
		BinaryOperator<List<Record>> combiner = (l, r) -> {
			l.addAll(r);
			return l;
		};

		return Collector.of(ArrayList::new, accumulator, combiner, Collections::unmodifiableList);
	}

	/**
	 *
	 * <pre>
	 * Writer writer = Query.getQuery("select * from table").stream().collect(jsonStream(writer));
	 * </pre>
	 *
	 * The output structure additionally includes the meta and keys for the query.
	 * <pre>
	 * {"meta":{"datatype":["bigint","varchar","varchar"],"type":["integer","string","string"],"format":[null,null,null]},"keys":["ID","NAME","ADDRESS"],"values":[[1,"TEST","TEST TEST"]]}
	 * </pre>
	 *
	 * @param writer write the output json to the writer instance
	 * @return the same writer
	 *
	 */
	public static Collector<Record, ?, Writer> jsonStream(@NonNull Writer writer) {
		Objects.requireNonNull(writer, "writer is marked non-null but is null");
		return new JsonStreamCollectorBuilder<>(writer).build();
	}

	/**
	 * <pre>
	 * JSONArray array = Query.getQuery("select * from table").stream().collect(toJSONArray());
	 * </pre>
	 *
	 * Each row is added as a {@link JSONObject}.
	 * <pre>
	 * [{"NAME":"TEST","ROLLNO":1,"ADDRESS":"TEST TEST"},{"NAME":"TEST1","ROLLNO":2,"ADDRESS":"TEST TEST1"}]
	 * </pre>
	 *
	 * @return {@link JSONArray} with one {@link JSONObject} per record
	 *
	 */
	public static Collector<Record, ?, JSONArray> toJSONArray() {
		Function<Record, JSONObject> transformer = Transformers.toJSONObject();
		BiConsumer<JSONArray, Record> accumulator = (a, r) -> {
			a.put(transformer.apply(r));
		};
		BinaryOperator<JSONArray> combiner = (l, r) -> {
			r.forEach(e -> {
				l.put(e);
			});
			return l;
		};
		return Collector.of(JSONArray::new, accumulator, combiner);
	}

	/**
	 * <pre>
	 * BulkLoad bl = ...;
	 * Query.getQuery("select * from table").stream().collect(RecordCollectors.writeTo(bl));
	 * </pre>
	 * Each record's values are set on the bulk load by column name and flushed
	 * once per record.
	 *
	 * @param bulkLoad to which the data to be written
	 * @return the same bulk load instance
	 *
	 */
	public static Collector<Record, ?, BulkLoad> writeTo(@NonNull BulkLoad bulkLoad) {
		Objects.requireNonNull(bulkLoad, "bulkLoad is marked non-null but is null");
		// Columns are read 1-based, from 1 to getColumnCount(), and set by column name; any
		// failure, flush included, is rethrown wrapped in a RuntimeException.
		final BiConsumer<BulkLoad, Record> accumulator = (bl, r) -> {
			int count = r.getColumnCount();
			try {
				for (int i = 1; i <= count; i++) {
					bl.setObject(r.getColumnName(i), r.getObject(i));
				}
				bl.flush();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};

		final BinaryOperator<BulkLoad> combiner = (l, r) -> {
			throw Helper.combinerNotSupported();
		};

		// The supplier returns the caller's bulkLoad itself, so the result is that same instance.
		return Collector.of(() -> bulkLoad, accumulator, combiner);
	}

	private RecordCollectors() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

	/**
	 * Holds the options and the per-stream state of one JSON collector; accumulator and finisher
	 * share needToWriteColumns and countInBatch through this instance, so its collector must serve
	 * a single stream.
	 */
	private static class JsonStreamCollectorBuilder<T, R> {

		private static final List<String> JSON_DATATYPES = Arrays.asList("json", "jsonb", "jsonstring");

		private Writer writer;

		private ValueTransformer<T, R> valueTransformer = (r, i, c, m, v) -> (R) v;

		private boolean indent = false;

		/**
		 * Chooses raw JSON over a quoted string. JSON object types always qualify; otherwise an
		 * empty dataType gives false even if format is "json", while a dataType "JSONB" lowercases
		 * to "jsonb" and matches.
		 */
		private BiPredicate<Meta, R> isJson = (m, r) -> {
			if (r instanceof JSONObject || r instanceof JSONArray || r instanceof JsonElement) {
				return true;
			}
			String dataType = m.dataType();
			if (StringUtils.isEmpty(dataType)) {
				return false;
			}
			dataType = dataType.toLowerCase();
			return "json".equals(m.format()) || JSON_DATATYPES.contains(dataType);
		};

		/**
		 * Records written between flushes; the default 1 flushes after every record.
		 */
		private int batch = 1;

		private JsonStreamCollectorBuilder(Writer writer) {
			this.writer = writer;
		}

		@SuppressWarnings("unused")
		private JsonStreamCollectorBuilder<T, R> transformer(@NonNull ValueTransformer<T, R> valueTransformer) {
			Objects.requireNonNull(valueTransformer, "valueTransformer is marked non-null but is null");
			this.valueTransformer = valueTransformer;
			return this;
		}

		@SuppressWarnings("unused")
		private JsonStreamCollectorBuilder<T, R> isJson(@NonNull BiPredicate<Meta, R> isJson) {
			Objects.requireNonNull(isJson, "isJson is marked non-null but is null");
			this.isJson = isJson;
			return this;
		}

		@SuppressWarnings("unused")
		private JsonStreamCollectorBuilder<T, R> indent() {
			return indent(true);
		}

		@SuppressWarnings("unused")
		private JsonStreamCollectorBuilder<T, R> indent(boolean indent) {
			this.indent = indent;
			return this;
		}

		@SuppressWarnings("unused")
		private JsonStreamCollectorBuilder<T, R> batch(int batch) {
			this.batch = batch;
			return this;
		}

		private boolean needToWriteColumns = true;
		private int countInBatch = 0;

		private Collector<Record, ?, Writer> build() {
			// Opens the root object on the caller's writer before any record arrives, with
			// serializeNulls set so null values are written rather than dropped.
			final Supplier<JsonWriter> supplier = () -> {
				JsonWriter jsonWriter = new JsonWriter(this.writer);
				if (indent) {
					jsonWriter.setIndent(" ");
				}
				try {
					jsonWriter.setSerializeNulls(true);
					jsonWriter.beginObject();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				return jsonWriter;
			};

			final BiConsumer<JsonWriter, Record> accumulator = (jw, r) -> {
				try {
					// The header comes from the first record only, so later records must have the
					// same columns in the same order.
					if (needToWriteColumns) {
						writeMetaAndHeaders(jw, r);
						needToWriteColumns = false;
					}

					jw.beginArray();
					// One inner array per record, filled in column order inside the values array
					// left open by writeMetaAndHeaders.
					r.<T>forEach((ci, cn, m, v) -> writeTo(jw, r, ci, cn, m, v));
					jw.endArray();
					countInBatch++;
					// With batch 3, flushes follow records 3 and 6 and the finisher flushes the
					// rest; a batch of 0 or below never matches, leaving flushing to the finisher.
					if (countInBatch == batch) {
						jw.flush();
						countInBatch = 0;
					}
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			};

			final BinaryOperator<JsonWriter> combiner = (l, r) -> {
				throw Helper.combinerNotSupported();
			};

			final Function<JsonWriter, Writer> finisher = (jw) -> {
				try {
					// The values array exists only after a record was written, so an empty stream
					// yields just {}.
					if (!needToWriteColumns) {
						jw.endArray();
					}
					jw.endObject();
					jw.flush();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				return writer;
			};

			return Collector.of(supplier, accumulator, combiner, finisher);
		}

		/**
		 * Writes meta as three arrays indexed like keys, then keys, then opens values and leaves
		 * it open for the accumulator and finisher.
		 */
		private void writeMetaAndHeaders(JsonWriter jw, Record r) throws IOException {
			jw.name("meta");
			jw.beginObject();

			List<Meta> metas = r.getMeta();

			jw.name("datatype");
			jw.beginArray();
			for (Meta m : metas) {
				jw.value(m.dataType());
			}
			jw.endArray();

			jw.name("type");
			jw.beginArray();
			for (Meta m : metas) {
				jw.value(m.type());
			}
			jw.endArray();

			jw.name("format");
			jw.beginArray();
			for (Meta m : metas) {
				jw.value(m.format());
			}
			jw.endArray();

			jw.endObject();


			jw.name("keys");
			List<String> columnNames = r.getColumnNames();

			jw.beginArray();
			for (String columnName : columnNames) {
				jw.value(columnName);
			}
			jw.endArray();

			jw.flush();

			jw.name("values");
			jw.beginArray();
			needToWriteColumns = false;
		}

		/**
		 * Null, Number and Boolean keep their JSON types; the byte[] and InputStream checks test
		 * the raw value v, not the result, and Base64-encode it, reading a stream fully into
		 * memory; anything else goes through isJson and toString.
		 */
		private void writeTo(JsonWriter jw, Record r, int ci, String cn, Meta m, T v) {
			R result = valueTransformer.transform(r, ci, cn, m, v);
			try {
				if (result == null) {
					jw.nullValue();
				} else if (result instanceof Number) {
					jw.value((Number) result);
				} else if (result instanceof Boolean) {
					jw.value((Boolean) result);
				} else if (v instanceof byte[]) {
					String val = Base64.getEncoder().encodeToString((byte[]) v);
					jw.value(val);
				} else if (v instanceof InputStream) {
					byte[] bytes = IOUtils.toByteArray((InputStream) v);
					String val = Base64.getEncoder().encodeToString(bytes);
					jw.value(val);
				} else {
					if (isJson.test(m, result)) {
						jw.jsonValue(result.toString());
					} else {
						jw.value(result.toString());
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

	}

}
