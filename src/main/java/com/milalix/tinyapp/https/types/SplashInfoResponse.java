/*
 * Maps the two nested "data" levels of the splash answer: getData gives the outer SplashData,
 * which holds a status string and the inner SplashInfo.
 */
package com.milalix.tinyapp.https.types;

import com.milalix.tinyapp.models.SplashInfo;

/**
 * The splash answer of the API server: {"data": {"status": "1", "data": {...}}}.
 */
public class SplashInfoResponse {

    private SplashData data;

    public SplashData getData() {
        return data;
    }

    public static class SplashData {

        /**
         * Kept as text, so compare it with the string "1", not with a number.
         */
        private String status;
        private SplashInfo data;

        public String getStatus() {
            return status;
        }

        public SplashInfo getData() {
            return data;
        }
    }
}
