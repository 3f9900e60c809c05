/*
 * Shows a splash image while a background thread runs the midlet's initialization, then moves to
 * the main screen after a half-second wait or on a key press, whichever comes first. The
 * synchronized startGame and the started flag make showMain run only once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashCanvas extends Canvas implements Runnable {
	
    private final DHMidlet midlet;
    private Image splashImage;
    private volatile boolean started = false;
    
    SplashCanvas(DHMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        
        splashImage = DHMidlet.loadImage("/p.png");
        
        new Thread(this).start();
    }
    
    public void run() {
        // Initialize resources.
        midlet.initialize();
        
        // Wait briefly before auto-starting the game.
        synchronized(this) {
            // Nothing notifies this monitor, so the wait is a fixed 500 ms pause after initialize
            // returns.
            try { this.wait(500); }
            catch(InterruptedException ex) { }
        }
        
        startGame();
    }
    
    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, w, h);
        g.setColor(0x00FF0000);
        g.drawRect(1, 1, w-2, h-2);
        if (splashImage != null) {
            g.drawImage(splashImage, (w/2), (h/2), Graphics.HCENTER|Graphics.VCENTER);
        }
    }
    
    public void keyPressed(int keyCode) {
        startGame();
    }
    
    private synchronized void startGame() {
        if (!started) {
            started = true;
            midlet.showMain();
        }
    }
}
