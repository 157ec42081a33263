package com.milalix.tinyapp.https.service;

/**
 * The calls of the update server; none is made yet.
 */
public interface AppService {
}
