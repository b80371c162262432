package com.zoho.mickey.ds;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.ResultSetAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.zoho.mickey.exception.UncheckedSQLException;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the utility class for processing database result set, json string,
 * and json array.
 *
 */
public final class Records {

	private static final int DEFAULT_PRIORITY = 100;

	/**
	 * Both registries are TreeSets ordered by priority. Entries of equal priority are ordered by
	 * their hash code, so registrations for different metas at one priority are all kept.
	 */
	private static final Map<String, Set<SqlRegister>> SQL_VALUE_SUPPLIERS = new HashMap<>(4);
	private static final Set<QueryRegister> QUERY_VALUE_SUPPLIERS = queryRegisterCollection();

	static {
		SQL_VALUE_SUPPLIERS.put("postgres", sqlRegisterCollection());
		SQL_VALUE_SUPPLIERS.put("mysql", sqlRegisterCollection());
		SQL_VALUE_SUPPLIERS.put("mssql", sqlRegisterCollection());
		// The empty key holds suppliers registered with a null or empty database type.
		SQL_VALUE_SUPPLIERS.put("", sqlRegisterCollection());
		// This takes the default priority 100 in the postgres set.
		registerForSQL("postgres", Meta.of("citext", Types.VARCHAR), ValueSupplier.from(Helper::toStringOrNull));
	}

	/**
	 * This is to convenient method to get {@link Stream} of {@link Record} for
	 * the {@link DataSet}.
	 * 
	 * @param ds
	 * @param type
	 * @param useConfiguredValueSupplier
	 * @return
	 * @throws SQLException
	 */
	public static Stream<Record> stream(@NonNull final DataSet ds, @NonNull final Record.Type type, final boolean useConfiguredValueSupplier) throws SQLException {
		Query query = ds.getSelectQuery();
		ResultSetAdapter rs = ds.getResultSetAdapter();
		ResultSetIterator iterator;
		if(query == null) {
			// Null is passed because this path has no builder-level registrations.
			Set<SqlRegister> valueSuppliers = Helper.newSet(useConfiguredValueSupplier, Records.SQL_VALUE_SUPPLIERS.get(Helper.getDBType(rs)), null);
			iterator = iterator(rs, type, Helper.noop(), valueSuppliers);
		} else {
			Set<QueryRegister> valueSuppliers = Helper.newSet(useConfiguredValueSupplier, Records.QUERY_VALUE_SUPPLIERS, null);
			iterator = iterator(query, rs, type, Helper.noop(), valueSuppliers);
		}
		// This path closes nothing: the close action is a no-op, so the DataSet stays with the
		// caller.
		return stream(iterator);
	}
	
	/**
	 * This will return a {@link Builder} for the {@link Query}.
	 * 
	 * @param query
	 * @return
	 */
	public static Builder query(@NonNull final Query query) {
		return new Builder(query);
	}

	/**
	 * This will return a {@link Builder} for the raw SQL query.
	 * 
	 * @param sql
	 * @return
	 */
	public static Builder query(@NonNull final String sql) {
		return new Builder(sql);
	}
	
	/**
	 * This will return a {@link Builder} for the raw SQL query.
	 * 
	 * @param sql
	 * @param args
	 * @return
	 */
	public static Builder query(@NonNull final String sql, final Object... args) {
		return new Builder(sql, args);
	}

	/**
	 * This will return {@link QueryResultSetIterator} based on the {@link Record.Type}
	 * with the {@link Query} and {@link ResultSetAdapter}.
	 * 
	 * @param query
	 * @param rs
	 * @param type
	 * @param close
	 * @param valueSuppliers
	 * @return
	 * @throws SQLException
	 */
	private static ResultSetIterator iterator(final Query query, final ResultSetAdapter rs, final Record.Type type, final Runnable close, final Set<QueryRegister> valueSuppliers) throws SQLException {
		switch(type) {
		case LITE:
			//Lite Record is not able to keep integrity. So if we fetch a record, 
			//we have to iterate before the next fetch.
			return new QueryResultSetIterator(query, rs, close) {

				// This field initializer runs after the QueryResultSetIterator constructor. By
				// then metas and columnNames are set and any range start rows have been skipped.
				Record record = new LiteQueryRecord(metas, columnNames, this.query, this.rs, valueSuppliers);

				@Override
				public Record next() {
					// A LITE iterator returns the same record instance on every call. The record
					// reads the row the result set is on now, so it must be consumed before the
					// next hasNext. Collecting these records gives many references to one object.
					return record;
				}
			};
		case IN_MEMORY:
			if(valueSuppliers == null) {
				return new QueryResultSetIterator(query, rs, close) {

					@Override
					public Record next() {
						List<Object> values = Helper.getValues(count, query, rs, columnNames, metas);
						return new InMemoryRecord(metas, columnNames, values);
					}
				};
			}
			return new QueryResultSetIterator(query, rs, close) {

				@Override
				public Record next() {
					List<Object> values = Helper.getValues(count, query, rs, columnNames, metas, valueSuppliers);
					return new InMemoryRecord(metas, columnNames, values);
				}
			};
		default:
			throw Helper.noImplementationProvided(type);
		}
	}

	/**
	 * This will return {@link ResultSetIterator} based on the {@link Record.Type}
	 * with the {@link ResultSetAdapter}.
	 * 
	 * @param rs
	 * @param type
	 * @param close
	 * @param valueSuppliers
	 * @return
	 * @throws SQLException
	 */
	private static ResultSetIterator iterator(final ResultSetAdapter rs, final Record.Type type, final Runnable close, final Set<SqlRegister> valueSuppliers) throws SQLException {
		switch(type) {
		case LITE:
			//Lite Record is not able to keep integrity. So if we fetch a record, 
			//we have to iterate before the next fetch.
			
			if(valueSuppliers == null) {
				return new SqlResultSetIterator(rs, close) {

					// Same single reused instance as the LITE query case; its values follow the
					// current row of the result set.
					Record record = new LiteResultSetRecord(metas, columnNames, this.rs);

					@Override
					public Record next() {
						return record;
					}
				};
			}
			return new SqlResultSetIterator(rs, close) {

				// Like the record above, but each value goes through the matching value supplier
				// when it is read.
				Record record = new LiteResultSetTransformedRecord(metas, columnNames, this.rs, valueSuppliers);

				@Override
				public Record next() {
					return record;
				}
			};
		case IN_MEMORY:
			if(valueSuppliers == null) {
				return new SqlResultSetIterator(rs, close) {

					@Override
					public Record next() {
						List<Object> values = Helper.getValues(count, rs);
						return new InMemoryRecord(metas, columnNames, values);
					}
				};
			}
			return new SqlResultSetIterator(rs, close) {

				@Override
				public Record next() {
					List<Object> values = Helper.getValues(count, rs, metas, columnNames, valueSuppliers);
					return new InMemoryRecord(metas, columnNames, values);
				}
			};
		default:
			throw Helper.noImplementationProvided(type);
		}
	}

	private static <T> Stream<T> stream(final Iterator<T> iterator) {
		return stream(iterator, 0);
	}

	/**
	 * This will return {@link Stream} for the iterator. If the count is
	 * greater than zero, it is used as the size of the stream.
	 * 
	 * @param iterator
	 * @param count If it is less than or equal to zero, the size is
	 * treated as unknown.
	 * 
	 * @return
	 */
	private static <T> Stream<T> stream(final Iterator<T> iterator, final long count) {
		// With count above zero the spliterator reports that exact size. If expectedNoOfRecords is
		// wrong, size-based stream operations such as count() may use it instead of the real row
		// count.
		if(count > 0) {
			return StreamSupport.stream(Spliterators.spliterator(iterator, count, Spliterator.IMMUTABLE | Spliterator.NONNULL), false);
		} 
		// The default count of -1 or zero gives an unknown-size, sequential stream.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.IMMUTABLE | Spliterator.NONNULL), false);
	}

	/**
	 * This will return the builder for the JSON {@link Reader} to stream of {@link Record}
	 * 
	 * @param reader
	 * @return
	 */
	public static JsonSourceBuilder jsonReader(@NonNull final Reader reader) {
		return new JsonSourceBuilder(reader);
	}
	
	/**
	 * This will return the builder for the {@link JSONObject} to stream of {@link Record}
	 * 
	 * @param jsonObject
	 * @return
	 */
	public static JsonSourceBuilder jsonReader(@NonNull final JSONObject jsonObject) {
		return new JsonSourceBuilder(jsonObject);
	}
	
	/**
	 * This will return stream of {@link Record} for the {@link JSONObject}
	 * 
	 * @param jsonObject
	 * @param type
	 * @param valueSupplier
	 * @return
	 */
	private static <R> Stream<Record> stream(final JSONObject jsonObject, final Record.Type type, final ValueSupplier<String, R> valueSupplier) {
		JsonObjectIterator<R> iterator = iterator(jsonObject, type, valueSupplier);
		return stream(iterator);
	}
	
	/**
	 * This will return stream of {@link Record} for the JSON {@link Reader}
	 * 
	 * @param reader
	 * @param type
	 * @param valueSupplier
	 * @return
	 */
	private static <R> Stream<Record> stream(final Reader reader, final Record.Type type, final ValueSupplier<String, R> valueSupplier) {
		JsonArrayReaderIterator<R> iterator = iterator(reader, type, valueSupplier);
		return stream(iterator);
	}

	/**
	 * This will return {@link JsonObjectIterator} for the {@link JSONObject}
	 * 
	 * @param jsonObject
	 * @param type
	 * @param valueSupplier
	 * @return
	 */
	private static <T, R> JsonObjectIterator<R> iterator(final JSONObject jsonObject, final Record.Type type, final ValueSupplier<String, R> valueSupplier) {
		switch(type) {
		case LITE:
			return new LiteJsonObjectIterator<>(jsonObject, valueSupplier);
		case IN_MEMORY:
			return new InMemoryJsonObjectIterator<>(jsonObject, valueSupplier);
		default:
			throw Helper.noImplementationProvided(type);
		}
	}

	/**
	 * This will return {@link JsonArrayReaderIterator} for the JSON {@link Reader}
	 * 
	 * @param reader
	 * @param type
	 * @param valueSupplier
	 * @return
	 */
	private static <T, R> JsonArrayReaderIterator<R> iterator(final Reader reader, final Record.Type type, final ValueSupplier<String, R> valueSupplier) {
		switch(type) {
		case LITE:
			return new LiteJsonArrayReaderIterator<>(reader, valueSupplier);
		case IN_MEMORY:
			return new InMemoryJsonArrayReaderIterator<>(reader, valueSupplier);
		default:
			throw Helper.noImplementationProvided(type);
		}
	}
	
	/**
	 * This will check whether the given two {@link Record}s are equal or not.
	 * If anyone is null return <code>false</code>.
	 * 
	 * @param record1
	 * @param record2
	 * @return
	 */
	public static boolean equals(final Record record1, final Record record2) {
		// Two LITE records from the same iterator are the same instance and so always compare
		// equal here.
		if(record1 == record2) {
			return true;
		} else if(record1 == null || record2 == null) {
			return false;
		}
		boolean equal = record1.getColumnCount() == record2.getColumnCount();
		equal = equal && record1.getMeta().equals(record2.getMeta());
		equal = equal && record1.getColumnNames().equals(record2.getColumnNames());
		// Values are compared only once count, metas and names match.
		equal = equal && Helper.valueEquals(record1.getValues(), record2.getValues());
		return equal;
	}

	/**
	 * This will check whether the given two {@link Stream}s of {@link Record}s
	 * are equal or not. If anyone is null return <code>false</code>.
	 * 
	 * @param stream1
	 * @param stream2
	 * @return
	 */
	public static boolean equals(final Stream<Record> stream1, final Stream<Record> stream2) {
		if(stream1 == stream2) {
			return true;
		} else if(stream1 == null || stream2 == null) {
			return false;
		}
		// Both streams are consumed but not closed. Streams of different length are unequal even
		// when their common prefix matches.
		Iterator<Record> iterator1 = stream1.iterator(), iterator2 = stream2.iterator();
		while(iterator1.hasNext() && iterator2.hasNext()) {
			if(!equals(iterator1.next(), iterator2.next())) {
				return false;
			}
		}
		return !iterator1.hasNext() && !iterator2.hasNext();
	}
	
	/**
	 * This will check whether a {@link Record} is in the collection or not.
	 * 
	 * @param records
	 * @param record
	 * @return
	 */
	public static boolean contains(@NonNull final Iterable<Record> records, final Record record) {
		return indexOf(records, record) >= 0; 
	}
	
	/**
	 * This will return the index of the {@link Record}. If it is not found,
	 * a negative value is returned.
	 * 
	 * @param records
	 * @param record
	 * @return
	 */
	public static int indexOf(@NonNull final Iterable<Record> records, final Record record) {
		// Returns the position of the first record equal under equals(Record, Record), or a
		// negative value if none matches.
		return Helper.indexOfPredicate(records, r -> equals(r, record));
	}

	/**
	 * This will return the {@link SqlRegister} collection which will be
	 * maintained by {@link TreeSet}
	 * 
	 * @return
	 */
	private static TreeSet<SqlRegister> sqlRegisterCollection() {
		return new TreeSet<>(Comparator.comparingInt(SqlRegister::priority).thenComparingInt(SqlRegister::hashCode));
	}

	/**
	 * This will return the {@link QueryRegister} collection which will be
	 * maintained by {@link TreeSet}
	 * 
	 * @return
	 */
	private static TreeSet<QueryRegister> queryRegisterCollection() {
		return new TreeSet<>(Comparator.comparingInt(QueryRegister::priority).thenComparingInt(QueryRegister::hashCode));
	}

	/**
	 * This will add the {@link ValueSupplier} to the given database type with
	 * the {@link SqlRegister} priority as 100 and matcher to check with
	 * {@link Meta} using equals method.
	 * 
	 * @param <T>
	 * @param <R>
	 * @param dbType
	 * @param meta
	 * @param valueSupplier
	 */
	public static <T, R> void registerForSQL(final String dbType, @NonNull final Meta meta, @NonNull final ValueSupplier<T, R> valueSupplier) {
		// The matcher uses Meta.equals against the given meta, at priority 100.
		registerForSQL(dbType, Predicate.isEqual(meta), DEFAULT_PRIORITY, valueSupplier);
	}

	/**
	 * This will add the {@link ValueSupplier} to the given database type with
	 * the {@link SqlRegister} priority and matcher.
	 * 
	 * @param <T>
	 * @param <R>
	 * @param dbType
	 * @param matcher
	 * @param priority
	 * @param valueSupplier
	 */
	public static <R, T> void registerForSQL(final String dbType, @NonNull final Predicate<Meta> matcher, final int priority, @NonNull final ValueSupplier<T, R> valueSupplier) {
		if(StringUtils.isEmpty(dbType)) {
			SQL_VALUE_SUPPLIERS.get("").add(new SqlRegister(matcher, priority, valueSupplier));
		} else if (dbType.equals("postgres") || dbType.equals("mysql") || dbType.equals("mssql")) {
			SQL_VALUE_SUPPLIERS.get(dbType).add(new SqlRegister(matcher, priority, valueSupplier));
		} else {
			// An unknown database type gets its own set on first registration. Lookups for a type
			// never registered return null.
			Set<SqlRegister> registers = SQL_VALUE_SUPPLIERS.get(dbType);
			if(registers == null) {
				registers = sqlRegisterCollection();
				SQL_VALUE_SUPPLIERS.put(dbType, registers);
			}
			registers.add(new SqlRegister(matcher, priority, valueSupplier));
		}
	}

	/**
	 * This will add the {@link QueryValueSupplier} with the {@link QueryRegister}
	 * priority as 100 and matcher to check with {@link Meta} using equals method.
	 * 
	 * @param <T>
	 * @param <R>
	 * @param meta
	 * @param valueSupplier
	 */
	public static <T, R> void registerForQuery(@NonNull final Meta meta, @NonNull final QueryValueSupplier<T, R> valueSupplier) {
		registerForQuery(Predicate.isEqual(meta), DEFAULT_PRIORITY, valueSupplier);
	}

	/**
	 * This will add {@link QueryValueSupplier} with the {@link QueryRegister}
	 * priority and matcher.
	 * 
	 * @param <T>
	 * @param <R>
	 * @param matcher
	 * @param priority
	 * @param valueSupplier
	 */
	public static <T, R> void registerForQuery(@NonNull final Predicate<Meta> matcher, final int priority, @NonNull final QueryValueSupplier<T, R> valueSupplier) {
		// Global query suppliers are used by every query stream that keeps configured value
		// suppliers on.
		QUERY_VALUE_SUPPLIERS.add(new QueryRegister(matcher, priority, valueSupplier));
	}

	private Records() {
		// Throwing here also blocks instantiation through reflection.
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
	
	/**
	 * This will be used to configure and get {@link Stream} of {@link Record} for the
	 * {@link Query} and raw SQL query.<br>
	 * 
	 * Note: Do not forget to start a transaction before calling {@link Builder#stream()}, 
	 * if you are passing your JDBC connection.
	 * 
	 * @see Records#query(Query)
	 * @see Records#query(String, Object...)
	 * 
	 */
	public static class Builder {

		private String sql;
		private Object[] args;
		private Query query;
		private Connection conn;
		private Record.Type type = Record.Type.LITE;
		private Integer fetchSize = null;
		/**
		 * -1 means the size is unknown; see Records.stream(Iterator, long).
		 */
		private long count = -1L;
		private boolean useConfiguredValueSupplier = true;

		private Statement stmt = null;
		private ResultSetAdapter rs = null;

		private Set<QueryRegister> queryRegisters;
		private Set<SqlRegister> sqlRegisters;
		
		private Builder(final String sql) {
			this.sql = sql;
		}

		private Builder(final String sql, final Object... args) {
			this(sql);
			this.args = args;
		}

		private Builder(final Query query) {
			this.query = query;
		}
		
		/**
		 * You can pass your JDBC connection. It is useful to fetch the records
		 * as stream. If it is null, a new JDBC connection will be taken
		 * internally. You have to manage the transaction on your own.
		 * 
		 * @param conn
		 * @return
		 */
		public Builder connection(final Connection conn) {
			this.conn = conn;
			return this;
		}

		/**
		 * This method will set the record type. The default type is
		 * {@link Record.Type#LITE}.
		 * 
		 * @param type
		 * @return
		 */
		public Builder type(@NonNull final Record.Type type) {
			this.type = type;
			return this;
		}

		/**
		 * When we pass the connection, this can be used to stream the result
		 * set. You have to maintain a transaction to get the result set as
		 * stream.
		 * 
		 * @param fetchSize
		 * @return
		 */
		public Builder fetchSize(final int fetchSize) {
			this.fetchSize = fetchSize;
			return this;
		}

		/**
		 * This is to mention the total number of records that we can get from
		 * the result set.
		 * 
		 * @param count
		 * @return
		 */
		public Builder expectedNoOfRecords(final long count) {
			this.count = count;
			return this;
		}

		/**
		 * On every fetch of the value from the result set, we are using the
		 * defined {@link ValueSupplier}. You can prevent this by setting this
		 * to false. The default value is true.
		 * 
		 * @param useConfiguredValueSupplier
		 * @return
		 */
		public Builder useConfiguredValueSupplier(final boolean useConfiguredValueSupplier) {
			this.useConfiguredValueSupplier = useConfiguredValueSupplier;
			return this;
		}
		
		/**
		 * This is to add the {@link ValueSupplier} to this builder with the {@link SqlRegister}
		 * priority and matcher.
		 * 
		 * @param <T>
		 * @param <R>
		 * @param matcher
		 * @param priority
		 * @param valueSupplier
		 */
		public <T, R> Builder registerForSQL(@NonNull final Predicate<Meta> matcher, final int priority, @NonNull final ValueSupplier<T, R> valueSupplier) {
			// Builder-level registrations use the same priority-ordered TreeSet.
			if(sqlRegisters == null) {
				sqlRegisters = sqlRegisterCollection();
			}
			sqlRegisters.add(new SqlRegister(matcher, priority, valueSupplier));
			return this;
		}

		/**
		 * This will add the {@link QueryValueSupplier} with the {@link QueryRegister}
		 * priority and matcher.
		 * 
		 * @param <T>
		 * @param <R>
		 * @param matcher
		 * @param priority
		 * @param queryValueSupplier
		 */
		public <T, R> Builder registerForQuery(@NonNull final Predicate<Meta> matcher, final int priority, @NonNull final QueryValueSupplier<T, R> queryValueSupplier) {
			if(queryRegisters == null) {
				queryRegisters = queryRegisterCollection();
			}
			queryRegisters.add(new QueryRegister(matcher, priority, queryValueSupplier));
			return this;
		}

		/**
		 * This will return the {@link Stream} of {@link Record}s.
		 * 
		 * @return
		 */
		public Stream<Record> stream() {
			ResultSetIterator iterator = iterator();
			// Closing the stream closes the iterator. Without a close, or without reading to the
			// end, the result set, statement and any internal connection stay open.
			return Records.stream(iterator, count).onClose(iterator::close);
		}

		/**
		 * This will return the {@link ResultSetIterator} for the {@link #stream()}.<br>
		 * 
		 * Calling {@link ResultSetIterator#close()} will close the {@link ResultSetAdapter}
		 * connection ({@link Builder#conn}, if internally get), and {@link Statement}.
		 * You must call it or the {@link Builder#stream()} after by completing the
		 * transaction.<br>
		 * 
		 * Note: Do not forget to start a transaction, if you are passing your JDBC connection.
		 * 
		 * @return
		 */
		private ResultSetIterator iterator() {
			boolean needConnection = conn == null;
			RelationalAPI relAPI = RelationalAPI.getInstance();
			Runnable beforeClose = Helper.noop();
			if (needConnection) {
				try {
					// The obtained connection is stored in the builder. A second stream() call on
					// the same builder would then treat it as caller-supplied, so use one builder
					// per stream.
					conn = relAPI.getConnection();
					// Per the builder's notes, a fetch size only streams rows inside a
					// transaction. For an internal connection, autocommit is switched off here,
					// and beforeClose switches it back on when the iterator closes.
					if (fetchSize != null && conn.getAutoCommit()) {
						conn.setAutoCommit(false);
						beforeClose = () -> {
							try {
								conn.setAutoCommit(true);
							} catch (SQLException e1) {
								Logger.getLogger(Records.class.getName())
										.log(Level.WARNING, e1.getMessage(), e1);
							}
						};
					}
				} catch (SQLException e) {
					Helper.close(conn);
					throw new UncheckedSQLException(e);
				}
			} else if(fetchSize != null) {
				try {
					if(conn.getAutoCommit()) {
						throw new IllegalArgumentException("Please start a transaction before executing the query");
					}
				} catch (SQLException e) {
					throw new UncheckedSQLException(e);
				}
			}

			DBAdapter dbAdapter = relAPI.getDBAdapter();
			try {
				if (query == null) {
					if (args == null) {
						stmt = fetchSize == null ? dbAdapter.createStatement(conn)
								: dbAdapter.createStatement(conn, fetchSize);
						rs = dbAdapter.executeQuery(stmt, sql);
					} else {

						PreparedStatement ps = fetchSize == null ? dbAdapter.createPreparedStatement(conn, sql, args)
								: dbAdapter.createPreparedStatement(conn, fetchSize, sql, args);
						stmt = ps;
						rs = dbAdapter.executeQuery(ps);
					}
				} else {
					// The processed query replaces the builder's query, and statement and result
					// set are also kept in fields for closing.
					query = Helper.processedQuery(query);
					stmt = fetchSize == null ? dbAdapter.createStatement(conn) : dbAdapter.createStatement(conn, fetchSize);
					rs = Helper.executeQuery(conn, stmt, query);
				}
				// Building the iterator reads result set metadata and may skip range rows, so it
				// stays inside the try and gets the same cleanup.
				return iterator(needConnection, beforeClose);
			} catch(Exception e){
				Helper.close(rs, stmt);
				if(needConnection){
					beforeClose.run();
					Helper.close(conn);
				}
				// SQL errors become UncheckedSQLException; anything else is wrapped in
				// RuntimeException.
				if(e instanceof SQLException){
					throw new UncheckedSQLException((SQLException) e);
				}
				throw new RuntimeException(e);
			}
		}

		/**
		 * This will return the {@link ResultSetIterator} for the
		 * {@link Query} or query String.
		 * 
		 * @param needConnection whether we need to manage the connection or not
		 * @param beforeClose run before the close of the connection
		 * @return
		 * @throws SQLException
		 */
		private ResultSetIterator iterator(final boolean needConnection, final Runnable beforeClose) throws SQLException {
			Runnable onClose = () -> {
				try {
					// The stream's onClose and the self-close on exhaustion can both reach here.
					// If the result set is already closed, nothing is run twice. If isClosed
					// itself fails, the failure is logged and closing goes ahead.
					if(rs.isClosed()) {
						return;
					}
				} catch (SQLException e) {
					Logger.getLogger(Records.class.getName()).log(Level.WARNING, e.getMessage(), e);
				}
				// Autocommit is restored before the connection is closed.
				beforeClose.run();
				// The connection is closed only when it was taken internally; a caller's
				// connection stays open.
				Helper.close(rs, stmt, needConnection ? conn : null);
			};
			ResultSetIterator iterator;
			if (query == null) {
				Set<SqlRegister> valueSuppliers = Helper.newSet(useConfiguredValueSupplier, Records.SQL_VALUE_SUPPLIERS.get(Helper.getDBType(rs)), sqlRegisters);
				iterator = Records.iterator(rs, type, onClose, valueSuppliers);
			} else {
				Set<QueryRegister> valueSuppliers = Helper.newSet(useConfiguredValueSupplier, Records.QUERY_VALUE_SUPPLIERS, queryRegisters);
				iterator = Records.iterator(query, rs, type, onClose, valueSuppliers);
			}
			return iterator;
		}

	}
	
	/**
	 * This should be used to get the {@link Stream} of {@link Record}s from the
	 * given {@link JSONObject} or JSON {@link Reader}.
	 * 
	 */
	public static class JsonSourceBuilder {

		private Reader reader;
		private JSONObject jsonObject;
		private Record.Type type = Record.Type.LITE;
		/**
		 * Used for every value unless valueSupplier(...) replaces it.
		 */
		private ValueSupplier<String, ?> valueSupplier = Transformers.metaBasedValueSupplier();

		private JsonSourceBuilder(final Reader reader) {
			this.reader = reader;
		}

		private JsonSourceBuilder(final JSONObject jsonObject) {
			this.jsonObject = jsonObject;
		}

		/**
		 * This is to set the record type. Default is the {@link Record.Type#LITE}.
		 * 
		 * @return
		 */
		public JsonSourceBuilder type(@NonNull final Record.Type type) {
			this.type = type;
			return this;
		}
		
		/**
		 * This is used to create the {@link Value} from the given {@link Object}. If you have
		 * some customized {@link Object}, you can configure your {@link ValueSupplier}. The
		 * {@link Transformers#metaBasedValueSupplier()} is the default {@link ValueSupplier}.
		 * 
		 * @param <R>
		 * @param valueSupplier
		 * @return
		 */
		public <R> JsonSourceBuilder valueSupplier(@NonNull final ValueSupplier<String, R> valueSupplier) {
			this.valueSupplier = valueSupplier;
			return this;
		}
		
		/**
		 * This will return the {@link Stream} of {@link Record}s from the given
		 * {@link Reader}. In case of {@link JSONObject}, currently it is not
		 * lazy evaluated one. The records will be loaded at the very beginning.
		 * 
		 * @return
		 */
		public Stream<Record> stream() {
			if (jsonObject == null) {
				// Reader input is parsed lazily, record by record, while a JSONObject is fully in
				// memory from the start.
				return Records.stream(reader, type, valueSupplier);
			}
			// An empty object returns an empty stream before the iterator constructor, which would
			// fail because "meta" is missing.
			if(jsonObject.length() == 0) {
				return Stream.empty();
			}
			return Records.stream(jsonObject, type, valueSupplier);
		}

	}
	
	/**
	 * This will be used to extract the {@link Meta}, column names and values
	 * from the JSON {@link Reader} with {@link Record.Type#IN_MEMORY}.
	 * 
	 *
	 */
	private static class InMemoryJsonArrayReaderIterator<R> extends JsonArrayReaderIterator<R> {

		InMemoryJsonArrayReaderIterator(final Reader reader, final ValueSupplier<String, R> valueSupplier) {
			super(reader, valueSupplier);
		}

		@Override
		public Record next() {
			try {
				jsonReader.beginArray();
				List<Object> values = new ArrayList<>(count);
				fillValues(values);
				jsonReader.endArray();
				// In-memory records get their own unmodifiable list, so each stays valid after
				// later next() calls.
				return new InMemoryRecord(metas, columnNames, Collections.unmodifiableList(values));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

	}

	/**
	 * This will be used to fill the {@link Meta}, {@link Value} and column
	 * names to the {@link Record#getMeta()}, {@link Record#getColumnNames()},
	 * and {@link Record#getValues() } from the {@link JSONObject} with the
	 * {@link Record.Type#IN_MEMORY}.
	 *
	 */
	private static class InMemoryJsonObjectIterator<R> extends JsonObjectIterator<R> {

		InMemoryJsonObjectIterator(final JSONObject jsonObject, final ValueSupplier<String, R> valueSupplier) {
			super(jsonObject, valueSupplier);
		}

		@Override
		public Record next() {
			List<Object> values = new ArrayList<>(count);
			fillValues(valueJsonArray.getJSONArray(currentRecord++), values);
			values = Collections.unmodifiableList(values);
			return new InMemoryRecord(metas, columnNames, values);
		}

	}

	/**
	 * This will be used to extract the {@link Meta} and {@link Value} from the JSON
	 * {@link Reader}.
	 *
	 */
	private static abstract class JsonArrayReaderIterator<R> implements Iterator<Record> {
		
		JsonReader jsonReader;
		ValueSupplier<String, R> valueSupplier;
		
		int count;
		List<Meta> metas;
		List<String> columnNames;
		
		JsonArrayReaderIterator(final Reader reader, final ValueSupplier<String, R> valueSupplier){
			this.jsonReader = new JsonReader(reader);
			this.valueSupplier = valueSupplier;
		}
		
		private boolean first = true;

		@Override
		public boolean hasNext() {
			try {
				// The first hasNext reads the whole header, so next() must not be called before
				// hasNext. The expected layout, in this exact key order, is
				// {"meta":{"datatype":[..],"type":[..],"format":[..]},"keys":[..],"values":[[..],..]}.
				if(first) {
					first = false;
					try {
						// Empty input, or input that ends at once, yields no records instead of an
						// error.
						if(!jsonReader.hasNext()) {
							return false;
						}
					} catch (EOFException e) {
						return false;
					}
					jsonReader.beginObject();
					// An empty object {} also yields no records.
					if(jsonReader.peek() == JsonToken.END_OBJECT) {
						return false;
					}
					nextHeaderMatches("meta");
					metas = getMetas();
					count = metas.size();
					jsonReader.endObject();
					nextHeaderMatches("keys");
					jsonReader.beginArray();
					columnNames = getColumnNames();
					jsonReader.endArray();
					nextHeaderMatches("values");
					jsonReader.beginArray();
				}
				boolean hasNext = jsonReader.hasNext();
				JsonToken token = jsonReader.peek();
				hasNext = hasNext && token != JsonToken.END_DOCUMENT;
				// Once the values array is used up, the closing ] of "values" and the closing } of
				// the root are consumed. A repeated hasNext then sees END_DOCUMENT and returns
				// false without reading again.
				if(!hasNext && token != JsonToken.END_DOCUMENT && token != JsonToken.END_OBJECT) {
					jsonReader.endArray();
					jsonReader.endObject();
				}
				return hasNext;
			} catch (IOException e) {
				// A reader that is already closed ends iteration with a warning instead of an
				// exception. It is recognised only by this exception message.
				if("JsonReader is closed".equalsIgnoreCase(e.getMessage())) {
					Logger logger = Logger.getLogger(Records.class.getName());
					logger.log(Level.WARNING, "Error Message :: JsonReader is closed");
					logger.log(Level.FINE, e.getMessage(), e);
					return false;
				} 
				throw new UncheckedIOException(e);
			}
		}

		private List<String> getColumnNames() throws IOException {
			List<String> columnNames = new ArrayList<>(count); 
			// Exactly count keys are read, so a "keys" array of another length fails here or at
			// the following endArray.
			for(int i = 0; i < count; i++) {
				columnNames.add(nextStringOrNull());
			}
			return Collections.unmodifiableList(columnNames);
		}

		private List<Meta> getMetas() throws IOException {
			List<String> dataTypes = new ArrayList<String>();
			jsonReader.beginObject();
			nextHeaderMatches("datatype");
			jsonReader.beginArray();
			// The number of datatype entries fixes the column count. "type" and "format" must have
			// exactly as many entries, or reading the next value or endArray fails.
			while(jsonReader.peek() != JsonToken.END_ARRAY) {
				dataTypes.add(nextStringOrNull());
			}
			jsonReader.endArray();
			nextHeaderMatches("type");
			int count = dataTypes.size();
			List<Meta.Builder> metaBuilders = new ArrayList<>(count);
			jsonReader.beginArray();
			for(String dataType : dataTypes) {
				// Types must be JSON integers; nextInt fails on other tokens.
				metaBuilders.add(Meta.builder().dataType(dataType).type(jsonReader.nextInt()));
			}
			jsonReader.endArray();
			nextHeaderMatches("format");
			List<Meta> metas = new ArrayList<>(count);
			jsonReader.beginArray();
			for(Meta.Builder builder : metaBuilders) {
				String format = nextStringOrNull();
				metas.add(builder.format(format).build());
			}
			jsonReader.endArray();
			return Collections.unmodifiableList(metas);
		}

		private void nextHeaderMatches(final String header) throws IOException {
			String currentHeader = jsonReader.nextName();
			if(!currentHeader.equals(header)) {
				throw Helper.jsonParsingException(header, currentHeader);
			}
		}

		void fillValues(final List<Object> values) throws IOException{
			int i = 0;
			while(i < count) {
				String value = nextStringOrNull();
				String columnName = columnNames.get(i);
				Meta meta = metas.get(i);
				// The index is raised before the call, so suppliers get 1-based column positions
				// as in JDBC. For example, the third column gets index 3.
				i++;
				values.add(valueSupplier.get(i, columnName, meta, value));
			}
		}

		private String nextStringOrNull() throws IOException {
			JsonToken peek = jsonReader.peek();
			if(peek == JsonToken.NULL) {
				jsonReader.nextNull();
				return null;
			} else if(peek == JsonToken.BOOLEAN) {
				// Booleans are passed on as "true" or "false". Numbers and strings come through
				// nextString, and nulls become null.
				return String.valueOf(jsonReader.nextBoolean());
			}
			return jsonReader.nextString();
		}

	}

	/**
	 * This will be used to extract the {@link Meta} and {@link Value} from the {@link JSONObject}.
	 * 
	 *
	 */
	private static abstract class JsonObjectIterator<R> implements Iterator<Record> {

		ValueSupplier<String, R> valueSupplier;

		int count;
		List<Meta> metas;
		List<String> columnNames;

		JSONArray valueJsonArray;
		int currentRecord;

		@SuppressWarnings("squid:S1192")
		JsonObjectIterator(final JSONObject jsonObject, final ValueSupplier<String, R> valueSupplier) {
			this.valueSupplier = valueSupplier;
			JSONObject metaJsonObject = getChildObject(jsonObject, "meta");
			JSONArray dataTypeJsonArray = getChildArray(metaJsonObject, "datatype");
			JSONArray typeJsonArray = getChildArray(metaJsonObject, "type");
			JSONArray formatJsonArray = getChildArray(metaJsonObject, "format");

			JSONArray columnNamesJsonArray = getChildArray(jsonObject, "keys");
			// Here too the datatype array fixes the column count. Type entries must exist for
			// every column because getInt fails otherwise; format and key entries are read as null
			// when absent or JSON null.
			count = dataTypeJsonArray.length();
			metas = new ArrayList<>(count);
			columnNames = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				String dataType = stringOrNull(dataTypeJsonArray, i);
				String format = stringOrNull(formatJsonArray, i);
				String columnName = stringOrNull(columnNamesJsonArray, i);
				metas.add(new RecordMeta(dataType, typeJsonArray.getInt(i), format));
				columnNames.add(columnName);
			}
			metas = Collections.unmodifiableList(metas);
			columnNames = Collections.unmodifiableList(columnNames);

			valueJsonArray = getChildArray(jsonObject, "values");
		}

		private String stringOrNull(final JSONArray jsonArray, final int i) {
			// Non-null entries are passed as their toString form, so the number 12 becomes "12".
			return jsonArray.isNull(i) ? null : jsonArray.get(i).toString();
		}

		private JSONObject getChildObject(final JSONObject jsonObject, final String header) {
			if (jsonObject.has(header)) {
				return jsonObject.getJSONObject(header);
			}
			throw Helper.jsonParsingException(header);
		}

		private JSONArray getChildArray(final JSONObject jsonObject, final String header) {
			if (jsonObject.has(header)) {
				return jsonObject.getJSONArray(header);
			}
			throw Helper.jsonParsingException(header);
		}

		@Override
		public boolean hasNext() {
			// Unlike the result set iterators, hasNext does not advance here; only next() moves
			// currentRecord.
			return currentRecord < valueJsonArray.length();
		}

		void fillValues(final JSONArray valueArray, final List<Object> values) {
			for (int i = 0; i < count; i++) {
				String value = valueArray.isNull(i) ? null : valueArray.get(i).toString();
				// i + 1 gives the supplier the same 1-based column index as the reader path.
				R result = valueSupplier.get(i + 1, columnNames.get(i), metas.get(i), value);
				values.add(result);
			}
		}

	}

	/**
	 * This will be used to extract the {@link Meta}, column names and values
	 * from the JSON {@link Reader} with {@link Record.Type#LITE}.
	 *
	 */
	private static class LiteJsonArrayReaderIterator<R> extends JsonArrayReaderIterator<R> {

		private Record record;
		private List<Object> values;

		LiteJsonArrayReaderIterator(final Reader reader, final ValueSupplier<String, R> valueSupplier) {
			super(reader, valueSupplier);
		}

		@SuppressWarnings("squid:S1149")
		@Override
		public Record next() {
			try {
				if (record == null) {
					values = new ArrayList<>(count);
					record = new LiteInMemoryRecord(metas, columnNames, values);
				} else {
					// The Lite JSON iterators reuse one record and one values list. Clearing and
					// refilling it changes every record returned earlier.
					values.clear();
				}
				jsonReader.beginArray();
				fillValues(values);
				jsonReader.endArray();
				return record;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

	}

	/**
	 * This will be used to fill the {@link Meta}, {@link Value} and column
	 * names to the {@link Record#getMeta()}, {@link Record#getColumnNames()},
	 * and {@link Record#getValues() } from the {@link JSONObject} with the
	 * {@link Record.Type#LITE}.
	 *
	 */
	private static class LiteJsonObjectIterator<R> extends JsonObjectIterator<R> {

		private Record record;
		private List<Object> values;

		LiteJsonObjectIterator(final JSONObject jsonObject, final ValueSupplier<String, R> valueSupplier) {
			super(jsonObject, valueSupplier);
		}

		@SuppressWarnings("squid:S1149")
		@Override
		public Record next() {
			if (record == null) {
				values = new ArrayList<>(count);
				record = new LiteInMemoryRecord(metas, columnNames, values);
			} else {
				values.clear();
			}
			// Each value row must be a JSON array; getJSONArray fails on other entries.
			fillValues(valueJsonArray.getJSONArray(currentRecord++), values);
			return record;
		}

	}

	/**
	 * This will be useful to extract the {@link Meta} and column names
	 * from the {@link Query} and iterate the {@link ResultSetAdapter}.
	 * 
	 *
	 */
	private static abstract class QueryResultSetIterator extends ResultSetIterator {

		Query query;

		QueryResultSetIterator(final Query query, final ResultSetAdapter rs, final Runnable close) throws SQLException {
			super(rs, close);
			this.query = query;

			List<Column> selectColumns = query.getSelectColumns();
			// For Query sources the select columns, not the result set metadata, define count,
			// metas and names.
			count = selectColumns.size();
			metas = Helper.getMetas(selectColumns);
			columnNames = Helper.getColumnNames(selectColumns);

			// When the adapter has not applied the range, rows before the start index are skipped
			// here. For example, a start index of 3 consumes rows 1 to 3, and the first hasNext
			// then moves to row 4. Skipping stops early if the result set runs out.
			if(!rs.isRangeHandled() && query.getRange() != null){
				int startIndex = query.getRange().getStartIndex();
				for(int i = 0; i < startIndex; i++){
					if (!rs.next()) break;
				}
			}
		}

	}

	/**
	 * This will extract the {@link Meta}, column name and
	 * {@link Value#getObject()} from the {@link ResultSetAdapter}.
	 *
	 */
	private abstract static class ResultSetIterator implements Iterator<Record>, AutoCloseable {

		boolean isClosed = false;
		ResultSetAdapter rs;
		Runnable close;
		int count;
		List<Meta> metas;
		List<String> columnNames;

		ResultSetIterator(final ResultSetAdapter rs, final Runnable close) {
			this.rs = rs;
			this.close = close;
		}

		@Override
		public final boolean hasNext() {
			if(isClosed) {
				return false;
			}
			try {
				// Every call advances the result set by one row, so callers must call hasNext
				// exactly once before each next(). A second hasNext skips a row. On the first
				// false the iterator closes itself, and later calls return false without touching
				// the result set.
				boolean hasMore = rs.next();
				if(!hasMore) {
					close();
				}
				return hasMore;
			} catch (SQLException e) {
				throw new UncheckedSQLException(e);
			}
		}

		@Override
		public final void close() {
			isClosed = true;
			close.run();
		}

	}

	/**
	 * This will extract the {@link Meta}, column name and {@link Value#getObject()}
	 * from the {@link ResultSetAdapter}.
	 *
	 */
	private abstract static class SqlResultSetIterator extends ResultSetIterator {

		SqlResultSetIterator(final ResultSetAdapter rs, final Runnable close) throws SQLException {
			super(rs, close);
			ResultSetMetaData rsmd = rs.getMetaData();
			count = rsmd.getColumnCount();
			metas = new ArrayList<>(count);
			// JDBC column positions start at 1; metas keep the driver's type name and
			// java.sql.Types code.
			for(int i = 1; i <= count; i++){
				metas.add(Meta.of(rsmd.getColumnTypeName(i), rsmd.getColumnType(i)));
			}
			metas = Collections.unmodifiableList(metas);
			columnNames = Helper.getColumnNames(count, rs);
		}

	}

}
