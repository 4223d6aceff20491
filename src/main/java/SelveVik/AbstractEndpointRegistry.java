package SelveVik;

/**
 * Base class for a registry of endpoints and options. The setters
 * synchronize on an internal lock.
 */
public abstract class AbstractEndpointRegistry {
    /**
     * A single private lock serializes all setters, but the abstract finders are not locked by
     * callers outside these methods.
     */
    protected final Object lock = new Object();

    /**
     * Add available endpoint.
     *
     * @param endpoint endpoint to add
     */
    public abstract void register(Endpoint endpoint);

    /**
     * Gets the array of endpoint names
     *
     * @return array of endpoint names
     */
    public abstract String[] getNames();

    /**
     * Gets endpoint by name
     *
     * @param endpointName name of endpoint to get
     * @return return found endpoint or null if not found
     */
    public abstract Endpoint find(String endpointName);

    /**
     * Returns an array of all the available options
     *
     * @return the array of available options
     */
    public abstract String[] getOptionNames() throws Exception;

    /**
     * Adds the specified {@link Option} to available options
     *
     * @param option the {@link Option} to add
     */
    public abstract void addOption(Option option);

    /**
     * Finds the specified {@code Option}
     *
     * @param optionName the name of the {@link Option} to find
     * @return the Option with the specified name; null if none
     */
    public abstract Option findOption(String optionName);

    /**
     * Sets the particular value for the specified option in the specified endpoint.
     *
     * @param endpointName the name of the {@link Endpoint}
     * @param optionName the name of the {@link Option} within the endpoint
     * @param value       the new value for the option
     * @throws Exception if there are any errors setting the value
     */
    public void setOptionValue(String endpointName, String optionName, int value) throws Exception {
        // The lookup and the update happen under one lock, so the endpoint cannot change in
        // between.
        synchronized(lock) {
            Endpoint endpoint = find(endpointName);
            // An unknown endpoint name is ignored without error.
            if (null != endpoint) {
                endpoint.setOption(optionName, value);
            }
        }
    }

    /**
     * Sets the particular access privilege for the specified option.
     *
     * @param endpointName the name of the {@link Endpoint}
     * @param optionName the name of the {@link Option} within the endpoint
     * @param privilege   the new access privilege for the option
     * @throws Exception if there are any errors setting the access privilege for the option
     */
    public void setOptionPrivilege(String endpointName, String optionName, Privilege privilege) throws Exception {
        synchronized(lock) {
            Endpoint endpoint = find(endpointName);
            if (null != endpoint) {
                endpoint.setOption(optionName, privilege);
            }
        }
    }

    /**
     * Sets the priority of the specified option.
     *
     * @param optionName the name of the option
     * @param priority    the priority for the option
     * @throws Exception if there are any errors
     */
    public void setPriority(String optionName, int priority) throws Exception {
        synchronized(lock) {
            Option option = findOption(optionName);
            // An unknown option name is ignored without error.
            if (null != option) {
                option.setPriority(priority);
            }
        }
    }

    /**
     * Applies an access privilege to the specified option.
     *
     * @param optionName the name of the option to apply the access privilege against
     * @param privilege   the access privilege to apply
     */
    public void applyPrivilege(String optionName, Privilege privilege) {
        synchronized(lock) {
            Option option = findOption(optionName);
            // An unknown option is skipped without error.
            if (null != option) {
                option.apply(privilege);
            }
        }
    }

    // The server's names for the same operations: databases are the endpoints, accounts the options.
    public Endpoint getDatabase(String name) { return find(name); }

    public Endpoint findDatabase(String name) { return find(name); }

    public Endpoint getPrivileges(String database) { return find(database); }

    public String[] getDatabaseNames() { return getNames(); }

    public void addDatabase(Endpoint database) { register(database); }

    public void addPrincipal(Option account) { addOption(account); }

    public Option findAccount(String name) { return findOption(name); }

    /** Grants a privilege on one database, or server-wide. */
    public void grant(String database, String account, Privilege privilege) throws Exception { setOptionPrivilege(database, account, privilege); }

    public void grant(String account, Privilege privilege) { applyPrivilege(account, privilege); }

    /** Grants privilege bits on one database, or server-wide. */
    public void grant(String database, String account, int bits) throws Exception { setOptionValue(database, account, bits); }

    public void grant(String account, int bits) throws Exception { setPriority(account, bits); }
}
