/*
 * A ChangeFlags preset of kind DEFAULT, with both flags true and 0 as the last setting.
 */
package SelveVik;

class DefaultDispatcher extends ChangeFlags {
    public DefaultDispatcher(TransformContext parentEnv) {
        super(parentEnv, ChangeFlags.Kind.DEFAULT, true, true, 0);
    }
}
