/*
 * Holds the created and modified timestamp strings shared by models that extend it, mapped from
 * the JSON keys created_at and modified_at. Every getter and setter passes the value through
 * DateUtils.sanitizeIso8601String, both when it is stored and when it is returned.
 */
package com.elberen.walle.data.model;

import com.google.gson.annotations.SerializedName;
import com.elberen.walle.utils.DateUtils;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.METHOD)
public class BaseModel {
    @SerializedName("created_at")
    String createdAt;

    @SerializedName("modified_at")
    String modifiedAt;

    public String getModifiedAt() {
        return DateUtils.sanitizeIso8601String(modifiedAt);
    }

    public void setModifiedAt(String modifiedAt) {
        this.modifiedAt = DateUtils.sanitizeIso8601String(modifiedAt);
    }

    public String getCreatedAt() {
        return DateUtils.sanitizeIso8601String(createdAt);
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = DateUtils.sanitizeIso8601String(createdAt);
    }
}
