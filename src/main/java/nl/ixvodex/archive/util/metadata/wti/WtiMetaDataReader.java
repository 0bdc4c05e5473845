/*
 * Turns a metadata XML document into a WtiMetaData, reading it either from a file or from a string
 * that belongs to a repository entry. Both public entry points first validate the input against
 * the schema and return null when validation fails. They then create a Builder tied to their
 * source and pass it with a reader to getWtiMetaData. That method unmarshals the XML and copies
 * its fields onto the builder.
 */
package nl.ixvodex.archive.util.metadata.wti;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveMetadataUtil;
import nl.ixvodex.fews.castor.archive.ResourceComplexType;
import nl.ixvodex.fews.castor.archive.ResourceComplexTypeChoice;
import nl.ixvodex.fews.castor.archive.WtiMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.types.RegionSimpleType;
import nl.ixvodex.util.TimeZoneUtils;

import org.tmatesoft.svn.core.SVNDirEntry;

public class WtiMetaDataReader {
	/**
	 * Only static methods are used, so no instances are created.
	 */
	private WtiMetaDataReader() {}

	/** Reads WtiMetaData from a metadata file */
	public static WtiMetaData readMetaData(File metaDataFile, File dataFolder) throws IOException {
		if(!ArchiveMetadataUtil.verifySchema(metaDataFile, "wtiMetaData.xsd")){
			return null;
		}
		BufferedReader reader = new BufferedReader(new FileReader(metaDataFile));
		WtiMetaData.Builder builder = new WtiMetaData.Builder(metaDataFile);
		return getWtiMetaData(builder, reader);
	}

	/** Reads WtiMetaData from xml of an SVN entry */
	public static WtiMetaData readMetaData(String xml, SVNDirEntry svnDirEntry) throws IOException {
		if(!ArchiveMetadataUtil.verifySchema(xml, "wtiMetaData.xsd")) {
			return null;
		}
		BufferedReader reader = new BufferedReader(new StringReader(xml));
		WtiMetaData.Builder builder = new WtiMetaData.Builder(svnDirEntry);
		return getWtiMetaData(builder, reader);
	}

	private static WtiMetaData getWtiMetaData(WtiMetaData.Builder builder, BufferedReader reader) throws IOException {
		WtiMetaDataComplexType metaDataComplexType = ArchiveCastorUtils.unmarshal(reader, "metadata", WtiMetaDataComplexType.class);
		builder.addLineage(metaDataComplexType.getLineage());
		builder.addName(metaDataComplexType.getTitle());
		builder.addAbstract(metaDataComplexType.getAbstract());
		builder.addEmail(metaDataComplexType.getEmail());
		builder.addOrganisationName(metaDataComplexType.getOrganisationName());
		// The creation time in the document is interpreted in GMT.
		final long creationTime = ArchiveCastorUtils.getDateTime(metaDataComplexType.getCreationTime(),
				TimeZoneUtils.GMT);
		builder.addCreationTime(creationTime);
		// Each region value is stored through its toString form.
		for(RegionSimpleType regionId : metaDataComplexType.getRegion()) {
			builder.addRegionId(regionId.toString());
		}

		if(metaDataComplexType.getKeyword() != null) {
			for(String keyWord : metaDataComplexType.getKeyword()) {
				builder.addKeyWord(keyWord);
			}
		}
		// The document order is kept within each resource list, and that order sets the
		// distribution indices in WtiMetaData.
		if(metaDataComplexType.getResource() != null) {
			for(ResourceComplexType resource : metaDataComplexType.getResource()) {
				String resourceName = resource.getName();

				ResourceComplexTypeChoice resourceComplexTypeChoice = resource.getResourceComplexTypeChoice();
				// A resource that has a URL becomes an online resource that absoluteURL reports as
				// absolute. Any other resource is stored with its relative path as a repository
				// resource.
				if(resourceComplexTypeChoice.getUrl() != null) {
					String url = resource.getResourceComplexTypeChoice().getUrl();
					builder.addOnlineResource(new Resource(resourceName, url));
				} else {
					String relativePath = resource.getResourceComplexTypeChoice().getRelativePath();
					builder.addSvnResource(new Resource(resourceName, relativePath));
				}
			}
		}

		return builder.build();
	}
}
