/*
 * Animates a sprite whose frames are image sheets split into fixed-size cells. load reads a binary
 * resource: first a frame table, then sequences whose steps each name a frame, a cell, a draw
 * offset, a duration and mirror and flip flags. After parsing, it loads the sheet images through
 * RaceScreen.loadSprite. update advances the current step by elapsed time and copies that step
 * into frameIndex, cellIndex and drawX/drawY. paint then shows only that one cell. The copy
 * constructor shares every table with its source but keeps its own playback state.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Controller {
  /**
   * Indexes the parallel frames, frameWidths, frameHeights and frameColumns arrays.
   */
  int frameIndex;
  int cellIndex;
  /**
   * Set by setOffset; paint adds it together with drawX/drawY, which come from the current step.
   */
  int offsetX;
  int offsetY;
  int[] frameWidths;
  int[] frameHeights;
  int[] frameColumns;
  int drawX;
  int drawY;
  boolean enabled;
  Image[] frames;
  int originX;
  int originY;
  int frameWidth;
  int frameHeight;
  /**
   * When true, setFrameIndex leaves frameWidth and frameHeight unchanged.
   */
  boolean fixedSize;
  boolean[] loopable;
  boolean[][] frameMirrored;
  boolean[][] frameFlipped;
  /**
   * This and the following step tables are indexed [sequence][step], with one row per sequence.
   */
  byte[][] sequenceFrames;
  short[][] frameDurations;
  short[][] frameOffsetX;
  short[][] frameOffsetY;
  short[][] frameCells;
  /**
   * Playback state: current sequence, current step within it, and milliseconds carried toward the
   * next step.
   */
  int sequence;
  int sequenceStep;
  int elapsedTime;

  /**
   * Shares the frame arrays by reference; the sequence tables and playback state stay as they are.
   */
  public final void copyFrom(Controller other) {
    this.frames = other.frames;
    this.frameWidths = other.frameWidths;
    this.frameHeights = other.frameHeights;
    this.frameColumns = other.frameColumns;
    this.fixedSize = other.fixedSize;
    this.originX = other.originX;
    this.originY = other.originY;
    this.frameWidth = other.frameWidth;
    this.frameHeight = other.frameHeight;
  }

  final void allocateFrames(int count) {
    this.frames = new Image[count];
    this.frameWidths = new int[count];
    this.frameHeights = new int[count];
    this.frameColumns = new int[count];
  }

  /**
   * columns is the number of cells per sheet row, which paint uses to locate a cell.
   */
  final void setFrame(int index, Image image, int width, int columns, int height) {
    this.frames[index] = image;
    this.frameWidths[index] = width;
    this.frameHeights[index] = height;
    this.frameColumns[index] = columns;
  }

  public final void setCellIndex(int cellIndex) {
    this.cellIndex = cellIndex;
  }

  public final void setOffset(int offsetX, int offsetY) {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }

  public final int getFrameWidth() {
    return this.frameWidths[this.frameIndex];
  }

  public final int getFrameHeight() {
    return this.frameHeights[this.frameIndex];
  }

  /**
   * Synchronized with update and setSequence, so painting never sees frame, cell and offset values
   * from two different steps.
   */
  public synchronized final void paint(RaceScreen race, Graphics g, int x, int y) {
    if (!this.enabled) {
      return;
    }
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    x += this.offsetX + this.drawX;
    y += this.offsetY + this.drawY;
    Image image = this.frames[this.frameIndex];
    int frameW = this.frameWidths[this.frameIndex];
    int frameH = this.frameHeights[this.frameIndex];
    // The frame image is a sheet of cells laid out in rows of frameColumns cells
    int srcX = (this.cellIndex % this.frameColumns[this.frameIndex]) * frameW;
    // With 3 columns, cell 4 and 32x16 cells: srcX = (4 % 3) * 32 = 32 and srcY = (4 / 3) * 16 =
    // 16.
    int srcY = (this.cellIndex / this.frameColumns[this.frameIndex]) * frameH;
    // clipRect intersects the current clip, so only the chosen cell shows once the whole sheet is
    // drawn shifted by srcX and srcY; the saved clip is restored afterwards.
    g.clipRect(x, y, frameW, frameH);
    g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * Turns a failed format check into an IOException that load passes on to its caller.
   */
  final void failIf(boolean condition) throws IOException {
    if (condition) {
      throw new IOException();
    }
  }

  final void setFrameIndex(int frameIndex) {
    this.frameIndex = frameIndex;
    if (!this.fixedSize) {
      this.frameWidth = this.frameWidths[frameIndex];
      this.frameHeight = this.frameHeights[frameIndex];
    }
  }

  final void setDrawOffset(int drawX, int drawY) {
    this.drawX = drawX;
    this.drawY = drawY;
  }

  Controller() {
    this.enabled = true;
    // An empty array gives length 0, which the copy constructor reads as having no sequences.
    this.loopable = new boolean[0];
  }

  public Controller(Controller other) {
    this.enabled = true;
    this.loopable = new boolean[0];
    this.copyFrom(other);
    // From here every sequence table is shared with the source, while playback starts at sequence
    // 0, step 0.
    this.loopable = other.loopable;
    this.sequenceFrames = other.sequenceFrames;
    this.frameCells = other.frameCells;
    this.frameOffsetX = other.frameOffsetX;
    this.frameOffsetY = other.frameOffsetY;
    this.frameDurations = other.frameDurations;
    this.frameMirrored = other.frameMirrored;
    this.frameFlipped = other.frameFlipped;
    if (this.loopable.length > 0) {
      this.update(0L);
    }
  }

  public final static Controller load(RaceScreen race, int resourceId) throws IOException {
    // Looks up the resource path from ScoreMidlet.buildResourcePath first and falls back to
    // ScoreMidlet.openResourceEntry if that path finds nothing.
    InputStream is = "".getClass().getResourceAsStream(ScoreMidlet.buildResourcePath(resourceId, "sex"));
    if (is == null) {
      is = ScoreMidlet.openResourceEntry(resourceId);
    }
    DataInputStream input = new DataInputStream(is);
    // The leading int is read and discarded.
    input.readInt();
    Controller controller = new Controller();
    int paletteCount = 0;
    int[] paletteData = null;
    short version = input.readShort();
    // With any other version, the controller is returned with no frames or sequences, and update
    // then returns at once.
    if (version == 4096) {
      boolean embedded = input.readBoolean();
      // A true flag throws IOException, so only the frame-table layout is ever parsed; the next
      // boolean is read and ignored.
      controller.failIf(embedded);
      input.readBoolean();
      if (!embedded) {
        // The frame table is a count followed by unsigned byte triples of sprite id, cell width
        // and cell height, held until the images are loaded after the sequences.
        paletteCount = input.readByte() & 0xFF;
        paletteData = new int[paletteCount * 3];
        controller.allocateFrames(paletteCount);
        int i = 0;
        while (i < paletteCount) {
          paletteData[i * 3 + 0] = input.readByte() & 0xFF;
          paletteData[i * 3 + 1] = input.readByte() & 0xFF;
          paletteData[i * 3 + 2] = input.readByte() & 0xFF;
          i++;
        }
      }
      int sequenceCount = input.readByte() & 0xFF;
      controller.allocateSequences(sequenceCount);
      int seqIndex = 0;
      while (seqIndex < sequenceCount) {
        controller.loopable[seqIndex] = input.readBoolean();
        int frameCount = input.readByte() & 0xFF;
        controller.allocateSequence(seqIndex, frameCount);
        int frameIndex = 0;
        while (frameIndex < frameCount) {
          // Each step reads a frame byte (signed here, masked to 0..255 in update), an unsigned
          // cell byte, x and y shorts, a duration short and two flags.
          controller.sequenceFrames[seqIndex][frameIndex] = input.readByte();
          controller.frameCells[seqIndex][frameIndex] = (short) (input.readByte() & 0xFF);
          controller.frameOffsetX[seqIndex][frameIndex] = input.readShort();
          controller.frameOffsetY[seqIndex][frameIndex] = input.readShort();
          controller.frameDurations[seqIndex][frameIndex] = input.readShort();
          controller.frameMirrored[seqIndex][frameIndex] = input.readBoolean();
          controller.frameFlipped[seqIndex][frameIndex] = input.readBoolean();
          frameIndex++;
        }
        seqIndex++;
      }
      System.gc();
      if (!embedded) {
        int i = 0;
        while (i < paletteCount) {
          Image image = race.loadSprite(paletteData[i * 3 + 0]);
          int frameWidth = paletteData[i * 3 + 1];
          // Columns come from the sheet width divided by the cell width; for example, a 96-pixel
          // sheet with 32-pixel cells gives 3.
          controller.setFrame(i, image, frameWidth, image.getWidth() / frameWidth, paletteData[i * 3 + 2]);
          i++;
        }
      }
      if (sequenceCount > 0) {
        // Applies step 0 of sequence 0 so the controller has a frame and cell right after loading.
        controller.update(0L);
      }
    }
    input.close();
    return controller;
  }

  final void allocateSequences(int count) {
    this.loopable = new boolean[count];
    this.sequenceFrames = new byte[count][];
    this.frameCells = new short[count][];
    this.frameOffsetX = new short[count][];
    this.frameOffsetY = new short[count][];
    this.frameDurations = new short[count][];
    this.frameMirrored = new boolean[count][];
    this.frameFlipped = new boolean[count][];
  }

  final void allocateSequence(int sequence, int frameCount) {
    this.sequenceFrames[sequence] = new byte[frameCount];
    this.frameCells[sequence] = new short[frameCount];
    this.frameOffsetX[sequence] = new short[frameCount];
    this.frameOffsetY[sequence] = new short[frameCount];
    this.frameDurations[sequence] = new short[frameCount];
    this.frameMirrored[sequence] = new boolean[frameCount];
    this.frameFlipped[sequence] = new boolean[frameCount];
  }

  public synchronized final void update(long deltaTime) {
    // A controller without sequences keeps whatever frame it was given.
    if (this.sequenceFrames == null) {
      return;
    }
    this.elapsedTime = (int) (this.elapsedTime + deltaTime);
    // Uses up whole step durations: with durations [100,100,200] at step 0, update(250) leaves
    // step 2 with 50 ms carried.
    while (this.elapsedTime >= this.frameDurations[this.sequence][this.sequenceStep]) {
      this.elapsedTime = (int) (this.elapsedTime - this.frameDurations[this.sequence][this.sequenceStep]);
      this.sequenceStep++;
      if (this.sequenceStep == this.frameCells[this.sequence].length) {
        // A looping sequence wraps to step 0 because length % length is 0; a non-looping one steps
        // back and stays on its last step, so the loop keeps draining time against that step.
        if (this.loopable[this.sequence]) {
          this.sequenceStep %= this.frameCells[this.sequence].length;
        } else {
          this.sequenceStep--;
        }
      }
    }
    // Copies the chosen step into the fields that paint reads.
    this.setFrameIndex(this.sequenceFrames[this.sequence][this.sequenceStep] & 0xFF);
    this.setCellIndex(this.frameCells[this.sequence][this.sequenceStep]);
    this.setDrawOffset(this.frameOffsetX[this.sequence][this.sequenceStep], this.frameOffsetY[this.sequence][this.sequenceStep]);
  }

  public final void paintAt(Graphics g, int x, int y) {
    // paintAt and paintAtOrigin differ only in the position and RaceScreen they pass on.
    this.paint(null, g, x, y);
  }

  public final void paintAtOrigin(RaceScreen race, Graphics g) {
    this.paint(race, g, 0, 0);
  }

  public synchronized final void setSequence(int sequence) {
    this.sequence = sequence;
    this.elapsedTime = 0;
    this.sequenceStep = 0;
    // Resets playback and applies step 0 at once; sequence must be a valid index or update will
    // fail.
    this.update(0L);
  }

  public final int getSequence() {
    return this.sequence;
  }

  public final int getSequenceStep() {
    return this.sequenceStep;
  }

  public final int getSequenceLength() {
    // Counts the steps in the current sequence.
    return this.frameCells[this.sequence].length;
  }

  /**
   * Depth offset of the current frame, in pixels; the sheets carry none.
   */
  public final int getDepthOffset() {
    return 0;
  }

  public final boolean isFinished() {
    // A looping sequence never counts as finished; a non-looping one does once it rests on its
    // last step.
    return (!this.loopable[this.sequence]) && (this.sequenceStep == (this.frameCells[this.sequence].length - 1));
  }
}
