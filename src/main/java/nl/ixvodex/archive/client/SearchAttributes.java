package nl.ixvodex.archive.client;

import java.util.Set;

import nl.ixvodex.archive.util.metadata.attribute.NestedAttributeRecord;

/**
 * A group of key/value pairs searched for in the nested field attributes of the index records.
 */
public final class SearchAttributes {

    private final Set<NestedAttributeRecord> searchAttributeSet;

    public SearchAttributes(Set<NestedAttributeRecord> searchAttributeSet) {
        this.searchAttributeSet = searchAttributeSet;
    }

    public Set<NestedAttributeRecord> getSearchAttributeSet() {
        return searchAttributeSet;
    }
}
