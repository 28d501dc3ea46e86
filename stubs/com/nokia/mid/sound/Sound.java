// Stand-in for the Nokia UI API's Sound, the phone's tone player, which no package registry serves.
// It takes the tone data and makes no sound here.
package com.nokia.mid.sound;

public class Sound
{
   public Sound(byte[] data, int type)
   {
   }

   public void play(int loop)
   {
   }
}
