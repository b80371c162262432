/*
 * Serves a record from an in-memory value list, converting each value on read via
 * Helper.getValueAs.
 */
package com.zoho.mickey.ds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class LiteInMemoryRecord extends AbstractLiteRecord implements SingleSourceRecord {

	private List<Object> values;

	LiteInMemoryRecord(List<Meta> metas, List<String> columnNames, List<Object> values) {
		super(metas, columnNames);
		this.values = values;
	}

	@Override
	public <T> T getAs(int columnIndex, String columnName, Class<T> clazz) {
		// columnIndex is 1-based, so column 1 reads list element 0.
		Object value = values.get(columnIndex - 1);
		return Helper.getValueAs(value, clazz);
	}
	
	@Override
	public List<Object> getValues() {
		// Gives out an unmodifiable copy, so callers cannot change the backing list or see later
		// changes to it.
		return Collections.unmodifiableList(new ArrayList<>(values));
	}

}
