/*
 * Account record that Jackson maps to and from the server's JSON, and that screens pass between
 * them as a Serializable extra. Unknown JSON fields are dropped and the plain getters and setters
 * carry the data. The @JsonIgnore getters derive a label image, a completeness check and a
 * one-line postal address from the fields, without becoming JSON properties themselves.
 */
package com.cyratia.imbeam.transport.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The signed-in member's account. The JSON names are the server's, the same as the member[...]
 * form fields BeamTransport sends.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BeamAccount implements Serializable {

	/**
	 * Assigned by the server. There is no setter, so only JSON reading fills it.
	 */
	@JsonProperty("id")
	private long id;

	@JsonProperty("email")
	private String email;

	@JsonProperty("password")
	private String password;

	@JsonProperty("first_name")
	private String firstName;

	@JsonProperty("last_name")
	private String lastName;

	/**
	 * Maps the JSON name postal. It is one of the fields isValid requires.
	 */
	@JsonProperty("postal")
	private String postalCode;

	@JsonProperty("address_line1")
	private String addressLine1;

	@JsonProperty("address_line2")
	private String addressLine2;

	@JsonProperty("city")
	private String city;

	@JsonProperty("state")
	private String state;

	@JsonProperty("country")
	private String country;

	@JsonProperty("bio")
	private String bio;

	@JsonProperty("gender")
	private String gender;

	/**
	 * yyyy-MM-dd
	 */
	@JsonProperty("birthday")
	private String birthday;

	/**
	 * 0 when none is chosen, so the ids can always be passed on as plain longs.
	 */
	@JsonProperty("spirit_id")
	private long spiritId;

	@JsonProperty("business_id")
	private long businessId;

	/**
	 * The nested spirit object as the server sends it, kept beside the bare spiritId. Neither is
	 * derived from the other here.
	 */
	@JsonProperty("spirit")
	private Spirit spirit;

	@JsonProperty("business")
	private Business business;

	/**
	 * NO_PHOTO, PENDING, APPROVED or REJECTED
	 */
	@JsonProperty("picture_state")
	private String pictureState;

	/**
	 * Read-only here and filled only from JSON, as in Session.
	 */
	@JsonProperty("force_reset")
	private boolean forceReset;

	@JsonProperty("processed_image")
	private Image processedImage;

	/**
	 * Jackson needs this no-argument constructor to build an account from JSON.
	 */
	public BeamAccount() {
	}

	/**
	 * Fills just the fields a new account starts with. These cover every field isValid checks
	 * except spiritId, which stays 0, so such an account is incomplete until a spirit is set.
	 */
	public BeamAccount(String firstName, String lastName, String postalCode, String email, String password) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.postalCode = postalCode;
		this.email = email;
		this.password = password;
	}

	public long getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getAddressLine1() {
		return addressLine1;
	}

	public void setAddressLine1(String addressLine1) {
		this.addressLine1 = addressLine1;
	}

	public String getAddressLine2() {
		return addressLine2;
	}

	public void setAddressLine2(String addressLine2) {
		this.addressLine2 = addressLine2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getBio() {
		return bio;
	}

	public void setBio(String bio) {
		this.bio = bio;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public long getSpiritId() {
		return spiritId;
	}

	public void setSpiritId(long spiritId) {
		this.spiritId = spiritId;
	}

	public long getBusinessId() {
		return businessId;
	}

	public void setBusinessId(long businessId) {
		this.businessId = businessId;
	}

	public Spirit getSpirit() {
		return spirit;
	}

	public void setSpirit(Spirit spirit) {
		this.spirit = spirit;
	}

	public Business getBusiness() {
		return business;
	}

	public void setBusiness(Business business) {
		this.business = business;
	}

	public String getPictureState() {
		return pictureState;
	}

	public boolean isForceReset() {
		return forceReset;
	}

	public Image getProcessedImage() {
		return processedImage;
	}

	/**
	 * The labelled image that is shared with invitations; null without a photo.
	 */
	@JsonIgnore
	public Image getLabel() {
		return processedImage == null ? null : processedImage.getFilteredImageLabel();
	}

	/**
	 * An account is complete once it has names, a postal code and a spirit; an incomplete one is
	 * sent through verification first.
	 */
	@JsonIgnore
	public boolean isValid() {
		// Empty means null or length 0, so a name of a single space passes. For example,
		// "Finally", "Complete" and "40110" with spiritId 0 is still invalid until a spirit is
		// picked.
		return !isEmpty(firstName) && !isEmpty(lastName) && !isEmpty(postalCode) && spiritId > 0;
	}

	/**
	 * The address as one line, e.g. "1 Main St, Clermont, KY, 40110, United States".
	 */
	@JsonIgnore
	public String getPostalAddress() {
		StringBuilder address = new StringBuilder();
		// Parts are taken in this fixed order and null or empty ones are skipped. With only city
		// "Clermont" and postal "40110" the result is "Clermont, 40110", and with no parts set the
		// result is empty.
		for (String part : new String[] { addressLine1, addressLine2, city, state, postalCode, country }) {
			if (!isEmpty(part)) {
				// The separator goes before each kept part after the first, so no leading or
				// trailing comma appears.
				if (address.length() > 0) {
					address.append(", ");
				}
				address.append(part);
			}
		}
		return address.toString();
	}

	private static boolean isEmpty(String string) {
		// Whitespace counts as content here, since there is no trim.
		return string == null || string.length() == 0;
	}
}
