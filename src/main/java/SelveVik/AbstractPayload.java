package SelveVik;

/**
 * Abstract base class for payloads.
 */
public abstract class AbstractPayload {
}
