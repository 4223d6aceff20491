/*
 * Gives access to a map of registry entries keyed by name.
 */
package SelveVik;

import java.util.HashMap;

public interface NamedRegistry {
    HashMap<String, RegistryEntry> getRegistry();
}
