package com.milalix.tinyapp.models;

/**
 * A module of resources (a column of songs, videos or podcasts).
 */
public class ResourceModule {

    private String id;
    private String name;

    /**
     * Only the name is read elsewhere; id has no getter.
     */
    public ResourceModule(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
