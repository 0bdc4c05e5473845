/*
 * Static helpers shared by the archive commands.
 */
package nl.ixvodex.archive.util;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import nl.ixvodex.archive.harvest.UserPassword;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;

public final class ArchiveUtil {

	private ArchiveUtil() {
	}

	/**
	 * @param userAndPassword "user:password" as written in the configuration; the password may contain ':'
	 * @throws IOException when there is no ':'
	 */
	public static UserPassword getUserPassword(final String userAndPassword) throws IOException {
		final int i = userAndPassword == null ? -1 : userAndPassword.indexOf(':');
		if (i < 0)
			throw new IOException("userAndPassword must have the form user:password");
		return new UserPassword(userAndPassword.substring(0, i), userAndPassword.substring(i + 1));
	}

	/**
	 * Accepts a file URL (file:/x, file:///x, file://x) or a plain path.
	 */
	public static File convertFileUrlToFile(final String fileUrl) {
		String path = fileUrl;
		if (path.startsWith("file:")) {
			path = path.substring("file:".length());
			if (path.startsWith("//"))
				path = path.substring(2);
			path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
		}
		return new File(path);
	}

	/**
	 * @return path of the entry relative to the location of the repository, without leading '/', e.g. a/b/metaData.xml
	 */
	public static String getRelativePathInSvnRepository(final SVNRepository repository, final SVNDirEntry entry) throws SVNException {
		final String location = repository.getLocation().getPath();
		String path = entry.getURL().getPath();
		if (path.startsWith(location))
			path = path.substring(location.length());
		return path.startsWith("/") ? path.substring(1) : path;
	}

	public static void deleteRecordIdFromSvnRepository(final SVNDirEntry recordIdEntry, final SVNRepository repository) throws IOException {
		try {
			final String relativePath = getRelativePathInSvnRepository(repository, recordIdEntry);
			final ISVNEditor editor = repository.getCommitEditor("Delete record id " + recordIdEntry.getName(), null);
			editor.openRoot(-1);
			editor.deleteEntry(relativePath, -1);
			editor.closeDir();
			editor.closeEdit();
		} catch (SVNException e) {
			throw new IOException("Can not delete " + recordIdEntry.getURL() + " from the svn repository: " + e.getMessage(), e);
		}
	}
}
