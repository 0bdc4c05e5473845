/*
 * Holds the metadata of one set of archived product files: creation time, area and source ids,
 * product files, attributes and an optional analysis time. ProductMetaDataReader builds it from
 * XML, and createComplexType turns it back into the Castor type that ProductMetaDataWriter
 * marshals. The MetaData methods expose it for indexing and for selection by area and period.
 */
package nl.ixvodex.archive.util.metadata.product;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import nl.ixvodex.archive.config.ArchiveEventType;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper.MetaDataTypes;
import nl.ixvodex.archive.harvest.util.GeoNetworkMetaDataWrapper.ResourceType;
import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archive.util.metadata.KeyWords;
import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.archive.util.metadata.simulation.ArchiveAttribute;
import nl.ixvodex.fews.castor.archive.ProductsComplexType;
import nl.ixvodex.fews.castor.archive.ProductsMetaDataComplexType;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;

public class ProductsMetaData implements MetaData{

    private final long creationTime;
    private final String areaId;
    private final String sourceId;
    /**
     * Product files in insertion order; addProduct keeps the list free of duplicates.
     */
    private final ArrayList<File> products = new ArrayList<>();
    private final File metaDataFile;
    private final List<ArchiveAttribute> attributes = new ArrayList<>();
    /**
     * Long.MIN_VALUE means no analysis time, and createComplexType and getContentKeyWords then
     * skip it.
     */
    private long analysisTime = Long.MIN_VALUE;

    public ProductsMetaData(File metaDataFile, long creationTime, String areaId, String sourceId) {
        // Rounded to whole seconds; isPartOf and getDataSetCreationTime use this rounded value.
        this.creationTime = DateUtils.roundTimeToWholeSeconds(creationTime);
        this.areaId = areaId;
        this.sourceId = sourceId;
        this.metaDataFile = metaDataFile;
    }
    
    public ProductsMetaDataComplexType createComplexType() {
		ProductsMetaDataComplexType pmc = new ProductsMetaDataComplexType();
    	pmc.setAreaId(areaId);
    	pmc.setSourceId(sourceId);
		if(analysisTime!=Long.MIN_VALUE)
			pmc.setAnalysisTime(ArchiveCastorUtils.createDateTime(DateUtils.roundTimeToWholeSeconds(analysisTime), TimeZoneUtils.GMT));
    	pmc.setCreationTime(ArchiveCastorUtils.createDateTime(creationTime, TimeZoneUtils.GMT));
    	
    	ProductsComplexType pr = new ProductsComplexType();
    	pmc.setProducts(pr);
    	// Mirrors the reader: each product file becomes a path relative to the metadata file's
    	// folder, e.g. /arch/x/a.png with metaData.xml in /arch/x gives "a.png".
    	products.forEach(product -> pr.addRelativeFilePath(ArchiveUtil.getRelativeFile(product, metaDataFile.getParentFile()).getPath()));
    	
    	attributes.forEach(attribute -> pmc.addAttribute(attribute.getComplextype()));
		return pmc;
    }

	public List<ArchiveAttribute> getAttributes() {
		// Read-only view, but it still reflects later calls to addAttribute.
		return Collections.unmodifiableList(attributes);
	}

	public long getAnalysisTime() {
		return analysisTime;
	}
	
	public int getAttributeCount() {
		return attributes.size();
	}

	public void setAnalysisTime(long analysisTime) {
		this.analysisTime = analysisTime;
		
	}

	public void addAttribute(String id, String name) {
		attributes.add(new ArchiveAttribute(id, name));
	}

	public void addAttributes(List<ArchiveAttribute> attributes) {
		this.attributes.addAll(attributes);
	}

	public String getAreaId() {
		return areaId;
	}
	
	public String getSourceId() {
		return sourceId;
	}

	@Override
	public String getDataSetType() {
		return MetaDataTypes.products.toString();
	}

	@Override
	public Set<String> getAreaIds() {
		// Single-element set; Set.of throws NullPointerException for a null areaId.
		return Set.of(areaId);
	}

	@Override
	public List<String> getContentKeyWords() {
		// Holds a KeyWords.SOURCE + '=' + sourceId entry and a forecast-time entry, each only when
		// its value is set, so the list may be empty.
		List<String> keyWords = new ArrayList<>();
		if (sourceId != null)
			keyWords.add(KeyWords.SOURCE + '=' + sourceId);
		if (analysisTime != Long.MIN_VALUE)
			keyWords.add(MetaData.dateTimeKeyWord(KeyWords.FORECAST_TIME, analysisTime));
		return keyWords;
	}

	@Override
	public List<Box<String, String>> getDataFiles() {
		List<Box<String, String>> files = new ArrayList<>();
		products.forEach(product -> files.add(getDataFile(product, ResourceType.products)));
		return files;
	}

	public int getProductCount() {
		return products.size();
	}

	public File getProduct(int i) {
		return products.get(i);
	}

	public void addProduct(File productFile) {
		// Duplicates are detected by File.equals, i.e. by path, and skipped; the check is linear
		// in the number of products.
		if(!products.contains(productFile))
			this.products.add(productFile);
	}
	
	@Override
	public boolean isPartOf(String areaId, Period period) {
		// Matches when the rounded creation time falls in the period and the area id equals this
		// one.
		return period.contains(creationTime) && TextUtils.equals(areaId, this.areaId);
	}

	@Override
	public boolean containsDataSetOfEvent(ArchiveEventType eventType) {
		return eventType.hasProducts();
	}

	@Override
	public long getDataSetCreationTime() {
		return creationTime;
	}

	@Override
	public File getMetaDataFile() {
		return metaDataFile;
	}
}
