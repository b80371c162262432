/*
 * Reads one column at a time from the current ResultSetAdapter row, using the Query and the
 * column's Meta data type to fetch the raw value, then converts it to the requested class.
 */
package com.zoho.mickey.ds;

import com.adventnet.db.adapter.ResultSetAdapter;
import com.adventnet.ds.query.Query;
import com.zoho.mickey.exception.UncheckedSQLException;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

class LiteQueryRecord extends AbstractLiteRecord implements SingleSourceRecord {
	
	private Query query;
	private ResultSetAdapter rs;
	private Set<QueryRegister> valueSuppliers;

	LiteQueryRecord(List<Meta> metas, List<String> columnNames, Query query, ResultSetAdapter rs, Set<QueryRegister> valueSuppliers) {
		super(metas, columnNames);
		this.query = query;
		this.rs = rs;
		this.valueSuppliers = valueSuppliers;
	}

	@Override
	public <T> T getAs(int columnIndex, String columnName, Class<T> clazz) {
		try {
			// metas is 0-based while columnIndex is 1-based, so column 1 uses metas.get(0).
			Meta meta = metas.get(columnIndex - 1);
			String dataType = meta.dataType();
			Object value = Helper.getValue(query, rs, columnIndex, columnName, dataType);
			// With no QueryRegister set, only the plain conversion is applied; otherwise the
			// query, meta, column position, name and registers are also handed to
			// Helper.getValueAs.
			return valueSuppliers == null ? Helper.getValueAs(value, clazz) : Helper.getValueAs(query, value, meta, columnIndex, columnName, valueSuppliers,clazz);
		} catch (SQLException e) {
			throw new UncheckedSQLException(e);
		}
	}
	
}
