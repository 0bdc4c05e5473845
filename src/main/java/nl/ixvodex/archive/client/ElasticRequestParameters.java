/*
 * Holds the settings for one search request, built through the nested builder: an optional index,
 * the page size, a sort field, the required and excluded field lists, and a cap on the total
 * number of records. Arrays are cloned on the way in and on the way out, so callers cannot change
 * the stored copies.
 */
package nl.ixvodex.archive.client;

public final class ElasticRequestParameters {
    private final String index;
    private final int querySize;
    private final String sortField;
    private final String[] requiredFields;
    private final String[] excludedFields;
    private final int maxResultSize;

    private ElasticRequestParameters(ElasticRequestParametersBuilder builder) {
        this.index = builder.index;
        this.querySize = builder.querySize;
        this.sortField = builder.sortField;
        this.requiredFields = builder.requiredFields;
        this.excludedFields = builder.excludedFields;
        this.maxResultSize = builder.maxResultSize;
    }

    /**
     * The constructor fixes the index and query size; the other settings are optional and are
     * chained through setters that return the builder.
     */
    public static class ElasticRequestParametersBuilder {

        private final String index;
        private final int querySize;
        private String sortField = null;
        private String[] requiredFields = null;
        private String[] excludedFields = null;
        /**
         * Integer.MAX_VALUE leaves the total number of results in the scroll loop effectively
         * unlimited.
         */
        private int maxResultSize = Integer.MAX_VALUE;

        /**
         * Leaves the index null, so the search URL then has no index segment.
         */
        public ElasticRequestParametersBuilder(int querySize) {
            this.querySize = querySize;
            this.index = null;
        }

        public ElasticRequestParametersBuilder(String index, int querySize) {
            this.index = index;
            this.querySize = querySize;
        }

        public final ElasticRequestParametersBuilder setMaxResultSize(int maxResultSize) {
            this.maxResultSize = maxResultSize;
            return this;
        }

        public final ElasticRequestParametersBuilder setSortField(String sortField) {
            this.sortField = sortField;
            return this;
        }

        /**
         * The argument must not be null, because it is cloned directly; the copy keeps later
         * changes to the caller's array out.
         */
        public final ElasticRequestParametersBuilder setRequiredField(String[] requiredField) {
            this.requiredFields = requiredField.clone();
            return this;
        }

        public final ElasticRequestParametersBuilder setExcludedFields(String[] excludedFields) {
            this.excludedFields = excludedFields.clone();
            return this;
        }

        public final ElasticRequestParameters build() {
            return new ElasticRequestParameters(this);
        }
    }

    public String getIndex() {
        return index;
    }

    public int getQuerySize() {
        return querySize;
    }

    public String getSortField() {
        return sortField;
    }

    /**
     * Returns null when the fields are unset, otherwise a fresh copy on each call.
     */
    public String[] getRequiredFields() {
        if (requiredFields == null) {
            return null;
        }
        return requiredFields.clone();
    }

    public String[] getExcludedFields() {
        if (excludedFields == null) {
            return null;
        }
        return excludedFields.clone();
    }

    public int getMaxResultSize() {
        return this.maxResultSize;
    }
}
