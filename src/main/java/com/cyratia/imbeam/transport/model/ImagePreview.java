/*
 * Preview record for an uploaded image, holding its processing state and processed and raw image
 * urls read from JSON; unknown keys are ignored.
 */
package com.cyratia.imbeam.transport.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * Represents an image provided by the server
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImagePreview {
	
	@JsonProperty("id")
	private long id;
	
	@JsonProperty("processed")
	private boolean processed;
	
	@JsonProperty("created_at")
	private Date createdAt;

	@JsonProperty("updated_at")
	private Date updatedAt;
	
	/**
	 * The type here is the nested ImagePreview.Image, not the package's Image, so only a url is
	 * read.
	 */
	@JsonProperty("processed_image")
	private Image processedImage;
	
	@JsonProperty("raw_image")
	private Image rawImage;

	public long getId() {
		return id;
	}
	
	public boolean isProcessed() {
		return processed;
	}
	
	/**
	 * Assumes processed_image was in the JSON; if it was absent, this throws NullPointerException.
	 */
	public String getProcessedURL() {
		return processedImage.getUrl();
	}

	/**
	 * Local representation of an image with a URL
	 * 
	 */
	public static class Image {
		
		@JsonProperty("url")
		private String url;
		
		private String getUrl() {
			return url;
		}
		
	}
	
}
