/*
 * Builds and draws a 256 by 256 grid of tile numbers from the maze in MazeGenerator. run generates
 * the maze, resets the grid, turns each maze column into a diagonal of wall tiles and then places
 * special objects. loadTileSet is polled until it returns true, loading 55 images one per call.
 * drawTileRows paints the base layer; drawTileRange, or drawTileRangeWithMarks when hintsOn is
 * set, paints negative wall columns and tiles 36 to 45 from three rows up.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap implements Runnable {

	public TOB3 game;
	public UiDrawer renderer;

	public MazeGenerator mapData;

	/**
	 * 99 means nothing is loaded and -1 means a set is loading; any other value is the loaded
	 * set's number.
	 */
	public int loadedSet=99;
	public Image[] tileImages=new Image[55];
	public Image imgUi=null, imgBlank=null;
	/**
	 * Holds 256 rows of 256 cells, indexed as column + (row << 8); zero is empty, and a negative
	 * value is part of a flipped three-tile column.
	 */
	public byte[] tileGrid=null;

	public TileMap(TOB3 source, MazeGenerator generator) {
		renderer = (game = source).renderer;
		mapData = generator;
	}

	public final void clearTileImages() {
		for (int i=0; i<tileImages.length; tileImages[i++]=null);
		loadedSet = 99;
		System.gc();
	}

	public final boolean loadTileSet(int set) {
		if (set > 1) set = 1;
		// Starting a new set: the UI images are loaded once, then the set's archive is opened and
		// loading restarts at image 0.
		if (loadedSet >= 0) {
			if (set == loadedSet) return true;
			if (imgUi == null) {
				game.resources.openArchive("imgUI");
				imgUi = game.resources.loadImage(6);
				imgBlank = game.resources.loadImage(7);
			}
			loadedSet = -1;
			game.resources.openArchive("imgTile"+set);
			imageIndex = 0;
		}
		tileImages[imageIndex] = game.resources.loadImage(imageIndex++); // one image per call
		// Each call returns false until the 55th image arrives, so callers have to keep polling.
		if (imageIndex == 55) loadedSet = set;
		if (loadedSet == set) return true;
		return false;
	}

	public byte[] tileRules = { 0, 1, 0, 2, 0, 1, 4, 0, 0, 0, 1, 0, 0, 2, 3, 0 };
	public final void run() {
		counter = 2;
		mapData.generate();
		game.game.removeStairs();
		if (tileGrid == null) tileGrid = new byte[1<<16];
		// Copying row 0 over every row resets the whole grid to the contents of the first row.
		for (int i=0; i<256; System.arraycopy(tileGrid, 0, tileGrid, (i++)<<8, 256)); // copy the first row over every row
		while (counter < 120) generateRow(counter++);
		placeSpecials();
	}

	public final boolean isBlocked(int x, int y) {
		// Each maze cell covers 2 by 2 of these coordinates, with 64 entries per x step; a value
		// of 3 counts as blocked. For example, (5, 9) reads index 4 + 2*64 = 132.
		if (MazeGenerator.grid[(y>>1) + ((x>>1)<<6)]==3) return true;
		return false;
	}

	public int imageIndex;
	public int counter;
	public final void generateRow(int center) {
		// Each step adds 257 (one row down, one column right), so point (center, j) lands at
		// column 119-center+j, row center+j-2. For center 2 and j 2, that is index 631.
		int j, i=2-center+119+((2+center-2)<<8);
		for (j=2; j<120; i++, j++, i+=256) {
			// A blocked neighbour gives a plain tile; an open neighbour gives a three-tall column,
			// which is flipped when the cell above already holds 36 or more.
			if (isBlocked(center, j)) {
				if (isBlocked(center, j-1)) setTile(i, (byte)1);
				else setTileVariant(i, (byte)21, tileGrid[i-256]>=36);
				if (isBlocked(center-1, j)) setTile(i+1, (byte)1);
				else setTileVariant(i+1, (byte)6, tileGrid[i-255]>=36);
			} else {
				// An open point beside a blocked one gets an edge tile based at 36 ('$') or 41
				// (')'), and the cell below it is cleared.
				if (isBlocked(center, j-1)) {
					setTile(i, (byte)'$');
					tileGrid[i+256] = 0;
				}
				if (isBlocked(center-1, j)) {
					setTile(i+1, (byte)')');
					tileGrid[i+257] = 0;
				}
			}
		}
	}

	public final void placeSpecials() {
		for (int i=0; i<3; i++) {
			// Each positive entry packs x in its low byte and y above it.
			if (mapData.spawns[i] > 0) placeObject(mapData.spawns[i]&0xff, mapData.spawns[i]>>8, 46+(i*3));
		}
	}

	public final void placeObject(int startX, int startY, int startTile) {
		int j, x=startX-startY+(startTile==46?119:120), y=startX+startY-1;
		for (j=0; j<3; tileGrid[x + ((y++)<<8)] = (byte)(startTile+j), j++);
	}

	// three tiles stacked downwards, stored negated when flipped
	public final void setTileVariant(int i, byte k, boolean flip) {
		// Both bases used here are multiples of 3 and the random step is 3, so the top tile is a
		// multiple of 3. For example, base 21 flipped gives -21, -22, -23, which the draw methods
		// tell apart by w % 3 values of 0, -1 and -2.
		byte offset = (byte)(k+game.randomInt(5)*3);
		if (flip) {
			byte neg = (byte)-offset;
			for (int n=0; n<3; n++, i+=256) tileGrid[i] = neg--;
			return;
		}
		for (int n=0; n<3; n++, i+=256) tileGrid[i] = offset++;
	}

	public final void setTile(int i, byte base) {
		if (base==1) {
			if (tileGrid[i]!=0) return;
			base = (byte)(base+tileRules[game.randomInt(15)]);
		} else base = (byte)(base+game.randomInt(5));
		tileGrid[i] = base;
	}

	public final void drawTileRows(Graphics g, int Xpixeloffset, int Ypixeloffset, int XtileCount, int YtileCount) {
		// Tiles are 32 by 16 pixels: Xpixeloffset 70 starts at tile column 2, drawn 6 pixels to
		// the left.
		int i, j, x=Xpixeloffset>>5, y=Ypixeloffset>>4, nudgeX, nudgeY=-(Ypixeloffset&0x0F), last;
		for (j=0; j<YtileCount; j++, nudgeY+=16) {
			nudgeX = -(Xpixeloffset&0x1F);
			i = x+((y+j)<<8); // first tile index of this row
			for (int r=0, w=0; r<XtileCount; r++, nudgeX+=32, i++) {
				if (((w=tileGrid[i]) < 36) || (w>=46)) {
					if (w>0) g.drawImage(tileImages[w], nudgeX, nudgeY, Graphics.TOP | Graphics.LEFT);
					if (game.hintsOn) {
						if (w==0) {
							g.setColor(0);
							g.fillRect(nudgeX, nudgeY, 32, 16);
						}
						if (w<0) g.drawImage(tileImages[-w], nudgeX, nudgeY, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					// Tiles 36 to 45 get a backdrop from the cell above: the image after it when
					// that cell holds a multiple of 3 from 6 up, otherwise image 1.
					last = tileGrid[i-256];
					if (last >= 6 && last % 3 == 0) g.drawImage(tileImages[tileGrid[i-256]+1], nudgeX, nudgeY, Graphics.TOP | Graphics.LEFT);
					else g.drawImage(tileImages[1], nudgeX, nudgeY, Graphics.TOP | Graphics.LEFT);
					if (game.hintsOn) g.drawImage(tileImages[w], nudgeX, nudgeY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public final void drawTileRange(Graphics g, int Xpixeloffset, int Ypixeloffset, int XtileCount, int yMin, int yMax) {
		if (game.hintsOn) {
			drawTileRangeWithMarks(g, Xpixeloffset, Ypixeloffset, XtileCount, yMin, yMax);
			return;
		}
		int i, j, x=Xpixeloffset>>5, y=Ypixeloffset>>4, nudgeY=-(Ypixeloffset&0x0F)+(yMin<<4), nudgeX;
		for (j=yMin; j<=yMax; j++, nudgeY+=16) {
			nudgeX = -(Xpixeloffset&0x1F);
			for (int r=0, w=0; r<XtileCount; r++, nudgeX+=32) {
				i = x+r+((y+j)<<8);
				// A flipped column is drawn whole when the row of its bottom piece is reached: the
				// bottom piece here, the middle one row up and the top two rows up.
				if ((w=tileGrid[i]) < 0) if (w%3==-2)
					g.drawImage(tileImages[-w], nudgeX, nudgeY, Graphics.TOP | Graphics.LEFT);
				if ((w=tileGrid[i-256]) < 0) if (w%3==-1)
					g.drawImage(tileImages[-w], nudgeX, nudgeY-16, Graphics.TOP | Graphics.LEFT);
				if ((w=tileGrid[i-512]) < 0) if (w%3==0)
					g.drawImage(tileImages[-w], nudgeX, nudgeY-32, Graphics.TOP | Graphics.LEFT);
				if ((w=tileGrid[i-768]) >= 36) if (w < 46)
					g.drawImage(tileImages[w], nudgeX, nudgeY-48, Graphics.TOP | Graphics.LEFT);
				// w now holds the cell three rows up, so an empty cell there is filled black.
				if (w==0) {
					g.setColor(0);
					g.fillRect(nudgeX, nudgeY-48, 32, 16);
				}
			}
		}
	}

	public final void drawTileRangeWithMarks(Graphics g, int Xpixeloffset, int Ypixeloffset, int XtileCount, int yMin, int yMax) {
		int i, j, x=Xpixeloffset>>5, y=Ypixeloffset>>4, nudgeY=-(Ypixeloffset&0x0F)+(yMin<<4), nudgeX, w;
		for (j=yMin; j<=yMax; j++, nudgeY+=16) {
			nudgeX = -(Xpixeloffset&0x1F);
			for (int r=0; r<XtileCount; r++, nudgeX+=32) {
				i=x+r+((y+j)<<8);
				if ((w=tileGrid[i]) < 0) if (w%3==-2)
					g.drawImage(tileImages[-w], nudgeX, nudgeY, Graphics.TOP | Graphics.LEFT);
				if ((w=tileGrid[i-256]) < 0) if (w%3==-1)
					g.drawImage(tileImages[-w], nudgeX, nudgeY-16, Graphics.TOP | Graphics.LEFT);
				if ((w=tileGrid[i-512]) < 0) if (w%3==0)
					g.drawImage(tileImages[-w], nudgeX, nudgeY-32, Graphics.TOP | Graphics.LEFT);
				// With hints on, this draws frame w-36 of image 0 instead, and empty cells below
				// it are covered with imgBlank.
				if ((w=tileGrid[i-768]) >= 36) if (w < 46) {
					renderer.drawClippedTiled(g, tileImages[0], w-36, nudgeX, nudgeY-48, 32, 16);
					if (tileGrid[i-512]==0) g.drawImage(imgBlank, nudgeX, nudgeY-32, Graphics.TOP | Graphics.LEFT);
					if (tileGrid[i-256]==0) g.drawImage(imgBlank, nudgeX, nudgeY-16, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
