package telvaro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the first startApp creates the engine canvas, shows it and starts its frame loop.
 * The engine ends the application through destroyApp once its loop leaves.
 */
public final class SshMidlet extends MIDlet {
    public static SshMidlet instance;
    private Engine engine;

    public SshMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (engine == null) {
            engine = new Engine(this);
            Display.getDisplay(this).setCurrent(engine);
            new Thread(engine).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
