package com.dalrelor.bdi.objects;

/**
 * A unit reply of the form "code:description", e.g. BS003. The code is "" when the reply had none.
 */
public class BDIResponseCode {
    private final String code;
    private final String description;

    public BDIResponseCode(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
