/*
 * Static helpers for the record and query layer. They run a generated SELECT, read each result-set
 * column into a Java object by its data-type name, pass the value through every registered
 * supplier whose matcher accepts the column's Meta, and convert it to a requested class. A row is
 * read by getValues, which calls getValue per column, then getValueAs for the supplier chain, and
 * returns an unmodifiable list. Other helpers parse strings back into values from a type name,
 * compare values while tolerating nulls, check counts and structures, close resources quietly, and
 * build the exceptions callers throw. The class holds no mutable state, and its private
 * constructor throws.
 */
package com.zoho.mickey.ds;

import com.adventnet.db.adapter.DTTransformationUtil;
import com.adventnet.db.adapter.ResultSetAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.archive.TableArchiverUtil;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UnionQuery;
import com.zoho.mickey.api.DataTypeUtil;
import com.zoho.mickey.exception.UncheckedMetaDataException;
import com.zoho.mickey.exception.UncheckedSQLException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.FluentIterable;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Internal use
 *
 */
final class Helper {

	static final String POSTGRES = "postgres"; // NO I18N
	static final String MYSQL = "mysql"; // NO I18N
	static final String MSSQL = "mssql"; // NO I18N

	static final String META_HEADER = "meta"; // NO I18N
	static final String DATATYPE_HEADER = "datatype"; // NO I18N
	static final String TYPE_HEADER = "type"; // NO I18N
	static final String FORMAT_HEADER = "format"; // NO I18N

	static final String KEY_HEADER = "keys"; // NO I18N
	static final String VALUE_HEADER = "values"; // NO I18N

	/**
	 * Renders the query to SQL with the adapter's SQL generator and runs it on the given
	 * statement. If it fails and table archiving is enabled, the tables of a SelectQuery or
	 * UnionQuery go to the archive adapter along with the connection and the error. Anything that
	 * step throws is only logged, and the original SQLException is always rethrown, so this path
	 * never returns a result.
	 */
	static ResultSetAdapter executeQuery(Connection conn, Statement stmt, Query query) throws QueryConstructionException, SQLException {
		RelationalAPI relApi = RelationalAPI.getInstance();

		String selectSQL = relApi.getDBAdapter().getSQLGenerator().getSQLForSelect(query);
		try {
			return relApi.getDBAdapter().executeQuery(stmt, selectSQL);
		} catch (SQLException sqle) {
			try {
				if (TableArchiverUtil.isArchiveEnabled()) {
					if (query instanceof SelectQuery) {
						relApi.getArchiveAdapter().restoreUnArchivedInvisibleTable(((SelectQuery) query).getTableList(), conn, sqle);
					} else if (query instanceof UnionQuery) {
						relApi.getArchiveAdapter().restoreUnArchivedInvisibleTable(((UnionQuery) query).getTableList(), conn, sqle);
					}
				}
			} catch (Exception e) {
				Logger.getLogger(Helper.class.getName()).log(Level.WARNING, e.getMessage(), e);
			}
			throw sqle;
		}
	}

	/**
	 * Sets data types on the query, lets the relational API build a modified query, then sets data
	 * types on that result too. Callers must use the returned query, not the argument.
	 */
	static Query processedQuery(Query query) throws QueryConstructionException {
		RelationalAPI relApi = RelationalAPI.getInstance();

		relApi.setDataType(query);
		query = relApi.getModifiedQuery(query); // other processing happens here
		relApi.setDataType(query); // set again, may have been modified after modification

		return query;
	}

	/**
	 * Reads one column, with a 1-based columnIndex, by its data-type name. Built-in names use the
	 * matching typed getter. An extended type (isEDT) is replaced by its base type and read again
	 * through this method. A user-defined type (isUDT) is read by its own adapter, then
	 * un-transformed using the table name, column name and database type. Any other name ends in
	 * an SQLException naming the type and column.
	 */
	static Object getValue(Query query, ResultSetAdapter rs, int columnIndex, String columnName, String dataType) throws SQLException {
		// Must stay before the switch, because switching on a null String throws
		// NullPointerException.
		if (dataType == null) {
			// no data type known, fall back to the driver's object
			return rs.getObject(columnIndex);
		}
		switch (dataType) {
			case "CHAR":
			case "NCHAR":
			case "SCHAR":
				return rs.getString(columnIndex);

			case "BOOLEAN":
				// The primitive getters return false or 0 for SQL NULL, so wasNull() has to be
				// checked right after each read, before any other getter runs on rs.
				boolean value = rs.getBoolean(columnIndex);
				return rs.wasNull() ? null : Boolean.valueOf(value); // null stays null instead of false

			case "INTEGER":
			case "TINYINT":
				int intValue = rs.getInt(columnIndex);
				return rs.wasNull() ? null : Integer.valueOf(intValue); // null stays null instead of zero

			case "BIGINT":
				long longValue = rs.getLong(columnIndex);
				return rs.wasNull() ? null : Long.valueOf(longValue); // null stays null instead of zero

			case "FLOAT":
				float floatValue = rs.getFloat(columnIndex);
				return rs.wasNull() ? null : Float.valueOf(floatValue); // null stays null instead of zero

			case "DOUBLE":
				double doubleValue = rs.getDouble(columnIndex);
				return rs.wasNull() ? null : Double.valueOf(doubleValue); // null stays null instead of zero

			case "DECIMAL":
				return rs.getBigDecimal(columnIndex);

			case "DATE":
				return rs.getDate(columnIndex);

			case "TIME":
				return rs.getTime(columnIndex);
			case "DATETIME":
			case "TIMESTAMP":
				return rs.getTimestamp(columnIndex);

			// Large-object types come back as an InputStream rather than bytes; getValueAs rewinds
			// such streams when it hands them out.
			case "BLOB":
			case "SBLOB":
				return rs.getBlobAsInputStream(columnIndex);
		}
		// Example: an extended type whose definition has base type INTEGER is read through the
		// INTEGER case on the recursive call.
		if (DataTypeUtil.isEDT(dataType)) {
			dataType = DataTypeManager.getDataTypeDefinition(dataType).getBaseType();
			return getValue(query, rs, columnIndex, columnName, dataType);
		}
		if (DataTypeUtil.isUDT(dataType)) {
			Object value = rs.getDTResultSetAdapter(dataType).getValue(rs, columnIndex, dataType);
			// Any failure in finding the table name or un-transforming, runtime exceptions
			// included, is wrapped in an SQLException, so callers see one checked type.
			try {
				String tableName = tableName(query, columnIndex);
				String database = rs.getDBType();
				value = DTTransformationUtil.unTransform(tableName, columnName, value, dataType, database);
			} catch (Exception e) {
				throw new SQLException("Exception during transforming data.", e);
			}
			return value;
		}
		throw new SQLException("Unknown type [" + dataType + " - " + DataTypeUtil.getJavaSQLType(dataType) + "] received for column [" + rs.getColumnName(columnIndex) + "] columnIndex [index " + columnIndex + "]");
	}

	/**
	 * columnIndex is 1-based like JDBC while the select-column list is 0-based, so index 1 reads
	 * element 0. Returns null when the column has no definition; an index past the select list
	 * throws from List.get.
	 */
	static String tableName(Query query, int columnIndex) {
		Column selectCol = (Column) (query.getSelectColumns().get(columnIndex - 1));
		ColumnDefinition cd = selectCol.getDefinition();
		return cd == null ? null : cd.getTableName();
	}

	/**
	 * Never returns null: a missing database type becomes an empty string.
	 */
	static String getDBType(ResultSetAdapter rs) {
		return toStringOrEmpty(rs.getDBType());
	}

	/**
	 * Runs the value through every register whose matcher accepts this Meta, giving each supplier
	 * the previous one's output, so several matching registers chain. Suppliers apply in the set's
	 * iteration order; with no match the value comes back unchanged.
	 */
	static Object getValueAs(Object value, Meta meta, int columnIndex, String columnName, Set<SqlRegister> valueSuppliers) {
		for (SqlRegister register : valueSuppliers) {
			if (register.matcher().test(meta)) {
				@SuppressWarnings("unchecked")
				ValueSupplier<Object, Object> valueSupplier = (ValueSupplier<Object, Object>) register.valueSupplier();
				value = valueSupplier.get(columnIndex, columnName, meta, value);
			}
		}
		return value;
	}

	/**
	 * Applies the supplier chain first, then converts the result with the class-only overload.
	 */
	static <T> T getValueAs(Object value, Meta meta, int columnIndex, String columnName, Set<SqlRegister> valueSuppliers, Class<T> clazz) {
		Object result = getValueAs(value, meta, columnIndex, columnName, valueSuppliers);
		return getValueAs(result, clazz);
	}

	/**
	 * Converts by fixed rules. Null stays null, and an instance of clazz is returned as is, with
	 * streams rewound first. String uses toString, numbers are boxed into the target number type,
	 * and the listed date, time and byte-array pairs convert. Any other pair throws
	 * IllegalArgumentException. Example: Integer 5 asked as Long gives Long 5; Double 2.9 asked as
	 * Integer gives 2, because intValue truncates.
	 */
	static <T> T getValueAs(Object value, Class<T> clazz) {
		if (value == null) {
			return null;
		}
		// Check whether the value is an instance of the clazz
		if (clazz.isInstance(value)) {
			// A stream an earlier caller has read is rewound when it supports mark, so each caller
			// starts from the marked position.
			if (value instanceof InputStream) {
				return (T) Helper.resetAndGet(((InputStream) value));
			}
			return (T) value;
		}

		// Any non-null value becomes a String here; for example BigDecimal 1.50 gives "1.50".
		if (clazz.equals(String.class)) {
			return (T) Helper.toStringOrNull(value);
		}

		// Narrowing can change the value: Long 3000000000 asked as Integer wraps to -1294967296. A
		// number target not listed here, such as Byte from an Integer, falls through to the final
		// exception.
		if (Number.class.isAssignableFrom(clazz) && value instanceof Number) {
			Number number = (Number) value;
			if (clazz.equals(Integer.class)) {
				return (T) Integer.valueOf(number.intValue());
			}
			if (clazz.equals(Long.class)) {
				return (T) Long.valueOf(number.longValue());
			}
			if (clazz.equals(Float.class)) {
				return (T) Float.valueOf(number.floatValue());
			}
			if (clazz.equals(Double.class)) {
				return (T) Double.valueOf(number.doubleValue());
			}
			if (clazz.equals(Short.class)) {
				return (T) Short.valueOf(number.shortValue());
			}
			if (clazz.equals(BigDecimal.class)) {
				return (T) Helper.toBigDecimal(number);
			}
		}

		if (clazz.equals(Date.class)) {
			if (value instanceof Timestamp) {
				return (T) new Date(((Timestamp) value).getTime());
			}
			if (value instanceof LocalDate) {
				return (T) Date.valueOf((LocalDate) value);
			}
		}
		if (clazz.equals(Time.class)) {
			if (value instanceof Timestamp) {
				// Goes through LocalDateTime, keeping only the local time of day; Time.valueOf
				// drops the nanosecond part.
				return (T) Time.valueOf(((Timestamp) value).toLocalDateTime().toLocalTime());
			}
			if (value instanceof LocalTime) {
				return (T) Time.valueOf((LocalTime) value);
			}
		}
		if (clazz.equals(Timestamp.class)) {
			if (value instanceof LocalDateTime) {
				return (T) Timestamp.valueOf((LocalDateTime) value);
			}
		}

		if (clazz.equals(LocalDate.class)) {
			if (value instanceof Timestamp) {
				return (T) ((Timestamp) value).toLocalDateTime().toLocalDate();
			}
			if (value instanceof Date) {
				return (T) ((Date) value).toLocalDate();
			}
		}
		if (clazz.equals(LocalTime.class)) {
			if (value instanceof Timestamp) {
				return (T) ((Timestamp) value).toLocalDateTime().toLocalTime();
			}
			if (value instanceof Time) {
				return (T) ((Time) value).toLocalTime();
			}
		}
		if (clazz.equals(LocalDateTime.class)) {
			if (value instanceof Timestamp) {
				return (T) ((Timestamp) value).toLocalDateTime();
			}
		}

		// Only byte arrays are wrapped into a new ByteArrayInputStream; an InputStream value
		// already passed the isInstance check above.
		if (clazz.equals(InputStream.class) || clazz.equals(ByteArrayInputStream.class)) {
			if (value instanceof byte[]) {
				return (T) new ByteArrayInputStream((byte[]) value);
			}
		}

		throw new IllegalArgumentException("Cannot convert value which is of type " + value.getClass().getName() + " to " + clazz + ". Use Record.transform or Transformers.");
	}

	/**
	 * Picks a conversion per Number kind. BigInteger and Integer convert exactly, and the other
	 * integral kinds go through valueOf(long). Float and Double go through valueOf(double), which
	 * uses the double's decimal string, so Double 0.1 gives 0.1. Float 0.1f widens first and gives
	 * 0.10000000149011612. Any other kind is parsed from its toString.
	 */
	static BigDecimal toBigDecimal(Number number) {
		if (number instanceof BigDecimal) {
			return (BigDecimal) number;
		}
		if (number instanceof BigInteger) {
			return new BigDecimal((BigInteger) number);
		}
		if (number instanceof Integer) {
			return new BigDecimal(number.intValue());
		}
		if (isLong(number)) {
			return BigDecimal.valueOf(number.longValue());
		}
		if (isDouble(number)) {
			return BigDecimal.valueOf(number.doubleValue());
		}
		return new BigDecimal(number.toString());
	}

	/**
	 * Integral kinds that fit in a long, so longValue() is exact for them.
	 */
	static boolean isLong(Number n) {
		return n instanceof Byte || n instanceof Short || n instanceof Integer || n instanceof Long || n instanceof AtomicInteger || n instanceof AtomicLong;
	}

	static boolean isDouble(Number n) {
		return n instanceof Float || n instanceof Double;
	}

	static <T> T get(Record record, int columnIndex) {
		return (T) record.getObject(columnIndex);
	}

	static <T> T get(Record record, String columnName) {
		return (T) record.getObject(columnName);
	}

	/**
	 * With includeFirst and a non-empty set1, set1's elements are added into set2 and set2 itself
	 * is returned, so the caller's set2 changes; if set2 is null, set1 is returned instead. In
	 * every other case set2 is returned as given, possibly null.
	 */
	static <T> Set<T> newSet(boolean includeFirst, Set<T> set1, Set<T> set2) {

		Set<T> newSet = null;

		if (includeFirst && CollectionUtils.isNotEmpty(set1)) {
			newSet = set1;
		}
		if (newSet == null) {
			newSet = set2;
		} else if (set2 != null) {
			set2.addAll(newSet);
			newSet = set2;
		}

		return newSet;
	}

	/**
	 * Reads each column with the driver's getObject (JDBC indices start at 1, hence i + 1), then
	 * runs it through the register chain. count, metas and columnNames must line up; a shorter
	 * list throws from get.
	 */
	static List<Object> getValues(int count, ResultSetAdapter rs, List<Meta> metas, List<String> columnNames, Set<SqlRegister> valueSuppliers) {
		try {
			List<Object> values = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				String columnName = columnNames.get(i);
				Meta meta = metas.get(i);
				Object value = rs.getObject(i + 1);
				values.add(Helper.getValueAs(value, meta, i + 1, columnName, valueSuppliers));
			}
			return Collections.unmodifiableList(values);
		} catch (SQLException e) {
			throw new UncheckedSQLException(e);
		}
	}

	/**
	 * Reads each column by its data-type name through getValue, with no registers. The query is
	 * needed for user-defined types, whose un-transformation looks up the table name from the
	 * select columns.
	 */
	static List<Object> getValues(int count, Query query, ResultSetAdapter rs, List<String> columnNames, List<Meta> metas) {
		try {
			List<Object> values = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				String columnName = columnNames.get(i);
				String dataType = metas.get(i).dataType();
				values.add(Helper.getValue(query, rs, i + 1, columnName, dataType));
			}
			return Collections.unmodifiableList(values);
		} catch (SQLException e) {
			throw new UncheckedSQLException(e);
		}
	}

	/**
	 * Reads by data-type name as in the overload above, then passes each value through the
	 * query-aware register chain; the typed read always happens before the suppliers see the
	 * value.
	 */
	static List<Object> getValues(int count, Query query, ResultSetAdapter rs, List<String> columnNames, List<Meta> metas, Set<QueryRegister> valueSuppliers) {
		try {
			List<Object> values = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				String columnName = columnNames.get(i);
				Meta meta = metas.get(i);
				String dataType = meta.dataType();
				Object value = Helper.getValue(query, rs, i + 1, columnName, dataType);
				value = Helper.getValueAs(query, value, meta, i + 1, columnName, valueSuppliers);
				values.add(value);
			}
			return Collections.unmodifiableList(values);
		} catch (SQLException e) {
			throw new UncheckedSQLException(e);
		}
	}

	/**
	 * Query-aware counterpart of the register chain: each register whose matcher accepts the Meta
	 * is applied in set iteration order, getting the query and the previous output.
	 */
	static Object getValueAs(Query query, Object value, Meta meta, int columnIndex, String columnName, Set<QueryRegister> valueSuppliers) {
		for (QueryRegister register : valueSuppliers) {
			if (register.matcher().test(meta)) {
				@SuppressWarnings("unchecked")
				QueryValueSupplier<Object, Object> valueSupplier = (QueryValueSupplier<Object, Object>) register.valueSupplier();
				value = valueSupplier.get(query, columnIndex, columnName, meta, value);
			}
		}
		return value;
	}

	static <T> T getValueAs(Query query, Object value, Meta meta, int columnIndex, String columnName, Set<QueryRegister> valueSuppliers, Class<T> clazz) {
		Object result = getValueAs(query, value, meta, columnIndex, columnName, valueSuppliers);
		return getValueAs(result, clazz);
	}

	/**
	 * Raw row read: the driver's objects, with no data types or registers applied.
	 */
	static List<Object> getValues(int count, ResultSetAdapter rs) {
		try {
			List<Object> values = new ArrayList<>(count);
			for (int i = 1; i <= count; i++) {
				values.add(rs.getObject(i));
			}
			return Collections.unmodifiableList(values);
		} catch (SQLException e) {
			throw new UncheckedSQLException(e);
		}
	}

	/**
	 * Uses column labels, which carry the SQL alias when one is given and otherwise equal the
	 * column name.
	 */
	static List<String> getColumnNames(int count, ResultSet rs) {
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			List<String> columnNames = new ArrayList<>(count);
			for (int i = 1; i <= count; i++) {
				columnNames.add(rsmd.getColumnLabel(i));
			}
			return Collections.unmodifiableList(columnNames);
		} catch (SQLException e) {
			throw new UncheckedSQLException(e);
		}
	}

	/**
	 * Names come from each select column's alias, in select order, so they line up by position
	 * with getMetas and with the values read from the result set.
	 */
	static List<String> getColumnNames(List<Column> selectColumns) {
		List<String> columnNames = new ArrayList<>(selectColumns.size());
		for (Column column : selectColumns) {
			columnNames.add(column.getColumnAlias());
		}
		return Collections.unmodifiableList(columnNames);
	}

	static List<Meta> getMetas(List<Column> selectColumns) {
		List<Meta> metas = new ArrayList<>(selectColumns.size());
		for (Column column : selectColumns) {
			metas.add(Meta.of(column.getDataType(), column.getType()));
		}
		return Collections.unmodifiableList(metas);
	}

	/**
	 * Returns the 0-based position, trying an exact match first and then one that ignores case, so
	 * an exact match wins. Example: for [ID, Name, name], "name" returns 2 from the exact search,
	 * and "NAME" returns 1, the first hit ignoring case.
	 */
	static int validateAndGetColumnIndexInList(List<String> columnNames, String columnName) {
		int pos = columnNames.indexOf(columnName);
		if (pos >= 0) {
			return pos;
		}
		pos = indexOfIgnoreCase(columnNames, columnName);
		if (pos >= 0) {
			return pos;
		}
		throw new IllegalArgumentException("Column Not Found: [" + columnName + "]. Available columns are [" + columnNames + "]");
	}

	static Record validateZipped(Record newRecord) {
		return Objects.requireNonNull(newRecord, "Returned zipped record cannot be null");
	}

	static String validate(String newColumnName) {
		return Objects.requireNonNull(newColumnName, "Generated new column name cannot be null");
	}

	static Meta validate(Meta newMeta) {
		return Objects.requireNonNull(newMeta, "Generated new meta cannot be null");
	}

	/**
	 * Valid indices are 1 to count. Example: count 3 accepts 1, 2 and 3; 0 fails the first check
	 * and 4 the second.
	 */
	static void validateRange(int columnIndex, int count) {
		if (columnIndex <= 0) {
			throw new IllegalArgumentException("Cant provide 0 or negative as column index. Provide column index from 1 to " + count);
		}
		if (count < columnIndex) {
			throw new IllegalArgumentException("Number of columns present is " + count + " but provided values is " + columnIndex + " greater");
		}
	}

	/**
	 * Closes each resource in argument order; a failure in one is logged and does not stop the
	 * rest.
	 */
	static void close(AutoCloseable... closeables) {
		for (AutoCloseable closeable : closeables) {
			close(closeable);
		}
	}

	/**
	 * Catches Throwable, not just Exception, so even errors raised while closing are logged and
	 * swallowed; null entries are skipped.
	 */
	static void close(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Throwable t) {
				Logger.getLogger(Helper.class.getName()).log(Level.WARNING, t.getMessage(), t);
			}
		}
	}

	/**
	 * Compares position by position with the per-value rules below. values2 must have at least as
	 * many elements as values1; only the first values1.size() positions are compared.
	 */
	static boolean valueEquals(List<Object> values1, List<Object> values2) {
		int size = values1.size();
		for (int i = 0; i < size; i++) {
			Object v1 = values1.get(i);
			Object v2 = values2.get(i);
			if (!valueEquals(v1, v2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Identical references or two nulls are equal, and one null is not. Streams compare by
	 * content, same-class Comparables by compareTo, and everything else by Objects.deepEquals,
	 * which compares arrays such as byte[] element by element.
	 */
	static boolean valueEquals(Object value1, Object value2) {
		if (value1 == value2) {
			return true;
		}
		if (value1 == null || value2 == null) {
			return false;
		}
		// Both streams are rewound before reading and again afterwards, so the comparison neither
		// skips bytes already consumed nor leaves the streams at their end; rewinding only works
		// for streams that support mark.
		if ((value1 instanceof InputStream) && (value2 instanceof InputStream)) {
			InputStream is1 = (InputStream) value1;
			InputStream is2 = (InputStream) value2;
			resetAndGet(is1);
			resetAndGet(is2);
			boolean sameContent;
			try {
				sameContent = IOUtils.contentEquals(is1, is2);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			resetAndGet(is1);
			resetAndGet(is2);
			return sameContent;
		}
		// compareTo makes BigDecimal 1.0 and 1.00 equal, although equals would differ by scale.
		// Values of different classes, such as Integer 1 and Long 1, skip this branch and are
		// unequal under deepEquals.
		if (value1.getClass().equals(value2.getClass()) && value1 instanceof Comparable) {
			return ((Comparable) value1).compareTo(value2) == 0;
		}
		return Objects.deepEquals(value1, value2);
	}

	/**
	 * Parses a string by Mickey data-type name. No name returns the string as is. BLOB and SBLOB
	 * are Base64-decoded into a ByteArrayInputStream, with a null string giving null. Every other
	 * name goes to MetaDataUtil.convert, whose MetaDataException is rethrown unchecked.
	 */
	static Object valueFromMickeyDataType(String dataType, String value) {
		try {
			if (StringUtils.isEmpty(dataType)) {
				return value;
			} else {
				if (dataType.equals("BLOB") || dataType.equals("SBLOB")) {
					if (value == null) {
						return null;
					}
					return new ByteArrayInputStream(Base64.getDecoder().decode(value));
				}
				return MetaDataUtil.convert(value, dataType); // converts based on Mickey type
			}
		} catch (MetaDataException e) {
			throw new UncheckedMetaDataException(e);
		}
	}

	/**
	 * Parses a string by database column type name, matched after lower-casing with Locale.ENGLISH
	 * so the default locale cannot change the match. Null input gives null, and an empty type name
	 * returns the string. Names not listed, like the text types, fall to the default and return
	 * the string unchanged.
	 */
	static Object valueFromSQLType(String dataType, int type, String value) {
		if (value == null) {
			return null;
		}
		if (StringUtils.isEmpty(dataType)) {
			return value;
		}
		dataType = dataType.toLowerCase(Locale.ENGLISH);
		// Example: dataType TINYINT reported with Types.BIT and value "1" gives Boolean.TRUE; the
		// same name with another JDBC type reaches the switch and gives Short 1.
		if (type == Types.BIT && dataType.equals("tinyint")) { // handled before the tinyint case below
			return value.equals("1") ? Boolean.TRUE : Boolean.valueOf(value);
		}
		// float and real typed as Types.REAL become Float here; with any other JDBC type the same
		// names reach the switch and become Double.
		if (type == Types.REAL && (dataType.equals("float") || dataType.equals("real"))) {
			return Float.valueOf(value);
		}
		switch (dataType) {
			case "int2":
			case "tinyint":
			case "smallint":
				return Short.valueOf(value);
			case "int4":
			case "int":
			case "integer":
			case "mediumint":
				return Integer.valueOf(value);
			case "oid":
			case "int8":
			case "bigint":
				return Long.valueOf(value);

			case "float4":
				return Float.valueOf(value);
			case "float8":
			case "float":
			case "double":
			case "double precision":
			case "real":
				return Double.valueOf(value);
			case "money":
			case "smallmoney":
			case "decimal":
			case "numeric":
				return new BigDecimal(value); // keeps the scale

			// "year" also goes through Date.valueOf, which expects yyyy-[m]m-[d]d text and throws
			// IllegalArgumentException otherwise.
			case "date":
			case "year":
				return Date.valueOf(value);
			case "time":
				return Time.valueOf(value);
			case "datetime2":
			case "smalldatetime":
			case "datetime":
			case "timestamp":
				return Timestamp.valueOf(value);
			// Needs ISO-8601 date-time text with an offset; other text throws
			// DateTimeParseException.
			case "timestamptz":
				return OffsetDateTime.parse(value);

			// Any string other than "1" goes through Boolean.valueOf, so "true" in any case is
			// true, and "0" or "yes" are false.
			case "tinyint(1)":
			case "bit":
			case "bool":
				return value.equals("1") ? Boolean.TRUE : Boolean.valueOf(value); // 1 is true
			// Binary values are expected as Base64 text; invalid Base64 throws
			// IllegalArgumentException from the decoder.
			case "bytea":
			case "binary":
			case "varbinary":
			case "long varbinary":
			case "mediumblob":
			case "longblob":
			case "blob":
			case "tinyblob":
				return new ByteArrayInputStream(Base64.getDecoder().decode(value));

			case "varchar":
			case "char":
			case "varchar2":
			case "character varying":
			case "tinytext":
			case "text":
			case "mediumtext":
			case "longtext":
			case "character":
			case "citext":
			default:
				return value;
		}
	}

	/**
	 * A Runnable that does nothing, for callers that need a non-null action.
	 */
	static Runnable noop() {
		return () -> {
		};
	}

	static String toStringOrNull(Object value) {
		return value == null ? null : value.toString();
	}

	static String toStringOrEmpty(Object value) {
		return value == null ? "" : value.toString(); // NO I18N
	}

	/**
	 * Two nulls are equal, and one null against a string is not.
	 */
	static boolean equalsIgnoreCase(String value1, String value2) {
		if (value1 == null) {
			return value2 == null;
		}
		return value1.equalsIgnoreCase(value2);
	}

	/**
	 * Returns the first 0-based position whose element equals value ignoring case, or -1; a null
	 * value is matched only by a null element.
	 */
	static int indexOfIgnoreCase(List<String> values, String value) {
		if (value == null) {
			// avoids a NullPointerException inside the loop
			return values.indexOf(null);
		}
		int size = values.size();
		for (int i = 0; i < size; i++) {
			if (value.equalsIgnoreCase(values.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Rewinds to the last mark when mark is supported. Otherwise, or if reset fails (logged at
	 * FINE), the stream keeps its current position. The same stream object is always returned.
	 */
	static InputStream resetAndGet(InputStream inputStream) {
		if (inputStream.markSupported()) {
			try {
				inputStream.reset();
			} catch (IOException e) {
				Logger.getLogger(Helper.class.getName()).log(Level.FINE, e.getMessage(), e);
			}
		}
		return inputStream;
	}

	/**
	 * Immutable list of count nulls, so set or add on it throws.
	 */
	static <T> List<T> newFilledList(int count) {
		return Collections.nCopies(count, null);
	}

	/**
	 * Copies list into a new mutable list and pads it with nulls up to count. Example: [a, b] with
	 * count 4 gives [a, b, null, null]; a list already longer than count is copied whole.
	 */
	static <T> List<T> newFilledList(int count, List<T> list) {
		List<T> newList = new ArrayList<>(count);
		newList.addAll(list);
		for (int i = list.size(); i < count; i++) {
			newList.add(null);
		}
		return newList;
	}

	/**
	 * Lists use List.indexOf; other iterables are searched with item.equals(value). Both give -1
	 * when nothing matches.
	 */
	static <T> int indexOf(Iterable<T> values, T value) {
		int index;
		if (values instanceof List) {
			index = ((List<T>) values).indexOf(value);
		} else {
			index = IterableUtils.indexOf(values, item -> item.equals(value));
		}
		return index;
	}

	static <T> int indexOfPredicate(Iterable<T> values, Predicate<T> predicate) {
		int index;
		if (values instanceof List) {
			index = ListUtils.indexOf((List<T>) values, predicate);
		} else {
			index = IterableUtils.indexOf(values, predicate);
		}
		return index;
	}

	/**
	 * A null value is never less or greater, so the four ordering checks all return false for it.
	 */
	static <T extends Comparable<T>> boolean lessThan(T value, T max) {
		return value != null && value.compareTo(max) < 0;
	}

	static <T extends Comparable<T>> boolean lessThanEqual(T value, T max) {
		return value != null && value.compareTo(max) <= 0;
	}

	static <T extends Comparable<T>> boolean greaterThan(T value, T min) {
		return value != null && value.compareTo(min) > 0;
	}

	static <T extends Comparable<T>> boolean greaterThanEqual(T value, T min) {
		return value != null && value.compareTo(min) >= 0;
	}

	/**
	 * Bounds are inclusive: between(5, 1, 5) is true and notBetween(5, 1, 5) is false. A null
	 * value makes both false.
	 */
	static <T extends Comparable<T>> boolean notBetween(T value, T from, T to) {
		return lessThan(value, from) || greaterThan(value, to);
	}

	static <T extends Comparable<T>> boolean between(T value, T from, T to) {
		return greaterThanEqual(value, from) && lessThanEqual(value, to);
	}

	/**
	 * Equality by compareTo; a null first value equals only null.
	 */
	static <T extends Comparable<T>> boolean equal(T value1, T value2) {
		if (value1 == null) {
			return value2 == null;
		}
		return value1.compareTo(value2) == 0;
	}

	static <T extends Comparable<T>> boolean notEqual(T value1, T value2) {
		if (value1 == null) {
			return value2 != null;
		}
		return value1.compareTo(value2) != 0;
	}

	/**
	 * Number overloads pass both values to NumberComparator and test the sign of its result.
	 */
	static boolean lessThan(Number value, Number max) {
		return NumberComparator.INSTANCE.compare(value, max) < 0;
	}

	static boolean lessThanEqual(Number value, Number max) {
		return NumberComparator.INSTANCE.compare(value, max) <= 0;
	}

	static boolean greaterThan(Number value, Number min) {
		return NumberComparator.INSTANCE.compare(value, min) > 0;
	}

	static boolean greaterThanEqual(Number value, Number min) {
		return NumberComparator.INSTANCE.compare(value, min) >= 0;
	}

	/**
	 * Same inclusive bounds as the generic versions: the value must be below from or above to.
	 */
	static boolean notBetween(Number value, Number from, Number to) {
		return lessThan(value, from) || greaterThan(value, to);
	}

	static boolean between(Number value, Number from, Number to) {
		return greaterThanEqual(value, from) && lessThanEqual(value, to);
	}

	static boolean equal(Number value1, Number value2) {
		return NumberComparator.INSTANCE.compare(value1, value2) == 0;
	}

	static boolean notEqual(Number value1, Number value2) {
		return NumberComparator.INSTANCE.compare(value1, value2) != 0;
	}

	/**
	 * Rejects a range whose from is greater than to, then returns the runtime class both ends
	 * share; ends of different classes throw from getBaseClass.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Comparable<T>> Class<T> validateBetween(T from, T to) {
		if (greaterThan(from, to)) {
			throw new IllegalArgumentException("Provided value from [" + from + "] should be less than that value to [" + to + "]");
		}
		return getBaseClass(from, to);
	}

	/**
	 * A pattern must match the whole string, as Matcher.matches requires. Null patterns are
	 * skipped, and a null value returns false from all four methods, the negated ones included.
	 */
	static boolean likeAll(String value, Pattern[] patterns) {
		if (value == null) {
			return false;
		}
		return nonNullAllMatch(patterns, pattern -> pattern.matcher(value).matches());
	}

	static boolean likeAny(String value, Pattern[] patterns) {
		if (value == null) {
			return false;
		}
		return nonNullAnyMatch(patterns, pattern -> pattern.matcher(value).matches());
	}

	/**
	 * notLikeAll needs every non-null pattern to fail to match; notLikeAny needs at least one to
	 * fail.
	 */
	static boolean notLikeAll(String value, Pattern[] patterns) {
		if (value == null) {
			return false;
		}
		return nonNullAllMatch(patterns, pattern -> !pattern.matcher(value).matches());
	}

	static boolean notLikeAny(String value, Pattern[] patterns) {
		if (value == null) {
			return false;
		}
		return nonNullAnyMatch(patterns, pattern -> !pattern.matcher(value).matches());
	}

	/**
	 * Null elements are filtered out before the predicate runs, so predicates passed here need no
	 * null check.
	 */
	static <T> boolean nonNullAnyMatch(T[] objects, Predicate<T> predicate) {
		return FluentIterable.of(objects).filter(Objects::nonNull).anyMatch(predicate);
	}

	static <T> boolean nonNullAllMatch(T[] objects, Predicate<T> predicate) {
		return FluentIterable.of(objects).filter(Objects::nonNull).allMatch(predicate);
	}

	static <T> boolean anyMatch(T[] objects, Predicate<T> predicate) {
		return FluentIterable.of(objects).anyMatch(predicate);
	}

	static <T> boolean anyMatch(Iterable<T> objects, Predicate<T> predicate) {
		return FluentIterable.of(objects).anyMatch(predicate);
	}

	/**
	 * Uses the runtime class, so a subclass instance gives its own class; value must not be null.
	 */
	@SuppressWarnings("unchecked")
	static <T> Class<T> getBaseClass(T value) {
		return (Class<T>) value.getClass();
	}

	/**
	 * Both values must have exactly the same runtime class; Integer 1 and Long 1 fail even though
	 * both are Numbers.
	 */
	@SuppressWarnings("unchecked")
	static <T> Class<T> getBaseClass(T value1, T value2) {
		Class<T> clazz = getBaseClass(value1);
		if (clazz.equals(value2.getClass())) {
			return clazz;
		}
		throw mismatchTypes(clazz, value2.getClass());
	}

	/**
	 * Returns the one runtime class of the non-null elements, skipping nulls, or null when there
	 * are none. Example: [1, null, 2L] finds Integer, then throws on Long.
	 */
	static <T> Class<T> getBaseClass(T[] values) {
		Class<T> clazz = null;
		for (T v : values) {
			if (v != null) {
				if (clazz == null) {
					clazz = getBaseClass(v);
				} else if (!clazz.equals(v.getClass())) {
					throw mismatchTypes(clazz, v.getClass());
				}
			}
		}
		return clazz;
	}

	static <T> Class<T> getBaseClass(Iterable<T> values) {
		Class<T> clazz = null;
		for (T v : values) {
			if (v != null) {
				if (clazz == null) {
					clazz = getBaseClass(v);
				} else if (!clazz.equals(v.getClass())) {
					throw mismatchTypes(clazz, v.getClass());
				}
			}
		}
		return clazz;
	}

	static IllegalArgumentException mismatchTypes(Class<?> class1, Class<?> class2) {
		throw new IllegalArgumentException("Values of multiple types [" + class1.getCanonicalName() + "] and [" + class2.getCanonicalName() + "] cannot be provided. All values must by of same type."); // NO I18N
	}

	/**
	 * These factories only build the exception; callers throw it.
	 */
	static UnsupportedOperationException modificationNotSupported() {
		return new UnsupportedOperationException("Modification not supported for this list");
	}

	static IllegalStateException shouldNotBeReachable(String columnName) {
		return new IllegalStateException("This location should not be reachable. Check for name [" + columnName + "]");
	}

	static IllegalStateException shouldNotBeReachable(int columnIndex) {
		return new IllegalStateException("This location should not be reachable. Check for index [" + columnIndex + "]");
	}

	static IllegalStateException unknownZip(Record.Zip zip) {
		return new IllegalStateException("Unknown Zip " + zip);
	}

	static IllegalStateException jsonParsingException(String expected, String given) {
		return new IllegalStateException("Error when parsing JSON Stream : expected [" + expected + "] but was [" + given + "].");
	}

	static IllegalStateException jsonParsingException(String given) {
		return new IllegalStateException("Error when parsing JSON Object : expected [" + given + "] but was not found.");
	}

	static UnsupportedOperationException combinerNotSupported() {
		return new UnsupportedOperationException("Reduce/Combine operation is not supported when using this collector");
	}

	static IllegalStateException noImplementationProvided(Record.Type type) {
		return new IllegalStateException("No implementation provided for " + type);
	}

	/**
	 * Throws when the count of values differs from the column count; the message gives the
	 * provided count first.
	 */
	static void validateNumberOfValuesUnequal(int expectedCount, int currentCount) {
		if (expectedCount != currentCount) {
			throw new IllegalArgumentException("Number of values provided [" + currentCount + "] should be equal to the number of columns [" + expectedCount + "]");
		}
	}

	/**
	 * Only the lengths are compared, not the names or indices themselves.
	 */
	static void validateNumberOfColumnsUnequal(String[] streamColumnNames, String[] listColumnNames) {
		if (streamColumnNames.length != listColumnNames.length) {
			throw numberOfColumnsUnequal(streamColumnNames.length, listColumnNames.length);
		}
	}

	static void validateNumberOfColumnsUnequal(int[] streamColumnIndices, int[] listColumnIndices) {
		if (streamColumnIndices.length != listColumnIndices.length) {
			throw numberOfColumnsUnequal(streamColumnIndices.length, listColumnIndices.length);
		}
	}

	static IllegalArgumentException numberOfColumnsUnequal(int count1, int count2) {
		return new IllegalArgumentException("Not provided same number of column [" + count1 + "] != [" + count2 + "]");
	}

	/**
	 * Checks column count, then meta, then column names, so the first mismatch decides the
	 * message.
	 */
	static void validateStructure(Record recordToCheckWith, Record record) {
		if (recordToCheckWith.getColumnCount() != record.getColumnCount()) {
			throw new IllegalArgumentException("Number of columns doesnt match : " + recordToCheckWith.getColumnCount() + " != " + record.getColumnCount());
		}
		if (!recordToCheckWith.getMeta().equals(record.getMeta())) {
			throw new IllegalArgumentException("Record meta doesnt match : " + recordToCheckWith.getMeta() + " != " + record.getMeta());
		}
		if (!recordToCheckWith.getColumnNames().equals(record.getColumnNames())) {
			throw new IllegalArgumentException("Column names doesnt match : " + recordToCheckWith.getColumnNames() + " != " + record.getColumnNames());
		}
	}

	/**
	 * All three sizes must be equal and no Meta may be null; column names and values may still
	 * hold nulls.
	 */
	static void validate(Collection<Meta> metas, Collection<String> columnNames, Collection<Object> values) {
		if (metas.size() != columnNames.size() || metas.size() != values.size()) {
			throw new IllegalArgumentException("Number of meta [" + metas.size() + "] column names [" + columnNames.size() + "] and values [" + values.size() + "] should be same");
		}
		if (anyMatch(metas, Objects::isNull)) {
			throw new IllegalArgumentException("Elements in [" + metas + "] cannot be null");
		}
	}

	static void validate(Collection<Meta> metas, Collection<String> columnNames, Object[] values) {
		if (metas.size() != columnNames.size() || metas.size() != values.length) {
			throw new IllegalArgumentException("Number of meta [" + metas.size() + "] column names [" + columnNames.size() + "] and values [" + values.length + "] should be same");
		}
		if (anyMatch(metas, Objects::isNull)) {
			throw new IllegalArgumentException("Elements in [" + metas + "] cannot be null");
		}
	}

	/**
	 * Cannot be instantiated
	 */
	private Helper() {
		// Throws so that even reflective instantiation fails.
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
}
