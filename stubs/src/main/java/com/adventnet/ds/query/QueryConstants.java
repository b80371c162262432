// Replacement for the persistence layer's query constants. The code also uses the literals 0
// (EQUAL) and 8 (IN).
package com.adventnet.ds.query;

public interface QueryConstants
{
    int EQUAL = 0;
    int IN = 8;
    int INNER_JOIN = 2;
}
