/*
 * Exclusive lock on a file, held until dispose; used to let only one process run at a time.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

public final class LockFile
{
	private final FileChannel channel;
	private final FileLock lock;

	/**
	 * @throws IOException when the file can not be opened or is locked already, by this or another process
	 */
	public LockFile(final File file) throws IOException {
		channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		FileLock fileLock = null;
		try {
			fileLock = channel.tryLock();
		} catch(final OverlappingFileLockException e) {
			// Held by another LockFile in this JVM; handled below like a lock held elsewhere.
		} finally {
			if(fileLock == null) channel.close();
		}
		if(fileLock == null) throw new IOException("File is locked: " + file);
		lock = fileLock;
	}

	/**
	 * Releases the lock. The file itself stays.
	 */
	public void dispose() {
		try {
			lock.release();
			channel.close();
		} catch(final IOException e) {
			throw new RuntimeException("Can not release lock", e);
		}
	}
}
