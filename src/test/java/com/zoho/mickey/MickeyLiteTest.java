/*
 * Checks how MickeyLite compares versions: a version written without dots compares equal to its
 * dotted form, each part compares as a number, and versions differing in the middle part get
 * different patch types.
 */
package com.zoho.mickey;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MickeyLiteTest
{
    private final MickeyLite mickey = new MickeyLite();

    @Test
    void comparesExpandedAndNumericVersions()
    {
        assertEquals(0, mickey.compare("4411", "4.41.1"));
        // Compared as text, "2" would sort after "11"; a result below zero shows the last parts
        // compare as numbers, 2 < 11.
        assertTrue(mickey.compare("4.41.2", "4.41.11") < 0);
        assertNotEquals(mickey.getPatchType("4.41.2"), mickey.getPatchType("4.42.0"));
    }
}
