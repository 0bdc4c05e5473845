/*
 * Supplies the headers (such as authentication) to send with HTTP requests.
 */
package nl.ixvodex.fews.common.http;

import java.net.http.HttpHeaders;

public interface HttpHeadersProvider
{
	HttpHeaders getHttpHeaders();
}
