/*
 * Sends OpenSearch requests over java.net.http and turns the JSON replies, parsed with Gson, into
 * result records, sets or counts. searchWithScroll is the main path. It builds the body with
 * OpenSearchRequestBuilder, sends the first search with a ten minute scroll and passes each page
 * to a consumer from the caller. It then pulls more pages through execute until a page comes back
 * short or the maximum number of records has been handed out, and finally deletes the scroll.
 * search builds on it by mapping the source of every hit to a class with Jackson. Most failures
 * are logged and turned into empty results or -1 instead of being thrown.
 */
package nl.ixvodex.archive.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CatalogueQueryExecutor {

    private static final Logger log = LogManager.getLogger();

    /**
     * Body of a scroll continuation request; when Jackson writes it, the component names become
     * the JSON keys scroll and scroll_id.
     */
    private record ScrollRequest(String scroll, String scroll_id) {}

    private CatalogueQueryExecutor() {}

    /**
     * The _source object of a hit, with its document id and the index it came from.
     */
    public record SearchResult(JsonObject jsonObject, String id, String index) {}

    /**
     * Sends the aggregation body to the search endpoint and collects the key of each bucket in the
     * aggregation named "res" as a string; duplicate keys collapse in the set. A non-200 status
     * throws CatalogueException to the caller, while I/O failures and interrupts are logged and
     * return an empty set.
     */
    public static Set<String> executeAggregationQuery(
            CatalogueAggregationQuery query, String url, HttpClient httpClient) {
        try {
            final String requestBody = query.createOpenSearchQuery();
            final HttpRequest request =
                    HttpRequest.newBuilder()
                            .header("Content-Type", "application/json")
                            .timeout(Duration.ofMillis(15000))
                            .uri(URI.create(url + "/_search/"))
                            .method("GET", HttpRequest.BodyPublishers.ofString(requestBody))
                            .build();

            final HttpResponse<String> response =
                    httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new CatalogueException(
                        "The server responded with http status code " + response.statusCode());
            }
            final JsonArray aggregation =
                    JsonParser.parseString(response.body())
                            .getAsJsonObject()
                            .getAsJsonObject("aggregations")
                            .getAsJsonObject("res")
                            .getAsJsonArray("buckets");
            final Set<String> set = new HashSet<>();
            for (int i = 0; i < aggregation.size(); i++) {
                final JsonObject jsonObject = aggregation.get(i).getAsJsonObject();
                set.add(jsonObject.get("key").getAsString());
            }
            return set;
        } catch (IOException e) {
            log.error(e);
        } catch (InterruptedException e) {
            log.error(e);
            // Sets the interrupt flag again, so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
        return Collections.emptySet();
    }

    /**
     * Collects every hit of a scrolled search into one list by converting each source object to
     * clazz. A mapping failure is thrown from the consumer as CatalogueException, and
     * searchWithScroll catches and logs it, so the list then holds only the results converted
     * before the failure.
     */
    public static <T> List<T> search(
            CatalogueQuery query,
            final ElasticRequestParameters requestParameters,
            String url,
            HttpClient httpClient,
            final Class<T> clazz) {
        final ObjectMapper objectMapper = new ObjectMapper();
        ArrayList<T> list = new ArrayList<T>();
        searchWithScroll(
                query,
                requestParameters,
                url,
                httpClient,
                searchResults -> {
                    for (SearchResult result : searchResults) {
                        T obj = null;
                        try {
                            obj = objectMapper.readValue(result.jsonObject.toString(), clazz);
                        } catch (JsonProcessingException e) {
                            throw new CatalogueException("An error was thrown when querying the catalogue", e);
                        }
                        list.add(obj);
                    }
                });
        return list;
    }

    /**
     * Returns the document count of the index, or -1 when sending fails or is interrupted; a
     * non-200 status throws CatalogueException instead.
     */
    public static int count(String url, String index, HttpClient httpClient) {
        try {
            HttpRequest request =
                    HttpRequest.newBuilder()
                            .header("Content-Type", "application/json")
                            .uri(URI.create(url + "/" + index + "/_count"))
                            .GET()
                            .build();
            HttpResponse<String> response =
                    httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new CatalogueException(
                        "The server responded with status code " + response.statusCode());
            }
            return JsonParser.parseString(response.body()).getAsJsonObject().get("count").getAsInt();
        } catch (IOException e) {
            log.error(e);
            return -1;
        } catch (InterruptedException e) {
            log.error(e);
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /**
     * The index, if there is one, is added to the base URL as a path segment. Example: a base
     * ending in "/" with index "cat" gives base + "cat"; without the slash it gives base + "/cat";
     * with no index, a trailing slash is removed. Errors are logged, not rethrown.
     */
    public static void searchWithScroll(
            CatalogueQuery query,
            final ElasticRequestParameters requestParameters,
            String url,
            HttpClient httpClient,
            final Consumer<ArrayList<SearchResult>> handleSearchResults) {
        final String index = requestParameters.getIndex();
        final String searchUrl;
        if (index == null) {
            searchUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        } else {
            searchUrl = url.endsWith("/") ? url + index : url + "/" + index;
        }
        String scrollId = null;

        try {
            final String requestBody = OpenSearchRequestBuilder.buildRequest(query, requestParameters);
            HttpRequest request =
                    HttpRequest.newBuilder()
                            .header("Content-Type", "application/json")
                            .timeout(Duration.ofMillis(15000))
                            .method("GET", HttpRequest.BodyPublishers.ofString(requestBody))
                            .uri(URI.create(searchUrl + "/_search/?scroll=10m"))
                            .build();

            HttpResponse<String> response =
                    httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new CatalogueException(
                        "The server responded with http status code " + response.statusCode());
            }
            JsonObject jsonObject = JsonParser.parseString(response.body()).getAsJsonObject();

            // The id is needed both to fetch the following pages and for the delete in the finally
            // block.
            if (jsonObject.has("_scroll_id")) {
                scrollId = (jsonObject.get("_scroll_id").getAsString());
            }

            final JsonArray hitsArray = (JsonArray) jsonObject.getAsJsonObject("hits").get("hits");

            if (noResultsFound(hitsArray)) {
                return;
            }

            // Counts down how many more records may be passed to the consumer; with the default
            // Integer.MAX_VALUE there is in effect no cap.
            int numberOfRecordsToProcess = requestParameters.getMaxResultSize();
            final ArrayList<SearchResult> searchResult =
                    getSearchResult(hitsArray, numberOfRecordsToProcess);

            handleSearchResults.accept(searchResult);
            // If the first page already reaches the maximum, the consumer has received exactly
            // maxResultSize records and no scroll is needed.
            if (singleSearchExceedsResultLimit(requestParameters, hitsArray)) {
                return;
            }

            // A page shorter than the query size means the result set is used up.
            if (!searchPageIsFull(requestParameters, hitsArray.size())) {
                return;
            }

            numberOfRecordsToProcess -= searchResult.size();
            final String scrollRequest = new ObjectMapper()
                    .writeValueAsString(new ScrollRequest("10m", scrollId));
            int pageSize = requestParameters.getQuerySize();
            // Example with querySize 100 and maxResultSize 250: the first page hands out 100,
            // leaving 150; the next scroll page hands out 100, leaving 50; the third is cut to 50,
            // leaving 0, and the loop stops. When execute returns -1 for an error or an empty
            // page, the page test fails for any non-negative query size and the loop ends.
            while (searchPageIsFull(requestParameters, pageSize)
                    && maxNumberOfRecordsNotReached(numberOfRecordsToProcess)) {
                // Scroll pages go to the base URL, not the index URL; the scroll id in the body
                // identifies the search.
                pageSize =
                        execute(
                                "GET",
                                url,
                                "_search/scroll",
                                httpClient,
                                scrollRequest,
                                handleSearchResults,
                                numberOfRecordsToProcess,
                                false);
                numberOfRecordsToProcess -= pageSize;
            }
        } catch (InterruptedException e) {
            log.error(e);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error(e);
        } finally {
            // Runs after success, early returns and errors alike, so the server-side scroll
            // context is released without waiting for the ten minute expiry.
            if (scrollId != null) {
                execute("DELETE", url, "_search/scroll/" + scrollId, httpClient);
            }
        }
    }

    private static boolean maxNumberOfRecordsNotReached(int numberOfRecordsToProcess) {
        return numberOfRecordsToProcess > 0;
    }

    private static boolean searchPageIsFull(
            final ElasticRequestParameters requestParameters, int pageSize) {
        return pageSize >= requestParameters.getQuerySize();
    }

    private static boolean singleSearchExceedsResultLimit(
            final ElasticRequestParameters requestParameters, final JsonArray hitsArray) {
        return hitsArray.size() >= requestParameters.getMaxResultSize();
    }

    private static boolean noResultsFound(JsonArray hitsArray) {
        return hitsArray.isEmpty();
    }

    /**
     * Takes at most numberOfRecordsToProcess hits from the front of the page, so the last page can
     * be cut to the remaining allowance. Each hit must have _source, _id and _index.
     */
    private static ArrayList<SearchResult> getSearchResult(
            JsonArray hitsArray, int numberOfRecordsToProcess) {
        final ArrayList<SearchResult> searchResult =
                new ArrayList<SearchResult>(Math.min(hitsArray.size(), numberOfRecordsToProcess));
        for (int i = 0; i < Math.min(hitsArray.size(), numberOfRecordsToProcess); i++) {
            JsonObject hit = hitsArray.get(i).getAsJsonObject();
            JsonObject source = (JsonObject) hit.get("_source");

            String documentId = hit.get("_id").getAsString();
            String indexName = hit.get("_index").getAsString();
            searchResult.add(new SearchResult(source, documentId, indexName));
        }
        return searchResult;
    }

    /**
     * Sends a request with no body and no handler; the inner call then returns 0 on status 200 and
     * -1 otherwise, so the result is true only for status 200.
     */
    public static boolean execute(String method, String url, String endPoint, HttpClient httpClient) {
        return execute(method, url, endPoint, httpClient, "", null, Integer.MAX_VALUE, false) > -1;
    }

    /**
     * Sends one request to url + "/" + endPoint and returns how many results were passed to the
     * consumer; an empty body string sends no body. It returns -1 for asynchronous calls, a
     * non-200 status, a page without hits or a failure, and 0 when there is no consumer, so
     * callers can tell a finished scroll from a delivered page.
     */
    public static int execute(
            String method,
            String url,
            String endPoint,
            HttpClient httpClient,
            String requestBodyJSON,
            final Consumer<ArrayList<SearchResult>> handleSearchResults,
            int numberOfRecordsToProcess,
            boolean callAsync) {

        HttpRequest.BodyPublisher bodyPublisher;
        if (requestBodyJSON.isEmpty()) {
            bodyPublisher = HttpRequest.BodyPublishers.noBody();
        } else {
            bodyPublisher = HttpRequest.BodyPublishers.ofString(requestBodyJSON);
        }
        final HttpRequest request =
                HttpRequest.newBuilder()
                        .header("Content-Type", "application/json")
                        .uri(URI.create(url + "/" + endPoint))
                        .method(method, bodyPublisher)
                        .build();
        try {
            if (callAsync) {
                // The response future is not kept, so neither the status nor the body is seen
                // here.
                httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofPublisher());
                return -1; // asynchronous calls always return -1
            } else {
                final HttpResponse<String> response =
                        httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) {
                    return -1;
                }
                JsonObject jsonObject = JsonParser.parseString(response.body()).getAsJsonObject();
                if (handleSearchResults == null) {
                    return 0;
                }
                final JsonArray hitsArray = (JsonArray) jsonObject.getAsJsonObject("hits").get("hits");
                if (noResultsFound(hitsArray)) {
                    return -1;
                }

                final ArrayList<SearchResult> searchResult =
                        getSearchResult(hitsArray, numberOfRecordsToProcess);
                handleSearchResults.accept(searchResult);
                return searchResult.size();
            }
        } catch (IOException e) {
            log.error(e);
            return -1;
        } catch (InterruptedException e) {
            log.error(e);
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
