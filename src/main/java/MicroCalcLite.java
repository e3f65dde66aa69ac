import javax.microedition.midlet.MIDlet;

// just instantiates a spreadsheet screen and takes care of the MIDlet
// lifecycle
//
public final class MicroCalcLite extends MIDlet {
	public GridScreen calc;

	public MicroCalcLite() {
		super();
		CanvasView view = new CanvasView();
		calc = new GridScreen(this, view);
		// The view and the screen each need the other, so the controller is set only after both
		// exist.
		view.setController(calc);
	}

	public void destroyApp(boolean unconditional) {
		calc.stopWorker();
	}

	public void startApp() {
		calc.start();
	}

	public void pauseApp() {
		calc.onHidden();
	}

}
