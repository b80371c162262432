// Replacement for the file sync toolkit's failed-entity result: the copy tool's exit value.
package com.zoho.toolkit.filesync;

public class SyncFailResult
{
    private final int exitValue;

    public SyncFailResult(int exitValue)
    {
        this.exitValue = exitValue;
    }

    public int getExitValue()
    {
        return exitValue;
    }
}
