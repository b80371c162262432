/*
 * Immutable Meta value holding dataType, type and format, read through fluent accessors such as
 * dataType(), and open to subclassing.
 */
package com.zoho.mickey.ds;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.Accessors;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PROTECTED)
class RecordMeta implements Meta {
	String dataType;
	int type;
	String format;
}
