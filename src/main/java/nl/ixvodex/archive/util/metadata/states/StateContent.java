/*
 * Describes a state file by its relative path, module instance id, creation time and ensemble id.
 * An instance has one of three forms: the NONE sentinel with everything unset, a path-only form,
 * or a full form with module instance id and time. createFromStateZipFilePath builds the full form
 * by splitting the file name into a module instance id followed by a date-time part, and falls
 * back to the path-only form with a warning when the name is too short or the date-time does not
 * parse. Equality uses path, module instance id and creation time, never the ensemble id.
 */
package nl.ixvodex.archive.util.metadata.states;

import java.util.Objects;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.None;
import nl.ixvodex.util.NoneConstructor;
import nl.ixvodex.util.ReferencesOtherNones;
import nl.ixvodex.util.TextUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StateContent implements None {

    private static final Logger log = LogManager.getLogger();
    public static final Clasz<StateContent> clasz = Clasz.get(StateContent.class);
    /**
     * Shared sentinel for absent content; isNone tests identity, so only this instance counts as
     * none.
     */
    public static final StateContent NONE = new StateContent();
    private final String relativeFilePath;
    private final String moduleInstanceId;
    private final long creationTime;
    private final String ensembleId;

    /**
     * Private so that the unchecked all-unset state is only built for NONE; the public
     * constructors reject a null path.
     */
    @NoneConstructor(ReferencesOtherNones.NO)
    private StateContent() {
        this.relativeFilePath = null;
        this.moduleInstanceId = null;
        this.creationTime = Long.MIN_VALUE;
        this.ensembleId = null;

    }

    public StateContent(String relativeFilePath, String moduleInstanceId, long creationTime, String ensembleId) {
        // The path and module instance id must be non-null and non-empty; ensembleId is not
        // checked and may be null.
        Arguments.require.notNullAndNot(String::isEmpty, relativeFilePath).notNullAndNot(String::isEmpty, moduleInstanceId).
                notEqualsMinMax(creationTime);
        this.relativeFilePath = relativeFilePath;
        this.moduleInstanceId = moduleInstanceId;
        this.creationTime = creationTime;
        this.ensembleId = ensembleId;
    }

    /**
     * Leaves the other fields at the same unset markers as NONE, which is what hasRelativePathOnly
     * checks for.
     */
    public StateContent(String relativeFilePath) {
        Arguments.require.notNullAndNot(String::isEmpty, relativeFilePath);
        this.relativeFilePath = relativeFilePath;
        this.moduleInstanceId = null;
        this.creationTime = Long.MIN_VALUE;
        this.ensembleId = null;
    }

    public boolean hasRelativePathOnly() {
        // False for NONE because its path is null, and false for the full form because its module
        // instance id is required there.
        return relativeFilePath != null && moduleInstanceId == null && creationTime == Long.MIN_VALUE;
    }

    public String getRelativeFilePath() {
        return relativeFilePath;
    }

    public String getModuleInstanceId() {
        return moduleInstanceId;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public String getEnsembleId() {
        return ensembleId;
    }

    /**
     * Example: with a 14-character date-time pattern, a 20-character name without extension splits
     * into a 6-character moduleInstanceId and a 14-character time string.
     */
    public static StateContent createFromStateZipFilePath(String stateContentPath) {
        String nameWithoutExtension = FileUtils.getNameWithoutExt(stateContentPath);
        int dateLength = ArchiveUtil.getDateTimePattern().length();
        // At least one character must remain for the module instance id, so with a 14-character
        // pattern a name of 14 characters or fewer falls back to path-only.
        if (nameWithoutExtension.length() < dateLength + 1) {
            // The file name is shorter than expected, so only the relative path is kept.
            log.warn("Cannot parse state start time and moduleInstanceId from the path " + stateContentPath + ".  Expected " +
                    "format is: <path>\\<moduleInstanceId><yyyyMMddHHmmss>.zip");
            return new StateContent(stateContentPath);
        }
        String moduleInstanceId = TextUtils.left(nameWithoutExtension, nameWithoutExtension.length() - dateLength);
        long creationTime = ArchiveUtil.parseDateTimeFromString(TextUtils.right(nameWithoutExtension, dateLength));
        // Long.MIN_VALUE is the parse-failure result tested here, so an unparseable tail also
        // yields path-only content.
        if (creationTime == Long.MIN_VALUE) {
            // The date time part cannot be parsed, so only the relative path is kept.
            log.warn("Cannot parse state start time and moduleInstanceId from the path " + stateContentPath + ".  Expected " +
                    "format is: <path>\\<moduleInstanceId><yyyyMMddHHmmss>.zip");
            return new StateContent(stateContentPath);
        }
        // The ensemble id is always "main" for content parsed from a path.
        return new StateContent(stateContentPath, moduleInstanceId, creationTime, "main");
    }

    public boolean isNone() {
        return this == NONE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() makes instances of different classes unequal even when their fields match.
        if (o == null || getClass() != o.getClass()) return false;
        StateContent content = (StateContent) o;
        return creationTime == content.creationTime && Objects.equals(relativeFilePath, content.relativeFilePath) &&
                Objects.equals(moduleInstanceId, content.moduleInstanceId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, keeping both consistent while ensembleId is left
        // out.
        return Objects.hash(relativeFilePath, moduleInstanceId, creationTime);
    }
}
