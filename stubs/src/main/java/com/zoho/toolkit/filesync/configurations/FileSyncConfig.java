// Replacement for the file sync toolkit's connection settings: the peer machine's name and the
// rsync or robocopy settings used to reach it (kept as given; the stand-in reaches no peer).
package com.zoho.toolkit.filesync.configurations;

import com.zoho.toolkit.filesync.robocopy.RobocopyConfig;
import com.zoho.toolkit.filesync.rsync.RsyncConfig;

public class FileSyncConfig
{
    private final String machineName;
    private final Object config;
    private final boolean requiresLogging;

    private FileSyncConfig(Builder builder)
    {
        machineName = builder.machineName;
        config = builder.config;
        requiresLogging = builder.requiresLogging;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public String machineName()
    {
        return machineName;
    }

    public static class Builder
    {
        private String machineName;
        private Object config;
        private boolean requiresLogging;

        public Builder machineName(String machineName)
        {
            this.machineName = machineName;
            return this;
        }

        public Builder config(RobocopyConfig config)
        {
            this.config = config;
            return this;
        }

        public Builder config(RsyncConfig config)
        {
            this.config = config;
            return this;
        }

        public Builder requiresLogging(boolean requiresLogging)
        {
            this.requiresLogging = requiresLogging;
            return this;
        }

        public FileSyncConfig build()
        {
            return new FileSyncConfig(this);
        }
    }
}
