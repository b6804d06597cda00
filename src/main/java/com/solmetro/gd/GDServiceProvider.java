package com.solmetro.gd;

/**
 * An application providing services to this one, addressed over ICC.
 */
public class GDServiceProvider {

    private final String identifier;

    private final String address;

    public GDServiceProvider(String identifier, String address) {
        this.identifier = identifier;
        this.address = address;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getAddress() {
        return address;
    }
}
