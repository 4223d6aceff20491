package SelveVik;

public abstract class AbstractNode implements Copyable {
   public abstract boolean isEmptyNode();

   public abstract TypedValue toTypedValue();

   @Override
   public abstract Object clone();

   protected abstract void copyFrom(AbstractNode other);
}
