package com.cyratia.imbeam.transport.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Wrapper class for JSON response for all thread messages.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageWrapper {

	private List<Message> messages;
	
	/**
	 * Returns messages between a given thread.
	 * @return
	 */
	public List<Message> getMessages() {
		return messages;
	}
}
