package com.zoho.mickey.ds;

import java.util.Collection;
import java.util.Objects;
import java.util.regex.Pattern;

import lombok.NonNull;

public final class Filters {
	
	/**
	 * Compares the whole record with Records.equals, not a single column.
	 */
	public static Filter equal( Record target ) {
		return record -> Records.equals( record, target );
	}

	public static Filter notEqual( Record target ) {
		return record -> ! Records.equals( record, target );
	}

	/**
	 * Only a null read from the column matches. Empty strings and zero do not match.
	 */
	public static Filter isNull( int columnIndex ) {
		return record -> record.getObject(columnIndex) == null;
	}

	public static Filter isNull( String columnName ) {
		return record -> record.getObject(columnName) == null;
	}

	public static Filter notNull( int columnIndex ) {
		return record -> record.getObject(columnIndex) != null;
	}

	public static Filter notNull( String columnName ) {
		return record -> record.getObject(columnName) != null;
	}

	/**
	 * A null value is not compared. It turns into an isNull filter, so equal(i, null) matches
	 * records whose column holds null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Filter equal( int columnIndex, T value ) {
		if( value == null )
			return isNull( columnIndex );
		// The class taken from the value decides whether the filter may compare as numbers. It is
		// also the type the column is read as on the object path.
		Class<T> tClass = Helper.getBaseClass( value );
		return new ColumnIndexAbstractFilter<T>( tClass, columnIndex ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return Helper.equal( result, (Number) value );
			}
			@Override
			boolean compareObject( T result ) {
				return Helper.valueEquals( result, value );
			}
		};
	}

	@SuppressWarnings("unchecked")
	public static <T> Filter equal( String columnName, T value ) {
		if( value == null )
			return isNull( columnName );
		Class<T> tClass = Helper.getBaseClass( value );
		return new ColumnNameAbstractFilter<T>( tClass, columnName ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return Helper.equal( result, (Number) value );
			}
			@Override
			boolean compareObject( T result ) {
				return Helper.valueEquals( result, value );
			}
		};
	}

	/**
	 * Compares the specified string to the columns value ignoring case considerations.
	 * @param columnIndex The index of the column.
	 * @param value The value can be null.
	 */
	public static Filter equalIgnoreCase( int columnIndex, String value ) {
		// The column is read as a String. Whether null matches null is up to
		// Helper.equalsIgnoreCase.
		return record -> Helper.equalsIgnoreCase( record.getString( columnIndex ), value );
	}

	/**
	 * Compares the specified string to the columns value ignoring case considerations.
	 * @param columnName The name of the column.
	 * @param value The value can be null.
	 */
	public static Filter equalIgnoreCase( String columnName, String value ) {
		return record -> Helper.equalsIgnoreCase( record.getString( columnName ), value );
	}

	/**
	 * A null value turns into notNull, so notEqual(i, null) matches every record whose column has
	 * a value.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Filter notEqual( int columnIndex, T value ) {
		if( value == null )
			return notNull( columnIndex );
		Class<T> tClass = Helper.getBaseClass( value );
		return new ColumnIndexAbstractFilter<T>( tClass, columnIndex ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return Helper.notEqual( result, (Number) value );
			}
			@Override
			boolean compareObject( T result ) {
				return ! Helper.valueEquals( result, value );
			}
		};
	}

	@SuppressWarnings("unchecked")
	public static <T> Filter notEqual( String columnName, T value ) {
		if( value == null )
			return notNull( columnName );
		Class<T> tClass = Helper.getBaseClass( value );
		return new ColumnNameAbstractFilter<T>( tClass, columnName ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return Helper.notEqual( result, (Number) value );
			}
			@Override
			boolean compareObject( T result ) {
				return ! Helper.valueEquals( result, value );
			}
		};
	}

	@SafeVarargs
	public static <T> Filter in( int columnIndex, @NonNull T... values ) {
		// When Helper.getBaseClass yields no class for the values, the filter falls back to isNull
		// instead of building a typed filter.
		Class<T> tClass = Helper.getBaseClass( values );
		if( tClass == null )
			return isNull( columnIndex );
		return new ColumnIndexAbstractFilter<T>( tClass, columnIndex ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				// A record matches when any value equals the column value. Repeated values in the
				// list change nothing.
				return Helper.anyMatch( values, v -> Helper.equal( (Number) v, result ) );
			}
			@Override
			boolean compareObject( T result ) {
				return Helper.anyMatch( values, v -> Helper.valueEquals( v, result ) );
			}
		};
	}

	@SafeVarargs
	public static <T> Filter in( String columnName, @NonNull T... values ) {
		Class<T> tClass = Helper.getBaseClass( values );
		if( tClass == null )
			return isNull( columnName );
		return new ColumnNameAbstractFilter<T>( tClass, columnName ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return Helper.anyMatch( values, v -> Helper.equal( (Number) v, result ) );
			}
			@Override
			boolean compareObject( T result ) {
				return Helper.anyMatch( values, v -> Helper.valueEquals( v, result ) );
			}
		};
	}

	/**
	 * Same as the varargs form. The collection is read again on every test, so later changes to it
	 * affect results.
	 */
	public static <T> Filter in( int columnIndex, @NonNull Collection<T> values ) {
		Class<T> tClass = Helper.getBaseClass( values );
		if( tClass == null )
			return isNull( columnIndex );
		return new ColumnIndexAbstractFilter<T>( tClass, columnIndex ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return Helper.anyMatch( values, v -> Helper.equal( (Number) v, result ) );
			}
			@Override
			boolean compareObject( T result ) {
				return Helper.anyMatch( values, v -> Helper.valueEquals( v, result ) );
			}
		};
	}

	public static <T> Filter in( String columnName, @NonNull Collection<T> values ) {
		Class<T> tClass = Helper.getBaseClass( values );
		if( tClass == null )
			return isNull( columnName );
		return new ColumnNameAbstractFilter<T>( tClass, columnName ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return Helper.anyMatch( values, v -> Helper.equal( (Number) v, result ) );
			}
			@Override
			boolean compareObject( T result ) {
				return Helper.anyMatch( values, v -> Helper.valueEquals( v, result ) );
			}
		};
	}

	/**
	 * Counterpart of in. When no class can be taken from the values it falls back to notNull, and
	 * otherwise a record passes only when no value matches.
	 */
	@SafeVarargs
	public static <T> Filter notIn( int columnIndex, @NonNull T... values ) {
		Class<T> tClass = Helper.getBaseClass( values );
		if( tClass == null )
			return notNull( columnIndex );
		return new ColumnIndexAbstractFilter<T>( tClass, columnIndex ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return ! Helper.anyMatch( values, v -> Helper.equal( (Number) v, result ) );
			}
			@Override
			boolean compareObject( T result ) {
				return ! Helper.anyMatch( values, v -> Helper.valueEquals( v, result ) );
			}
		};
	}

	@SafeVarargs
	public static <T> Filter notIn( String columnName, @NonNull T... values ) {
		Class<T> tClass = Helper.getBaseClass( values );
		if( tClass == null )
			return notNull( columnName );
		return new ColumnNameAbstractFilter<T>( tClass, columnName ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return ! Helper.anyMatch( values, v -> Helper.equal( (Number) v, result ) );
			}
			@Override
			boolean compareObject( T result ) {
				return ! Helper.anyMatch( values, v -> Helper.valueEquals( v, result ) );
			}
		};
	}

	/**
	 * Same as the varargs form. The collection is read again on every test, so later changes to it
	 * affect results.
	 */
	public static <T> Filter notIn( int columnIndex, @NonNull Collection<T> values ) {
		Class<T> tClass = Helper.getBaseClass( values );
		if( tClass == null )
			return notNull( columnIndex );
		return new ColumnIndexAbstractFilter<T>( tClass, columnIndex ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return ! Helper.anyMatch( values, v -> Helper.equal( (Number) v, result ) );
			}
			@Override
			boolean compareObject( T result ) {
				return ! Helper.anyMatch( values, v -> Helper.valueEquals( v, result ) );
			}
		};
	}

	public static <T> Filter notIn( String columnName, @NonNull Collection<T> values ) {
		Class<T> tClass = Helper.getBaseClass( values );
		if( tClass == null )
			return notNull( columnName );
		return new ColumnNameAbstractFilter<T>( tClass, columnName ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return ! Helper.anyMatch( values, v -> Helper.equal( (Number) v, result ) );
			}
			@Override
			boolean compareObject( T result ) {
				return ! Helper.anyMatch( values, v -> Helper.valueEquals( v, result ) );
			}
		};
	}

	/**
	 * Tests, if the column's value is greater than the specified min.<br>
	 * It checks the columns state with the <i>tClass</i> and the first tested value,
	 * then uses that state for further records.<br>
	 * For example, when tClass specified <i>Long.class</i> and the first column's value is Number, all values will be tested
	 * as number even if they are null or doesn't actually a number.
	 */
	public static <T extends Comparable<T>> Filter greaterThan( int columnIndex, @NonNull T min ) {
		// The class of min decides whether the number path is possible. The (Number) min cast only
		// runs on that path.
		Class<T> tClass = Helper.getBaseClass( min );
		return new ColumnIndexAbstractFilter<T>( tClass, columnIndex ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return Helper.greaterThan( result, (Number) min );
			}
			@Override
			boolean compareObject( T result ) {
				return Helper.greaterThan( result, min );
			}
		};
	}

	/**
	 * Tests, if the column's value is greater than the specified min.<br>
	 * It checks the columns state with the <i>tClass</i> and the first tested value,
	 * then uses that state for further records.<br>
	 * For example, when tClass specified <i>Long.class</i> and the first column's value is Number, all values will be tested
	 * as number even if they are null or doesn't actually a number.
	 */
	public static <T extends Comparable<T>> Filter greaterThan( String columnName, @NonNull T min ) {
		Class<T> tClass = Helper.getBaseClass( min );
		return new ColumnNameAbstractFilter<T>( tClass, columnName ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return Helper.greaterThan( result, (Number) min );
			}
			@Override
			boolean compareObject( T result ) {
				return Helper.greaterThan( result, min );
			}
		};
	}

	/**
	 * Tests, if the column's value is greater than or equal to the specified min.<br>
	 * It checks the columns state with the <i>tClass</i> and the first tested value,
	 * then uses that state for further records.<br>
	 * For example, when tClass specified <i>Long.class</i> and the first column's value is Number, all values will be tested
	 * as number even if they are null or doesn't actually a number.
	 */
	public static <T extends Comparable<T>> Filter greaterThanEqual( int columnIndex, @NonNull T min ) {
		Class<T> tClass = Helper.getBaseClass( min );
		return new ColumnIndexAbstractFilter<T>( tClass, columnIndex ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return Helper.greaterThanEqual( result, (Number) min );
				}
			@Override
			boolean compareObject( T result ) {
				return Helper.greaterThanEqual( result, min );
			}
		};
	}

	/**
	 * Tests, if the column's value is greater than or equal to the specified min.<br>
	 * It checks the columns state with the <i>tClass</i> and the first tested value,
	 * then uses that state for further records.<br>
	 * For example, when tClass specified <i>Long.class</i> and the first column's value is Number, all values will be tested
	 * as number even if they are null or doesn't actually a number.
	 */
	public static <T extends Comparable<T>> Filter greaterThanEqual( String columnName, @NonNull T min ) {
		Class<T> tClass = Helper.getBaseClass( min );
		return new ColumnNameAbstractFilter<T>( tClass, columnName ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return Helper.greaterThanEqual( result, (Number) min );
				}
			@Override
			boolean compareObject( T result ) {
				return Helper.greaterThanEqual( result, min );
			}
		};
	}

	/**
	 * Tests, if the column's value is less than the specified max.<br>
	 * It checks the columns state with the <i>tClass</i> and the first tested value,
	 * then uses that state for further records.<br>
	 * For example, when tClass specified <i>Long.class</i> and the first column's value is Number, all values will be tested
	 * as number even if they are null or doesn't actually a number.
	 */
	public static <T extends Comparable<T>> Filter lessThan( int columnIndex, @NonNull T max ) {
		Class<T> tClass = Helper.getBaseClass( max );
		return new ColumnIndexAbstractFilter<T>( tClass, columnIndex ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return Helper.lessThan( result, (Number) max );
				}
			@Override
			boolean compareObject( T result ) {
				return Helper.lessThan( result, max );
			}
		};
	}

	/**
	 * Tests, if the column's value is less than the specified max.<br>
	 * It checks the columns state with the <i>tClass</i> and the first tested value,
	 * then uses that state for further records.<br>
	 * For example, when tClass specified <i>Long.class</i> and the first column's value is Number, all values will be tested
	 * as number even if they are null or doesn't actually a number.
	 */
	public static <T extends Comparable<T>> Filter lessThan( String columnName, @NonNull T max ) {
		Class<T> tClass = Helper.getBaseClass( max );
		return new ColumnNameAbstractFilter<T>( tClass, columnName ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return Helper.lessThan( result, (Number) max );
				}
			@Override
			boolean compareObject( T result ) {
				return Helper.lessThan( result, max );
			}
		};
	}

	/**
	 * Tests, if the column's value is less than or equal to the specified max.<br>
	 * It checks the columns state with the <i>tClass</i> and the first tested value,
	 * then uses that state for further records.<br>
	 * For example, when tClass specified <i>Long.class</i> and the first column's value is Number, all values will be tested
	 * as number even if they are null or doesn't actually a number.
	 */
	public static <T extends Comparable<T>> Filter lessThanEqual( int columnIndex, @NonNull T max ) {
		Class<T> tClass = Helper.getBaseClass( max );
		return new ColumnIndexAbstractFilter<T>( tClass, columnIndex ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return Helper.lessThanEqual( result, (Number) max );
				}
			@Override
			boolean compareObject( T result ) {
				return Helper.lessThanEqual( result, max );
			}
		};
	}

	/**
	 * Tests, if the column's value is less than or equal to the specified max.<br>
	 * It checks the columns state with the <i>tClass</i> and the first tested value,
	 * then uses that state for further records.<br>
	 * For example, when tClass specified <i>Long.class</i> and the first column's value is Number, all values will be tested
	 * as number even if they are null or doesn't actually a number.
	 */
	public static <T extends Comparable<T>> Filter lessThanEqual( String columnName, @NonNull T max ) {
		Class<T> tClass = Helper.getBaseClass( max );
		return new ColumnNameAbstractFilter<T>( tClass, columnName ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return Helper.lessThanEqual( result, (Number) max );
				}
			@Override
			boolean compareObject( T result ) {
				return Helper.lessThanEqual( result, max );
			}
		};
	}

	/**
	 * Tests, if the column's value is between the specified from and to.<br>
	 * It checks the columns state with the <i>tClass</i> and the first tested value,
	 * then uses that state for further records.<br>
	 * For example, when tClass specified <i>Long.class</i> and the first column's value is Number, all values will be tested
	 * as number even if they are null or doesn't actually a number.
	 */
	public static <T extends Comparable<T>> Filter between( int columnIndex, @NonNull T from, @NonNull T to ) {
		// Helper.validateBetween checks from and to and supplies the class that decides the number
		// or object path.
		Class<T> tClass = Helper.validateBetween( from, to );
		return new ColumnIndexAbstractFilter<T>( tClass, columnIndex ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return Helper.between( result, (Number) from, (Number) to );
				}
			@Override
			boolean compareObject( T result ) {
				return Helper.between( result, from, to );
			}
		};
	}

	/**
	 * Tests, if the column's value is between the specified from and to.<br>
	 * It checks the columns state with the <i>tClass</i> and the first tested value,
	 * then uses that state for further records.<br>
	 * For example, when tClass specified <i>Long.class</i> and the first column's value is Number, all values will be tested
	 * as number even if they are null or doesn't actually a number.
	 */
	public static <T extends Comparable<T>> Filter between( String columnName, @NonNull T from, @NonNull T to ) {
		Class<T> tClass = Helper.validateBetween( from, to );
		return new ColumnNameAbstractFilter<T>( tClass, columnName ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return Helper.between( result, (Number) from, (Number) to );
			}
			@Override
			boolean compareObject( T result ) {
				return Helper.between( result, from, to );
			}
		};
	}

	/**
	 * Tests, if the column's value is not between the specified from and to.<br>
	 * It checks the columns state with the <i>tClass</i> and the first tested value,
	 * then uses that state for further records.<br>
	 * For example, when tClass specified <i>Long.class</i> and the first column's value is Number, all values will be tested
	 * as number even if they are null or doesn't actually a number.
	 */
	public static <T extends Comparable<T>> Filter notBetween( int columnIndex, @NonNull T from, @NonNull T to ) {
		// Uses the same validation and path choice as between, with the test inverted by
		// Helper.notBetween.
		Class<T> tClass = Helper.validateBetween( from, to );
		return new ColumnIndexAbstractFilter<T>( tClass, columnIndex ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return Helper.notBetween( result, (Number) from, (Number) to );
				}
			@Override
			boolean compareObject( T result ) {
				return Helper.notBetween( result, from, to );
			}
		};
	}

	/**
	 * Tests, if the column's value is not between the specified from and to.<br>
	 * It checks the columns state with the <i>tClass</i> and the first tested value,
	 * then uses that state for further records.<br>
	 * For example, when tClass specified <i>Long.class</i> and the first column's value is Number, all values will be tested
	 * as number even if they are null or doesn't actually a number.
	 */
	public static <T extends Comparable<T>> Filter notBetween( String columnName, @NonNull T from, @NonNull T to ) {
		Class<T> tClass = Helper.validateBetween( from, to );
		return new ColumnNameAbstractFilter<T>( tClass, columnName ) {
			@Override
			<R extends Number & Comparable<R>> boolean compareNumber( R result ) {
				return Helper.notBetween( result, (Number) from, (Number) to );
				}
			@Override
			boolean compareObject( T result ) {
				return Helper.notBetween( result, from, to );
			}
		};
	}

	/**
	 * Pattern.matches tests the whole string, not a substring, so a pattern meant to match part of
	 * a value needs surrounding wildcards. A null column value never matches.
	 */
	public static Filter like( int columnIndex, @NonNull Pattern pattern ) {
		return record -> {
			String value = record.getString( columnIndex );
			return value != null && pattern.matcher( value ).matches();
		};
	}

	public static Filter like( String columnName, @NonNull Pattern pattern ) {
		return record -> {
			String value = record.getString( columnName );
			return value != null && pattern.matcher( value ).matches();
		};
	}

	/**
	 * A null column value fails both like and notLike, so notLike is not the complement of like.
	 */
	public static Filter notLike( int columnIndex, @NonNull Pattern pattern ) {
		return record -> {
			String value = record.getString( columnIndex );
			return value != null && ! pattern.matcher( value ).matches();
		};
	}

	public static Filter notLike( String columnName, @NonNull Pattern pattern ) {
		return record -> {
			String value = record.getString( columnName );
			return value != null && ! pattern.matcher( value ).matches();
		};
	}

	/**
	 * Null handling and the empty patterns array are left to Helper.likeAll.
	 */
	public static Filter likeAll( int columnIndex, @NonNull Pattern... patterns ) {
		return record -> {
			String value = record.getString( columnIndex );
			return Helper.likeAll( value, patterns );
		};
	}

	public static Filter likeAll( String columnName, @NonNull Pattern... patterns ) {
		return record -> {
			String value = record.getString( columnName );
			return Helper.likeAll( value, patterns );
		};
	}

	/**
	 * Null handling and the empty patterns array are left to Helper.likeAny.
	 */
	public static Filter likeAny( int columnIndex, @NonNull Pattern... patterns ) {
		return record -> {
			String value = record.getString( columnIndex );
			return Helper.likeAny( value, patterns );
		};
	}

	public static Filter likeAny( String columnName, @NonNull Pattern... patterns ) {
		return record -> {
			String value = record.getString( columnName );
			return Helper.likeAny( value, patterns );
		};
	}

	public static Filter notLikeAll( int columnIndex, @NonNull Pattern... patterns ) {
		return record -> {
			String value = record.getString( columnIndex );
			return Helper.notLikeAll( value, patterns );
		};
	}

	public static Filter notLikeAll( String columnName, @NonNull Pattern... patterns ) {
		return record -> {
			String value = record.getString( columnName );
			return Helper.notLikeAll( value, patterns );
		};
	}

	public static Filter notLikeAny( int columnIndex, @NonNull Pattern... patterns ) {
		return record -> {
			String value = record.getString( columnIndex );
			return Helper.notLikeAny( value, patterns );
		};
	}

	public static Filter notLikeAny( String columnName, @NonNull Pattern... patterns ) {
		return record -> {
			String value = record.getString( columnName );
			return Helper.notLikeAny( value, patterns );
		};
	}

	/**
	 * A null column value never matches. An empty search string matches every non-null value,
	 * because String.contains("") is true.
	 */
	public static Filter contains( int columnIndex, @NonNull String contains ) {
		return record -> {
			String value = record.getString( columnIndex );
			return value != null && value.contains( contains );
		};
	}

	public static Filter contains( String columnName, @NonNull String contains ) {
		return record -> {
			String value = record.getString( columnName );
			return value != null && value.contains( contains );
		};
	}

	/**
	 * A null column value fails both contains and notContains, so together they do not cover every
	 * record.
	 */
	public static Filter notContains( int columnIndex, @NonNull String notContains ) {
		return record -> {
			String value = record.getString( columnIndex );
			return value != null && ! value.contains( notContains );
		};
	}

	public static Filter notContains( String columnName, @NonNull String notContains ) {
		return record -> {
			String value = record.getString( columnName );
			return value != null && ! value.contains( notContains );
		};
	}

	/**
	 * Tests, whether specified string contains the column's value.
	 */
	public static Filter containedIn( int columnIndex, @NonNull String contained ) {
		// The direction is reversed from contains. A column value "bc" passes for contained
		// "abcd". An empty column value is contained in any string.
		return record -> {
			String value = record.getString( columnIndex );
			return value != null && contained.contains( value );
		};
	}

	/**
	 * Tests, whether specified string contains the column's value.
	 */
	public static Filter containedIn( String columnName, @NonNull String contained ) {
		return record -> {
			String value = record.getString( columnName );
			return value != null && contained.contains( value );
		};
	}

	/**
	 * Tests, whether specified string does not contain the column's value.
	 */
	public static Filter notContainedIn( int columnIndex, @NonNull String notContained ) {
		// A null column value fails here as well, so notContainedIn is not the complement of
		// containedIn.
		return record -> {
			String value = record.getString( columnIndex );
			return value != null && ! notContained.contains( value );
		};
	}

	/**
	 * Tests, whether specified string does not contain the column's value.
	 */
	public static Filter notContainedIn( String columnName, @NonNull String notContained ) {
		return record -> {
			String value = record.getString( columnName );
			return value != null && ! notContained.contains( value );
		};
	}

	/**
	 * A null column value never matches. An empty prefix matches every non-null value.
	 */
	public static Filter startsWith( int columnIndex, @NonNull String startsWith ) {
		return record -> {
			String value = record.getString( columnIndex );
			return value != null && value.startsWith( startsWith );
		};
	}

	public static Filter startsWith( String columnName, @NonNull String startsWith ) {
		return record -> {
			String value = record.getString( columnName );
			return value != null && value.startsWith( startsWith );
		};
	}

	/**
	 * A null column value never matches. An empty suffix matches every non-null value.
	 */
	public static Filter endsWith( int columnIndex, @NonNull String endsWith ) {
		return record -> {
			String value = record.getString( columnIndex );
			return value != null && value.endsWith( endsWith );
		};
	}

	public static Filter endsWith( String columnName, @NonNull String endsWith ) {
		return record -> {
			String value = record.getString( columnName );
			return value != null && value.endsWith( endsWith );
		};
	}

	/**
	 * Throwing here also stops creation through reflection, not only through a normal constructor
	 * call.
	 */
	private Filters() {
		throw new UnsupportedOperationException( "This is a utility class and cannot be instantiated" );
	}

	/**
	 * Base for the typed column filters. Subclasses supply how the column is read, by index or by
	 * name, and the factory methods supply the two comparisons.
	 */
	private static abstract class AbstractFilter<T> implements Filter {
		
		Class<T> tClass;
		
		AbstractFilter( Class<T> tClass ) {
			this.tClass = tClass;
		}
		
		/**
		 * isFirst and isNumber change on the first test call, so the filter holds state and its
		 * result can depend on which record it saw first.
		 */
		private boolean isFirst = true;
		private boolean isNumber;
	
		/**
		 * The first record fixes the path for the filter's whole life. A numeric tClass whose
		 * first column value is also numeric sets isNumber, and every later record goes to
		 * compareNumber without being checked again. Reusing one instance across record sets that
		 * differ in type carries that choice over.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public boolean test( Record record ) {
			// The number/object decision is made once, on the first tested record
			if( isFirst ) {
				isFirst = false;
				// Checking tClass first means the raw column value is only read when the filter
				// value itself is numeric. A String or Date target never takes the number path.
				isNumber = NumberComparator.isComparable( tClass );
				if( isNumber ) {
					Object result = getObject( record );
					// Both sides must be numeric. A numeric target against a non-numeric first
					// value sends this and all later records to compareObject.
					isNumber = NumberComparator.isComparable( result );
					if( isNumber )
						return compareNumber( (Number & Comparable) result );
				}
				// The object path uses getObjectAs, so the column value is read as tClass rather
				// than as stored.
				return compareObject( getObjectAs( record ) );
			}
			// Later records are not checked again here. A null or non-numeric value in a column
			// that was numeric at first is still handed to compareNumber.
			if( isNumber ) {
				Object result = getObject( record );
				return compareNumber( (Number & Comparable) result );
			}
			return compareObject( getObjectAs( record ) );
		}
		
		/**
		 * Returns the stored value unconverted. It is used only to decide and run the number path.
		 */
		abstract Object getObject( Record record );
	
		/**
		 * Returns the value read as tClass, for compareObject.
		 */
		abstract T getObjectAs( Record record );
	
		/**
		 * Called only after tClass and the first record's value both passed
		 * NumberComparator.isComparable. The (Number) casts of the filter value in the subclasses
		 * rely on that.
		 */
		abstract <R extends Number & Comparable<R>> boolean compareNumber( R result );
	
		abstract boolean compareObject( T result );
	}

	/**
	 * Reads the column by position. The position is fixed when the filter is built.
	 */
	private static abstract class ColumnIndexAbstractFilter<T> extends AbstractFilter<T> {

		private int columnIndex;
	
		ColumnIndexAbstractFilter( Class<T> tClass, int columnIndex ) {
			super( tClass );
			this.columnIndex = columnIndex;
		}
	
		@Override
		Object getObject( Record record ) {
			return record.getObject( columnIndex );
		}
	
		@Override
		T getObjectAs( Record record ) {
			return record.getObject( columnIndex, tClass );
		}
	}

	/**
	 * Reads the column by name. The name is fixed when the filter is built.
	 */
	private static abstract class ColumnNameAbstractFilter<T> extends AbstractFilter<T> {
	
		private String columnName;
	
		ColumnNameAbstractFilter( Class<T> tClass, String columnName ) {
			super( tClass );
			this.columnName = columnName;
		}
	
		@Override
		Object getObject( Record record ) {
			return record.getObject( columnName );
		}
	
		@Override
		T getObjectAs( Record record ) {
			return record.getObject( columnName, tClass );
		}
	}
}
