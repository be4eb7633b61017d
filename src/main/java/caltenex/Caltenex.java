package caltenex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Caltenex extends MIDlet {
    /**
     * Built together with the MIDlet, so the same canvas is reused each time startApp runs.
     */
    private CarGameCanvas gameCanvas = new CarGameCanvas();

    private static Caltenex instance;

    public Caltenex() {
        super();
        // The most recently built instance is the one getInstance returns.
        instance = this;
    }

    public static void main( String[] args ) {
        new Caltenex();
    }        

    /**
     * The canvas is shown before the game thread starts, so the thread finds the MIDlet's Display
     * made; startApp can run again after a pause, and startThread then leaves the running loop.
     */
    protected void startApp() throws MIDletStateChangeException {
        Display.getDisplay( this ).setCurrent( gameCanvas );
        gameCanvas.startThread();
    }

    protected void pauseApp() {
    }

    protected void destroyApp( boolean force ) throws MIDletStateChangeException {
    }

    public static Caltenex getInstance()
    {
        return instance;
    }
}
