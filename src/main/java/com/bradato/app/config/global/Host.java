/*
 * Names one host, comparing and hashing by that name alone.
 */
package com.bradato.app.config.global;

/**
 * A host named in the topology's hosts list.
 */
public class Host {
    private final String name;

    public Host(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Node.eq treats two null names as equal, matching hashCode's 0 for a null name.
        return obj instanceof Host && Node.eq(name, ((Host) obj).name);
    }

    @Override
    public String toString() {
        return name;
    }
}
