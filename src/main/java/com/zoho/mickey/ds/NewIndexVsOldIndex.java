/*
 * Pairs a column's current position with its original one; originalIndex scans a list for the
 * first entry with a matching current index and returns -1 when none matches.
 */
package com.zoho.mickey.ds;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@AllArgsConstructor
@ToString
class NewIndexVsOldIndex {

    public static int originalIndex(List<NewIndexVsOldIndex> indices, int currentIndex) {
        for (NewIndexVsOldIndex index : indices) {
            if (index.currentIndex == currentIndex) {
                return index.originalIndex;
            }
        }
        return -1;
    }

    public final int currentIndex, originalIndex;
}
