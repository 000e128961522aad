/*
 * Shows a paged list of strings in a bordered box under a title image, with a highlighted row and
 * a cursor sprite marking the selection. init must run before setItems or any drawing, because it
 * works out the list box, rows per page, page count and arrow positions. Pointer presses and drags
 * move the selection directly, while a pointer release sets flags in canvas.keys for the same keys
 * that process handles. The selection is kept as a page index plus a row within that page, and row
 * movement wraps within the rows shown on the current page.
 */
package game.program.screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.ImageCache;
import game.engine.common.Rect;
import game.engine.event.Event;
import game.module.ui.BitmapFont;
import game.program.GameConfig;
import game.program.GraphicsUtil;
import game.program.sprite.MarkerSprite;

public class ItemListScreen extends ControlScreen {
	private Image background = null;
	/**
	 * Passed to createTextImage and then used as the x and y offset of the title text over the
	 * background image.
	 */
	private int[] textOffset = new int[2];
	private String title;
	private Rect bounds = null;
	private Rect listArea = null;
	private Vector items = null;
	private MarkerSprite scrollCursor = null;
	private int itemsPerPage;
	private int selectedRow;
	private int pageIndex;
	private int pageCount;
	private int labelIndent;
	private int arrowMargin;
	private MarkerSprite prevArrow;
	private MarkerSprite nextArrow = null;
	private ProgramScreen listener = null;
	private Image itemIcon = null;
	private int iconOffset;
	private int[] iconFlags;
	private String[] itemTexts = null;
	/**
	 * Row text colours, picked by each item's rowStates value, so every state must be 0 or 1.
	 */
	private int[][] rowColors = {{61, 61, 61}, {255, 255, 255}};
	/**
	 * One entry per item, indexed by absolute item index rather than by row.
	 */
	private int[] rowStates = null;
	private Image numberImage = null;
	private BitmapFont numberRenderer = null;
	/**
	 * Paired by index with digitChars when the BitmapFont is built, one offset per character,
	 * spaced 4 apart.
	 */
	private final int[] digitOffsets = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48};
	private final char[] digitChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '-', '.', ':'};
	private int numberSpacing;
	
	/**
	 * Creates a new item list screen 
	 * @param bounds The bounds of the screen
	 * @param title The title of the list
	 * @param items The items of the list
	 * @param listener The screen notified of list events
	 */
	public ItemListScreen(Rect bounds, String title, Vector items, ProgramScreen listener) {
		super(3);
		this.bounds = bounds;
		this.title = title;
		this.items = items;
		this.listener = listener;
	}

	public void init() {
		
		background = GraphicsUtil.createTextImage(title, textOffset);
		// The list box starts 3 pixels above the bottom of the title image, so the two overlap by
		// 3 pixels.
		listArea = new Rect(bounds.x, bounds.y + background.getHeight() - 3, bounds.width, bounds.height - background.getHeight());
		itemsPerPage = lookupValue(0);
		labelIndent = lookupValue(1);
		arrowMargin = lookupValue(2);
		scrollCursor = new MarkerSprite(new Rect(listArea.x, listArea.y, listArea.width, (bounds.height - 6) / itemsPerPage + 1));
		selectedRow = 0;
		pageIndex = 0;
		rowStates = new int[items.size()];
		for(int i = 0; i < rowStates.length; i++) rowStates[i] = 0;
		// Ceiling division: 7 items at 3 per page give 6 / 3 + 1 = 3 pages and 6 items give 2. An
		// empty list still gives 1, because -1 / 3 truncates to 0.
		pageCount = (items.size() - 1) / itemsPerPage + 1;
		prevArrow = new MarkerSprite(3);
		prevArrow.setPosition(listArea.x - prevArrow.width - arrowMargin, listArea.y + listArea.height / 2 - prevArrow.height / 2);
		nextArrow = new MarkerSprite(4);
		// Each arrow sits arrowMargin pixels outside one side of the list box, and both are
		// centred vertically using prevArrow's height.
		nextArrow.setPosition(listArea.x + listArea.width + arrowMargin, listArea.y + listArea.height / 2 - prevArrow.height / 2);
	}
	
	/**
	 * Must follow init, since it reads itemsPerPage and moves scrollCursor; it goes back to row 0
	 * of page 0 and clears every row state.
	 */
	public void setItems(Vector items) {
		this.items = items;
		this.rowStates = new int[this.items.size()];
		for(int i = 0; i < rowStates.length; i++) rowStates[i] = 0;
		pageCount = (this.items.size() - 1) / itemsPerPage + 1;
		selectedRow = 0;
		pageIndex = 0;
		scrollTo(selectedRow);
	}
	
	public void setItemTexts(String[] itemTexts, int numberSpacing) {
		// Setting numberImage is what makes postRender draw itemTexts, so itemTexts then needs an
		// entry for every item.
		numberImage = ImageCache.getImage("/ui/num_little.png");
		numberRenderer = new BitmapFont(numberImage, digitChars, digitOffsets);
		this.numberSpacing = numberSpacing;
		this.itemTexts = itemTexts;
	}
	
	public void setRowStates(int[] rowStates) {
		// The array is used as given and read by absolute item index, so it must be at least as
		// long as the item list.
		this.rowStates = rowStates;
	}
	
	private void scrollTo(int itemIndex) {
		// Takes a row within the page. With listArea.y 40, height 96 and 3 per page, row 1 puts
		// the cursor at 40 + 90 / 3 + 1 = 71.
		this.scrollCursor.y = listArea.y + itemIndex * (listArea.height - 6) / itemsPerPage + 1;
	}
	
	public void setLabelIndent(int indent) {
		this.labelIndent = indent;
	}
	
	/**
	 * Returns the exact item index within the items list
	 * @return The selected item index
	 */
	public int getSelectedIndex() {
		// Example: page 2, 3 per page, row 1 gives item 7.
		return pageIndex * itemsPerPage + selectedRow;
	}
	
	/**
	 * Returns the row within the current page
	 * @return The page row index
	 */
	public int getIndex() {
		return selectedRow;
	}
	
	public int getRowHeight() {
		// The 3-pixel border on each side is taken off before the height is split into rows.
		return (listArea.height - 6) / itemsPerPage;
	}
	
	public Rect getListArea() {
		return listArea;
	}
	
	@Override
	public void postRender(Graphics g) {
		super.postRender(g);
		applyClip(g);
		g.setColor(95, 43, 95);
		g.drawRect(listArea.x, listArea.y, listArea.width, listArea.height);
		g.drawRect(listArea.x + 2, listArea.y + 2, listArea.width - 4, listArea.height - 4);
		g.setColor(251, 175, 93);
		g.drawRect(listArea.x + 1, listArea.y + 1, listArea.width - 2, listArea.height - 2);
		g.setColor(96, 92, 168);
		g.fillRect(listArea.x + 3, listArea.y + 3, listArea.width - 5, listArea.height - 5);
		g.setColor(131, 245, 255);
		for(int i = 0; i < itemsPerPage - 1; i++) g.drawLine(listArea.x + 3, listArea.y + 3 + (i + 1) * (listArea.height - 6) / itemsPerPage, listArea.x + 3 + listArea.width - 6, listArea.y + 3 + (i + 1) * (listArea.height - 6) / itemsPerPage);
		int drawCount;
		if(pageIndex == pageCount - 1) {
			// On the last page only the remainder is drawn, and a remainder of 0 means that page
			// is full. With 7 items and 3 per page the last page shows 1 row; with 6 items it
			// shows 3. An empty list draws no row.
			drawCount = items.size() % itemsPerPage;
			if(drawCount == 0 && items.size() != 0) drawCount = itemsPerPage;
		} else {
			drawCount = itemsPerPage;
		}
		for(int i = 0; i < drawCount; i++) {
			if(i == selectedRow) {
				g.setColor(153, 147, 255);
				g.fillRect(listArea.x + 3, listArea.y + 3 + i * (listArea.height - 6) / itemsPerPage + 1, listArea.width - 6, (listArea.height - 6) / itemsPerPage);
			}
			// rowStates, iconFlags and itemTexts are all read at the absolute index pageIndex *
			// itemsPerPage + row.
			g.setColor(rowColors[rowStates[pageIndex * itemsPerPage + i]][0], rowColors[rowStates[pageIndex * itemsPerPage + i]][1], rowColors[rowStates[pageIndex * itemsPerPage + i]][1]);
			g.drawString((String)items.elementAt(itemsPerPage * pageIndex + i), listArea.x + 3 + labelIndent, listArea.y + 3 + i * (listArea.height - 6) / itemsPerPage + 9, Graphics.TOP | Graphics.LEFT);
			if(itemIcon != null && iconFlags[pageIndex * itemsPerPage + i] == 1) g.drawImage(itemIcon, listArea.x + 3 + iconOffset, listArea.y + 3 + i * (listArea.height - 6) / itemsPerPage + 5, Graphics.TOP | Graphics.LEFT);
			if(numberImage != null) {
				numberRenderer.drawString(itemTexts[pageIndex * itemsPerPage + i], g, numberSpacing, listArea.y + 3 + i * (listArea.height - 6) / itemsPerPage + 10);
			}
		}
		// The cursor and arrows are painted over the rows, the arrows only when there is more than
		// one page; the title image and title text are drawn last.
		scrollCursor.paint(g);
		if(pageCount > 1) {
			prevArrow.paint(g);
			nextArrow.paint(g);
		}
		g.drawImage(background, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 255, 255);
		g.drawString(title, bounds.x + textOffset[0], bounds.y + textOffset[1], Graphics.TOP | Graphics.LEFT);
	}
	
	public void onPointerPress(int x, int y) {
		int drawCount;
		if(pageIndex == pageCount - 1) {
			drawCount = items.size() % itemsPerPage;
			if(drawCount == 0) drawCount = itemsPerPage;
		} else {
			drawCount = itemsPerPage;
		}
		// Selects the first row on the current page whose rectangle holds the point; a press
		// outside every row leaves the selection as it was.
		for(int i = 0; i < drawCount; i++) {
			if(hitTest(listArea.x + 3, listArea.y + 3 + i * (listArea.height - 6) / itemsPerPage + 1, listArea.width - 6, (listArea.height - 6) / itemsPerPage, x, y)) {
				selectedRow = i;
				scrollTo(selectedRow);
				break;
			}
		}
		canvas.clearPointer();
	}
	
	public void onPointerRelease(int x, int y) {
		//bottom corners act as soft keys (key 5 and key 6)
		if(GameConfig.softKeySwap == 1) {
			// When softKeySwap is 1 the bottom-left 15 by 15 corner raises key 5 and the
			// bottom-right raises key 6; otherwise the two are swapped.
			if(hitTest(0, GameConfig.screenHeight - 15, 15, 15, x, y)) {
				canvas.keys[5] = true;
			} else if(hitTest(GameConfig.screenWidth - 15, GameConfig.screenHeight - 15, 15, 15, x, y)) {
				canvas.keys[6] = true;
			}
		} else {
			if(hitTest(0, GameConfig.screenHeight - 15, 15, 15, x, y)) {
				canvas.keys[6] = true;
			} else if(hitTest(GameConfig.screenWidth - 15, GameConfig.screenHeight - 15, 15, 15, x, y)) {
				canvas.keys[5] = true;
			}
		}
		int drawCount;
		if(pageIndex == pageCount - 1) {
			drawCount = items.size() % itemsPerPage;
			if(drawCount == 0) drawCount = itemsPerPage;
		} else {
			drawCount = itemsPerPage;
		}
		// A tap on a row selects it and also raises key 4, so one release both moves the cursor
		// and triggers the selection event in process.
		for(int i = 0; i < drawCount; i++) {
			if(hitTest(listArea.x + 3, listArea.y + 3 + i * (listArea.height - 6) / itemsPerPage + 1, listArea.width - 6, (listArea.height - 6) / itemsPerPage, x, y)) {
				selectedRow = i;
				scrollTo(selectedRow);
				canvas.keys[4] = true;
				break;
			}
		}
		if(hitTest(prevArrow.x, prevArrow.y, prevArrow.width, prevArrow.height, x, y)) {
			canvas.keys[2] = true;
		}
		if(hitTest(nextArrow.x, nextArrow.y, nextArrow.width, nextArrow.height, x, y)) {
			canvas.keys[3] = true;
		}
		canvas.clearPointer();
	}
	
	/**
	 * Dragging across rows moves the selection the same way a press does, without raising any key.
	 */
	public void onPointerDrag(int x, int y) {
		int drawCount;
		if(pageIndex == pageCount - 1) {
			drawCount = items.size() % itemsPerPage;
			if(drawCount == 0) drawCount = itemsPerPage;
		} else {
			drawCount = itemsPerPage;
		}
		for(int i = 0; i < drawCount; i++) {
			if(hitTest(listArea.x + 3, listArea.y + 3 + i * (listArea.height - 6) / itemsPerPage + 1, listArea.width - 6, (listArea.height - 6) / itemsPerPage, x, y)) {
				selectedRow = i;
				scrollTo(selectedRow);
				break;
			}
		}
		canvas.clearPointer();
	}
	
	/**
	 * Replaces ControlScreen's process, so its back and focus handling does not run here; each
	 * call handles only the first matching key group, in the order tested below.
	 */
	public void process(boolean[] keys, Graphics g) {
		//keys 0/1 move the row, 2/3 switch the page, 4 selects, 6 cancels, 5 confirms
		if(keys[0] || keys[1]) {
			selectedRow += keys[0] ? -1 : 1;
			int drawCount;
			if(pageIndex == pageCount - 1) {
				drawCount = items.size() % itemsPerPage;
				if(drawCount == 0) drawCount = itemsPerPage;
			} else {
				drawCount = itemsPerPage;
			}
			//check item boundaries
			if(selectedRow < 0) {
				// Example: on a last page showing 1 row, moving up from row 0 gives -1 and wraps
				// back to row 0; on a full page of 3 it wraps to row 2.
				selectedRow = drawCount - 1;
			} else if(selectedRow > drawCount - 1) {
				selectedRow = 0;
			}
			scrollTo(selectedRow);
		} else if(keys[2] || keys[3]) {
			// Key 2 steps to the previous page and key 3 to the next, both wrapping at either end.
			// The next arrow raises key 3.
			pageIndex += keys[2] ? -1 : 1;
			//check page boundaries
			if(pageIndex < 0) {
				pageIndex = pageCount - 1;
			} else if(pageIndex > pageCount - 1) {
				pageIndex = 0;
			}
			// Switching pages always returns to the first row, so a row past the end of a shorter
			// last page is never kept.
			selectedRow = 0;
			scrollTo(selectedRow);
		} else if(keys[4]) {
			// The listener gets code 100 on key 4, code 210 on key 6 after this screen removes
			// itself, and code 220 on key 5.
			if(listener != null) listener.handleEvent(new Event(100, 0, this));
		} else if(keys[6]) {
			canvas.removeScene(this, true);
			if(listener != null) listener.handleEvent(new Event(210, 0, this));
		} else if(keys[5]) {
			if(listener != null) listener.handleEvent(new Event(220, 0, this));
		}
		canvas.beginFrame();
	}
}
