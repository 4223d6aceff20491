/*
 * Builds and caches tables in static fields using the EdwardsCurveMath helpers. It derives three
 * base states, then a chain of 448 elements each one step past the previous, and a table of
 * entries (64 for the fixed sizes) together with a 28-word key buffer. initFieldStates,
 * initTableSets and ensureInitParams each build lazily, use double-checked locking on their own
 * lock object and return early once their result exists. initFieldStates has to run before the
 * other two, because buildInitParams reads fieldStateB and buildCodeBlocks reads fieldStateC, and
 * only initFieldStates fills them.
 */
package SelveVik;

class CodeTables {
    public static int codeRows;
    public static CodeBlock[] buildTableSets = null;
    public static int codeCols;
    public static int codeDegree;
    public static FieldElement[] initParams;
    public static int[] keyWords;
    public static GoppaParams goppaParams = null;
    private static SeedState fieldStateA = new SeedState();
    private static FieldElement fieldStateB = new FieldElement();
    private static FieldState fieldStateC = new FieldState();
    private static final int[] paramWords = new int[]{1420278541, -595116691, 1916432554, -560775795, 1361693039, 1001465014, -2093622250};
    private static Boolean fieldStatesReady = false;
    private static Object fieldStateLock = new Object();
    private static Object buildLockB = new Object();
    private static Object buildLockC = new Object();

    public static void initFieldStates() throws ProtocolException {
        if (!fieldStatesReady) {
            synchronized(fieldStateLock) {
                if (!fieldStatesReady) {
                    // Each state is converted from the one before, so A, B, C must be filled in
                    // this order. The flag is set only after all three are filled, so an exception
                    // partway leaves it false and the next call starts over.
                    EdwardsCurveMath.initBase(fieldStateA);
                    EdwardsCurveMath.convert(fieldStateB, fieldStateA);
                    EdwardsCurveMath.convert(fieldStateC, fieldStateB);
                    fieldStatesReady = true;
                }
            }
        }

    }

    public static void initTableSets() throws ProtocolException {
        if (buildTableSets == null || buildTableSets.length == 0) {
            synchronized(buildLockB) {
                if (buildTableSets == null || buildTableSets.length == 0) {
                    // The sizes are fixed: 8 times 4 times 14 gives 448 bits, which passes the
                    // at-least-446 check in buildCodeBlocks and yields 8 << 3 = 64 entries. A null
                    // result would leave buildTableSets null, so the next call would try again.
                    codeRows = 8;
                    codeCols = 4;
                    codeDegree = 14;
                    buildTableSets = buildCodeBlocks(codeRows, codeCols, codeDegree);
                }
            }
        }

    }

    public static void ensureInitParams() throws ProtocolException {
        if (initParams == null || initParams.length == 0) {
            synchronized(buildLockC) {
                if (initParams == null || initParams.length == 0) {
                    initParams = buildInitParams();
                }
            }
        }

    }

    /**
     * Returns the cached chain when there is one but never stores a new one; ensureInitParams does
     * the caching. Element 0 is a copy of fieldStateB and each element i is element i-1 advanced
     * by one step, 448 elements in all.
     */
    public static FieldElement[] buildInitParams() throws ProtocolException {
        if (initParams != null && initParams.length != 0) {
            return initParams;
        } else {
            FieldElement current = new FieldElement();
            EdwardsCurveMath.copy(current, fieldStateB);
            FieldElement[] params = new FieldElement[448];

            int index;
            for(index = 0; index < params.length; ++index) {
                params[index] = new FieldElement();
            }

            EdwardsCurveMath.copy(params[0], current);

            for(index = 1; index <= params.length - 1; ++index) {
                EdwardsCurveMath.step(current);
                EdwardsCurveMath.copy(params[index], current);
            }

            return params;
        }
    }

    /**
     * Returns null when any size is below 1 or rows times cols times degree is under 446. The
     * table has rows << (cols - 1) entries because shift binds looser than minus: 8 << 3 = 64, one
     * group of 2^(cols-1) = 8 per row.
     */
    private static CodeBlock[] buildCodeBlocks(int rows, int cols, int degree) throws ProtocolException {
        if (rows >= 1 && cols >= 1 && degree >= 1 && rows * cols * degree >= 446) {
            FieldState current = new FieldState();
            FieldState sum = new FieldState();
            CoderState temp = new CoderState();
            int[] product = new int[16];
            if (goppaParams == null) {
                initGoppaParams();
            }

            EdwardsCurveMath.copy(current, fieldStateC);
            CoderState[] steps = new CoderState[cols - 1];

            for(int index = 0; index < steps.length; ++index) {
                steps[index] = new CoderState();
            }

            int[][] denominators = new int[rows << cols - 1][];
            int[][] inverses = new int[rows << cols - 1][];
            CodeBlock[] blocks = new CodeBlock[rows << cols - 1];

            for(int index = 0; index < blocks.length; ++index) {
                blocks[index] = new CodeBlock();
            }

            for(int index = 0; index < denominators.length; ++index) {
                denominators[index] = new int[16];
                inverses[index] = new int[16];
            }

            int[] words = new int[14 << 1];
            // For 448 bits this is 448 / 32 + 1 = 15 words. Fewer than 14 words could not fill a
            // 14-word half of the buffer below, so that case throws.
            int wordCount = rows * cols * degree / 32 + 1;
            if (wordCount < 14) {
                throw new ProtocolException("Should not happen.");
            } else {
                int[] scalar = new int[wordCount];
                int allBits = -1;

                for(int index = 0; index < wordCount; ++index) {
                    scalar[index] = allBits;
                }

                // Every word starts as all ones, then 1 << (bits % 32) is added to the top word
                // with wraparound. For 448 bits this adds 1 << 0, so the top word goes from -1 to
                // 0 and 14 words of ones remain.
                scalar[wordCount - 1] = (int)((long)scalar[wordCount - 1] + ((long)(1 << rows * cols * degree % 32) & 4294967295L));
                goppaParams.reduce(scalar, wordCount, 0);
                // The low bit of the reduced value sets the layout of the 28-word buffer. When it
                // is odd, the value goes to words 14-27 and the mulAdd result to words 0-13; when
                // it is even, the halves swap.
                int keptOffset = 14 * (scalar[0] & 1);
                int otherOffset = 14 * (~scalar[0] & 1);

                for(int index = 0; index <= 13; ++index) {
                    words[keptOffset + index] = scalar[index];
                }

                EdwardsCurveMath.mulAdd(words, otherOffset, scalar, 14, goppaParams.modulusWords, goppaParams.modulusLength, -1);
                // When highBit is positive, 1 << highBit is added to the top word of the mulAdd
                // half, at otherOffset + goppaParams.wordCount - 1.
                if (goppaParams.highBit > 0) {
                    int top = otherOffset + goppaParams.wordCount - 1;
                    words[top] = (int)((long)words[top] + ((long)(1 << goppaParams.highBit) & 4294967295L));
                }

                // keyWords is set here, before the table is built, so it stays set even if the
                // zero check at the end throws.
                keyWords = words;

                // For each row, sum collects that row's column states: column 0 copies current and
                // each later column adds it. After each column, current is doubled degree times in
                // all, once and then degree - 1 more. For every column but the last, the state
                // after the first doubling is saved in steps[col]. The last column of the last row
                // skips the doublings.
                for(int row = 0; row <= rows - 1; ++row) {
                    for(int col = 0; col <= cols - 1; ++col) {
                        if (col > 0) {
                            EdwardsCurveMath.convert(temp, current);
                            EdwardsCurveMath.add(sum, temp);
                        } else {
                            EdwardsCurveMath.copy(sum, current);
                        }

                        if (col != cols - 1 || row != rows - 1) {
                            EdwardsCurveMath.doubleState(current);
                            if (col < cols - 1) {
                                EdwardsCurveMath.convert(steps[col], current);
                            }

                            for(int step = 0; step <= degree - 2; ++step) {
                                EdwardsCurveMath.doubleState(current);
                            }
                        }
                    }

                    // walk all sign combinations of the row in Gray-code order, changing one step at a time
                    int counter = 0;

                    while(true) {
                        // gray is the reflected Gray code of counter. XOR with ((row + 1) << 3) -
                        // 1 maps it into that row's slots: for row 2, counter 0 gives slot 23 and
                        // counter 1 (gray 1) gives slot 22, and slots 16-23 are each filled once.
                        int gray = counter ^ counter >>> 1;
                        int slot = (row + 1 << cols - 1) - 1 ^ gray;
                        EdwardsCurveMath.convert(temp, sum);
                        EdwardsCurveMath.load(blocks[slot], temp.state);
                        EdwardsCurveMath.copy(denominators[slot], temp.probs);
                        // Stops right after storing the 2^(cols-1)th entry, which is counter 7 for
                        // cols = 4, before any further step is applied.
                        if (counter >= (1 << cols - 1) - 1) {
                            break;
                        }

                        // changed is the single bit that differs between this Gray code and the
                        // next, and bit is its index. For counter 1, gray 1 and next gray 3 give
                        // changed 2 and bit 1. sum then moves by steps[bit]: it is added when that
                        // bit is set in the current code and subtracted when the bit is clear.
                        int changed = counter + 1 ^ counter + 1 >>> 1 ^ gray;
                        int bit = 0;

                        for(int rest = changed; rest > 1; ++bit) {
                            rest >>>= 1;
                        }

                        if ((gray & 1 << bit) > 0) {
                            EdwardsCurveMath.add(sum, steps[bit]);
                        } else {
                            EdwardsCurveMath.subtract(sum, steps[bit]);
                        }

                        ++counter;
                    }
                }

                // All 64 denominators are inverted in one batch call, and each inverse lands at
                // the same index in inverses.
                EdwardsCurveMath.batchInvert(inverses, denominators, rows << cols - 1);

                // scale every entry by the inverse of its denominator
                for(int index = 0; index <= (rows << cols - 1) - 1; ++index) {
                    EdwardsCurveMath.multiply(product, blocks[index].first, inverses[index]);
                    EdwardsCurveMath.normalize(product);
                    EdwardsCurveMath.copy(blocks[index].first, product);
                    EdwardsCurveMath.multiply(product, blocks[index].second, inverses[index]);
                    EdwardsCurveMath.normalize(product);
                    EdwardsCurveMath.copy(blocks[index].second, product);
                    EdwardsCurveMath.multiply(product, blocks[index].third, inverses[index]);
                    EdwardsCurveMath.normalize(product);
                    EdwardsCurveMath.copy(blocks[index].third, product);
                }

                // A zero first inverse throws instead of returning the table.
                int zeroCheck = EdwardsCurveMath.isZero(inverses[0]);
                if (zeroCheck != 0) {
                    throw new ProtocolException("Should not happen.");
                } else {
                    return blocks;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Has no lock of its own; buildCodeBlocks calls it while holding buildLockB. It builds from
     * paramWords with a word count of 14 and 30 bits per word, and only while goppaParams is still
     * null.
     */
    public static void initGoppaParams() {
        if (goppaParams == null) {
            int wordCount = 14;
            int wordBits = 30;
            int length = paramWords.length;
            goppaParams = new GoppaParams(wordCount, wordBits, length, paramWords);
        }

    }
}
