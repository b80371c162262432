// Replacement for the server's console output: a line to the standard output.
package com.adventnet.mfw;

public final class ConsoleOut
{
    private ConsoleOut()
    {
    }

    public static void println(String message)
    {
        System.out.println(message);
    }
}
