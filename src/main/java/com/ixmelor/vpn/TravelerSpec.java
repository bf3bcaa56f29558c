/*
 * Holds a traveler key and its display name. toString gives the name, which the list shows and
 * sorts by.
 */
package com.ixmelor.vpn;

final class TravelerSpec {
    String key;
    private String name;

    public TravelerSpec(String k, String n) {
        key = k;
        name = n;
    }

    @Override
    public String toString() {
        return name;
    }
}
