// Replacement for the persistence layer's range: the rows to skip, then the number of rows to read.
package com.adventnet.ds.query;

public class Range
{
    private final int startIndex;
    private final int numOfObjects;

    public Range(int startIndex, int numOfObjects)
    {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public int getNumOfObjects()
    {
        return numOfObjects;
    }
}
