package SelveVik;

/**
 * The base of SimpleElement. The sources ask nothing of it but its name: SimpleElement extends it
 * and declares no member, and neither class has a user.
 */
public abstract class BaseElement {
}
