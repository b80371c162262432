package com.zoho.mickey.ds;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.NonNull;

@FunctionalInterface
public interface ColumnNameTransformer {

  /**
   * Transforms the name of a column in the current {@link Record}
   *
   * @param columnIndex the column index of the column that is to be transformed
   * @param columnName  the name of the column that is to be transformed
   * @return new column name for the column in the current {@link Record}
   */
  String transform(int columnIndex, String columnName);

  static ColumnNameTransformer.Builder builder() {
    return new ColumnNameTransformer.Builder();
  }

  /**
   * Keeps two pairs of parallel lists, one keyed by column index and one by column name; each pair
   * is created on first use.
   */
  public static class Builder {
    private List<Integer> columnIndexes;
    private List<String>  newColumnNamesForIndexes;
    private List<String>  columnNames;
    private List<String>  newColumnNames;

    /**
     * Registers a new name for the column at the given index, used during rename and transform operations
     * 
     * @param columnIndex
     * @param newColumnName
     * @return the builder
     */
    public ColumnNameTransformer.Builder with(int columnIndex, @NonNull String newColumnName) {
      if (columnIndexes == null) {
        columnIndexes = new ArrayList<>();
        newColumnNamesForIndexes = new ArrayList<>();
      }
      // Registering the same index again replaces its earlier name, so the last call wins.
      int index = columnIndexes.indexOf(columnIndex);
      if (index == -1) {
        columnIndexes.add(columnIndex);
        newColumnNamesForIndexes.add(newColumnName);
      } else {
        newColumnNamesForIndexes.set(index, newColumnName);
      }
      return this;
    }

    /**
     * Registers a new name for the column with the given name, used during rename and transform operations
     * 
     * @param columnName
     * @param newColumnName
     * @return the builder
     */
    public ColumnNameTransformer.Builder with(String columnName, @NonNull String newColumnName) {
      if (columnNames == null) {
        columnNames = new ArrayList<>();
        newColumnNames = new ArrayList<>();
      }
      // Name keys match exactly and case-sensitively, as List.indexOf uses equals; repeating a
      // name replaces its earlier new name.
      int index = columnNames.indexOf(columnName);
      if (index == -1) {
        columnNames.add(columnName);
        newColumnNames.add(newColumnName);
      } else {
        newColumnNames.set(index, newColumnName);
      }
      return this;
    }

    /**
     * Construct new column name transformer to transform column in a record during rename and transform operations
     * 
     * @return the new column name transformer 
     */
    public ColumnNameTransformer build() {
      // With nothing registered, the result returns every name unchanged.
      if (columnNames == null && columnIndexes == null) {
        return (columnIndex, columnName) -> {
          return columnName;
        };
      } else {
        // An index mapping takes priority over a name mapping for the same column, and unmatched
        // columns keep their name. The lambda reads the builder's lists live, so with() calls made
        // after build() still change its output.
        return (columnIndex, columnName) -> {
          if (columnIndexes != null) {
            int index = columnIndexes.indexOf(columnIndex);
            if (index >= 0) {
              return newColumnNamesForIndexes.get(index);
            }
          }
          if (columnNames != null) {
            int index = columnNames.indexOf(columnName);
            if (index >= 0) {
              return newColumnNames.get(index);
            }
          }
          return columnName;
        };
      }
    }

  }
}
