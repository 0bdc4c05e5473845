/*
 * Holds one rating-curves file entry: its relative url, its area id and its creation time in
 * milliseconds. isPartOf matches an entry against an area and a period, and createComplexType
 * turns the entry into the Castor XML type, writing the creation time as a date and a time read in
 * GMT. The reported period has zero length and sits at the creation time.
 */
package nl.ixvodex.archive.util.metadata.ratingcurve;

import java.util.Calendar;
import java.util.GregorianCalendar;

import nl.ixvodex.archive.harvest.util.OpenArchiveMetaDataWrapper;
import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.fews.castor.archive.DateTimeComplexType;
import nl.ixvodex.fews.castor.archive.RatingCurvesComplexType;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;

public class RatingCurves {

    private final String url;
    private final String areaId;
    private final long creationTime;

    public String getTitle() {
        return OpenArchiveMetaDataWrapper.MetaDataType.ratingcurves + " - " + url;
    }

    public Period getPeriod() {
        // Start and end are both creationTime, so the period covers a single instant.
        return new Period(creationTime, creationTime);
    }

    private static Calendar getCalendar() {
        // The year-0 date is never used: createComplexType overwrites it with setTimeInMillis. The
        // zone is set to GMT so that the date and time fields are read in GMT.
        final Calendar calendar = new GregorianCalendar(0, 0, 0);
        calendar.setTimeZone(TimeZoneUtils.GMT);
        return calendar;
    }

    public boolean isPartOf(String areaId, Period period) {
        // Both tests must pass: an entry in the right area whose creation time falls outside the
        // period returns false.
        return TextUtils.equals(this.areaId, areaId)
                && period.contains(creationTime);
    }

    public RatingCurves(String url, String areaId, long creationTime) {
        this.url = url;
        this.areaId = areaId;
        this.creationTime = creationTime;
    }

    public String getUrl() {
        return url;
    }

    public String getAreaId() {
        return areaId;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public RatingCurvesComplexType createComplexType() {
        final RatingCurvesComplexType result = new RatingCurvesComplexType();
        result.setAreaId(areaId);
        result.setRelativeFilePath(url);

        // A new calendar is made on each call, so calls share no mutable calendar, and the date
        // and the time below come from the same instant.
        final Calendar calendar = getCalendar();
        final DateTimeComplexType dateTime = new DateTimeComplexType();
        calendar.setTimeInMillis(DateUtils.roundTimeToWholeSeconds(creationTime));
        dateTime.setDate(ArchiveCastorUtils.getCastorDate(calendar));
        dateTime.setTime(ArchiveCastorUtils.getCastorTime(calendar));
        result.setCreationTime(dateTime);

        return result;
    }

}
