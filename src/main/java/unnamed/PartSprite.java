/*
 * Draws one character part, such as a leg, head or wing, from a sprite sheet plus per-frame
 * rectangles and offsets. The constructor sizes the rectangle tables by kind and calls loadFrame.
 * loadFrame first tries a bundled PNG and data file; failing that, it requests the part by kind
 * and variant and later reads it from the static cache keyed "kind_variant". While no image is
 * present, draw and drawAt call loadFrame again on each call, and they refresh lastLoad whenever
 * they draw. FRAME_ORDER maps each of six animation slots to a rectangle column.
 */
package unnamed;

import com.dorverio.knight.Arrays2D;
import com.dorverio.knight.Bitmap;
import com.dorverio.knight.ScaledGraphics;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class PartSprite {

  /**
   * Shared by all sprites; an entry exists as soon as a request is sent, so each kind and variant
   * is requested once until the 15-second resend.
   */
  public static Hashtable cache = new Hashtable();
  /**
   * Time of the last draw or request; loadFrame resends the request after 15 s without either.
   */
  public long lastLoad = 0L;
  private int kind;
  private int variant;
  /**
   * Stays 0 until the bundled resources have been tried once.
   */
  private long loadTime = 0L;
  /**
   * Source rectangles per facing row and column; only rows 0 to 2 are filled, with one unsigned
   * byte per value.
   */
  private int[][] sourceX;
  private int[][] sourceY;
  private int[][] sourceW;
  private int[][] sourceH;
  /**
   * Drawing offsets, indexed by facing (0 to 3) and slot (0 to 5).
   */
  private int[][] offsetX;
  private int[][] offsetY;
  private Bitmap image = null;
  private static byte[][] FRAME_ORDER;

  private void loadFrame(int partIndex, int variant) {
    // The bundled resources are tried only once; after that the cached packet data is used
    if (loadTime == 0L) {
      loadTime = Game.currentTime;
      Bitmap bitmap = null;
      try {
        bitmap = Bitmap.load(
            "/c/" + PartRegistry.PART_NAMES[partIndex]
                + "/b" + variant + "_"
                + PartRegistry.PART_NAMES[partIndex] + ".png"
        );
      } catch (Exception ex) {
      }

      if (bitmap != null && bitmap.image != null) {
        InputStream stream = null;
        try {
          stream = Bitmap.openStream(
              "/c/" + PartRegistry.PART_NAMES[partIndex]
                  + "/b" + variant + "_"
                  + PartRegistry.PART_NAMES[partIndex] + "_data"
          );
        } catch (Exception ex) {
        }

        if (stream != null) {
          image = bitmap;
          PartRegistry.reset();

          try {
            // Data layout: rectangles for rows 0 to 2, each column stored as x, y, width and
            // height bytes, then 24 offset pairs for 4 facings by 6 slots. A leg with 5 columns
            // reads 60 rectangle bytes first, and a wing reads 24.
            for (int row = 0; row < 3; row++) {
              for (int col = 0; col < sourceX[row].length; col++) {
                sourceX[row][col] = stream.read();
                sourceY[row][col] = stream.read();
                sourceW[row][col] = stream.read();
                sourceH[row][col] = stream.read();
              }
            }

            for (int row = 0; row < 4; row++) {
              for (int col = 0; col < 6; col++) {
                offsetX[row][col] = MathUtil.readOffset(stream);
                offsetY[row][col] = MathUtil.readOffset(stream);
              }
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          } finally {
            try {
              stream.close();
            } catch (Exception ex) {
            }
          }
          // The bundled data loaded, so the request path below is skipped.
          return;
        }
      }
    }

    // Reached when the bundled files are missing, and on every later call.
    PacketData packet;
    // The first call for this key stores an empty entry before sending the request, so other
    // sprites of the same part find it and do not request it again.
    if ((packet = (PacketData) cache.get(partIndex + "_" + variant)) == null) {
      PacketData fresh = new PacketData();
      cache.put(partIndex + "_" + variant, fresh);
      PacketSender.getInstance().sendByteShort((byte) partIndex, (short) variant);
      lastLoad = Game.currentTime;
    } else {
      // Until the entry has a source bitmap nothing is read and image stays null, so draw keeps
      // returning here. The payload uses the same layout as the bundled data file.
      if (packet.source != null) {
        image = packet.source;
        ByteArrayInputStream stream = new ByteArrayInputStream(packet.payload);
        InputStream dataStream = new DataInputStream(stream);
        PartRegistry.reset();

        try {
          for (int row = 0; row < 3; row++) {
            for (int col = 0; col < sourceX[row].length; col++) {
              sourceX[row][col] = dataStream.read();
              sourceY[row][col] = dataStream.read();
              sourceW[row][col] = dataStream.read();
              sourceH[row][col] = dataStream.read();
            }
          }

          for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 6; col++) {
              offsetX[row][col] = MathUtil.readOffset(dataStream);
              offsetY[row][col] = MathUtil.readOffset(dataStream);
            }
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      // Request the part again once it has not been drawn or requested for 15 seconds
      if ((Game.currentTime - lastLoad) / 1000L >= 15L) {
        // For example, lastLoad 10000 and currentTime 25000 give 15, so the request is sent again.
        PacketSender.getInstance().sendByteShort((byte) partIndex, (short) variant);
        lastLoad = Game.currentTime;
      }
    }
  }

  public PartSprite(int kind, int variant) {
    this.kind = kind;
    this.variant = variant;
    this.offsetX = Arrays2D.create(4, 6);
    this.offsetY = Arrays2D.create(4, 6);
    int cols = 0;

    // Columns per kind: 5 for leg and body, 1 for head, hat, eye and hair, and 2 for wing,
    // matching the largest column index FRAME_ORDER uses for that kind.
    switch (kind) {
      case 0:
      case 1:
        cols = 5;
        break;
      case 2:
      case 3:
      case 4:
      case 5:
        cols = 1;
        break;
      case 6:
        cols = 2;
    }

    this.sourceX = Arrays2D.create(4, cols);
    this.sourceY = Arrays2D.create(4, cols);
    this.sourceW = Arrays2D.create(4, cols);
    this.sourceH = Arrays2D.create(4, cols);
    // The offset and rectangle arrays must exist before this call, because a successful load
    // writes into them.
    this.loadFrame(kind, variant);
  }

  public final void draw(ScaledGraphics g, int x, int y, int facing, int slot) {
    if (this.kind >= 0) {
      // Only source rows 0–2 are loaded, so facings above 2 reuse row 2, drawn mirrored. Offsets
      // are indexed by facing itself, so facing must stay within 0–3.
      int row = facing;
      if (facing > 2) {
        row = 2;
      }

      // FRAME_ORDER picks the column: leg and body use column 0 for slots 0 and 1 and columns 1 to
      // 4 after that, wing alternates 0 and 1, and the other kinds always use 0.
      if (this.image != null && this.image.image != null) {
        g.drawRegion(
            this.image,
            this.sourceX[row][FRAME_ORDER[this.kind][slot]],
            this.sourceY[row][FRAME_ORDER[this.kind][slot]],
            this.sourceW[row][FRAME_ORDER[this.kind][slot]],
            this.sourceH[row][FRAME_ORDER[this.kind][slot]],
            facing > 2 ? 2 : 0,
            x + this.offsetX[facing][slot],
            y + this.offsetY[facing][slot],
            0
        );
        // Drawing restarts the 15-second resend window.
        this.lastLoad = Game.currentTime;
      } else {
        this.loadFrame(this.kind, this.variant);
      }
    }
  }

  public final void drawAt(ScaledGraphics g, int x, int y, int facing, int slot) {
    if (this.kind >= 0) {
      if (this.image != null && this.image.image != null) {
        // Always draws the first frame of row 0 unmirrored, ignoring facing and slot, and centers
        // it vertically on y by half the frame's height.
        g.drawRegion(
            this.image,
            this.sourceX[0][FRAME_ORDER[this.kind][0]],
            this.sourceY[0][FRAME_ORDER[this.kind][0]],
            this.sourceW[0][FRAME_ORDER[this.kind][0]],
            this.sourceH[0][FRAME_ORDER[this.kind][0]],
            0,
            x + this.offsetX[0][0],
            y - this.sourceH[0][FRAME_ORDER[this.kind][0]] / 2,
            0
        );
        this.lastLoad = Game.currentTime;
      } else {
        // Retries the load. The spinner strip holds 12 frames 16 px apart, so frameCounter 29
        // shows the frame at y 80.
        this.loadFrame(this.kind, this.variant);
        // Loading indicator while the part is not available yet
        g.drawRegion(ButtonBar.loadingSpinner, 0, (Game.frameCounter % 12) << 4, 16, 16, 0, x, y, 3);
      }
    }
  }

  static {
    // One row per kind with six slots each; the rows for kinds 2 to 5 are all zero.
    FRAME_ORDER = new byte[][]{{0,0,1,2,3,4}, {0,0,1,2,3,4}, new byte[6], new byte[6], new byte[6], new byte[6], {0,1,0,1,0,1}};
  }

}
