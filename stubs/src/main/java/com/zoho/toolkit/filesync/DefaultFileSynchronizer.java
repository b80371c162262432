// Stand-in for the file sync toolkit's synchronizer: no rsync, robocopy or share is reached. Each
// peer machine is a folder named after its machine name (FileSyncConfig.machineName(), e.g.
// 127.0.0.2) under the folder named by the system property filesync.machines.dir, and the
// destination path is taken inside that folder. PUSH mirrors each directory (copying what is new
// or differs in size or time, deleting what the source lacks; excluded folders and files are
// neither copied nor deleted) and copies each single file; PULL mirrors each directory the other
// way, from the peer's copy into the source. A directory or file that fails (e.g.
// an unreadable source, a destination that can't be written) is put in the Result with exit value
// 23, rsync's "partial transfer due to error".
package com.zoho.toolkit.filesync;

import com.zoho.toolkit.filesync.configurations.SyncDirectory;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;
import com.zoho.toolkit.filesync.internal.FileSynchronizer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

public class DefaultFileSynchronizer implements FileSynchronizer
{
    private static final Logger LOGGER = Logger.getLogger(DefaultFileSynchronizer.class.getName());
    private static final int FAILED = 23;

    @Override
    public Result sync(SynchronizationBuilder builder)
    {
        String machinesDir = System.getProperty("filesync.machines.dir");
        if (machinesDir == null) {
            throw new IllegalStateException("System property filesync.machines.dir is not set.");
        }
        String source = builder.getSourcePath();
        String destinationPath = builder.getDestinationPath();
        // Paths.get joins its parts with separators, so an absolute destination path lands inside
        // the machine's folder.
        Path destination = Paths.get(machinesDir, builder.getFileSyncConfig().machineName(), destinationPath);
        Result result = new Result();
        for (SyncDirectory directory : builder.getEntities().getMirrorDir()) {
            String rel = directory.getName().replace('\\', '/');
            try {
                Exclusions exclusions = new Exclusions(normalize(directory.getExcludeDirList(), source, destinationPath),
                        normalize(directory.getExcludeFileList(), source, destinationPath));
                if (builder.getSyncAction() == SyncAction.PULL) {
                    mirror(destination.resolve(rel), Paths.get(source, rel), rel, exclusions);
                } else {
                    mirror(Paths.get(source, rel), destination.resolve(rel), rel, exclusions);
                }
            } catch (IOException | UncheckedIOException e) {
                LOGGER.log(Level.WARNING, "Mirroring \"" + rel + "\" to " + destination + " failed.", e);
                result.getDirResultMap().put(directory, new SyncFailResult(FAILED));
            }
        }
        for (String file : builder.getEntities().getFiles()) {
            try {
                FileUtils.copyFile(Paths.get(source, file).toFile(), destination.resolve(file).toFile());
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Copying " + file + " to " + destination + " failed.", e);
                result.getFileResultMap().put(file, new SyncFailResult(FAILED));
            }
        }
        return result;
    }

    /**
     * Makes dst equal to src, whose path relative to the source is rel, leaving excluded entries
     * alone on both sides. A null src empties dst of what is not excluded and removes it if empty.
     */
    private static void mirror(Path src, Path dst, String rel, Exclusions exclusions) throws IOException
    {
        Set<String> kept = new HashSet<>();
        if (src != null) {
            List<Path> sources = list(src);
            Files.createDirectories(dst);
            for (Path from : sources) {
                String name = from.getFileName().toString();
                String childRel = rel.isEmpty() ? name : rel + "/" + name;
                boolean dir = Files.isDirectory(from);
                if (exclusions.test(childRel, dir)) {
                    continue;
                }
                kept.add(name);
                Path to = dst.resolve(name);
                boolean toDir = Files.isDirectory(to, LinkOption.NOFOLLOW_LINKS);
                if (dir) {
                    if (!toDir && Files.exists(to, LinkOption.NOFOLLOW_LINKS)) {
                        Files.delete(to);
                    }
                    mirror(from, to, childRel, exclusions);
                    continue;
                }
                if (toDir) {
                    mirror(null, to, childRel, exclusions);
                }
                if (!Files.exists(to) || Files.size(from) != Files.size(to)
                        || Files.getLastModifiedTime(from).toMillis() != Files.getLastModifiedTime(to).toMillis()) {
                    FileUtils.copyFile(from.toFile(), to.toFile());
                }
            }
        }
        for (Path to : list(dst)) {
            String name = to.getFileName().toString();
            String childRel = rel.isEmpty() ? name : rel + "/" + name;
            boolean dir = Files.isDirectory(to, LinkOption.NOFOLLOW_LINKS);
            if (kept.contains(name) || exclusions.test(childRel, dir)) {
                continue;
            }
            if (dir) {
                mirror(null, to, childRel, exclusions);
            } else {
                Files.delete(to);
            }
        }
        if (src == null && list(dst).isEmpty()) {
            Files.delete(dst);
        }
    }

    private static List<Path> list(Path dir) throws IOException
    {
        try (Stream<Path> paths = Files.list(dir)) {
            return paths.collect(Collectors.toList());
        }
    }

    /**
     * Exclusion entries as '/'-separated paths: an absolute local path under the source, or a UNC
     * path (\\peer\dir\...) under the destination path, becomes "/" + its path relative to it
     * (others of these are dropped); relative paths and patterns stay as given.
     */
    private static List<String> normalize(String[] entries, String source, String destination)
    {
        return Stream.of(entries).map(entry -> {
            String e = entry.trim().replace('\\', '/').replaceAll("/+$", "");
            String base = source;
            if (e.startsWith("//")) {
                // The peer's drive part is not in the destination path.
                e = e.substring(e.indexOf('/', 2) + 1).replaceFirst("^[A-Za-z][:$]", "");
                base = destination;
            } else if (!new File(entry.trim()).isAbsolute()) {
                return e.isEmpty() ? null : e;
            }
            e = e.replaceAll("^/+", "");
            base = base.replace('\\', '/').replaceAll("^/+|/+$", "");
            String prefix = base.isEmpty() ? "" : base + "/";
            return e.startsWith(prefix) && e.length() > prefix.length() ? "/" + e.substring(prefix.length()) : null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * An entry starting with "/" is matched against "/" + the path relative to the source, one
     * holding "/" against the relative path, any other against the name alone; '*' and '?' are
     * wildcards.
     */
    private record Exclusions(List<String> dirs, List<String> files)
    {
        boolean test(String rel, boolean dir)
        {
            String name = rel.substring(rel.lastIndexOf('/') + 1);
            for (String entry : dir ? dirs : files) {
                String target = entry.startsWith("/") ? "/" + rel : entry.contains("/") ? rel : name;
                if (FilenameUtils.wildcardMatch(target, entry, IOCase.SYSTEM)) {
                    return true;
                }
            }
            return false;
        }
    }
}
