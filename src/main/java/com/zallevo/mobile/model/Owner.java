package com.zallevo.mobile.model;

/**
 * The owner account that issued a grant.
 */
public class Owner {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
