/*
 * Invitation record deserialized from JSON that exposes its id and invite url; unknown keys are
 * ignored.
 */
package com.cyratia.imbeam.transport.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a JSON representation of an invitation
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Invitation implements Serializable{
	
	/**
	 * Jackson sets these private fields through the annotations even though only id and url have
	 * getters.
	 */
	@JsonProperty("id")
	private long id;
	
	@JsonProperty("created_at")
	private Date createdAt;
	
	@JsonProperty("updated_at")
	private Date updatedAt;
	
	@JsonProperty("url")
	private String url;
	
	@JsonProperty("code")
	private String code;
	
	@JsonProperty("member_id")
	private long memberId;
	
	public long getId() {
		return id;
	}
	
	public String getUrl() {
		return url;
	}
}
