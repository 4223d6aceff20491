package SelveVik;

public interface ValueBinder {
    BindResult bind(SyntaxNode node, Object value, ValueConverter3 converter) throws FunctionException;
}
