/*
 * Represents one archived set of messages: its relative url, area, creation time, covered period
 * and message type. MessagesMetaData collects several of these and tests them against area and
 * period queries. It also converts each one to a MessagesComplexType when writing, and
 * MessagesMetaDataReader builds them from a parsed file.
 */
package nl.ixvodex.archive.util.metadata.messages;

import java.util.Calendar;
import java.util.GregorianCalendar;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.fews.castor.archive.DateTimeComplexType;
import nl.ixvodex.fews.castor.archive.MessagesComplexType;
import nl.ixvodex.fews.castor.archive.types.ArchiveMessagesType;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;

public class ArchivedMessages {

  private final String url;
  private final String areaId;
  private final long creationTime;
  private final Period period;

  /**
   * Joins the message type and the url as "<type> - <url>".
   */
  public String getTitle() {
    return messagesType + " - " + url;
  }

  private final ArchiveMessagesType messagesType;

  public ArchivedMessages(String url, String areaId, long creationTime, long startTime, long endTime, ArchiveMessagesType messagesType) {
    this.url = url;
    this.areaId = areaId;
    this.creationTime = creationTime;
    this.period = new Period(startTime, endTime);
    this.messagesType = messagesType;
  }

  public Period getPeriod() {
    return period;
  }

  /**
   * Checks the area first, and a mismatch there returns false without looking at the period.
   */
  public boolean isPartOf(String areaId, Period period) {

    // check areaId
    if (!TextUtils.equals(this.areaId, areaId)) {
      return false;
    }

    // check period
    return this.period.isAnyTimeCommon(period);
  }

  /**
   * The date passed to the constructor is only a placeholder, because every use sets the instant
   * with setTimeInMillis; the GMT zone makes the Castor date and time parts come out in GMT.
   */
  private static Calendar getCalendar() {
    Calendar calendar = new GregorianCalendar(0, 0, 0);
    calendar.setTimeZone(TimeZoneUtils.GMT);
    return calendar;
  }

  public long getCreationTime() {
    return creationTime;
  }

  public String getUrl() {
    return url;
  }

  public String getAreaId() {
    return areaId;
  }

  public long getStartTime() {
    return period.getStartTime();
  }

  public long getEndTime() {
    return period.getEndTime();
  }

  public ArchiveMessagesType getMessagesType() {
    return messagesType;
  }

  public MessagesComplexType createComplexType() {
    MessagesComplexType messages = new MessagesComplexType();

    messages.setAreaId(areaId);

    // creationTime
    Calendar cal = getCalendar();
    // One calendar is reused for all three times; each setTimeInMillis replaces the previous
    // instant, so each value must be read from the calendar before the next value is set.
    DateTimeComplexType castorDate_ = new DateTimeComplexType();
    // Each time passes through DateUtils.roundTimeToWholeSeconds before it is split into a date
    // part and a time part.
    cal.setTimeInMillis(DateUtils.roundTimeToWholeSeconds(creationTime));
    castorDate_.setDate(ArchiveCastorUtils.getCastorDate(cal));
    castorDate_.setTime(ArchiveCastorUtils.getCastorTime(cal));
    messages.setCreationTime(castorDate_);

    // startTime
    cal.setTimeInMillis(DateUtils.roundTimeToWholeSeconds(period.getStartTime()));
    DateTimeComplexType castorDate;
    castorDate = new DateTimeComplexType();
    castorDate.setDate(ArchiveCastorUtils.getCastorDate(cal));
    castorDate.setTime(ArchiveCastorUtils.getCastorTime(cal));
    messages.setStartTime(castorDate);

    // endTime
    cal.setTimeInMillis(DateUtils.roundTimeToWholeSeconds(period.getEndTime()));
    castorDate = new DateTimeComplexType();
    castorDate.setDate(ArchiveCastorUtils.getCastorDate(cal));
    castorDate.setTime(ArchiveCastorUtils.getCastorTime(cal));
    messages.setEndTime(castorDate);

    // The url is written as the relative file path, which the reader reads back as the url.
    messages.setRelativeFilePath(url);
    messages.setType(messagesType);

    return messages;
  }
}
