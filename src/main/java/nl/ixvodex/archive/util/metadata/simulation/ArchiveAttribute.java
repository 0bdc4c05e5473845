package nl.ixvodex.archive.util.metadata.simulation;

import nl.ixvodex.fews.castor.archive.AttributeComplexType;

/**
 * An attribute (id and name) of a data set, written as an attribute element.
 */
public class ArchiveAttribute {

    private final String id;
    private final String name;

    public ArchiveAttribute(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public AttributeComplexType getComplextype() {
        AttributeComplexType complexType = new AttributeComplexType();
        complexType.setId(id);
        complexType.setName(name);
        return complexType;
    }
}
