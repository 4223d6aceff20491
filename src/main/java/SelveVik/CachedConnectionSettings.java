package SelveVik;

import java.util.Locale;

/**
 * Lazily parses each setting on first use and caches it, so later property changes are not seen.
 */
public class CachedConnectionSettings {

    private ConnectionContext properties;

    //region State
    private Integer verbosity;
    private Boolean queryPassthrough;
    private Boolean disableTelemetry;
    private Boolean realDb;
    private Boolean upperCaseIdentifiers;
    private Locale locale;
    //endregion

    public CachedConnectionSettings(ConnectionContext properties) {
        this.properties = properties;
    }

    /**
     * Gets the verbosity setting.
     *
     * @return the verbosity, 1 if not set or not a number
     */
    public int getVerbosity() {
        if (this.verbosity == null) {
            String value = this.properties.getProperty("Verbosity");
            try {
                // A missing or unparseable value gives 1.
                this.verbosity = StringUtil.parseInt(value, 1);
            } catch (CodedException2 ex) {
                this.verbosity = 1;
            }
        }
        return this.verbosity;
    }

    /**
     * Gets a value indicating whether query passthrough is enabled.
     *
     * @return true if query passthrough is enabled.
     */
    public boolean isQueryPassthrough() {
        if (this.queryPassthrough == null) {
            // The key name itself is looked up from the QueryPassthroughAlternativeName value,
            // defaulting to "QueryPassthrough".
            String value = this.properties.getProperty(
                    this.properties.getString(DriverProperty.QueryPassthroughAlternativeName, "QueryPassthrough"));

            try {
                this.queryPassthrough = StringUtil.parseBooleanStrict(value, false);
            } catch (CodedException2 ex) {
                this.queryPassthrough = false; // default to false
            }
        }
        return this.queryPassthrough;
    }

    /**
     * Gets a value indicating whether to disable telemetry.
     *
     * @return A value indicating whether to disable telemetry.
     */
    public boolean isTelemetryDisabled() {
        if (this.disableTelemetry == null) {
            String value = this.properties.getProperty("DisableTelemetry");
            // An empty connection property falls back to the DisableTelemetry system property,
            // then to false.
            if (StringUtil.isEmpty(value))
                value = StringUtil.getSystemProperty("DisableTelemetry", "false");

            try {
                this.disableTelemetry = StringUtil.parseBooleanStrict(value, false);
            } catch (CodedException2 ex) {
                this.disableTelemetry = false; // default to false
            }
        }

        return this.disableTelemetry;
    }

    /**
     * Gets a value indicating whether this is a real db.
     *
     * @return true if the RealDB setting is TRUE.
     */
    public boolean isRealDb() {
        if (this.realDb == null)
            this.realDb = StringUtil.equalsIgnoreCase(DriverInfo2.getProperty("RealDB"), "TRUE");

        return this.realDb;
    }

    /**
     * Gets a value indicating whether upper case identifiers are enabled.
     *
     * @return the UpperCaseIdentifiers setting, false by default.
     */
    public boolean isUpperCaseIdentifiers() {
        if (this.upperCaseIdentifiers == null)
            this.upperCaseIdentifiers = this.properties.getBoolean("UpperCaseIdentifiers", false);

        return this.upperCaseIdentifiers;
    }

    /**
     * Gets the locale given by the culture setting.
     *
     * @return The locale given by the culture setting.
     * @throws CodedException2 locale could not be parsed.
     */
    public Locale getLocale() throws CodedException2 {
        if (this.locale == null) {
            String value = this.properties.getProperty("culture");
            // The "culture" property takes precedence over the CultureName value.
            if (StringUtil.isEmpty(value))
                value = this.properties.getString(DriverProperty.CultureName, (String) null);

            // May throw; nothing is cached on failure, so the next call parses again.
            this.locale = DatabaseValueConverter.parseLocaleUs(value);
        }

        return this.locale;
    }
}
