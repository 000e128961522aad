package game.program.screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.common.Rect;
import game.engine.event.Event;
import game.module.control.general.TextBox;
import game.program.GraphicsUtil;

public class TextFieldScreen extends ControlScreen {
	private TextBox fieldControl = null;
	private Rect bounds = null;
	private String label = null;
	private String text = null;
	private int textColor;
	private int borderColor;
	private int style = 1;
	private ProgramScreen listener = null;
	private Image icon = null;
	private int[] textOffset = new int[2];
	private int eventCode;
	private boolean editing = false;
	
	private int submitCode;
	
	/**
	 * Creates a new text field screen
	 * @param bounds The bounds of the screen
	 * @param label A label describing the text field contents
	 * @param text The initial text in the field
	 * @param style The color style of the screen
	 */
	public TextFieldScreen(Rect bounds, String label, String text, int style) {
		super(2);
		this.bounds = bounds;
		this.label = label;
		this.text = text;
		this.style = style;
		// Until setEventCode is called, the listener receives 10, the same code as the box's event
		// base.
		this.eventCode = 10;
	}
	
	/**
	 * Sets the program screen listener for this text field. When this text field is closed, it will notify its
	 * listener.
	 * @param programScreen
	 */
	public void setListener(ProgramScreen programScreen) {
		listener = programScreen;
	}

	public void init() {
		// All five styles give white text and border. Any other style leaves both at 0.
		switch(style) {
		case 1:
			textColor = GraphicsUtil.rgb(255, 255, 255);
			borderColor = GraphicsUtil.rgb(255, 255, 255);
			break;
		case 2:
			textColor = GraphicsUtil.rgb(255, 255, 255);
			borderColor = GraphicsUtil.rgb(255, 255, 255);
			break;
		case 3:
			textColor = GraphicsUtil.rgb(255, 255, 255);
			borderColor = GraphicsUtil.rgb(255, 255, 255);
			break;
		case 4:
			textColor = GraphicsUtil.rgb(255, 255, 255);
			borderColor = GraphicsUtil.rgb(255, 255, 255);
			break;
		case 5:
			textColor = GraphicsUtil.rgb(255, 255, 255);
			borderColor = GraphicsUtil.rgb(255, 255, 255);
			break;
		}
		icon = GraphicsUtil.createTextImage(label, textOffset);
		Rect area = new Rect(bounds.x, bounds.y + icon.getHeight() - 3, bounds.width, bounds.height - icon.getHeight());
		fieldControl = new TextBox(area, true, true);
		// The box is coloured with borderColor; textColor is used only for the label.
		fieldControl.setTextColor(borderColor);
		fieldControl.setText(text);
		// This must match case 10 in handleEvent.
		fieldControl.setEventBase(10);
		addAndActivateControl(fieldControl);
	}
	
	public void setEventCode(int eventCode) {
		this.eventCode = eventCode;
	}
	
	/**
	 * init must have run first, since fieldControl is created there.
	 */
	public void startEditing(int submitCode) {
		//let the control finish with the submit code
		this.submitCode = submitCode;
		this.editing = true;
		fieldControl.setFinishEvent(this.submitCode);
	}
	
	public void postRender(Graphics g) {
		super.postRender(g);
		applyClip(g);
		g.drawImage(icon, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
		//render label
		g.setColor(textColor);
		g.drawString(label, bounds.x + textOffset[0], bounds.y + textOffset[1], Graphics.TOP | Graphics.LEFT);
	}
	
	@Override
	public void handleEvent(Event event) {
		switch(event.getCode()) {
		case 10:
			canvas.removeScene(this, true);
			if(listener != null) listener.handleEvent(new Event(this.eventCode, 0, this));
			break;
		}
		// submitCode stays 0 until startEditing is called, so an event with code 0 is forwarded
		// before then. If submitCode is 10, the listener gets two events.
		if(event.getCode() == submitCode && listener != null) listener.handleEvent(new Event(submitCode, 0, this));
	}
	
	@Override
	public boolean handleBack(boolean[] keys) {
		// Without a listener this returns false, so ControlScreen.process goes on to the
		// focused-control keys in the same frame.
		if(super.handleBack(keys)) {
			canvas.removeScene(this, true);
			if(listener != null) {
				listener.handleEvent(new Event(this.eventCode, 0, this));
				return true;
			}
		}
		return false;
	}
}
