/*
 * Shows marked-up text from a TextLoader in a box of 13-pixel rows, handling colour, centring,
 * rule and link tags, a scroll bar and link selection by keys. After the second constructor, open
 * must be called before paint, since only the first constructor opens a source. layout measures
 * the text and resets the scroll and selection state. paint does a full redraw only when
 * needsRedraw is set or the scroll position moved. Key handlers change selectedLink, scrollPos and
 * scrollDelta, and the next paint clamps and applies them.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

public final class RichTextPanel extends Widget {

	public static String version = "1.0.0";

	public int selectedLink=0;

	public boolean[] enabled=new boolean[9];
	public int cursorX, cursorY, cursorWidth;

	public TextLoader source;
	public int lastIndex;
	public boolean scrollable, centered, hasFocus=false, hasLinks=false, loop=false;
	/**
	 * scrollPos, totalHeight and visibleLines count rows of 13 pixels; lastDrawnPos starts at -1
	 * so the first paint is always full.
	 */
	public int scrollPos, lastDrawnPos, startLine, totalHeight, visibleLines, scrollDelta;

	public RichTextPanel(TextLoader source, int startIndex, int x, int y, int confX, int confY, boolean centered) {
		movable = false;
		frozen = true;
		scrollable = loop = false;
		lastDrawnPos = -1;
		scrollPos = 0;

		this.centered = centered;
		setBounds(x, y, confX, confY);

		visibleLines = confY/13;

		open(source, startIndex);

		scrollDelta = 0;
		hasFocus = hasLinks = false;
	}

	public RichTextPanel(int x, int y, int confX, int confY, boolean centered) {
		movable = false;
		frozen = true;
		scrollable = loop = false;
		lastDrawnPos = -1;
		scrollPos = 0;

		this.centered = centered;
		setBounds(x, y, confX, confY);

		visibleLines = confY/13;

		scrollDelta = 0;
		hasFocus = hasLinks = false;
	}

	public final void open(TextLoader source, int startIndex) {
		this.source = source;
		layout(startIndex, true);
	}

	public final void layout(int startIndex, boolean newRead) {
		if (newRead) source.readValues(startIndex);
		startLine = source.cursor;
		if (centered) {
			// Centred text is first wrapped at full width to count its rows; if they overflow the
			// box, it is wrapped again 5 pixels narrower to leave room for the scroll bar.
			int rows = source.wrapText(width, 10, 6, false, true)+1;
			source.wrapText(width-(height<rows*13?5:0), 10, 6, true, true);
		}
		source.cursor = startLine;
		totalHeight = source.countLinesToTag();
		scrollable = height<totalHeight*13;
		scrollPos = scrollDelta = selectedLink = 0;
		for (int i=0; i<enabled.length; enabled[i++]=true);
		lastIndex = countLinks(true);
		needsRedraw = true;
	}

	/**
	 * Swaps the raw text, up to the next tag, for its formatted form inside the source, then lays
	 * it out from the same start without calling readValues again.
	 */
	public final void renderFormatted(TextLoader source, int startIndex, int[] vals, String[] matches) {
		int charIndex, endIndex;
		this.source = source; source.readValues(startIndex);
		charIndex = source.cursor;
		String raw = source.readToTag();
		endIndex = source.cursor;
		source.replaceRange(formatText(raw, vals, matches), charIndex, endIndex);
		source.cursor = charIndex;
		layout(startIndex, false);
	}

	/**
	 * Expands codes closed by a second '%': %% gives '%', %dN% and %sN% insert vals[N] and
	 * matches[N] (nothing when out of range or null), %T% gives the time and %V% the version. For
	 * example "Gold: %d1%" with vals {5, 7} gives "Gold: 7".
	 */
	public static final String formatText(String raw, int[] vals, String[] matches) {
		String out = "";
		int i, j, index, hour, minute; char ch;
		for (i=0, j=raw.length(); i<j; i++) {
			if ((ch = raw.charAt(i)) != '%') out += ch;
			else {
				switch (raw.charAt(i+1)) {
				case '%': out += '%'; break;
				case 'd': // one of the ints provided
					index = parseDigits(raw, i+2);
					if (vals != null && vals.length > index) out += vals[index];
					break;
				case 's': // one of the strings provided
					index = parseDigits(raw, i+2);
					if (matches != null && matches.length > index && matches[index] != null) out += matches[index];
					break;
				case 'T': // time of day
					Calendar cal = Calendar.getInstance();
					// Calendar.HOUR runs 0 to 11 and both fields are padded to two digits, so 3:07
					// in the afternoon gives "P.M. 03:07".
					out += (cal.get(Calendar.AM_PM)==0?"A.M.":"P.M.")+" "+((hour=cal.get(Calendar.HOUR))<10?"0":"")+hour+":"+((minute=cal.get(Calendar.MINUTE))<10?"0":"")+minute;
					break;
				case 'V': // version label
					out += version;
					break;
				default: // unknown code: keep the '%' and go on with the next character
					out += '%';
					continue;
				}
				// The loop's i++ then steps past the closing '%'; for "%%" the search starts at
				// the second '%' itself, so both characters are consumed.
				i = raw.indexOf('%', i+1); // skip to the closing '%'
			}
		}
		return out;
	}

	/**
	 * Reads decimal digits until a non-digit or the end of the string; "12%" gives 12, and no
	 * digits give 0, so "%d%" selects index 0.
	 */
	public static final int parseDigits(String raw, int cursor) {
		char ch;
		int out=0;
		try {
			while ((ch=raw.charAt(cursor++)) >= '0' && ch <= '9') out = out*10 + (ch - '0');
		} catch (IndexOutOfBoundsException ioobe) {/* end of string ends the number */}
		return out;
	}

	/**
	 * Counts "&m" tags from startLine to the buffer's end, or to the cursor when toEnd is false,
	 * stopping at the first '<'. It returns the count minus one, so the result is the index of the
	 * last link passed, and -1 means none.
	 */
	public final int countLinks(boolean toEnd) {
		int out=-1, end=(toEnd?source.length:source.cursor);
		for (int pos=startLine; pos<end; pos++) {
			if (source.buffer[pos]=='&' && source.buffer[pos+1]=='m') out++;
			if (source.buffer[pos]=='<') break;
		}
		return out;
	}

	/**
	 * Sixteen colours chosen by the numbers in &B and &F tags; paint treats a number above 15 as a
	 * request to restore the colours it saved at the start.
	 */
	public static final int[] palette = {
		0, 0x0000007F, 0x00007F00, 0x007F0000, 0x007F7F00, 0x00007F7F, 0x007F007F, 0x003F3F3F, // black, dark blue, dark green, dark red, olive, teal, purple, dark gray
		0x007F7F7F, 0x000000FF, 0x0000FF00, 0x00FF0000, 0x00FFFF00, 0x0000FFFF, 0x00FF00FF, 0x00FFFFFF // gray, blue, green, red, yellow, cyan, magenta, white
	};
	public final void paint(Graphics g, UiDrawer ui) {
		String line;
		boolean valid=true;
		int k, lastSel=selectedLink, row, drawY, offsetX, anchor, tagPos, textStart, searchFrom, maxLink=0, minLink=65535, bgColor, fgColor;
		g.setClip(posX, posY, width, height);

		scrollPos += scrollDelta;
		// Clamps to the last full page, so 20 rows with 8 visible allow at most 12; reaching it
		// also sets focus. When the text is shorter than the box, this goes negative and the next
		// check sets it to 0.
		if (scrollPos >= totalHeight-visibleLines) {
			scrollPos = totalHeight-visibleLines;
			hasFocus = true;
		}
		if (scrollPos < 0) scrollPos = 0;

		// Nothing has moved since the last full paint, so only the selected link's underline is
		// redrawn: animated for an enabled link, a dark grey line for a disabled one.
		if (!needsRedraw && scrollPos == lastDrawnPos) {
			if (hasFocus) {
				if (enabled[selectedLink]) {
					ui.drawAnimatedGradient(g, cursorX, cursorY+11, cursorWidth, 0, 0, 16777215);
					return;
				}
				g.setColor(0x00404040);
				g.drawLine(cursorX, cursorY+11, cursorX+cursorWidth, cursorY+11);
			}
			return;
		}

		lastDrawnPos = scrollPos;
		ui.saveClip(g);
		g.setClip(posX, posY, width-(scrollable?5:0), height);
		source.cursor = startLine;
		source.skipLines(scrollPos);
		fgColor = ui.textColor;
		bgColor = ui.backgroundColor;
		if (ui.backgroundColor != -1) {
			g.setColor(ui.backgroundColor);
			g.fillRect(posX, posY, width, height);
		}
		hasLinks=false; hasFocus=false;
		for (row=0; row<visibleLines; row++) {
			searchFrom=textStart=offsetX=0; anchor=20;
			drawY = posY + 13*row;
			if ((line = source.readLine()) == null) break;
			// A tag is '&' plus a code, closed by the next '&' (as in "&F9&"). The text between
			// tags is drawn piece by piece, and offsetX advances by each piece's width.
			while ((tagPos = line.indexOf('&', searchFrom)) != -1) {
				if (tagPos > 0) // draw the leading, non-tag text
					offsetX += ui.drawText(g, line.substring(textStart, tagPos), posX + offsetX, drawY, anchor);
				switch (line.charAt(tagPos+1)) {
				case '&': // escaped &
					offsetX += ui.drawText(g, "&", posX + offsetX, drawY, anchor);
					break;
				case 'B': // set background color
					if (!valid) break;
					if ((k = parseDigits(line, tagPos+2)) > 15) ui.setBackgroundColor(bgColor);
					else ui.setBackgroundColor(palette[k]);
					break;
				case 'F': // set text color
					if (!valid) break;
					if ((k = parseDigits(line, tagPos+2)) > 15) ui.setTextColor(fgColor);
					else ui.setTextColor(palette[k]);
					break;
				case 'c': // centered text
					// 17 is Graphics.HCENTER | TOP, so the rest of the line is centred on the
					// panel's midpoint instead of left-aligned at 20 (TOP | LEFT).
					anchor = 17;
					offsetX += width/2;
					break;
				case 'l': // horizontal rule
					ui.drawGradientEdges(g, posX+width/2, drawY+5, width/2, 0, 0x00FFFFFF, 0, 3);
					break;
				case 'm': // link
					hasLinks = true;
					k = countLinks(false);
					if (valid=enabled[k]) ui.setColors(fgColor, bgColor);
					else {
						ui.setBackgroundColor(palette[8]);
						ui.setColors(0, palette[8]);
					}
					if (minLink > k) minLink = k;
					if (maxLink < k) maxLink = k;
					if (k == selectedLink) {
						hasFocus = true;
						cursorX = posX + offsetX;
						cursorY = drawY;
						cursorWidth = ui.measureText(line)-18;
					}
					break;
				default: break;
				}
				textStart = searchFrom = line.indexOf('&', tagPos+1)+1;
			}
			if (textStart==0) ui.drawText(g, line, posX + offsetX, drawY, anchor);
			else ui.drawText(g, line.substring(textStart), posX + offsetX, drawY, anchor);
		}
		if (!hasFocus) selectedLink = lastSel;
		// Focus is held only while the selected link is among those drawn; with no links drawn,
		// minLink stays 65535 and this is false.
		hasFocus = (selectedLink >= minLink && selectedLink <= maxLink);
		ui.restoreClip(g);
		ui.setColors(fgColor, bgColor);
		if (scrollable) {
			// scroll bar
			g.setColor(0);
			g.fillRect(posX + width - 5, posY, 5, height);
			int barX = posX + width - 4;
			// The thumb scales with scrollPos and visibleLines over totalHeight. With height 104,
			// 8 of 20 rows shown and scrollPos 12, barY is 60 and the length is 40; the thumb is
			// then kept inside the track and offset by posY+1.
			int barY = ((height-3)*scrollPos) / totalHeight;
			int barHeight = ((height-2)*visibleLines) / totalHeight;
			if (barY > height-barHeight-3) barY = height-barHeight-3;
			barY += posY + 1;
			if (barHeight < 2) barHeight = 2;
			g.setColor(0x00FFFFFF);
			g.drawRect(barX, barY, 2, barHeight);
			g.setColor(0x00808080);
			g.fillRect(barX+1, barY+1, 2, barHeight);
			g.setColor(0x00D4D0C8);
			g.fillRect(barX+1, barY+1, 1, barHeight-1);
		} else hasFocus = true;
		// When exactly one link is drawn, it becomes the selection. If that changed the selection,
		// needsRedraw stays set so the next paint draws its underline.
		if (minLink == maxLink) {
			selectedLink = minLink;
			if (lastSel != selectedLink) return;
		}
		needsRedraw = false;
	}

	public final boolean isVisible() {
		if (enabled[selectedLink] && hasFocus) return true;
		return false;
	}

	public final boolean canRespond(int keyCode) {
		switch (keyCode) {
		case 1: // up
			if (hasLinks) {
				if (selectedLink>0) {
					selectedLink--;
					needsRedraw = true;
				} else if (loop) {
					selectedLink=lastIndex;
					needsRedraw = true;
				}
			}
			if (scrollable) {
				--scrollPos;
				return true;
			}
			break;
		case 6: // down
			if (hasLinks) {
				if (selectedLink<lastIndex) {
					selectedLink++;
					needsRedraw = true;
				} else if (loop) {
					selectedLink=0;
					needsRedraw = true;
				}
			}
			if (scrollable) {
				++scrollPos;
				return true;
			}
			break;
		case 8: case 11: // yes
			if (isVisible()) {
				// Confirming sets zOrder to 1 and cancelling sets it to 32768 as an int. While
				// frozen is set, as both constructors leave it, the key is still reported as not
				// handled.
				zOrder = 1;
				if (frozen) return false;
				return true;
			}
			break;
		case 10: case 12: // no
			zOrder = Short.MAX_VALUE+1;
			if (frozen) return false;
			return true;
		default:
			// Key 49 plus n (the key '1' for n = 0) selects link n, up to lastIndex, and then
			// confirms it as 8 or 11 would.
			if (keyCode >= 49 && keyCode <= 49+lastIndex) {
				selectedLink = keyCode - 49;
				if (isVisible()) {
					zOrder = 1;
					if (frozen) return false;
					return true;
				}
			}
			break;
		}
		return false;
	}

	/**
	 * While scrollable, each release of up or down moves scrollDelta by one, and paint adds
	 * scrollDelta to scrollPos on every call, so scrolling continues until onPress resets it.
	 */
	public final void onRelease(int keyCode) {
		if (scrollable) switch (keyCode) {
		case 1: // up
			--scrollDelta;
			break;
		case 6: // down
			++scrollDelta;
			break;
		}
	}

	public final void onPress(int keyCode) {
		scrollDelta = 0;
	}
}
