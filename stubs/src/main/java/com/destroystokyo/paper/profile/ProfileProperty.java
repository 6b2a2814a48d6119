// Stand-in for Paper's profile API: one named profile property; the signature is taken and not checked.
package com.destroystokyo.paper.profile;

public class ProfileProperty {
    private final String name;
    private final String value;

    public ProfileProperty(String name, String value, String signature) {
        this.name = name;
        this.value = value;
    }

    public ProfileProperty(String name, String value) {
        this(name, value, null);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
