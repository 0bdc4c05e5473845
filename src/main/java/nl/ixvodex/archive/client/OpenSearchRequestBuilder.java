package nl.ixvodex.archive.client;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Writes the body of a search request: page size, optional sort (descending, most recent first), optional source
 * includes/excludes and the query. Index and maximum result size are not part of the body.
 */
final class OpenSearchRequestBuilder {

    private OpenSearchRequestBuilder() {}

    static String buildRequest(CatalogueQuery query, ElasticRequestParameters parameters) throws IOException {
        StringWriter request = new StringWriter();
        try (JsonGenerator out = new JsonFactory().createGenerator(request)) {
            out.writeStartObject();
            out.writeNumberField("size", parameters.getQuerySize());
            if (parameters.getSortField() != null) {
                out.writeArrayFieldStart("sort");
                out.writeStartObject();
                out.writeObjectFieldStart(parameters.getSortField());
                out.writeStringField("order", "desc");
                out.writeEndObject();
                out.writeEndObject();
                out.writeEndArray();
            }
            String[] includes = parameters.getRequiredFields();
            String[] excludes = parameters.getExcludedFields();
            if (includes != null || excludes != null) {
                out.writeObjectFieldStart("_source");
                if (includes != null) writeArray(out, "includes", includes);
                if (excludes != null) writeArray(out, "excludes", excludes);
                out.writeEndObject();
            }
            out.writeObjectFieldStart("query");
            // createOpenSearchQuery writes "bool" and closes it and "query"
            query.createOpenSearchQuery(out);
            out.writeEndObject();
        }
        return request.toString();
    }

    private static void writeArray(JsonGenerator out, String field, String[] values) throws IOException {
        out.writeArrayFieldStart(field);
        for (String value : values) out.writeString(value);
        out.writeEndArray();
    }
}
