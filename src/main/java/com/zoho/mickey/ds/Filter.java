package com.zoho.mickey.ds;

import java.util.Objects;
import java.util.function.Predicate;

import lombok.NonNull;

/**
 * A functional interface to filter records based on certain condition.
 * <p>
 * e.g. 
 * </p>
 * filters :
 * <pre>{@code
 *   Filter filterCountry_IN = record -> "IN".equals(record.getString("country"));
 *   Filter filterCountry_US = record -> "US".equals(record.getString("country"));
 *   Filter filterAgeGreaterThan18 = record -> record.getAsInt("age") > 18;
 *   }
 *  </pre>
 *  compound filters :
 *  <pre>{@code
 *   Filter filterCountry_INorUS = filterCountry_IN.or(filterCountry_US);
 *   Filter filterCountry_INorUS = Filter.or(filterCountry_IN, filterCountry_US);
 *   
 *   Filter filterAll = filterCountry_INorUS.and(filterAgeGreaterThan18);
 *   Filter filterAll = Filter.and(filterCountry_INorUS, filterAgeGreaterThan18);
 *   Filter negate    = filterAll.not();
 *   }
 *  </pre>
 *  collections of filters :
 *  <pre>{@code
 *   Filter filterAll = Filter.and(filter1, filter2, filter3);
 *   Filter filterAny = Filter.or(filter1, filter2, filter3);
 *  }
 * </pre>
 * Any null values will be ignored.    
 *   
 */
@FunctionalInterface
public interface Filter extends Predicate<Record> {
  /**
   * Negates the given filter and returns the resultant filter.
   * 
   * @param filter the filter
   * @return the new filter
   */
  static Filter not(@NonNull Filter filter) {
    // Same result as filter.not().
    return filter.not();
  }

  /**
   * Collects all the given filters with and(&amp;&amp;) operation and returns the resultant filter.
   * 
   * @param filters the filters
   * @return the new filter
   */
  static Filter and(@NonNull Filter... filters) {
    // The filters are read only when the result is tested, so later changes to the passed array
    // change its behavior. Null entries are skipped, as the interface comment states.
    return record -> Helper.nonNullAllMatch(filters, p -> p.test(record));
  }

  /**
   * Collects all the given filters with or(||) operation and returns the resultant filter.
   * 
   * @param filters the filters
   * @return the new filter
   */
  @SuppressWarnings("unchecked")
  static Filter or(@NonNull Filter... filters) {
    return record -> Helper.nonNullAnyMatch(filters, p -> p.test(record));
  }

  /**
   * Calls each filter in sequence and finds out does this filter succeeded with given filter.
   * 
   * @param filter Other filter to filter with this filer.
   * @return the new filter
   */
  default Filter and(@NonNull Filter filter) {
    // Short-circuits: filter is not called when this filter rejects the record.
    return record -> this.test(record) && filter.test(record);
  }

  /**
   * Calls each filter in sequence and finds out does this filter or given filter.
   * 
   * @param filter Other filter to filter with this filer.
   * @return the new filter
   */
  default Filter or(@NonNull Filter filter) {
    // Short-circuits: filter is not called when this filter accepts the record.
    return record -> this.test(record) || filter.test(record);
  }

  /**
   * negate this filter and returns the resultant filter
   * 
   * @return the negated filter
   */
  default Filter not() {
    return (record) -> !this.test(record);
  }

  /**
   * get the static filter denotes always true
   * 
   * @return the filter denotes always true
   */
  static Filter alwaysTrue() {
    // The record is never read, so this accepts any record, null included.
    return p -> true;

  }

  /**
   * get the static filter denotes always false
   * 
   * @return the filter denotes always false
   */
  static Filter alwaysFalse() {
    // Rejects any record, null included, without reading it.
    return p -> false;
  }
}
