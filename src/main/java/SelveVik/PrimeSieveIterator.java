package SelveVik;

import java.math.BigInteger;

/**
 * Prime number sieve iterator for prime candidate generation.
 *
 * This class implements a segmented sieve for finding
 * prime numbers in large ranges.
 *
 */
public class PrimeSieveIterator {
    private BigInteger start, end;  // Range boundaries
    private boolean[] sieve;       // Composite markers for the current segment
    private int index;             // Current position in sieve
    /**
     * The segment is at most 32768 entries. A range that needs more is processed in several
     * segments.
     */
    private final int LOCAL_SIEVE_SIZE = 32768; // Local sieve array size
    private final int SMALL_PRIMES_COUNT = 3511; // Count of small primes used for sieving
    private int[] primes = new int[SMALL_PRIMES_COUNT]; // Array of small prime numbers
    private BigInteger step;       // Step/interval between values
    /**
     * Constructs a new prime iterator for the given range.
     *
     * @param start starting value of the range
     * @param end ending value of the range
     * @param step increment between consecutive values in range
     * @throws ProtocolException if sieve initialization fails
     */
    public PrimeSieveIterator(BigInteger start, BigInteger end, BigInteger step) throws ProtocolException {
        this.start = start;
        this.end = end;
        this.step = step;
        this.index = 0;
        computePrimes();
        initSieve();
    }

    /**
     * Generates initial small primes array using trial division.
     *
     * Populates the primes array with small prime numbers for use
     * in the sieve marking process. Trial division only uses the
     * first 54 primes found.
     */
    void computePrimes() {
        int primecount = 1, sqrtcount = 0, cnum = 0;

        // Slot 0 holds 1 rather than a prime. The trial division starts at slot 1, so 1 never acts
        // as a divisor.
        primes[cnum++] = 1;

        for (int i = 3; i <= 32719; i += 2) {
            int v = 1;
            while (v < primecount && i % primes[v] != 0) {
                v++;
            }
            if (v == primecount) {
                primes[cnum] = i;
                // Trial division uses at most 54 primes.
                primecount = 54 < cnum ? 54 : cnum;
                cnum++;
            }
        }
    }

    /**
     * Returns the next prime number in the range.
     *
     * Iterates through the sieve array to find unmarked (prime) values.
     * When reaching the end of the current sieve, advances to the next
     * segment automatically.
     *
     * @return next prime in range as BigInteger, or null if no more primes
     * @throws ProtocolException if segment advancement fails
     */
    public BigInteger next() throws ProtocolException {

        int i = this.index;
        for (; i < sieve.length; i++) {

            if (!sieve[i]) {
                break;
            }
        }
        this.index = i;

        // At the end of a segment, start moves forward by step times the segment length and the
        // sieve is rebuilt for the next window.
        if (this.index == sieve.length) {
            // the end: start a new sieve, or quit?
            this.start = this.start.add(this.step.multiply(BigInteger.valueOf(sieve.length)));

            // This returns null once the new start is past end. A shorter final segment is sized
            // by initSieve.
            if (this.start.compareTo(this.end) > 0)
                return null;

            this.index = 0;

            initSieve();

            // Recursive call to get the next prime number
            return next();

        } else {
            this.index++;
            // The value returned is start plus step times the position of the unmarked slot. For
            // example, start 101, step 2 and slot 3 give 107.
            return this.start.add(this.step.multiply(BigInteger.valueOf(this.index - 1)));
        }
    }

    /**
     * Initializes the sieve array with composite markings.
     *
     * Sets up the segmented sieve by marking all multiples of small primes
     * as composite numbers within the current sieve segment.
     *
     * @throws ProtocolException if step size is zero
     */
    void initSieve() throws ProtocolException {
        if (this.step.equals(BigInteger.ZERO)) {
            throw new ProtocolException("m_Step should not be ZERO.");
        }

        // The entry count is (end - start) / step + 1. For example, start 3, end 21 and step 2
        // give 10 entries.
        int range = (this.end.subtract(this.start).divide(this.step).add(BigInteger.ONE)).min(BigInteger.valueOf(LOCAL_SIEVE_SIZE)).intValue();
        this.sieve = new boolean[range < LOCAL_SIEVE_SIZE ? range : LOCAL_SIEVE_SIZE];

        for (int i = 0; i < SMALL_PRIMES_COUNT; i++) {
            // modInverse throws if step shares a factor with a prime in the list.
            BigInteger inverse = this.step.modInverse(BigInteger.valueOf(primes[i]));
            markMultiples(this.sieve, primes[i], this.start, this.step, inverse.intValue());
        }
    }

    /**
     * @brief Marks multiples of a prime as composite.
     *
     * This method marks the multiples of a prime number within the sieve array.
     *
     * @param localSieve The sieve array
     * @param prime The prime number
     * @param lowerLimit The lower limit of the range
     * @param stepSize The step size
     * @param inverseStep The precomputed modular inverse of step_size
     */
    void markMultiples(boolean[] localSieve, int prime, BigInteger lowerLimit, BigInteger stepSize, int inverseStep) {
        // An inverse of 0 skips marking for that prime.
        if (inverseStep > 0) {
            // Finds the first index where start + step*idx is divisible by prime, using (-start
            // mod p) * step⁻¹ mod p.
            int startIndex = (prime  - lowerLimit.mod(BigInteger.valueOf(prime)).intValue()) * inverseStep % prime;
            // If start fits in 32 bits and the first multiple is the prime itself, that index is
            // skipped so the prime stays unmarked.
            if ((lowerLimit.bitLength() + 31) / 32 <= 1 && lowerLimit.add(stepSize.multiply(BigInteger.valueOf(startIndex))).intValue() == prime) {
                startIndex += prime;
            }
            // The loop bound is the field sieve while writes go to localSieve. The two are the
            // same array in all calls shown.
            for (int i = startIndex; i < sieve.length; i += prime) {
                localSieve[i] = true;
            }
        }
    }

}
