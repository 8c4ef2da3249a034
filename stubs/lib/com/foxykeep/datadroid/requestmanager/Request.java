package com.foxykeep.datadroid.requestmanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.TreeMap;

/**
 * Stand-in for DataDroid (not served): a request type with its string parameters. Two requests
 * are equal when type and parameters are.
 */
public final class Request implements Parcelable {

    private final int requestType;
    private final TreeMap<String, String> params = new TreeMap<String, String>();

    public Request(int requestType) {
        this.requestType = requestType;
    }

    public int getRequestType() {
        return requestType;
    }

    public Request put(String key, String value) {
        params.put(key, value);
        return this;
    }

    public String getString(String key) {
        return params.get(key);
    }

    /**
     * @return the parameter as a number, 0 when it is missing or not a number
     */
    public int getInt(String key) {
        try {
            return Integer.parseInt(params.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Request)) {
            return false;
        }
        Request other = (Request) o;
        return requestType == other.requestType && params.equals(other.params);
    }

    @Override
    public int hashCode() {
        return 31 * requestType + params.hashCode();
    }

    @Override
    public String toString() {
        return "Request " + requestType + " " + params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestType);
        dest.writeInt(params.size());
        for (java.util.Map.Entry<String, String> entry : params.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel source) {
            Request request = new Request(source.readInt());
            for (int i = source.readInt(); i > 0; i--) {
                request.put(source.readString(), source.readString());
            }
            return request;
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };
}
