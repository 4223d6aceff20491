package SelveVik;

/**
 * Defines methods to resolve values of configuration properties.
 */
public interface PropertyResolver {
    /**
     * Resolves a value of a configuration property.
     * @param property The name or key of the property.
     * @param defaultValue Default value of the property.
     * @return Resolved value.
     */
    String resolve(String property, String defaultValue);
}
