/*
 * Holds one list row: its text, plus either its own image or a frame index into the list's icon
 * strip, where -1 means no frame is drawn.
 */
import javax.microedition.lcdui.Image;

public final class ScrollableListItem {
    public Image image;
    public int frameIndex;
    public String text;

    public ScrollableListItem(final ScrollableList list, final Image image, final String text) {
        this.image = image;
        this.text = text;
        this.frameIndex = -1;
    }

    public ScrollableListItem(final ScrollableList list, final int frameIndex, final String text) {
        this.image = null;
        this.frameIndex = frameIndex;
        this.text = text;
    }
}
