// Replacement for the file sync toolkit's synchronizer contract: carries out one
// SynchronizationBuilder and reports what failed.
package com.zoho.toolkit.filesync.internal;

import com.zoho.toolkit.filesync.Result;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;

public interface FileSynchronizer
{
    Result sync(SynchronizationBuilder builder);
}
