/*
 * Backs a record with a plain list of values; elementValue reads by position and getValues hands
 * out that same list.
 */
package com.zoho.mickey.ds;

import java.util.List;

final class InMemoryRecord extends AbstractInMemoryRecord {
	
	private List<Object> values;

	InMemoryRecord(List<Meta> metas, List<String> columnNames, List<Object> values) {
		super(metas, columnNames);
		this.values = values;
	}
	
	@Override
	<T> T elementValue(int columnPos) {
		return (T) values.get(columnPos);
	}

	@Override
	public List<Object> getValues() {
		return values;
	}
	
}
