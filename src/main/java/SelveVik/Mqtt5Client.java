/*
 * Implements an MQTT client over either a plain or TLS socket (the base SecureTcpClient) or a
 * WebSocket link (MqttForwarder), chosen by the scheme of the remote host string. Public calls
 * such as connect and disconnect build a packet and hand it to dispatchOutgoing, which sends it
 * under syncObject and, for connects and blocking operations, pumps doEvents until the matching
 * acknowledgement is seen. Incoming bytes reach fireDataEvent, are cut into packets and processed
 * by handleReceivedPacket, which advances the shared queues (outgoingMessages, incomingMessages,
 * subUnsubPackets) and the per-message phase numbers. waitFor drives the transport and, after each
 * round, flushes partially written data, sends keep-alive pings and republishes stale messages.
 * Results reach the owner's ListenerInterface either directly or, off the master thread, through
 * the DeferredCall queue.
 */
package SelveVik;

import java.util.Vector;

public class Mqtt5Client extends SecureTcpClient {
   /**
    * Names for the phase numbers set on queued messages with setPhase: 0 and 1 are an outgoing QoS
    * 1 or 2 publish awaiting PUBACK or PUBREC, 2 and 3 are sending PUBREL and then awaiting
    * PUBCOMP, 5 and 6 are an incoming QoS 1 or 2 publish being acknowledged, and 7 and 8 are
    * awaiting and answering PUBREL.
    */
   private static final String[] stateNames = {
      "OUTGOING_WAIT_PUBACK",
      "OUTGOING_WAIT_PUBREC",
      "OUTGOING_SEND_PUBREL",
      "OUTGOING_WAIT_PUBCOMP",
      "OUTGOING_SEND_FINISH",
      "INCOMING_SEND_PUBACK",
      "INCOMING_SEND_PUBREC",
      "INCOMING_WAIT_PUBREL",
      "INCOMING_SEND_PUBCOMP",
      "INCOMING_RECV_FINISH"
   };

   /**
    * Collects received bytes until MqttPacket.parse can cut a whole packet from the front; the
    * bytes of an incomplete packet stay here for the next fireDataEvent.
    */
   private ByteBuilder receiveBuffer = new ByteBuilder();
   /**
    * Holds the unsent tail of a packet after a would-block write. While it is non-empty,
    * getResponseFlag reports false and sendPacket flushes it before writing anything new, so
    * packets reach the wire in order.
    */
   private ByteBuilder sendBuffer = new ByteBuilder();
   /**
    * QoS 1 and 2 publishes that have been sent but not completed, looked up by packet id when
    * PUBACK, PUBREC or PUBCOMP arrives; they are resent after every successful connect.
    */
   private Vector outgoingMessages = new Vector();
   /**
    * Received QoS 2 publishes held between PUBREC and PUBREL (QoS 1 publishes pass through only
    * briefly), matched by packet id.
    */
   private Vector incomingMessages = new Vector();
   /**
    * SUBSCRIBE and UNSUBSCRIBE packets awaiting SUBACK or UNSUBACK; dispatchOutgoing blocks on
    * this list emptying when a timeout is set.
    */
   private Vector subUnsubPackets = new Vector();
   private Vector pendingPackets = new Vector();
   /**
    * The most recently received PUBLISH, which is the source of the IncomingUserProp* settings.
    */
   private ConfigurableMessage incomingUserProps;
   /**
    * Holder for the outgoing user properties; the OutgoingUserProp* settings copy its lists out,
    * edit them and write them back.
    */
   private ConfigurableMessage outgoingUserProps;
   private int nextMessageId;
   /**
    * 0 means not connected, 1 means CONNECT sent and awaiting CONNACK, and 2 means the handshake
    * is done. Only state 1 accepts a CONNACK, and isConnected requires state 2.
    */
   private int connectionState;
   /**
    * 0 means nothing is pending, 1 means sendBuffer holds a partial packet, and 2 means the
    * transport has reported it is ready so the next waitFor should flush.
    */
   private int pendingWriteState;
   private boolean retainFlag;
   private boolean duplicateFlag;
   private boolean sessionPresent;
   private String topicDelimiter;
   private String topicQoSArray;
   /**
    * The keep-alive clock in milliseconds. The two times are stamped only while KeepAliveInterval
    * is above 0, and a zero pingSentTime means no PINGREQ is outstanding.
    */
   private long lastReceiveTime;
   private long lastSendTime;
   private long pingSentTime;
   private boolean autoReconnect;
   /**
    * Set only after a connect completes. Together with autoReconnect it makes waitFor reconnect
    * instead of throwing, so failures of a first connect attempt still reach the caller.
    */
   private boolean connectedOnce;
   private String sessionStateFile;
   /**
    * The age in seconds after which waitFor resends an unacknowledged publish on non-v5
    * connections; 0 turns this off.
    */
   private int republishInterval;
   /**
    * The packet id of the last QoS 1 or 2 publish, or -1 after a QoS 0 publish.
    */
   private int outgoingPacketId;
   private String clientId;
   private String userName;
   private String password;
   private String willTopic;
   private String willMessage;
   /**
    * The CONNECT flags byte: value 2 is clean session, the bits under mask 24 hold Will QoS, and
    * 32 is Will Retain. The default of 2 requests a clean session.
    */
   private int connectFlags;
   private int keepAliveInterval;
   private int protocolVersion;
   /**
    * The WebSocket transport. Every transport helper at the end of the class routes through it
    * instead of the base socket when useWebSocket is true.
    */
   private MqttForwarder webSocketComms;
   private boolean useWebSocket;
   private String hostName;
   private String serverUri;
   /**
    * Each property set below is a pair of lists, names and values, kept at equal length and read
    * by index together.
    */
   private StringList connectPropNames;
   private StringList connectPropValues;
   private StringList willPropNames;
   private StringList willPropValues;
   private StringList connAckPropNames;
   private StringList connAckPropValues;
   private StringList disconnectPropNames;
   private StringList disconnectPropValues;
   private StringList outgoingMessagePropNames;
   private StringList outgoingMessagePropValues;
   private int disconnectReasonCode;
   private int subscriptionIdentifier;
   private String topicRapArray;
   private String topicNlArray;
   private String topicRhArray;
   private boolean useEmptyClientId;
   /**
    * The owner, when it implements ListenerInterface. Each event method checks it for null, so
    * without such an owner events are dropped.
    */
   private ListenerInterface callback;
   /**
    * Queues callback invocations that come from a thread other than masterThread; the master
    * thread drains it in waitFor.
    */
   private DeferredCall callbackHandler;

   /**
    * True only after CONNACK has set state 2 and while the active transport still reports a link.
    * During the CONNECT and CONNACK exchange it is false, which is the condition
    * dispatchOutgoing's handshake loop waits on.
    */
   @Override
   public boolean isConnected() {
      return this.connectionState == 2 && this.sendSocksV4aConnect();
   }

   /**
    * With true, connects to the stored host and port. With false, sends DISCONNECT only if the
    * handshake is complete, so a dead link raises no error here.
    */
   @Override
   public void connect(boolean enable) {
      if (enable) {
         this.connect(this.getRemoteHost(), this.getRemotePort());
      } else if (this.isConnected()) {
         this.disconnect();
      }

   }

   @Override
   public String getLocalHost() {
      return this.hostName;
   }

   /**
    * Kept in this class as well as in the base so that configureAndConnect can copy it to the
    * WebSocket transport.
    */
   @Override
   public void setLocalHost(String host) {
      this.hostName = host;
      super.setLocalHost(host);
   }

   @Override
   public void setRemoteHost(String uri) {
      this.useWebSocket = uri.toLowerCase().startsWith("ws://") || uri.toLowerCase().startsWith("wss://");
      this.serverUri = uri;
   }

   @Override
   public String getRemoteHost() {
      return this.serverUri;
   }

   @Override
   public int getKeepAliveInterval() {
      return this.keepAliveInterval;
   }

   /**
    * Seconds, written as a 16-bit field in CONNECT and used by waitFor for ping timing; 0 disables
    * pings. It is locked from the moment a connect starts (state 1), not only once connected.
    */
   @Override
   public void setKeepAliveInterval(int interval) {
      if (this.connectionState != 0) {
         throw new ProviderException(212, "Cannot change KeepAliveInterval when already connected.");
      } else {
         this.keepAliveInterval = interval;
      }
   }

   /**
    * Tests the clean-session bit (value 2) of the CONNECT flags.
    */
   public boolean isCleanSession() {
      return (this.connectFlags & 2) != 0;
   }

   /**
    * Tests the Will Retain bit (value 32) of the CONNECT flags.
    */
   public boolean onEnd() {
      return (this.connectFlags & 32) != 0;
   }

   /**
    * -33 is the complement of 32, so only the Will Retain bit is cleared.
    */
   public void setWillRetain(boolean retain) {
      if (this.connectionState != 0) {
         throw new ProviderException(212, "You cannot change WillRetain when already connected.");
      } else {
         if (retain) {
            this.connectFlags |= 32;
         } else {
            this.connectFlags &= -33;
         }

      }
   }

   /**
    * Masks the two Will QoS bits and shifts them down. For example, flags 18 (2 | 16) give 18 & 24
    * = 16, and 16 >> 3 = 2.
    */
   public int getWillQoS() {
      return (this.connectFlags & 24) >> 3;
   }

   /**
    * Sets Will QoS. -25 is the complement of 24, so both QoS bits are cleared before qos << 3 is
    * ORed in; for qos 1 that adds 8. A value outside 0..2 is rejected before the flags change.
    */
   public void waitForConnect(int qos) {
      if (this.connectionState != 0) {
         throw new ProviderException(212, "You cannot change WillQoS when already connected.");
      } else {
         this.validateQoS(qos);
         this.connectFlags &= -25;
         if (qos > 0) {
            this.connectFlags |= qos << 3;
         }

      }
   }

   /**
    * Ready for more output only when the active transport says so and no earlier partial packet is
    * waiting in sendBuffer.
    */
   @Override
   public boolean getResponseFlag() {
      return this.sendSocksAuthMethods() && this.sendBuffer.length() == 0;
   }

   public boolean isMqttV5() {
      return this.protocolVersion == 5;
   }

   /**
    * Reads or writes a named setting. A bare accessor (no value) returns the current value as
    * text, while a write updates state and returns "". Names not handled here go to the WebSocket
    * transport when it is active, and otherwise to the base class.
    */
   @Override
   protected String getConfigValue(PropertyAccessor acc) {
      if (acc.matchesName("ProtocolVersion")) {
         if (acc.isBare()) {
            return this.protocolVersion + "";
         }
      } else if (acc.matchesName("WillQoS")) {
         if (acc.isBare()) {
            return this.getWillQoS() + "";
         }

         // The write goes through waitForConnect, so the range check and the not-connected rule
         // apply.
         this.waitForConnect(acc.getInt());
      } else if (acc.matchesName("WillRetain")) {
         if (acc.isBare()) {
            return this.onEnd() + "";
         }

         this.setWillRetain(acc.getBoolean());
      } else if (acc.matchesName("Retain")) {
         if (acc.isBare()) {
            return this.retainFlag + "";
         }

         this.retainFlag = acc.getBoolean();
      } else if (acc.matchesName("Duplicate")) {
         if (acc.isBare()) {
            return this.duplicateFlag + "";
         }

         this.duplicateFlag = acc.getBoolean();
      } else if (acc.matchesName("SessionPresent")) {
         // Gives the CONNACK session-present bit only while connected; otherwise the method
         // returns "".
         if (acc.isBare() && this.isConnected()) {
            return this.sessionPresent + "";
         }
      } else if (acc.matchesName("TopicDelimiter")) {
         if (acc.isBare()) {
            return this.topicDelimiter + "";
         }

         this.topicDelimiter = acc.getValueString();
      } else if (acc.matchesName("TopicQoSArray")) {
         if (acc.isBare()) {
            return this.topicQoSArray + "";
         }

         this.topicQoSArray = acc.getValueString();
      } else if (acc.matchesName("LogLevel")) {
         if (acc.isBare()) {
            return this.getLogLevel() + "";
         }

         this.setLogLevel(acc.getInt());
      } else if (acc.matchesName("AutoReconnect")) {
         if (acc.isBare()) {
            return this.autoReconnect + "";
         }

         this.autoReconnect = acc.getBoolean();
      } else if (acc.matchesName("SessionStateFile")) {
         if (acc.isBare()) {
            return this.sessionStateFile + "";
         }

         this.sessionStateFile = acc.getValueString();
      } else if (acc.matchesName("RepublishInterval")) {
         if (acc.isBare()) {
            return this.republishInterval + "";
         }

         // Negative values are clamped to 0, which disables republishing in waitFor.
         this.republishInterval = acc.getInt();
         if (this.republishInterval < 0) {
            this.republishInterval = 0;
         }
      } else if (acc.matchesName("SendCustomPacket")) {
         // The hex text is decoded into a raw packet and written at once; it is not tracked in any
         // queue.
         if (!acc.isBare()) {
            byte[] packetBytes = StringUtil.fromHex(acc.getValue());
            this.sendPacket(new MqttPacket(packetBytes));
         }
      } else {
         // Read-only. A write to this name fails every later test and ends up in the transport's
         // getConfigValue.
         if (acc.matchesName("OutgoingPacketId") && acc.isBare()) {
            return this.outgoingPacketId + "";
         }

         // Property settings are read as a JSON object of name/value members; a write replaces the
         // whole list through parseUserProperties.
         if (acc.matchesName("ConnectProperties")) {
            if (acc.isBare()) {
               return propertiesToString(this.connectPropNames, this.connectPropValues);
            }

            parseUserProperties(acc.getValueString(), this.connectPropNames, this.connectPropValues);
         } else {
            if (acc.matchesName("ConnAckProperties") && acc.isBare()) {
               return propertiesToString(this.connAckPropNames, this.connAckPropValues);
            }

            if (acc.matchesName("DisconnectProperties")) {
               if (acc.isBare()) {
                  return propertiesToString(this.disconnectPropNames, this.disconnectPropValues);
               }

               parseUserProperties(acc.getValueString(), this.disconnectPropNames, this.disconnectPropValues);
            } else if (acc.matchesName("DisconnectReasonCode")) {
               if (acc.isBare()) {
                  return this.disconnectReasonCode + "";
               }

               this.disconnectReasonCode = acc.getInt();
            } else if (acc.matchesName("WillProperties")) {
               if (acc.isBare()) {
                  return propertiesToString(this.willPropNames, this.willPropValues);
               }

               parseUserProperties(acc.getValueString(), this.willPropNames, this.willPropValues);
            } else if (acc.matchesName("SubscriptionIdentifier")) {
               if (acc.isBare()) {
                  return this.subscriptionIdentifier + "";
               }

               this.subscriptionIdentifier = acc.getInt();
            } else if (acc.matchesName("TopicNLArray")) {
               if (acc.isBare()) {
                  return this.topicNlArray;
               }

               this.topicNlArray = acc.getValueString();
            } else if (acc.matchesName("TopicRAPArray")) {
               if (acc.isBare()) {
                  return this.topicRapArray;
               }

               this.topicRapArray = acc.getValueString();
            } else if (acc.matchesName("TopicRHArray")) {
               if (acc.isBare()) {
                  return this.topicRhArray;
               }

               this.topicRhArray = acc.getValueString();
            } else if (acc.matchesName("OutgoingMessageProperties")) {
               if (acc.isBare()) {
                  return propertiesToString(this.outgoingMessagePropNames, this.outgoingMessagePropValues);
               }

               parseUserProperties(acc.getValueString(), this.outgoingMessagePropNames, this.outgoingMessagePropValues);
            } else if (acc.matchesName("ClientTopicAliasMax")) {
               if (acc.isBare()) {
                  // Stored among the CONNECT properties, where writeProperties encodes it as
                  // identifier 34; it reads "0" when absent.
                  int index = this.indexOfProperty(this.connectPropNames, "ClientTopicAliasMax");
                  return index >= 0 ? this.connectPropValues.get(index) : "0";
               }

               this.setProperty(this.connectPropNames, this.connectPropValues, "ClientTopicAliasMax", acc.getInt() + "");
            } else if (acc.matchesName("ServerTopicAliasMax")) {
               if (acc.isBare()) {
                  // Read from the CONNACK properties, where handleReceivedPacket renames the
                  // parsed TopicAliasMaximum to this name so that this lookup finds it.
                  int index = this.indexOfProperty(this.connAckPropNames, "ServerTopicAliasMax");
                  return index >= 0 ? this.connAckPropValues.get(index) : "0";
               }

               this.setProperty(this.connAckPropNames, this.connAckPropValues, "ServerTopicAliasMax", acc.getInt() + "");
            } else if (acc.matchesName("ResponseTopic")) {
               if (acc.isBare()) {
                  int index = this.indexOfProperty(this.outgoingMessagePropNames, "ResponseTopic");
                  return index >= 0 ? this.outgoingMessagePropValues.get(index) : "";
               }

               this.setProperty(this.outgoingMessagePropNames, this.outgoingMessagePropValues, "ResponseTopic", acc.getValueString());
            } else if (acc.matchesName("SessionExpInterval")) {
               if (acc.isBare()) {
                  int index = this.indexOfProperty(this.connectPropNames, "SessionExpInterval");
                  return index >= 0 ? this.connectPropValues.get(index) : "";
               }

               // Parsed as a long and stored as text; writeProperties parses it again and writes
               // four bytes.
               this.setProperty(this.connectPropNames, this.connectPropValues, "SessionExpInterval", acc.getLong() + "");
            } else if (acc.matchesName("TopicAlias")) {
               if (acc.isBare()) {
                  int index = this.indexOfProperty(this.outgoingMessagePropNames, "TopicAlias");
                  return index >= 0 ? this.outgoingMessagePropValues.get(index) : "0";
               }

               this.setProperty(this.outgoingMessagePropNames, this.outgoingMessagePropValues, "TopicAlias", acc.getInt() + "");
            } else if (acc.matchesName("OutgoingUserPropCount")) {
               // These user-property settings work on copies: the lists are read out, changed and
               // written back with replaceUserProperties. A count write resizes both lists to the
               // same length.
               StringList names = new StringList();
               StringList values = new StringList();
               this.outgoingUserProps.getUserProperties(names, values);
               if (acc.isBare()) {
                  return names.size() + "";
               }

               names.setLength(acc.getInt());
               values.setLength(acc.getInt());
               this.outgoingUserProps.replaceUserProperties(names, values);
            } else if (acc.matchesName("OutgoingUserPropName")) {
               StringList names = new StringList();
               StringList values = new StringList();
               this.outgoingUserProps.getUserProperties(names, values);
               if (acc.isBare()) {
                  // The accessor's index selects the entry; handling of an index out of range is
                  // left to StringList.
                  return names.get(acc.getIndex());
               }

               names.set(acc.getIndex(), acc.getValueString());
               this.outgoingUserProps.replaceUserProperties(names, values);
            } else if (acc.matchesName("OutgoingUserPropValue")) {
               StringList names = new StringList();
               StringList values = new StringList();
               this.outgoingUserProps.getUserProperties(names, values);
               if (acc.isBare()) {
                  return values.get(acc.getIndex());
               }

               values.set(acc.getIndex(), acc.getValueString());
               this.outgoingUserProps.replaceUserProperties(names, values);
            } else {
               // The incoming user-property settings are read-only and reflect the last received
               // PUBLISH, set in handleReceivedPacket.
               if (acc.matchesName("IncomingUserPropCount") && acc.isBare()) {
                  StringList names = new StringList();
                  StringList values = new StringList();
                  this.incomingUserProps.getUserProperties(names, values);
                  return names.size() + "";
               }

               if (acc.matchesName("IncomingUserPropName") && acc.isBare()) {
                  StringList names = new StringList();
                  StringList values = new StringList();
                  this.incomingUserProps.getUserProperties(names, values);
                  return names.get(acc.getIndex());
               }

               if (acc.matchesName("IncomingUserPropValue") && acc.isBare()) {
                  StringList names = new StringList();
                  StringList values = new StringList();
                  this.incomingUserProps.getUserProperties(names, values);
                  return values.get(acc.getIndex());
               }

               // FirewallTunnelDigestAuthURI always goes to the base class, even when the
               // WebSocket transport is active.
               if (!acc.matchesName("UseEmptyClientId")) {
                  if (acc.matchesName("FirewallTunnelDigestAuthURI")) {
                     return super.getConfigValue(acc);
                  }

                  if (this.useWebSocket) {
                     return this.webSocketComms.getConfigValue(acc);
                  }

                  return super.getConfigValue(acc);
               }

               if (acc.isBare()) {
                  return this.useEmptyClientId + "";
               }

               this.useEmptyClientId = acc.getBoolean();
            }
         }
      }

      // Every write path and every unmatched read ends here with "".
      return "";
   }

   /**
    * Restores the same defaults as the constructor, clears all queues and property lists, and
    * replaces the WebSocket transport. It then resets the connection state, so the client behaves
    * as newly built.
    */
   @Override
   public void reset() {
      super.reset();
      this.connectFlags = 2;
      this.keepAliveInterval = 0;
      // Protocol level 4 is the default; only level 5 turns on the property handling guarded by
      // isMqttV5.
      this.protocolVersion = 4;
      this.clientId = "";
      this.userName = "";
      this.password = "";
      this.willTopic = "";
      this.willMessage = "";
      this.nextMessageId = 1;
      this.retainFlag = false;
      this.duplicateFlag = false;
      this.topicDelimiter = ",";
      this.topicQoSArray = "";
      this.outgoingMessages.clear();
      this.incomingMessages.clear();
      this.subUnsubPackets.clear();
      this.pendingPackets.clear();
      this.autoReconnect = false;
      this.sessionStateFile = "";
      this.useWebSocket = false;
      // A fresh forwarder, so no transport state carries over from the last session.
      this.webSocketComms = new MqttForwarder(this);
      this.republishInterval = 60;
      this.hostName = "";
      this.serverUri = "";
      this.setCharset("UTF-8");
      this.outgoingPacketId = -1;
      this.setRemotePort(1883);
      this.connectPropNames.clear();
      this.connectPropValues.clear();
      this.willPropNames.clear();
      this.willPropValues.clear();
      this.connAckPropNames.clear();
      this.connAckPropValues.clear();
      this.disconnectPropNames.clear();
      this.disconnectPropValues.clear();
      this.outgoingMessagePropNames.clear();
      this.outgoingMessagePropValues.clear();
      this.disconnectReasonCode = 0;
      this.subscriptionIdentifier = 0;
      this.topicRapArray = "";
      this.topicNlArray = "";
      this.topicRhArray = "";
      this.clearSessionState();
   }

   /**
    * Resets only per-connection state. The message queues are left alone, so a later connect's
    * resendOutgoingMessages still finds unfinished publishes; fireProtocolEvent relies on this.
    */
   private void clearSessionState() {
      this.sessionPresent = false;
      this.connectionState = 0;
      this.receiveBuffer.reset();
      this.lastReceiveTime = 0L;
      this.lastSendTime = 0L;
      this.pingSentTime = 0L;
      this.connectedOnce = false;
      this.sendBuffer.reset();
      this.pendingWriteState = 0;
   }

   /**
    * Under the lock, attempts a polite disconnect and ignores its failure, then always interrupts
    * the transport.
    */
   @Override
   public void interrupt() throws ProviderException {
      synchronized(this.syncObject) {
         try {
            this.connect(false);
         } catch (ProviderException ignored) {
         }

         this.interruptInternal();
      }
   }

   /**
    * connectedOnce is cleared first and is set again only after CONNACK, so a failure in this
    * attempt is thrown rather than turned into an auto-reconnect.
    */
   public void connect(String host, int port) {
      this.connectedOnce = false;
      this.setRemoteHost(host);
      this.setRemotePort(port);
      this.dispatchOutgoing(0, this.buildConnectPacket());
   }

   /**
    * Clearing connectedOnce keeps waitFor from reconnecting after this deliberate close.
    */
   public void disconnect() throws ProviderException {
      this.connectedOnce = false;
      this.dispatchOutgoing(4, this.buildDisconnectPacket());
   }

   /**
    * Swaps the default port only when it still holds the other mode's default, so 1883 becomes
    * 8883 when SSL is enabled and back again; a custom port stays unchanged.
    */
   @Override
   public void onSslModeChanged() {
      if (this.isSslEnabled() && this.getRemotePort() == 1883) {
         this.setRemotePort(8883);
      }

      if (!this.isSslEnabled() && this.getRemotePort() == 8883) {
         this.setRemotePort(1883);
      }

   }

   /**
    * Appends the bytes and then handles as many whole packets as the buffer holds. For example, if
    * two packets and half of a third arrive, two are handled and the half waits for more data.
    */
   @Override
   public void fireDataEvent(byte[] data, boolean isFinal) {
      this.receiveBuffer.append(data);
      MqttPacket packet = null;

      while((packet = MqttPacket.parse(this.receiveBuffer)) != null) {
         this.handleReceivedPacket(packet);
      }

   }

   /**
    * The success event (code 0, "OK") is passed on only once the handshake is done; every other
    * code is always passed on.
    */
   @Override
   public void fireConnectionEvent(int code, String reason) {
      if (this.callback != null) {
         if (code != 0 || !reason.equals("OK") || this.isConnected()) {
            this.callback.onMessage(code, reason);
         }
      }

   }

   @Override
   public void fireStatusEvent(String message, int code, String description, String extra) {
      if (this.callback != null) {
         this.callback.onEvent(message, code, description);
      }

   }

   /**
    * The transport has failed, so per-connection state is reset before the owner is warned.
    */
   @Override
   public void fireProtocolEvent(int code, String description) {
      this.clearSessionState();
      if (this.callback != null) {
         this.callback.onWarning(code, description);
      }

   }

   @Override
   public void logMessage(int code, String description) {
      if (this.callback != null) {
         this.callback.onError(code, description);
      }

   }

   /**
    * When a partial packet is waiting, moves state 1 to 2 so that the next waitFor flushes it.
    * When nothing is buffered, tells the owner it may send; waitFor calls this again after a
    * successful flush, and that call reaches onStart.
    */
   @Override
   public void fireReadyEvent() {
      if (this.sendBuffer.length() > 0) {
         if (this.pendingWriteState == 1) {
            this.pendingWriteState = 2;
         }

      } else {
         if (this.callback != null) {
            this.callback.onStart();
         }

      }
   }

   // The transport's trace messages (SecureTcpClient.log) go through the level filter.
   @Override
   public void logMessage(int level, String message, String category) {
      this.logAt(level, message, category);
   }

   /**
    * The single exit for trace output; logAt filters by level before calling it.
    */
   public void fireTraceEvent(int level, String message, String type) {
      if (this.callback != null) {
         this.callback.onDetail(level, message, type);
      }

   }

   /**
    * On the master thread, or when none is set, calls the owner directly. Any other thread queues
    * the call and blocks in waitForCallback until the master thread has drained the queue. A
    * messageId of -1 marks QoS 0.
    */
   public void deliverMessage(int messageId, String topicString, int qoS, byte[] payload, boolean bRetained, boolean bDuplicate) {
      if (this.masterThread != null && HashtableUtil.currentThread() != this.masterThread) {
         this.callbackHandler.queueBlob(messageId, topicString, qoS, payload, bRetained, bDuplicate);
         this.waitForCallback();
      } else if (this.callback != null) {
         this.callback.onData(messageId, topicString, qoS, payload, bRetained, bDuplicate);
      }

   }

   /**
    * Reports one SUBACK entry with the same direct-or-queued rule as deliverMessage.
    */
   public void deliverSubscribeResult(String topic, int minQoS, int maxQos) {
      if (this.masterThread != null && HashtableUtil.currentThread() != this.masterThread) {
         this.callbackHandler.queueText(topic, minQoS, maxQos);
         this.waitForCallback();
      } else if (this.callback != null) {
         this.callback.onRange(topic, minQoS, maxQos);
      }

   }

   public void deliverUnsubscribeResult(String topic, int reasonCode) {
      if (this.masterThread != null && HashtableUtil.currentThread() != this.masterThread) {
         this.callbackHandler.queueLabel(topic, reasonCode);
         this.waitForCallback();
      } else if (this.callback != null) {
         this.callback.onNamed(topic, reasonCode);
      }

   }

   /**
    * Reports a protocol step for a queued message. direction 0 is used for outgoing publishes and
    * 1 for incoming ones, and index is the message's position in its queue.
    */
   public void notifyMessageStatus(int packetId, int direction, int index, int reasonCode) {
      if (this.masterThread != null && HashtableUtil.currentThread() != this.masterThread) {
         this.callbackHandler.queueRange(packetId, direction, index, reasonCode);
         this.waitForCallback();
      } else if (this.callback != null) {
         this.callback.onCounts(packetId, direction, index, reasonCode);
      }

   }

   /**
    * Reports that a publish left the client: at once with token -1 for QoS 0, or after the final
    * acknowledgement for QoS 1 and 2.
    */
   public void notifyDelivered(int token, String topicString, int qoS, byte[] payload, boolean bRetained, boolean bDuplicate) {
      if (this.masterThread != null && HashtableUtil.currentThread() != this.masterThread) {
         this.callbackHandler.queueAlternate(token, topicString, qoS, payload, bRetained, bDuplicate);
         this.waitForCallback();
      } else if (this.callback != null) {
         this.callback.onDataAlt(token, topicString, qoS, payload, bRetained, bDuplicate);
      }

   }

   /**
    * Wakes any thread waiting on syncObject (the master thread may be waiting there), then polls
    * every 20 ms until the queue is drained or the transport has recorded an exception.
    */
   protected void waitForCallback() {
      HashtableUtil.notifyLock(this.syncObject);

      while(this.exception == null && !this.callbackHandler.isEmpty()) {
         HashtableUtil.waitLock(this.syncObject, 20);
      }

   }

   /**
    * Runs one transport wait. A failure after a completed connection with autoReconnect on is
    * logged and followed by reconnect, which blocks until reconnected; otherwise the failure is
    * rethrown. The finally block drains queued callbacks, but only on the master thread, since
    * only that thread may run them.
    */
   @Override
   void waitFor(int timeout) throws ProviderException {
      try {
         this.runAction(timeout);
      } catch (ProviderException e) {
         if (this.connectedOnce && this.autoReconnect) {
            this.logMessage(e.getErrorCode(), e.getMessage());
            this.reconnect();
         } else {
            throw e;
         }
      } finally {
         if (HashtableUtil.currentThread() == this.masterThread) {
            this.callbackHandler.flush();
         }

      }

      synchronized(this.syncObject) {
         if (this.isConnected()) {
            boolean sendFailed = false;
            // A failed flush is swallowed here, but it sets sendFailed, which skips the ping and
            // republish work for this round.
            if (this.pendingWriteState == 2) {
               try {
                  this.sendLeftoverBytes();
               } catch (Exception e) {
                  sendFailed = true;
               }

               if (!sendFailed) {
                  this.fireReadyEvent();
                  this.pendingWriteState = 0;
               }
            }

            long time;
            // Keep-alive logic. With an interval of 30 the threshold is 30000 ms: past it, a
            // PINGREQ (type 12) is sent and timed. If the PINGRESP, which zeroes pingSentTime, has
            // not come back within another 30000 ms, the client disconnects and throws 201.
            if (this.getKeepAliveInterval() > 0 && !sendFailed) {
               time = System.currentTimeMillis();
               if (this.pingSentTime == 0L && time - this.lastReceiveTime > (long)(this.getKeepAliveInterval() * 1000) || time - this.lastSendTime > (long)(this.getKeepAliveInterval() * 1000)) {
                  this.sendPacket(new MqttPacket(12));
                  this.pingSentTime = time;
               }

               if (this.pingSentTime > 0L && time - this.pingSentTime > (long)(this.getKeepAliveInterval() * 1000)) {
                  this.disconnect();
                  throw new ProviderException(201, "MQTT server failed to send PINGRESP within " + this.getKeepAliveInterval() + " seconds.");
               }
            }

            // Republishing is only for protocol levels other than 5. With the default of 60, each
            // queued publish whose timestamp is more than 60000 ms old is passed to resendMessage,
            // which acts only on phases 0, 1 and 3.
            if (this.republishInterval > 0 && !sendFailed && !this.isMqttV5()) {
               time = System.currentTimeMillis() - (long)(this.republishInterval * 1000);

               for(int i = 0; i < this.outgoingMessages.size(); ++i) {
                  ConfigurableMessage message = (ConfigurableMessage)this.outgoingMessages.get(i);
                  if (time > message.getTimestamp()) {
                     this.resendMessage(message, "RepublishInterval expired: ");
                  }
               }
            }
         }

      }
   }

   /**
    * Runs one operation under syncObject. type 0 is connect, 1 publish, 2 subscribe, 3 unsubscribe
    * and 4 disconnect; any other value does nothing.
    */
   private void dispatchOutgoing(int type, MqttPacket packet) {
      synchronized(this.syncObject) {
         this.resetActionTimer();
         switch (type) {
         case 0:
            if (this.connectionState == 2) {
               throw new ProviderException(104, "Already connected. To reconnect, close the current connection first.");
            }

            // For the handshake only, the timeout becomes ConnectionTimeout when that is set, or
            // 60 when the timeout is 0. It is restored on both success and failure.
            int savedTimeout = this.getTimeout();
            if (this.getConnectionTimeout() > 0) {
               this.setTimeout(this.getConnectionTimeout());
            } else if (this.getTimeout() == 0) {
               this.setTimeout(60);
            }

            try {
               // The transport is opened and the state set to 1 before CONNECT goes out, so the
               // CONNACK handler accepts the reply. The loop then pumps events until that handler
               // sets state 2, and a transport drop meanwhile ends it with 1120.
               this.configureAndConnect(true);
               this.connectionState = 1;
               this.sendPacket(packet);

               while(!this.isConnected()) {
                  this.doEvents();
                  if (!this.sendSocksV4aConnect()) {
                     throw new ProviderException(1120, "Connection dropped by remote host.");
                  }
               }

               this.fireStatusEvent("Connected to MQTT server.", 0, "OK", "");
               this.fireConnectionEvent(0, "OK");
               this.connectedOnce = true;
               this.setTimeout(savedTimeout);
               // Each unfinished publish from earlier connections is sent again. This blocks until
               // every one of them is acknowledged.
               this.resendOutgoingMessages();
            } catch (ProviderException e) {
               // Any handshake failure returns the state to 0 and emits a disconnected status
               // before rethrowing.
               this.connectionState = 0;
               this.fireStatusEvent("Disconnected from MQTT server.", e.getErrorCode(), e.getMessage(), "");
               throw e;
            } finally {
               this.setTimeout(savedTimeout);
            }
            break;
         case 1:
            if (!this.isConnected()) {
               throw new ProviderException(1117, "Action impossible while not connected.");
            }

            // sendPacket runs before the message is queued, so checkServerLimits counts the queue
            // without it. QoS 1 starts in phase 0 and QoS 2 in phase 1. With a nonzero timeout the
            // call blocks until the whole outgoing queue is empty, not only this message.
            this.sendPacket(packet);
            if (packet.getQos() > 0) {
               ((ConfigurableMessage)packet).setPhase(packet.getQos() == 2 ? 1 : 0);
               this.outgoingMessages.add(packet);
               this.outgoingPacketId = packet.getPacketId();
               if (this.getTimeout() > 0) {
                  while(this.outgoingMessages.size() > 0) {
                     this.doEvents();
                  }
               }
            } else {
               // QoS 0 has no acknowledgement, so delivery is reported at once with token -1.
               ConfigurableMessage message = (ConfigurableMessage)packet;
               this.outgoingPacketId = -1;
               this.notifyDelivered(-1, message.getLabel(), message.getQos(), message.getPayloadBody(), message.isEnabled(), message.isHidden());
            }
            break;
         case 2:
            if (!this.isConnected()) {
               throw new ProviderException(1117, "Action impossible while not connected.");
            }

            // Subscribe and unsubscribe are tracked until their acknowledgement handler removes
            // them; with a nonzero timeout the call blocks until the list is empty.
            this.sendPacket(packet);
            this.subUnsubPackets.add(packet);
            if (this.getTimeout() > 0) {
               while(this.subUnsubPackets.size() > 0) {
                  this.doEvents();
               }
            }
            break;
         case 3:
            if (!this.isConnected()) {
               throw new ProviderException(1117, "Action impossible while not connected.");
            }

            this.sendPacket(packet);
            this.subUnsubPackets.add(packet);
            if (this.getTimeout() > 0) {
               while(this.subUnsubPackets.size() > 0) {
                  this.doEvents();
               }
            }
            break;
         case 4:
            // DISCONNECT is sent only on a live session; the transport is then closed and the
            // state returned to 0.
            if (this.isConnected()) {
               this.sendPacket(packet);
               this.configureAndConnect(false);
               this.connectionState = 0;
               this.fireStatusEvent("Disconnected from MQTT server.", 0, "OK", "");
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * Any earlier partial packet is flushed first so that bytes never interleave; if the flush
    * would block it throws, and the new packet is not written. On a would-block error (135) with
    * some bytes accepted, the rest is buffered. For example, if 60 of 100 bytes are accepted,
    * bytes 60 to 99 go to sendBuffer and pendingWriteState becomes 1. Any other failure is
    * rethrown.
    */
   private void sendPacket(MqttPacket packet) {
      synchronized(this.syncObject) {
         if (this.sendBuffer.length() > 0) {
            this.sendLeftoverBytes();
         }

         if (this.isMqttV5()) {
            this.checkServerLimits(packet);
         }

         try {
            this.handleSocksBindAddress(packet.toBytes());
         } catch (ProviderException e) {
            if (e.getErrorCode() != 135 || this.sendSocksUserPass() <= 0) {
               this.logDebug("Failed to send packet.", "Packet");
               throw e;
            }

            // The count from sendSocksUserPass is taken as the number of bytes already written, so
            // the copy starts at that offset.
            this.sendBuffer.appendRange(packet.toBytes(), this.sendSocksUserPass(), packet.toBytes().length);
            this.toSocksAddress("TCP would block. " + this.sendSocksUserPass() + " out of " + packet.toBytes().length + " bytes sent successfully.");
            this.pendingWriteState = 1;
         }

         // Every send, pings included, counts as activity for the keep-alive timer.
         if (this.getKeepAliveInterval() > 0) {
            this.lastSendTime = System.currentTimeMillis();
         }

         this.logPacket(packet, true);
      }
   }

   /**
    * Handles one parsed packet under syncObject. A ProviderException raised while handling it is
    * stored on the active transport through notifyError instead of propagating to fireDataEvent.
    * On success, waiters on syncObject are woken so that blocking loops re-check their queues.
    */
   private void handleReceivedPacket(MqttPacket packet) {
      if (this.getKeepAliveInterval() > 0) {
         this.lastReceiveTime = System.currentTimeMillis();
      }

      this.logPacket(packet, false);
      synchronized(this.syncObject) {
         try {
            if (this.isMqttV5()) {
               this.checkClientLimits(packet);
            }

            int index;
            int reasonCode;
            switch (packet.getPacketType()) {
            // CONNACK is accepted only in state 1. Bit 0 of the first byte is session-present and
            // the second byte is the result code. A nonzero code returns the state to 0 and throws
            // with text from the v5 or the older table.
            case 2:
               if (this.connectionState == 1) {
                  this.sessionPresent = (packet.readByte() & 1) == 1;
                  reasonCode = packet.readByte() & 255;
                  if (reasonCode != 0) {
                     this.connectionState = 0;
                     if (this.isMqttV5()) {
                        throw new ProviderException(500, describeConnectReason(reasonCode));
                     }

                     throw new ProviderException(500, this.connackReasonText(reasonCode));
                  }

                  if (this.isMqttV5()) {
                     // Only v5 CONNACKs carry properties. These later feed checkServerLimits and
                     // the ServerTopicAliasMax setting.
                     parseProperties(packet.readBytes(packet.readRemainingLength()), this.connAckPropNames, this.connAckPropValues);
                     index = this.indexOfProperty(this.connAckPropNames, "TopicAliasMaximum");
                     if (index >= 0) {
                        this.connAckPropNames.set(index, "ServerTopicAliasMax");
                     }

                     // A server-assigned client id is adopted only when none was configured, so
                     // later CONNECT packets reuse it.
                     if (this.clientId.length() == 0 && this.connAckPropNames.indexOf("AssignedClientIdentifier") >= 0) {
                        this.clientId = this.connAckPropValues.get(this.connAckPropNames.indexOf("AssignedClientIdentifier"));
                     }
                  }

                  // Reaching state 2 is what ends dispatchOutgoing's handshake loop.
                  this.connectionState = 2;
                  break;
               } else {
                  throw new ProviderException(500, "Already connected, but received a CONNACK packet.");
               }
            // A PUBLISH from the server. v5 properties are parsed onto the message, and this
            // message becomes the source of the IncomingUserProp* settings.
            case 3:
               ConfigurableMessage message = (ConfigurableMessage)packet;
               if (this.isMqttV5()) {
                  message.setHasUserProperties(true);
                  int propertyLength = message.readRemainingLength();
                  StringList names = new StringList();
                  StringList values = new StringList();
                  parseProperties(message.readBytes(propertyLength), names, values);
                  message.setProperties(names, values);
               }

               this.incomingUserProps = message;
               // On a duplicate delivery (the flag passed on as bDuplicate), an earlier copy with
               // the same id is dropped from incomingMessages so it is not tracked twice.
               if (message.isHidden()) {
                  index = this.indexOfPacketId(this.incomingMessages, message.getPacketId());
                  if (index >= 0) {
                     this.incomingMessages.removeElementAt(index);
                  }
               }

               switch (message.getQos()) {
               case 0:
                  this.deliverMessage(-1, message.getLabel(), message.getQos(), message.getPayloadBody(), message.isEnabled(), message.isHidden());
                  break;
               // QoS 1: PUBACK (type 4) is sent, the status is reported while the message is
               // briefly in the queue, and the message is removed and delivered.
               case 1:
                  message.setPhase(5);
                  this.incomingMessages.add(message);
                  this.sendPacket(this.newPacket(4, message.getPacketId()));
                  this.notifyMessageStatus(message.getPacketId(), 1, this.incomingMessages.size() - 1, 0);
                  this.incomingMessages.removeElementAt(this.incomingMessages.size() - 1);
                  this.deliverMessage(message.getPacketId(), message.getLabel(), message.getQos(), message.getPayloadBody(), message.isEnabled(), message.isHidden());
                  break;
               // QoS 2: PUBREC (type 5) is sent and the message waits in phase 7. It is delivered
               // only when PUBREL arrives, so the owner receives it once.
               case 2:
                  message.setPhase(6);
                  this.incomingMessages.add(message);
                  this.sendPacket(this.newPacket(5, message.getPacketId()));
                  message.setPhase(7);
                  break;
               default:
                  break;
               }
               break;
            // PUBACK completes an outgoing QoS 1 publish. An unknown id is logged and ignored, and
            // the early return also skips the notifyLock below.
            case 4:
               index = this.indexOfPacketId(this.outgoingMessages, packet.getPacketId());
               if (index < 0) {
                  this.logMessage(500, "No unacknowledged packet found in OutgoingMessages queue with Id '" + packet.getPacketId() + "'.");
                  return;
               } else {
                  ConfigurableMessage published = (ConfigurableMessage)this.outgoingMessages.get(index);
                  if (published.getQos() != 1) {
                     throw new ProviderException(500, "Sent a PUBLISH packet with QoS=2, but received a PUBACK packet.");
                  } else {
                     reasonCode = 0;
                     // In v5 a remaining length above 2 means a reason code follows the 2-byte id.
                     // Code 16 is logged only. Codes of 128 and above throw when calls block
                     // (timeout above 0); otherwise they are only reported through
                     // notifyMessageStatus.
                     if (this.isMqttV5() && packet.getRemainingLength() > 2) {
                        packet.readUnsignedShort();
                        reasonCode = packet.readByte() & 255;
                        if (reasonCode == 16) {
                           this.logMessage(reasonCode, describePubackReason(reasonCode));
                        }

                        if (reasonCode >= 128 && this.getTimeout() > 0) {
                           throw new ProviderException(500, describePubackReason(reasonCode));
                        }
                     }

                     this.notifyMessageStatus(published.getPacketId(), 0, index, reasonCode);
                     this.outgoingMessages.removeElementAt(index);
                     this.notifyDelivered(published.getPacketId(), published.getLabel(), published.getQos(), published.getPayloadBody(), published.isEnabled(), published.isHidden());
                  }
               }
               break;
            // PUBREC answers an outgoing QoS 2 publish. On success the message moves to phase 2,
            // PUBREL (type 6) is sent and the message waits for PUBCOMP in phase 3.
            case 5:
               index = this.indexOfPacketId(this.outgoingMessages, packet.getPacketId());
               if (index < 0) {
                  this.logMessage(500, "No unacknowledged packet found in OutgoingMessages queue with Id '" + packet.getPacketId() + "'.");
                  return;
               } else {
                  ConfigurableMessage published = (ConfigurableMessage)this.outgoingMessages.get(index);
                  if (published.getQos() != 2) {
                     throw new ProviderException(500, "Sent a PUBLISH packet with QoS=1, but received a PUBREC packet.");
                  } else {
                     if (this.isMqttV5() && packet.getRemainingLength() > 2) {
                        packet.readUnsignedShort();
                        reasonCode = packet.readByte() & 255;
                        if (reasonCode == 16) {
                           this.logMessage(reasonCode, describePubackReason(reasonCode));
                        }

                        // A non-blocking failure is reported and returns with the message still
                        // queued, so no PUBREL is sent for it.
                        if (reasonCode >= 128) {
                           if (this.getTimeout() > 0) {
                              throw new ProviderException(500, describePubackReason(reasonCode));
                           }

                           this.notifyMessageStatus(published.getPacketId(), 0, index, reasonCode);
                           return;
                        }
                     }

                     published.setPhase(2);
                     this.sendPacket(this.newPacket(6, published.getPacketId()));
                     published.setPhase(3);
                  }
               }
               break;
            // PUBREL for an incoming QoS 2 publish. PUBCOMP (type 7) is sent, the message leaves
            // incomingMessages, and only then is it delivered.
            case 6:
               index = this.indexOfPacketId(this.incomingMessages, packet.getPacketId());
               if (index < 0) {
                  this.logMessage(500, "No unacknowledged packet found in IncomingMessages queue with Id '" + packet.getPacketId() + "'.");
                  return;
               } else {
                  ConfigurableMessage received = (ConfigurableMessage)this.incomingMessages.get(index);
                  if (received.getQos() != 2) {
                     throw new ProviderException(500, "Sent a PUBLISH packet with QoS=1, but received a PUBCOMP packet.");
                  } else {
                     if (this.isMqttV5() && packet.getRemainingLength() > 2) {
                        packet.readUnsignedShort();
                        reasonCode = packet.readByte() & 255;
                        if (reasonCode >= 128) {
                           if (this.getTimeout() > 0) {
                              throw new ProviderException(500, describePubackReason(reasonCode));
                           }

                           this.notifyMessageStatus(received.getPacketId(), 0, index, reasonCode);
                           return;
                        }
                     }

                     received.setPhase(8);
                     this.sendPacket(this.newPacket(7, received.getPacketId()));
                     this.notifyMessageStatus(packet.getPacketId(), 1, index, 0);
                     this.incomingMessages.removeElementAt(index);
                     this.deliverMessage(received.getPacketId(), received.getLabel(), received.getQos(), received.getPayloadBody(), received.isEnabled(), received.isHidden());
                  }
               }
               break;
            // PUBCOMP finishes an outgoing QoS 2 publish. It is handled like PUBACK: report,
            // remove, then notify delivery.
            case 7:
               index = this.indexOfPacketId(this.outgoingMessages, packet.getPacketId());
               if (index < 0) {
                  this.logMessage(500, "No unacknowledged packet found in OutgoingMessages queue with Id '" + packet.getPacketId() + "'.");
                  return;
               } else {
                  ConfigurableMessage published = (ConfigurableMessage)this.outgoingMessages.get(index);
                  if (published.getQos() != 2) {
                     throw new ProviderException(500, "Sent a PUBLISH packet with QoS=1, but received a PUBCOMP packet.");
                  } else {
                     reasonCode = 0;
                     if (this.isMqttV5() && packet.getRemainingLength() > 2) {
                        packet.readUnsignedShort();
                        reasonCode = packet.readByte() & 255;
                        if (reasonCode >= 128 && this.getTimeout() > 0) {
                           throw new ProviderException(500, describePubackReason(reasonCode));
                        }
                     }

                     this.notifyMessageStatus(published.getPacketId(), 0, index, reasonCode);
                     this.outgoingMessages.removeElementAt(index);
                     this.notifyDelivered(published.getPacketId(), published.getLabel(), published.getQos(), published.getPayloadBody(), published.isEnabled(), published.isHidden());
                  }
               }
               break;
            // SUBACK. Unlike the publish acknowledgements, an unknown id here is an error. Each
            // topic's result code is reported in order. In v5 with blocking calls, a failing code
            // throws before later topics are reported, and the packet stays queued.
            case 9:
               index = this.indexOfPacketId(this.subUnsubPackets, packet.getPacketId());
               if (index < 0) {
                  throw new ProviderException(500, "No unacknowledged packet found in SubUnsubPackets queue with Id '" + packet.getPacketId() + "'.");
               } else {
                  SubscribePacket subscribe = (SubscribePacket)this.subUnsubPackets.get(index);
                  subscribe.decodeBody(packet);
                  String[] topics = subscribe.getTopicFilters();
                  int[] qosLevels = subscribe.getQosLevels();
                  byte[] reasonCodes = subscribe.getPayload();

                  for(int i = 0; i < reasonCodes.length; ++i) {
                     if (this.isMqttV5() && (reasonCodes[i] & 255) >= 128 && this.getTimeout() > 0) {
                        throw new ProviderException(500, "Error occurs for topic " + topics[i] + ": " + this.describeSubackReason(reasonCodes[i] & 255));
                     }

                     this.deliverSubscribeResult(topics[i], qosLevels[i], reasonCodes[i]);
                  }

                  // This removal is what releases the blocking loop in dispatchOutgoing for
                  // subscribe.
                  this.subUnsubPackets.removeElementAt(index);
               }
               break;
            // UNSUBACK. In v5, per-topic reason codes are decoded and reported. Earlier levels
            // carry none, so the single topic string is reported with code 0.
            case 11:
               index = this.indexOfPacketId(this.subUnsubPackets, packet.getPacketId());
               if (index < 0) {
                  throw new ProviderException(500, "No unacknowledged packet found in SubUnsubPackets queue with Id '" + packet.getPacketId() + "'.");
               } else {
                  if (this.isMqttV5()) {
                     SubscribePacket unsubscribe = (SubscribePacket)this.subUnsubPackets.get(index);
                     unsubscribe.decode(packet);
                     String[] topics = unsubscribe.getTopicFilters();
                     byte[] reasonCodes = unsubscribe.getPayload();

                     for(int i = 0; i < reasonCodes.length; ++i) {
                        if ((reasonCodes[i] & 255) >= 128 && this.getTimeout() > 0) {
                           throw new ProviderException(500, "Error occurs for topic " + topics[i] + ": " + this.describeSubackReason(reasonCodes[i] & 255));
                        }

                        this.deliverUnsubscribeResult(topics[i], reasonCodes[i]);
                     }
                  } else {
                     this.deliverUnsubscribeResult(((SubscribePacket)this.subUnsubPackets.get(index)).getTopicString(), 0);
                  }

                  this.subUnsubPackets.removeElementAt(index);
               }
               break;
            // PINGRESP clears the outstanding ping, which stops waitFor's timeout check.
            case 13:
               this.pingSentTime = 0L;
               break;
            // A server DISCONNECT is read only in v5. Its reason code and properties are turned
            // into a 500 error that includes any ReasonString. At other levels the packet is
            // ignored here.
            case 14:
               if (this.isMqttV5()) {
                  this.disconnectReasonCode = packet.readByte();
                  parseProperties(packet.readBytes(packet.readRemainingLength()), this.disconnectPropNames, this.disconnectPropValues);
                  String serverReference = "";
                  if (this.disconnectPropNames.indexOf("ServerReference") >= 0) {
                     serverReference = this.disconnectPropValues.get(this.disconnectPropNames.indexOf("ServerReference"));
                  }

                  if ((this.disconnectReasonCode == 156 || this.disconnectReasonCode == 157) && serverReference.length() > 0) {
                  }

                  String description = "reason code: " + this.disconnectReasonCode + ", description: " + describeDisconnectReason(this.disconnectReasonCode);
                  if (this.disconnectPropNames.indexOf("ReasonString") >= 0) {
                     description = description + ", reason string: " + this.disconnectPropValues.get(this.disconnectPropNames.indexOf("ReasonString"));
                  }

                  throw new ProviderException(500, description);
               }
               break;
            default:
               break;
            }

            HashtableUtil.notifyLock(this.syncObject);
         } catch (ProviderException e) {
            this.notifyError(e);
         }

      }
   }

   /**
    * Does nothing when the buffer is empty. With a timeout of 0 and a transport that is not ready,
    * it throws 135 and leaves the buffer untouched. Otherwise it writes the whole tail; if only
    * part is accepted again, the rest is re-buffered. For example, with 40 bytes pending and 25
    * accepted, 15 stay buffered. Every failure is rethrown so that callers stop before writing new
    * data.
    */
   private void sendLeftoverBytes() {
      if (this.sendBuffer.length() != 0) {
         if (this.getTimeout() == 0 && !this.sendSocksAuthMethods()) {
            throw new ProviderException(135, "Operation would block.");
         } else {
            byte[] leftover = this.sendBuffer.toBytes();
            this.sendBuffer.reset();

            try {
               this.handleSocksBindAddress(leftover);
               this.toSocksAddress("Successfully sent all " + leftover.length + " leftover bytes.");
            } catch (ProviderException e) {
               if (e.getErrorCode() == 135 && this.sendSocksUserPass() > 0) {
                  this.sendBuffer.appendRange(leftover, this.sendSocksUserPass(), leftover.length);
                  this.toSocksAddress("Successfully sent " + this.sendSocksUserPass() + " leftover bytes; " + this.sendBuffer.length() + " bytes still remain.");
                  this.pendingWriteState = 1;
               }

               throw e;
            }
         }
      }

   }

   /**
    * Resends every queued publish, then pumps events until the queue is empty. This loop has no
    * time limit of its own.
    */
   private void resendOutgoingMessages() {
      this.toSocksAddress("Connected. Resending outgoing messages...");

      for(int i = 0; i < this.outgoingMessages.size(); ++i) {
         this.resendMessage((ConfigurableMessage)this.outgoingMessages.get(i), "");
      }

      while(this.outgoingMessages.size() > 0) {
         this.doEvents();
      }

      this.toSocksAddress("Successfully resent outgoing messages.");
   }

   /**
    * Phases 0 and 1 mean the publish itself was not acknowledged, so it is sent again with DUP
    * set. Phase 3 means PUBREC already arrived, so only PUBREL is repeated. Any other phase is
    * left alone.
    */
   private void resendMessage(ConfigurableMessage message, String prefix) {
      if (message.getPhase() == 0 || message.getPhase() == 1) {
         this.toSocksAddress(prefix + "Resending message with Id " + message.getPacketId() + ".");
         message.setDup(true);
         this.sendPacket(message);
         message.setPhase(message.getQos() == 1 ? 0 : 1);
      } else if (message.getPhase() == 3) {
         this.toSocksAddress(prefix + "Resending PUBREL for message with Id " + message.getPacketId() + ".");
         this.sendPacket(this.newPacket(6, message.getPacketId()));
         message.setPhase(3);
      }

   }

   /**
    * Closes the transport and tries again until connected. Each attempt clears the handshake
    * state, the ping state and any partial packet, since the new link must start on a packet
    * boundary. After a failure it keeps the transport loop running in 50 ms waits for 5 seconds
    * before the next try, and it keeps trying without limit.
    */
   private void reconnect() {
      this.connectedOnce = false;
      this.shutdownComms(false, false);

      while(!this.isConnected()) {
         try {
            this.connectionState = 0;
            this.pingSentTime = 0L;
            this.sendBuffer.reset();
            this.logWarn("Starting reconnection...", "Reconnect");
            this.dispatchOutgoing(0, this.buildConnectPacket());
            this.logWarn("Successfully reconnected.", "Reconnect");
         } catch (Exception e) {
            this.logMessage(0, "Error while reconnecting: " + ProviderException.describe(e));
            this.logWarn("Failed to reconnect: " + ProviderException.describe(e), "Reconnect");
            long retryAt = System.currentTimeMillis() + 5000L;

            while(System.currentTimeMillis() < retryAt) {
               try {
                  this.runAction(50);
               } catch (Exception ignored) {
               }
            }
         }
      }

   }

   /**
    * Builds an acknowledgement carrying only the packet id. PUBREL (type 6) must carry QoS 1 in
    * its fixed header. In v5 a reason code of 0 follows, so a PUBACK for id 7 has the body bytes
    * 00 07 00.
    */
   private MqttPacket newPacket(int type, int packetId) {
      MqttPacket packet = new MqttPacket(type);
      if (type == 6) {
         packet.setQos(1);
      }

      packet.writeShort(packetId);
      if (this.isMqttV5()) {
         packet.writeByte(0);
      }

      return packet;
   }

   /**
    * Writes the protocol name "MQTT", the protocol level, the flags byte and the keep-alive, then
    * v5 properties, the client id, the will and the credentials. Without a will topic the will
    * bits are cleared, so flags 42 (2 | 8 | 32) are sent as 2.
    */
   private MqttPacket buildConnectPacket() {
      MqttPacket packet = new MqttPacket(1);
      packet.writeString("MQTT");
      packet.writeByte(this.protocolVersion);
      int flags = this.connectFlags;
      if (this.willTopic.length() == 0) {
         flags &= -33;
         flags &= -25;
      }

      packet.writeByte(flags);
      packet.writeShort(this.keepAliveInterval);
      if (this.isMqttV5()) {
         BinaryPacketBuffer properties = new BinaryPacketBuffer();
         writeProperties(properties, this.connectPropNames, this.connectPropValues);
         packet.writePayload(properties.toBytes());
      } else if (this.clientId.length() == 0) {
         if (!this.isCleanSession()) {
            throw new ProviderException(202, "Must specify a ClientId when not using a clean session.");
         }

         if (!this.useEmptyClientId) {
            this.clientId = this.sendSocksV4Connect();
         }
      }

      packet.writeString(this.clientId);
      if (this.willTopic.length() > 0) {
         if (this.isMqttV5()) {
            BinaryPacketBuffer properties = new BinaryPacketBuffer();
            writeProperties(properties, this.willPropNames, this.willPropValues);
            packet.writePayload(properties.toBytes());
         }

         packet.writeString(this.willTopic);
         packet.writeString(this.willMessage);
      }

      // The user name and password strings are appended only when non-empty.
      if (this.userName.length() > 0) {
         packet.writeString(this.userName);
      }

      if (this.password.length() > 0) {
         packet.writeString(this.password);
      }

      return packet;
   }

   /**
    * In v5, DISCONNECT carries the configured reason code and the disconnect properties; at other
    * levels it has no body.
    */
   private MqttPacket buildDisconnectPacket() {
      MqttPacket packet = new MqttPacket(14);
      if (this.isMqttV5()) {
         packet.writeByte(this.disconnectReasonCode);
         BinaryPacketBuffer properties = new BinaryPacketBuffer();
         writeProperties(properties, this.disconnectPropNames, this.disconnectPropValues);
         packet.writePayload(properties.toBytes());
      }

      return packet;
   }

   /**
    * Encodes a variable-length integer: 7 bits per byte, lowest first, with 128 marking that more
    * bytes follow, up to four bytes. For example, 321 gives 321 % 128 = 65, which becomes 65 | 128
    * = 0xC1, followed by 2, so the result is C1 02; 0 gives the single byte 00.
    */
   public static byte[] encodeRemainingLength(int length) {
      int count = 0;
      byte[] encoded = new byte[4];

      do {
         byte digit = (byte)(length % 128);
         length /= 128;
         if (length > 0) {
            digit = (byte)(digit | 128);
         }

         encoded[count++] = digit;
      } while(length > 0 && count < 4);

      return StringUtil.copyRange(encoded, 0, count);
   }

   /**
    * Binary or string data is written as a 2-byte length followed by the bytes.
    */
   private static void writeBinaryData(BinaryPacketBuffer buffer, byte[] data) {
      buffer.writeUShort(data.length);
      buffer.writeBytes(data);
   }

   private static byte[] readBinaryData(BinaryPacketBuffer buffer) {
      return buffer.readBytes(buffer.readUnsignedShort());
   }

   /**
    * Encodes named properties as MQTT property identifiers, matching names without regard to case.
    * Numeric entries equal to -1 and empty text entries are skipped, while true/false entries are
    * always written. An unknown name throws 202. The output is cleared and then gets the body
    * length as a variable-length integer, followed by the body; empty lists give the single byte
    * 00.
    */
   public static void writeProperties(BinaryPacketBuffer outPayload, StringList propNames, StringList propValues) {
      outPayload.clear();
      BinaryPacketBuffer body = new BinaryPacketBuffer();

      for(int i = 0; i < propNames.size(); ++i) {
         String name = propNames.get(i);
         String value = propValues.get(i);
         if (TextUtil.equalsIgnoreCase(name, "PayloadFormatIndicator")) {
            if (propValues.getInt(i) != -1) {
               body.writeByte(1);
               body.writeRawByte((byte)(propValues.getInt(i) & 255));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "MessageExpInterval")) {
            if (propValues.getInt(i) != -1) {
               body.writeByte(2);
               body.writeInt(propValues.getInt(i));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "ContentType")) {
            if (!TextUtil.isEmpty(value)) {
               body.writeByte(3);
               writeBinaryData(body, StringUtil.toUtf8Bytes(value));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "ResponseTopic")) {
            if (!TextUtil.isEmpty(value)) {
               body.writeByte(8);
               writeBinaryData(body, StringUtil.toUtf8Bytes(value));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "CorrelationData")) {
            // CorrelationData and AuthenticationData are held as hex text and written as raw
            // bytes.
            if (!TextUtil.isEmpty(value)) {
               body.writeByte(9);
               writeBinaryData(body, StringUtil.fromHex(value));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "SubscriptionIdentifier")) {
            if (propValues.getInt(i) != -1) {
               body.writeByte(11);
               body.writeBytes(encodeRemainingLength(propValues.getInt(i)));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "SessionExpInterval")) {
            // Parsed as a long so that values above the int range can be given. The cast keeps the
            // low 32 bits, so 4294967295 is written as FF FF FF FF.
            long interval = StringUtil.parseLong(value);
            if (interval != -1L) {
               body.writeByte(17);
               body.writeInt((int)interval);
            }
         } else if (TextUtil.equalsIgnoreCase(name, "AssignedClientIdentifier")) {
            if (!TextUtil.isEmpty(value)) {
               body.writeByte(18);
               writeBinaryData(body, StringUtil.toUtf8Bytes(value));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "ServerKeepAlive")) {
            if (propValues.getInt(i) != -1) {
               body.writeByte(19);
               body.writeShort((short)(propValues.getInt(i) & '\uffff'));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "AuthenticationMethod")) {
            if (!TextUtil.isEmpty(value)) {
               body.writeByte(21);
               writeBinaryData(body, StringUtil.toUtf8Bytes(value));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "AuthenticationData")) {
            if (!TextUtil.isEmpty(value)) {
               body.writeByte(22);
               writeBinaryData(body, StringUtil.fromHex(value));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "RequestProblemInformation")) {
            body.writeByte(23);
            body.writeByte(TextUtil.equalsIgnoreCase(propValues.get(i), "TRUE") ? 1 : 0);
         } else if (TextUtil.equalsIgnoreCase(name, "WillDelayInterval")) {
            if (propValues.getInt(i) != -1) {
               body.writeByte(24);
               body.writeInt(propValues.getInt(i));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "RequestResponseInformation")) {
            body.writeByte(25);
            body.writeByte(TextUtil.equalsIgnoreCase(propValues.get(i), "TRUE") ? 1 : 0);
         } else if (TextUtil.equalsIgnoreCase(name, "ResponseInformation")) {
            if (!TextUtil.isEmpty(value)) {
               body.writeByte(26);
               writeBinaryData(body, StringUtil.toUtf8Bytes(value));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "ServerReference")) {
            if (!TextUtil.isEmpty(value)) {
               body.writeByte(28);
               writeBinaryData(body, StringUtil.toUtf8Bytes(value));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "ReasonString")) {
            if (!TextUtil.isEmpty(value)) {
               body.writeByte(31);
               writeBinaryData(body, StringUtil.toUtf8Bytes(value));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "ReceiveMaximum")) {
            if (propValues.getInt(i) != -1) {
               body.writeByte(33);
               body.writeShort((short)(propValues.getInt(i) & '\uffff'));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "ClientTopicAliasMax")) {
            if (propValues.getInt(i) != -1) {
               body.writeByte(34);
               body.writeShort((short)(propValues.getInt(i) & '\uffff'));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "TopicAlias")) {
            if (propValues.getInt(i) != -1) {
               body.writeByte(35);
               body.writeShort((short)(propValues.getInt(i) & '\uffff'));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "MaximumQoS")) {
            if (propValues.getInt(i) != -1) {
               body.writeByte(36);
               body.writeRawByte((byte)(propValues.getInt(i) & 255));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "RetainAvailable")) {
            body.writeByte(37);
            body.writeByte(TextUtil.equalsIgnoreCase(propValues.get(i), "TRUE") ? 1 : 0);
         } else if (TextUtil.equalsIgnoreCase(name, "UserProperty")) {
            if (!TextUtil.isEmpty(value)) {
               body.writeByte(38);
               String[] pair = MqttPacket.split(value, ":");
               if (pair.length != 2) {
                  throw new ProviderException(202, "Invalid User Property value(" + value + ").");
               }

               writeBinaryData(body, StringUtil.toUtf8Bytes(pair[0]));
               writeBinaryData(body, StringUtil.toUtf8Bytes(pair[1]));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "MaximumPacketSize")) {
            if (propValues.getInt(i) != -1) {
               body.writeByte(39);
               body.writeInt(propValues.getInt(i));
            }
         } else if (TextUtil.equalsIgnoreCase(name, "WildcardSubscriptionAvailable")) {
            body.writeByte(40);
            body.writeByte(TextUtil.equalsIgnoreCase(propValues.get(i), "TRUE") ? 1 : 0);
         } else if (TextUtil.equalsIgnoreCase(name, "SubscriptionIdentifierAvailable")) {
            body.writeByte(41);
            body.writeByte(TextUtil.equalsIgnoreCase(propValues.get(i), "TRUE") ? 1 : 0);
         } else {
            if (!TextUtil.equalsIgnoreCase(name, "SharedSubscriptionAvailable")) {
               throw new ProviderException(202, "Unsupported property name(" + name + ").");
            }

            body.writeByte(42);
            body.writeByte(TextUtil.equalsIgnoreCase(propValues.get(i), "TRUE") ? 1 : 0);
         }
      }

      outPayload.writeBytes(encodeRemainingLength(body.length()));
      outPayload.writeBytes(body.toBytes());
   }

   /**
    * Reads identifier bytes until the input is used up and appends each decoded name and value to
    * the two lists in step. Binary data becomes hex, flags become "True" or "False", and a user
    * property becomes "key:value". Identifier 34 is named TopicAliasMaximum here, which the
    * CONNACK handler renames.
    */
   public static void parseProperties(byte[] properties, StringList outPropNames, StringList outPropValues) {
      BinaryPacketBuffer buffer = new BinaryPacketBuffer(properties);

      while(buffer.remaining() > 0) {
         switch(buffer.readByte()) {
         case 1:
            outPropNames.add("PayloadFormatIndicator");
            outPropValues.addInt(buffer.readByte());
            break;
         case 2:
            outPropNames.add("MessageExpInterval");
            outPropValues.addInt(buffer.readInt());
            break;
         case 3:
            outPropNames.add("ContentType");
            outPropValues.add(StringUtil.toUtf8String(readBinaryData(buffer)));
            break;
         case 8:
            outPropNames.add("ResponseTopic");
            outPropValues.add(StringUtil.toUtf8String(readBinaryData(buffer)));
            break;
         case 9:
            outPropNames.add("CorrelationData");
            outPropValues.add(StringUtil.toHex(readBinaryData(buffer)));
            break;
         case 11:
            outPropNames.add("SubscriptionIdentifier");
            // The subscription identifier is a variable-length integer, the reverse of
            // encodeRemainingLength.
            outPropValues.addInt(MqttPacket.decodeVarInt(buffer, null));
            break;
         case 17:
            outPropNames.add("SessionExpInterval");
            outPropValues.addInt(buffer.readInt());
            break;
         case 18:
            outPropNames.add("AssignedClientIdentifier");
            outPropValues.add(StringUtil.toUtf8String(readBinaryData(buffer)));
            break;
         case 19:
            outPropNames.add("ServerKeepAlive");
            outPropValues.addInt(buffer.readUnsignedShort());
            break;
         case 21:
            outPropNames.add("AuthenticationMethod");
            outPropValues.add(StringUtil.toUtf8String(readBinaryData(buffer)));
            break;
         case 22:
            outPropNames.add("AuthenticationData");
            outPropValues.add(StringUtil.toHex(readBinaryData(buffer)));
            break;
         case 23:
            outPropNames.add("RequestProblemInformation");
            outPropValues.add(buffer.readByte() == 1 ? "True" : "False");
            break;
         case 24:
            outPropNames.add("WillDelayInterval");
            outPropValues.addInt(buffer.readInt());
            break;
         case 25:
            outPropNames.add("RequestResponseInformation");
            outPropValues.add(buffer.readByte() == 1 ? "True" : "False");
            break;
         case 26:
            outPropNames.add("ResponseInformation");
            outPropValues.add(StringUtil.toUtf8String(readBinaryData(buffer)));
            break;
         case 28:
            outPropNames.add("ServerReference");
            outPropValues.add(StringUtil.toUtf8String(readBinaryData(buffer)));
            break;
         case 31:
            outPropNames.add("ReasonString");
            outPropValues.add(StringUtil.toUtf8String(readBinaryData(buffer)));
            break;
         case 33:
            outPropNames.add("ReceiveMaximum");
            outPropValues.addInt(buffer.readUnsignedShort());
            break;
         case 34:
            outPropNames.add("TopicAliasMaximum");
            outPropValues.addInt(buffer.readUnsignedShort());
            break;
         case 35:
            outPropNames.add("TopicAlias");
            outPropValues.addInt(buffer.readUnsignedShort());
            break;
         case 36:
            outPropNames.add("MaximumQoS");
            outPropValues.addInt(buffer.readByte());
            break;
         case 37:
            outPropNames.add("RetainAvailable");
            outPropValues.add(buffer.readByte() == 1 ? "True" : "False");
            break;
         case 38:
            outPropNames.add("UserProperty");
            String key = StringUtil.toUtf8String(readBinaryData(buffer));
            String value = StringUtil.toUtf8String(readBinaryData(buffer));
            outPropValues.add(key + ":" + value);
            break;
         case 39:
            outPropNames.add("MaximumPacketSize");
            outPropValues.addInt(buffer.readInt());
            break;
         case 40:
            outPropNames.add("WildcardSubscriptionAvailable");
            outPropValues.add(buffer.readByte() == 1 ? "True" : "False");
            break;
         case 41:
            outPropNames.add("SubscriptionIdentifierAvailable");
            outPropValues.add(buffer.readByte() == 1 ? "True" : "False");
            break;
         case 42:
            outPropNames.add("SharedSubscriptionAvailable");
            outPropValues.add(buffer.readByte() == 1 ? "True" : "False");
            break;
         default:
            break;
         }
      }

   }

   /**
    * Serialises the parallel lists as one JSON object with a member for each name, in list order.
    */
   private static String propertiesToString(StringList propNames, StringList propValues) {
      JsonDocumentReader json = new JsonDocumentReader(null, new Object());
      json.beginObject();

      for(int i = 0; i < propNames.size(); ++i) {
         json.writeNamedValue(propNames.get(i), propValues.get(i), 2);
      }

      json.endObject();
      return json.getOutput();
   }

   /**
    * Both lists are cleared first, so empty text leaves no properties. Otherwise each member of
    * the top-level JSON object contributes its name and value at the same index.
    */
   private static void parseUserProperties(String userPropertiesJson, StringList outPropNames, StringList outPropValues) {
      outPropNames.clear();
      outPropValues.clear();
      if (!TextUtil.isEmpty(userPropertiesJson)) {
         JsonDocumentReader json = new JsonDocumentReader(null, new Object());
         // Values are read unquoted and unescaped.
         json.setOption("StringProcessingOptions=3");
         json.setInputMode(1);
         json.setBuildDom(true);
         json.setInputData(userPropertiesJson);
         json.parse();
         json.setXPath("/json");
         int count = json.getChildCount();

         for(int i = 0; i < count; ++i) {
            outPropNames.add(json.getChildName(i));
         }
         // Each member's value, selected by position (XPath indexes start at 1).
         for(int i = 0; i < count; ++i) {
            json.setXPath("/json/[" + (i + 1) + "]");
            outPropValues.add(json.getXText());
         }

      }
   }

   /**
    * The generated client id is the current time in milliseconds followed by this object's hash
    * code.
    */
   private String sendSocksV4Connect() {
      return System.currentTimeMillis() + "" + this.hashCode();
   }

   /**
    * Linear search returning the position of the first packet with the given id, or -1.
    */
   private int indexOfPacketId(Vector packets, int packetId) {
      for(int i = 0; i < packets.size(); ++i) {
         if (((MqttPacket)packets.get(i)).getPacketId() == packetId) {
            return i;
         }
      }

      return -1;
   }

   /**
    * QoS must be 0, 1 or 2; anything else throws 505.
    */
   private void validateQoS(int qos) {
      if (qos > 2 || qos < 0) {
         throw new ProviderException(505, "Invalid QoS; must be 0, 1, or 2.");
      }
   }

   /**
    * Before each v5 send, applies limits the server gave in CONNACK. The outgoing queue size is
    * checked against ReceiveMaximum, a PUBLISH's QoS against MaximumQoS, and the encoded packet
    * size against MaximumPacketSize. A breach throws 500 and the packet is not written.
    */
   private void checkServerLimits(MqttPacket packet) {
      int receiveMaxIndex = this.connAckPropNames.indexOf("ReceiveMaximum");
      if (receiveMaxIndex >= 0 && this.connAckPropValues.getInt(receiveMaxIndex) < this.outgoingMessages.size()) {
         throw new ProviderException(500, "The number of QoS 1 and QoS 2 unacked publications exceeds Server's Receive Maximum limitation");
      } else {
         int maxQosIndex = this.connAckPropNames.indexOf("MaximumQoS");
         if (packet.getPacketType() == 3 && maxQosIndex > 0) {
            int maxQos = this.connAckPropValues.getInt(maxQosIndex);
            if (packet.getQos() > maxQos) {
               throw new ProviderException(500, "The QoS level of the current publications exceeds Server's Maximin QoS limitation");
            }
         }

         int maxSizeIndex = this.connAckPropNames.indexOf("MaximumPacketSize");
         if (maxSizeIndex > 0 && this.connAckPropValues.getInt(maxSizeIndex) < packet.toBytes().length) {
            throw new ProviderException(500, "The size of the current packet Server's Maximin Packet Size limitation");
         }
      }
   }

   /**
    * Applies the client's own CONNECT limits to received v5 packets: queued incoming messages
    * against ReceiveMaximum and packet size against MaximumPacketSize.
    */
   private void checkClientLimits(MqttPacket packet) {
      int receiveMaxIndex = this.connectPropNames.indexOf("ReceiveMaximum");
      if (receiveMaxIndex >= 0 && this.connectPropValues.getInt(receiveMaxIndex) < this.incomingMessages.size()) {
         throw new ProviderException(500, "The number of QoS 1 and QoS 2 unacked publications exceeds Client's Receive Maximum limitation");
      } else {
         int maxSizeIndex = this.connectPropNames.indexOf("MaximumPacketSize");
         if (maxSizeIndex >= 0 && this.connectPropValues.getInt(maxSizeIndex) < packet.toBytes().length) {
            throw new ProviderException(500, "The size of the current packet Client's Maximin Packet Size limitation");
         }
      }
   }

   /**
    * Texts for the CONNACK return codes 1 to 5 used below protocol level 5.
    */
   private String connackReasonText(int code) {
      if (code == 2) {
         return "The Client identifier is correct UTF-8 but not allowed by the Server";
      } else if (code == 1) {
         return "The Server does not support the level of the MQTT protocol requested by the Client";
      } else if (code == 3) {
         return "The Network Connection has been made but the MQTT service is unavailable";
      } else if (code == 4) {
         return "The data in the user name or password is malformed";
      } else {
         return code == 5 ? "The Client is not authorized to connect" : "Unknown connection return code";
      }
   }

   /**
    * Texts for v5 CONNACK reason codes; an unlisted code is shown in decimal with "Unknown reason
    * code."
    */
   public static String describeConnectReason(int code) {
      if (code == 128) {
         return "(0x80)The Server does not wish to reveal the reason for the failure, or none of the other Reason Codes apply.";
      } else if (code == 129) {
         return "(0x81)Data within the CONNECT packet could not be correctly parsed.";
      } else if (code == 130) {
         return "(0x82)Data in the CONNECT packet does not conform to this specification.";
      } else if (code == 131) {
         return "(0x83)The CONNECT is valid but is not accepted by this Server.";
      } else if (code == 132) {
         return "(0x84)The Server does not support the version of the MQTT protocol requested by the Client.";
      } else if (code == 133) {
         return "(0x85)The Client Identifier is a valid string but is not allowed by the Server.";
      } else if (code == 134) {
         return "(0x86)The Server does not accept the User Name or Password specified by the Client.";
      } else if (code == 135) {
         return "(0x87)The Client is not authorized to connect.";
      } else if (code == 136) {
         return "(0x88)The MQTT Server is not available.";
      } else if (code == 137) {
         return "(0x89)The Server is busy. Try again later.";
      } else if (code == 138) {
         return "(0x8A)This Client has been banned by administrative action. Contact the server administrator.";
      } else if (code == 140) {
         return "(0x8C)The authentication method is not supported or does not match the authentication method currently in use.";
      } else if (code == 144) {
         return "(0x90)The Will Topic Name is not malformed, but is not accepted by this Server.";
      } else if (code == 149) {
         return "(0x95)The CONNECT packet exceeded the maximum permissible size.";
      } else if (code == 151) {
         return "(0x97)An implementation or administrative imposed limit has been exceeded.";
      } else if (code == 153) {
         return "(0x99)The Will Payload does not match the specified Payload Format Indicator.";
      } else if (code == 154) {
         return "(0x9A)The Server does not support retained messages, and Will Retain was set to 1.";
      } else if (code == 155) {
         return "(0x9B)The Server does not support the QoS set in Will QoS.";
      } else if (code == 156) {
         return "(0x9C)The Client should temporarily use another server.";
      } else if (code == 157) {
         return "(0x9D)The Client should permanently use another server.";
      } else {
         return code == 159 ? "(0x9F)The connection rate limit has been exceeded." : "(" + code + ")Unknown reason code.";
      }
   }

   /**
    * Texts for v5 DISCONNECT reason codes, used in the error built by the DISCONNECT handler.
    */
   public static String describeDisconnectReason(int code) {
      if (code == 128) {
         return "(0x80)The Connection is closed but the sender either does not wish to reveal the reason, or none of the other Reason Codes apply.";
      } else if (code == 129) {
         return "(0x81)The received packet does not conform to this specification.";
      } else if (code == 130) {
         return "(0x82)An unexpected or out of order packet was received.";
      } else if (code == 131) {
         return "(0x83)The packet received is valid but cannot be processed by this implementation.";
      } else if (code == 135) {
         return "(0x87)The request is not authorized.";
      } else if (code == 137) {
         return "(0x89)The Server is busy and cannot continue processing requests from this Client.";
      } else if (code == 139) {
         return "(0x8B)The Server is shutting down.";
      } else if (code == 141) {
         return "(0x8D)The Connection is closed because no packet has been received for 1.5 times the Keepalive time.";
      } else if (code == 142) {
         return "(0x8E)Another Connection using the same ClientID has connected causing this Connection to be closed.";
      } else if (code == 143) {
         return "(0x8F)The Topic Filter is correctly formed, but is not accepted by this Sever.";
      } else if (code == 144) {
         return "(0x90)The Topic Name is correctly formed, but is not accepted by Server.";
      } else if (code == 147) {
         return "(0x93)The Server has received more than Receive Maximum publication for which it has not sent PUBACK or PUBCOMP.";
      } else if (code == 148) {
         return "(0x94)The Server has received a PUBLISH packet containing a Topic Alias which is greater than the Maximum Topic Alias it sent in the CONNECT or CONNACK packet.";
      } else if (code == 149) {
         return "(0x95)The packet size is greater than Maximum Packet Size for Server.";
      } else if (code == 150) {
         return "(0x96)The received data rate is too high.";
      } else if (code == 151) {
         return "(0x97)An implementation or administrative imposed limit has been exceeded.";
      } else if (code == 152) {
         return "(0x98)The Connection is closed due to an administrative action.";
      } else if (code == 153) {
         return "(0x99)The payload format does not match the one specified by the Payload Format Indicator.";
      } else if (code == 154) {
         return "(0x9A)The Server has does not support retained messages.";
      } else if (code == 155) {
         return "(0x9B)The Server has does not support retained messages.";
      } else if (code == 156) {
         return "(0x9C)The Client should temporarily change its Server.";
      } else if (code == 157) {
         return "(0x9D)The Server is moved and the Client should permanently change its server location.";
      } else if (code == 158) {
         return "(0x9E)The Server does not support Shared Subscriptions.";
      } else if (code == 159) {
         return "(0x9F)This connection is closed because the connection rate is too high.";
      } else if (code == 160) {
         return "(0xA0)The maximum connection time authorized for this connection has been exceeded.";
      } else if (code == 161) {
         return "(0xA1)The Server does not support Subscription Identifiers; the subscription is not accepted.";
      } else {
         return code == 162 ? "(0xA2)The Server does not support Wildcard Subscriptions; the subscription is not accepted." : "(" + code + ")Unknown disconnect reason code.";
      }
   }

   /**
    * Texts for the reason codes in PUBACK, PUBREC, PUBREL and PUBCOMP; code 16 is informational
    * and is logged rather than thrown.
    */
   public static String describePubackReason(int code) {
      if (code == 16) {
         return "(0x10)No matching subscribers.";
      } else if (code == 128) {
         return "(0x80)Unspecified error.";
      } else if (code == 131) {
         return "(0x83)Implementation specific error.";
      } else if (code == 135) {
         return "(0x87)Not authorized.";
      } else if (code == 144) {
         return "(0x90)Topic Name invalid.";
      } else if (code == 145) {
         return "(0x91)Packet Identifier in use.";
      } else if (code == 146) {
         return "(0x92)Packet Identifier not found.";
      } else if (code == 151) {
         return "(0x97)Quota exceeded.";
      } else {
         return code == 153 ? "(0x99)Payload format invalid." : "(" + code + ")Unknown reason code.";
      }
   }

   /**
    * Texts for SUBACK and UNSUBACK reason codes, including the granted QoS values 0 to 2.
    */
   private String describeSubackReason(int code) {
      if (code == 0) {
         return "(0x00)Granted QoS 0.";
      } else if (code == 1) {
         return "(0x01)Granted QoS 1.";
      } else if (code == 2) {
         return "(0x02)Granted QoS 2.";
      } else if (code == 17) {
         return "(0x11)(0x11)No subscription existed.";
      } else if (code == 128) {
         return "(0x80)Unspecified error.";
      } else if (code == 131) {
         return "(0x83)Implementation specific error.";
      } else if (code == 135) {
         return "(0x87)Not authorized.";
      } else if (code == 143) {
         return "(0x8F)Topic Filter invalid.";
      } else if (code == 145) {
         return "(0x91)Packet Identifier in use.";
      } else if (code == 151) {
         return "(0x97)Quota exceeded.";
      } else if (code == 158) {
         return "(0x9E)Shared Subscriptions not supported.";
      } else if (code == 161) {
         return "(0xA1)Subscription Identifiers not supported.";
      } else {
         return code == 162 ? "(0xA2)Wildcard Subscriptions not supported." : "(" + code + ")Unknown reason code.";
      }
   }

   /**
    * Case-insensitive linear search returning the first matching index, or -1.
    */
   private int indexOfProperty(StringList propNames, String name) {
      for(int i = 0; i < propNames.size(); ++i) {
         if (TextUtil.equalsIgnoreCase(propNames.get(i), name)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Replaces the value of an existing name (matched without regard to case) or appends a new
    * pair, keeping the two lists the same length.
    */
   private void setProperty(StringList propNames, StringList propValues, String name, String value) {
      int index = this.indexOfProperty(propNames, name);
      if (index < 0) {
         propNames.add(name);
         propValues.add(value);
      } else {
         propValues.set(index, value);
      }

   }

   /**
    * Every helper from here down to notifyError sends the operation to the WebSocket transport
    * when useWebSocket is set, and to the base socket otherwise.
    */
   private void runAction(int timeoutMs) {
      if (this.useWebSocket) {
         this.webSocketComms.waitFor(timeoutMs);
      } else {
         super.waitFor(timeoutMs);
      }

   }

   private boolean sendSocksV4aConnect() {
      return this.useWebSocket ? this.webSocketComms.isConnected() : super.isConnected();
   }

   private boolean sendSocksAuthMethods() {
      return this.useWebSocket ? this.webSocketComms.getResponseFlag() : super.getResponseFlag();
   }

   private void shutdownComms(boolean first, boolean second) {
      if (this.useWebSocket) {
         this.webSocketComms.doConnect(first, second);
      } else {
         super.doConnect(first, second);
      }

   }

   private int sendSocksUserPass() {
      return this.useWebSocket ? this.webSocketComms.getBytesAvailable() : super.getBytesAvailable();
   }

   /**
    * For WebSocket, copies the local address, URL, port (only when above 0), firewall,
    * certificates, timeout and certificate policy before connecting, since the forwarder holds its
    * own copies. For TCP, the stored URI is pushed into the base class before the base connect.
    */
   private void configureAndConnect(boolean connect) {
      if (this.useWebSocket) {
         if (connect) {
            this.webSocketComms.setLocalHost(this.getLocalHost());
            this.webSocketComms.setLocalPort(this.getLocalPort());
            this.webSocketComms.setUrl(this.getRemoteHost());
            if (this.getRemotePort() > 0) {
               this.webSocketComms.setRemotePort(this.getRemotePort());
            }

            this.webSocketComms.setFirewall(this.getFirewall());
            this.webSocketComms.setClientCertificate(this.getClientCertificate());
            this.webSocketComms.setPrivateCertificate(this.getPrivateCertificate());
            this.webSocketComms.setTimeout(this.getTimeout());
            this.webSocketComms.setAcceptAnyServerCert(this.getAcceptAnyServerCert());
            this.webSocketComms.connect(true);
         } else {
            this.webSocketComms.disconnect();
         }
      } else {
         if (connect) {
            super.setRemoteHost(this.getRemoteHost());
         }

         super.connect(connect);
      }

   }

   private void handleSocksBindAddress(byte[] data) {
      if (this.useWebSocket) {
         this.webSocketComms.sendData(data);
      } else {
         super.sendData(data);
      }

   }

   private void notifyError(Exception e) {
      if (this.useWebSocket) {
         this.webSocketComms.setException(e);
      } else {
         super.setException(e);
      }

   }

   private void resetActionTimer() {
      if (this.useWebSocket) {
         this.webSocketComms.resetMasterThread();
      } else {
         super.resetMasterThread();
      }

   }

   /**
    * Dumps a packet only at log level 3 or higher. The type is the high nibble of the first byte,
    * so a first byte of 0x30 is type 3.
    */
   private void logPacket(MqttPacket packet, boolean outgoing) {
      if (this.getLogLevel() >= 3) {
         FormattedBuffer dump = new FormattedBuffer();
         byte[] bytes = packet.toBytes();
         int type = bytes[0] >> 4 & 15;
         dump.appendFormat("[MQTT] %s packet type (%d) %s.\r\n", outgoing ? "Outgoing" : "Incoming", Integer.valueOf(type), MqttPacket.getPacketTypeName(type));
         dump.appendHexDump(bytes);
         this.fireTraceEvent(3, dump.getText(), "Packet");
      }
   }

   private void toSocksAddress(String message) {
      this.logAt(1, message, "Info");
   }

   private void logWarn(String message, String type) {
      this.logAt(2, message, type);
   }

   private void logDebug(String message, String type) {
      this.logAt(3, message, type);
   }

   /**
    * Drops messages above the configured level. The helpers above use 1 for info, 2 for warnings
    * and 3 for debug.
    */
   private void logAt(int level, String message, String type) {
      if (level > this.getLogLevel()) {
         return;
      }
      this.fireTraceEvent(level, message, type);
   }
   /**
    * Sets the same defaults as reset. The owner becomes the callback target only if it implements
    * ListenerInterface. The DeferredCall and the WebSocket transport are created last, once every
    * field they might use is set.
    */
   public Mqtt5Client(Object owner, Object context) {
      super(owner, context);
      this.incomingUserProps = new ConfigurableMessage(false, 0, false, "", 0, Mqtt5Client.EMPTY_BYTES);
      this.outgoingUserProps = new ConfigurableMessage(false, 0, false, "", 0, Mqtt5Client.EMPTY_BYTES);
      this.nextMessageId = 1;
      this.connectionState = 0;
      this.pendingWriteState = 0;
      this.retainFlag = false;
      this.duplicateFlag = false;
      this.sessionPresent = false;
      this.topicDelimiter = ",";
      this.topicQoSArray = "";
      this.lastReceiveTime = 0L;
      this.lastSendTime = 0L;
      this.pingSentTime = 0L;
      this.autoReconnect = false;
      this.connectedOnce = false;
      this.sessionStateFile = "";
      this.republishInterval = 60;
      this.outgoingPacketId = -1;
      this.clientId = "";
      this.userName = "";
      this.password = "";
      this.willTopic = "";
      this.willMessage = "";
      this.connectFlags = 2;
      this.keepAliveInterval = 0;
      this.protocolVersion = 4;
      this.webSocketComms = null;
      this.useWebSocket = false;
      this.hostName = "";
      this.serverUri = "";
      this.connectPropNames = new StringList();
      this.connectPropValues = new StringList();
      this.willPropNames = new StringList();
      this.willPropValues = new StringList();
      this.connAckPropNames = new StringList();
      this.connAckPropValues = new StringList();
      this.disconnectPropNames = new StringList();
      this.disconnectPropValues = new StringList();
      this.outgoingMessagePropNames = new StringList();
      this.outgoingMessagePropValues = new StringList();
      this.disconnectReasonCode = 0;
      this.subscriptionIdentifier = 0;
      this.topicRapArray = "";
      this.topicNlArray = "";
      this.topicRhArray = "";
      this.useEmptyClientId = false;
      this.callback = null;
      this.callbackHandler = null;
      if (owner instanceof ListenerInterface) {
         this.callback = (ListenerInterface)owner;
      }

      this.callbackHandler = new DeferredCall(this);
      this.webSocketComms = new MqttForwarder(this);
      this.setCharset("UTF-8");
      this.setRemotePort(1883);
   }
}
