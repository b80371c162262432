package com.zoho.mickey.ds;

import java.sql.Types;

/**
 * Describes one column: its data type name, its {@link java.sql.Types} code and an optional format
 * hint such as "json". On the SQL path the data type is the driver's type name; on the query path
 * it is the data type name of the column definition.
 *
 * Metas compare by value, so a meta made with {@link #of(String, int)} equals one made by the
 * builder with the same data type, type and a null format.
 */
public interface Meta {

	/**
	 * Meta of a column added without one, e.g. by {@link Record.Builder#add(String, Object)}.
	 */
	Meta UNKNOWN = of(null, Types.OTHER);

	String dataType();

	int type();

	String format();

	/**
	 * The format is left null.
	 */
	static Meta of(String dataType, int type) {
		return new RecordMeta(dataType, type, null);
	}

	static Builder builder() {
		return new Builder();
	}

	/**
	 * Collects the three parts of a meta; a part not set stays null, or 0 for the type.
	 */
	class Builder {
		private String dataType;
		private int type;
		private String format;

		Builder() {
		}

		public Builder dataType(String dataType) {
			this.dataType = dataType;
			return this;
		}

		public Builder type(int type) {
			this.type = type;
			return this;
		}

		public Builder format(String format) {
			this.format = format;
			return this;
		}

		public Meta build() {
			return new RecordMeta(dataType, type, format);
		}
	}
}
