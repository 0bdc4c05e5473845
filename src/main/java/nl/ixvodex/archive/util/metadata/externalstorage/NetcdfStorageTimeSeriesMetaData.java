/*
 * Carries the time-series identity that record constructors copy: location ids, parameter id,
 * ensemble id, ensemble member ids and module instance id. The first four are fixed in the
 * constructor. moduleInstanceId is set only through its setter, so it must be set before a record
 * is built from this object, or the record receives null.
 */
package nl.ixvodex.archive.util.metadata.externalstorage;

import java.util.Collections;
import java.util.List;

public class NetcdfStorageTimeSeriesMetaData {

    private List<String> locationId = null;
    private String parameterId = null;
    private String ensembleId = null;
    private String moduleInstanceId = null;
    private List<String> ensembleMemberId = null;

    public NetcdfStorageTimeSeriesMetaData(List<String> locationIdList,
                                           String parameterId,
                                           String ensembleId,
                                           List<String> ensembleMemberIdList){
        // Wrapping a null list throws NullPointerException, so both lists must be non-null.
        this.locationId = Collections.unmodifiableList(locationIdList);
        this.parameterId = parameterId;
        this.ensembleId = ensembleId;
        this.ensembleMemberId = Collections.unmodifiableList(ensembleMemberIdList);
    }

    /**
     * Has no check, so null is accepted.
     */
    public void setModuleInstanceId(String moduleInstanceId) {
        this.moduleInstanceId = moduleInstanceId;
    }

    public String getModuleInstanceId() {
        return moduleInstanceId;
    }

    public List<String> getLocationId() {
        // Wraps an already unmodifiable list, so the result is read-only.
        return Collections.unmodifiableList(locationId);
    }

    public String getParameterId() {
        return parameterId;
    }

    public String getEnsembleId() {
        return ensembleId;
    }

    public List<String> getEnsembleMemberId() {
        return Collections.unmodifiableList(ensembleMemberId);
    }
}
