// Replacement for the Nokia UI API's DirectGraphics, which no package registry serves. Only the
// image drawing the game calls: a vertical flip is drawn with MIDP 2's drawRegion, any other
// manipulation draws the image as it is.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
   public static final int FLIP_VERTICAL = 16384;
   private Graphics graphics;

   DirectGraphics(Graphics graphics)
   {
      this.graphics = graphics;
   }

   public void drawImage(Image image, int x, int y, int anchor, int manipulation)
   {
      int transform = manipulation == FLIP_VERTICAL ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
      graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
   }
}
