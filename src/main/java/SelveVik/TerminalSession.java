/*
 * attach opens the pty using the settings fixed in beforeStart and starts the shell service. When
 * a prompt is configured, it blocks on the owner until output marks the channel closing.
 * awaitResponse steps a sessionIndex state machine: 0 sends the command, 2 waits for the prompt,
 * and 3 reports completion and returns to 0. Data from onEvent passes through the optional filter
 * into deliverStderr, which answers prompts and sets the closing flag. Type 1 messages go through
 * deliverData to the owner.
 */
package SelveVik;

/**
 * Interactive shell channel on a vt100 pseudo terminal. Answers up to two
 * configured prompts and marks the channel as closing once the final prompt
 * bytes or prompt pattern appear in the output.
 */
class TerminalSession extends SshSessionChannel {
	/**
	 * An empty prompt never matches in matchesPrompt, so leaving a pair empty disables that
	 * automatic answer.
	 */
	private byte[] firstPrompt = AbstractStore.EMPTY_BYTES;
	private byte[] firstResponse = AbstractStore.EMPTY_BYTES;
	private byte[] secondPrompt = AbstractStore.EMPTY_BYTES;
	private byte[] secondResponse = AbstractStore.EMPTY_BYTES;
	/**
	 * When both promptBytes and promptText are empty, attach does not wait, state 2 moves straight
	 * to 3, and deliverStderr buffers nothing.
	 */
	private byte[] promptBytes = AbstractStore.EMPTY_BYTES;
	private String promptText = "";

	private ByteBuilder buffer = new ByteBuilder();
	private EscapeSequenceFilter transformer = null;

	public TerminalSession(String name) {
		super(name);
	}

	public void setFirstPrompt(byte[] firstPrompt) {
		this.firstPrompt = firstPrompt;
	}

	public void setFirstResponse(byte[] firstResponse) {
		this.firstResponse = firstResponse;
	}

	public void setSecondPrompt(byte[] secondPrompt) {
		this.secondPrompt = secondPrompt;
	}

	public void setSecondResponse(byte[] secondResponse) {
		this.secondResponse = secondResponse;
	}

	public void setPromptBytes(byte[] promptBytes) {
		this.promptBytes = promptBytes;
	}

	public void setPromptText(String promptText) {
		this.promptText = promptText;
	}

	public byte[] getFirstPrompt() {
		return this.firstPrompt;
	}

	public byte[] getFirstResponse() {
		return this.firstResponse;
	}

	public byte[] getSecondPrompt() {
		return this.secondPrompt;
	}

	public byte[] getSecondResponse() {
		return this.secondResponse;
	}

	public byte[] getPromptBytes() {
		return this.promptBytes;
	}

	public String getPromptText() {
		return this.promptText;
	}

	public ByteBuilder getBuffer() {
		return this.buffer;
	}

	public void setTransformer(EscapeSequenceFilter transformer) {
		this.transformer = transformer;
	}

	public EscapeSequenceFilter getTransformer() {
		return this.transformer;
	}

	/**
	 * Resets the prompt settings and the buffer to empty, so anything set through the setters
	 * before this call is discarded.
	 */
	@Override
	public void beforeStart() {
		setAllocatePty(true);
		setTerminalType("vt100");
		setColumns(80);
		setRows(24);
		setX11Forwarding(false);
		setTerminalModes(AbstractStore.EMPTY_BYTES);
		this.firstPrompt = AbstractStore.EMPTY_BYTES;
		this.firstResponse = AbstractStore.EMPTY_BYTES;
		this.secondPrompt = AbstractStore.EMPTY_BYTES;
		this.secondResponse = AbstractStore.EMPTY_BYTES;
		this.promptBytes = AbstractStore.EMPTY_BYTES;
		this.promptText = "";
		this.buffer.reset();
		super.beforeStart();
	}

	@Override
	public void attach(SftpSessionBase session) {
		super.attach(session);
		// The terminal is requested only when pty allocation is on, with the terminal modes passed
		// in string form.
		if (isAllocatePty()) {
			session.openTerminal(this, getTerminalType(), getColumns(), getRows(), isX11Forwarding(),
					StringUtil.bytesToString(getTerminalModes()));
		}

		session.startService(this, "shell", null);
		// Blocks on the owner until deliverStderr sees the final prompt and sets closing; skipped
		// when no prompt is configured.
		if (!(promptBytes.length <= 0 && (promptText == null || promptText.length() <= 0))) {
			while (!this.isClosing()) {
				owner.waitRemaining();
			}
		}
		// Clears closing, the buffer and the state so that the next awaitResponse starts at state
		// 0 with a clean buffer.
		this.setClosing(false);
		this.getBuffer().reset();

		this.sessionIndex = 0;
	}

	@Override
	public void onChildAdded(SessionItem item) {

		// Assumes the item is a TerminalSession. Prompt settings are copied, but the buffer and
		// transformer become the same objects the item uses.
		this.firstPrompt = ((TerminalSession) item).firstPrompt;
		this.firstResponse = ((TerminalSession) item).firstResponse;
		this.secondPrompt = ((TerminalSession) item).secondPrompt;
		this.secondResponse = ((TerminalSession) item).secondResponse;
		this.promptBytes = ((TerminalSession) item).promptBytes;
		this.promptText = ((TerminalSession) item).promptText;

		this.buffer = ((TerminalSession) item).buffer;
		this.transformer = ((TerminalSession) item).transformer;

		super.onChildAdded(item);
	}

	// The session drives its channels through pushData.
	@Override
	public void pushData() {
		execute();
	}

	public void execute() {
		if (enabled) {
			awaitResponse();
		}
	}

	/**
	 * When enabled, each call runs one state step and returns unless state 3 is reached. When
	 * disabled, it loops until state 3 completes or an empty command at state 0 returns the label.
	 */
	public String awaitResponse() throws ProviderException {
		while (true) {
			try {
				switch (this.sessionIndex) {
				case 0:
					if (StringUtil.isEmpty(getSessionCommand())) {
						if (!enabled) {
							return label;
						}
						break;
					}
					if (enabled) {
						label = owner.getName();
					}

					byte[] data = StringUtil.encodeString(getSessionCommand());
					writeData(data, 0, data.length);
					// With no prompt configured, the next step jumps from 2 to 3, so a command's
					// completion is reported on the step after it is written.
					this.sessionIndex = 2;
					break;
				case 2:
					if (this.promptBytes.length <= 0 && (promptText == null || promptText.length() <= 0)) {
						this.sessionIndex = 3;
						break;
					}
					// Waits at least once. In disabled mode it keeps waiting until closing is set.
					do {
						owner.waitRemaining();
					} while (enabled == false && isClosing() == false);
					if (isClosing() == true) {
						this.sessionIndex = 3;
					}
				}
			} catch (Exception ex) {
				// Any failure becomes a ProviderException, is reported to the owner and moves the
				// state to 3.
				if (ex instanceof ProviderException) {
					this.errorDetail = (ProviderException) ex;
				} else {
					this.errorDetail = new ProviderException(ex);
				}

				owner.onError(label, this.errorDetail.getErrorCode(), this.errorDetail.getMessage());
				this.sessionIndex = 3;
			}
			if (this.sessionIndex == 3) {

				if (enabled) {
					// With no stored error, completion is reported with code 0 and an empty
					// message.
					int code = this.errorDetail != null ? this.errorDetail.getErrorCode() : 0;
					String message = this.errorDetail != null ? this.errorDetail.getMessage() : "";
					owner.onCommandComplete(label, code, message, getSessionExitStatus());

					setCommand(""); // clear command
				}

				this.sessionIndex = 0;
				break;
			}
			if (enabled) {
				break;
			}
		}

		// Only in disabled mode is a stored error thrown to the caller; enabled callers learn of
		// it through the owner callbacks.
		if (!enabled && this.errorDetail != null) {
			throw this.errorDetail;
		}
		return label;
	}

	@Override
	public void deliverData(byte[] data) {

		if (owner != null) {
			owner.onExtendedData(label, this, data);
		}
	}

	@Override
	public void deliverStderr(byte[] data) {

		super.deliverStderr(data);
		// The first prompt is checked before the second, and the closing flag is updated only when
		// neither response was sent.
		if (!(promptBytes.length <= 0 && (promptText == null || promptText.length() <= 0))) {
			buffer.append(data);
			if (matchesPrompt(buffer.toBytes(), firstPrompt) == true) {
				sendData(withLineEnding(firstResponse));
			} else if (matchesPrompt(buffer.toBytes(), secondPrompt) == true) {
				sendData(withLineEnding(secondResponse));
			} else {
				setClosing(matchesPrompt(buffer.toBytes(), promptBytes) == true
						|| matchesPattern(buffer.toBytes(), promptText) == true);
			}
			buffer.assign(data);
		}
	}

	@Override
	public void onEvent(BinaryPacketBuffer packet) {
		byte[] data = packet.readBlob();
		if (transformer != null) {
			data = transformer.filter(data);
		}
		deliverStderr(data);
	}

	@Override
	public void onMessage(BinaryPacketBuffer packet) {
		// Only type 1 payloads are filtered and delivered. Any other type is reported to the owner
		// with code 304.
		int type = packet.readInt();

		if (type == 1) {
			byte[] data = packet.readBlob();
			if (transformer != null) {
				data = transformer.filter(data);
			}
			deliverData(data);
		} else {
			owner.onError(label, 304,
					"Unexpected channel extended data type: " + type + ".");
		}
	}

	/**
	 * With a line separator of "\n", "yes" becomes "yes\n", while "yes\n" is returned with no
	 * second separator.
	 */
	private byte[] withLineEnding(byte[] data) {
		String text = StringUtil.bytesToString(data);
		if (text.endsWith(getLineSeparator()) == false) {
			text += getLineSeparator();
		}
		return StringUtil.encodeString(text);
	}

	/**
	 * An empty prompt never matches. Otherwise a failed suffix test is retried without trailing
	 * spaces: "$ " against "$" trims to "$" and matches, while all-space data trims to length 0
	 * and is not retried.
	 */
	private boolean matchesPrompt(byte[] data, byte[] prompt) {
		if (prompt.length <= 0) {
			return false;
		}
		boolean matched = ByteBuilder.endsWith(data, prompt);
		if (matched == false) {
			// retry with trailing spaces stripped
			int length = data.length;
			while (length > 0 && data[length - 1] == ' ') {
				--length;
			}
			if (length > 0 && length < data.length) {
				byte[] trimmed = new byte[length];
				System.arraycopy(data, 0, trimmed, 0, length);
				matched = ByteBuilder.endsWith(trimmed, prompt);
			}
		}
		return matched;
	}

	private boolean matchesPattern(byte[] data, String pattern) {
		// A null or empty pattern returns false; otherwise the bytes are converted to a string and
		// tested with RegexMatcher.
		if (pattern != null && pattern.length() > 0) {
			return new RegexMatcher(pattern, 2).matches(StringUtil.bytesToString(data));
		} else {
			return false;
		}
	}
}
