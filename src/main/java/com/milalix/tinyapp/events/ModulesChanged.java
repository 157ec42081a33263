/*
 * Event for one module list request; the type, such as "mp3", "mp4" or "podcast", is the same key
 * under which AppContext stores the modules.
 */
package com.milalix.tinyapp.events;

import com.milalix.tinyapp.https.DataReqResult;

public class ModulesChanged {

    private final String type;
    private final DataReqResult result;

    public ModulesChanged(String type, DataReqResult result) {
        this.type = type;
        this.result = result;
    }

    public String getType() {
        return type;
    }

    public DataReqResult getResult() {
        return result;
    }
}
