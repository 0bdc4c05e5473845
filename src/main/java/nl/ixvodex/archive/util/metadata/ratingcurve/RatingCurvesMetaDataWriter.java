/*
 * Writes rating-curves metadata back out as XML, one file per area. organiseAndWriteContent groups
 * the entries of a RatingCurvesMetaData by area id into one Castor metadata type per area, keeping
 * list order within each area. writeXml then marshals each group to metaData.xml in the directory
 * that areaDirs gives for that area. Checked failures during writing are rethrown wrapped in
 * RuntimeException.
 */
package nl.ixvodex.archive.util.metadata.ratingcurve;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import nl.ixvodex.fews.castor.archive.RatingCurvesMetaDataComplexType;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

public final class RatingCurvesMetaDataWriter {

    private RatingCurvesMetaDataWriter() {
    }

    private static void writeXml(RatingCurvesMetaDataComplexType archiveType, File xmlFile) {
        // try-with-resources closes the stream writer even when marshalling throws.
        try (AutoCloseableXMLStreamWriter autoCloseableStreamWriter = XmlUtils.createStreamWriter(FileUtils.newLineWriter(xmlFile, StandardCharsets.UTF_8))) {

            final Marshaller marshaller = new Marshaller(XmlUtils.asContentHandler(autoCloseableStreamWriter));
            // Validation is off, so Castor writes the object tree as it is and does not check it
            // first.
            marshaller.setValidation(false);
            // The root element name and schema location are set explicitly so the output matches
            // the ratingCurvesMetaData schema that the reader verifies against.
            marshaller.setRootElement("ratingCurvesMetaData");
            marshaller.setSchemaLocation("http://www.ixvodex.nl/fews/archive " +
                    "https://fewsdocs.deltares.nl/schemas//version1.0/archive-schemas/ratingCurvesMetaData.xsd");
            marshaller.marshal(archiveType);
        } catch (MarshalException | ValidationException | IOException | XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    public static void organiseAndWriteContent(RatingCurvesMetaData metaData, Map<String, File> areaDirs) {
        // A HashMap does not define iteration order, so the order in which area files are written
        // is not fixed.
        final Map<String, RatingCurvesMetaDataComplexType> archiveTypeByArea = new HashMap<>();

        int count = metaData.getRatingCurvesFilesCount();
        for(int i=0;i<count;i++) {
            final RatingCurves ratingCurves = metaData.getRatingCurves(i);

            final String areaId = ratingCurves.getAreaId();
            // The first entry for an area creates its group and later entries append to it.
            // Entries in areas A, B, A give group A with two curves in list order and group B with
            // one.
            if (archiveTypeByArea.get(areaId) != null) {
                archiveTypeByArea.get(areaId).addRatingCurves(ratingCurves.createComplexType());
            } else {
                final RatingCurvesMetaDataComplexType result = new RatingCurvesMetaDataComplexType();

                result.addRatingCurves(ratingCurves.createComplexType());

                archiveTypeByArea.put(areaId, result);
            }
        }
        for (Map.Entry<String, RatingCurvesMetaDataComplexType> entry : archiveTypeByArea.entrySet()) {
            // If areaDirs has no directory for an area, get returns null and new File(null, name)
            // resolves metaData.xml against the working directory.
            final File areaDir = areaDirs.get(entry.getKey());
            writeXml(entry.getValue(), new File(areaDir, "metaData.xml"));
        }
    }

}
