/*
 * Parses a products metadata XML file into a ProductsMetaData object. The file is first checked
 * against the productsMetaData.xsd schema and then unmarshalled, and its times, product paths and
 * attributes are copied over.
 */
package nl.ixvodex.archive.util.metadata.product;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.ArchiveMetadataUtil;
import nl.ixvodex.fews.castor.archive.AttributeComplexType;
import nl.ixvodex.fews.castor.archive.ProductsMetaDataComplexType;
import nl.ixvodex.util.TimeZoneUtils;

public final class ProductMetaDataReader {

    private ProductMetaDataReader() {
	}

	public static ProductsMetaData readMetaData(File file) throws IOException {
		// A file that fails schema verification yields null rather than an exception, so callers
		// must check the result.
		if(!ArchiveMetadataUtil.verifySchema(file, "productsMetaData.xsd"))
			return null;

		ProductsMetaDataComplexType pmc = ArchiveCastorUtils.unmarshal(new BufferedReader(new FileReader(file)),
				file.getPath(), ProductsMetaDataComplexType.class);
		
		String areaId = pmc.getAreaId();
		String sourceId = pmc.getSourceId();
		long creationTime = ArchiveCastorUtils.getDateTime(pmc.getCreationTime(), TimeZoneUtils.GMT);
		
		ProductsMetaData metaData = new ProductsMetaData(file, creationTime, areaId, sourceId);
		
		// Product paths are stored relative to the metadata file's folder, so each one is resolved
		// against the parent directory, e.g. "a.png" beside /arch/x/metaData.xml becomes
		// /arch/x/a.png.
		for(int i=0; i<pmc.getProducts().getRelativeFilePathCount(); i++)
			metaData.addProduct(new File(file.getParentFile(), pmc.getProducts().getRelativeFilePath(i)));

		for (int i = 0; i < pmc.getAttributeCount(); i++) {
			AttributeComplexType ac = pmc.getAttribute(i);
			metaData.addAttribute(ac.getId(), ac.getName());
		}

		// When absent, the analysis time stays at the Long.MIN_VALUE "unset" marker.
		if(pmc.getAnalysisTime()!=null)
			metaData.setAnalysisTime(ArchiveCastorUtils.getDateTime(pmc.getAnalysisTime(), TimeZoneUtils.GMT));
		return metaData;
	}	
}
