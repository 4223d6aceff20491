/*
 * Compiles a path pattern and tests keys against it. An empty or "/" pattern matches everything, a
 * pattern with "@" uses one ConfigParser, a "/"-separated path gets one ConfigParser per segment,
 * and anything else uses one ConfigParser. For segmented paths a stack of MatchState objects
 * tracks progress. updateMatch seeds or advances that stack as keys arrive, and matches reads its
 * top entry. getKey returns the raw pattern text.
 */
package SelveVik;

import java.util.Vector;

class PathMatcher {
    // 0 = "@" pattern, 1 = single pattern, 2 = "/" separated path, 3 = match all
    private int mode;
    private PacketBuffer keyBuffer = new PacketBuffer();
    private ConfigParser segmentMatcher = new ConfigParser();
    private Vector segments = new Vector();
    private Vector matchStack = new Vector();

    public PathMatcher() {
        reset();
    }

    public void reset() {
        mode = 0;
        keyBuffer.clear();
        segmentMatcher.reset();
        segments.clear();
        matchStack.clear();
    }

    public String getKey() {
        return keyBuffer.getText();
    }

    /**
     * Returns 0 on success or the parser's nonzero code. The untrimmed text is stored as the key
     * and given to the parsers; the trimmed copy only decides the mode.
     */
    public int parsePattern(String path) {
        reset();

        PacketBuffer buf = new PacketBuffer();
        buf.setText(path);
        buf.trim();
        keyBuffer.setText(path);

        int rc = 0;

        if (buf.length() == 0 || buf.textEquals("/")) {
            mode = 3;
        } else {
            if (buf.contains("@")) {
                if ((rc = segmentMatcher.parse(path)) == 0) {
                    mode = 0;
                }
            } else {
                if (buf.contains("/")) {
                    PacketBuffer segment = new PacketBuffer();
                    DelimitedTokenizer tokenizer = new DelimitedTokenizer();

                    tokenizer.resetWith(path, "/");
                    while (tokenizer.hasMoreTokens()) {
                        segment.setText(tokenizer.nextToken());
                        segment.trim();
                        // Empty segments are skipped, so "/a//b/" yields two segments, a and b.
                        if (segment.length() > 0) {
                            ConfigParser cfgmatch = new ConfigParser();
                            rc = cfgmatch.parse(segment.getText());
                            if (rc != 0) {
                                return rc;
                            }
                            segments.add(cfgmatch);
                        }
                    }

                    if (rc == 0) {
                        mode = 2;
                    }
                } else {
                    rc = segmentMatcher.parse(path);
                    // A single pattern that parses as complete or indexed is refused with code 1,
                    // even when the parse itself returned 0.
                    if (segmentMatcher.isComplete() || 
                        segmentMatcher.isIndexed()) {
                        rc = 1;
                    }

                    if (rc == 0) {
                        mode = 1;
                    }
                }
            }
        }

        return rc;
    }

    /**
     * Mode 2 consults only the top state. A state with no previous token matches once its index
     * has passed every segment. Otherwise it tests the segment at its index: on the last segment
     * it reports a match, and on an earlier one it pushes a state for the next segment that reuses
     * this key and returns false.
     */
    public boolean matches(MappingTable key) {
        if (mode == 3) {
            return true;
        } else if (mode == 0) {
            return segmentMatcher.matchesKey(key) ? true : false;

        } else if (mode == 1) {
            return segmentMatcher.matchesTarget(key) ? true : false;

        } else if (mode == 2) {
            // An empty stack means the first segment never matched the starting key.
            if (matchStack.size() == 0) {
                return false;
            }

            MatchState ms = (MatchState)matchStack.lastElement();

            if (ms.getPreviousToken() == null) {
                if (ms.getCurrentIndex() >= segments.size()) {
                    return true;
                }
            } else {
                if (ms.matches(key, (ConfigParser)segments.get(ms.getCurrentIndex()))) {
                    if (ms.getCurrentIndex() == segments.size() - 1) {
                        // Our last pattern matched our last token!
                        return true; 
                    } else {
                        // Create a new match state that reuses the current token.

                        MatchState nms = new MatchState();

                        nms.setCurrentToken(key);
                        nms.setCurrentIndex(ms.getCurrentIndex() + 1);

                        if (segments.size() > ms.getCurrentIndex() + 1) {
                            nms.addPattern(((ConfigParser)segments.get(ms.getCurrentIndex() + 1)).getUrl());
                        }

                        matchStack.add(nms);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Without an old key, starts a new match stack for the given key;
     * otherwise advances the state holding the old key and drops the
     * states above it.
     */
    public void updateMatch(MappingTable oldkey, MappingTable key) {
        // Only mode 2 keeps match state; other modes ignore updates.
        if (mode != 2) return;

        if (oldkey == null) {
            matchStack.clear();

            MatchState ms = new MatchState();

            ms.setCurrentToken(key);

            ConfigParser cfg = (ConfigParser)segments.get(0);
            boolean match = false;

            // A complete or indexed first segment starts at index 0 without testing the key.
            // Otherwise the key must match the first segment's target, and the state then starts
            // at index 1. A key that does not match pushes no state.
            if (cfg.isComplete() || cfg.isIndexed()) {
                ms.setCurrentIndex(0);
                match = true;
            } else {
                if (cfg.matchesTarget(key)) {
                    ms.setCurrentIndex(1);
                    match = true;
                }
            }

            if (segments.size() > 1) {
                ms.addPattern(((ConfigParser)segments.get(1)).getUrl());
            }
            if (match) {
                matchStack.add(ms);
            }
        } else {
            // Every state holding oldkey, compared by identity, takes the new key, and all states
            // above it are removed; the loop bound shrinks with them, so removed states are not
            // visited.
            for (int n = 0; n < matchStack.size(); n++) {
                MatchState ms = (MatchState)matchStack.get(n);

                if (ms.getCurrentToken() == oldkey) {
                    ms.advanceToken(key);

                    for (int o = matchStack.size() - 1; o > n; o--) {
                        matchStack.removeElementAt(o);
                    }
                }
            }
        }
    }
}
