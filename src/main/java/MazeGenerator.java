/**
 * Carves a maze into the static 64x64 grid. 0 is uncarved, 3 is carved, 1 marks a walled
 * neighbour, and 0x40 is set by markArea.
 */
public final class MazeGenerator {
  public TOB3 host;
  /** Generated maze map (64 by 64) */
  public static byte[] grid = new byte[64*64];
  /** Chosen spawn positions */
  public int[] spawns = new int[3];
  /** Dead ends found while generating, later the candidate spawn spots */
  public int[] cells = new int[60];
  /** Maze size */
  public int steps = 0;
  public int placed;
  /** Seed value for random number generator */
  public int seed;
  /** Steps rolling below this percentage (0 - 100) leave their neighbouring cells open */
  public int branchChance;
  
  public MazeGenerator(TOB3 host) {
    this.host = host;
  }
  
  public static final byte cellAt(int x, int y) {
    // No bounds check. x must be 0 to 63.
    return grid[ x + (y << 6)];
  }
  
  /** Sets flag 0x40 on the 3x3 block of cells centred on the sprite's cell */
  public static final void markArea(Sprite sprite) {
    // worldX >> 6 is the column and worldY & ~0x3f is row * 64. -65 steps to the up-left cell.
    // worldX 640 and worldY 320 give 10 + 320 - 65 = 265, which is row 4, column 9.
    int index = (sprite.worldX >> 6) + (sprite.worldY & ~0x3f) - 65;
    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 3; col++) {
        grid[index] |= 0x40;
        index++;
      }
      // 64 - 3 moves back to the first column of the next row. The sprite must not sit on an edge
      // row or column.
      index += 61;
    }
  }

  public final void clearFlags() {
    for (int i = 0; i < grid.length; i++) {
      // Keeps only the low two bits, dropping the 0x40 marks.
      grid[i] &= 3;
    }
  }

  public final void init(int seed, int mazeSize, int branchingChance) {
    this.steps = mazeSize;
    this.clearGrid(); // taka chtoby srazu ochistit' kledku
    this.seed = seed;
    this.branchChance = branchingChance;
  }

  public final void clearGrid() {
    for (int i = 0; i < grid.length; i++) {
      grid[i] = 0;
    }
    for (int i = 0; i < cells.length; i++) {
      cells[i] = -1;
    }
  }
  
  /** Generates maze into grid[] */
  public final void generate() {
    int xPos, yPos;
    int currentStep = 0;
    int deadEnds = 0;
    int wasDeadEnd = 1;
    int possibleDirs[] = new int[4];
    int totalDirs;
    // Holds one direction per forward move still on the current path, and is popped when
    // backtracking.
    byte[] stepBuffer = new byte[3600];
    byte pos;
    int index;
    xPos = yPos = 30;
    placed = 1;
    host.random.setSeed(seed);

    while (steps > placed) {
      totalDirs = 0;
      index = xPos + (yPos << 6);

      // Keeps the walk within 4 to 58, so index ± 1 and ± 64 stay inside the grid. Direction codes
      // are 0 up, 1 right, 2 down and 3 left.
      if (yPos > 4) {
        if (grid[index - 64] == 0) {
          possibleDirs[totalDirs++] = 0;
        }
      }
      if (xPos < 58) {
        if (grid[index + 1] == 0) {
          possibleDirs[totalDirs++] = 1;
        }
      }
      if (xPos > 4) {
        if (grid[index - 1] == 0) {
          possibleDirs[totalDirs++] = 3;
        }
      }
      if (yPos < 58) {
        if (grid[index + 64] == 0) {
          possibleDirs[totalDirs++] = 2;
        }
      }
      if (totalDirs > 0) {
        wasDeadEnd = 1;
        pos = (byte) possibleDirs[Math.abs(host.random.nextInt() % totalDirs)];
        stepBuffer[currentStep++] = pos;
        grid[xPos + (yPos << 6)] = 3;
        // wall off the neighbours unless this step may branch
        int branchRandom = Math.abs(host.random.nextInt()) % 100;
        // Walling sets bit 1 on the neighbours, so they are no longer 0 and cannot be chosen.
        // branchChance 100 never walls and 0 always walls.
        if (branchRandom >= branchChance) {
          grid[index - 64] |= 1;
          grid[index + 64] |= 1;
          grid[index + 1] |= 1;
          grid[index - 1] |= 1;
        }
        placed++;
        switch (pos) {
          case 0: { //up
            yPos--;
            break;
          }
          case 1: { //right
            xPos++;
            break;
          }
          case 2: { //down
            yPos++;
            break;
          }
          case 3: { //left
            xPos--;
            break;
          }
        }
      } else {
        // Records only the first cell of each backtrack, packed as x + y * 60. pickSpawns later
        // overwrites cells.
        if (wasDeadEnd != 0) {
          wasDeadEnd = 0;
          if (deadEnds < 60) {
            cells[deadEnds++] = (xPos) + ((yPos) * 60);
          }
        }
        // A start cell with no free neighbour ends generation even if placed is still below steps.
        if (currentStep == 0) {
          break;
        }
        currentStep--;
        pos = stepBuffer[currentStep];

        // Undoes the stored move to step back one cell.
        switch (pos) {
          case 3: { //to go left (from right)
            xPos++;
            break;
          }
          case 0: { //to go up (from bottom)
            yPos++;
            break;
          }
          case 1: { //to go right (from left)
            xPos--;
            break;
          }
          case 2: { //to go down (from top)
            yPos--;
            break;
          }
        }
      }
    }
    pickSpawns();
  }    
    
  /**
   * Candidates are packed as (2x + 1) | (2y + 1) << 8. For x 10 and y 5 that is 21 + (11 << 8) =
   * 2837.
   */
  public final void pickSpawns() {
    // collect spots with two uncarved cells above two carved ones
    int currentFloor = 0;
    scan:
    for (int x = 57; x >= 0; x--) {
      for (int y = 0; y < 58; y++) {
        int index = x + ( y << 6);
        int rightIndex = index + 1;
        int bottomRightIndex = index + 65;
        int bottomIndex = index + 64;
        if (grid[index] != 3 && grid[rightIndex] != 3 && grid[bottomIndex] == 3 && grid[bottomRightIndex] == 3) {
          // cells holds 60 entries, so scanning stops there.
          if (currentFloor > 59) {
            break scan;
          }
          // packs doubled coordinates: x in the low byte, y above it
          cells[currentFloor++] = (x * 2+1) + ((y * 2+1) << 8);
          y += 2;
        }
      }
    }
    // and then select random among them
    spawns[0] = cells[host.randomInt(currentFloor)];
    
    // collect spots with two uncarved cells left of two carved ones
    currentFloor = 0;
    scan:
    for (int x = 0; x < 58; x++) {
      for (int y = 0; y < 58; y++) {
        int index = x + ( y << 6);
        int rightIndex = index + 1;
        int bottomRightIndex = index + 65;
        int bottomIndex = index + 64;
        if (grid[index] != 3 && grid[rightIndex] == 3 && grid[bottomIndex] != 3 && grid[bottomRightIndex] == 3) {
          if (currentFloor > 59) {
            break scan;
          }
          cells[currentFloor++] = (x * 2+1) + ((y * 2+1) << 8);
          y += 2;
        }
      }
    }
    // pick two different spots
    do {
      spawns[1] = cells[host.randomInt(currentFloor)];
      spawns[2] = cells[host.randomInt(currentFloor)];
    } while(spawns[1] == spawns[2]);
    
  }
}
