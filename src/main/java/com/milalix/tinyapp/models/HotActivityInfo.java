package com.milalix.tinyapp.models;

/**
 * A hot activity as the API server lists it.
 */
public class HotActivityInfo {
}
