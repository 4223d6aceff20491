/*
 * Forwards every attribute operation to the item that the context returns as current at the moment
 * of the call. This object holds no attributes of its own. Its view follows the context, so it
 * shows a different item whenever the current item changes. The context is given once, in the
 * constructor.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Provides a structured map that uses a context as a delegate
 *
 */
public class DelegatingContext extends Attribute {

    private Context context = null;
    String separator = "_";

    /**
     * Constructor
     */
    public DelegatingContext(Context context) {
        // The context must not be null, because every method calls currentItem on it.
        this.context = context;
    }

    @Override
    public void setVariable(String name, String value) {
        // Writes go to the item that is current now. Suppose setVariable runs, then the context
        // moves to another item, then a lookup runs. The lookup reads the new item and does not
        // see the value.
        context.currentItem().setVariable(name, value);
    }

    @Override
    public void push(Attribute n) {
        context.currentItem().push(n);
    }

    @Override
    public void assign(String path, String value) throws CodedException2 {
        context.currentItem().assign(path, value);
    }

    /**
     * Remove a node
     */
    @Override
    public void remove(String name) throws CodedException2 {
        // Any CodedException2 thrown by the current item passes through unchanged, here and in the
        // other forwarding methods.
        context.currentItem().remove(name);
    }

    @Override
    public void clear() {
        context.currentItem().clear();
    }

    @Override
    public Attribute getChild(String key, boolean ifInScope) throws CodedException2 {
        return context.currentItem().getChild(key, ifInScope);
    }

    @Override
    public void attach(Attribute node,
                       boolean passIfMissingKey) throws CodedException2 {
        context.currentItem().attach(node, passIfMissingKey);
    }

    @Override
    public String getValue(String label,
                           boolean string) throws CodedException2 {
        return context.currentItem().getValue(label, string);
    }

    @Override
    public String getValueAt(String prefix,
                             boolean string,
                             int max) throws CodedException2 {
        return context.currentItem().getValueAt(prefix, string, max);
    }

    @Override
    public int getCount(String prefix,
                        boolean string) throws CodedException2 {
        return context.currentItem().getCount(prefix, string);
    }

    @Override
    public Vector getValues(String path,
                            boolean includeKeys) {
        // Both arguments reach the current item unchanged. The result is whatever Vector that item
        // returns.
        return context.currentItem().getValues(path, includeKeys);
    }

    @Override
    public String getRawValue(String path,
                              boolean includeKeys) {
        return context.currentItem().getRawValue(path, includeKeys);
    }

    @Override
    public ArrayList getKeys() {
        return context.currentItem().getKeys();
    }

    @Override
    public String lookup(String path) {
        return context.currentItem().lookup(path);
    }

    @Override
    public HashMap asMap() {
        return context.currentItem().asMap();
    }

    @Override
    public Vector getAll(String path,
                         boolean includeKeys) {
        return context.currentItem().getAll(path, includeKeys);
    }

    /**
     * Rename an attribute
     */
    @Override
    public void rename(String path, String name) throws CodedException2 {
        context.currentItem().rename(path, name);
    }

    @Override
    public boolean matches(String pattern,
                           String value) {
        return context.currentItem().matches(pattern, value);
    }

    @Override
    public void put(String name, String value) {
        context.currentItem().put(name, value);
    }

    @Override
    public void putList(String name, Vector values) {
        context.currentItem().putList(name, values);
    }

    @Override
    public void store(String name, String value) {
        context.currentItem().store(name, value);
    }

}
