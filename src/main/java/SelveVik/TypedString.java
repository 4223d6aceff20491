package SelveVik;

/**
 * <p>
 * An error with code 310.</p>
 */
class TypedString extends ProtocolException {

    public TypedString(String typeName) {
        super(310, typeName);
    }

}
