/*
 * Numeric entry widget. canRespond edits value from key codes and keeps it within maxDigits
 * digits, and the step keys also hold it between 0 and initialValue. paint shows the value
 * right-aligned inside the widget's box. A nonzero starting value is marked fresh, shown with
 * swapped colours, and replaced by the first digit typed.
 */
import javax.microedition.lcdui.Graphics;

public final class NumberField extends Widget {

    public int value;
    public int maxDigits; // max digit count
    public boolean fresh; // "fresh entry" flag
    public int initialValue; // initial value (upper bound)
    public int textColor; // swapped with the background while fresh
    public int backgroundColor; // text background colour

    public NumberField(final int value, final int maxDigits, final int textColor, final int backgroundColor) {
        this.fresh = (value != 0);
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.value = value;
        this.initialValue = this.value;
        this.maxDigits = maxDigits;
    }

    /**
     * Always returns true, so an ItemList never moves the selection on a key that reaches this
     * field.
     */
    @Override
    public final boolean canRespond(final int n) {
        switch (n) {
            case 10:
            case 12: {
                // On a zero value the delete keys set zOrder 32768 as the result code instead of
                // editing.
                if (this.value == 0) {
                    this.zOrder = 32768;
                    return true;
                }
                // Drops the last digit, so 345 becomes 34.
                this.value /= 10;
                break;
            }
            case 1:
            case 5: {
                ++this.value;
                this.trimDigits();
                // The step keys cap at the starting value, while typed digits are limited only by
                // maxDigits.
                if (this.value > this.initialValue) {
                    this.value = this.initialValue;
                    break;
                }
                break;
            }
            case 2:
            case 6: {
                --this.value;
                this.trimDigits();
                if (this.value < 1) {
                    this.value = 0;
                    break;
                }
                break;
            }
            case 8:
            case 11: {
                // Keys 8 and 11 only set zOrder 1 as the result code.
                this.zOrder = 1;
                break;
            }
            default: {
                // Codes 48..57 are the characters '0' to '9'.
                if (n < 48 || n > 57) {
                    break;
                }
                // The first typed digit replaces a prefilled value; the step and delete keys leave
                // fresh set.
                if (this.fresh) {
                    this.value = 0;
                    this.fresh = false;
                }
                this.value = this.value * 10 + (n - 48);
                this.trimDigits();
                break;
            }
        }
        return true;
    }

    // drops the leading digit when the value has more than maxDigits digits
    public final void trimDigits() {
        // n counts digits and n3 reaches 10 to the power n-1. With maxDigits 2, the value 345
        // gives n 3 and n3 100, so it is trimmed to 45.
        int n = 1;
        int n3 = 1;
        for (int n4 = this.value; n4 > 9; n4 /= 10) {
            ++n;
            n3 *= 10;
        }
        if (n > this.maxDigits) {
            this.value %= n3;
        }
    }

    @Override
    public final void paint(final Graphics graphics, final UiDrawer drawer) {
        graphics.setClip(this.posX, this.posY, this.width, this.height);
        graphics.setColor(2115488);
        graphics.fillRect(this.posX, this.posY, this.width, this.height);
        if (this.fresh) {
            drawer.setColors(this.backgroundColor, this.textColor);
        } else {
            drawer.setColors(this.textColor, this.backgroundColor);
        }
        // The text is right-aligned two pixels in from the right edge and two pixels down from the
        // top.
        drawer.drawText(graphics, Integer.toString(this.value), this.posX + this.width - 2, this.posY + 2, Graphics.TOP | Graphics.RIGHT);
        if (this.selected) {
            graphics.setColor(14286592);
            graphics.drawRect(this.posX, this.posY, this.width - 1, this.height - 1);
        }
    }
}
