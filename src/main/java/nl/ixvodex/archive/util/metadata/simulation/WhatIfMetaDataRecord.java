/*
 * Holds the metadata of one what-if scenario: its id, name, template id, input file path, creator
 * and the ids of related scenarios. A record is normally made through the nested builder, which
 * fixes id and name in its constructor and takes the other values through chained setters before
 * build() hands the builder to the record constructor. The record has only getters, so its values
 * are set once at construction.
 */
package nl.ixvodex.archive.util.metadata.simulation;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ObjectUtils;

public class WhatIfMetaDataRecord {

    /**
     * Id of the simulation set
     */
    private String id = null;

    /**
     * Id of the template of the what-if scenario
     */
    private String templateId = null;

    /**
     * Relative path of the input file of the what-if scenario
     */
    private String relativeFilePath = null;

    /**
     * Name of the what-if scenario
     */
    private String name = null;

    /**
     * Creator of the what-if scenario
     */
    private String userId = null;

    /**
     * Ids of the what-if scenarios related to this what-if scenario
     */
    private String[] whaIfIds;

    /**
     * Leaves every field null, whaIfIds included since that field has no initializer, and with no
     * setters such an instance stays empty.
     */
    public WhatIfMetaDataRecord() {
    }

    /**
     * Copies each builder field one to one; whaIfIds passes through ObjectUtils.unsafe here as it
     * does in the builder setter.
     */
    public WhatIfMetaDataRecord(WhatIfMetaDataRecordBuilder whatIfMetaDataRecordBuilder) {
        this.id = whatIfMetaDataRecordBuilder.id;
        this.name = whatIfMetaDataRecordBuilder.name;
        this.relativeFilePath = whatIfMetaDataRecordBuilder.relativeFilePath;
        this.userId = whatIfMetaDataRecordBuilder.userId;
        this.whaIfIds = ObjectUtils.unsafe(whatIfMetaDataRecordBuilder.whaIfIds);
        this.templateId = whatIfMetaDataRecordBuilder.templateId;
    }

    /**
     * Each setter returns this, so calls chain, for example new WhatIfMetaDataRecordBuilder(id,
     * name).setUserId(user).setTemplateId(template).build(); unset optional fields keep their
     * defaults.
     */
    public static class WhatIfMetaDataRecordBuilder {
        private final String id;
        private final String name;

        private String templateId = null;
        private String relativeFilePath = null;
        private String userId = null;
        private String[] whaIfIds = Clasz.strings.emptyArray();


        public WhatIfMetaDataRecordBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }


        public WhatIfMetaDataRecordBuilder setRelativeFilePath(String relativeFilePath) {
            this.relativeFilePath = relativeFilePath;
            return this;
        }

        public WhatIfMetaDataRecordBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public WhatIfMetaDataRecordBuilder setTemplateId(String templateId) {
            this.templateId = templateId;
            return this;
        }

        public WhatIfMetaDataRecordBuilder setWhatIfIds(String[] whatIfIds) {
            this.whaIfIds = ObjectUtils.unsafe(whatIfIds);
            return this;
        }

        /**
         * Every call creates a new record from the builder's current values, so later setter calls
         * do not change records already built.
         */
        public WhatIfMetaDataRecord build() {
            return new WhatIfMetaDataRecord(this);
        }


    }


    public String getId() {
        return id;
    }

    public String getRelativeFilePath() {
        return relativeFilePath;
    }

    public String getName() {
        return name;
    }


    public String getUserId() {
        return userId;
    }

    /**
     * Returns the stored field itself; no copy is made in this getter.
     */
    public String[] getWhaIfIds() {
        return whaIfIds;
    }

    public String getTemplateId() {
        return templateId;
    }


}
