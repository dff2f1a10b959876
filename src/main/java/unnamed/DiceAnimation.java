/*
 * Plays a dice-roll animation, one frame per playAnimation call. A row of dice appears, a cup
 * moves over them and shakes right and left twice, then sets down, and finally the given faces are
 * shown left to right under a wrapped message. The constructor loads images through the host and
 * turns its input off. Each call advances the state/frame pair, and the call that ends the last
 * phase turns the host's input back on.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DiceAnimation
{
  /**
   * Phase of the animation: 0 to 5 in order, then -1, in which playAnimation draws nothing and
   * returns true.
   */
  public byte state = 0;

  public int repeat = 0;

  public int frame = 0;

  public Image dieImage;
  public Image shineImage;
  public Image cupImage;
  public Image cupMirrorRot90Image;
  public Image cupMirrorRot270Image;

  public DiceGameCanvas host = null;

  public Vector messages = new Vector();

  public DiceAnimation(DiceGameCanvas host)
  {
    this.host = host;

    this.state = 0;
    this.repeat = 0;
    this.frame = 0;

    this.dieImage = this.host.loadImage("gamecn/dice");
    this.shineImage = this.host.loadImage("gamecn/shine");

    this.cupImage = this.host.loadImage("gamecn/zhong");
    try
    {
      // Cuts the 36x53 cell at x 72 of the cup strip and applies Sprite transform codes 7 and 4,
      // giving 53x36 images that fit the 53x36 clips used in state 1.
      this.cupMirrorRot90Image = Image.createImage(this.cupImage, 72, 0, 36, 53, 7);
      this.cupMirrorRot270Image = Image.createImage(this.cupImage, 72, 0, 36, 53, 4);
    } catch (Exception ignored) {
    }
    this.messages = this.host.wrapText("\u60a8\u6447\u7684\u9aba\u5b50\u6570\uff0c\u5c06\u663e\u793a\u5728\u5e95\u90e8\u3002", 100);

    this.host.setInputEnabled(false);
  }

  // Draws one die face from the strip of 18-pixel-wide faces
  private void drawDie(Graphics graphics, int x, int y, int face)
  {
    graphics.setClip(x, y, 18, 19);

    // The clip shows one 18x19 cell, and shifting the strip left by (face - 1) * 18 brings that
    // face into it. For example, face 3 draws the image at x - 36. Faces count from 1.
    graphics.drawImage(this.dieImage, x - (face - 1) * 18, y, 20);
  }

  private void drawShine(Graphics graphics, int x, int y)
  {
    graphics.setClip(x, y, 34, 16);
    graphics.drawImage(this.shineImage, x, y, 20);
  }

  /**
   * Returns true only from the call that ends state 5 and from every later call. faces needs at
   * least five entries, because state 5 reads faces[0..4] once its frame reaches 4.
   */
  public final boolean playAnimation(Graphics graphics, byte[] faces)
  {
    boolean result = false;

    switch (this.state) {
    case 0:
      if (this.frame < 5) {
        // 90 is five 18-pixel dice, so the row is centred: on a 240-wide screen x = 75. Frame 0
        // draws one die and frame 4 draws five. The sixth call only switches to state 1.
        int x = this.host.screenWidth() - 90 >> 1;
        for (int i = 0; i <= this.frame; i++) {
          drawDie(graphics, x, 201, 1);
          x += 18;
        }

        this.frame += 1;

        break;
      }
      this.state = 1;
      this.frame = 0;

      break;
    case 1:
      switch (this.frame) {
      case 0:
        // Frames 0 to 2 draw the sideways cup over fewer dice and then further left. Frame 3 draws
        // nothing. Frames 4 and 5 use the other sideways image, lifting it and moving it to x =
        // width - 88, y 110.
        int x = this.host.screenWidth() - 90 >> 1;
        for (int i = 0; i < 4; i++) {
          drawDie(graphics, x, 201, 1);
          x += 18;
        }

        drawShine(graphics, x, 204);

        graphics.setClip(x, 184, 53, 36);
        graphics.drawImage(this.cupMirrorRot90Image, x, 184, 20);

        this.frame += 1;

        break;
      case 1:
        x = this.host.screenWidth() - 90 >> 1;

        drawDie(graphics, x, 201, 1);

        drawShine(graphics, x, 204);

        graphics.setClip(x, 184, 53, 36);
        graphics.drawImage(this.cupMirrorRot90Image, x, 184, 20);

        this.frame += 1;

        break;
      case 2:
        x = (this.host.screenWidth() - 90 >> 1) - 40 - 10;
        drawShine(graphics, x, 204);

        graphics.setClip(x, 184, 53, 36);
        graphics.drawImage(this.cupMirrorRot90Image, x, 184, 20);

        this.frame += 1;

        break;
      case 3:
        this.frame += 1;

        break;
      case 4:
        x = (this.host.screenWidth() - 90 >> 1) - 40 - 10;

        drawShine(graphics, x, 204);

        graphics.setClip(x, 166, 53, 36);
        graphics.drawImage(this.cupMirrorRot270Image, x, 166, 20);

        this.frame += 1;

        break;
      case 5:
        x = this.host.screenWidth() - 88;

        drawShine(graphics, x, 204);

        graphics.setClip(x, 110, 53, 36);
        graphics.drawImage(this.cupMirrorRot270Image, x, 110, 20);

        this.state = 2;
        this.frame = 0;

        break;
      }

      break;
    case 2:
      // Even frames show the strip's first 36-pixel column and odd frames its second, and the
      // shine shifts 2 pixels either way. Six calls (frames 0 to 5) then lead to state 3.
      if (this.frame % 2 == 0) {
        int x = this.host.screenWidth() - 88;
        drawShine(graphics, x - 2, 204);

        graphics.setClip(x, 110, 36, 53);

        graphics.drawImage(this.cupImage, x, 110, 20);
      } else {
        int x = this.host.screenWidth() - 88;
        drawShine(graphics, x + 2, 204);

        graphics.setClip(x, 110, 36, 53);

        graphics.drawImage(this.cupImage, x - 36, 110, 20);
      }

      if (this.frame >= 5) {
        this.state = 3;
        this.frame = 0;

        break;
      }

      this.frame += 1;

      break;
    case 3:
      // Same shake at x 52. Each sixth frame completes one round. After two rounds the animation
      // goes to state 4; after one round it goes back to state 2.
      if (this.frame % 2 == 0) {
        int x = 52;
        int y = 110;
        drawShine(graphics, x - 2, 204);

        graphics.setClip(x, y, 36, 53);
        graphics.drawImage(this.cupImage, x, y, 20);
      } else {
        int x = 52;
        int y = 110;
        drawShine(graphics, x + 2, 204);

        graphics.setClip(x, y, 36, 53);
        graphics.drawImage(this.cupImage, x - 36, y, 20);
      }

      if (this.frame >= 5) {
        this.repeat += 1;
        if (this.repeat >= 2) {
          this.state = 4;
          this.frame = 0;
          this.repeat = 0;
          break;
        }
        this.state = 2;
        this.frame = 0;
      }
      else {
        this.frame += 1;
      }

      break;
    case 4:
      if (this.frame == 1) {
        int x = 52;
        int y = 164;
        drawShine(graphics, x, 204);

        graphics.setClip(x, y, 36, 53);
        graphics.drawImage(this.cupImage, x - 72, y, 20);
      } else {
        int x = 52;
        int y = 167;

        graphics.setClip(x, y, 36, 53);
        graphics.drawImage(this.cupImage, x - 72, y, 20);
      }

      if (this.frame >= 5) {
        this.state = 5;
        this.frame = 0;
      }
      else {
        this.frame += 1;
      }
      break;
    case 5:
      // Lasts 50 calls. Dice appear one per call with i = min(frame, 4), so frame 2 shows
      // faces[0..2]. During frames 0 to 4 the shine and cup sit just past the last die shown.
      if (this.frame < 50) {
        for (int i = 0; i < this.messages.size(); i++) {
          this.host.drawOutlinedString((String)this.messages.elementAt(i), this.host.screenWidth() - 100 >> 1, 75 + 20 * i, graphics, 20, 0, 16777215);
        }

        int x = this.host.screenWidth() - 90 >> 1;
        int i = this.frame < 5 ? this.frame : 4;

        if (this.frame < 5) {
          drawShine(graphics, x + i * 18 + 10, 204);
        }
        int k = 0;
        do { if (k > i) break;
          drawDie(graphics, x, 201, faces[k]);

          x += 18;
          k++;
        }
        while (true);

        if (this.frame < 5) {
          x -= 8;

          graphics.setClip(x, 156, 36, 53);

          graphics.drawImage(this.cupImage, x, 156, 20);
        }

        this.repeat += 1;
        if (this.repeat >= 1) {
          this.frame += 1;
          this.repeat = 0;
        }
      }
      else {
        this.state = -1;
        this.frame = 0;
        result = true;

        this.host.setInputEnabled(true); } break;
    case -1:
      result = true;
    }

    // Restores a full-screen clip so the small clips set above do not cut off whatever the caller
    // draws next.
    graphics.setClip(0, 0, this.host.screenWidth(), this.host.screenHeight());

    return result;
  }
}
