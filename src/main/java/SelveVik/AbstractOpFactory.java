package SelveVik;

/**
 * Builds operator locations by type code and reports each type's precedence, arity and kind.
 */
public abstract class AbstractOpFactory {
    public abstract Location create(int type,Object a,Object b,Object c) throws Exception;
    public abstract Location create(int type,Object obj,Object obj2,Object obj3,boolean useObj2) throws Exception;
    public abstract Location create(int type,int i1,int i2,int i3) throws Exception;
    public abstract Location createLazy(int type,Object obj,Object obj2,Object obj3,boolean useObj2) throws Exception;
    public abstract int compare(int type,int i1,int i2,String str,boolean cmp) ;
    public abstract int getPrecedence(int type) ;
    public abstract int getArity(int type) ;
    public abstract int getKind(int type) ;
 }
