package it.elleno.mtconsolle.view.component;

import it.elleno.mtconsolle.controller.ease.Elastic;
import it.elleno.mtconsolle.controller.ease.Sine;
import it.elleno.mtconsolle.controller.strings.Strings;
import it.elleno.mtconsolle.controller.util.TimeUtils;
import it.elleno.mtconsolle.model.queue.Ticket;
import it.elleno.mtconsolle.res.Res;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Componente utilizzato per la visualizzazione del ticket.
 * 
 */
public class TicketView extends JLabel implements Runnable, MouseListener {
	/**
	 * Animation codes stored in currentAnimation; -1 means no animation has been started yet.
	 */
	private final int AT_CALL = 0;
	private final int AT_RECALL = 1;
	private final int AT_TRANSFER = 2;
	/**
	 * Ticket correntemente visualizzato
	 */
	private Ticket ticket;
	/**
	 * Ticket temporaneo utilizzato nella fase finale di una animazione
	 */
	private Ticket tempTicket;
	/**
	 * Coordinata Y da cui visualizzare il ticket attuale durante l'animazione di
	 * chiamata
	 */
	private int actualTicketAnimationY;
	/**
	 * Coordinata Y da cui visualizzare il nuovo ticket durante l'animazione di
	 * chiamata
	 */
	private int newTicketAnimationY;
	/**
	 * Written by the animation thread when it ends and read by paintComponent on the event thread,
	 * hence volatile.
	 */
	private volatile boolean animating = false;
	private int frame = 0;
	/**
	 * Frames 0 to 60 inclusive with a 25 ms pause each, so one animation lasts about 1.5 seconds.
	 */
	private final int FRAMES = 60;
	private ActionListener leftButtonActionListener;
	private ActionListener rightButtonActionListener;
	private String leftButtonActionCommand;
	private String rightButtonActionCommand;
	private int currentAnimation = -1;
	private boolean timeoutError;

	/**
	 * Costruisce il componente di visualizzazione del ticket
	 */
	public TicketView() {
		ticket = Ticket.voidInstance();
		timeoutError = false;
		setBounds(205, 0, 65, 40);
		setBackground(new Color(0xD4D4D4));
		setForeground(Color.BLACK);
		setFont(Res.getInstance().getTicketFont());
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.addMouseListener(this);
		setToolTipText(Strings.getInstance().getString("str.ticket.call"));
		leftButtonActionListener = null;

	}

	/**
	 * Setta il componente in una mode di visualizzazione di errore di timeout
	 * 
	 * @param error
	 */
	public void setTimeoutErrorLayout(boolean error) {
		timeoutError = error;
		if (error) {
			setBackground(Color.RED);
			setForeground(Color.WHITE);
		} else {
			setBackground(new Color(0xD4D4D4));
			setForeground(Color.BLACK);
		}
		repaint();
	}

	public boolean isTimeoutErrorLayout() {
		return timeoutError;
	}

	/**
	 * Setta il comando del pulsante di sinistra
	 * 
	 * @param actionCommand
	 * @see #setLeftButtonActionListener(ActionListener)
	 */
	public void setLeftButtonActionCommand(String actionCommand) {
		leftButtonActionCommand = actionCommand;
	}

	public String getLeftButtonActionCommand() {
		return leftButtonActionCommand;
	}

	/**
	 * Setta il comando del pulsante di destra
	 * 
	 * @param actionCommand
	 * @see #setRightButtonActionListener(ActionListener)
	 */
	public void setRightButtonActionCommand(String actionCommand) {
		rightButtonActionCommand = actionCommand;
	}

	public String getRightButtonActionCommand() {
		return rightButtonActionCommand;
	}

	/**
	 * Setta il listener per il pulsante sinistro
	 * 
	 * @param leftButtonActionListener
	 */
	public void setLeftButtonActionListener(ActionListener leftButtonActionListener) {
		this.leftButtonActionListener = leftButtonActionListener;
	}

	public ActionListener getLeftButtonActionListener() {
		return leftButtonActionListener;
	}

	/**
	 * Setta il listener per il pulsante desto
	 * 
	 * @param rightButtonActionListener
	 */
	public void setRightButtonActionListener(ActionListener rightButtonActionListener) {
		this.rightButtonActionListener = rightButtonActionListener;
	}

	public ActionListener getRightButtonActionListener() {
		return rightButtonActionListener;
	}

	/**
	 * Setta il ticket attuale. Da utilizzare prima di effettuare una chiamata
	 * 
	 * @param ticket
	 */
	public void setTicket(Ticket ticket) {
		this.ticket = ticket;
		repaint();
	}

	/**
	 * Restituisce il ticket attuale
	 * 
	 * @return {@link Ticket} attuale
	 */
	public Ticket getTicket() {
		return ticket;
	}

	/**
	 * @see #AT_CALL
	 * @param ticket
	 */
	public synchronized void call(Ticket ticket) {
		// The incoming ticket is stored even while an animation runs, so it becomes the ticket
		// shown when the running animation ends.
		tempTicket = ticket;
		if (!animating) {
			frame = 0;
			animating = true;
			currentAnimation = AT_CALL;
			new Thread(this).start();
		}
	}

	/**
	 * @see #AT_RECALL
	 */
	public synchronized void recall() {
		// Recall replays the current ticket and is ignored entirely while another animation runs.
		if (!animating) {
			tempTicket = ticket;
			frame = 0;
			animating = true;
			currentAnimation = AT_RECALL;
			new Thread(this).start();
		}
	}

	/**
	 * @see #AT_TRANSFER
	 */
	public synchronized void transfer() {
		// The current ticket slides out and an empty ticket takes its place, even if an animation
		// is already running.
		tempTicket = Ticket.voidInstance();
		if (!animating) {
			frame = 0;
			animating = true;
			currentAnimation = AT_TRANSFER;
			new Thread(this).start();
		}
	}

	@Override
	public void run() {
		// Every animation ends with the text at baseline 27, the resting position used by
		// paintComponent: call goes 27+40 and -13+40, recall 45-18, transfer 27-40 and 60-33.
		while (frame <= FRAMES) {
			if (currentAnimation == AT_CALL) {
				actualTicketAnimationY = Math.round(Elastic.easeOut(frame, 27, 40, FRAMES));
				newTicketAnimationY = Math.round(Elastic.easeOut(frame, -13, 40, FRAMES));
			} else if (currentAnimation == AT_RECALL) {
				actualTicketAnimationY = Math.round(Elastic.easeOut(frame, 45, -18, FRAMES));
			} else if (currentAnimation == AT_TRANSFER) {
				actualTicketAnimationY = Math.round(Sine.easeInOut(frame, 27, -40, FRAMES));
				newTicketAnimationY = Math.round(Sine.easeInOut(frame, 60, -33, FRAMES));
			}
			frame++;
			repaint();
			TimeUtils.delay(25);
		}
		// The swap happens before animating is cleared, so a new call is only started once the
		// previous ticket has been replaced.
		ticket = tempTicket;
		repaint();
		animating = false;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// The upper half is painted in a lighter shade over the plain background to give a
		// two-tone face.
		Color clight = getBackground().brighter();
		g2d.setColor(getBackground());
		g2d.fillRect(0, 0, getWidth(), getHeight());

		g2d.setColor(clight);
		g2d.fillRect(0, 0, getWidth(), getHeight() / 2);

		g2d.setColor(getForeground());
		int sw = g2d.getFontMetrics().stringWidth(ticket.toString());
		// At rest the ticket is drawn at baseline 27; while animating it follows the computed
		// offset.
		g2d.drawString(ticket.toString(), (getWidth() - sw) / 2, animating ? actualTicketAnimationY : 27);
		// Recall moves a single ticket, so no second string is drawn for it.
		if (animating && currentAnimation != AT_RECALL) {
			sw = g2d.getFontMetrics().stringWidth(tempTicket.toString());
			g2d.drawString(tempTicket.toString(), (getWidth() - sw) / 2, newTicketAnimationY);
		}
	}

	/**
	 * Accende lo stato del ticket
	 */
	public void switchOn() {
		this.setBackground(new Color(0xFFD200));
	}

	/**
	 * Spegne lo stato del ticket
	 */
	public void switchOff() {
		this.setBackground(new Color(0xD4D4D4));
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Only one listener fires per click, left first; a button without a listener ignores the
		// click.
		if (SwingUtilities.isLeftMouseButton(e) && leftButtonActionListener != null) {
			leftButtonActionListener.actionPerformed(new ActionEvent(this, 0, leftButtonActionCommand));
		} else if (SwingUtilities.isRightMouseButton(e) && rightButtonActionListener != null) {
			rightButtonActionListener.actionPerformed(new ActionEvent(this, 0, rightButtonActionCommand));
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}
}
