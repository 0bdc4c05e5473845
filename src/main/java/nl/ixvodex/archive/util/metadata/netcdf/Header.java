/*
 * Groups time series headers that share a parameter id, a set of domain parameter ids and an
 * ensemble id, and collects their distinct location ids and ensemble member ids. A caller tests a
 * group with isSuitable. On a match it merges another header with add; otherwise it starts a new
 * group with the five-argument constructor. createComplexType then writes the group as one archive
 * content header.
 */
package nl.ixvodex.archive.util.metadata.netcdf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import nl.ixvodex.fews.castor.archive.ContentHeaderComplexType;
import nl.ixvodex.util.TextUtils;

public class Header {
	private final Set<String> locationIds = new HashSet<>();
	private final String parameterId;
	private final String ensembleId;
	private final ArrayList<String> domainParameterIds;
	private final ArrayList<String> ensembleMembers = new ArrayList<>();

	public Header(String parameterId, String ensembleId, ArrayList<String> domainParameterIds) {
		this.parameterId = parameterId;
		this.ensembleId = ensembleId;
		this.domainParameterIds = domainParameterIds;
	}

	/**
	 * Counts each location, each ensemble member and each domain parameter, plus a fixed 2; for
	 * example 3 locations, no members and 1 domain parameter give 6.
	 */
	public int size() {
		return locationIds.size() + ensembleMembers.size() + domainParameterIds.size() + 2;
	}

	public void addLocation(String locationId) {
		locationIds.add(locationId);
	}

	public void addEnsembleMember(String ensembleMember) {
		ensembleMembers.add(ensembleMember);
	}

	public Header(String parameterId, String locationId, String ensembleId, String ensembleMemberId, ArrayList<String> domainParameterIds) {
		this.parameterId = parameterId;
		this.locationIds.add(locationId);
		this.ensembleId = ensembleId;
		if (ensembleMemberId != null)
			this.ensembleMembers.add(ensembleMemberId);
		this.domainParameterIds = domainParameterIds;
	}

	/**
	 * Domain parameter ids match when the counts are equal and every given id occurs in this
	 * group, so order is ignored: [x, y] matches [y, x]. Ensembles match when both are null, both
	 * are "main", or TextUtils.equals holds.
	 */
	public boolean isSuitable(String parameterId, ArrayList<String> domainParameterIds, String ensembleId) {
		if (!TextUtils.equals(parameterId, this.parameterId))
			return false;
		if (domainParameterIds.size() != this.domainParameterIds.size())
			return false;
		for (int i = 0; i < domainParameterIds.size(); i++) {
			if (!this.domainParameterIds.contains(domainParameterIds.get(i)))
				return false;
		}
		return (ensembleId == null && this.ensembleId == null) || (Objects.equals(ensembleId, "main") && "main".equals(this.ensembleId)) || TextUtils.equals(ensembleId, this.ensembleId);
	}

	public int getDomainParameterCount() {
		return domainParameterIds.size();
	}

	/**
	 * Returns the live set, so changes made by the caller alter this group.
	 */
	public Set<String> getLocationIds() {
		return locationIds;
	}

	/**
	 * A member id is recorded only for a non-null ensemble other than "main", and only once; the
	 * set removes duplicate locations.
	 */
	public void add(String locationId, String ensembleId, String ensembleMemberId) {
		if (ensembleId != null && !ensembleId.equals("main") && !ensembleMembers.contains(ensembleMemberId))
			ensembleMembers.add(ensembleMemberId);
		locationIds.add(locationId);
	}

	public String getParameterId() {
		return parameterId;
	}

	public ContentHeaderComplexType createComplexType() {
		final ContentHeaderComplexType complexType = new ContentHeaderComplexType();
		complexType.setLocationId(locationIds.toArray(new String[locationIds.size()]));
		complexType.setParameterId(parameterId);
		for (int i = 0; i < domainParameterIds.size(); i++)
			complexType.addDomainParameterId(domainParameterIds.get(i));
		// Ensemble id and member ids are written only when the group has an ensemble; location
		// order follows HashSet iteration and is not fixed.
		if (ensembleId != null) {
			complexType.setEnsembleId(ensembleId);
			complexType.setEnsembleMemberId(ensembleMembers.toArray(new String[ensembleMembers.size()]));
		}
		return complexType;
	}
}
