package SelveVik;

/**
 * Function descriptor whose invoke always returns null; the optional flag is reported by
 * getActiveConnectionCount.
 */
public class StubFunction extends AbstractRoutine {
   private boolean active;

   public StubFunction(String name, int type, int minArgs, int maxArgs) {
      // Defaults the flag to false.
      this(name, type, minArgs, maxArgs, false);
   }

   public StubFunction(String name, int type, int minArgs, int maxArgs, boolean active) {
      super(name, type, minArgs, maxArgs);
      this.active = active;
   }

   @Override
   public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
      return null;
   }

   @Override
   public boolean getBufferLength() {
      return true;
   }

   @Override
   public boolean getActiveConnectionCount() {
      return this.active;
   }
}
