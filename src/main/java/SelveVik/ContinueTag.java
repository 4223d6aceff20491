/*
 * Implements the continue tag as a node that takes no attributes and, on every visit, throws
 * ContinueOutsideException so control unwinds to whichever caller catches it.
 */
package SelveVik;

/**
 * <q>continue</q> tag implementation
 */
public class ContinueTag implements Visitable  {

    static final PrefixedNames CONTINUE_TAG_DEF =
    new PrefixedNames("continue", "rsb:continue", "api:continue", "arc:continue");
    private String name = null;
    private XmlElement element;

    /**
     * Any attribute fails construction; a null attribute list counts as none.
     */
    public ContinueTag( XmlElement el ) throws ContextualException{
        element = el;
        name = CONTINUE_TAG_DEF.resolveForRequest( element );
        if (element.attributes != null && element.attributes.size() != 0){
            throw new ContextualException( getName(), getName() + " should not have any attributes.", element);
        }
    }

    @Override
    public void accept(Context context) throws CodedException2{
        context.setLevel(element.level);
        context.notifyStart( this );
        // The finally block still reports the end, although the throw always leaves.
        try{
            throw new ContinueOutsideException(element);
        }finally{
            context.notifyEnd( this );
        }
    }

    public String getName() {
        return name;
    }

}
