package SelveVik;

//-------------------------------------------------------------------------------

/**
 * {@link RowBase.Column} implementation for 4-byte integer values.
 */
class IntValueProperty extends IntColumn implements Dimensions
{
        public IntValueProperty(int ord)
        {
                super(ord);
        }

        /**
         * This is a copy constructor; newInstance uses it and ignores keepConstraints.
         */
        public IntValueProperty(IntValueProperty IntValueProperty)
        {
                super(IntValueProperty);
        }

        @Override
        protected RowBase.Column newInstance(boolean keepConstraints)
        {
                return new IntValueProperty(this);
        }

        @Override
        public int decodeFrom(int pageSize, byte[] data, int offset, RowBase.Column over) throws Exception
        {
                // Reads 4 bytes at offset into value and returns the offset just past them;
                // pageSize and over are unused.
                value = ByteCodec.readInt(data, offset);
                offset += 4;

                return offset;
        }
}
