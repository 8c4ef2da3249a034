package com.elberen.walle.data.model.request;

/**
 * Holds one username, set once from the constructor argument and never changed.
 */
public class Username {
    private final String username;

    public Username (String id) {
        this.username = id;
    }
}
