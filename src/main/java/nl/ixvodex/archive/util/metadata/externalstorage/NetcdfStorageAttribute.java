/*
 * Key/value attribute tagged with an int type and an optional parameter id, compared and hashed by
 * all four fields. The enum constructor stores the TYPE ordinal, so 0, 1 and 2 stand for
 * CONFIGURED, GLOBAL and PARAMETER, and it allows a parameterId only with PARAMETER; the int
 * constructor has no such check.
 */
package nl.ixvodex.archive.util.metadata.externalstorage;

import java.util.Objects;

import nl.ixvodex.util.Arguments;

public class NetcdfStorageAttribute {
    public enum TYPE {
        CONFIGURED,
        GLOBAL,
        PARAMETER //used to differentiate between attributes and variable attributes
    }

    /**
     * Defaults are kept by the no-arg constructor; type -1 matches no TYPE ordinal.
     */
    private String key = null;
    private String value = null;
    private int type = -1;
    private String parameterId = null;

    public NetcdfStorageAttribute() {
    }

    /**
     * Builds a new attribute from String.intern() copies so equal keys and values share one
     * instance; it also replaces this object's parameterId with its interned copy. Requires key
     * and value to be set.
     */
    public NetcdfStorageAttribute intern() {

        parameterId = parameterId != null ? parameterId.intern() : null;

        return new NetcdfStorageAttribute(key.intern(), value.intern(), type, parameterId);
    }

    public NetcdfStorageAttribute(String key, String value, int type, String parameterId) {

        Arguments.require.notNull(key).notNull(value).notNull(type);

        this.key = key;
        this.value = value;
        this.type = type;
        this.parameterId = parameterId;
    }

    public NetcdfStorageAttribute(String key, String value, TYPE type, String parameterId) {

        // The last condition ties parameterId to type: (k, v, PARAMETER, "p") and (k, v, GLOBAL,
        // null) satisfy it, (k, v, GLOBAL, "p") does not.
        Arguments.require.notNull(key).notNull(value).notNull(type).isTrue(type == TYPE.PARAMETER || parameterId == null);

        this.key = key;
        this.value = value;
        // Stores the ordinal, so reordering the TYPE constants changes the stored values.
        this.type = type.ordinal();
        this.parameterId = parameterId;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        NetcdfStorageAttribute attribute = (NetcdfStorageAttribute)o;
        // parameterId may be null and is compared with Objects.equals; hashCode below hashes the
        // same four fields so equal attributes hash alike.
        return type == attribute.type && key.equals(attribute.key) && value.equals(attribute.value) && Objects.equals(parameterId, attribute.parameterId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, type, parameterId);
    }

    public String getParameterId() {
        return parameterId;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
