package com.cyratia.imbeam.transport.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * The basic JSON representation of a member in the family, regardless of
 * whether they have an account or not. If they have an account the isBeam()
 * method will return true.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FamilyMember implements Serializable {

	/**
	 * Field names differ from the JSON keys, so renaming a field is safe but changing an
	 * annotation value breaks parsing of server responses.
	 */
	@JsonProperty("id")
	private long id;

	@JsonProperty("email")
	private String email;

	@JsonProperty("first_name")
	private String firstName;

	@JsonProperty("middle_name")
	private String middleName;

	@JsonProperty("last_name")
	private String lastName;

	@JsonProperty("beamday")
	private Date beamday;

	@JsonProperty("beam")
	private boolean beam;

	/**
	 * Read from the "processed_image" key, not "image"; may be null when the key is absent.
	 */
	@JsonProperty("processed_image")
	private Image image;

	@JsonProperty("address_line1")
	private String addressLine1;

	@JsonProperty("address_line2")
	private String addressLine2;

	@JsonProperty("ancestors_count")
	private int ancestorsCount;

	@JsonProperty("bio")
	private String bio;

	@JsonProperty("descendants_count")
	private int descendantCount;

	@JsonProperty("spirit")
	private Spirit spirit;

	/**
	 * ID of this person
	 * @return
	 */
	public long getId() {
		return id;
	}

	/**
	 * First name of this member
	 * @return
	 */
	public String getFirstName() {
		return firstName;
	}
	
	/**
	 * Middle name. May be null.
	 * 
	 * @return
	 */
	public String getMiddleName() {
		return middleName;
	}

	/**
	 * Last name of this member
	 * @return
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * True when this member has an account. False when only
	 * a "Stub".
	 * 
	 * @return
	 */
	public boolean isBeam() {
		return beam;
	}

	/**
	 * Returns the image for this family member
	 * @return
	 */
	public Image getImage() {
		return image;
	}

	/**
	 * Returns the line one of the address.
	 * @return
	 */
	public String getAddressLine1() {
		return addressLine1;
	}

	/**
	 * Returns the line two of the address.
	 * @return
	 */
	public String getAddressLine2() {
		return addressLine2;
	}

	public int getAncestorsCount() {
		return ancestorsCount;
	}

	public Date getBeamday() {
		return beamday;
	}

	public String getBio() {
		return bio;
	}

	public int getDescendantCount() {
		return descendantCount;
	}

	public Spirit getSpirit() {
		return spirit;
	}
	
	public String getSpiritName() {
		// Returns null when no spirit is set rather than throwing.
		return getSpirit() != null ? spirit.getName() : null;
	}

	/**
	 * Appends the middle name after one space only when it is non-null and non-empty; a null first
	 * name with a middle name gives "null Jr".
	 */
	public String getFullFirstName() {
		String name = getFirstName();
		if (getMiddleName() != null && getMiddleName().length() > 0) {
			name += " " + getMiddleName();
		}
		return name;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * Helper method to determine if this is Fred.
	 * 
	 * @return
	 */
	public boolean isFred() {
		// Only members with an account can match; a null first name on a beam member throws
		// NullPointerException because the literal is not the receiver.
		return beam && firstName.equals("Fred");
	}
}
