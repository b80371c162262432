/*
 * Reads a raw column value from the ResultSetAdapter's current row and converts it to the
 * requested class using the column's Meta, position, name and SqlRegister set.
 */
package com.zoho.mickey.ds;

import com.adventnet.db.adapter.ResultSetAdapter;
import com.zoho.mickey.exception.UncheckedSQLException;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

class LiteResultSetTransformedRecord extends AbstractLiteRecord implements SingleSourceRecord {
	
	private ResultSetAdapter rs;
	private Set<SqlRegister> valueSuppliers;

	LiteResultSetTransformedRecord(List<Meta> metas, List<String> columnNames, ResultSetAdapter rs, Set<SqlRegister> valueSuppliers) {
		super(metas, columnNames);
		this.rs = rs;
		this.valueSuppliers = valueSuppliers;
	}

	@Override
	public <T> T getAs(int columnIndex, String columnName, Class<T> clazz) {
		try {
			// The adapter takes the 1-based column index directly.
			Object value = rs.getObject(columnIndex);
			// The matching meta sits one position lower, so column 1 uses metas.get(0).
			Meta meta = metas.get(columnIndex - 1);
			return Helper.getValueAs(value, meta, columnIndex, columnName, valueSuppliers, clazz);
		} catch (SQLException e) {
			throw new UncheckedSQLException(e);
		}

	}

}
