/*
 * Keeps one conversation's history as pre-wrapped text lines and paints a window of them into the
 * canvas content area. addWrapped splits each message into lines that fit the view width, treating
 * every emoticon as a 12 pixel icon rather than its text. It tags the first line with a marker
 * chosen by the caller, keeps at most 100 lines and moves the window to the newest lines. paint
 * walks that window down from the top or up from the bottom, depending on alignment, and draws
 * emoticons as images. scrollUp and scrollDown shift the window, and every method touching lines
 * or the window synchronizes on the instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatView {
    /**
     * These static sizes are computed once, when the class is initialized, from the canvas values
     * at that moment, so later changes to the canvas fields do not reach them.
     */
    public static int areaTop = MigMessengerCanvas.contentTop;
    public static int padding = 3;
    /**
     * Content height less the padding on both edges; the same padding is removed from the width
     * below.
     */
    public static int viewHeight = MigMessengerCanvas.contentHeight - 2 * padding;
    public static int viewWidth = MigMessengerCanvas.screenWidth - 2 * padding;
    private MigMessengerCanvas screen;
    private Vector lines;
    /**
     * Pixel step between painted lines, the measuring font's height plus 3; it also sets how many
     * lines fit in the window.
     */
    private int lineHeight;
    /**
     * firstLine and lastLine are inclusive indices into lines bounding the window that paint may
     * draw.
     */
    private int firstLine = 0;
    private int lastLine = 0;
    public boolean unseen = false;
    public int kind;
    public String room = null;
    public int type = 0;
    public ListItem contact = null;
    public static int ALIGN_TOP = 0;
    public static int ALIGN_BOTTOM = 1;
    /**
     * ALIGN_TOP paints from firstLine downward starting at the top edge; ALIGN_BOTTOM paints from
     * lastLine upward starting at the bottom edge, so the newest line stays visible.
     */
    public int alignment = ALIGN_TOP;
    /**
     * Matched in array order against lowercased text and the first hit wins, so ":D" matches ":d";
     * paint and addWrapped both use this table, and emoticonIconId maps each entry to an image.
     */
    private static final String[] EMOTICONS = { ":)", ":-)", ":|", ":-|", ":(", ":-(", ":d", ":-d", ":s", ":-s", ":p", ":-p", ";)", ";-)", ":o", ":-o", ":-*", ":*", ":x", "@;-" };

    public ChatView(MigMessengerCanvas screen, ListItem contact, int kind, String room, int type) {
        this.contact = contact;
        this.kind = kind;
        this.room = room;
        this.screen = screen;
        this.type = type;
        this.lines = new Vector();
        this.lineHeight = MigMessengerCanvas.measureGraphics.getFont().getHeight() + 3;
    }

    public final void paint(Graphics g) {
        synchronized (this) {
            if (this.lines.size() > 0) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // The anchor line and starting y depend on alignment; bottom alignment puts the
                // last line one lineHeight (less 3) above the bottom of the view and walks upward.
                int lineIndex = this.alignment == ALIGN_TOP ? this.firstLine : this.lastLine;
                int y = this.alignment == ALIGN_TOP ? areaTop + padding + 2 : areaTop + padding + viewHeight - this.lineHeight + 3;
                int x = padding + 3;
                while (this.alignment == ALIGN_TOP ? lineIndex <= this.lastLine : lineIndex >= this.firstLine) {
                    String text = (String) this.lines.elementAt(lineIndex);
                    int i = 0;
                    int line = 0;
                    int currentX = x;
                    int textLength = text.length();
                    // the line prefix selects the color of the sender's name
                    if (text.startsWith("\\\n ")) {
                        g.setColor(8, 104, 52);
                        // For a tagged first line, i and line both move to the colon, so the name
                        // is drawn on its own in colour and the body scan starts at the colon;
                        // untagged continuation lines keep i at 0 and are drawn wholly in black.
                        i = line = text.indexOf(":");
                    } else if (text.startsWith("\\` ")) {
                        g.setColor(64, 106, 192);
                        i = line = text.indexOf(":");
                    } else if (text.startsWith("\\> ")) {
                        g.setColor(255, 0, 0);
                        i = line = text.indexOf(":");
                    } else if (text.startsWith("\\< ")) {
                        g.setColor(255, 115, 0);
                        i = line = text.indexOf(":");
                    }
                    if (i > 0) {
                        // Skips the backslash and the marker character but keeps the space, e.g.
                        // "\` bob: hi" gives " bob", and the colon is then drawn as part of the
                        // black body.
                        String nickName = text.substring(2, i);
                        g.drawString(nickName, x, y, Graphics.TOP | Graphics.LEFT);
                        currentX += g.getFont().stringWidth(nickName);
                    }
                    g.setColor(0, 0, 0);
                    // Scans the body one character at a time, drawing the plain text since the
                    // last emoticon, then the emoticon's image, and resuming after it; line marks
                    // where pending plain text starts.
                    while (i < textLength) {
                    	 String emoticon;
                        if ((emoticon = emoticonAt(text, i)).length() > 0) {
                            String str1 = text.substring(line, i);
                            g.drawString(str1, currentX, y, Graphics.TOP | Graphics.LEFT);
                            currentX += g.getFont().stringWidth(str1);
                            g.drawImage(this.screen.getImage(emoticonIconId(emoticon)), currentX, y, Graphics.TOP | Graphics.LEFT);
                            // Icons are advanced as 12 pixels wide, the same width addWrapped
                            // assumes when fitting lines.
                            currentX += 12;
                            i += emoticon.length();
                            line = i;
                        } else {
                            ++i;
                        }
                    }
                    // Draws whatever plain text follows the last emoticon, or the whole body when
                    // there was none.
                    g.drawString(text.substring(line), currentX, y, Graphics.TOP | Graphics.LEFT);
                    if (this.alignment == ALIGN_TOP) {
                        y += this.lineHeight;
                        ++lineIndex;
                    } else {
                        y -= this.lineHeight;
                        --lineIndex;
                    }
                }
                // Up arrow when older lines lie before the window, or when a bottom-aligned walk
                // reached the first line but ended above the top edge, meaning the top line is cut
                // off.
                if (this.firstLine > 0 || this.firstLine == 0 && this.alignment != ALIGN_TOP && y < areaTop + padding) {
                    drawUpArrow(g, padding, areaTop + padding);
                }
                // Down arrow when newer lines lie after the window, or when a top-aligned walk at
                // the last line ended below the bottom edge.
                if (this.lastLine < this.lines.size() - 1 || this.lastLine == this.lines.size() - 1 && this.alignment != ALIGN_BOTTOM && y > areaTop + viewHeight + padding) {
                    drawDownArrow(g, padding, areaTop + padding);
                }
            }
        }
    }

    /**
     * These getters read through to the contact and return null, or -1 for numbers, when the view
     * has no contact.
     */
    public final String getDisplayName() {
        if (this.contact != null) return this.contact.displayName;
        return null;
    }

    public final int getPresence() {
        if (this.contact != null) return this.contact.presence;
        return -1;
    }

    public final int getId() {
        if (this.contact != null) return this.contact.id;
        return -1;
    }

    public final String getUser() {
        if (this.contact != null) return this.contact.mig33Username;
        return null;
    }

    public final String getMsnUsername() {
        if (this.contact != null) return this.contact.msnUsername;
        return null;
    }

    public final String getYahooId() {
        if (this.contact != null) return this.contact.yahooId;
        return null;
    }

    // Word-wraps a message into display lines, counting each emoticon as a 12 pixel icon.
    public final synchronized void addWrapped(int prefixType, String name, String message) {
        synchronized (this) {
            String text;
            // The message is trimmed first, so surrounding spaces neither add words nor count
            // toward width.
            int end = (text = message.trim()).length();
            // Every line is fitted to the view width less 17 pixels.
            int maxWidth = viewWidth - 17;
            int wordCount = 0;
            int searchIndex = 0;
            int index = 0;
            int wordTextWidth = 0;
            int wordIconWidth = 0;
            int lineIconWidth = 0;
            Font font = MigMessengerCanvas.measureGraphics.getFont();
            String[] prefixes = new String[]{"\\\n ", "\\` ", "\\> ", "\\< "};
            // prefixType must be 0 to 3; the chosen marker is what paint uses to colour the sender
            // name.
            String prefix = prefixes[prefixType];
            // Widths are measured as stringWidth(line) - prefixWidth + lineIconWidth. prefixWidth
            // starts with the marker and gains each emoticon's text width, while lineIconWidth
            // adds 12 per emoticon, so the estimate follows what paint draws.
            int prefixWidth = font.stringWidth(prefix);
            // The name is truncated so that it and its colon fit within maxWidth; this header
            // opens the first line.
            String currentLine = prefix + MigMessengerCanvas.truncateText(name, maxWidth - font.stringWidth(":"), MigMessengerCanvas.measureGraphics) + ":";
            int startIndex;
            // Words are counted as spaces plus one, so "a  b" gives three words, the middle one
            // empty. An empty trimmed message counts none, so nothing is added, not even the
            // header, though the window below is still reset.
            if (end > 0) do {
                ++wordCount;
            } while ((searchIndex = text.indexOf(" ", searchIndex) + 1) > 0);
            startIndex = 0;
            for (index = 0; index < wordCount; ++index) {
            		 String word1;
                // Each word but the last ends at the next space; the last runs to the end of the
                // text.
                if (index < wordCount - 1) {
                	word1 = text.substring(startIndex, text.indexOf(" ", startIndex));
                	startIndex = text.indexOf(" ", startIndex) + 1;
                } else {
                    word1 = text.substring(startIndex, end);
                }
                int colonIndex = word1.indexOf(":");
                int semicolonIndex = word1.indexOf(";");
                String lowerWord = word1.toLowerCase();
                // Walks the word's ':' and ';' positions, taking the earlier one each time; the
                // loop ends when both are absent (both -1). A match such as ":)" in "hi:)" adds 12
                // to the icon widths, subtracts the emoticon's text width, and resumes after it;
                // otherwise the search moves on one character.
                while ((colonIndex >= 0 || semicolonIndex >= 0) && colonIndex != semicolonIndex) {
                    boolean found = false;
                    int matchIndex = colonIndex < 0 || semicolonIndex >= 0 && semicolonIndex < colonIndex ? semicolonIndex : colonIndex;
                    int emoticonIndex = 0;
                    for (emoticonIndex = 0; emoticonIndex < EMOTICONS.length; ++emoticonIndex) {
                        if (lowerWord.startsWith(EMOTICONS[emoticonIndex], matchIndex)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        // Widths go both to the word counters, used if the word moves to a fresh
                        // line, and to the line counters, used if it joins the current one.
                        wordIconWidth += 12;
                        wordTextWidth += font.stringWidth(EMOTICONS[emoticonIndex]);
                        prefixWidth += font.stringWidth(EMOTICONS[emoticonIndex]);
                        lineIconWidth += 12;
                        colonIndex = word1.indexOf(":", matchIndex + EMOTICONS[emoticonIndex].length());
                        semicolonIndex = word1.indexOf(";", matchIndex + EMOTICONS[emoticonIndex].length());
                    } else {
                        if (matchIndex + 1 >= word1.length()) {
                            break;
                        }
                        ++matchIndex;
                        colonIndex = word1.indexOf(":", matchIndex);
                        semicolonIndex = word1.indexOf(";", matchIndex);
                    }
                }
                // First choice: append the word after a space if the adjusted width still fits.
                if (currentLine.length() > 0 && font.stringWidth(currentLine + " " + word1) - prefixWidth + lineIconWidth <= maxWidth) {
                    currentLine = currentLine + " " + word1;
                } else if (currentLine.length() == 0 && font.stringWidth(word1) - prefixWidth + lineIconWidth <= maxWidth) {
                    currentLine = currentLine + word1;
                } else if (font.stringWidth(word1) - wordTextWidth + wordIconWidth > maxWidth) {
                    do {
                        int j = 0;
                        // Grows j while word1.substring(0, j + 1) still fits after the current
                        // text, consuming an emoticon whole and charging 12 pixels for it.
                        while (word1.length() >= j + 1) {
                            String emoticon;
                            if ((emoticon = emoticonAt(word1, j)).length() == 0) {
                                if (currentLine.length() > 0 && font.stringWidth(currentLine + " " + word1.substring(0, j + 1)) - prefixWidth + lineIconWidth <= maxWidth) {
                                    ++j;
                                } else if (currentLine.length() == 0 && font.stringWidth(word1.substring(0, j + 1)) - prefixWidth + lineIconWidth <= maxWidth) {
                                    ++j;
                                } else break;
                            } else if (currentLine.length() > 0 && font.stringWidth(currentLine + " " + word1.substring(0, j + 1)) - prefixWidth + lineIconWidth + 12 <= maxWidth) {
                                lineIconWidth += 12;
                                prefixWidth += font.stringWidth(emoticon);
                                j += emoticon.length();
                            } else {
                                // With an empty line an emoticon is taken if it fits alone; with
                                // text already on the line the piece stops here.
                                if (currentLine.length() != 0 || font.stringWidth(word1.substring(0, j + 1)) - prefixWidth + lineIconWidth + 12 > maxWidth) break;
                                lineIconWidth += 12;
                                prefixWidth += font.stringWidth(emoticon);
                                j += emoticon.length();
                            }
                        }
                        // If not even one character fits after the current text, j stays 0, so the
                        // current text is emitted ending in a space and the word continues on
                        // fresh lines.
                        if (currentLine.length() > 0) {
                            this.lines.addElement(currentLine + " " + word1.substring(0, j));
                        } else {
                            this.lines.addElement(word1.substring(0, j));
                        }
                        // Each emitted piece starts a fresh line, so every width counter is
                        // cleared before the rest of the word is measured again.
                        wordTextWidth = prefixWidth = wordIconWidth = lineIconWidth = 0;
                        currentLine = "";
                        word1 = word1.substring(j, word1.length());
                    } while (font.stringWidth(word1) - wordTextWidth + wordIconWidth > maxWidth);
                    // The final piece of a split word becomes the start of the next line.
                    currentLine = word1;
                } else {
                    // Otherwise the current line is flushed and the word starts a new line,
                    // carrying its own emoticon adjustments into the line counters.
                    this.lines.addElement(currentLine);
                    prefixWidth = wordTextWidth;
                    lineIconWidth = wordIconWidth;
                    currentLine = word1;
                }
                // After the last word the pending line is always emitted.
                if (index + 1 == wordCount) {
                    this.lines.addElement(currentLine);
                    prefixWidth = lineIconWidth = 0;
                }
                wordIconWidth = wordTextWidth = 0;
            }
            while (this.lines.size() > 100) this.lines.removeElementAt(0);
            // The window is reset to end at the newest line. For example viewHeight 120 and
            // lineHeight 15 give firstLine = lastLine - 8, so with 20 lines the window is 11..19,
            // bottom-aligned. With 5 lines firstLine would be -4, so it is clamped to 0 and
            // top-aligned.
            this.lastLine = this.lines.size() - 1;
            this.firstLine = this.lastLine - viewHeight / this.lineHeight;
            if (this.firstLine < 0) {
                this.firstLine = 0;
                this.alignment = ALIGN_TOP;
            } else {
                this.alignment = ALIGN_BOTTOM;
            }
        }
    }

    private static void drawUpArrow(Graphics graphics, int x, int y) {
        // Draws four rows in the top right corner, each one pixel lower, starting one pixel
        // further left and two pixels wider, forming an upward triangle.
        int startX = x + viewWidth - 6;
        int startY = y + 2;
        graphics.setColor(0, 0, 0);
        for (int i = 0; i < 4; ++i) {
            graphics.drawLine(startX, startY, startX + 1 + 2 * i, startY);
            --startX;
            ++startY;
        }
    }

    private static void drawDownArrow(Graphics graphics, int x, int y) {
        // Draws four rows near the bottom right of the view, widest first, each lower row starting
        // one pixel further right and two pixels narrower, forming a downward triangle.
        int startX = x + viewWidth - 10;
        int startY = y + viewHeight - 6;
        graphics.setColor(0, 0, 0);
        for (int i = 3; i >= 0; --i) {
            graphics.drawLine(startX, startY, startX + 1 + 2 * i, startY);
            ++startX;
            ++startY;
        }
    }

    public final boolean scrollUp() {
		synchronized (this) {
			if (lines.size() > 0) {
				// The window moves only when already top-aligned; from bottom alignment the first
				// press just switches the anchor to the top. It returns false only when there are
				// no lines.
				if (firstLine > 0 && alignment == ALIGN_TOP) {
					--firstLine;
					--lastLine;
				}

				alignment = ALIGN_TOP;
				return true;
			} else {
				return false;
			}
		}
	}

    public final boolean scrollDown() {
        synchronized (this) {
            if (lines.size() > 0) {
                // The window advances only when bottom-aligned and not yet at the newest line.
                if (lastLine < lines.size() - 1 && alignment == ALIGN_BOTTOM) {
                    ++firstLine;
                    ++lastLine;
                }
                // Sums the window's line heights and switches to bottom alignment once they fill
                // the view. For example 9 lines of 15 pixels give 135, which is at least 120, so
                // the bottom anchors; a shorter window stays top-aligned.
                int totalHeight = 0;
                int index = firstLine;
                do {
                    totalHeight += lineHeight;
                } while (++index <= lastLine);
                if (totalHeight >= viewHeight) {
                    alignment = ALIGN_BOTTOM;
                }
                return true;
            }
            return false;
        }
    }

    private static String emoticonAt(String text, int startIndex) {
        // Lowercases the whole text on every call and returns the first table entry starting at
        // startIndex, or an empty string when none does.
        text = text.toLowerCase();
        for (int i = 0; i < EMOTICONS.length; i++) {
            if (text.startsWith(EMOTICONS[i], startIndex)) return EMOTICONS[i];
        }
        return "";
    }

    private static int emoticonIconId(String emoticon) {
        // Both spellings of a face map to one image id passed to screen.getImage; a string not
        // listed here yields 0.
        for (int j = 0; j < EMOTICONS.length; ++j) {
            if (emoticon.compareTo(":)") == 0 || emoticon.compareTo(":-)") == 0) {
                return 44;
            } else if (emoticon.compareTo(":|") == 0 || emoticon.compareTo(":-|") == 0) {
                return 45;
            } else if (emoticon.compareTo(":(") == 0 || emoticon.compareTo(":-(") == 0) {
                return 46;
            } else if (emoticon.compareTo(":d") == 0 || emoticon.compareTo(":-d") == 0) {
                return 47;
            } else if (emoticon.compareTo(";)") == 0 || emoticon.compareTo(";-)") == 0) {
                return 48;
            } else if (emoticon.compareTo(":-p") == 0 || emoticon.compareTo(":p") == 0) {
                return 49;
            } else if (emoticon.compareTo(":s") == 0 || emoticon.compareTo(":-s") == 0) {
                return 50;
            } else if (emoticon.compareTo(":o") == 0 || emoticon.compareTo(":-o") == 0) {
                return 51;
            } else if (emoticon.compareTo(":*") == 0 || emoticon.compareTo(":-*") == 0) {
                return 52;
            } else if (emoticon.compareTo(":x") == 0) {
                return 43;
            } else if (emoticon.compareTo("@;-") == 0) {
                return 42;
            } else {
                continue;
            }
        }
        return 0;
    }
}
