/*
 * Value type for one selectable spirit. Jackson reads it from JSON, and it is passed between
 * components as a Parcelable in list extras.
 */
package com.cyratia.imbeam.transport.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A spirit the member can choose, from the server's public list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Spirit implements Parcelable, Serializable {

	@JsonProperty("id")
	private long id;

	@JsonProperty("name")
	private String name;

	/**
	 * Jackson needs this no-argument constructor.
	 */
	public Spirit() {
	}

	public Spirit(long id, String name) {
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
		// Writes id, then name. createFromParcel reads them back in this order, so the two must
		// change together.
		dest.writeLong(id);
		dest.writeString(name);
	}

	public static final Parcelable.Creator<Spirit> CREATOR = new Parcelable.Creator<Spirit>() {
		@Override
		public Spirit createFromParcel(Parcel in) {
			return new Spirit(in.readLong(), in.readString());
		}

		@Override
		public Spirit[] newArray(int size) {
			return new Spirit[size];
		}
	};
}
