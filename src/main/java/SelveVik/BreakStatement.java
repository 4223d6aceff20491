package SelveVik;

/**
 * <q>break</q> tag implementation: ends the enclosing enum or call.
 */
public class BreakStatement implements Visitable {

    static final PrefixedNames BREAK =
    new PrefixedNames("break", "rsb:break", "api:break", "arc:break");
    private String name = null;
    private XmlElement element;

    public BreakStatement( XmlElement el ) throws ContextualException{
        element = el;
        name = BREAK.resolveForRequest( element );
        if (element.attributes != null && element.attributes.size() != 0){
            throw new ContextualException( getName(), getName() + " should not have any attributes.", element);
        }
    }

    @Override
    public void accept(Context context) throws CodedException2{
        context.setLevel(element.level);
        context.notifyStart( this );
        try{
            // The enclosing enum or call catches it and stops iterating.
            throw new BreakOutsideException(element);
        }finally{
            context.notifyEnd( this );
        }
    }

    public String getName() {
        return name;
    }

}
