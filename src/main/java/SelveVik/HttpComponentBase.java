package SelveVik;

/** The name some callers use for the HTTP client component. */
public class HttpComponentBase extends ComponentBase {
}
