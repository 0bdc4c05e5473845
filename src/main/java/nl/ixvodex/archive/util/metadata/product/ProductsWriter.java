/*
 * Stores one product in an archive folder. It creates the folder, writes a metaData.xml describing
 * that single file with the given attributes and analysis time, and then writes the data to the
 * file.
 */
package nl.ixvodex.archive.util.metadata.product;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import nl.ixvodex.util.FileUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ProductsWriter {
	private static final Logger log = LogManager.getLogger();
	
	private ProductsWriter(){}
	
	public static ProductsMetaData write(File destinationFolder, Map<String, String> attributeList, String fileName,
			InputStream data, long analysisTime, String areaId, String sourceId) throws IOException {
		// A folder that cannot be created is logged and reported as null, not as an exception.
		if (!destinationFolder.exists() && !destinationFolder.mkdirs()) {
			log.error(String.format("It was not possible to create %s folder", destinationFolder));
			return null;
		}
		
		ProductsMetaData metaData = new ProductsMetaData(new File(destinationFolder, "metaData.xml"), System.currentTimeMillis(), areaId, sourceId);
		attributeList.forEach(metaData::addAttribute);
		
		File outputFile = new File(destinationFolder, fileName);
		metaData.addProduct(outputFile);
		metaData.setAnalysisTime(analysisTime);
		// Written directly rather than through ProductsMetaDataWriterUtil, so an existing
		// metaData.xml in the folder is replaced, not merged; the metadata is written before the
		// data bytes.
		ProductMetaDataWriter.write(metaData);
			
		FileUtils.writeBytes(outputFile, data);
		log.info(String.format("Exported file %s to the archive", outputFile.getAbsolutePath()));
		
		return metaData;
	}
}
