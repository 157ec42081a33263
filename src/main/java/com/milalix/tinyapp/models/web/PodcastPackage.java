package com.milalix.tinyapp.models.web;

import com.milalix.tinyapp.models.ResourceModule;

import java.util.ArrayList;
import java.util.List;

/**
 * A podcast package as the API server lists it; the app shows each as a resource module.
 */
public class PodcastPackage {

    private String id;
    private String name;

    /**
     * Keeps order and count, one module per package; a null list throws NullPointerException.
     */
    public static List<ResourceModule> toModules(List<PodcastPackage> packages) {
        List<ResourceModule> modules = new ArrayList<>();
        for (PodcastPackage podcastPackage : packages) {
            modules.add(new ResourceModule(podcastPackage.id, podcastPackage.name));
        }
        return modules;
    }
}
