/*
 * Stand-in for the relay app's AIDL parcelable AuthInformation (another app's type, not this
 * project's). It carries the fields the backup app reads; a null parcel gives an empty value.
 */
package com.sec.android.sCloudRelayData.RemoteService;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthInformation implements Parcelable {
	public int status = -1;
	public String userId, regId, accessToken, baseUrl, baseUrl2;

	public static final Parcelable.Creator<AuthInformation> CREATOR = new Parcelable.Creator<AuthInformation>() {
		public AuthInformation createFromParcel(Parcel in) {
			AuthInformation auth = new AuthInformation();
			if (in != null) {
				auth.status = in.readInt();
				auth.userId = in.readString();
				auth.regId = in.readString();
				auth.accessToken = in.readString();
				auth.baseUrl = in.readString();
				auth.baseUrl2 = in.readString();
			}
			return auth;
		}

		public AuthInformation[] newArray(int size) {
			return new AuthInformation[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(status);
		out.writeString(userId);
		out.writeString(regId);
		out.writeString(accessToken);
		out.writeString(baseUrl);
		out.writeString(baseUrl2);
	}
}
