/*
 * Writes one product with ProductsWriter, reads the metadata back and checks its fields and
 * matching, then writes a second products data set for the same folder and checks that both
 * products end up in one file.
 */
package nl.ixvodex.archive.util.metadata.product;

import static nl.ixvodex.archive.util.metadata.TestData.HOUR;
import static nl.ixvodex.archive.util.metadata.TestData.T;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;

import nl.ixvodex.archive.config.ArchiveEventType.ArchiveDataType;
import nl.ixvodex.archive.util.metadata.TestData;
import nl.ixvodex.util.Period;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProductsWriterTest {

    @Test
    void writtenProductsReadBackAndMerge(@TempDir File dir) throws Exception {
        // One second of slack, because times in the file are whole seconds: the analysis time T +
        // 250 below reads back as T.
        long before = System.currentTimeMillis() - 1000;
        // The map gives one attribute; the byte stream becomes plot.png in dir.
        ProductsMetaData written = ProductsWriter.write(dir, Map.of("model", "m1"), "plot.png",
                new ByteArrayInputStream(new byte[]{1}), T + 250, "north", "src");
        long after = System.currentTimeMillis();

        File metaDataFile = new File(dir, "metaData.xml");
        ProductsMetaData read = (ProductsMetaData) TestData.read(metaDataFile);
        assertEquals("north", read.getAreaId());
        assertEquals("src", read.getSourceId());
        assertEquals(T, read.getAnalysisTime());
        assertEquals(written.getDataSetCreationTime(), read.getDataSetCreationTime());
        assertEquals(1, read.getAttributeCount());
        assertEquals(new File(dir, "plot.png"), read.getProduct(0));
        assertTrue(new File(dir, "plot.png").isFile());
        // Matching goes by the write time, not the analysis time: a period around the write
        // matches, one around T does not.
        assertTrue(read.isPartOf("north", new Period(before, after)));
        assertFalse(read.isPartOf("north", new Period(T - HOUR, T + HOUR)));
        assertTrue(read.containsDataSetOfEvent(TestData.eventType(ArchiveDataType.PRODUCTS)));

        // Built directly for the same metaData.xml, with one new product, so writing it must merge
        // with the file already there.
        ProductsMetaData second = new ProductsMetaData(metaDataFile, T, "north", "src");
        second.addProduct(new File(dir, "table.csv"));
        ProductsMetaDataWriterUtil.write(second);
        read = (ProductsMetaData) TestData.read(metaDataFile);
        // Two products after the merge, with the earlier plot.png now at index 1.
        assertEquals(2, read.getProductCount());
        assertEquals(new File(dir, "plot.png"), read.getProduct(1));
    }
}
