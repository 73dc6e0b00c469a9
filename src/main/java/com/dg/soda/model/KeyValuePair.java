package com.dg.soda.model;

/**
 * A POJO to house a key and its value. Pairs are equal when their keys are equal.
 */
public class KeyValuePair {
    private String key;
    private String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return (key == null) ? 0 : key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KeyValuePair)) {
            return false;
        }
        KeyValuePair other = (KeyValuePair) obj;
        return (key == null) ? other.key == null : key.equals(other.key);
    }
}
