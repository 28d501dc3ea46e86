// Replacement for the Nokia UI API's DirectUtils, which no package registry serves. It hands out a
// DirectGraphics that draws through the given MIDP 2 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
   public static DirectGraphics getDirectGraphics(Graphics graphics)
   {
      return new DirectGraphics(graphics);
   }
}
