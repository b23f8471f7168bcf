import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameScreen extends FullCanvas implements Runnable {
    
        
    int flags = 0;
    
    static int lastFrame = -1;
    
    static int currentTone = -1;

    int[] gameState = new int[5517];
    
     private short[] blockIds= new short[4980];

    private InputStream input;
    
    
    byte[] header = { 0,0,1,0};
    
    private RecordStore recordStore;
    
    private byte[] levelData = new byte[14703];
    
    private byte[] chunk = new byte[64];
    
    private DirectGraphics bufferDirect;
    
    private boolean dirty;
    Graphics graphics;
    DirectGraphics directGraphics;

    Image[] digitImages = new Image[232];
    
    Image[] altImages = new Image[232];
    byte[][] spriteData = new byte[232][];
    int[] palette = new int[128];

    
    boolean flagA;
    boolean flagB;
    private void saveState() {
         // Uses the first 8 bytes of levelData as a buffer. These are the section offsets read by
         // loadSection.
         levelData[0] = (byte)(gameState[7]>>24);
         levelData[1] = (byte)(gameState[7]>>16);
         levelData[2] = (byte)(gameState[7]>>8);
         levelData[3] = (byte)(gameState[7]);
         levelData[4] = (byte)(flagB?1:0);
         levelData[5] = (byte)gameState[41];
         levelData[6] = (byte)(flagA?1:0);
         levelData[7] = (byte)gameState[47];
         
         try  
         { 
           // Any failure, including a missing record 1, is swallowed and the save is lost.
           recordStore = RecordStore.openRecordStore("r", true); 
           recordStore.setRecord(1, levelData, 0, 8); 
           recordStore.closeRecordStore(); 
           recordStore = null; 
         }
         catch (Throwable t) 
         { 
             //do nothing
         } 
     }
    
        String message;
    
    private void loadResource(String name) {
        message = name;
        try {
            input = name.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
            input.read(levelData);
            input.close();
        } catch (Throwable e) {
        }
    }

    private void loadSection(int section) {
    // The section table has two bytes per section, high byte first. Bytes 0x01,0x20 give base 288.
    // The high byte is not masked, so offsets must stay below 32768.
    int base = levelData[section * 2] << 8 | levelData[1 + section * 2] & 255;

    int index;
    int pos;
    int blockIndex;
    for(index = 0; index < (levelData[base + 1] & 255); ++index) {
      for(int k = 0; k < 64; ++k) {
        chunk[k] = levelData[base + 8 + index * 64 + k];
      }

      cacheTile(index + (levelData[base] & 255), chunk);
      // These slots are cleared after the new pixels are cached, so encodeTile rebuilds their
      // images from this section's data.
      digitImages[index + (levelData[base] & 255)] = null;
      altImages[index + (levelData[base] & 255)] = null;
    }

    for(index = 0; index < (levelData[base + 3] & 255); ++index) {
      pos = base + (levelData[base + 1] & 255) * 64 + 8;
      setPaletteColor((levelData[base + 2] & 255) + index, (levelData[pos + index * 3] & 255) << 16 | (levelData[pos + 1 + index * 3] & 255) << 8 | levelData[pos + 2 + index * 3] & 255);
    }

    // The entry table starts after the 8-byte header, the 64-byte tiles and the 3-byte colors.
    gameState[24] = base + (levelData[base + 1] & 255) * 64 + (levelData[base + 3] & 255) * 3 + 8;
    blockIndex = levelData[base + 4] << 8 | levelData[base + 5] & 255;

    for(index = 0; index < (levelData[base + 6] << 8 | levelData[base + 7] & 255); ++index) {
      pos = gameState[24] + index * 2 + 1;
      if ((levelData[pos] & 16) != 0) {
        // block of width (high nibble) by height (low nibble) cells, optionally mirrored or transposed
        for(int cell = 0; cell < (levelData[pos - 1] >> 4 & 15) * (levelData[pos - 1] & 15); ++cell) {
          int col = cell % (levelData[pos - 1] >> 4 & 15);
          int row = cell / (levelData[pos - 1] >> 4 & 15);
          if ((levelData[pos] & 8) == 0) {
            int shift;
            if ((levelData[pos] & 4) != 0) {
              // Transpose: col takes the old row and row becomes height-1-oldcol. In a 2x2 block,
              // cell (1,0) moves to (0,0) and (0,0) moves to (0,1).
              shift = col - row;
              col -= shift;
              row = (levelData[pos - 1] & 15) - 1 - col - shift;
            }

            if ((levelData[pos] & 2) != 0) {
              row = (levelData[pos - 1] & 15) - 1 - row;
            }

            if ((levelData[pos] & 1) != 0) {
              col = (levelData[pos - 1] >> 4 & 15) - 1 - col;
            }
          }

          int cellIndex = col + row * (levelData[pos - 1] >> 4 & 15);
          // The template cell's attribute byte has its low three bits toggled by this entry's flip
          // and transpose bits. Operator precedence makes this x ^ (flags & 7).
          int attr = levelData[gameState[24] + 1 + ((levelData[pos + 1] << 8 | levelData[pos + 2] & 255) + cellIndex) * 2] ^ levelData[pos] & 7;
          if ((levelData[pos] & 4) != 0) {
            // A transposed block swaps attribute bits 0 and 1 so the per-cell flips follow the
            // turned axes.
            attr = attr & 252 | (attr & 1) << 1 | (attr & 2) >> 1;
          }

          int code = encodeTile((levelData[pos] >> 5) + (attr >> 5) & 7, attr >> 2 & 1, (attr & 2) != 0, (attr & 1) != 0, levelData[gameState[24] + ((levelData[pos + 1] << 8 | levelData[pos + 2] & 255) + cellIndex) * 2] & 255);
          blockIds[blockIndex++] = (short)code;
        }

        // A block entry takes two table slots. The second slot's bytes hold the template cell
        // offset read at pos+1 and pos+2.
        ++index;
      } else {
        int code = encodeTile(levelData[pos] >> 5 & 7, levelData[pos] >> 2 & 3, (levelData[pos] & 2) != 0, (levelData[pos] & 1) != 0, levelData[pos - 1] & 255);
        blockIds[blockIndex++] = (short)code;
      }
    }

  }
    
     private void drawTile(short tileData,short x,short y) {
            int k;
            // Bit 9 maps to 16384 (FLIP_VERTICAL) and bit 8 to 8192 (FLIP_HORIZONTAL). Any nonzero
            // image set draws from altImages.
            k = ((tileData & 0xc00) >> 10) * 90 + ((tileData & 0x200) >> 9) * 16384 + ((tileData & 0x100) >> 8) * 8192;
            if ((tileData & 0xe000) >> 13 == 0) {
                if (digitImages[tileData & 0xff] != null) {
                    directGraphics.drawImage(digitImages[tileData & 0xff], gameState[26] + x, gameState[27] + y, 0, k);
                }
            } else if (altImages[tileData & 0xff] != null) {
                directGraphics.drawImage(altImages[tileData & 0xff], gameState[26] + x, gameState[27] + y, 0, k);
            }
        }
    
     private void setPaletteColor(int colorIndex, int rgb) {
          if (rgb == 0) {
            palette[colorIndex] = 0;
        } else {
            // Nonzero colors get full alpha, so 0x00FF00 becomes 0xFF00FF00. Zero, including pure
            // black, stays transparent.
            palette[colorIndex] = rgb | -16777216;
        }
        }
    
    private void cacheTile(int tileIndex, byte[] data) {
            spriteData[tileIndex] = new byte[64];
            System.arraycopy(data, 0, spriteData[tileIndex], 0, 64);
        }
    
    // bits 13-15: image set, 10-11: rotation, 9: flip x, 8: flip y, 0-7: tile index
    private short encodeTile(int imageSet, int rotation, boolean flipX, boolean flipY, int tileIndex) {
          // Rotation is stored as 4 minus the argument. For rotation 1 that is 3, which draws as
          // 270 degrees. Rotation 0 stores 4, which lands in bit 12, outside the 0xc00 mask, so it
          // draws unrotated. tileIndex is added rather than OR'd, so it must stay below 256.
          int code = (short)(imageSet << 13) + (short)tileIndex + (-1 * rotation + 4 << 10);
            if (flipX) {
                code |= 512;
            }

            if (flipY) {
                code |= 256;
            }

            // For resource "c", these tiles return without an image, so their slots may stay null.
            // drawTile skips them.
            if (message.equals("c")) {
                if (imageSet == 0 && (tileIndex >= 10 && tileIndex <= 17 || tileIndex >= 20 && tileIndex <= 24 || tileIndex >= 26 && tileIndex <= 37)) {
                    return (short)code;
                }
                if (imageSet == 1 && tileIndex >= 0 && tileIndex <= 37) {
                    return (short)code;
                }
            }

            if (imageSet == 0) {
                if (digitImages[tileIndex] == null) {
                    digitImages[tileIndex] = buildImage(tileIndex, imageSet);
                }
            } else if (imageSet == 1 && altImages[tileIndex] == null) {
                altImages[tileIndex] = buildImage(tileIndex, imageSet);
            }

            return (short)code;
     }

    private void drawLetterbox(int left, int top) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), top);
            graphics.fillRect(0, 0, left, getHeight());
            // The right and bottom bars are only 120 pixels wide, beside a 120x120 view.
            graphics.fillRect(left + 120, 0, 120, getHeight());
            graphics.fillRect(0, top + 120, getWidth(), 120);
            // Leaves the color set to yellow for the caller.
            graphics.setColor(16776960);
        }
    
     private void drawTileFast(short tileCode, short destX ,short destY ) {
            int transform;
            transform = ((tileCode & 0xc00)>>10) * 90 + ((tileCode & 0x200)>>9) * 16384 + ((tileCode & 256)>>8) * 8192;

            if (((tileCode & 57344)>>13) == 0) {
                bufferDirect.drawImage(digitImages[tileCode & 0xff],destX,destY,0,transform);
            } else {
                bufferDirect.drawImage(altImages[tileCode & 0xff],destX,destY,0,transform);
            }
        }
    
}
