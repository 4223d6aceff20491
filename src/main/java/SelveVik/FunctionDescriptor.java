package SelveVik;

import java.util.ArrayList;

/** An expression element that describes a function call. */
public class FunctionDescriptor implements Copyable, QueryModelElement
{
  /** The function name. */
  private final String name;
  /** Arguments for the function. */
  private final ArrayList<String> args;
  private final BoundedRowSet options;
  private final boolean enabled;

  public FunctionDescriptor(String name, ArrayList<String> args,
                            BoundedRowSet options, boolean enabled) {
    this.name = name;
    this.args = args;
    this.options = options;
    this.enabled = enabled;
  }

  /**
   * Copies the argument list and options by clone so that changes to the copy do not reach the
   * original. Throws NullPointerException if either is null.
   */
  private FunctionDescriptor(FunctionDescriptor fc) {
    name = fc.getName();
    enabled = fc.isEnabled();
    args = (ArrayList<String>)fc.getArgs().clone();
    options = (BoundedRowSet)fc.getOptions().clone();
  }

  public BoundedRowSet getOptions() {
    return options;
  }

  /** Name of the function. */
  public String getName() {
    return name;
  }

  /** A list containing all the arguments to be passed to this function. */
  public ArrayList<String> getArgs() {
    return args;
  }

  /**
   * Visitors reach a function call through visitCheck.
   */
  public void accept(ExpressionVisitor visitor) throws Exception {
    visitor.visitCheck(this);
  }

  /** Returns copy of this element. */
  @Override
  public Object clone() {
    return new FunctionDescriptor(this);
  }

  public boolean isEnabled() {
    return enabled;
  }

}
