/*
 * Record whose values sit in an Object array read by 0-based position, with getValues giving an
 * unmodifiable list view over that same array.
 */
package com.zoho.mickey.ds;

import java.util.List;

final class ArrayedInMemoryRecord extends AbstractInMemoryRecord {
  private Object[] values;

  ArrayedInMemoryRecord(List<Meta> metas, List<String> columnNames, Object[] values) {
    super(metas, columnNames);
    this.values = values;
  }

  @SuppressWarnings("unchecked")
  @Override
  <T> T elementValue(int columnPos) {
    return (T) values[columnPos];
  }

  @Override
  public List<Object> getValues() {
    return new UnmodifiableArrayList<>(values);
  }
}
