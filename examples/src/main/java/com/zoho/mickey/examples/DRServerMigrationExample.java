package com.zoho.mickey.examples;

import com.zoho.mickey.ha.dr.migration.DRServerMigration;

// Does the stand-alone tool runner's part for the DR server migration tool: runs it with the
// given arguments on the server home named by the system property server.home. The tool ends the
// JVM itself, with 0 once it has run and 1 when it failed.
public class DRServerMigrationExample
{
    public static void main(String[] args) throws Exception
    {
        new DRServerMigration().runStandAlone(args);
    }
}
