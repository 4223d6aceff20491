/*
 * Runs one remote command on a session channel, by default without a pseudo-terminal, and feeds it
 * standard input. attach binds the channel, sends an optional terminal request and then the "exec"
 * request, and resets sessionIndex to 0. pumpStdIn is a state machine over sessionIndex: 0 clears
 * the error and sets the label, 1 forwards user input or opens the stdin file, 2 streams that
 * file, and 3 closes the channel and returns to 0. With enabled set, each call takes one step and
 * outcomes reach owner through onError and, from onUpdate, onCommandComplete. Otherwise it loops
 * to the end, waits for exit and rethrows any error.
 */
package SelveVik;

import java.io.FileInputStream;
import java.io.IOException;

class ExecCommandChannel extends SshSessionChannel
{
    /**
     * Stream over the file named by getStdin. It is opened in state 1, read in state 2 and set
     * back to null when the file is finished or a step fails.
     */
    private FileInputStream stdInFile=null;

    /**
     * Constructor
     *
     * @param command            the command to execute
     */
    public ExecCommandChannel(String command) {
        super(command);

        // No pseudo-terminal by default. beforeStart clears the flag again, so the flag must be
        // set between beforeStart and attach for a terminal to be requested.
        setAllocatePty(false);
    }


    @Override
    public void beforeStart()
    {
        // Cleared before the superclass start runs, so a setAllocatePty(true) made after
        // construction does not survive into start.
        setAllocatePty(false);
        super.beforeStart();
    }

    /**
     * Sends the pty and exec requests for this channel.
     *
     * @param session the session
     */
    @Override
    public void attach( SftpSessionBase session )
    {
        // The superclass binds the channel first, so the requests below go out for a bound
        // channel.
        super.attach( session );

        if ( isAllocatePty() )
        {
            // Sent before the exec request, so the session receives the terminal request first.
            session.openTerminal( this,
                       getTerminalType(),
                       getColumns(),
                       getRows(),
                       isX11Forwarding(),
                       StringUtil.bytesToString( getTerminalModes() ) );
        }

        // After the exec request the closing flag is cleared and the state goes back to 0, so the
        // next pumpStdIn begins with initialisation.
        session.startService( this, "exec", getSessionCommand () );
        setClosing( false );
        sessionIndex = 0;
    }

    @Override
    public void onChildAdded( SessionItem child )
    {
        super.onChildAdded(child);
    }


    // The session drives its channels through pushData.
    @Override
    public void pushData() {
        poll();
    }

    public void poll() {
        // When enabled is false, nothing happens here; pumpStdIn then runs its own loop until the
        // command is done.
        if ( !enabled) {
            return;
        }

        // poll only advances a run that is already past state 0.
        if ( sessionIndex == 0) {
            // nothing to do .. we are not writing anything
            return;
        }

        pumpStdIn();
    }

    public String pumpStdIn()
    {
        do
        {
            try
            {
                // An error stored by an earlier step is rethrown on every step except the first,
                // so the catch below reports it and moves to state 3.
                if ( ( sessionIndex!=0 )&&(this.errorDetail != null ) )
                {
                    throw this.errorDetail;
                }

                switch ( sessionIndex )
                {
                    // The first step discards any previous error, uses the owner's name as the
                    // label when enabled, and ends with state 1.
                    case 0 :
                        this.errorDetail = null;
                        if ( enabled )
                        {
                            this.label =  owner.getName();
                        }
                        sessionIndex = 1;
                        break;

                    case 1 : // Write STDIN to the command
                        // One read of up to 16 KiB per step. A positive count is written and the
                        // step ends still in state 1, so later steps keep forwarding until read
                        // returns 0 or -1.
                        if ( inputStream != null ) // data from user
                        {
                            try {
                                int            r = 0;
                                int            datasent;
                                byte[]         tmp = new byte[16 * 1024];

                                if ( ( datasent = inputStream.read( tmp, 0, tmp.length ) ) > 0 )
                                {
                                    writeData( tmp, 0, datasent );
                                    break;
                                }
                            } catch ( IOException e ) {
                                throw new ProviderException( 305,
                                        "Could not send std in to executing command: " + ProviderException.describe( e ) );
                            }
                        }

                        // Reached only when there is no input stream or it is exhausted. timeout
                        // is reused as a sent-byte counter and starts at 0.
                        if ( !StringUtil.isEmpty( getStdin() ) )
                        {
                            try
                            {
                                stdInFile = new FileInputStream( getStdin() );
                                owner.logMessage(
                                        "[StdInFile] Start sending \"" + stdin + "\"." );
                                timeout = 0;
                            } catch ( Exception e )
                            {
                                throw new ProviderException( 305,
                                                             "An I/O exception has occurred: " + ProviderException.describe( e ) );
                            }
                        }
                        // There is no break, so the same step falls through into state 2 and sends
                        // the first chunk of the file.
                        sessionIndex = 2;

                    case 2 : // Write STDIN to the command
                        if ( stdInFile != null )
                        {
                            try
                            {
                                int            r = 0;
                                int            datasent;
                                byte[]         tmp = new byte[16 * 1024];

                                // One chunk per step. For a 40000-byte file the counter logs
                                // 16384, 32768 and then 40000, and the fourth read returns -1 and
                                // logs the finish.
                                if ( ( datasent = stdInFile.read( tmp, 0, tmp.length ) ) > 0 )
                                {
                                    writeData( tmp, 0, datasent );
                                    timeout += datasent;
                                    owner.logMessage(
                                            "[StdInFile] " + timeout + " bytes sent for \"" + stdin + "\"." );
                                    break;
                                }

                                owner.logMessage(
                                        "[StdInFile] Finish sending \"" + stdin + "\"." );
                            } catch ( IOException e )
                            {
                                throw new ProviderException( 305,
                                                             "An I/O exception has occurred: " + ProviderException.describe( e ) );
                            }

                            try
                            {
                                // Close errors are ignored. The stream is set to null so a later
                                // pass does not read a closed file.
                                stdInFile.close();
                            } catch ( Exception e )
                            {
                            }

                            stdInFile = null;
                        }

                        // This falls into the close below in the same step, because sessionIndex
                        // is now 3.
                        stdin = "";
                        sessionIndex = 3;
                }
            } catch ( Exception e )
            {
                // On any failure the file is released, a non-ProviderException is wrapped, the
                // owner is told under the label, and state 3 closes the channel.
                try
                {
                    stdInFile.close();
                } catch ( Exception ee )
                {
                }

                stdInFile = null;
                if ( e instanceof ProviderException )
                {
                    this.errorDetail = (ProviderException) e;
                }
                else
                {
                    this.errorDetail = new ProviderException( e );
                }

                owner.onError( this.label,
                                             this.errorDetail.getErrorCode(),
                                             this.errorDetail.getMessage() );
                sessionIndex = 3;
            }

            // State 3 sends the close. A blocking run then waits for the exit status, and the
            // state returns to 0 before the loop is left.
            if( sessionIndex == 3 )
            {
                sendClose ();
                if ( ( getSession() != null ) && !enabled )
                {
                    // A blocking run waits for the exit status.
                    waitForExit() ;
                }

                sessionIndex = 0;
                break;
            }
        } while ( !enabled);

        // Blocking callers receive the error as an exception. Non-blocking callers received it
        // through onError.
        if ( !enabled)
        {
            if(this.errorDetail != null)
            {
                throw this.errorDetail;
            }
        }

        return this.label;
    }

    public void waitForExit()
    {
        // Pumps owner events until onUpdate sets the closing flag. It throws 1001 if the
        // connection drops first.
        while (!isClosing())
        {

            owner.doEvents();
            if (isClosing()) {
                break;
            }
            if (!owner.isConnected()) {   // connection is closed
                throw new ProviderException(1001, "Command execution failed: server disconnected before the process exited.");
            }
        }
        // An EOF failure is reported to the owner instead of being thrown, because the command has
        // already finished.
        try {
            sendEof();
        } catch (ProviderException e) {
            owner.onError(label, e.getErrorCode(), e.getMessage());
        }
    }

    @Override
    public void onUpdate()
    {
        // Setting closing ends waitForExit's loop. Enabled channels report code 0 with an empty
        // message when no error was stored, together with the exit status.
        setClosing(true);
        if (enabled)
        {
            int          result = errorDetail!=null?errorDetail.getErrorCode():0;
            String          message =errorDetail!=null? errorDetail.getMessage():"";
            owner.onCommandComplete(label, result, message, getSessionExitStatus());
        }

        // Waiters on bindingValue are woken before the channel detaches from its session.
        HashtableUtil.notifyWaiters(bindingValue);
        detach();
    }
}
