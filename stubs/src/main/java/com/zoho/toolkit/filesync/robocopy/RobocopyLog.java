// Replacement for the file sync toolkit's robocopy log choice; no robocopy is run here.
package com.zoho.toolkit.filesync.robocopy;

public enum RobocopyLog
{
    BOTH
}
