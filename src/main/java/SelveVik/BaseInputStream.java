/*
 * Declares no members, so concrete subclasses implement InputStream's abstract read().
 */
package SelveVik;

import java.io.InputStream;

public abstract class BaseInputStream extends InputStream {
}
