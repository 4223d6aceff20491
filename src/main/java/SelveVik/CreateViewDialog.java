/*
 * Collects a view name and SQL text in a modal form, then runs the creation in a second modal
 * progress dialog. That dialog's worker thread hands a CreateViewRequest to a caller-supplied
 * CreateViewCallback. A WorkerState value, shared by the worker and the event thread under one
 * lock, drives the status text and the single action button. After the progress dialog closes, the
 * form reads the request's isEnabled() and closes itself only when it is true. All visible text
 * goes through the nested Messages table, which gives Japanese strings when the language matches
 * MessageFormatter.LOCALE.
 */
package SelveVik;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class CreateViewDialog extends JDialog implements ActionListener 
{

	/**
	 * Maps English message text to Japanese, with the English string itself as the lookup key, so
	 * each key here must match the argument given to translate() exactly, punctuation included.
	 */
	static class Messages implements PropertyResolver 
	{
	
	    public static Messages INSTANCE = new Messages();
	    
		protected Messages() 
	    {
			resMessages = new Hashtable<String, String>();
			
			resMessages.put("Define New View", "新規ビューの定義");
			resMessages.put("Name:", "名前:");
			resMessages.put("SQL Text:", "SQL:");
			resMessages.put("OK", "OK(O)");
			resMessages.put("Cancel", "キャンセル(C)");
			
			// Form Title
			resMessages.put("Define New View", "新規ビューの定義");
			
			// Message dialog message
			resMessages.put("Name and SQL Text Required", "名前およびSQL が必須です");
			
			// Progress dialog message
			resMessages.put("Creating view. Please wait ...", "ビューを作成しています。お待ちください...");
			resMessages.put("The new view was defined successfully.",	"新しいビューが正常に定義されました。");
			resMessages.put("The operation to define the new view was canceled. Please wait ...", "新しいビューを定義する操作がキャンセルされました。お待ちください...");
			
			// Error messages
			resMessages.put("Unknown error happened during the process to define the new view.", "新しいビューを定義する処理中に不明なエラーが発生しました。");
		}
		
		@Override
		public String resolve(String language, String key) 
	    {
			// Falls back to the key, so any language other than LOCALE, or a missing entry,
			// shows the English text.
			String message = key;
					
			// The language comparison ignores case.
			if (language.equalsIgnoreCase(MessageFormatter.LOCALE))
			{
				String tmpStr = resMessages.get(key);
				if (tmpStr != null)
					message = tmpStr;
			}
			return message;
		}

		private Hashtable<String, String> resMessages = null;
		/**
		 * Resolves the message through this table and lets MessageFormatter apply the parameters.
		 */
		public static String translate(String messageName, Object ...parameters)
		{
			return MessageFormatter.format(Messages.INSTANCE, messageName, parameters);
		}
		
	}

    /**
     * Modal window that runs one CreateViewRequest on a background thread and reports its
     * progress; one instance is reused for every OK press, and prepareJob resets it before each
     * run.
     */
    class ProgressDialog extends JDialog implements ActionListener
    {
		// Progress messages
	    private final String creatingMessage = Messages.translate("Creating view. Please wait ...");
	    private final String successMessage = Messages.translate("The new view was defined successfully.");
	    private final String cancelMessage = Messages.translate("The operation to define the new view was canceled. Please wait ...");
	    private final String startMessage = Messages.translate("Creating view. Please wait ...");
	    private final String errorMessage = Messages.translate("Unknown error happened during the process to define the new view.");
	    
	    // Worker state and result
	    private WorkerState state;
	    /**
	     * Text shown in the WS_ERROR state; cleared when a run starts or finishes.
	     */
	    private String errorText;

	    // Components
	    private JFrame ownerFrame;
	    private JLabel statusLabel;
	    private JButton actionButton;

	    // Thread
	    private final Object lock = new Object();
	    /**
	     * Marks which worker is current: the worker compares it with its own thread before writing
	     * its final state.
	     */
	    private volatile Thread workerThread;

	    private CreateViewCallback handler;
	    private CreateViewRequest job;
		
		/**
		 * Setup the dialog's view.
		 */
		public ProgressDialog(JFrame owner) 
		{
			//примечание: модальное диалоговое окно
			super(owner, Messages.translate("Define New View"), true);
		
		    // Keep the parent
		    ownerFrame = owner;
		    errorText = null;
		    state = WorkerState.WS_READY;
		
		    buildUi();
		}
		
	    public void setHandler(CreateViewCallback handler)
		{this.handler = handler;}
		
		/**
		 * Must be called before runAndShow so that the worker picks up this request and starts
		 * from a clean state.
		 */
		public void prepareJob(CreateViewRequest job)
		{
			this.job = job;
			this.errorText = null;
			this.state = WorkerState.WS_READY;
		}
		
	    /**
	     * Starts the worker before setVisible(true) because the dialog is modal: setVisible blocks
	     * the caller until the dialog is disposed, so this method returns only once the dialog has
	     * closed.
	     */
	    public void runAndShow()
		{
		    pack();
		
		    // Position the progress dialog in the centre of the owner window
		    setLocationRelativeTo(ownerFrame);
		
		    startWorker();
		    setVisible(true);
		}

	    /**
	     * The one button's meaning follows the state: while working it cancels, otherwise it
	     * closes the dialog. WS_ABORTING has no case, and refreshUi disables the button in that
	     * state.
	     */
	    @Override
	    public void actionPerformed(ActionEvent evt)
		{
	    	switch (state)
		    {
		    case WS_READY:
		        dispose();
		        break;
		    case WS_WORKING:
		        abortJob();
		        break;
		    case WS_FINISHED:
		    case WS_ERROR:
		        dispose();
		        break;
		    }
		}

	    /**
	     * Create a worker thread to do the long running work of creating the view and
	     * start it.
	     */
	    private void startWorker() 
	    {
	    	// The callback runs on this new thread, so a slow callback never blocks the event
	    	// thread.
	    	workerThread = new Thread(() -> runJob());
	    	workerThread.start();
	    }
		    
	    private void markWorking() 
	    {
	    	errorText = null;
	    	state = WorkerState.WS_WORKING;
	    	refreshUi();
		}

	    private void markFinished()
		{
			errorText = null;
		    state = WorkerState.WS_FINISHED;
		    refreshUi();
		}
	
	    /**
	     * Clearing workerThread leaves a later abort with no thread to interrupt.
	     */
	    private void markError()
		{
	    	workerThread = null;
	    	state = WorkerState.WS_ERROR;
		    refreshUi();
		}
	
	    /**
	     * Clearing workerThread here makes a worker that is still running skip its final state
	     * update, because its own thread no longer matches.
	     */
	    private void resetAndClose()
		{
		    workerThread = null;
		    state = WorkerState.WS_READY;
		    refreshUi();
		
		    dispose();
		}
		
	    /**
	     * Run the long running job.
	     */
	
	    private void runJob() 
	    {
	    	// Reads job once, so the whole run uses one request even if prepareJob is called again
	    	// meanwhile.
	    	CreateViewRequest current = job;
	    	// State changes take the lock so they cannot interleave with abortJob; the callback
	    	// runs outside the lock, so cancel can proceed while the callback is busy.
	    	synchronized (lock) {markWorking();}
			if (handler != null && current != null)
				handler.accept(current);
	
			synchronized (lock)
			{
				// A worker that was replaced by a newer one leaves the shared state alone.
				if (workerThread != Thread.currentThread())
					return;
				// isEnabled() true counts as success. Otherwise a non-empty alias on the request
				// becomes the error text; for example the alias "permission denied" is shown as
				// "Error: permission denied", and an empty alias falls back to the generic
				// message.
				if (current.isEnabled())
					markFinished();
				else
				{
					if (current != null && !StringUtil.isEmpty(current.getAlias()))
						errorText = current.getAlias();
					else
						errorText = errorMessage;
					markError();
				}
			}
	    }
	
	    /**
	     * Abort the currently running task.
	     */
	
	    private void abortJob() 
	    {
	    	// Interrupting only requests a stop; whether the callback ends early depends on it
	    	// honouring the interrupt.
	    	synchronized (lock)
	    	{
				try 
				{
					state = WorkerState.WS_ABORTING;
					if (workerThread != null) 
					{
					    workerThread.interrupt();
					    refreshUi();
					}
				}
				catch (Exception e)
				{/*ignore*/}
			}
			// Runs outside the lock and closes the dialog at once, without waiting for the worker
			// to end.
			resetAndClose();
	    }
		
	    /**
	     * Refresh the UI based on the state.
	     */
	
	    private void refreshUi() 
	    {
			// Each update is queued with invokeLater, so the Swing components are changed only on
			// the event thread, whichever thread calls this method.
			switch (state)
			{
				case WS_READY:
					SwingUtilities.invokeLater(() -> statusLabel.setText(startMessage));
					SwingUtilities.invokeLater(() -> setActionButton(true, "Finish"));
					SwingUtilities.invokeLater(() -> actionButton.setMnemonic(KeyEvent.VK_F));
					break;
		
				case WS_WORKING:
					SwingUtilities.invokeLater(() -> statusLabel.setText(creatingMessage));
					SwingUtilities.invokeLater(() -> setActionButton(true, "Cancel"));
					SwingUtilities.invokeLater(() -> actionButton.setMnemonic(KeyEvent.VK_C));
					break;
		
				case WS_ABORTING:
					SwingUtilities.invokeLater(() -> statusLabel.setText(cancelMessage));
					SwingUtilities.invokeLater(() -> setActionButton(false, "Finish"));
					SwingUtilities.invokeLater(() -> actionButton.setMnemonic(KeyEvent.VK_F));
					break;
		
				case WS_FINISHED:
					SwingUtilities.invokeLater(() -> statusLabel.setText(successMessage));
					SwingUtilities.invokeLater(() -> setActionButton(true, "Finish"));
					SwingUtilities.invokeLater(() -> actionButton.setMnemonic(KeyEvent.VK_F));
					break;
		
				case WS_ERROR:
					SwingUtilities.invokeLater(() -> showError(errorText));
					SwingUtilities.invokeLater(() -> setActionButton(true, "Close"));
					SwingUtilities.invokeLater(() -> actionButton.setMnemonic(KeyEvent.VK_C));
					break;
		    }
	
			// Off the event thread (the worker) it is queued with invokeLater like the updates above.
			Runnable relayout = () -> {
				SwingUtilities.updateComponentTreeUI(this);
				this.pack();
			};
			if (SwingUtilities.isEventDispatchThread())
				relayout.run();
			else
				SwingUtilities.invokeLater(relayout);
		}
		
	    private void showError(String errorMessage) 
	    {
	    	// The parameter shadows the field, so this.errorMessage is the generic text used when
	    	// the given text is null or empty. The HTML body with a 300-pixel width makes the
	    	// JLabel wrap long messages onto several lines.
	    	errorMessage = String.format("Error: %s", StringUtil.isEmpty(errorMessage) ? this.errorMessage : errorMessage);
			errorMessage = String.format("<html><body style='width: 300px;'>%s</body></html>", errorMessage);
			statusLabel.setText(errorMessage);
	    }
	
	    private void setActionButton(boolean enabled, String text) 
	    {
	    	actionButton.setEnabled(enabled);
	    	actionButton.setText(text);
	    }
	
		/**
		 * Build dialog's UI
		 */
		private void buildUi() {
			// Progress panel
		    JPanel progressPanel = new JPanel(new BorderLayout());
		
		    statusLabel = new JLabel("");
		    statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
		    statusLabel.setVerticalAlignment(SwingConstants.TOP);
		    // Fixing the preferred size at 400x100 makes pack() give the same dialog size for
		    // short and long messages.
		    statusLabel.setPreferredSize(new Dimension(400, 100));
		    statusLabel.setMaximumSize(new Dimension(400, 100));
		    statusLabel.setOpaque(true);
		    statusLabel.setBackground(progressPanel.getBackground());
		    statusLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		    progressPanel.add(statusLabel, BorderLayout.CENTER);
		
		    // Panel for the action Button
		    JPanel actionButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		
		    // Starts as "Cancel"; refreshUi relabels the button for each state.
		    actionButton = new JButton("Cancel");
		    actionButton.setPreferredSize(new Dimension(100, 30));
		    actionButton.addActionListener(this);
		    actionButtonPanel.add(actionButton);
		
		    this.add(progressPanel, BorderLayout.NORTH);
		    this.add(actionButtonPanel, BorderLayout.SOUTH);
		
		    this.setSize(420, 200);
		    this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		}
	}

	// Enumeration for worker thread state
    enum WorkerState 
    {
		WS_READY, 
		WS_WORKING,
		/**
		 * Set only by abortJob, which replaces it with WS_READY through resetAndClose straight
		 * after.
		 */
		WS_ABORTING,
		WS_FINISHED,
		WS_ERROR,
    }

    private JFrame owner;

    private JTextField nameField;
	private JTextArea sqlArea;

    // Buttons
    private JButton okButton, cancelButton;

    // Progress dialog
    private ProgressDialog worker;

    /**
     * A single progress dialog is created here with the same owner frame and reused for every OK
     * press.
     */
    public CreateViewDialog(JFrame owner) 
    {
        super(owner, Messages.translate("Define New View"), true);
        this.owner = owner;
        buildLayout();
        worker = new ProgressDialog(this.owner);
    }
    
    /**
     * Must be called before OK is pressed; without a handler, runJob never passes the request on.
     */
    public void setCallback(CreateViewCallback callback)
    {
    	if (worker != null)
    		worker.setHandler(callback);
    }

    public void open() 
    {
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent evt) 
    {
    	if (evt.getSource() == okButton) 
    	{
            // Only truly empty text is rejected: nothing is trimmed, so a name made only of spaces
            // passes.
            if (getNameText().isEmpty() || getSqlText().isEmpty()) 
            {
                JOptionPane.showMessageDialog(this, wrapHtml(Messages.translate("Name and SQL Text Required")));
            }
            else
            {
            	CreateViewRequest job = new CreateViewRequest(getNameText(), getSqlText());
            	worker.prepareJob(job);
            	// Blocks until the modal progress dialog closes, so isEnabled() is read only after
            	// the run has ended or been cancelled. On failure or cancel the form stays open
            	// with its text, ready for another attempt.
            	worker.runAndShow();
                if (job.isEnabled())
                	dispose();
            }
        } else if (evt.getSource() == cancelButton) 
        {
            dispose();
        }
    }
    
    private String getNameText()
    {
    	return this.nameField.getText();
    }

    private String getSqlText()
    {
    	return this.sqlArea.getText();
    }

	/**
	 * Set up the dialog's view.
	 */
    private void buildLayout() 
    {
        this.setSize(450, 300);
        this.setMinimumSize(new Dimension(370, 270));

        // Labels sit in column 0, and the name field and SQL area span columns 1–2. The SQL area
        // also spans rows 1–2, beside an empty filler label at (0,2) that takes the vertical slack
        // below "SQL Text:". The buttons sit at (2,3).
        JPanel main = new JPanel();
        main.setLayout(new GridBagLayout());

        JLabel lblName = new JLabel(Messages.translate("Name:"));
        main.add(lblName, createConstraints(0, 0, 0.1, 0.1, 1, 1));

        nameField = new JTextField(20);
        main.add(nameField, createConstraints(1, 0, 0.9, 0.1, 2, 1));


        JLabel sqlLabel = new JLabel(Messages.translate("SQL Text:"));
        main.add(sqlLabel, createConstraints(0, 1, 0.1, 0.1, 1,1));
        main.add(new JLabel(""), createConstraints(0, 2, 0.1, 0.7, 1, 1));
        
        sqlArea = new JTextArea(5,20);
        main.add(new JScrollPane(sqlArea), createConstraints(1, 1, 0.9, 0.8, 2, 2));

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        
        okButton = new JButton(Messages.translate("OK"));
        okButton.setMnemonic(KeyEvent.VK_O);
        okButton.addActionListener(this);
        buttonPanel.add(okButton);
        
        cancelButton = new JButton(Messages.translate("Cancel"));
        cancelButton.setMnemonic(KeyEvent.VK_C);
        cancelButton.addActionListener(this);
        buttonPanel.add(cancelButton);
        
        main.add(buttonPanel, createConstraints(2, 3, 0.35, 0.1, 1, 1));
        
        this.add(main);
    }

    /**
     * Every cell fills its area in both directions with a 3-pixel inset. The weights share out
     * spare space; for example weightx 0.1 against 0.9 gives the field column most of the extra
     * width.
     */
    private GridBagConstraints createConstraints(int x, int y, double wx, double wy, int gw, int gh) {
    	GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.weightx = wx;
        gbc.weighty = wy;
        gbc.gridwidth = gw;
        gbc.gridheight = gh;
        gbc.insets = new Insets(3, 3, 3, 3);
        gbc.fill = GridBagConstraints.BOTH;
        return gbc;
    }

    /**
     * Utility Method to wrap text in a label
     */

    private String wrapHtml(String infoMessage) {
    	// Escaping comes before the tags are inserted, so each <br /> added for a newline stays
    	// markup while any < or & in the message is shown literally. The 300-pixel paragraph width
    	// wraps long text.
    	infoMessage = StringUtil.escapeHtml(infoMessage);
    	infoMessage = infoMessage.replace("\n", "<br />");
        return "<html><body><p style='width: 300px;'>" + infoMessage + "</p></body></html>";
    }

}
