package com.milalix.tinyapp.https.types;

import java.util.List;

/**
 * A list answer of the API server: {"data": {"data": [...]}}.
 */
public class BaseWrapperResponse<T> {

    /**
     * A level missing from the JSON leaves its getData returning null.
     */
    private DataWrapper<T> data;

    public DataWrapper<T> getData() {
        return data;
    }

    /**
     * Also returned on its own by the podcast call, which lacks the outer level.
     */
    public static class DataWrapper<T> {

        private List<T> data;

        public List<T> getData() {
            return data;
        }
    }
}
