package SelveVik;

/**
 * A filter that expects one 2-byte chunk and then no further data.
 *
 */
class StateToggle extends LengthPrefixFilter
{
        /**
         * Waits for exactly 2 bytes first.
         */
        public StateToggle()
        {
                super();
                setExpectedLength(2);
        }

        @Override
        public void onChunk(byte[] block, int offset, int length)
        {
                // After the first chunk the expected length drops to 0, so no more data is
                // accepted.
                setExpectedLength(0);
        }
}
