package SelveVik;

/**
 * Base for expression nodes. A subclass that folds to a constant overrides isConstant and
 * getValue, and every alias below follows those two.
 */
public abstract class AbstractNode implements Copyable {
   /**
    * Whether the node folds to a constant value; a plain node does not.
    */
   public boolean isConstant() {
      return false;
   }

   /**
    * The constant value of the node, or the null value when it has none.
    */
   public TypedValue getValue() {
      return TypedValue.nullValue();
   }

   // The callers name the same pair in several ways; each of these reads the two above.

   public boolean hasValue() {
      return isConstant();
   }

   public boolean canEvaluate() {
      return isConstant();
   }

   public boolean asBoolean() {
      return isConstant();
   }

   public boolean hasWrappedValue() {
      return isConstant();
   }

   /**
    * The negation of isConstant, so it is true for every plain node.
    */
   public boolean isEmptyNode() {
      return !isConstant();
   }

   public TypedValue evaluate() {
      return getValue();
   }

   public TypedValue constantValue() {
      return getValue();
   }

   public TypedValue toValue() {
      return getValue();
   }

   public TypedValue getTypedValue() {
      return getValue();
   }

   public TypedValue toTypedValue() {
      return getValue();
   }

   public TypedValue getConstant() {
      return getValue();
   }

   public TypedValue getConstantValue() {
      return getValue();
   }

   /**
    * Called when a child node is attached below this one; a plain node keeps no children.
    */
   protected void onChildAttached(AbstractNode child) {
   }

   /**
    * Abstract, so every concrete node must build its own copy and then carry the remaining state
    * over with copyFrom.
    */
   @Override
   public abstract Object clone();

   /**
    * Copies the state that clone() does not pass to a constructor; a plain node has none.
    */
   protected void copyFrom(AbstractNode other) {
   }
}
