/*
 * Holds where a record id comes from: a local File or an SVNKit directory entry, one per
 * constructor. toString and getRecordId check the file first, then fall back to the entry's
 * relative path.
 */
package nl.ixvodex.archive.harvest.metadatasource;

import java.io.File;

import nl.ixvodex.util.FileUtils;

import org.tmatesoft.svn.core.SVNDirEntry;

public class RecordIdSource {
    private File recordIdFile = null;
    private SVNDirEntry svnDirEntry = null;

    public RecordIdSource(File recordIdFile) {
        this.recordIdFile = recordIdFile;
    }

    public RecordIdSource(SVNDirEntry svnDirEntry) {
        this.svnDirEntry = svnDirEntry;
    }

    public File getRecordIdFile() {
        return recordIdFile;
    }

    public SVNDirEntry getSvnDirEntry() {
        return svnDirEntry;
    }

    @Override
    public String toString() {
        if (recordIdFile != null) {
            return recordIdFile.getAbsolutePath();
        } else {
            return svnDirEntry.getRelativePath();
        }
    }

    /**
     * A file is passed whole to FileUtils.getNameWithoutExt. An entry passes only its relative
     * path string.
     */
    public String getRecordId() {
        if (recordIdFile != null) {
            return FileUtils.getNameWithoutExt(recordIdFile);
        }
        return FileUtils.getNameWithoutExt(svnDirEntry.getRelativePath());
    }
}
