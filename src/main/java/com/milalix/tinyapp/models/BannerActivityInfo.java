package com.milalix.tinyapp.models;

/**
 * A banner activity as the API server lists it.
 */
public class BannerActivityInfo {
}
