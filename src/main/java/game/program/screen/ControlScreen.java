/*
 * Keeps a list of controls, paints the visible ones after the base screen's render, and sends key
 * and pointer input to one of them. An active control, once set, gets every key, every pointer
 * event and the per-frame process call. Otherwise input goes to the focused control, and a FIRE
 * release or a pointer release inside a finished focused control makes it the active one. Each
 * control's mode is its place in the list, and focus movement uses it to step, with wraparound,
 * among dismissable controls.
 */
package game.program.screen;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.engine.Sprite;
import game.engine.event.Event;
import game.module.control.ControlListener;
import game.module.control.ControlModule;

public class ControlScreen extends ProgramScreen implements ControlListener {
	
	/**
	 * Controls in the order they were added; later ones are painted over earlier ones.
	 */
	protected Vector children = new Vector();
	protected ControlModule focusedControl = null;
	protected ControlModule activeControl = null;
	protected boolean backRequested = false;
	
	/**
	 * Creates a new control screen
	 * @param sequenceMode The sequence mode passed on to the program screen
	 */
	public ControlScreen(int sequenceMode) {
		super(sequenceMode);
	}

	public void init() {
		
	}
	
	public void postRender(Graphics g) {
		super.postRender(g);
		Sprite child = null;
		for(int i = 0; i < children.size(); i++) {
			child = (Sprite)children.elementAt(i);
			if(child.visible) child.paint(g);
		}
	}
	
	/**
	 * close() is called right after the control is stored, the same step a finished focused
	 * control gets when a FIRE or pointer release makes it active.
	 */
	public void setActiveControl(ControlModule control) {
		activeControl = control;
		activeControl.close();
	}
	
	public void addControl(ControlModule control) {
		// The mode is the control's index in children, which moveFocus reads back; this holds only
		// while controls are appended and never removed.
		control.setMode(children.size());
		control.setListener(this);
		children.addElement(control);
	}
	
	public void addAndActivateControl(ControlModule control) {
		addControl(control);
		this.setActiveControl(control);
	}
	
	public void onKey(int key) {
		if(activeControl != null) {
			activeControl.onKeyPressed(key);
		} else {
			if(focusedControl != null) {
				focusedControl.onKeyPressed(key);
			}
		}
	}
	
	public void onKeyRelease(int key) {
		if(activeControl != null) {
			activeControl.onKeyReleased(key);
		} else {
			if(focusedControl != null) {
				// A FIRE release on a finished focused control makes it active instead of being
				// forwarded to it.
				if(focusedControl.isFinished() && canvas.getGameAction(key) == Canvas.FIRE) {
					activeControl = focusedControl;
					this.activeControl.close();
				} else focusedControl.onKeyReleased(key);
				}
		}
	}
	
	public void onPointerPress(int x, int y) {
		if(activeControl != null) {
			activeControl.onPointerPressed(x, y);
		} else {
			if(focusedControl != null) {
				focusedControl.onPointerPressed(x, y);
			}
		}
	}

	public void onPointerRelease(int x, int y) {
		if(activeControl != null) {
			activeControl.onPointerReleased(x, y);
		} else {
			if(focusedControl != null) {
				//check if on control bounds
				if(focusedControl.isFinished() && x >= focusedControl.x && x <= focusedControl.x + focusedControl.width && y >= focusedControl.y && y <= focusedControl.y + focusedControl.height) {
					activeControl = focusedControl;
					activeControl.close();
				} else focusedControl.onPointerReleased(x, y);
			}
		}
	}
	
	public void onPointerDrag(int x, int y) {
		if(activeControl != null) {
			activeControl.onPointerDragged(x, y);
		} else {
			if(focusedControl != null) {
				focusedControl.onPointerDragged(x, y);
			}
		}
	}

	public void process(boolean[] keys, Graphics g) {
		// Back is checked first, so on a frame with key 6 down no focus movement happens.
		if(handleBack(keys)) return;
		if(handleFocusedKeys(keys, g)) return;
	}
	
	public void handleEvent(Event event) {
	}
	
	public boolean handleBack(boolean[] keys) {
		//key 6 is the back key
		if(keys[6]) {
			backRequested = true;
			canvas.beginFrame();
			canvas.removeScene(this, true);
			return true;
		}
		return false;
	}
	
	protected boolean handleFocusedKeys(boolean[] keys, Graphics g) {
		if(activeControl != null) {
			activeControl.process(keys, g);
			return true;
		} else {
			if(focusedControl != null) {
				int move = 0;
				//keys 0/2 move back, keys 1/3 move forward
				if(keys[0] || keys[2]) move = -1;
				else if(keys[1] || keys[3]) move = 1;
				// With keys for both directions down, backward wins because it is tested first.
				if(Math.abs(move) == 1) {
					moveFocus(move);
					return true;
				}
			}
		}
		return false;
	}
	
	private void moveFocus(int direction) {
		if(direction == 0) return;
		canvas.beginFrame();
		if(focusedControl != null) {
			// The search runs at most size + 1 steps, wraps past either end and stops on the first
			// dismissable child. Example: three children, focus on 1, direction 1, only child 0
			// dismissable: i goes to 2, then wraps to 0 and stops there.
			int i = focusedControl.getMode();
			//find next dismissable control
			for(int dismissCount = 0; dismissCount <= children.size(); dismissCount++) {
				i += direction;
				if(i < 0) {
					i = children.size() - 1;
				} else if(i > children.size() - 1) {
					i = 0;
				}
				if(((ControlModule)children.elementAt(i)).isDismissable()) break;
			}
			//move focus to new control
			if(i != focusedControl.getMode()) {
				focusedControl.deactivate();
				focusedControl = (ControlModule)children.elementAt(i);
				focusedControl.activate();
			}
		} else {
			// With nothing focused, the first dismissable child in list order gets focus and is
			// activated; if none is dismissable, focusedControl ends null.
			for(int i = 0; i < children.size(); i++) {
				focusedControl = (ControlModule)children.elementAt(i);
				if(focusedControl.isDismissable()) {
					focusedControl.activate();
					break;
				} else {
					focusedControl = null;
				}
			}
		}
	}

	@Override
	public void reset() {
	}
}
