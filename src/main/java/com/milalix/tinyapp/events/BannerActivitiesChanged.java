/*
 * Event carrying only the outcome of a banner activities request as a DataReqResult; the list
 * itself is stored in AppContext.
 */
package com.milalix.tinyapp.events;

import com.milalix.tinyapp.https.DataReqResult;

public class BannerActivitiesChanged {

    private final DataReqResult result;

    public BannerActivitiesChanged(DataReqResult result) {
        this.result = result;
    }

    public DataReqResult getResult() {
        return result;
    }
}
