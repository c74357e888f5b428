/*
 * Reads a frame sheet through read(): either a plain PNG, or a PNG whose PLTE chunk is rewritten
 * to swap palettes. setPalette() patches the data, rebuilds its CRC, and caches one Image per
 * palette, dropping the raw bytes once every palette is built. drawFrame() cuts a frame from the
 * current image using the per-frame size and offset pairs. A sprite without its own tables borrows
 * them from another through copyFrom().
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
  /**
   * True when the first byte of the stream is 0.
   */
  private boolean ownTables;
  private short columns;
  /**
   * Width and height for each frame, stored at 2i and 2i+1; offsets uses the same layout.
   */
  private short[] sizes;
  private short[] offsets;
  private byte paletteCount;
  /**
   * Bytes per palette in palettes; zero or less marks a single fixed image that setPalette()
   * ignores.
   */
  private short stride;
  private byte[] palettes;
  private byte[] pngData;
  private Image[] paletteImages;
  private Image[] frameImages;
  private int currentPalette;
  private Image currentImage;
  private boolean lazyLoad;
  private static int[] crcTable;
  
  public final void setPalette(int paletteIdx)
  {
    if (this.stride <= 0) {
      return;
    }
    if (paletteIdx == this.currentPalette) {
      return;
    }
    // Any index outside 0 to paletteCount-1 throws.
    if ((paletteIdx >= 0) && (paletteIdx < this.paletteCount))
    {
      if (paletteIdx != this.currentPalette)
      {
        this.currentPalette = paletteIdx;
        this.currentImage = null;
        if (!this.lazyLoad)
        {
          if (this.paletteImages[this.currentPalette] != null)
          {
            this.currentImage = this.paletteImages[this.currentPalette];
            return;
          }
          // pngData is patched in place, so it always holds the palette built last.
          patchPalette(this.pngData, this.palettes, this.currentPalette, this.stride);
          this.currentImage = this.paletteImages[this.currentPalette] = Image.createImage(this.pngData, 0, this.pngData.length);
          // Once every palette has an image, the raw bytes are dropped and later calls only reuse
          // the cache.
          for (int buildCheck = 0; buildCheck < this.paletteCount; buildCheck++) {
            if (this.paletteImages[buildCheck] == null) {
              return;
            }
          }
          // every palette has been built, the raw data is no longer needed
          this.palettes = null;
          this.pngData = null;
        }
      }
    }
    else {
      throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
    }
  }
  
  // Overwrites the PLTE chunk of the PNG data with the chosen palette and refreshes its CRC.
  private void patchPalette(byte[] pngData, byte[] paletteEntries, int paletteIdx, int entrySize)
  {
    // Skips the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the data and a
    // 4-byte CRC, hence the advance of 12 plus the size; the scan stops only at a PLTE chunk.
    int chunkOffset = 8;
    int chunkCount = 0;
    while (true)
    {
      int chunkSize = ((pngData[chunkOffset] & 0xFF) << 24) + ((pngData[(chunkOffset + 1)] & 0xFF) << 16) + ((pngData[(chunkOffset + 2)] & 0xFF) << 8) + (pngData[(chunkOffset + 3)] & 0xFF);
      if ((pngData[(chunkOffset + 4)] == 80) && (pngData[(chunkOffset + 5)] == 76) && (pngData[(chunkOffset + 6)] == 84) && (pngData[(chunkOffset + 7)] == 69))
      {
        // Copies a whole chunk length of entries, so each palette in palettes must be at least
        // the PLTE size.
        System.arraycopy(paletteEntries, paletteIdx * entrySize, pngData, chunkOffset + 4 + 4, chunkSize);
        // The CRC covers the type and data, and is written after them.
        appendCrc(pngData, chunkOffset + 4, 4 + chunkSize);
        return;
      }
      chunkOffset += 8 + chunkSize + 4;
    }
  }
  
  private static void buildCrcTable()
  {
    crcTable = new int[256];
    for (int tableIdx = 0; tableIdx < 256; tableIdx++)
    {
      int crc = tableIdx;
      for (int bitIdx = 0; bitIdx < 8; bitIdx++) {
        if ((crc & 0x1) == 1) {
          // The reflected CRC-32 polynomial used by PNG.
          crc = 0xEDB88320 ^ crc >>> 1;
        } else {
          crc >>>= 1;
        }
      }
      crcTable[tableIdx] = crc;
    }
  }
  
  // Writes the CRC-32 of the given range big-endian right after it.
  private static void appendCrc(byte[] pngData, int offset, int length)
  {
    // The register starts at all ones and is inverted at the end, as PNG's CRC requires.
    int crc = -1;
    int endOffset = offset + length;
    if (crcTable == null) {
      buildCrcTable();
    }
    for (int idx = offset; idx < endOffset; idx++) {
      crc = crcTable[((crc ^ pngData[idx]) & 0xFF)] ^ crc >>> 8;
    }
    crc = crc ^ 0xFFFFFFFF;
    pngData[endOffset] = ((byte)((crc & 0xFF000000) >> 24));
    pngData[(endOffset + 1)] = ((byte)((crc & 0xFF0000) >> 16));
    pngData[(endOffset + 2)] = ((byte)((crc & 0xFF00) >> 8));
    pngData[(endOffset + 3)] = ((byte)(crc & 0xFF));
  }
  
  public final void copyFrom(Sprite other, int paletteIdx)
  {
    if (!this.ownTables)
    {
      this.sizes = other.sizes;
      this.offsets = other.offsets;
      setPalette(paletteIdx);
    }
  }
  
  public final void drawFrame(Graphics g, int frameIdx, int x, int y, int w, int h, int flipX, int flipY)
  {
    if (w < 0) {
      // A negative width or height selects the frame's stored size.
      w = this.sizes[(frameIdx << 1)];
    }
    if (h < 0) {
      h = this.sizes[((frameIdx << 1) + 1)];
    }
    if (this.currentImage == null)
    {
      // Without a current image, each frame and palette has its own image at frameIdx + columns *
      // palette, drawn from its origin.
      Image frame = this.frameImages[(frameIdx + this.columns * this.currentPalette)];
      Geometry2.drawRegion(g, frame, 0, 0, w, h, x, y, flipX, flipY);
      return;
    }
    short offX = this.offsets[(frameIdx << 1)];
    short offY = this.offsets[((frameIdx << 1) + 1)];
    Geometry2.drawRegion(g, this.currentImage, offX, offY, w, h, x, y, flipX, flipY);
  }
  
  public final int getWidth(int frameIdx)
  {
    return this.sizes[(frameIdx << 1)];
  }
  
  public final int getHeight(int frameIdx)
  {
    return this.sizes[((frameIdx << 1) + 1)];
  }
  
  public static final Sprite read(DataInputStream in)
    throws Exception
  {
    Sprite sprite = new Sprite();
    // Stream layout: table flag, frame count, the optional size and offset tables, palette count
    // and stride, then either the palettes and a length-prefixed PNG or a length-prefixed plain
    // image.
    sprite.ownTables = (in.readByte() == 0);
    sprite.columns = in.readShort();
    if (sprite.ownTables)
    {
      sprite.sizes = new short[sprite.columns << 1];
      for (int col = 0; col < sprite.columns; col++)
      {
        sprite.sizes[(col << 1)] = in.readShort();
        sprite.sizes[((col << 1) + 1)] = in.readShort();
      }
      sprite.offsets = new short[sprite.columns << 1];
      for (int col = 0; col < sprite.columns; col++)
      {
        sprite.offsets[(col << 1)] = in.readShort();
        sprite.offsets[((col << 1) + 1)] = in.readShort();
      }
    }
    sprite.paletteCount = in.readByte();
    sprite.paletteImages = new Image[sprite.paletteCount];
    sprite.stride = in.readShort();
    if (sprite.stride > 0)
    {
      sprite.palettes = new byte[sprite.paletteCount * sprite.stride];
      in.readFully(sprite.palettes);
      sprite.pngData = new byte[in.readInt()];
      in.readFully(sprite.pngData);
      sprite.frameImages = new Image[sprite.columns * sprite.paletteCount];
      // -1 keeps setPalette(0) from returning early on its equality check.
      sprite.currentPalette = -1;
      sprite.setPalette(0);
    }
    else
    {
      byte[] imageData = new byte[in.readInt()];
      in.readFully(imageData);
      sprite.currentImage = Image.createImage(imageData, 0, imageData.length);
    }
    return sprite;
  }
  
  public final void release()
  {
    this.sizes = null;
    this.offsets = null;
    this.palettes = null;
    this.pngData = null;
    this.paletteImages = null;
    this.frameImages = null;
    this.currentImage = null;
  }
}
