// Stand-in for the SSH library's algorithm factory: the names of the algorithms of one kind.
package com.maverick.ssh.components;

import java.util.List;

public class ComponentFactory {

    private final List<String> names;

    public ComponentFactory(List<String> names) {
        this.names = names;
    }

    /** The names, comma-separated, most preferred first. */
    public String list() {
        return String.join(",", names);
    }
}
