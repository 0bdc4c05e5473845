/*
 * Writes products metadata while keeping products already listed in an existing file at the same
 * location. The old file is read, its products are added to the new metadata, and the result is
 * written.
 */
package nl.ixvodex.archive.util.metadata.product;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.util.Arguments;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ProductsMetaDataWriterUtil {
	private static final Logger log = LogManager.getLogger();
	
	private ProductsMetaDataWriterUtil(){}
	
	/**
	 * Write product metadata file.
	 * When a metadata file already exists at the same location, its products are merged into the given metadata.
	 * 
	 * @param metaData
	 * @throws IOException
	 */
	public static void write(ProductsMetaData metaData) throws IOException {
		Arguments.require.notNull(metaData);
				
		File metaDataFile = metaData.getMetaDataFile();
		if(metaDataFile.exists())
			try {
				// The reader returns null on schema failure, so the merge does nothing and the
				// file is overwritten with only the new metadata.
				ProductsMetaData previous = ProductMetaDataReader.readMetaData(metaDataFile);
				mergeProductsMetadata(previous, metaData);
			}
			catch(IOException e) {
				log.error("Metadata file {} already exists, but cannot be read.", metaDataFile);
				log.error(e);
			}
		
		ProductMetaDataWriter.write(metaData);
	}
	
	private static void mergeProductsMetadata(ProductsMetaData existing, ProductsMetaData metaData) {
		if(existing==null) return;
		if(metaData==null)
			metaData = new ProductsMetaData(existing.getMetaDataFile(), System.currentTimeMillis(), existing.getAreaId(), existing.getSourceId());
		
		// Existing products go after the new ones, and addProduct skips any already present; the
		// old file's attributes, times and ids are not carried over.
		for(int i=0; i<existing.getProductCount(); i++) {
			File product = existing.getProduct(i);
			metaData.addProduct(product);
		}
	}
}
