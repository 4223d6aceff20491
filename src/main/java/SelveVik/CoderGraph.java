/*
 * Wires a set of coders together with pipes and then runs them in dependency order to turn packed
 * input into output. execute is the entry point. processGraph connects every link through a
 * TempFileBuffer pipe and builds a run order in queue. bindKeys gives the source coders their
 * packed byte ranges, connectOutput attaches the caller's output to the single sink, and
 * applySizes sets each coder output's position. collectSizes then runs the coders in queue order,
 * finishOutput appends the extra output pipes onto the first output, and closeCoders resets every
 * pipe. The node, pipe, link, queue and size lists are shared state, and reset clears them.
 */
package SelveVik;

class CoderGraph {
    private CoderList nodes = new CoderList();
    /**
     * Holds every pipe that connect creates, so that closeCoders can reset them all.
     */
    private TempFileBufferList pendingTasks = new TempFileBufferList();
    private CoderLinkList links = new CoderLinkList();
    private LongList unpackSizes = new LongList();
    /**
     * Holds coder indices in run order. processGraph fills it, and bindKeys, applySizes and
     * collectSizes read it.
     */
    private IntList queue = new IntList();

    /**
     * When this list is non-empty, connect binds every unlinked coder output here, and
     * finishOutput appends each entry after the first onto the first.
     */
    private ResultRowList outStreams = new ResultRowList();

    /**
     * Passed to each TempFileBuffer that is created as a pipe.
     */
    private String password = "";

    /**
     * When set, connect binds it to input 0 of the first source coder.
     */
    private ByteSource finalOutput;

    /**
     * On the source coder the stream index names an output (setStream), and on the destination
     * coder it names an input (setProp).
     */
    public void addLink(int srcCoder, int srcStream, int dstCoder, int dstStream) {
        links.add(new CoderLink(srcCoder, srcStream, dstCoder, dstStream));
    }

    /**
     * Each link gets its own pipe. The source coder writes into that pipe and the destination
     * coder reads from it.
     */
    public void connect() {
        // With no links recorded, the coders are chained by index. For example, three nodes give
        // the links 0->1 and 1->2, both on stream 0.
        if (links.size() == 0) {
            linkSequential();
        }

        for (int i = 0; i < links.size(); i++) {
            CoderLink link = links.getItem(i);

            TempFileBuffer pipe = new TempFileBuffer(password);
            nodes.getNode(link.srcCoder).setStream(link.srcStream, pipe);
            nodes.getNode(link.dstCoder).setProp(link.dstStream, pipe);
            pendingTasks.add(pipe);
        }

        if (finalOutput != null) {
            IntList source = sourceNodes();
            if (source.size() > 0) {
                CoderBase entry = nodes.getNode(source.getInt(0));
                entry.setProp(0, finalOutput);
            }
        }

        // The first unlinked output found, scanning coders and then streams in order, is bound to
        // outStreams row 0. Each later unlinked output gets a fresh pipe, which is appended to
        // outStreams so that finishOutput can copy it.
        if (outStreams.size() > 0) {
            boolean first = false;
            for (int i = 0; i < nodes.size(); i++) {
                CoderBase coder = nodes.getNode(i);
                for (int j = 0; j < coder.getStreamCount(); j++) {
                    CoderLink link = findLink(i, j);
                    if (link == null) {
                        TempFileBuffer pipe = null;
                        if (!first) {
                            first = true;
                            coder.setStream(j, outStreams.getRow(0));
                        } else {
                            pipe = new TempFileBuffer(password);
                            pendingTasks.add(pipe);
                            coder.setStream(j, pipe);
                            outStreams.add(pipe);
                        }
                    }
                }
            }
        }
    }

    /**
     * finishOutput calls this, and execute calls it again in its finally block, so each pipe can
     * be reset twice.
     */
    public void closeCoders() {
        for (int i = 0; i < pendingTasks.size(); i++) {
            TempFileBuffer pipe = pendingTasks.getItem(i);
            if (pipe != null)
                pipe.reset();
        }
    }

    public void processGraph() {
        connect();

        // The queue holds coder indices in run order; a node reachable at several depths is kept
        // once, at its deepest depth.
        IntList cc = sourceNodes();
        queue.addAll(cc);

        // breadth-first walk from the source coders
        while (cc != null && cc.size() > 0) {
            IntList next = nextLevel(cc);
            queue.addAll(next);
            cc = next;
        }

        // Scanning from the end keeps the last occurrence of each index, which is its deepest
        // level, and the second loop restores forward order. Example: a queue of 0,1,2,1 gives
        // 1,2,0 here, and the final run order is 0,2,1.
        IntList reversed = new IntList();
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (!reversed.containsInt(queue.getInt(i)))
                reversed.add(queue.getInt(i));
        }
        queue.clear();
        for (int i = reversed.size() - 1; i >= 0; i--) {
            queue.add(reversed.getInt(i));
        }
    }

    /**
     * outStreams, password and finalOutput are not cleared here.
     */
    public void reset() {
        nodes.clear();
        pendingTasks.clear();
        links.clear();
        queue.clear();
        unpackSizes.clear();
    }

    /**
     * processGraph must run first, because bindKeys, connectOutput and applySizes attach streams
     * to coders that connect has already linked, and applySizes walks the queue that processGraph
     * builds.
     */
    public void execute(ExecutionStats stats, PacketRangeList extents, SeekableInput input, SeekableOutput output) {
        SeekableInput packed = input;
        nodes.setHeader(stats.header);

        processGraph();
        bindKeys(stats, extents, packed);
        connectOutput(output);
        applySizes(stats.lengths);

        try {
            collectSizes();
            finishOutput();
        } catch (TypedString exc) {
            throw exc;
        } catch (Exception exc) {
            if (stats.hasSpecialFlag())
                throw new ProviderException(105, "The password is missing or incorrect.");

            throw new ProviderException(exc);
        } finally {
            // Pipes are reset whether decoding succeeded or failed.
            closeCoders();
        }
    }

    /**
     * With zero or one node, no link is added.
     */
    private void linkSequential() {
        for (int i = 0; i < nodes.size() - 1; i++) {
            addLink(i, 0, i + 1, 0);
        }
    }

    /**
     * Returns the first link that leaves the given output stream, or null when that stream is
     * unlinked.
     */
    private CoderLink findLink(int srcCoder, int srcStream) {
        for (int i = 0; i < links.size(); i++) {
            CoderLink link = links.getItem(i);
            if (link.srcCoder == srcCoder && link.srcStream == srcStream)
                return link;
        }
        return null;
    }

    /**
     * Collects the distinct successors of all coders in cc, in first-seen order, to form the next
     * breadth-first level.
     */
    private IntList nextLevel(IntList cc) {
        IntList next = new IntList();
        for (int i = 0; i < cc.size(); i++) {
            int curr = cc.getInt(i);
            IntList ii = successors(curr);
            for (int j = 0; j < ii.size(); j++) {
                if (!next.containsInt(ii.getInt(j)))
                    next.add(ii.getInt(j));
            }
        }

        return next;
    }

    /**
     * Sources are the coders that no link feeds. They receive the packed input in bindKeys.
     */
    private IntList sourceNodes() {
        IntList sources = new IntList();
        for (int i = 0; i < nodes.size(); i++) {
            IntList ii = predecessors(i);
            if (ii.size() == 0)
                sources.add(i);
        }

        return sources;
    }

    /**
     * Sinks are the coders with no outgoing link. connectOutput requires exactly one.
     */
    private IntList sinkNodes() {
        IntList sinks = new IntList();
        for (int i = 0; i < nodes.size(); i++) {
            IntList ii = successors(i);
            if (ii.size() == 0)
                sinks.add(i);
        }

        return sinks;
    }

    /**
     * A coder that feeds index through several links is listed once per link.
     */
    private IntList predecessors(int index) {
        IntList indices = new IntList();
        for (int i = 0; i < links.size(); i++) {
            CoderLink link = links.getItem(i);
            if (link.dstCoder == index)
                indices.add(link.srcCoder);
        }
        return indices;
    }

    private IntList successors(int index) {
        IntList indices = new IntList();
        for (int i = 0; i < links.size(); i++) {
            CoderLink link = links.getItem(i);
            if (link.srcCoder == index)
                indices.add(link.dstCoder);
        }
        return indices;
    }

    /**
     * For each coder in run order, it calls encode and then checkStreams, and only after that
     * reads the lengths of its input streams.
     */
    private void collectSizes() {
        for (int i = 0; i < queue.size(); i++) {
            CoderBase coder = nodes.getNode(queue.getInt(i));
            coder.encode();
            coder.checkStreams();

            long unpackSize = 0;
            LzmaHeader sdk = coder.getCoderInfo();
            // Each input stream's length is recorded in
            // queue order.
            for (int k = 0; k < sdk.numInStreams; k++) {
                long size = coder.getProp(k).getLength();
                unpackSize = size;
                unpackSizes.add(unpackSize);
            }
        }
    }

    /**
     * With one output or none, only closeCoders runs.
     */
    private void finishOutput() {
        if (outStreams.size() > 1) {
            SeekableOutput output = outStreams.getRow(0);
            for (int i = 1; i < outStreams.size(); i++) {
                TempFileBuffer pipe = (TempFileBuffer) outStreams.getRow(i);
                pump(pipe, output);
                pipe.reset();
            }
        }

        closeCoders();
    }

    /**
     * Copies the pipe in 4096-byte chunks until read returns zero or less.
     */
    private static void pump(TempFileBuffer pipe, SeekableOutput target) {
        final byte[] buffer = new byte[0x1000];
        int read;
        while ((read = pipe.read(buffer, 0, buffer.length)) > 0) {
            target.write(buffer, 0, read);
        }
    }

    /**
     * Throws when the graph has zero sinks or more than one. Otherwise the caller's output becomes
     * output 0 of the sink.
     */
    private void connectOutput(SeekableOutput output) {
        IntList rc = sinkNodes();
        if (rc.size() != 1)
            throw new ProviderException("Destination coder is not unique.");
        CoderBase leaf = nodes.getNode(rc.getInt(0));
        leaf.setStream(0, output);
    }

    /**
     * Each input of each source coder, taken by source and then by stream, receives a view of
     * packed limited to one extent. A running position indexes stats.extents, which supplies the
     * extent index. Example: sources with one input and two inputs use positions 0, 1 and 2.
     */
    private void bindKeys(ExecutionStats stats, PacketRangeList extents, SeekableInput packed) {
        IntList cc = sourceNodes();
        int index = 0;
        for (int j = 0; j < cc.size(); j++) {
            CoderBase node = nodes.getNode(cc.getInt(j));
            LzmaHeader sdk = node.getCoderInfo();
            for (int v = 0; v < sdk.numInStreams; v++) {
                PacketRange extent = extents.getRange(stats.extents.getInt(index));
                ++index;

                SubRangeInputStream pipe = new SubRangeInputStream(packed, extent.start, extent.end);
                node.setProp(v, pipe);
                // Lazy seeking is turned on only for a coder with exactly one input.
                pipe.setLazySeek(sdk.numInStreams == 1);
            }
        }
    }

    /**
     * Example: coders in run order with one output and two outputs use sizes 0, 1 and 2. A sizes
     * list with only two entries throws on the third output.
     */
    private void applySizes(LongList sizes) throws ProviderException {
        int index = 0;
        for (int j = 0; j < queue.size(); j++) {
            CoderBase node = nodes.getNode(queue.getInt(j));
            LzmaHeader sdk = node.getCoderInfo();
            // Each output position is taken from sizes in
            // queue order, and too few sizes is an error.
            for (int k = 0; k < sdk.numOutStreams; k++) {
                if (index >= sizes.size())
                    throw new ProviderException("unpacked size invalid");
                node.getStream(k).setPosition(sizes.getLong(index));
                index++;
            }
        }
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void dispose() {
    }
}
