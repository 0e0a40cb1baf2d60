/*
 * A Parcelable value that carries one tester from the setup screens, through testing, to the
 * results. Its result value is filled in during testing.
 */
package com.dalverio.afm.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tester of a game: number (from 1), name, guessed value and the value the device measured.
 */
public class AFMGameMemberObject implements Parcelable {

	private int mNumber;
	private String mName;
	private float mValue;
	private float mResultValue;
	
	public AFMGameMemberObject(int number, String name, float value, float resultValue) {
		mNumber = number;
		mName = name;
		mValue = value;
		mResultValue = resultValue;
	}
	
	/**
	 * Reads the fields in the order writeToParcel writes them: number, name, guess, result.
	 * Changing one order without the other would mix the fields up.
	 */
	private AFMGameMemberObject(Parcel in) {
		this(in.readInt(), in.readString(), in.readFloat(), in.readFloat());
	}
	
	public int getNumber() {
		return mNumber;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public float getValue() {
		return mValue;
	}
	
	public void setValue(float value) {
		mValue = value;
	}
	
	public float getResultValue() {
		return mResultValue;
	}
	
	public void setResultValue(float resultValue) {
		mResultValue = resultValue;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mNumber);
		dest.writeString(mName);
		dest.writeFloat(mValue);
		dest.writeFloat(mResultValue);
	}
	
	/**
	 * Intents use CREATOR to rebuild the list on the receiving screen, through the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<AFMGameMemberObject> CREATOR = new Parcelable.Creator<AFMGameMemberObject>() {
		
		@Override
		public AFMGameMemberObject createFromParcel(Parcel in) {
			return new AFMGameMemberObject(in);
		}
		
		@Override
		public AFMGameMemberObject[] newArray(int size) {
			return new AFMGameMemberObject[size];
		}
	};
}
