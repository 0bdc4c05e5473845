package nl.ixvodex.archive.server.filesweeper;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This component traverses all files, directories and subdirectories from a root folder.
 * The sweeper renames files that end with ".new" by removing that extension. Renaming a file
 * that cannot be moved atomically is skipped.
 */
public class ArchiveFileSweeper {
    private static final Logger log = LogManager.getLogger();

    private File cacheFolder;

    private int sweepCount = 0;

    /**
     * Traverse all sub directories from top level. Skip the cache folder.
     * Find and rename files that end with ".new"
     */
    private final FileVisitor<Path> renameFileVisitor = new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            if (dir.toFile().equals(cacheFolder)) {
                return FileVisitResult.SKIP_SUBTREE;
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            File oldFile = file.toFile();
            String fileName = oldFile.getName();
            if (oldFile.exists()) {
                // Rename the file by stripping the ".new" extension.
                if (fileName.matches(".*\\.new$")) {
                    String newFileName = fileName.substring(0, fileName.lastIndexOf('.'));
                    File newFile = new File(oldFile.getParent(), newFileName);
                    try {
                        Files.move(file, newFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
                        log.info("File: " + oldFile + " renamed to: " + newFile);
                        sweepCount++;
                    } catch (FileSystemException e) {
                        // File could not be moved, skip it.
                        log.info("File: " + oldFile + " not renamed to: " + newFile + ". Cause: " + e.getReason());
                    }
                }
            }
            return FileVisitResult.CONTINUE;
        }
    };

    /**
     * Traverse files and file trees from the root folder and renames ".new" files when possible.
     * @param dataFolder root folder to start traversing
     * @param cacheFolder cache folder to skip
     * @throws IOException Failed to use the file system
     */
    public void sweepFiles(File dataFolder, File cacheFolder) throws IOException {
        this.cacheFolder = cacheFolder;
        sweepCount = 0;
        log.info("Started sweeping files.");
        Files.walkFileTree(dataFolder.toPath(), renameFileVisitor);
        log.info(String.format("Successfully sweeped %d files.", sweepCount));
    }
}
