/*
 * Lets a frame be moved by dragging anywhere on its root pane. A press records the grab point, and
 * each drag moves the frame so that point stays under the pointer. A release calls locationUpdated
 * for subclasses. Moves snap to the screen edges, using bounds read once at construction.
 */
package it.elleno.mtconsolle.view.frame;

import it.elleno.mtconsolle.controller.util.UIUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JFrame;

/**
 * Represents a draggable frame, usefully used like tooltips 
 */
public class DraggableFrame extends JFrame {
	
	/**
	 * Press point relative to the frame; null until the first press, so drags before any press are
	 * ignored.
	 */
	private Point initialClick;
	private Rectangle screenBounds;
		
	public DraggableFrame(){					
		this.screenBounds = UIUtils.getInstance().getScreenBounds(null);				
		getRootPane().addMouseListener(new MouseAdapter() {			
			@Override
			public void mousePressed(MouseEvent e) {				
				DraggableFrame.this.initialClick = e.getPoint();
				DraggableFrame.this.getComponentAt(DraggableFrame.this.initialClick);					
			}
			
			@Override
			public void mouseReleased(MouseEvent e) {				
				super.mouseReleased(e);
				locationUpdated();
			}
		});		
		getRootPane().addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				moveWindow(e);				
			}
		});		
	}
	
	/**
	 * Override this to handle location update
	 */
	public void locationUpdated() {
				
	}
	
	// move window
	private void moveWindow(MouseEvent e) {		
		// this moves the frame both in horizontal and vertical directions
		if(initialClick!= null){
			int thisX = this.getLocation().x;
			int thisY = this.getLocation().y;
	
			// thisX cancels out, leaving the pointer's offset from the grab point: a press at x=10
			// and a drag event at x=25 give xMoved=15.
			int xMoved  = (thisX + e.getX()) - (thisX + initialClick.x);
			int yMoved  = (thisY + e.getY()) - (thisY + initialClick.y);
			int X = thisX + xMoved;
			int Y = thisY + yMoved;
			//snap frame to screen bounds
	        if ((X+this.getWidth()) >= (screenBounds.width - 30))
	        	X = (screenBounds.width - this.getWidth());
	        // Within 30 px of an edge the frame snaps flush to it, e.g. X=20 becomes 0 and a right
	        // edge 20 px short of the screen width is pulled to it.
	        if (X <= 30)
	        	X = 0;
	        if ((Y+this.getHeight()) >= (screenBounds.height - 30))
	        	Y = (screenBounds.height) - this.getHeight();
	        if (Y <= 30)
	        	Y = 0;
			this.setLocation(X, Y);
		}		
	}		
}
