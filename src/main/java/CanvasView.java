/*
 * Canvas that forwards key presses, key repeats and painting to a GridScreen, which also receives
 * its commands; setController must run before any event arrives.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CanvasView extends Canvas {
  public GridScreen controller;

  public void setController (GridScreen c) {
    this.controller = c;
    setCommandListener (controller);
  }

  public void keyPressed (int n) {
    controller.handleKey (n);
  }

  public void keyRepeated (int n) {
    controller.handleKey (n);
  }

  public void paint (Graphics g) {
    controller.paintGrid (g);
  }
}
