/*
 * Fixed 275 by 40 strip at its parent's origin. A 40 px icon cell sits on the left, and a
 * white-on-red message fills the rest. setBounds sizes it for parents without a layout manager.
 */
package it.elleno.mtconsolle.view.component;

import it.elleno.mtconsolle.res.Res;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class OverlayProgressPanel extends JPanel {

	private JLabel lblIcon;
	private JLabel lblMessage;
	
	public OverlayProgressPanel() {
		setBounds(0, 0, 275, 40);
		setBackground(new Color(20, 20, 20));
		setOpaque(true);
		
		setLayout(new BorderLayout(0, 0));
		
		this.lblIcon = new JLabel("");
		this.lblIcon.setHorizontalAlignment(SwingConstants.CENTER);
		this.lblIcon.setPreferredSize(new Dimension(40, 0));
		this.lblIcon.setBackground(new Color(230, 230, 230));
		this.lblIcon.setOpaque(true);
		add(this.lblIcon, BorderLayout.WEST);
		
		this.lblMessage = new JLabel();
		this.lblMessage.setFont(Res.getInstance().getMainFont().deriveFont(Font.BOLD).deriveFont(15f));
		this.lblMessage.setHorizontalAlignment(SwingConstants.CENTER);
		this.lblMessage.setBackground(new Color(144, 0, 0));
		this.lblMessage.setOpaque(true);
		this.lblMessage.setForeground(Color.WHITE);
		add(this.lblMessage, BorderLayout.CENTER);
		
	}
	
	public void setMessage(String message) {
		this.lblMessage.setText(message);
	}
	
	@Override
	public void setVisible(boolean aFlag) {
		// The animated refresh icon is set each time the panel is shown and cleared when it is
		// hidden, so the animation runs only while the panel is visible.
		super.setVisible(aFlag);
		if (aFlag)
			this.lblIcon.setIcon(Res.getInstance().getIcon("icon-an-refresh-16x16.gif"));
		else this.lblIcon.setIcon(null);
	}
	
}
