/*
 * Shows 24 packed item values from an Inventory as a 6-by-4 grid, with a title bar, a coin count
 * and a footer that shows the selected item's description after a delay. setBounds loads three
 * frame images and draws everything once. After that, draw repaints only the previous and current
 * selected cells and the footer. onKey only moves selectedIndex or changes ui.subState, and draw
 * wraps the index back into range.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemGridPanel extends Sprite2 {

    public Inventory slots;
    public int lastIndex = 0;
    public GameplayScreen screen;
    public int selectedIndex = 0;
    public String title;
    public int[] itemIds;
    public String descriptionAux = null;
    public String descriptionMain = null;
    public String header;
    
    public ItemGridPanel(GameplayScreen ctx, String title, Inventory slots) {
      super(ctx.midlet);
      this.screen = ctx;
      this.slots = slots;
      this.itemIds = slots.slots;
      // Text before a '|' becomes the header and the rest becomes the title. With no '|', header
      // stays null and drawHeader skips it.
      int p = title.indexOf('|');
      if (p > -1) {
        header = title.substring(0, p).trim();
        title = title.substring(p+1).trim();
      } else {
        title = title.trim();
      }
      this.title = (title);
    }

    public final void setBounds(Graphics gc, int x, int y, int width, int height) {
      super.x = x;
      super.y = y;
      super.width = width;
      super.height = height;
      frames = new Image[3];
      context.resources.openArchive("imgUI");
      for (int i=0;i<frames.length;i++) {
        // Frames 0 to 2 come from archive images 3 to 5. Frame 0 draws the header, frame 1 the
        // footer and frame 2 each cell border.
        frames[i] = context.resources.loadImage(i+3);
      }
      context.resources.close();
      
      
      drawAll(gc);
      this.setRate(10);
    }

    public final void drawAll(Graphics gc) {
      gc.setColor(0);
      gc.fillRect(super.x - 7 - 1, super.y - 1, 130, 129);
      drawHeader(gc);
      descriptionMain = null;
      descriptionAux = null;
      
      for (int i=0;i<24;i++) {
        drawCell(gc, i);
      }

      drawFooter(gc);
    }
    
    public final void drawHeader(Graphics gc) {
      gc.drawImage(frames[0], super.x - 7, super.y + 9, Graphics.TOP| Graphics.LEFT);
      gc.drawImage(frames[0], super.x - 7, super.y, Graphics.TOP| Graphics.LEFT);
      world.setColors(0xFFFFFF, ~0);
      
      if (header != null) {
        world.drawText(gc, header, super.x + 4, super.y + 15, Graphics.TOP| Graphics.LEFT);
      }
      world.drawText(gc, title, super.x - 7 + 4, super.y + 4, Graphics.TOP| Graphics.LEFT);

      
      world.setColors(0xFFFFFF, ~0);
      world.drawText(gc, screen.coins + " G", super.x + super.width + 7 - 4, super.y + 14, Graphics.TOP| Graphics.RIGHT);
  }
        
  public final void drawFooter(Graphics gc) {
      // fill description text
      gc.setColor(0);
      gc.fillRect(super.x - 7 - 1, super.y + 24 + 80, 130, 24);
      gc.drawImage(frames[1], super.x - 7, super.y + 24 + 80, Graphics.TOP| Graphics.LEFT);
      gc.drawImage(frames[1], super.x - 7, super.y + 24 + 80 + 8, Graphics.TOP| Graphics.LEFT);
      
      gc.setColor(0);
      gc.fillRect(super.x - 7 + 4, super.y + 24 + 80 + 1, 122, 20);
      
      if (descriptionMain != null) {
        world.setColors(0xFFFFFF, ~0);
        world.drawText(gc, descriptionMain, super.x - 7 + 4, super.y + 24 + 80 + 2, Graphics.TOP| Graphics.LEFT);
        if (descriptionAux != null) {
          world.drawText(gc, descriptionAux, super.x - 7 + (super.width/2), super.y + 24 + 80 + 2 + 10, Graphics.TOP| Graphics.HCENTER);
        }
      }
    }
    
    public final int selectedItem() {
      return itemIds[ selectedIndex];
    }
    
    public final boolean draw(Graphics gc) {
      // Adding 24 before the modulo wraps any index from -24 upward. Moving left from 0 gives 23,
      // and moving down from row 3 returns to row 0.
      selectedIndex = (selectedIndex + 24) % 24;
      boolean inputFromPlayer = (selectedIndex != lastIndex);
      if (inputFromPlayer) {
        // Redrawing the previous cell without the outline erases its highlight, and setRate
        // restarts the delay before a description appears.
        this.drawCell(gc, lastIndex);
        lastIndex = selectedIndex;
        this.setRate(10);
        descriptionMain = null;
        descriptionAux = null;
        drawFooter(gc);
      }
      
      int count = this.progress();
      count = count / 10;
      
      // The description loads once progress()/10 passes 20 and stays cached in descriptionMain
      // until the selection changes. Values of 0 or below get none. The line read right after
      // statScaled becomes the text, and the price line is shown only for a positive price.
      if (count > 20 && descriptionMain == null && itemIds[selectedIndex] > 0) {
        int price = Inventory.statScaled(itemIds[selectedIndex]);
        descriptionMain = Inventory.stats.readLine();
        if (price > 0) {
          descriptionAux = "(" + price + "G)";
        }
        drawFooter(gc);
      }
      
      drawCell(gc, selectedIndex);
      // The outline colour cycles as count%100 sweeps the blend weight from 0 to 99.
      gc.setColor( world.blendColor(count % 100, 0xFFD900, 0));
      gc.drawRect(super.x + (selectedIndex % 6 * 19), super.y + 24 + (selectedIndex / 6 * 20), 19, 19);
      
        return false;
    }
        
    public final void drawRow(Graphics gc, int i) {
      int itemIndex;
      // Acts only for ids whose low 12 bits are under 200. It draws cells in order until the first
      // one at 200 or more, then draws only cells whose low 12 bits match i's.
      boolean rowFree = (i & 0XFFF) < 200;
            
      boolean drawAll = rowFree;
      
      if (drawAll) {
        for ( int ii=0;ii<itemIds.length;ii++) {
          if ( (itemIds[ii] & 0XFFF) >= 200) {
            for ( itemIndex=0;itemIndex<itemIds.length;itemIndex++) {
              if ( (i & 0XFFF) == (itemIds[itemIndex] & 0XFFF) ) {
                this.drawCell(gc, itemIndex);
              }
            }
            break;
          } else {
            this.drawCell(gc, ii);
          }
        }
        return;
      }
    }

    public final void drawCell(Graphics gc, int index) {
      int item = itemIds[index];
      int styleIndex;
      // Cells are 19 wide and 20 tall below a 24-pixel header. Index 7 lands at column 1, row 1,
      // which is (x+19, y+44).
      int x = index % 6 * 19;
      int y = index / 6 * 20 + 24;
      x += super.x;
      y += super.y;
      // border
      gc.drawImage(frames[2], x, y, Graphics.TOP| Graphics.LEFT);
      if (item == 0) {
        return;
      }
      
            // Packed layout: bits 0-11 hold an id whose hundreds digit picks the style, 12-19 the
            // quality, 20-27 a frame index or count, and 28-31 a flag nibble. For
            // (5<<20)|(2<<12)|305 this gives style 3, quality 2 and count 5.
            styleIndex = (item & 0XFFF) / 100;
            int frameIndex = (item >> 20) & 0XFF;
            int quality = (item >> 12) & 0xFF;
            int lastItem = (item >> 28) & 0xF;
            if (styleIndex == 2) {
              
              // Style 2 with quality under 3 gets a backdrop: an animated gradient when the frame
              // index is 99, otherwise a solid fill.
              if (quality < 3) {
                if (frameIndex == 99) {
                    world.drawAnimatedGradient(gc, x + 2, y + 2, 16, 15, 0xFFD900, 0);
                } else {
                  gc.setColor(0x867200);
                  gc.fillRect(x+2, y+2, 16, 16);
                }
              }
            }
            world.drawKeyedImage(gc, 7+styleIndex, quality, x + 2, y + 2, Graphics.TOP| Graphics.LEFT);

            if (styleIndex < 2 && frameIndex == 0) {
                gc.setColor(0Xff0000);
                gc.drawRect(x + 2, y + 2, 15, 15);
            }
            if (lastItem> 0) {
                gc.setColor(styleIndex > 1 ? 0X00ff00 : 0X0080ff);
                gc.drawRect(x + 1, y + 1, 17, 17);
            }
            
            if (styleIndex > 2) {
                // For style 3 and above the frame index is a stack count, and only counts above 1
                // are printed.
                int count = (frameIndex);
                if (count > 1) {
                  gc.setColor(0);
                  gc.fillRect(x + 10, y + 11, 8, 7);
                  screen.drawNumber(gc, x + 11, y + 12, count);
                }                
            }
    }

    public final void onKey(UiState ui, int key) {
      // Input is handled only while subState is 1. Keys 8 and 11 set subState 2, and keys 10 and
      // 12 set 999.
      if (ui.subState == 1) {

        if (TOB3.cheatEnabled) {
          switch (key) {
            case 48: screen.coins += 100;
            GameplayScreen.needsRedraw = true;
            break;
          }
        }
        switch (key) {
          // Moves are not range-checked here; draw wraps the result. Keys 2 and 5 step across row
          // ends into the neighbouring row.
          case 1: selectedIndex -= 6;
            break;
          case 5: selectedIndex ++;
            break;
          case 2: selectedIndex --;
            break;
          case 6: selectedIndex += 6;
            break;

            case 8:
            case 11: ui.subState = 2;
            break;
            case 10:
            case 12: ui.subState = 999;
            break;
            
        }
      }
    }
    
}
