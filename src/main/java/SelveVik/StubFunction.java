package SelveVik;

/**
 * Descriptor of a server-side function: invoke always returns null, as the value comes from the
 * result column; the optional flag tells whether it is an aggregate.
 */
public class StubFunction extends AbstractRoutine {
   private boolean aggregate;

   public StubFunction(String name, int type, int minArgs, int maxArgs) {
      // Defaults the flag to false.
      this(name, type, minArgs, maxArgs, false);
   }

   public StubFunction(String name, int type, int minArgs, int maxArgs, boolean aggregate) {
      super(name, type, minArgs, maxArgs);
      this.aggregate = aggregate;
   }

   @Override
   public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
      return null;
   }

   @Override
   public boolean isServerSide() {
      return true;
   }

   @Override
   public boolean isAggregate() {
      return this.aggregate;
   }
}
