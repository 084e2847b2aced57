/*
 * Keeps an ordered list of widgets, paints those marked collidable, and tracks the selection
 * through each widget's selected field. A key goes first to widgets marked frozen and then to the
 * selected widget; a key that none of them takes moves the selection. The outcome is packed into
 * cursor: the acting widget's index in the high half and its zOrder in the low half.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemList {
    public Vector items; // widgets in this list
    public int cursor; // list index << 16 | result code of the last acting widget
    public int flags; // bit flags passed to drawArrows

    public ItemList() {
        this.items = new Vector(5);
    }

    public final boolean isEmpty() {
        return this.items.size() == 0;
    }

    public final Widget itemAt(final int n) {
        return (Widget) this.items.elementAt(n);
    }

    public final Widget addItem(final Widget obj) {
        this.items.addElement(obj);
        return obj;
    }

    public final void clear() {
        final Widget selectedItem = this.selectedItem();
        if (selectedItem != null) {
            selectedItem.selected = false;
        }
        this.items.removeAllElements();
        this.cursor = 0;
        // Setting 31 turns on the five low flag bits.
        this.flags = 31;
    }

    public final void drawItems(final Graphics graphics, final UiDrawer drawer) {
        int flags = this.flags;
        // Bit 0x8 follows refreshFlags, so the arrows reflect whether any frozen or selected
        // widget reports itself visible.
        if (this.refreshFlags()) {
            flags |= 0x8;
        } else {
            flags &= ~0x8;
        }
        drawer.drawArrows(graphics, flags);
        // Widgets paint in list order, so later ones draw over earlier ones.
        for (int i = 0; i < this.items.size(); ++i) {
            if (this.itemAt(i).collidable) {
                this.itemAt(i).paint(graphics, drawer);
            }
        }
    }

    public final void drawVisible(final Graphics graphics, final UiDrawer drawer) {
        int n = 0;
        for (int i = 0; i < this.items.size(); ++i) {
            if (this.itemAt(i).collidable) {
                this.itemAt(i).paint(graphics, drawer);
            }
        }
    }

    public final Widget selectedItem() {
        for (int i = 0; i < this.items.size(); ++i) {
            if (this.itemAt(i).selected) {
                return this.itemAt(i);
            }
        }
        return null;
    }

    public final void updateAll() {
        for (int i = 0; i < this.items.size(); ++i) {
            this.itemAt(i).markDirty();
        }
    }

    public final void selectItem(final int n) {
        final Widget selectedItem = this.selectedItem();
        if (selectedItem != null) {
            selectedItem.selected = false;
            selectedItem.markDirty();
        }
        final Widget widget = (Widget) this.items.elementAt(n);
        widget.selected = true;
        widget.markDirty();
    }

    // moves the selection to the next (b) or previous selectable visible widget
    public final void selectNext(final boolean b) {
        final int size = this.items.size();
        int n;
        // n ends at the selected index, or at size when nothing is selected.
        for (n = 0; n < this.items.size() && !this.itemAt(n).selected; ++n) {
        }
        int n2;
        // With no selection the scan starts at offset 0, so index 0 is tried first in both
        // directions. Otherwise offset 1 skips the current widget, which is never reselected.
        if (n == size) {
            n2 = 0;
        } else {
            n2 = 1;
        }
        for (int i = n2; i < size; ++i) {
            int n3;
            if (b) {
                n3 = (i + n) % size;
            } else {
                // The backward step wraps: with size 5 and index 1 selected, it tries 0, then 4, 3
                // and 2.
                n3 = (n - i + size) % size;
            }
            final Widget widget2 = (Widget) this.items.elementAt(n3);
            // Only widgets that are both movable and collidable can take the selection; if none
            // qualify, it stays where it was.
            if (widget2.movable && widget2.collidable) {
                this.selectItem(n3);
                return;
            }
        }
    }

    public final boolean refreshFlags() {
        boolean b = false;
        for (int i = 0; i < this.items.size(); ++i) {
            final Widget widget2;
            if ((widget2 = this.itemAt(i)).frozen) {
                b |= widget2.isVisible();
            }
        }
        if (this.selectedItem() != null) {
            b |= this.selectedItem().isVisible();
        }
        return b;
    }

    public final boolean handleKey(final int key) {
        int n = 0;
        Widget selectedItem = null;
        // Every widget's zOrder is reset to 0, and every frozen widget is offered the key. The
        // last one that accepts becomes the handler, leaving its result code in zOrder.
        for (int i = 0; i < this.items.size(); ++i) {
            final Widget widget;
            (widget = this.itemAt(i)).zOrder = 0;
            if (widget.frozen && widget.canRespond(key)) {
                n = 1;
                selectedItem = widget;
            }
        }
        if (n == 0 && (selectedItem = this.selectedItem()) != null
                && (n = (selectedItem.canRespond(key) ? 1 : 0)) == 0) {
            // Keys 1 and 2 move the selection back and keys 5 and 6 move it forward, but only when
            // neither a frozen nor the selected widget took the key.
            switch (key) {
                case 1:
                case 2: {
                    this.selectNext(false);
                    break;
                }
                case 5:
                case 6: {
                    this.selectNext(true);
                    break;
                }
            }
        }
        if (selectedItem != null) {
            // A handler at index 2 with zOrder 1, for example, gives 0x20001.
            this.cursor = (this.items.indexOf(selectedItem) << 16 | selectedItem.zOrder);
        }
        return n != 0;
    }

    public final void applyAction(final int key) {
        for (int i = 0; i < this.items.size(); ++i) {
            final Widget widget;
            if ((widget = this.itemAt(i)).frozen) {
                widget.onPress(key);
            }
        }
        final Widget selectedItem;
        if ((selectedItem = this.selectedItem()) != null) {
            selectedItem.onPress(key);
            // Unlike handleKey, a press updates cursor only when the selected widget's zOrder is
            // 6.
            if (selectedItem.zOrder == 6) {
                this.cursor = (this.items.indexOf(selectedItem) << 16 | selectedItem.zOrder);
            }
        }
    }

    public final void tickItems(final int key) {
        for (int i = 0; i < this.items.size(); ++i) {
            final Widget widget;
            if ((widget = this.itemAt(i)).frozen) {
                // Releases go to frozen widgets first, then to the selected one.
                widget.onRelease(key);
            }
        }
        final Widget selectedItem;
        if ((selectedItem = this.selectedItem()) != null) {
            selectedItem.onRelease(key);
        }
    }
}
