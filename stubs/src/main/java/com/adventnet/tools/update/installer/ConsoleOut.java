// Replacement for the patch installer's console output: a line to the standard output.
package com.adventnet.tools.update.installer;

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
