/*
 * Static helpers of the archive: files and folders, event transfers, metadata and harvest helpers.
 */
package nl.ixvodex.archive.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import nl.ixvodex.archive.harvest.UserPassword;
import nl.ixvodex.archive.util.events.Event;
import nl.ixvodex.archive.util.events.EventWriter;
import nl.ixvodex.fews.castor.archive.PropertyComplexType;
import nl.ixvodex.fews.castor.archive.SharedGeneralSettingsGroup;
import nl.ixvodex.fews.common.http.HttpHeadersProvider;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TimeZoneUtils;

import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;

public final class ArchiveUtil {

	private static final Logger log = Logger.getLogger(ArchiveUtil.class.getName());
	private static final String DATE_TIME_PATTERN = "yyyyMMddHHmmss";

	private ArchiveUtil() {}

	/**
	 * Path of the file relative to the root folder, without a leading separator; null when the file is not below the root.
	 */
	public static File getRelativeFile(File file, File root) {
		Path rootPath = root.getAbsoluteFile().toPath().normalize();
		Path filePath = file.getAbsoluteFile().toPath().normalize();
		return filePath.startsWith(rootPath) ? rootPath.relativize(filePath).toFile() : null;
	}

	/** Schema file name declared by the metadata file (xsi:schemaLocation), null when none. */
	public static String getSchemaName(File metaDataFile) throws IOException {
		return ArchiveMetadataUtil.getSchemaName(metaDataFile);
	}

	/** Pattern of the date time in the names of state files. */
	public static String getDateTimePattern() {
		return DATE_TIME_PATTERN;
	}

	/**
	 * @return the GMT time of a text in the pattern {@link #getDateTimePattern()}, Long.MIN_VALUE when it does not parse
	 */
	public static long parseDateTimeFromString(String dateTime) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_PATTERN);
		format.setTimeZone(TimeZoneUtils.GMT);
		format.setLenient(false);
		try {
			return format.parse(dateTime).getTime();
		} catch (ParseException e) {
			return Long.MIN_VALUE;
		}
	}

	/** @return the data-set name of the (optional) group, or null */
	public static String getDataSetName(SharedGeneralSettingsGroup group) {
		return group == null ? null : group.getDataSetName();
	}

	/** @return the name/value pairs of the (optional) group; empty when there is none */
	public static Properties getProperties(SharedGeneralSettingsGroup group) {
		Properties properties = new Properties();
		if (group == null) return properties;
		for (PropertyComplexType property : group.getProperty()) {
			properties.put(property.getKey(), property.getValue());
		}
		return properties;
	}

	/** Inverse of {@link #getDataSetName} and {@link #getProperties}; properties may be null. */
	public static SharedGeneralSettingsGroup createSharedGeneralSettingsGroup(Properties properties, String dataSetName) {
		SharedGeneralSettingsGroup group = new SharedGeneralSettingsGroup();
		group.setDataSetName(dataSetName);
		if (properties == null) return group;
		properties.forEach((key, value) -> {
			PropertyComplexType property = new PropertyComplexType();
			property.setKey(key);
			property.setValue(value);
			group.addProperty(property);
		});
		return group;
	}

	public static boolean createFolder(File folder) {
		return folder.isDirectory() || folder.mkdirs();
	}

	/**
	 * Zips an area folder into <areaFolder>.zip beside it (entries relative to the area folder); other files are skipped.
	 */
	public static void zipAreaFolder(File areaFolder) throws IOException {
		if (!areaFolder.isDirectory()) return;
		List<Path> files;
		try (Stream<Path> walk = Files.walk(areaFolder.toPath())) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		File zipFile = new File(areaFolder.getParentFile(), areaFolder.getName() + ".zip");
		try (OutputStream out = Files.newOutputStream(zipFile.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Path file : files) {
				addZipEntry(zip, areaFolder.toPath().relativize(file).toString().replace('\\', '/'), file.toFile());
			}
		}
	}

	/**
	 * GET of the url into the target file, sending the provider's headers.
	 */
	public static void downloadFile(URL url, File target, HttpHeadersProvider provider) throws IOException {
		HttpURLConnection connection = openConnection(url, provider);
		try (InputStream in = connection.getInputStream()) {
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * GET of a file-server (or events-server) url into destFolder, keeping the part of the url below the base url as
	 * relative path (only the file name when the url lies below neither). Failures are logged, not thrown.
	 */
	public static void download(URL url, String baseUrlFileServer, String baseUrlEventsServer, File destFolder) {
		if (url == null) return;
		String text = url.toString();
		String relativePath = new File(url.getPath()).getName();
		for (String base : new String[]{baseUrlFileServer, baseUrlEventsServer}) {
			if (base != null && text.startsWith(base)) relativePath = text.substring(base.length()).replaceFirst("^/+", "");
		}
		File target = new File(destFolder, relativePath);
		try {
			if (getRelativeFile(target, destFolder) == null) throw new IOException("not below " + destFolder);
			Files.createDirectories(target.getParentFile().toPath());
			downloadFile(url, target, null);
		} catch (IOException e) {
			log.error("Download of " + url + " failed: " + e.getMessage());
		}
	}

	/**
	 * Fills the area folder with the events of the server: the url serves the zipped area folder (404: no events).
	 */
	public static void downloadEventsFromServer(File areaFolder, URL url) throws IOException {
		HttpURLConnection connection = openConnection(url, null);
		try {
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) return;
			try (ZipInputStream zip = new ZipInputStream(connection.getInputStream())) {
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					File file = new File(areaFolder, entry.getName());
					if (entry.isDirectory() || getRelativeFile(file, areaFolder) == null) continue;
					Files.createDirectories(file.getParentFile().toPath());
					Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * POSTs one zip with the new or changed events (<areaId>/<event file>) and their attachments
	 * (<areaId>/<attachment path>) to zipUrl; the event and attachment urls are not used. The sent events are
	 * then written as unchanged. Returns false, without sending anything, when no event has changed.
	 */
	public static boolean uploadNewOrChangedEvents(String zipUrl, String eventUrl, String attachmentUrl, Set<Event> events,
												   HttpHeadersProvider provider) throws IOException {
		List<Event> changed = new ArrayList<>();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Event event : events) {
				if (!event.isChangedOrNewEvent()) continue;
				changed.add(event);
				addZipEntry(zip, event.getAreaId() + '/' + event.getFile().getName(), event.getFile());
				for (String attachment : event.getAttachments()) {
					File file = new File(event.getFile().getParentFile(), attachment);
					if (file.isFile()) addZipEntry(zip, event.getAreaId() + '/' + attachment.replace('\\', '/'), file);
				}
			}
		}
		if (changed.isEmpty()) return false;
		HttpURLConnection connection = openConnection(new URL(zipUrl), provider);
		try {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/zip");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				bytes.writeTo(out);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) throw new IOException("Upload of events to " + zipUrl + " failed: HTTP " + code);
		} finally {
			connection.disconnect();
		}
		for (Event event : changed) {
			event.setChangedOrNew(false);
			EventWriter.write(event);
		}
		return true;
	}

	private static void addZipEntry(ZipOutputStream zip, String name, File file) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		Files.copy(file.toPath(), zip);
		zip.closeEntry();
	}

	private static HttpURLConnection openConnection(URL url, HttpHeadersProvider provider) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (provider != null) {
			for (Map.Entry<String, List<String>> header : provider.getHttpHeaders().map().entrySet()) {
				for (String value : header.getValue()) connection.addRequestProperty(header.getKey(), value);
			}
		}
		return connection;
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
			final int openedFolders = openFoldersInSvnRepository(editor, relativePath);
			editor.deleteEntry(relativePath, -1);
			for (int i = 0; i < openedFolders; i++)
				editor.closeDir();
			editor.closeEdit();
		} catch (SVNException e) {
			throw new IOException("Can not delete " + recordIdEntry.getURL() + " from the svn repository: " + e.getMessage(), e);
		}
	}

	/**
	 * Opens the folders that hold the file at relativePath, below the root that the editor already opened.
	 * @return the number of closeDir calls, the root's included, that close them again
	 */
	public static int openFoldersInSvnRepository(final ISVNEditor editor, final String relativePath) throws SVNException {
		final String[] folders = relativePath.split("/");
		for (int i = 1; i < folders.length; i++)
			editor.openDir(String.join("/", Arrays.copyOf(folders, i)), -1);
		return folders.length;
	}
}
