/*
 * Runs queued s-expressions one at a time on a background thread, polling every 100 ms while the
 * queue is empty. Callers add work through enqueue; the loop takes the head, forces it, then shows
 * whatever screen evaluation left in pendingDisplayable, an Alert over the canvas or any other
 * screen directly. Failures are logged and shown as an error alert that stays until dismissed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/*
 * S-expression evaluation task queue
 *
 */
public class LispTask extends Thread {
    /**
     * Checked at the top of each loop pass; run resets it to false when it starts.
     */
    public boolean stop = false;
    public Vector taskQueue = new Vector(5);
    public Displayable pendingDisplayable = null;
    public static LispTask instance = null;
    
    public void enqueue(Expr run) {
        synchronized (taskQueue) {
            taskQueue.addElement(run);
        }
    }
    
    public void run() {
        stop = false;
        while (!stop) {
            if (taskQueue.size() > 0) {
                Expr run = (Expr)taskQueue.elementAt(0);
                synchronized (taskQueue) { // remove expression from queue
                    taskQueue.removeElementAt(0);
                }
                try {
					if (GridScreen.generation != 0) {
						Expr.log("Executing s-exp: " + run.toString());
					}
				    System.gc();
					// Cleared so a screen chosen by an earlier task is not shown again.
					pendingDisplayable = null;
                    run.force(); // evaluation may set pendingDisplayable
                    if (pendingDisplayable instanceof Alert)
                        GridScreen.current.display.setCurrent((Alert)pendingDisplayable, GridScreen.current.canvas);
	                else if (pendingDisplayable != null)
					    GridScreen.showScreen(pendingDisplayable);
                } catch (Exception ex) {
                    Expr.log("Exception in LispTask:");
					Expr.log(ex.getMessage());
					ex.printStackTrace();
                    Alert errorScreen = new Alert("Error", ex.getMessage(), null, 
                                                  AlertType.ERROR);
                    errorScreen.setTimeout(Alert.FOREVER);
                    GridScreen.showScreen(errorScreen);
                }
                // Gives other threads a turn between consecutive tasks.
                Thread.yield();
            } else { // else wait for next queue update
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
            }
        }
    }
}
