/*
 * Defines a closed set of error constants, each with a fixed message and an ordinal given in
 * declaration order, so they sort like an enum. toString returns the message alone, the format
 * methods append a space and a value, and compareTo orders constants by ordinal. The constructor
 * is private, so the constants declared here are the only instances.
 */
package SelveVik;

/**
 * Centralized catalogue of error conditions for the xBase engine.
 *
 * Each ErrorCode wraps a human-readable description and exposes convenience
 * helpers for formatting text and comparing error identifiers.
 */
public class ErrorCode implements Comparable {

    /**
     * Returned unchanged by toString and used as the prefix by every format method.
     */
    private final String message;

    /**
     * Private, so the 79 constants below are the only instances; equality stays Object identity
     * because equals and hashCode are not overridden.
     */
    private ErrorCode(String text)
    {
        this.message = text;
    }

    @Override
    public String toString()
    {
        return message;
    }

    /**
     * Always inserts one space: LOCK_TIMEOUT.formatWithNumber(42) gives "Lock timeout. 42" and
     * ROW_LOCK_ERROR gives "Row lock error 42".
     */
    public String formatWithNumber(long number) {
        return message + " " + String.valueOf(number);
    }

    public String formatWithText(String text) {
        // A null text becomes the word "null" because a String argument resolves to
        // String.valueOf(Object).
        return message + " " + String.valueOf(text);
    }

    /**
     * Delegates directly, so both names give identical strings.
     */
    public String format(String text) {
        return formatWithText(text);
    }

    public int compareOrdinal(ErrorCode error)
    {
        // Ordinals run from 0 to 78, so the subtraction cannot overflow; FORMAT_ERROR against
        // LOCK_TIMEOUT gives 0 - 34 = -34. A null argument throws NullPointerException.
        return ordinal - error.ordinal;
    }

    @Override
    public int compareTo(Object value) {
        // The cast makes any non-ErrorCode argument throw ClassCastException, so mixing types in a
        // sorted collection fails.
        return compareOrdinal((ErrorCode) value);
    }

    /**
     * First constant, ordinal 0; inserting, removing or moving a constant shifts the ordinal of
     * every later one and with it their compareTo order.
     */
    public static final ErrorCode FORMAT_ERROR = new ErrorCode("Exception in xBase core");
    public static final ErrorCode ENV_ASSIGN_ERROR = new ErrorCode("Cannot assign environment variable");
    public static final ErrorCode INVALID_STRING = new ErrorCode("Incorrect string value");
    public static final ErrorCode FILE_LAYOUT_BROKEN = new ErrorCode("File layout is broken.");
    public static final ErrorCode STORAGE_READ_ERROR = new ErrorCode("Cannot read data storage.");
    public static final ErrorCode STORAGE_WRITE_ERROR = new ErrorCode("Cannot write data storage.");
    public static final ErrorCode ROW_TIMESTAMP_ERROR = new ErrorCode("Row may containt sigle time stamp only");
    public static final ErrorCode DRIVER_CONNECT_ERROR = new ErrorCode("Cannot instantiate xbase core driver connection");
    public static final ErrorCode IMPORT_FAILED = new ErrorCode("Data import failed");
    public static final ErrorCode EXPORT_FAILED = new ErrorCode("Data export failed");
    public static final ErrorCode STORAGE_UNDECLARED = new ErrorCode("Data storage is not declared");
    public static final ErrorCode STORAGE_NOT_CLEANED = new ErrorCode("Data storage space is not cleaned");
    public static final ErrorCode SCHEMA_VERSION_CHANGED = new ErrorCode("Data storage schema version changed");
    public static final ErrorCode HEADER_WRITE_ERROR = new ErrorCode("Cannot write datastorage header");
    public static final ErrorCode HEADER_READ_ERROR = new ErrorCode("Cannot read datastorage header.");
    public static final ErrorCode PACK_FAILED = new ErrorCode("Cannot pack datastorage");
    public static final ErrorCode ROW_LOCK_ERROR = new ErrorCode("Row lock error");
    public static final ErrorCode ROW_UNLOCK_ERROR = new ErrorCode("Row unlock error");
    /**
     * Ordinal 18, distinct from STORAGE_READ_ONLY at 32 despite the similar text; comparing them
     * gives 18 - 32 = -14.
     */
    public static final ErrorCode STORAGE_READ_ONLY_FLAG = new ErrorCode("Storage is read-only");
    public static final ErrorCode ROW_CREATE_ERROR = new ErrorCode("Cannot create row");
    public static final ErrorCode ROW_UPDATE_ERROR = new ErrorCode("Cannot update row");
    public static final ErrorCode ROW_DELETE_ERROR = new ErrorCode("Cannot delete row");
    public static final ErrorCode DB_CREATE_ERROR = new ErrorCode("Cannot create database");
    public static final ErrorCode TEMP_DB_CREATE_ERROR = new ErrorCode("Cannot create temporary database");
    public static final ErrorCode ISOLATED_DB_CREATE_ERROR = new ErrorCode("Cannot create isolated database");
    public static final ErrorCode DB_OPEN_ERROR = new ErrorCode("Cannot open database");
    public static final ErrorCode UNSUPPORTED_ACCESS_MODE = new ErrorCode("Unsupported database access mode");
    public static final ErrorCode UNSUPPORTED_ISOLATED_ACCESS_MODE = new ErrorCode("Unsupported isolated database access mode");
    public static final ErrorCode ISOLATED_DB_OPEN_ERROR = new ErrorCode("Cannot open isolated database");
    public static final ErrorCode DB_SHRINK_ERROR = new ErrorCode("Cannot shrink database");
    public static final ErrorCode INVALID_PAGE_COUNT = new ErrorCode("Invalid page count.");
    public static final ErrorCode CACHE_SYSTEM_ERROR = new ErrorCode("Cannot access file caching system.");
    public static final ErrorCode STORAGE_READ_ONLY = new ErrorCode("Data storage is read-only");
    public static final ErrorCode FILE_LOCK_ERROR = new ErrorCode("Cannot lock/unlock file or stream position.");
    public static final ErrorCode LOCK_TIMEOUT = new ErrorCode("Lock timeout.");
    public static final ErrorCode STORAGE_LOCK_FAILURE = new ErrorCode("Storage lock failure.");
    public static final ErrorCode FILE_OPEN_ERROR = new ErrorCode("Cannot open file or stream.");
    public static final ErrorCode STORAGE_UNAVAILABLE = new ErrorCode("Storage is not available.");
    public static final ErrorCode STORAGE_OPEN_ERROR = new ErrorCode("Cannot open data storage.");
    public static final ErrorCode STORAGE_CREATE_ERROR = new ErrorCode("Cannot create data storage.");
    public static final ErrorCode STORAGE_CLOSED_ERROR = new ErrorCode("Error happened while storage was closed.");
    public static final ErrorCode STORAGE_LINK_ERROR = new ErrorCode("Cannot link data storage.");
    public static final ErrorCode LINK_CREATE_ERROR = new ErrorCode("Cannot create data storage link.");
    public static final ErrorCode LINK_UPDATE_ERROR = new ErrorCode("Cannot update data storage link.");
    public static final ErrorCode LINK_DELETE_ERROR = new ErrorCode("Cannot delete data storage link.");
    public static final ErrorCode INVALID_ALIAS = new ErrorCode("Invalid name or alias.");
    public static final ErrorCode LOCK_RELEASE_ERROR = new ErrorCode("Cannot release lock.");
    public static final ErrorCode INTERNAL_ERROR = new ErrorCode("Internal error.");
    public static final ErrorCode INVALID_COLUMN_TYPE = new ErrorCode("Column type is invalid.");
    public static final ErrorCode LOCK_POLICY_INIT_ERROR = new ErrorCode("Cannot initialize lock policy.");
    public static final ErrorCode HEADER_BROKEN = new ErrorCode("Data storage header is broken.");
    public static final ErrorCode HEADER_CREATE_ERROR = new ErrorCode("Cannot create data storage header.");
    public static final ErrorCode ROW_ALLOCATION_ERROR = new ErrorCode("Row structure cannot be allocated.");
    public static final ErrorCode DEFAULT_ROW_CREATE_ERROR = new ErrorCode("Cannot create default row.");
    public static final ErrorCode DEFAULT_ROW_MISSING = new ErrorCode("Default row is not available.");
    public static final ErrorCode FILTER_NOT_SATISFIED = new ErrorCode("Filter is not satisfied.");
    public static final ErrorCode CONSTRAINT_FAILURE = new ErrorCode("Constraint failure.");
    public static final ErrorCode READ_ONLY_LIMIT_FAILURE = new ErrorCode("Read-only limitation failure.");
    public static final ErrorCode AFTER_UPDATE_FAILURE = new ErrorCode("After row update failure.");
    public static final ErrorCode AFTER_DELETE_FAILURE = new ErrorCode("After row delete failure");
    /**
     * Ordinal 60; messages differ in trailing punctuation, and this one's period appears before
     * the space the format methods add.
     */
    public static final ErrorCode INDEX_NOT_FOUND = new ErrorCode("Index not found.");
    public static final ErrorCode KEY_NOT_FOUND = new ErrorCode("Cannot find key value.");
    public static final ErrorCode KEY_NAVIGATION_ERROR = new ErrorCode("Cannot navigate key value.");
    public static final ErrorCode INDEX_ALREADY_EXISTS = new ErrorCode("Index with this name is existing already.");
    public static final ErrorCode KEY_ORDER_BROKEN = new ErrorCode("Broken order of key values.");
    public static final ErrorCode TABLE_CLOSED = new ErrorCode("Table is closed.");
    public static final ErrorCode INVALID_COLUMN_NAME = new ErrorCode("Invalid column name");
    public static final ErrorCode INVALID_COLUMN_INDEX = new ErrorCode("Invalid column's index.");
    public static final ErrorCode STRING_TOO_LONG = new ErrorCode("String length is exceeding maximum size.");
    public static final ErrorCode CHARACTER_TOO_LONG = new ErrorCode("Character value is exceeding max size.");
    public static final ErrorCode STORAGE_SHARING_FAILURE = new ErrorCode("Data storage sharing failure.");
    public static final ErrorCode INDEX_CREATE_ERROR = new ErrorCode("Cannot create index.");
    /**
     * The message already ends in ": ", so formatting "idx" yields "Cannot access index:  idx"
     * with two spaces; DB_ACCESS_ERROR below behaves the same.
     */
    public static final ErrorCode INDEX_ACCESS_ERROR = new ErrorCode("Cannot access index: ");
    public static final ErrorCode DB_ACCESS_ERROR = new ErrorCode("Cannot access database: ");
    public static final ErrorCode INDEX_DETACH_ERROR = new ErrorCode("Cannot detach index.");
    public static final ErrorCode DUPLICATE_KEY = new ErrorCode("Duplicating key value.");
    public static final ErrorCode INVALID_INDEX_SPEC = new ErrorCode("Index is not specified correctly.");
    public static final ErrorCode INVALID_INDEX_EXPRESSION = new ErrorCode("Invalid index expression");
    /**
     * Last constant, ordinal 78; a constant appended after it gets 79 without shifting any
     * existing order.
     */
    public static final ErrorCode INVALID_INDEX_COLUMN_EXPRESSION = new ErrorCode("Invalid column name in index expression");


    /**
     * Counter that assigns each instance its ordinal in declaration order.
     */
    private static int nextOrdinal = 0;
    /**
     * Java runs static initializers in textual order, so each constant above is built while
     * nextOrdinal still holds its default 0 and takes 0, 1, 2 and so on; the explicit "= 0" runs
     * only after all 79 exist and resets the counter without touching them.
     */
    private final int ordinal = nextOrdinal++;

}
