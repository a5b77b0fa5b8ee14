/*
 * Draws text through an `Engine` renderer created for one texture and font, and keeps a static
 * registry of clipped, scrollable text boxes. `Engine` keeps one bound renderer, so every method
 * binds its own renderer before measuring or drawing; the registry methods save the previous
 * binding and restore it afterwards. Each registered item keeps one entry at the same index in
 * five Vectors: text, line layout, owner, box rect, and state. `addItem` lays the text out,
 * `drawItem` clips and draws it, and `scroll` moves it and recomputes which directions can still
 * scroll.
 */
package telvaro;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Engine;
import unnamed.TextBuffer;

public final class Billboard
{
   private Object renderer;
   private Image image;
   private char separator = '|';
   private int scrollSpeed = 5;
   private static Vector items = new Vector();
   private static Vector widths = new Vector();
   private static Vector owners = new Vector();
   /**
    * Each rect holds the box x, y, width and height at 0..3, a start offset at 4..5, a value
    * passed to `drawLines` at 6, and the scroll step at 7.
    */
   private static Vector rectData = new Vector();
   /**
    * Each state is an int[6]: current x at 0, y of the first line at 1, and scroll bits at 2.
    */
   private static Vector states = new Vector();
   private final static int STATE_UP_SCROLLABLE = 1;
   private final static int STATE_DOWN_SCROLLABLE = 1 << 1;

   public Billboard(Image texture, byte[] font)
   {
      image = texture;
      renderer = Engine.createRenderer(image, font);
   }

   public final void draw(Graphics g, int x, int y, TextBuffer text, int offset)
   {
      Engine.bind(renderer);
      Engine.setScrollSpeed(scrollSpeed);
      Engine.setGraphics(g);
      Engine.drawLine(text, x, y, offset);
   }

   public final int drawText(Graphics g, int x, int y, TextBuffer text, int offset, int lineLength)
   {
      Engine.bind(renderer);
      Engine.setScrollSpeed(scrollSpeed);
      Engine.setGraphics(g);
      int lineCount = 1;
      // Text shorter than `lineLength` draws as one line. Longer text is broken at `separator`,
      // and the first element of the layout gives the line count returned.
      if (Engine.getTextLength(text) < lineLength)
         Engine.drawLine(text, x, y, offset);
      else
      {
         short[] r = Engine.layout(text, null, lineLength, (short) separator);
         Engine.drawLines(text, r, 1, r[0], x, y, offset);
         lineCount = r[0];
      }
      return lineCount;
   }

   public final void setScrollSpeedValue(int speed)
   {
      scrollSpeed = speed;
      Engine.bind(renderer);
      Engine.setScrollSpeed(scrollSpeed);
   }

   public final static int count()
   {
      return items.size();
   }

   public final int measure()
   {
      Engine.bind(renderer);
      return Engine.getLineHeight();
   }

   public final int lengthOf(TextBuffer text)
   {
      Engine.bind(renderer);
      return Engine.getTextLength(text);
   }

   public static void clearAll()
   {
      items.removeAllElements();
      widths.removeAllElements();
      owners.removeAllElements();
      rectData.removeAllElements();
      states.removeAllElements();
   }

   public static void addItem(TextBuffer text, int[] rect, Billboard source)
   {
      Object state = Engine.saveState();
      Engine.bind(source.renderer);
      // Lines wrap at the box width, `rect[2]`.
      short[] widthData = Engine.layout(text, null, rect[2], (short) source.separator);
      items.addElement(text);
      widths.addElement(widthData);
      owners.addElement(source);
      rectData.addElement(rect);
      int[] misc = new int[6];
      misc[0] = rect[0] + rect[4];
      misc[1] = rect[1] + rect[5];
      states.addElement(misc);
      updateStates(items.size() - 1);
      if (state != null)
         Engine.bind(state);
   }

   private static void updateStates(int index)
   {
      int[] rect = (int[]) rectData.elementAt(index);
      short[] data = (short[]) widths.elementAt(index);
      int[] state = (int[]) states.elementAt(index);
      Billboard source = (Billboard) owners.elementAt(index);
      Engine.bind(source.renderer);
      // Up is possible while the text starts above the box top. Down is possible while the last
      // line ends below the box bottom. Example: box y 10, height 40, text y 14, and 5 lines of 10
      // end at 64, which is past 50, so the down bit is set.
      if (state[1] < rect[1])
         state[2] |= STATE_UP_SCROLLABLE;
      else
         state[2] &= ~STATE_UP_SCROLLABLE;
      int lineCount = data[0];
      if (state[1] + lineCount * Engine.getLineHeight() > rect[1] + rect[3])
         state[2] |= STATE_DOWN_SCROLLABLE;
      else
         state[2] &= ~STATE_DOWN_SCROLLABLE;
      states.setElementAt(state, index);
   }

   public static void drawItem(Graphics g, int index)
   {
      Engine.setGraphics(g);
      Object prevState = Engine.saveState();
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipWidth = g.getClipWidth();
      int oldClipHeight = g.getClipHeight();
      Billboard source = (Billboard) owners.elementAt(index);
      Engine.bind(source.renderer);
      Engine.setScrollSpeed(source.scrollSpeed);
      // draw billboard area
      int[] rect = (int[]) rectData.elementAt(index);
      g.setClip(rect[0], rect[1], rect[2], rect[3]);
      short[] w = (short[]) widths.elementAt(index);
      int[] state = (int[]) states.elementAt(index);
      TextBuffer item = (TextBuffer) items.elementAt(index);
      Engine.drawLines(item, w, 1, w[0], state[0], state[1], rect[6]);
      if (prevState != null)
         Engine.bind(prevState);
      // The previous clip is restored only if it had a non-zero size.
      if (oldClipWidth != 0 && oldClipHeight != 0)
         g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
   }

   public static int getState(int index)
   {
      int[] state = (int[]) states.elementAt(index);
      return state[2];
   }

   public static void scroll(int index, boolean downward)
   {
      int[] rect = (int[]) rectData.elementAt(index);
      short[] w = (short[]) widths.elementAt(index);
      int[] state = (int[]) states.elementAt(index);
      Billboard source = (Billboard) owners.elementAt(index);
      Engine.bind(source.renderer);
      int s = getState(index);
      // Scrolling up moves the text down by `rect[7]`, but never below its start position `rect[1]
      // + rect[5]`.
      if ((s & STATE_UP_SCROLLABLE) != 0 && !downward)
      {
         state[1] += rect[7];
         if (state[1] > rect[1] + rect[5])
            state[1] = rect[1] + rect[5];
         states.setElementAt(state, index);
         updateStates(index);
         state[2] = getState(index);
         states.setElementAt(state, index);
      }
      else if ((s & STATE_DOWN_SCROLLABLE) != 0 && downward)
      {
         int lineCount = w[0];
         state[1] -= rect[7];
         int end = state[1] + lineCount * Engine.getLineHeight();
         int bottom = rect[1] + rect[3];
         // Scrolling down stops the last line rising above the box bottom. Example: bottom 50, 5
         // lines of 10, y 6, step 8 gives y -2 and an end of 48, so y is raised to 0, and
         // `updateStates` then clears the down bit.
         if (end <= bottom)
            state[1] += bottom - end;
         states.setElementAt(state, index);
         updateStates(index);
         state[2] = getState(index);
         states.setElementAt(state, index);
      }
   }

   public final Object getRenderer()
   {
      return renderer;
   }
}
