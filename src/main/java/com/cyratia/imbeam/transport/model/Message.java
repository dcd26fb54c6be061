/*
 * Read-only message record that Jackson fills from the server's JSON. Unknown fields are dropped,
 * and with no setters the values come only from parsing.
 */
package com.cyratia.imbeam.transport.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A message sent to a member, listed in the messages tab.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message {

	@JsonProperty("id")
	private long id;

	@JsonProperty("subject")
	private String subject;

	@JsonProperty("body")
	private String body;

	@JsonProperty("read")
	private boolean read;

	public long getId() {
		return id;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public boolean isRead() {
		return read;
	}
}
