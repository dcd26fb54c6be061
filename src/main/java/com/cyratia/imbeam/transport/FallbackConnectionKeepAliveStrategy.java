package com.cyratia.imbeam.transport;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * Keeps a connection alive as long as the server's Keep-Alive header says, or for the fallback
 * time when the server gives none.
 */
public class FallbackConnectionKeepAliveStrategy implements ConnectionKeepAliveStrategy {

	private final long fallbackMillis;

	public FallbackConnectionKeepAliveStrategy(long fallbackMillis) {
		this.fallbackMillis = fallbackMillis;
	}

	@Override
	public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
		// Apache's default reads the timeout from the Keep-Alive header in milliseconds and gives
		// -1 when there is none.
		long duration = new DefaultConnectionKeepAliveStrategy().getKeepAliveDuration(response, context);
		// Both -1 and 0 fall back; "timeout=5" gives 5000 ms.
		return duration > 0 ? duration : fallbackMillis;
	}
}
