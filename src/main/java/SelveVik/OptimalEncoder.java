/*
 * Picks the next symbol greedily with a one-position lookahead. getNextSymbol returns a length and
 * sets back to -1 for a single byte, 0 to 3 for a repeat slot, or a match distance plus 4. Matches
 * of niceLen or more are taken at once. Otherwise the longest repeat is weighed against the
 * longest main match, and the next position's matches may turn the choice into a single byte.
 * matches persists between calls and is refetched only when readAhead is -1.
 */
package SelveVik;

final class OptimalEncoder extends LzmaEncoder {
    private static int minLength = 1;
    private static int maxLength = 272;
    private IntArrayPair matches = null;

    OptimalEncoder(BufferedRangeEncoder rc, int pb, int lp, int lc, int dictSize, int extraSize, int niceLen, int mf, int depthLimit) {
        super(rc, LzEncoder.createFinder(dictSize, Math.max(extraSize, minLength), maxLength, niceLen, 273, mf, depthLimit), pb, lp, lc, dictSize, niceLen);
    }

    /**
     * True when dist1 is under 1/128 of dist2; for example, 100 against 20000 is true, since 20000
     * >>> 7 is 156.
     */
    private boolean isCheapDistance(int dist1, int dist2) {
        return dist1 < (dist2 >>> 7);
    }

    @Override
    int getNextSymbol() {
        if (readAhead == -1) {
            matches = getMatches();
        }

        back = -1;
        int bestLen = Math.min(matchFinder.availableBytes(), 273);
        if (bestLen < 2) return 1;

        int longestRepTo = 0;
        int longestRep = 0;

        for (int rep = 0; rep < 4; ++rep) {
            int len = matchFinder.commonPrefixLength(reps[rep], bestLen);
            if (len >= 2) {
                if (len >= niceLen) {
                    back = rep;
                    skip(len - 1);
                    return len;
                }

                if (len > longestRepTo) {
                    longestRep = rep;
                    longestRepTo = len;
                }
            }
        }

        int longestMainTo = 0;
        int longestMain = 0;
        if (matches.size > 0) {
            longestMainTo = matches.keys[matches.size - 1];
            longestMain = matches.values[matches.size - 1];
            if (longestMainTo >= niceLen) {
                back = longestMain + 4;
                skip(longestMainTo - 1);
                return longestMainTo;
            }

            // While the second-longest match is exactly one byte shorter and much closer, the
            // longest is dropped: length 10 at distance 40000 and length 9 at distance 200 leave 9
            // at 200, since 200 < 312.
            for (; matches.size > 1 && longestMainTo == matches.keys[matches.size - 2] + 1; longestMainTo = matches.keys[matches.size - 1], longestMain = matches.values[matches.size - 1])
                if (!isCheapDistance(matches.values[matches.size - 2], longestMain)) break;
                else --matches.size;

            // A two-byte match this far away is lowered to length 1, so the length checks below
            // treat it as unusable.
            if (longestMainTo == 2 && longestMain >= 128)
                longestMainTo = 1;
        }

        // A repeat wins when it is at most one byte shorter, two if the main distance is at least
        // 512, three if at least 32768; for example, repeat length 5 beats main length 7 at
        // distance 600.
        if (longestRepTo >= 2
                && (longestRepTo + 1 >= longestMainTo
                || longestRepTo + 2 >= longestMainTo && longestMain >= 512
                || longestRepTo + 3 >= longestMainTo && longestMain >= 32768)) {
            back = longestRep;
            skip(longestRepTo - 1);
            return longestRepTo;
        }

        if (longestMainTo >= 2 && bestLen > 2) {
            matches = getMatches();
            if (matches.size > 0) {
                int newLen = matches.keys[matches.size - 1];
                int newDist = matches.values[matches.size - 1];
                // A longer match, an equally long but closer one, or a nearly as long and much
                // closer one at the next position makes this position go out as a single byte.
                if (newLen >= longestMainTo && newDist < longestMain || newLen == longestMainTo + 1 && !isCheapDistance(longestMain, newDist) || newLen > longestMainTo + 1 || newLen + 1 >= longestMainTo && longestMainTo >= 3 && isCheapDistance(newDist, longestMain))
                    return 1;
            }

            int limit = Math.max(longestMainTo - 1, 2);

            for (int rep = 0; rep < 4; ++rep) {
                if (matchFinder.commonPrefixLength(reps[rep], limit) == limit)
                    return 1;
            }

            back = longestMain + 4;
            // The lookahead getMatches has already moved one position, so two fewer than the match
            // length are skipped.
            skip(longestMainTo - 2);
            return longestMainTo;
        } else {
            return 1;
        }
    }
}
