package SelveVik;

//MaxFilter
//track the maximum rate sample during the last window of time

class WindowedFilter {

    
    /**
     * Holds the best, second and third maximum samples, newest-preferred; samples[0] is the
     * current maximum.
     */
    private RateSample[] samples = new RateSample[3];

    // Starts with all samples set to a zero delivery rate.
    public WindowedFilter() {
        RateSample firstSample = new RateSample();
        firstSample.deliveryRate = 0.0;
        resetAll(firstSample);
    }

    /**
     * All three slots point to the same object, which is safe because the samples are replaced,
     * never modified.
     */
    private RateSample resetAll(RateSample firstSample) {
       for (int i = 0; i < samples.length; i ++) 
           samples[i] = firstSample;
       return samples[0];
    }


    // Updates best estimates with new sample, expiring old samples as needed.
    // sample is the new measurement; window is the max age of any estimate.
    private RateSample updateSamples(int windowMicros, RateSample sample) {
    
        double dt = sample.interval - samples[0].interval;
        if (dt > windowMicros) {
            // Passed entire window without a new sample so make 2nd choice the new sample.
          samples[0] = samples[1];
          samples[1] = samples[2];
          samples[2] = sample;
     
          // If the promoted sample is also too old, the samples are shifted again, so at most two
          // stale samples are dropped.
          if (sample.interval - samples[0].interval > windowMicros) {
            samples[0] = samples[1];
            samples[1] = samples[2];
            samples[2] = sample;
          }
        } else if (samples[1].interval == samples[0].interval && dt > windowMicros/4.0) {
          // We've passed a quarter of the window without a new sample so take a 2nd choice from the 2nd quarter of the window.
          samples[2] = sample;
          samples[1] = sample;
        } else if (samples[2].interval == samples[1].interval && dt > windowMicros/2.0) {
          // We've passed half the window without finding a new joint 3rd choice sample so clear out the 3rd sample in favor of this one.
          samples[2] = sample;
        }
        return samples[0];
    }
    // End of Method updateSamples

    // Updates the windowed max with a new sample taken at time now.
    public RateSample update(int windowMicros, long now, RateSample sample) {
        // The caller's sample is modified: its interval is overwritten with the time.
        sample.interval = now; // stored as long
    
        // A new maximum, or a window passed since even the third sample, restarts all three slots
        // with this sample.
        if (sample.deliveryRate >= samples[0].deliveryRate ||
			(sample.interval - samples[2].interval > windowMicros)) {
            return resetAll(sample);
        }
        if (sample.deliveryRate >= samples[1].deliveryRate) {
          samples[2] = samples[1] = sample;
        } else if (sample.deliveryRate >= samples[2].deliveryRate) {
          samples[2] = sample;
        }
    
        return updateSamples(windowMicros, sample);
    }
} // end WindowedFilter
