package com.milalix.tinyapp.https.service;

/**
 * The user calls of the API server; none is made yet.
 */
public interface UserService {
}
