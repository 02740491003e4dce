package io.dalvimex.snappy.client.model.user;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.util.PreferenceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A customer account. The access token is kept on the object, so it is saved with the user.
 */
public class UserREST implements Parcelable, Cloneable {

    private String id;
    private String email;
    private String firstName;
    private String lastName;
    private String telephone;
    private String profilePic;
    private int referCounter;
    /**
     * Referral code used in share links.
     */
    public String myCode;
    private String accessToken;
    /**
     * Store id to membership, as learned from the rewards profiles.
     */
    private Map<String, Boolean> memberships = new HashMap<>();

    public UserREST() {

    }

    protected UserREST(Parcel in) {
        id = in.readString();
        email = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        telephone = in.readString();
        profilePic = in.readString();
        referCounter = in.readInt();
        myCode = in.readString();
        accessToken = in.readString();
        memberships = new HashMap<>();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            memberships.put(in.readString(), in.readByte() != 0);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(telephone);
        dest.writeString(profilePic);
        dest.writeInt(referCounter);
        dest.writeString(myCode);
        dest.writeString(accessToken);
        dest.writeInt(memberships != null ? memberships.size() : 0);
        if (memberships != null) {
            for (Map.Entry<String, Boolean> entry : memberships.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeByte((byte) (Boolean.TRUE.equals(entry.getValue()) ? 1 : 0));
            }
        }
    }

    /**
     * A shallow copy with its own membership map.
     */
    @Override
    public UserREST clone() {
        try {
            UserREST copy = (UserREST) super.clone();
            copy.memberships = memberships != null ? new HashMap<>(memberships) : new HashMap<>();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    /**
     * First and last name joined by a space, trimmed; may be empty.
     */
    public String getNameString() {
        return ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
    }

    /**
     * Never null; empty when there is no picture.
     */
    public String getProfilePic() {
        return profilePic != null ? profilePic : "";
    }

    public int getReferCounter() {
        return referCounter;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Stores the token on this user. When this is the app's current user, the user and token are
     * saved again, so a token refreshed by a response survives a restart.
     */
    public void setAccessToken(Context context, String accessToken) {
        this.accessToken = accessToken;
        if (context != null && this == SnappySingleton.getUser()) {
            PreferenceUtils.setUser(context, this);
            PreferenceUtils.setAuthToken(context, accessToken);
        }
    }

    public boolean isMemberAt(Context context, String storeId) {
        return memberships != null && Boolean.TRUE.equals(memberships.get(storeId));
    }

    public void setMemberAt(String storeId, boolean member) {
        if (memberships == null) {
            memberships = new HashMap<>();
        }
        memberships.put(storeId, member);
    }

    /**
     * Same account with the same profile fields (the ones the profile editor and photo upload
     * change), so that a refreshed copy counts as equal while an edited profile does not.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserREST)) {
            return false;
        }
        UserREST other = (UserREST) obj;
        return TextUtils.equals(id, other.id)
                && TextUtils.equals(firstName, other.firstName)
                && TextUtils.equals(lastName, other.lastName)
                && TextUtils.equals(email, other.email)
                && TextUtils.equals(telephone, other.telephone)
                && TextUtils.equals(getProfilePic(), other.getProfilePic());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserREST> CREATOR = new Creator<UserREST>() {
        @Override
        public UserREST createFromParcel(Parcel in) {
            return new UserREST(in);
        }

        @Override
        public UserREST[] newArray(int size) {
            return new UserREST[size];
        }
    };
}
