// Replacement for the file sync toolkit's synced directory: a folder relative to the sync source
// ("" = the source itself) with the folders and files left out of it. An exclusion is an absolute
// local path, the peer's UNC path (\\peer\dir\...), a path relative to the source, or a wildcard
// pattern (*, ?) matched against the name, or against the relative path when it holds a separator.
package com.zoho.toolkit.filesync.configurations;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class SyncDirectory
{
    private final String name;
    @Builder.Default
    private final String[] excludeDirList = {};
    @Builder.Default
    private final String[] excludeFileList = {};
}
