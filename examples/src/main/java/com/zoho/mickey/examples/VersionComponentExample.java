package com.zoho.mickey.examples;

import com.zoho.mickey.MickeyLite;
import com.zoho.versioning.Component;

import java.util.Arrays;

// Does what the versioning framework does with a Component: loads it, reads its details,
// compares two versions and asks for the patch type of a third against the bundled one.
// Arguments: <version1> <version2> <version to patch to>
public class VersionComponentExample
{
    public static void main(String[] args)
    {
        Component component = new MickeyLite();
        System.out.println("name: " + component.name());
        System.out.println("version: " + component.version());
        System.out.println("description: " + component.description());
        System.out.println("dependencies: " + Arrays.deepToString(component.dependencies()));
        System.out.println("compare(" + args[0] + ", " + args[1] + "): " + component.compare(args[0], args[1]));
        System.out.println("patch type of " + args[2] + ": " + component.getPatchType(args[2]));
    }
}
