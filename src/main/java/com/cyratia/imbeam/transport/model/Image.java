/*
 * Deserialized server image: a url plus optional nested Image objects for each filtered size, each
 * carrying its own url. Jackson fills the private fields from the JSON keys and skips unknown
 * keys. The size helpers read the nested object's url and return null when that size was not sent,
 * so callers can test each size on its own.
 */
package com.cyratia.imbeam.transport.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Represents an image provided by the server
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Image implements Serializable {
	
	@JsonProperty("url")
	private String url;
	
	@JsonProperty("filtered_image_label")
	private Image filteredImageLabel;
	
	@JsonProperty("filtered_image_xlarge")
	private Image filteredImageXLarge;
	
	@JsonProperty("filtered_image_large")
	private Image filteredImageLarge;

	@JsonProperty("filtered_image_medium")
	private Image filteredImageMedium;
	
	@JsonProperty("filtered_image_small")
	private Image filteredImageSmall;
	
	/**
	 * No-argument constructor that Jackson uses before it sets the fields.
	 */
	public Image() {
		
	}
	
	/**
	 * Copy constructor
	 * 
	 * @param image
	 */
	public Image(Image image) {
		// Copies references only, so the nested size images are shared with the source object; a
		// null argument throws NullPointerException.
		this.url = image.url;
		filteredImageLabel = image.getFilteredImageLabel();
		filteredImageXLarge = image.getFilteredImageXLarge();
		filteredImageLarge = image.getFilteredImageLarge();
		filteredImageMedium = image.getFilteredImageMedium();
		filteredImageSmall = image.getFilteredImageSmall();
	}
	
	public String getUrl() {
		return url;
	}
	
	public Image getFilteredImageLabel() {
		return filteredImageLabel;
	}

	public Image getFilteredImageXLarge() {
		return filteredImageXLarge;
	}

	public Image getFilteredImageLarge() {
		return filteredImageLarge;
	}

	public Image getFilteredImageMedium() {
		return filteredImageMedium;
	}

	public Image getFilteredImageSmall() {
		return filteredImageSmall;
	}
	
	/**
	 * Null when the label size is absent; otherwise the nested image's own url field.
	 */
	private String getLabelURL() {
		return filteredImageLabel == null ? null : filteredImageLabel.getUrl();
	}
	
	public String getXLargeURL() {
		return filteredImageXLarge == null ? null : filteredImageXLarge.getUrl();
	}
	
	public String getLargeURL() {
		return filteredImageLarge == null ? null : filteredImageLarge.getUrl();
	}
	
	public String getMediumURL() {
		return filteredImageMedium == null ? null : filteredImageMedium.getUrl();
	}
	
	public String getSmallURL() {
		return filteredImageSmall == null ? null : filteredImageSmall.getUrl();
	}
	
}
