package com.zoho.mickey.ds;

import com.adventnet.db.adapter.ResultSetAdapter;
import com.zoho.mickey.exception.UncheckedSQLException;

import java.sql.SQLException;
import java.util.List;

class LiteResultSetRecord extends AbstractLiteRecord implements SingleSourceRecord {
	
	private ResultSetAdapter rs;

	LiteResultSetRecord(List<Meta> metas, List<String> columnNames, ResultSetAdapter rs) {
		super(metas, columnNames);
		this.rs = rs;
	}

	/**
	 * Reads the adapter's current row on each call, so moving the cursor changes what this record
	 * returns. The driver's object gets only the plain conversion.
	 */
	@Override
	public <T> T getAs(int columnIndex, String columnName, Class<T> clazz) {
		try {
			Object value = rs.getObject(columnIndex);
			return Helper.getValueAs(value, clazz);
		} catch (SQLException e) {
			throw new UncheckedSQLException(e);
		}
	}

}
