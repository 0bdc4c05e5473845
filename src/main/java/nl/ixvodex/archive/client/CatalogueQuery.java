/*
 * Collects search conditions through its add and set methods and later writes them, through a
 * Jackson generator, as the body of an OpenSearch bool query. Each add call appends to its own
 * list and each set call replaces a single slot, so conditions build up until
 * createOpenSearchQuery walks every list in a fixed order. It writes one clause per entry into a
 * shared filter array, so every clause must match. The private static writers produce the leaf
 * JSON shapes (term, inclusive range, nested, should groups) and the composite writers reuse them.
 * Nothing is reset after writing, so the same instance can be written again with the same result.
 */
package nl.ixvodex.archive.client;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nl.ixvodex.util.Period;

public final class CatalogueQuery {

    /**
     * A nested query that combines term filters and one range under the same nested path; each
     * field is written with the path and a dot in front of it.
     */
    record NestedRangeTermQuery(List<TermQuery> termQuery, RangeQuery rangeQuery, String path) {}

    record TermQuery(String field, String searchValue) {}

    /**
     * Both bounds are inclusive, as written by writeRange and writeRangeQueries.
     */
    private record RangeQuery(String field, long start, long end) {}

    /**
     * Matches documents whose interval, from startField to endField, overlaps the period; see
     * writePeriodFilter.
     */
    private record PeriodQuery(Period period, String startField, String endField) {}

    /**
     * Matches when the field equals at least one of the values.
     */
    private record TermShouldQuery(String field, Set<String> values) {}

    /**
     * A group of terms that must all match together; it is used as one alternative inside a
     * ShouldMultipleTermQuery.
     */
    record MultipleTermQuery(List<TermQuery> termQueries) {}

    /**
     * Matches when at least one of its term groups matches completely.
     */
    record ShouldMultipleTermQuery(List<MultipleTermQuery> multipleTermQueries) {}

    /**
     * An open-ended range: the field must be at least value, and Long.MAX_VALUE is used as the
     * upper bound.
     */
    private record FromQuery(String field, long value) {}

    /**
     * Term filters that must all hold for the same nested object under path.
     */
    record NestedTermQuery(String path, List<TermQuery> nestedQuerySearch) {}

    /**
     * When andQuery is true, all nested queries must match; otherwise at least one must.
     */
    record NestedMultipleSearchAttributes(
            boolean andQuery, List<NestedTermQuery> openSearchSearchAttributes) {}

    /**
     * Field names that each get an exists filter; these are written first in the filter array.
     */
    private ArrayList<String> requiredFieldsQuery = new ArrayList<>();

    private final ArrayList<NestedMultipleSearchAttributes> nestedMultipleSearchAttributesList =
            new ArrayList<>();

    private final ArrayList<NestedTermQuery> nestedQueries = new ArrayList<>();

    private final ArrayList<FromQuery> fromQueries = new ArrayList<>();

    private final List<TermShouldQuery> termShouldQueries = new ArrayList<>();

    private final List<ShouldMultipleTermQuery> shouldMultipleTermQueries = new ArrayList<>();

    private final List<RangeQuery> rangeQueries = new ArrayList<>();

    private final ArrayList<TermQuery> termFilters = new ArrayList<>();

    /**
     * Only one period filter is kept, so a later setPeriodFilter call replaces the earlier one.
     */
    private PeriodQuery periodFilter = null;

    /**
     * Also a single slot; while it is null, no nested range-and-term clause is written.
     */
    private NestedRangeTermQuery nestedRangeTermQuery;

    public CatalogueQuery() {}

    /**
     * Builds an inclusive range from the period's start and end times and replaces any earlier
     * nested range-and-term query. The range field and every term field are given relative to
     * path; the path prefix is added only when the query is written.
     */
    public void setNestedPeriodTermQuery(
            List<TermQuery> termQueries, Period period, String field, String path) {
        RangeQuery rangeQuery = new RangeQuery(field, period.getStartTime(), period.getEndTime());
        this.nestedRangeTermQuery = new NestedRangeTermQuery(termQueries, rangeQuery, path);
    }

    void addNestedSearchAttribute(NestedMultipleSearchAttributes nestedMultipleSearchAttributes) {
        this.nestedMultipleSearchAttributesList.add(nestedMultipleSearchAttributes);
    }

    public void addFromQuery(String field, long value) {
        this.fromQueries.add(new FromQuery(field, value));
    }

    public void addTermShouldQuery(String field, Set<String> values) {
        // A null or empty set is dropped instead of stored, so no should clause without
        // alternatives is written.
        if (values == null || values.isEmpty()) return;
        this.termShouldQueries.add(new TermShouldQuery(field, values));
    }

    public void addMustExistsQuery(String field) {
        this.requiredFieldsQuery.add(field);
    }

    void addShouldMustMultipleTermQuery(ShouldMultipleTermQuery shouldMultipleTermQuery) {
        this.shouldMultipleTermQueries.add(shouldMultipleTermQuery);
    }

    public void setPeriodFilter(Period period, String startField, String endField) {
        this.periodFilter = new PeriodQuery(period, startField, endField);
    }

    void addRangeQuery(String field, long from, long to) {
        RangeQuery rangeQuery = new RangeQuery(field, from, to);
        this.rangeQueries.add(rangeQuery);
    }

    public void addTermFilter(String field, String searchValue) {
        // Null values are skipped here as well as in writeTermFilter, so a null never takes a list
        // slot.
        if (searchValue == null) return;
        this.termFilters.add(new TermQuery(field, searchValue));
    }

    void addNestedQuery(NestedTermQuery query) {
        nestedQueries.add(query);
    }

    /**
     * Writes a "bool" field into an object the caller has already opened, then closes both the
     * bool object and that enclosing object, so the caller must not close it. With no conditions
     * the result is an empty bool object. Otherwise every clause goes into one filter array in the
     * order below, so the output order follows the kind of condition, not the order of the add
     * calls.
     */
    void createOpenSearchQuery(JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeObjectFieldStart("bool");
        if (hasFilters()) {
            jsonGenerator.writeArrayFieldStart("filter");
            addRequiredFields(jsonGenerator);

            // Same shape as writeNestedQuery, with an extra range inside the nested filter.
            // Example: path "items" with term field "code" and range field "date" is written as
            // "items.code" and "items.date".
            if (nestedRangeTermQuery != null) {
                jsonGenerator.writeStartObject();
                jsonGenerator.writeObjectFieldStart("nested");
                jsonGenerator.writeObjectFieldStart("query");
                jsonGenerator.writeObjectFieldStart("bool");
                jsonGenerator.writeArrayFieldStart("filter");
                for (TermQuery termQuery : nestedRangeTermQuery.termQuery) {
                    writeTermFilter(
                            jsonGenerator,
                            nestedRangeTermQuery.path + "." + termQuery.field,
                            termQuery.searchValue);
                }
                writeRange(
                        jsonGenerator,
                        nestedRangeTermQuery.rangeQuery.start,
                        nestedRangeTermQuery.rangeQuery.end,
                        nestedRangeTermQuery.path + "." + nestedRangeTermQuery.rangeQuery.field);
                // Closes, in turn, the inner filter array, the inner bool and the nested query
                // object; path and score_mode belong to the nested object itself.
                jsonGenerator.writeEndArray();
                jsonGenerator.writeEndObject();
                jsonGenerator.writeEndObject();
                jsonGenerator.writeStringField("path", nestedRangeTermQuery.path);
                jsonGenerator.writeStringField("score_mode", "avg");
                // Closes the nested object and then the array element that holds it.
                jsonGenerator.writeEndObject();
                jsonGenerator.writeEndObject();
            }

            for (NestedMultipleSearchAttributes nestedAttributes : nestedMultipleSearchAttributesList) {
                writeNestedMultipleSearchAttributes(jsonGenerator, nestedAttributes);
            }

            // Each from-query becomes an inclusive range from its value up to Long.MAX_VALUE.
            for (FromQuery fromQuery : fromQueries)
                writeRange(jsonGenerator, fromQuery.value, Long.MAX_VALUE, fromQuery.field);

            for (ShouldMultipleTermQuery multipleTermQuery : shouldMultipleTermQueries) {
                writeShouldMultipleTermQuery(jsonGenerator, multipleTermQuery);
            }

            for (TermShouldQuery termShouldQuery : termShouldQueries) {
                writeTermShouldQuery(jsonGenerator, termShouldQuery);
            }

            if (this.periodFilter != null) {
                writePeriodFilter(jsonGenerator, this.periodFilter);
            }

            if (!this.rangeQueries.isEmpty()) {
                writeRangeQueries(jsonGenerator);
            }

            for (TermQuery termFilter : termFilters) {
                writeTermFilter(jsonGenerator, termFilter.field, termFilter.searchValue);
            }

            for (NestedTermQuery query : nestedQueries) {
                writeNestedQuery(jsonGenerator, query);
            }
            jsonGenerator.writeEndArray();
        }
        jsonGenerator.writeEndObject();
        jsonGenerator.writeEndObject();
    }

    /**
     * Writes the exists clauses in list order; a field added twice through addMustExistsQuery gets
     * two identical clauses.
     */
    private void addRequiredFields(JsonGenerator jsonGenerator) throws IOException {
        // one exists filter per field: every field must exist
        for (int i = 0; i < requiredFieldsQuery.size(); i++) {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeObjectFieldStart("exists");
            jsonGenerator.writeStringField("field", requiredFieldsQuery.get(i));
            jsonGenerator.writeEndObject();
            jsonGenerator.writeEndObject();
        }
    }

    /**
     * Writes each stored range with both bounds inclusive, in the same JSON shape as writeRange.
     */
    private void writeRangeQueries(JsonGenerator jsonGenerator) throws IOException {
        for (RangeQuery rangeQuery : rangeQueries) {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeObjectFieldStart("range");
            jsonGenerator.writeObjectFieldStart(rangeQuery.field);
            jsonGenerator.writeNumberField("from", rangeQuery.start);
            jsonGenerator.writeNumberField("to", rangeQuery.end);
            jsonGenerator.writeBooleanField("include_lower", true);
            jsonGenerator.writeBooleanField("include_upper", true);
            jsonGenerator.writeEndObject();
            jsonGenerator.writeEndObject();
            jsonGenerator.writeEndObject();
        }
    }

    /**
     * Overlap test: the record's start must be at most the period end, and its end at least the
     * period start. Example: period 10 to 20 matches a record from 5 to 12 (5 ≤ 20 and 12 ≥ 10)
     * but not one from 21 to 30, because 21 > 20.
     */
    private void writePeriodFilter(JsonGenerator jsonGenerator, PeriodQuery periodQuery)
            throws IOException {
        Period period = periodQuery.period;
        writeRange(jsonGenerator, Long.MIN_VALUE, period.getEndTime(), periodQuery.startField);
        writeRange(jsonGenerator, period.getStartTime(), Long.MAX_VALUE, periodQuery.endField);
    }

    /**
     * Each value becomes a term clause in a should array, so one match is enough; writeTermFilter
     * skips null values.
     */
    private static void writeTermShouldQuery(JsonGenerator jsonGenerator, TermShouldQuery query)
            throws IOException {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeObjectFieldStart("bool");
        jsonGenerator.writeArrayFieldStart("should");
        for (String value : query.values) writeTermFilter(jsonGenerator, query.field, value);
        jsonGenerator.writeEndArray();
        jsonGenerator.writeEndObject();
        jsonGenerator.writeEndObject();
    }

    /**
     * Wraps the groups in a should array. Each group is its own bool filter, so a document matches
     * when all terms of any one group match.
     */
    private static void writeShouldMultipleTermQuery(
            JsonGenerator jsonGenerator, ShouldMultipleTermQuery query) throws IOException {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeObjectFieldStart("bool");
        jsonGenerator.writeArrayFieldStart("should");
        writeMultipleTermQuery(jsonGenerator, query.multipleTermQueries);
        jsonGenerator.writeEndArray();
        jsonGenerator.writeEndObject();
        jsonGenerator.writeEndObject();
    }

    /**
     * The array name depends on andQuery: "must" needs every nested query to match, while "should"
     * needs at least one.
     */
    private static void writeNestedMultipleSearchAttributes(
            JsonGenerator jsonGenerator, NestedMultipleSearchAttributes nestedAttributes)
            throws IOException {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeObjectFieldStart("bool");
        jsonGenerator.writeArrayFieldStart(nestedAttributes.andQuery() ? "must" : "should");
        for (NestedTermQuery nestedTermQuery : nestedAttributes.openSearchSearchAttributes())
            writeNestedQuery(jsonGenerator, nestedTermQuery);
        jsonGenerator.writeEndArray();
        jsonGenerator.writeEndObject();
        jsonGenerator.writeEndObject();
    }

    /**
     * Each group becomes its own bool object, with a filter array that holds its terms.
     */
    private static void writeMultipleTermQuery(
            JsonGenerator jsonGenerator, List<MultipleTermQuery> multipleTermQueries)
            throws IOException {
        for (MultipleTermQuery multipleQuery : multipleTermQueries) {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeObjectFieldStart("bool");
            jsonGenerator.writeArrayFieldStart("filter");
            List<TermQuery> termQueries = multipleQuery.termQueries;
            for (int i = 0; i < termQueries.size(); i++) {
                writeTermFilter(
                        jsonGenerator, termQueries.get(i).field, termQueries.get(i).searchValue);
            }
            jsonGenerator.writeEndArray();
            jsonGenerator.writeEndObject();
            jsonGenerator.writeEndObject();
        }
    }

    /**
     * Term fields get the path and a dot in front, so all terms must hold within one nested object
     * under that path; score_mode avg controls how the scores of matching nested objects are
     * combined.
     */
    private static void writeNestedQuery(JsonGenerator jsonGenerator, NestedTermQuery query)
            throws IOException {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeObjectFieldStart("nested");
        jsonGenerator.writeObjectFieldStart("query");
        jsonGenerator.writeObjectFieldStart("bool");
        jsonGenerator.writeArrayFieldStart("filter");
        for (TermQuery termQuery : query.nestedQuerySearch)
            writeTermFilter(jsonGenerator, query.path + "." + termQuery.field, termQuery.searchValue());
        jsonGenerator.writeEndArray();
        jsonGenerator.writeEndObject();
        jsonGenerator.writeEndObject();
        jsonGenerator.writeStringField("path", query.path);
        jsonGenerator.writeStringField("score_mode", "avg");
        jsonGenerator.writeEndObject();
        jsonGenerator.writeEndObject();
    }

    /**
     * Decides whether a filter array is written at all. Any new list or slot must be added here
     * too, or its clauses are skipped when it is the only condition.
     */
    private boolean hasFilters() {
        return !this.termFilters.isEmpty()
                || !this.nestedQueries.isEmpty()
                || !this.fromQueries.isEmpty()
                || !this.shouldMultipleTermQueries.isEmpty()
                || !this.requiredFieldsQuery.isEmpty()
                || !this.rangeQueries.isEmpty()
                || this.periodFilter != null
                || !this.termShouldQueries.isEmpty()
                || !this.nestedMultipleSearchAttributesList.isEmpty()
                || this.nestedRangeTermQuery != null;
    }

    private static void writeTermFilter(JsonGenerator jsonGenerator, String field, String searchValue)
            throws IOException {
        if (searchValue == null) return; // a null value would make the server reject the whole query
        jsonGenerator.writeStartObject();
        jsonGenerator.writeObjectFieldStart("term");
        jsonGenerator.writeObjectFieldStart(field);
        jsonGenerator.writeStringField("value", searchValue);
        jsonGenerator.writeEndObject();
        jsonGenerator.writeEndObject();
        jsonGenerator.writeEndObject();
    }

    /**
     * Both bounds are inclusive; passing Long.MIN_VALUE or Long.MAX_VALUE leaves that side
     * effectively open.
     */
    private static void writeRange(JsonGenerator jsonGenerator, long from, long to, String field)
            throws IOException {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeObjectFieldStart("range");
        jsonGenerator.writeObjectFieldStart(field);
        jsonGenerator.writeNumberField("from", from);
        jsonGenerator.writeNumberField("to", to);
        jsonGenerator.writeBooleanField("include_lower", true);
        jsonGenerator.writeBooleanField("include_upper", true);
        jsonGenerator.writeEndObject();
        jsonGenerator.writeEndObject();
        jsonGenerator.writeEndObject();
    }
}
