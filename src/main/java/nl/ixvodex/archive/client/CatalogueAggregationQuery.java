/*
 * Builds an OpenSearch request body that returns no hits, only terms buckets for one field:
 * {"size":0,"aggs":{"res":{"terms":{"field":field,"size":10000}}}}.
 */
package nl.ixvodex.archive.client;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Used to create an aggregation search query.
 */
public final class CatalogueAggregationQuery
{
    private final String aggregationField;

    public CatalogueAggregationQuery(String field)
    {
        this.aggregationField = field;
    }

    public String createOpenSearchQuery() throws IOException
    {
        StringWriter request = new StringWriter();
        // Try-with-resources closes the generator, which flushes its output into the StringWriter
        // before toString reads it.
        try (JsonGenerator out = new JsonFactory().createGenerator(request).setPrettyPrinter(new DefaultPrettyPrinter())) {
            out.writeStartObject();
            out.writeNumberField("size", 0);
            out.writeObjectFieldStart("aggs");
            out.writeObjectFieldStart("res");
            out.writeObjectFieldStart("terms");
            out.writeStringField("field", aggregationField);
            out.writeNumberField("size", 10000); // the server returns 10 buckets by default
            out.writeEndObject();
            out.writeEndObject();
            // The four end calls close terms, res, aggs and the root object, in that order.
            out.writeEndObject();
            out.writeEndObject();
        }

        return request.toString();
    }
}
