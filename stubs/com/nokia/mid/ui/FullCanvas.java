// Replacement for the Nokia UI API's FullCanvas, which no package registry serves: a MIDP 2 Canvas
// put in full-screen mode, so the game gets the whole screen and the soft keys as key codes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas
   extends Canvas
{
   protected FullCanvas()
   {
      setFullScreenMode(true);
   }
}
