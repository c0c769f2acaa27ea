/*
 * Plain holder of a name, an address and an enabled flag, all unset initially.
 */
package com.torvofen;

public final class ValueHolder {
    String name;
    String address;
    boolean enabled;

    public ValueHolder() {
        name = null;
        address = null;
        enabled = false;
    }
}
