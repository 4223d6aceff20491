/*
 * Decodes one client command packet. readPacket wraps the buffer in a stream and lets the
 * inherited readFrom consume its part first. It then reads a one-byte command type and, depending
 * on that type, a string argument, a single byte, unsigned 32-bit ids or a trailing raw byte
 * block. Fields a given type does not use keep the defaults of the private constructor, and
 * commandName and toString turn the type into readable text.
 */
package SelveVik;

import java.nio.charset.Charset;

public class CommandPacket extends Packet
{
    private int commandType;
    private String argument;
    private String text;
    private byte data;
    private short flags;
    private long value;
    private long extra;
    private byte[] bytes;

    /**
     * Private, so instances come only from readPacket; commandType stays -1 and every other field
     * stays null or zero until a case of the switch fills it.
     */
    private CommandPacket()
    {
        this.commandType = -1;
        this.argument = null;
        this.text = null;
        this.data = 0;
        this.flags = 0;
        this.value = 0L;
        this.extra = 0L;
        this.bytes = null;
    }

    /**
     * Any exception thrown inside the try block is rethrown as a MySqlProtocolException with code
     * 1 and the original as its cause, so callers handle a single exception type.
     */
    public static CommandPacket readPacket(byte[] buffer, Charset acs) throws MySqlProtocolException
    {
        ByteArrayStream stream = new ByteArrayStream(buffer);

        try
        {
            CommandPacket packet = new CommandPacket();
            packet.readFrom(stream);
            
            // The type byte is read right after readFrom, and every case below reads its fields
            // from the position that follows it.
            packet.commandType = stream.read();

            // Types 0 and 1, and types without a case here such as 9 or 14, carry nothing more:
            // the packet then holds only its type.
            switch (packet.commandType)
            {
                case 0:                    
                case 1:
                    break;
                case 2:
                case 3:
                case 5:
                case 6:
                case 22:
                    packet.argument = WireIo.readString(stream, acs);
                    break;
                case 4:
                    BufferedByteSink outputStream = new BufferedByteSink();
                    WireIo.writeString(outputStream, "", acs);
                    // The byte length that writeString produces for an empty string in charset acs
                    // is passed as the third argument; any bytes left after this name are read as
                    // the second string.
                    packet.argument = WireIo.readCString(stream, acs, outputStream.size());
                    if (stream.hasRemaining())
                        packet.text = WireIo.readString(stream, acs);
                    break;
                case 7:
                case 8:
                    packet.data = (byte)stream.read();
                    break;
                case 12:
                case 25:
                case 26:
                    // Masking with 0xffffffffL reads the four bytes as unsigned, so a raw int of
                    // -1 becomes 4294967295 instead of a negative id.
                    packet.value = stream.readInt() & 0xffffffffL;
                    break;
                case 23:
                    packet.value = stream.readInt() & 0xffffffffL;
                    // Ids are int<4> (MySQL protocol); everything after the id is kept raw in bytes.
                    packet.bytes = stream.readBytes(stream.available());
                    break;
                case 24:
                    packet.value = stream.readInt() & 0xffffffffL;
                    // Read order matters: the id first, then the value getParameterId later casts
                    // to int, and only then the rest of the stream as the data block.
                    packet.extra = stream.readValue();
                    packet.bytes = stream.readBytes(stream.available());
                    break;
                case 27:
                    packet.flags = (short)stream.readValue();
                    break;
                case 28:
                    packet.value = stream.readInt() & 0xffffffffL;
                    packet.extra = stream.readInt() & 0xffffffffL;
                    break;
            }

            return packet;
        }
        catch (Exception ex)
        {
            throw new MySqlProtocolException(1, "Cannot read the command packet.", ex);
        }
    }

    public int getCommandType()
    {
        return this.commandType;
    }

    public String getCommandName()
    {
        return commandName(this.commandType);
    }

    /**
     * Static, so callers can name a type without a packet; codes 0 to 28 map to fixed names and
     * any other code yields an empty string.
     */
    public static String commandName(int commandType)
    {
        switch (commandType)
        {
            case 0: return "COM_SLEEP";
            case 1: return "COM_QUIT";
            case 2: return "COM_INIT_DB";
            case 3: return "COM_QUERY";
            case 4: return "COM_FIELD_LIST";
            case 5: return "COM_CREATE_DB";
            case 6: return "COM_DROP_DB";
            case 7: return "COM_REFRESH";
            case 8: return "COM_SHUTDOWN";
            case 9: return "COM_STATISTICS";
            case 10: return "COM_PROCESS_INFO";
            case 11: return "COM_CONNECT";
            case 12: return "COM_PROCESS_KILL";
            case 13: return "COM_DEBUG";
            case 14: return "COM_PING";
            case 15: return "COM_TIME";
            case 16: return "COM_DELAYED_INSERT";
            case 17: return "COM_CHANGE_USER";
            case 18: return "COM_BINLOG_DUMP";
            case 19: return "COM_TABLE_DUMP";
            case 20: return "COM_CONNECT_OUT";
            case 21: return "COM_REGISTER_SLAVE";
            case 22: return "COM_STMT_PREPARE";
            case 23: return "COM_STMT_EXECUTE";
            case 24: return "COM_STMT_SEND_LONG_DATA";
            case 25: return "COM_STMT_CLOSE";
            case 26: return "COM_STMT_RESET";
            case 27: return "COM_SET_OPTION";
            case 28: return "COM_STMT_FETCH";
            default: return "";
        }
    }

    public String getArgument()
    {
        return this.argument;
    }

    public byte[] getData()
    {
       return this.bytes;
    }

    public long getValue()
    {
        return this.value;
    }

    // The names the command handlers use.
    public int getCommand() { return getCommandType(); }

    public long getStatementId() { return getValue(); }

    /** COM_STMT_SEND_LONG_DATA: the index of the parameter the data belongs to. */
    public int getParameterId() { return (int) this.extra; }

    public String getQuery() { return getArgument(); }

    public String getSql() { return getArgument(); }

    public byte[] getPayload() { return getData(); }

    @Override
    public String toString()
    {
        // Types that carry a name or statement text show it behind a label, with a null argument
        // printed as empty; all other types fall back to the command name, which is empty for
        // unknown codes.
        switch (this.commandType)
        {
            case 2: return "Database: " + (this.argument == null ? "" :  this.argument);
            case 3: return "SQL: " + (this.argument == null ? "" :  this.argument);
            case 22: return "SQL: " + (this.argument == null ? "" :  this.argument);
            case 4: return "Table: " + (this.argument == null ? "" :  this.argument);
            case 5: return "Database: " + (this.argument == null ? "" :  this.argument);
            case 6: return "Database: " + (this.argument == null ? "" :  this.argument);
        }

        return getCommandName();
    }
}
