package SelveVik;

/**
 * One authentication scheme of a {@link NamedRegistry}, as listed by sys_auth_schemes.
 */
public interface RegistryEntry {
    String getAuthScheme();

    boolean isInteractive();

    String getTokenStore();
}
