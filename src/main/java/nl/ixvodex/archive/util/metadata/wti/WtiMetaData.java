/*
 * Carries the metadata fields read from one metadata document and exposes them through the archive
 * metadata interfaces, filled in once by the nested Builder. Distribution entries share one
 * numbering: index 0 is the metadata record itself, followed by the repository-relative resources
 * and then the online resources. getResourceDescription, getUrl and absoluteURL all map an index
 * onto that sequence, the last two through getResource. There is exactly one identification entry,
 * so identification indices are ignored.
 */
package nl.ixvodex.archive.util.metadata.wti;

import java.io.File;
import java.util.ArrayList;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.harvest.AbstractProvider;
import nl.ixvodex.archive.harvest.ContactProvider;
import nl.ixvodex.archive.harvest.QualityProvider;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper;
import nl.ixvodex.archive.util.metadata.AbsoluteURLProvider;
import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.util.Period;

import org.tmatesoft.svn.core.SVNDirEntry;

public final class WtiMetaData implements MetaData, AbsoluteURLProvider, AbstractProvider, QualityProvider, ContactProvider {
	private final String name;
	private final String email;
	private final String organisationName;
	private final String lineage;
	private final String abstractDescription;
	private final File metaDataFile;
	private final SVNDirEntry svnDirEntry;
	private final long creationTime;
	/**
	 * Region ids are not returned on their own; getKeyWords joins them into a single leading
	 * keyword.
	 */
	private final ArrayList<String> regionIds;
	private ArrayList<String> keyWords = new ArrayList<String>();
	/**
	 * Resources located by a path relative to the repository; they take distribution indices 1 to
	 * n.
	 */
	private ArrayList<Resource> svnResources = new ArrayList<Resource>();
	private ArrayList<Resource> onlineResources = new ArrayList<Resource>();

	/** Constructs an WTIMetaData instance.<br> */
	private WtiMetaData(Builder builder) {
		this.lineage = builder.lineage;
		this.organisationName = builder.organisationName;
		this.name = builder.name;
		this.abstractDescription = builder.abstractDescription;
		this.creationTime = builder.creationTime;
		this.regionIds = builder.regionIds;
		this.metaDataFile = builder.metaDataFile;
		this.svnDirEntry = builder.svnDirEntry;
		this.keyWords = builder.keyWords;
		this.svnResources = builder.svnResources;
		this.onlineResources = builder.onlineResources;
		this.email = builder.email;
	}

	/** creates WtiMetaData objects */
	public static class Builder {
		String email = null;
		String organisationName = null;
		String lineage = null;
		String name = null;
		String abstractDescription = null;
		File metaDataFile = null;
		SVNDirEntry svnDirEntry = null;
		/**
		 * Stays Long.MIN_VALUE when addCreationTime is never called.
		 */
		long creationTime = Long.MIN_VALUE;
		ArrayList<String> regionIds = new ArrayList<String>();
		ArrayList<String> keyWords = new ArrayList<String>();
		ArrayList<Resource> svnResources = new ArrayList<Resource>();
		ArrayList<Resource> onlineResources = new ArrayList<Resource>();

		/**
		 * Exactly one of svnDirEntry or metaDataFile is set, depending on the constructor used;
		 * the other stays null.
		 */
		Builder(SVNDirEntry svnDirEntry) {
			this.svnDirEntry = svnDirEntry;
		}

		Builder(File metaDataFile) {
			this.metaDataFile = metaDataFile;
		}

		Builder addAbstract(String abstractDescription) {
			this.abstractDescription = abstractDescription;
			return this;
		}
		
		Builder addOrganisationName(String organisationName) {
			this.organisationName = organisationName;
			return this;
		}

		Builder addEmail(String email) {
			this.email = email;
			return this;
		}

		Builder addLineage(String lineage) {
			this.lineage = lineage;
			return this;
		}

		Builder addName(String name) {
			this.name = name;
			return this;
		}

		/**
		 * Ids are appended in call order and duplicates are kept.
		 */
		Builder addRegionId(String regionId) {
			regionIds.add(regionId);
			return this;
		}

		Builder addCreationTime(long creationTime) {
			this.creationTime = creationTime;
			return this;
		}

		Builder addKeyWord(String keyWord) {
			this.keyWords.add(keyWord);
			return this;
		}

		Builder addSvnResource(Resource resource) {
			this.svnResources.add(resource);
			return this;
		}

		Builder addOnlineResource(Resource resource) {
			this.onlineResources.add(resource);
			return this;
		}

		WtiMetaData build() {
			return new WtiMetaData(this);
		}
	}

	// INTERFACE IMPLEMENTATION
	// ======================================================================
	@Override
	public String getOrganisationName() {
		return this.organisationName;
	}
	
	@Override
	public String getAbstract() {
		return this.abstractDescription;
	}

	@Override
	public boolean isPartOf(String areaID, Period period) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public boolean containsDataSetOfEvent(ArchiveEventType archiveEventType) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public long getDataSetCreationTime() {
		// Reports the same value as getCreationTime.
		return creationTime;
	}

	@Override
	public String getLineage() {
		return lineage;
	}

	@Override
	public SVNDirEntry getSvnDirEntry() {
		return svnDirEntry;
	}

	@Override
	public File getMetaDataFile() {
		return metaDataFile;
	}
	

	@Override
	public String[] getKeyWords(int identificationIndex) {
		// This local list shadows the field, so the stored keywords are not modified.
		ArrayList<String> keyWords = new ArrayList<String>();

		StringBuilder regionIdsKeywords = new StringBuilder(64);
		for(String regionId : this.regionIds) {
			// A comma is placed only between ids, so ids "A" and "B" give "regionId=A,B"; with no
			// ids the keyword is still added as "regionId=".
			if(regionIdsKeywords.length() > 0) {
				regionIdsKeywords.append(",");
			}
			regionIdsKeywords.append(regionId);
		}

		keyWords.add("regionId=" + regionIdsKeywords);
		keyWords.addAll(this.keyWords);
		return keyWords.toArray(new String[keyWords.size()]);
	}

	@Override
	public Period getTemporalExtent(int identificationIndex) {
		// Zero-length period that starts and ends at the creation time.
		return new Period(creationTime, creationTime);
	}

	@Override
	public String getTitle(int identificationIndex) {
		return name;
	}

	@Override
	public int getIdentificationInfoCount() {
		return 1;
	}

	@Override
	public int getDistributionInfoCount() {
		// The extra 1 counts the metadata record at index 0; for example, 2 repository resources
		// and 1 online resource give 4 entries.
		return this.svnResources.size() + this.onlineResources.size() + 1;
	}

	@Override
	public String getResourceDescription(int distributionInfoIndex) {
		// Index 0 is the metadata record and has no Resource behind it.
		if(distributionInfoIndex == 0) {
			return GeoNetworkMetaDataWrapper.ResourceType.metadata.toString();
		}
		return getResource(distributionInfoIndex).getName();
	}

	/**
	 * Precondition: the index must be 1 or more, since index 0 becomes -1 and fails in
	 * ArrayList.get. With 2 repository resources, index 1 maps to svnResources[0], index 2 to
	 * svnResources[1] and index 3 to onlineResources[0].
	 */
	private Resource getResource(int distributionInfoIndex) {
		int index = distributionInfoIndex - 1;
		if(index < this.svnResources.size()) {
			return this.svnResources.get(index);
		}
		return this.onlineResources.get(index - this.svnResources.size());
	}

	@Override
	public String getEmail() {
		return this.email;
	}

	@Override
	public String getUrl(int distributionInfoIndex) {
		// Returns the relative path for repository resources and the full URL for online
		// resources, as stored in Resource.
		return getResource(distributionInfoIndex).getUrl();
	}

	@Override
	public boolean absoluteURL(int distributionInfoIndex) {
		// Uses the same offset as getResource, so only online resources count as absolute; with 2
		// repository resources, index 3 gives 2 >= 2, which is true.
		return (distributionInfoIndex - 1) >= svnResources.size();
	}
}
