package SelveVik;

/**
 * @enum DataFormat
 * @brief Enumeration of supported data formats.
 *
 * This enum defines the supported data formats.
 */
enum DataFormat {
    /* @brief Represents JSON (JavaScript Object Notation) format. */
    JSON,
    /* @brief Represents XML (eXtensible Markup Language) format. */
    XML,
    /* @brief Represents HTTP header format. */
    HTTP_HEADER,
    /* @brief Represents key-value format. */
    KEY_VALUE,
    /* @brief Represents parameter format. */
    PARAMETER,
    /* @brief Represents custom delimiter format. */
    CUSTOM_DELIMITER
}
