package SelveVik;

/**
 * Adds nothing to ScriptContext.
 */
public class StubElement extends ScriptContext {

}
