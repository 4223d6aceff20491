/*
 * AttributeValue whose constructor sets typed-value flag 24 and an indent of 3.
 */
package SelveVik;

class DefaultFormat extends AttributeValue {

    public DefaultFormat() {
        setTypedValueFlag(24, 1, false);
        indent = 3;
    }


}
