package SelveVik;

/**
 * SSH shell channel that can wait for a prompt after opening, answering extra user and password
 * prompts along the way.
 */
public class ShellTerminalSession extends TerminalChannel {
   private byte[] shellPrompt;
   private byte[] extraUserPrompt;
   private byte[] extraUser;
   private byte[] extraPasswordPrompt;
   private byte[] extraPassword;
   private String shellPromptExpression;
   private ByteBuilder inputBuffer;
   private ShellTerminalListener listener;
   private volatile boolean promptSeen;

   public ShellTerminalSession(Object owner, Object monitor) {
      super(owner, monitor);
      this.shellPrompt = EMPTY_BYTES;
      this.extraUserPrompt = EMPTY_BYTES;
      this.extraUser = EMPTY_BYTES;
      this.extraPasswordPrompt = EMPTY_BYTES;
      this.extraPassword = EMPTY_BYTES;
      this.shellPromptExpression = "";
      this.inputBuffer = new ByteBuilder();
      this.listener = null;
      if (owner instanceof ShellTerminalListener) {
         this.listener = (ShellTerminalListener)owner;
      }

      // Runs after the listener is set, so the terminal defaults and empty prompts apply from the
      // start.
      this.resetShellDefaults();
   }

   private void resetShellDefaults() {
      this.shellPrompt = EMPTY_BYTES;
      this.useTerminal = true;
      this.terminalType = "vt100";
      this.extraUserPrompt = EMPTY_BYTES;
      this.extraUser = EMPTY_BYTES;
      this.extraPasswordPrompt = EMPTY_BYTES;
      this.extraPassword = EMPTY_BYTES;
      this.shellPromptExpression = "";
      this.inputBuffer = new ByteBuilder();
   }

   @Override
   public void setOwner(Object listener) {
      if (listener instanceof ShellTerminalListener) {
         this.listener = (ShellTerminalListener)listener;
      }

      super.setOwner(listener);
   }

   @Override
   public void reset() {
      super.reset();
      this.resetShellDefaults();
   }

   @Override
   protected String getConfigValue(PropertyAccessor attr) {
      // For each setting, a bare attribute returns the current value, and an attribute with a
      // value stores it and returns "".
      if (attr.matchesName("ShellPrompt")) {
         if (attr.isBare()) {
            return StringUtil.decodeString(this.shellPrompt);
         }

         this.shellPrompt = StringUtil.encodeString(attr.getValue());
      } else if (attr.matchesName("ShellPromptExpression")) {
         if (attr.isBare()) {
            return this.shellPromptExpression;
         }

         this.shellPromptExpression = attr.getValue();
      } else if (attr.matchesName("ExtraUserPrompt")) {
         if (attr.isBare()) {
            return StringUtil.decodeString(this.extraUserPrompt);
         }

         this.extraUserPrompt = StringUtil.encodeString(attr.getValue());
      } else if (attr.matchesName("ExtraUser")) {
         if (attr.isBare()) {
            return StringUtil.decodeString(this.extraUser);
         }

         this.extraUser = StringUtil.encodeString(attr.getValue());
      } else if (attr.matchesName("ExtraPasswordPrompt")) {
         if (attr.isBare()) {
            return StringUtil.decodeString(this.extraPasswordPrompt);
         }

         this.extraPasswordPrompt = StringUtil.encodeString(attr.getValue());
      } else if (attr.matchesName("ExtraPassword")) {
         if (attr.isBare()) {
            return StringUtil.decodeString(this.extraPassword);
         }

         this.extraPassword = StringUtil.encodeString(attr.getValue());
      } else if (attr.matchesName("UpdateTerminalSize") && attr.isBare()) {
         if (this.useTerminal) {
            this.updateTerminalSize(this.stdInChannel, this.terminalWidth, this.terminalHeight, this.terminalUsePixel);
         }
      } else {
         if (!attr.matchesName("StripANSI")) {
            return super.getConfigValue(attr);
         }

         if (attr.isBare()) {
            return this.hasInputFilter() ? "True" : "False";
         }

         this.setInputFilterEnabled(attr.getBoolean());
      }

      return "";
   }

   @Override
   protected void resetConnection() {
      // The lock is held for the whole open, pty, shell and prompt wait, and popMasterThread runs
      // even when a step throws.
      synchronized(this.syncObject) {
         try {
            super.resetConnection();
            this.stdInChannel = this.openChannel("session");
            if (this.useTerminal) {
               this.openTerminal(this.stdInChannel, this.getTerminalType(), this.terminalWidth, this.terminalHeight, this.terminalUsePixel, StringUtil.decodeString(this.terminalModes));
            }

            this.promptSeen = false;
            this.startService(this.stdInChannel, "shell", (String)null);
            // The wait happens only if a prompt string or a prompt expression is set; otherwise
            // the method returns right after the shell request.
            if (this.shellPrompt.length > 0 || this.shellPromptExpression != null && this.shellPromptExpression.length() > 0) {
               // wait until the shell prompt has been seen
               while(!this.promptSeen && !this.channelClosed) {
                  // promptSeen is set by onStdOut; a closed channel also ends the wait.
                  this.waitRemaining();
               }
            }
         } finally {
            this.popMasterThread();
         }

      }
   }

   @Override
   public void fireConnectionEvent(int id, String msg) {
      if (this.listener != null) {
         this.listener.writeText(id, msg);
      }

   }

   @Override
   public void fireProtocolEvent(int id, String msg) {
      if (this.listener != null) {
         this.listener.writeTitle(id, msg);
      }

   }

   @Override
   public void logMessage(int type, String message) {
      if (this.listener != null) {
         this.listener.writeCaption(type, message);
      }

   }

   @Override
   public void onStdErr(byte[] buffer) {
      if (this.listener != null) {
         this.listener.writeBlock(buffer);
      }

   }

   @Override
   public void onStdOut(byte[] data) {
      if (this.listener != null) {
         this.listener.writeBuffer(data);
      }

      // Prompt scanning runs only while a prompt is configured. The buffer holds the previous
      // chunk plus the current one, so a prompt split across two reads is still found.
      if (this.shellPrompt.length > 0 || this.shellPromptExpression != null && this.shellPromptExpression.length() > 0) {
         this.inputBuffer.append(data);
         // The extra user and password prompts are checked before the shell prompt, so a login
         // step is answered instead of ending the wait.
         if (this.endsWithPattern(this.inputBuffer.toBytes(), this.extraUserPrompt)) {
            ((TerminalChannel)this).isCrLfClean(this.withLineEnding(this.extraUser));
         } else if (this.endsWithPattern(this.inputBuffer.toBytes(), this.extraPasswordPrompt)) {
            ((TerminalChannel)this).isCrLfClean(this.withLineEnding(this.extraPassword));
         } else {
            if (this.endsWithPattern(this.inputBuffer.toBytes(), this.shellPrompt) || this.matchesExpression(this.inputBuffer.toBytes(), this.shellPromptExpression)) {
               this.promptSeen = true;
            }
         }

         // Only the latest chunk is kept for the next call, which bounds the buffer to two chunks.
         this.inputBuffer.assign(data);
      }

   }

   private byte[] withLineEnding(byte[] data) {
      String text = StringUtil.decodeString(data);
      // The command line ending is appended only if the text does not already end with it.
      if (!text.endsWith(this.getCommandEol())) {
         text = text + this.getCommandEol();
      }

      return StringUtil.encodeString(text);
   }

   private boolean endsWithPattern(byte[] data, byte[] pattern) {
      // An empty pattern never matches, so an unset prompt cannot end the wait.
      if (pattern.length <= 0) {
         return false;
      } else {
         boolean match = ByteBuilder.endsWith(data, pattern);
         if (!match) {
            // retry without trailing spaces
            int trimLen;
            for(trimLen = data.length; trimLen > 0 && data[trimLen - 1] == 32; --trimLen) {
            }

            // Only trailing spaces (byte 32) are removed; if the data is all spaces or has none,
            // nothing more is checked. For example, "$ " matches "$".
            if (trimLen > 0 && trimLen < data.length) {
               byte[] trimmed = new byte[trimLen];
               System.arraycopy(data, 0, trimmed, 0, trimLen);
               match = ByteBuilder.endsWith(trimmed, pattern);
            }
         }

         return match;
      }
   }

   private boolean matchesExpression(byte[] data, String expression) {
      if (expression != null && expression.length() > 0) {
         // The expression is compiled again on every call.
         RegexMatcher expr = new RegexMatcher(expression, 2);
         String text = StringUtil.decodeString(data);
         return expr.matches(text);
      } else {
         return false;
      }
   }
}
