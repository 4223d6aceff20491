package SelveVik;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * DNS Client.
 * <p>
 * Retrieves DNS records for a given domain over UDP, TCP or DNS over HTTPS.
 * <p>
 * Protocol messages are logged to the listener.
 */
public class DnsClient extends DnsMxLookup {

    private String domain2 = "";    // domain to look up
    private int queryType = 1;          // 1 = A, 2 = NS, .... 255 = ANY
    private boolean recursive = true;        // the desired recursion type
    private int queryClass = 1;          // currently always 1, the class of interest

    /** The section returned by getSection(). */
    private int section = 0;

    private int rcode = 0;
    private String errorMessage = "";    // error text of the last reply
    private boolean truncated = false;       // if true the client should resend using TCP
    private ByteBuilder responseBuffer = new ByteBuilder(); // response buffer
    private Vector sections[] = new Vector[3];   // Answers, authority, and additional
    private boolean replying = false;        // for keeping track of reply state
    private boolean protocolLogEnabled = false;  // message logging
    private StringBuffer protocolLog = new StringBuffer(); // collected protocol log
    private ProgressCallback listener31 = null;  // receives results and log messages

    private ControlSession transport = null;     // TCP logic
    private boolean useTcp = false;                       // UDP by default

    private int connectionMode = 1;  // 1 = UDP, 2 = TCP, 0 = Auto
    private int transportMode = 0;  // 0 = UDP, 3 = DoH, other = control session
    private ChainCallback handler = null;

    private String dohUrl = "";  // DoH endpoint URL
    private int dohMethod = 0;  // DoH request method (2 = JSON response)
    private boolean pendingFlag = false;
    private boolean reverseLookup = false; // converts the domain with StringUtil.toAscii before sending


    /**
     * Creates a new DNS client.
     *
     * @param listener     for logging messages
     * @param eventManager for event management
     */
    public DnsClient(Object listener, Object eventManager) {
        super(listener, eventManager);
        if (listener instanceof ProgressCallback)
            listener31 = (ProgressCallback) listener;
        resetQueryDefaults();
    }

    private void resetQueryDefaults() {
        domain2 = "";
        queryType = 1;
        recursive = true;
        queryClass = 1;
        section = 0;
        rcode = 0;
        errorMessage = "";
        responseBuffer = new ByteBuilder();
        sections = new Vector[3];
        replying = false;
        protocolLogEnabled = false;
        protocolLog = new StringBuffer();
        transport = null;
        useTcp = false;
        connectionMode = 1;
        setMode(0);  // UDP by default
        setTimeout(60);
        dohUrl = "";
        dohMethod = 0;
        reverseLookup = false;

        transport = new ControlSession(listener31, this.syncObject, this);

        for (int i = 0; i < sections.length; i++)
            sections[i] = new Vector();
        setRecursive(true);
        clearState();
        try {
            setAcceptData(true);
        } catch (ProviderException e) {
        }
    }

    private void clearState() {
        rcode = 0;
        errorMessage = "";
        queryClass = 1;
        truncated = false;
        for (int i = 0; i < sections.length; i++)
            sections[i].clear();
        if (protocolLogEnabled) {
            protocolLog.setLength(0);
        }
    }

    /**
     * Sets the DNS server address to use for queries.
     * If the hostname begins with https:// it is stored as the DoH endpoint URL instead.
     *
     * @param hostname the DNS server address
     * @throws ProviderException if the server address cannot be set
     */
    @Override
    public void setServer(String hostname) throws ProviderException {
        if (isActive())
            setActive(false);
        if (!StringUtil.isNullOrEmpty(hostname) && hostname.toLowerCase().startsWith("https://")) {
            dohUrl = hostname;
        } else {
            super.setServer(hostname);
        }
    }

    /**
     * Returns the list of DNS records from the DNS server response.
     *
     * @return the records of the current section
     */
    public Vector getSection() {
        return sections[section];
    }

    /**
     * Sets the connection mode.
     * <p>
     * Possible values:
     * <br>1 = UDP
     * <br>2 = TCP Only
     * <br>0 = Auto Retry with TCP
     *
     * @param modeToSet the desired mode.
     */
    public void setConnectionMode(int modeToSet) {
        connectionMode = modeToSet;
    }

    /**
     * Sets the type of record desired.
     * <p>
     * The value is a DNS record type code, e.g. 1 = A, 2 = NS, 5 = CNAME,
     * 12 = PTR, 15 = MX, 16 = TXT, 28 = AAAA, 255 = ANY.
     * <br>100 performs a reverse lookup of an IPv4 or IPv6 address as a PTR query.
     * <p>
     * Default is 1.
     *
     * @param _type the desired type.
     */
    public void setQueryType(int _type) {
        queryType = _type;
    }

    /**
     * Returns the query type of a DNS query.
     *
     * @return the query type
     */
    public int getQueryType() {
        return queryType;
    }

    /**
     * Returns the domain name that was sent out to the DNS server.
     *
     * @return requested domain name
     */
    public String getDomain() {
        return domain2;
    }

    /**
     * Sets if the server do or do not perform recursion.
     * <p>
     * Default is true.
     *
     * @param doRecursion implies if the request servers should recursively resolve the query
     */
    public void setRecursive(boolean doRecursion) {
        recursive = doRecursion;
    }

    /**
     * Sets the transport mode for DNS queries.
     * <p>
     * Possible modes:
     * <br>0 = plain UDP (default)
     * <br>3 = DNS over HTTPS
     * <br>any other value = control session
     * <p>
     * Note: For DoH mode, setServer() must be called with a valid DoH URL.
     *
     * @param mode the desired transport mode
     */
    public void setMode(int mode) {
        transportMode = mode;
        switch (mode) {
            case 0:
                handler = null;
                break;
            case 3:
                handler = new DnsQueryRequest(listener31, this.syncObject, this);
                break;
            default:
                handler = new ControlSession(listener31, syncObject, this);
                ((ControlSession) handler).setTimeout(this.getTimeout());
                break;
        }
    }

    /**
     * Returns the current transport mode.
     *
     * @return the transport mode (0 = UDP, 3 = DoH, other = control session)
     */
    public int getMode() {
        return transportMode;
    }

    /**
     * Returns the DoH endpoint URL.
     *
     * @return the DoH URL
     */
    public String getDohUrl() {
        return dohUrl;
    }

    /**
     * Returns the DoH request method.
     *
     * @return the DoH method
     */
    public int getDohMethod() {
        return dohMethod;
    }

    /**
     * Processes pending events of the active transport.
     */
    public void poll() throws ProviderException {
        drain();
        if (useTcp && transport.isConnected())
            transport.onError();
    }

    @Override
    public void onTimeout(int poll_interval) {
        super.onTimeout(poll_interval);
        transport.onTimeout(poll_interval);
    }

    private boolean isConnected() {
        if (handler != null) return handler.isComplete();

        return isActive();
    }

    private void connect(boolean state) {
        if (handler != null) handler.setFinished(state);
        else setActive(state);
    }

    private void sendQueryBytes(byte[] buffer) {
        if (handler != null) handler.onData(buffer);
        else sendBuffer(buffer);
    }

    /**
     * Lets the active transport handle pending events.
     */
    private void pump() {
        if (handler != null) handler.onStart();
        // Waits (releasing the lock) so the receive thread can deliver the answer.
        else waitRemaining();
    }

    /**
     * Clears pending input of the active transport.
     */
    private void flush() {
        // Plain UDP keeps no input: each datagram is handled as it arrives.
        if (handler != null) handler.onEnd();
    }

    /**
     * Processes pending events of the active transport.
     */
    private void drain() {
        if (handler != null) handler.onError();
        else doEvents();
    }

    /**
     * Connect to the transport.
     * Will reuse the connection if already connected.
     */
    private void connectTransport() {
        logInfo("Connect to DNS Server: " + getRemoteHostName() + ":" + getRemotePort(), "Info");
        transport.setError((Exception) null);

        if (useTcp) {
            logVerbose("UseTCP is enabled", "Info");
            if (!transport.isConnected()) {
                transport.setTimeout(getTimeout());
                transport.setRemoteHost(getRemoteHostName());
                transport.setRemotePort(getRemotePort());
                transport.doConnect(true, true);
            } else {
                logVerbose("Already connected", "Info");
            }
        } else {
            if (!isConnected())
                connect(true);
            else logVerbose("Already connected", "Info");
        }
    }

    /**
     * Disconnect from the transport.
     */
    private void disconnect() {
        connect(false);
        transport.doConnect(false, true);
    }

    /**
     * Submits a DNS request.
     * (might be a TCP message)
     *
     * @param data the name of the address or domain to look up
     */
    private void submitQuery(String data) {
        synchronized (syncObject) {
            while (replying) pump();
            clearState();
            domain2 = StringUtil.trimToEmpty(data);
            if (domain2.length() == 0) {
                disconnect();
                return;
            }

            if ((transportMode == 3 ? dohUrl : getRemoteHostName()).length() == 0)
                throw new ProviderException(224, "Could not determine DNS Server address. Please supply in DNSServer property.");

            connectTransport();

            int qtype = queryType;

            switch (qtype) {
                case 100:
                    // need to parse the domain2 and convert a name to the apropriate format i.e. 1.2.3.4 -> 4.3.2.1
                    domain2 = toReverseName(domain2);
                    qtype = 12;
                    break;
                default:
                    break;
            }

            if (transportMode == 3) {
                queryId = 0;
            }

            ByteBuilder sendBuffer = new ByteBuilder();

            sendBuffer.appendByte((byte) ((queryId & 0xFF00) >> 8)); // query id
            sendBuffer.appendByte((byte) (queryId & 0x00FF));

            sendBuffer.appendByte((byte) ((recursive ? 1 : 0) + 0)); // bit 7 = q/a, 6-3 = opcode, 2 = aa, 1 = tc, 0 = rd
            sendBuffer.appendByte((byte) (0)); // bit 0-3 = rcode
            sendBuffer.appendByte((byte) (0)); // Number of questions
            sendBuffer.appendByte((byte) (1)); // Number of questions
            sendBuffer.appendByte((byte) (0)); // answers
            sendBuffer.appendByte((byte) (0));
            sendBuffer.appendByte((byte) (0)); // authority records (nameserver)
            sendBuffer.appendByte((byte) (0));
            sendBuffer.appendByte((byte) (0)); // additional
            sendBuffer.appendByte((byte) (0));


            logVerbose("Request: id = " + queryId + ", recursive = " + recursive + ", domain: " + data, "Info");
            byte i = 0;
            byte label = 0;
            byte ba[] = StringUtil.encodeString(domain2);

            if (reverseLookup && !StringUtil.isAscii(domain2)) {
                ba = StringUtil.encodeString(StringUtil.toAscii(domain2));
            }

            // add query name
            while (i < ba.length) {
                label = i;
                while (i < ba.length && ba[i] != (byte) '.') i++;
                sendBuffer.appendByte((byte) (i - label));
                sendBuffer.append(ba, label, i);
                if (i < ba.length) i++;
            }
            sendBuffer.appendByte((byte) 0); //end of name

            sendBuffer.appendByte((byte) 0);  // query type
            sendBuffer.appendByte((byte) qtype);      // (byte)type A = 1, (byte)max = any?
            sendBuffer.appendByte((byte) 0);
            sendBuffer.appendByte((byte) 1); // always CLASS = IN
            queryId++;
            queryId &= 0x7FFF;

            // process old responses, if any
            flush();
            transport.onEnd();
            sendPacket(sendBuffer.toBytes());
            if (getTimeout() > 0) while (errorMessage.length() == 0 || replying) pump();

        }
    }

    private void sendPacket(byte[] buffer) {
        if (useTcp)
            transport.onData(buffer);
        else
            sendQueryBytes(buffer);
    }

    /**
     * Submit the lookup
     *
     * @param domain the name to look up; can be either a host or a domain name
     */
    public void lookup(String domain) throws ProviderException {
        useTcp = false;
        if (connectionMode == 2)
            useTcp = true;

        submitQuery(domain);
    }

    /*
     * Converts an IPv4 address to its in-addr.arpa name (octets reversed)
     * or an IPv6 address to its ip6.arpa name (nibbles reversed).
     */
    private String toReverseName(String domain) throws ProviderException {
        StringTokenizer st = new StringTokenizer(domain, ".");
        String n4n3n2n1 = "";
        try {
            for (int i = 0; i < 4; i++) {
                int b = StringUtil.parseInt(st.nextToken());
                n4n3n2n1 = b + "." + n4n3n2n1;
            }
            n4n3n2n1 += "in-addr.arpa";
        } catch (Exception e) {
            n4n3n2n1 = "";
        }

        if (n4n3n2n1.length() == 0) {
            String[] t = StringUtil.split(domain, ":", true, true);
            try {
                int real_chunks = 0;
                for (int i = 0; i < t.length; i++) if (t[i].length() > 0) real_chunks++;

                for (int i = 0; i < t.length; i++) {
                    String chunk = t[i];
                    if (chunk.length() == 0) {
                        if (i != 0 && i < t.length - 1) {
                            // missing chunks
                            for (int x = 0; x < 8 - real_chunks; x++)
                                n4n3n2n1 = "0.0.0.0." + n4n3n2n1;
                        }
                    } else {
                        // leading zeros
                        for (int x = 4 - chunk.length(); x > 0; x--)
                            n4n3n2n1 = "0." + n4n3n2n1;
                        for (int x = 0; x < chunk.length(); x++)
                            n4n3n2n1 = chunk.charAt(x) + "." + n4n3n2n1;
                    }
                }
                n4n3n2n1 += "ip6.arpa";
            } catch (Exception e) {
                n4n3n2n1 = "";
            }
        }

        if (n4n3n2n1.length() == 0)
            throw new ProviderException(225, "Could not parse address <" + domain + ">.");

        return n4n3n2n1;
    }

    private boolean readBoolean(JsonStreamWriter jp, String path) {
        if (jp.checkName(path))
            return jp.getLastXml().equals("true");
        return false;
    }

    private PathNode3 readArray(JsonStreamWriter jp, String path) {
        if (jp.checkName(path) && jp.core.find(path) != null) {
            return jp.core.find(path);
        } else {
            return new PathNode3();
        }
    }

    private void parseJsonSection(PathNode3 record, String section) {
        if (record.getChildCount() <= 0)
            return;
        logLine("\t" + section + ":");
        for (int i = 0; i < record.getChildCount(); i++) {
            PathNode3 child = record.childAt(i);
            int ttl = (int) StringUtil.parseLong(child.findChild("TTL").getValue());
            int type = (int) StringUtil.parseLong(child.findChild("type").getValue());
            DnsRecord dnsRecord = new DnsRecord(StringUtil.stripChars(child.findChild("name").getValue(), new char[]{}), type, ttl, child.findChild("data").getValue());

            if (section.equals("ANSWERS"))
                sections[0].add(dnsRecord);
            else if (section.equals("AUTHORITY RECORDS"))
                sections[1].add(dnsRecord);
            else if (section.equals("ADDITIONAL RECORDS"))
                sections[2].add(dnsRecord);
            if (protocolLogEnabled || getLogLevel() >= 3) dumpRecord(dnsRecord);
        }
    }

    /**
     * Decodes a received DNS message.
     *
     * @param data       the message data
     * @param remoteHost the sender's hostname
     * @param remotePort the sender's port number
     */
    @Override
    public void onResponse(byte[] data, String remoteHost, int remotePort) {
        if (transportMode == 3 && dohMethod == 2) {
            JsonStreamWriter jsonParser = new JsonStreamWriter(this, this.syncObject);

            jsonParser.setPrefix(StringUtil.bytesToString(data));
            jsonParser.setCacheContent(true);
            jsonParser.isSimulable(1);
            jsonParser.processInput();

            jsonParser.setRecordStart("/json/Status");

            rcode = Integer.parseInt(jsonParser.getLastXml());
            logLine("Go answer:");
            logLine("\tHEADER:");
            logLine("rcode = " + rcodeName(rcode));
            String output = "\t\theader flags: response";
            if (readBoolean(jsonParser, "/json/AD")) {
                output += ", answer was verified with DNSSEC";
            }
            if (readBoolean(jsonParser, "/json/TC")) {
                output += ", response truncated";
            }
            if (readBoolean(jsonParser, "/json/RD")) {
                output += ", recursion desired";
            }
            if (readBoolean(jsonParser, "/json/RA")) {
                output += ", recursion available";
            }
            logLine(output + ".");
            PathNode3 q = readArray(jsonParser, "/json/Question");
            int nestingLevel = jsonParser.getNestingLevel();
            PathNode3 a = readArray(jsonParser, "/json/Answer");
            PathNode3 r = readArray(jsonParser, "/json/Additional");
            PathNode3 ar = readArray(jsonParser, "/json/authority");

            String header_line = "\t\tquestions = " + q.getChildCount();
            header_line += ", answers = " + a.getChildCount();
            header_line += ", authority records = " + ar.getChildCount();
            header_line += ", additional = " + r.getChildCount();
            String rm = "";
            if (nestingLevel == 0) {
                rm = StringUtil.stripChars(q.findChild("name").getValue(), new char[]{});
                logLine(header_line + "\t\t" + rm + ", type = " + q.findChild("type").getValue());
                header_line = "";
            } else for (int i = 0; i < q.getChildCount(); i++) {
                if (i == 0) {
                    logLine(header_line + "\tQUESTIONS:");
                    header_line = "";
                }
                PathNode3 child = q.childAt(i);
                rm = StringUtil.stripChars(child.findChild("name").getValue(), new char[]{});
                logLine(header_line + "\t\t" + rm + ", type = " + child.findChild("type").getValue());
                header_line = "";
            }

            if (rcode != 0) {
                errorMessage = rcodeName(rcode);
            }

            if (a.getChildCount() + r.getChildCount() == 0) {
                rcode = 100;
                errorMessage = "No records were found.";
            }

            parseJsonSection(a, "ANSWERS");
            parseJsonSection(ar, "AUTHORITY RECORDS");
            parseJsonSection(r, "ADDITIONAL RECORDS");

            if (jsonParser.checkName("/json/Comment")) {
                logLine("\tComment: " + jsonParser.getLastXml());
            }
            if (StringUtil.isNullOrEmpty(errorMessage))
                errorMessage = rcodeName(rcode);
            replying = true;
            notifyResult(queryId, rm, rcode, errorMessage, false);
            replying = false;
        } else {
            try {
                boolean authentic = false;
                int index = 0;
                int questions = 0;
                int answers, authorityRecords, additionalRecords, tmpint;
                long tmplong;
                ByteBuilder tmpstr = new ByteBuilder();

                if (data.length < 12) return; // as per RFC 1035
                logLine("Got answer:");
                logLine("\tHEADER:");
                int responseId = (data[index++] & 0xFF) * 0x100 + (data[index++] & 0xFF); // query id
                tmpint = (data[index++] & 0xFF) * 0x100 + (data[index++] & 0xFF);
                authentic = ((tmpint & 0x0400) >> 10) != 0;
                rcode = tmpint & 0xF;
                truncated = (tmpint & 0x0200) == 0x0200 ? true : false;
                if (connectionMode == 0) {
                    if ((tmpint & 0x0200) != 0)
                        useTcp = true;
                    else
                        useTcp = false;
                }
                logLine("\t\topcode = " + opcodeName((tmpint & 0x7800) >> 16) + "" + responseId + ", rcode = " + rcodeName(rcode));
                logLine("\t\theader flags: " + headerFlagsString(tmpint));

                questions = (data[index++] & 0xFF) * 0x100 + (data[index++] & 0xFF);
                answers = (data[index++] & 0xFF) * 0x100 + (data[index++] & 0xFF);
                authorityRecords = (data[index++] & 0xFF) * 0x100 + (data[index++] & 0xFF);
                additionalRecords = (data[index++] & 0xFF) * 0x100 + (data[index++] & 0xFF);

                logLine("\t\tquestions = " + questions + ", answers = " + answers +
                        ", authority records = " + authorityRecords +
                        ", additional = " + additionalRecords +
                        "\r\n");
                int rcount[] = {answers, authorityRecords, additionalRecords};

                responseBuffer.assign(data, data.length);
                for (int i = 0; i < questions; i++) {
                    // get name
                    index = readName(responseBuffer, index, tmpstr);
                    tmpint = (data[index++] & 0xFF) * 0x100 + (data[index++] & 0xFF); // query type
                    int questionClass = (data[index++] & 0xFF) * 0x100 + (data[index++] & 0xFF); // query class
                    if (i == 0)
                        logLine("\tQUESTIONS:");
                    logLine("\t\t" + tmpstr.toString() +
                            ", type = " + recordTypeName(tmpint) +
                            ", class = " + className(questionClass));
                }
                if (rcode != 0) {
                    errorMessage = rcodeName(rcode);
                }
                if (answers + authorityRecords == 0) {
                    rcode = 100;
                    errorMessage = "No records were found.";
                }

                int count = 0;
                for (int i = 0; i < answers + authorityRecords + additionalRecords && i < 256; i++) {
                    ByteBuilder recordName = new ByteBuilder();
                    index = readName(responseBuffer, index, recordName);
                    tmpint = (data[index++] & 0xFF) * 0x100 + (data[index++] & 0xFF); // record type
                    tmplong = (data[index++] & 0xFF) * 0x100 +
                            (data[index++] & 0xFF);                   // class, always 1
                    int ttlValue = (data[index++] & 0xFF) * 0x100 * 0x100 * 0x100 +
                            (data[index++] & 0xFF) * 0x100 * 0x100 +
                            (data[index++] & 0xFF) * 0x100 + (data[index++] & 0xFF); // ttl

                    int rdataLength = (data[index++] & 0xFF) * 0x100 +
                            (data[index++] & 0xFF);          // the record data length

                    if (i < answers)
                        count = 0; // answer
                    else if (i < answers + authorityRecords)
                        count = 1; // authority records
                    else if (i < answers + authorityRecords + additionalRecords)
                        count = 2; // additional records
                    sections[count].add(new DnsRecord(data, index, rdataLength, recordName.toString(), ttlValue, tmpint));
                    index += rdataLength;
                }

                // maybe print all records
                for (int s = 0; s < 3; s++) {
                    if (protocolLogEnabled || getLogLevel() >= 3) {
                        if (sections[s].size() > 0) {
                            if (s == 0)
                                logLine("\tANSWERS:");
                            else if (s == 1)
                                logLine("\tAUTHORITY RECORDS:");
                            else if (s == 2)
                                logLine("\tADDITIONAL RECORDS:");
                            for (int rc = 0; rc < sections[s].size(); rc++) {
                                dumpRecord((DnsRecord) sections[s].get(rc));
                            }
                        }
                    }
                }

                if (StringUtil.isNullOrEmpty(errorMessage)) errorMessage = rcodeName(rcode);
                replying = true;
                notifyResult(responseId, tmpstr.toString(), rcode, errorMessage, (authentic != false));
            } finally {
                replying = false;
                if (connectionMode == 0 && useTcp) {
                    try {
                        // retry the query over TCP
                        submitQuery(domain2);
                    } catch (ProviderException pe) {
                        setException((Exception) pe);
                    }
                }
                HashtableUtil.notifyWaiters(syncObject);
            }
        }
    }

    private int readName(ByteBuilder data, int index, ByteBuilder result) {
        result.reset();
        return readNameRecursive(data, index, result);
    }

    private int readNameRecursive(ByteBuilder data, int index, ByteBuilder s) {
        if (index >= data.length()) return data.length();

        byte[] ba = data.toBytes();
        if (index >= ba.length) return ba.length;
        if (ba[index] == 0) return index + 1;
        // a name read without revisiting any byte cannot be longer than the message
        if (s.length() > ba.length) return ba.length;

        if ((ba[index] & 0xC0) != 0) {
            if (index + 1 >= ba.length) return ba.length;
            int idx = 256 * (ba[index] & 0x3F) + (ba[index + 1] & 0xFF);
            // compression pointers refer to a prior occurrence in the message
            if (idx < index)
                readNameRecursive(data, idx, s);
            return index + 2;
        } else {
            if (ba[index] == 0) return index + 1;
            else {
                int end = index + 1 + (ba[index] & 0xFF);
                if (end > ba.length) return ba.length;
                if (s.length() > 0) s.appendByte((byte) '.');
                s.append(ba, index + 1, end);
                return readNameRecursive(data, end, s);
            }
        }
    }

    /**
     * Passes a query result to the listener.
     */
    public void notifyResult(int code, String msg, int code2, String msg2, boolean authentic) {
        if (listener31 != null)
            listener31.onRecord(code, msg, code2, msg2, authentic);
    }

    /**
     * Passes a status message to the listener.
     */
    @Override
    public void logMessage(int level, String message) {
        if (listener31 != null) listener31.onStatus(level, message);
    }

    /**
     * Passes a log message to the listener.
     */
    public void notifyMessage(int level, String message, String txnId) {
        if (listener31 != null) listener31.onNotice(level, message, txnId);
    }

    /**
     * Handles specific getaccessors for the DnsClient.
     *
     * @param accessor the accessor to get
     * @return the value of the action
     */
    @Override
    protected String getConfigValue(ConfigSetting accessor) throws ProviderException {
        String value = "";
        if (accessor.matchesName("DNSProtocolLog")) {
            if (accessor.isBare()) value = protocolLog.toString();
            else protocolLogEnabled = accessor.getBoolean();
        } else if (accessor.matchesName("ConnectionMode")) {
            if (accessor.isBare())
                value = "" + connectionMode;
            else connectionMode = accessor.getInt();
        } else if (accessor.matchesName("DoHMethod")) {
            if (accessor.isBare())
                value = "" + dohMethod;
            else dohMethod = accessor.getInt();
        } else if (accessor.matchesName("ResponseTruncated") && accessor.isBare()) {
            value = "" + truncated;
        } else if (accessor.matchesName("")) {
            if (accessor.isBare()) value = "" + reverseLookup;
            else reverseLookup = accessor.getBoolean();
        } else {
            value = super.getConfigValue(accessor);
        }
        return value;
    }

    private void logLine(String message) {
        if (protocolLogEnabled) {
            protocolLog.append(message + "\r\n");
        }
        logVerbose(message, "Info");
    }

    /**
     * Writes a message to the listener if its level is enabled.
     */
    public void logAtLevel(int logLevel, String msg, String cookie) {
        if (logLevel > getLogLevel()) return;
        notifyMessage(logLevel, msg, cookie);
    }

    public void logInfo(String msg, String cookie) {
        logAtLevel(1, msg, cookie);
    }

    public void logVerbose(String msg, String cookie) {
        logAtLevel(3, msg, cookie);
    }

    private DnsClient dumpRecord(DnsRecord dumpRec) {
        logLine("\t->\t" + dumpRec.getName());
        logLine("\t\ttype\t= " + dumpRec.getTypeName());
        logLine("" + dumpRec.getDclass());
        for (int i = 0; i < dumpRec.getFieldCount(); i++) {
            dumpRec.setFieldIndex(i);
            logLine("\t\t" + dumpRec.getFieldName() + "\t= " + dumpRec.getFieldText());
        }
        return this;
    }


    private static String opcodeName(int code) {
        switch (code) {
            case 0:
                return "QUERY";
            // a standard query

            case 1:
                return "IQUERY";
            // an inverse query

            case 2:
                return "STATUS";
            // a server status request

            default:
                return "UNKNOWN";
        }
    }

    private static String rcodeName(int code) {
        switch (code) {
            case 0:
                return "No error";
            // no error condition

            case 1:
                return "Format error";
            // Name server unable to interpret

            case 2:
                return "Server failure";
            // Name server problem

            case 3:
                return "Name error";
            // Domain name does not exist

            case 4:
                return "Not implemented";
            // Function not supported by server

            case 5:
                return "Refused";
            // Server refuses the operation

            default:
                return "Unknown Error";
        }
    }

    private static String headerFlagsString(int flags) {
        String text = (flags & 0x8000) != 0 ? "response" : "query";
        if ((flags & 0x0400) != 0) text += ", authoritative answer";
        if ((flags & 0x0200) != 0) text += ", response truncated";
        if ((flags & 0x0100) != 0) text += ", recursion desired";
        if ((flags & 0x0080) != 0) text += ", recursion available";
        return text + ".";
    }

    private static String recordTypeName(int code) {
        switch (code) {
            case 1:
                return "";

            case 2:
                return "";

            case 3:
                return "";

            case 4:
                return "";

            case 5:
                return "CNAME";
            // the canonical name for an alias

            case 6:
                return "";

            case 7:
                return "";

            case 8:
                return "";

            case 9:
                return "";

            case 10:
                return "NULL";
            // a null RR (EXPERIMENTAL)

            case 11:
                return "";

            case 12:
                return "PTR";
            // a domain name pointer

            case 13:
                return "HINFO";
            // host information

            case 14:
                return "MINFO";
            // mailbox or mail list information

            case 15:
                return "";

            case 16:
                return "TXT";
            // text strings

            case 17:
                return "";

            case 18:
                return "";

            case 19:
                return "";

            case 20:
                return "";

            case 21:
                return "";

            case 28:
                return "AAAA"; //for IPv6 Support.

            case 33:
                return "";

            case 35:
                return "NAPTR";
            // for NAPTR Support

            case 37:
                return "CERT";
            // for CERT Support

            case 38:
                return "";

            case 39:
                return "DNAME";
            // DNAME Support

            case 252:
                return "";

            case 253:
                return "MAILB";
            // a request for mailbox-related records (MB, MG or MR)

            case 254:
                return "MAILA";
            // a request for mail agent RRs (OBSOLETE - see MX)

            case 255:
                return "*";
            // a request for all records

            default:
                return "UNKNOWN";
        }
    }

    private static String className(int code) {
        switch (code) {
            case 1:
                return "";
            case 2:
                return "";
            case 3:
                return "";
            case 4:
                return "";
            case 255:
                return "*";
            default:
                return "UNKNOWN";
        }
    }


}
