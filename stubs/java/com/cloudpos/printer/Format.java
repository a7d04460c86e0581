/*
 * Stand-in for the CloudPOS SDK's print format: named parameters such as "align" and
 * "HRI-location".
 */
package com.cloudpos.printer;

import java.util.LinkedHashMap;
import java.util.Map;

public class Format {
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public void remove(String name) {
        parameters.remove(name);
    }

    @Override
    public String toString() {
        return parameters.toString();
    }
}
