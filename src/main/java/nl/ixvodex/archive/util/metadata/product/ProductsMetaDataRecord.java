/*
 * Flat record of one products metadata set for the search index: relative paths of the metadata
 * file and its products, ids, times, size and nested attributes. Equality and hashing use only the
 * two relative-path fields, while ordering uses only the search-record creation time, so two
 * records can compare as 0 without being equal.
 */
package nl.ixvodex.archive.util.metadata.product;

import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.archive.util.metadata.MetaDataRecord;
import nl.ixvodex.archive.util.metadata.attribute.NestedAttributeRecord;

public class ProductsMetaDataRecord implements MetaDataRecord{
	
	private String areaId = null;
	private String sourceId = null;
	private String relativePathMetaDataFile = null;
	private ArrayList<String> relativePathProducts = null;
	/**
	 * Long.MIN_VALUE marks a time or size that is not set; the constructor never sets timeZero, so
	 * it stays so until setTimeZero.
	 */
	private long dataSetCreationTime = Long.MIN_VALUE; 
	private long timeZero = Long.MIN_VALUE;
	private long fileSize = Long.MIN_VALUE;
	private long elasticSearchRecordCreationTime = Long.MIN_VALUE;
	private final List<NestedAttributeRecord> attributes = new ArrayList<>();
	
	public ProductsMetaDataRecord(){}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ProductsMetaDataRecord that)) return false;
		// Product paths must match element by element in the same order.
		return relativePathMetaDataFile.equals(that.relativePathMetaDataFile) &&
				relativePathProducts.equals(that.relativePathProducts);

	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal records share a hash code.
		return 31 * relativePathMetaDataFile.hashCode() + relativePathProducts.hashCode();
	}

	public ProductsMetaDataRecord(String areaId, String sourceId, String relativePathMetaDataFile,
			ArrayList<String> relativePathProducts, long dataSetCreationTime, long fileSize, long elasticSearchRecordCreationTime) {
		this.areaId=areaId;
		this.relativePathMetaDataFile=relativePathMetaDataFile;
		this.relativePathProducts = relativePathProducts;
		this.dataSetCreationTime = dataSetCreationTime;
		this.fileSize = fileSize;
		this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
		this.sourceId = sourceId;
	}
	
	public long getTimeZero() {
		return timeZero;
	}

	public void setTimeZero(long timeZero) {
		this.timeZero = timeZero;
	}
	
	public void addAttribute(String name, String value) {
		attributes.add(new NestedAttributeRecord(name, value));
	}
	
	/**
	 * Returns the live list, so changes made by callers alter this record.
	 */
	public List<NestedAttributeRecord> getAttributes(){
		return this.attributes;
	}
	
	public String getSourceId() {
		return sourceId;
	}

	public String getAreaId() {
		return areaId;
	}

	public String getRelativePathMetaDataFile() {
		return relativePathMetaDataFile;
	}

	public ArrayList<String> getRelativePathProducts() {
		return relativePathProducts;
	}

	public long getDataSetCreationTime() {
		return this.dataSetCreationTime; 
	}

	@Override
	public long getFileSize() {
		return fileSize;
	}

	@Override
	public long getElasticSearchRecordCreationTime() {
		return elasticSearchRecordCreationTime;
	}

	@Override
	public int compareTo(Object o) {
		if(this==o) {
			return 0;
		}
		if(o==null) {
			return -1;
		}
		ProductsMetaDataRecord rec = (ProductsMetaDataRecord) o;
		if(rec.elasticSearchRecordCreationTime==this.elasticSearchRecordCreationTime) {
			return 0;
		}
		return rec.elasticSearchRecordCreationTime>this.elasticSearchRecordCreationTime ? 1:-1;
	}

	@Override
	public ArrayList<String> getRelativeUrls() {
		// Metadata file path first, then the product paths in stored order.
		ArrayList<String> result = new ArrayList<>();
		result.add(relativePathMetaDataFile);
		result.addAll(relativePathProducts);
		return result;
	}
}
