/*
 * Value type for one selectable business. Jackson reads it from JSON, and it is passed between
 * components as a Parcelable, for instance in the seed-data broadcast's list extra.
 */
package com.cyratia.imbeam.transport.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A business the member can choose, from the server's public list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Business implements Parcelable, Serializable {

	@JsonProperty("id")
	private long id;

	@JsonProperty("name")
	private String name;

	/**
	 * No-argument constructor for Jackson. The two-argument one serves the parcel creator.
	 */
	public Business() {
	}

	public Business(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order must match createFromParcel: id as a long, then name as a string.
		dest.writeLong(id);
		dest.writeString(name);
	}

	/**
	 * Android finds this creator by the name CREATOR when unparcelling.
	 */
	public static final Parcelable.Creator<Business> CREATOR = new Parcelable.Creator<Business>() {
		@Override
		public Business createFromParcel(Parcel in) {
			return new Business(in.readLong(), in.readString());
		}

		@Override
		public Business[] newArray(int size) {
			return new Business[size];
		}
	};
}
