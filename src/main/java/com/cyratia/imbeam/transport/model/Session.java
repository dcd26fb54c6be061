/*
 * Session record that Jackson parses from the sign-in response, that setEmail completes, and that
 * is passed on as a Parcelable, for instance in the successful-login broadcast.
 */
package com.cyratia.imbeam.transport.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A signed-in member's session, as returned by POST /family_member_sessions. The email is not in
 * the response; the transport copies it in, since it is the user name of the session's Basic auth.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Session implements Parcelable {

	@JsonProperty("email")
	private String email;

	@JsonProperty("family_member_id")
	private long familyMemberId;

	@JsonProperty("token")
	private String token;

	@JsonProperty("force_reset")
	private boolean forceReset;

	public Session() {
	}

	public Session(String email, long familyMemberId, String token, boolean forceReset) {
		this.email = email;
		this.familyMemberId = familyMemberId;
		this.token = token;
		this.forceReset = forceReset;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * The only setter, because the email comes from the caller rather than the response.
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	public long getFamilyMemberId() {
		return familyMemberId;
	}

	public String getToken() {
		return token;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is email, member id, token, then the flag. createFromParcel reads in the
		// same order.
		dest.writeString(email);
		dest.writeLong(familyMemberId);
		dest.writeString(token);
		// The boolean travels as an int, 1 or 0, and is read back as == 1, so any other value
		// becomes false.
		dest.writeInt(forceReset ? 1 : 0);
	}

	public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
		@Override
		public Session createFromParcel(Parcel in) {
			return new Session(in.readString(), in.readLong(), in.readString(), in.readInt() == 1);
		}

		@Override
		public Session[] newArray(int size) {
			return new Session[size];
		}
	};
}
