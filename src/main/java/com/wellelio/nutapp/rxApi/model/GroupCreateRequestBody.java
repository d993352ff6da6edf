/*
 * Request body for creating a group: Gson sends the name and description under these field names.
 */
package com.wellelio.nutapp.rxApi.model;

/**
 * A new group of the user.
 */
public class GroupCreateRequestBody {
    public String groupName;
    public String description;

    public GroupCreateRequestBody(String groupName, String description) {
        this.groupName = groupName;
        this.description = description;
    }
}
