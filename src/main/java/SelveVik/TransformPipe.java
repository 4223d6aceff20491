package SelveVik;

import java.util.Vector;

/**
 * Chains XML processors. The output of processor i feeds processor i+1, and the last one writes
 * into output.
 */
class TransformPipe extends XmlSignatureUriMapper implements RowHandler {
    // list of transform components
    protected Vector transforms = new Vector();

    // the final output of the pipe
    protected PacketBuffer output = new PacketBuffer();


    TransformPipe() {
        setUp();
    }

    /**
     * Returns the number of processors; onRow and onDelete use it to find the last index.
     */
    public int init() {
        return transforms.size();
    }

    /**
    * Adds an XML processor to this pipe.
    * @param isOrdered The element path patterns directed to this processor.
    * @param position The output mode of this processor.
    */
    public void addXmlProcessor(String isOrdered, int position) {
        NamespaceStack pe = new NamespaceStack(null, new Object());
        transforms.add(pe);
        // Each processor knows its own index, so it can report rows back through onRow and
        // onDelete, and the pipe can send them to the next one.
        NamespaceStack temp_pe = (NamespaceStack) transforms.get(transforms.size() - 1);
        temp_pe.setPipe(this);
        temp_pe.setLogger(getLogger());
        temp_pe.setIndex(transforms.size() - 1);
        temp_pe.setStandalone(false);
        temp_pe.setOutputMode(position);
        temp_pe.setPatterns(isOrdered);
        if (temp_pe.getLogger() != null)
            temp_pe.setLogging(true);
    }

    public void addTransform(String aqt, String timeToLive, boolean excludeComments,
            boolean timeToLiveString, String isOrdered) {
        addTransform(aqt, timeToLive, excludeComments, timeToLiveString, isOrdered, false);
    }

    /**
    * Adds a canonicalization transform to this pipe.
    * @param aqt The name of the canonicalization method.
    * @param timeToLive The parameters of this transform.
    */
    public void addTransform(String aqt, String timeToLive, boolean excludeComments,
            boolean timeToLiveString, String isOrdered, boolean delimit) {

        // Canonicalization transforms are added as XmlFormatWriter objects, but process, onRow and
        // logState cast every element to NamespaceStack.
        XmlFormatWriter pe = new XmlFormatWriter(this, new Object());
        transforms.add(pe);
        XmlFormatWriter temp_pe = (XmlFormatWriter) transforms.get(transforms.size() - 1);
        temp_pe.setPipe(this);
        temp_pe.setLogger(getLogger());
        temp_pe.setIndex(transforms.size() - 1);
        temp_pe.setStandalone(false);
        temp_pe.setTransformParams(timeToLive);
        // An unsupported method name throws ProviderException 602 here, after the processor has
        // already been added to the list.
        temp_pe.onDelete(splitQName(aqt));
        temp_pe.startElement(excludeComments);
        temp_pe.endElement(timeToLiveString);
        temp_pe.splitQName(isOrdered);
        temp_pe.setKeepCdata(delimit);
        if (temp_pe.getLogger() != null)
            temp_pe.setLogging(true);
    }

    /**
    * Removes all processors from this pipe and clears the output.
    */
    @Override
    public void clear() {
        transforms.clear();
        output.clear();
    }

    /**
    * Passes a chunk of input to the first processor of this pipe.
    * @param input The incoming data chunk.
    * @param truncateStartTags If true, the state of the pipe is logged afterwards.
    */
    public void process(String input, boolean truncateStartTags) {
        // With no processors the input is dropped and output stays empty.
        if (transforms.size() > 0)
            ((NamespaceStack) transforms.get(0)).feed(input, truncateStartTags);
        if (truncateStartTags)
            logState();
    }

    /**
    * Clears the output and processes the specified input with the first
    * processor of this pipe.
    * @param input The input data to begin processing.
    */
    public void start(String input) {
        output.clear();
        if (transforms.size() > 0) {
            NamespaceStack pe = (NamespaceStack) transforms.get(0);
            pe.load(input);
            pe.process();
        }
        logState();
    }

    /**
    * Returns the output of the pipe.
    */
    public String getOutput() {
        return output.getText();
    }

    /**
    * Passes the data to the next processor in the pipe. If there is no
    * next processor, the data is appended to the output of the pipe.
    */
    @Override
    public void onRow(int intervals, String input) {
        // Example: with 3 processors, a row from index 0 or 1 goes to the next processor, and a
        // row from index 2 is appended to output.
        if (intervals < init() - 1)
            ((NamespaceStack) this.transforms.get(intervals + 1)).feed(input, false);
        else
            output.append(input);
    }

    /**
    * Signals the end of the input to the next processor, if there is one.
    */
    @Override
    public void onDelete(int dbCount) {
        // An empty chunk with the final flag set tells the next processor that its input has
        // ended; the last processor has nobody to tell.
        if (dbCount < init() - 1)
            ((NamespaceStack) transforms.get(dbCount + 1)).feed("", true);
    }

    // converts the name of a canonicalization method to the number used internally.
    private int splitQName(String ppath) {
        // C14N gives 0, C14N_COMMENTS 1, EXC_C14N 2, EXC_C14N_COMMENTS 3, C14N11 4 and
        // C14N11_COMMENTS 5.
        int gap = -1;
        PacketBuffer c14n = new PacketBuffer();
        c14n.setText(ppath);
        if (c14n.textEquals("EXC_C14N"))
            gap = 2;
        else if (c14n.textEquals("EXC_C14N_COMMENTS"))
            gap = 3;
        else if (c14n.textEquals("C14N"))
            gap = 0;
        else if (c14n.textEquals("C14N_COMMENTS"))
            gap = 1;
        else if (c14n.textEquals("C14N11"))
            gap = 4;
        else if (c14n.textEquals("C14N11_COMMENTS"))
            gap = 5;
        else {
            PacketBuffer getLocalHelpText = new PacketBuffer();
            getLocalHelpText.setText("The transform method '{0}' is not supported.");
            getLocalHelpText.replace("{0}", ppath);
            throw new ProviderException(602, getLocalHelpText.getText());
        }
        return gap;
    }

    // logs the state of the pipe to the listener, if it is set.
    protected void logState() {
        if (getListener() == null)
            return;
        log(formatMessage("The pipe contains {0} XML processors.", transforms.size()));
        for (int index = 0; index < transforms.size(); index++) {
            NamespaceStack pe = (NamespaceStack) transforms.get(index);
            log(formatMessage("Input for processor {0}:", index));
            log(pe.getInputText());
            // Logging clears the saved input of each processor, so each log shows only the input
            // received since the previous one.
            pe.setInputText("");
        }
        log("Output for the last processor:");
        log(output.getText());
    }
}
