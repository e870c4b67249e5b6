package com.zallevo.mobile.model;

/**
 * The type of a lock: its id, manufacturer (may be null) and model name.
 */
public class LockType {

    private String id;
    private Integer manufacturerId;
    private String modelName;

    public String getId() {
        return id;
    }

    public Integer getManufacturerId() {
        return manufacturerId;
    }

    public String getModelName() {
        return modelName;
    }
}
