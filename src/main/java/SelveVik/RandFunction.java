package SelveVik;

import java.util.Random;

/**
 * Random number function.
 */
public class RandFunction extends SqlFunction {

    private static final Random RANDOM = new Random();

    public RandFunction() {
        // The last two arguments look like the allowed argument range, 0 to 1, since no-argument
        // calls are handled below.
        super("RAND", 8, 0, 1);
    }
    
    @Override
    public Object invoke(final FunctionCallContext evalEngine, final Object[] args) throws Exception {
        checkArgCount(args);
        
        // Return a random double value between 0.0 and 1.0. 
        if (args.length == 0) {
            // Without a seed a shared generator is used, so each call returns the next value
            // of one sequence.
            return randomNow();
        }
        // Use the first argument as the seed that should be used to generate the random double value.
        return randomFromSeed(calendar.readLong(args[0], 0));
    }
    
    @Override
    public boolean isDeterministic() {
        return false;
    }
    
    private double randomNow() {
        return RANDOM.nextDouble();
    }
    
    private double randomFromSeed(final long seed) {
        // A new generator per call, so that the same seed always gives the same value.
        return new Random(seed).nextDouble();
    }
}
