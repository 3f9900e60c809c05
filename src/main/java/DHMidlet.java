/*
 * Drives the MIDlet lifecycle. The first start shows a splash canvas, later starts resume the game
 * screen, and pausing stops the game. initialize builds the game view and its string table once
 * and hands the table to the view. showMain then makes the view current and starts play.
 * Destruction saves the game, stops it and clears the purchase worker reference.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class DHMidlet extends MIDlet {
	private GameView		gameScreen;
	private StringTable		stringTable;
	private boolean         initialized     = false;
	public String           screenSizeHint;
	

	public void startApp() {
		Displayable cur = Display.getDisplay(this).getCurrent();
		// No current screen means a first launch rather than a resume after pauseApp.
		if (cur == null) {
			Display.getDisplay(this).setCurrent( new SplashCanvas(this) ); // set Canvas now
		} else {
			if( cur == gameScreen ) {
				gameScreen.startGame();
			}
			Display.getDisplay(this).setCurrent(cur);
		}

	}

	public void pauseApp() {
		if( Display.getDisplay(this).getCurrent() == gameScreen ) {
			gameScreen.stopGame();
        }
    }

	public void destroyApp( boolean unconditional ) {
		if (gameScreen != null) {
			gameScreen.saveGame(true);
			gameScreen.stopGame();
			// exit thread for purchase requests if one is active
			PurchaseManager.worker = null;
		}
    }


	// ------------------------------------------------------------------------	
	private void quit() {
		destroyApp(false);
		notifyDestroyed();
	}

	public synchronized void initialize() {
		// The flag and the synchronized modifier together ensure the view and string table are
		// built only once, however often showMain runs.
		if (initialized) return;
		initialized = true;

		screenSizeHint		= getAppProperty("MIDlet-For-ScreenSize");
		gameScreen = 	 new GameView(this);
		stringTable =	 new StringTable(gameScreen, System.getProperty("microedition.locale"), System.getProperty("microedition.encoding"));
		gameScreen.text = stringTable;
		
	}


	void showMain() {
		initialize();
        Display.getDisplay(this).setCurrent(gameScreen);
		gameScreen.startGame();
    }

	void exitApp(){
		quit();
	}


	static Image loadImage(String fileName) {
		Image image = null;
		try {
			image = Image.createImage(fileName);
		} catch (IOException e) {
			System.out.println("Error loading Image " + fileName + " "
					+ e.getMessage());
		}
		// Null when the image resource cannot be loaded, so callers must check before drawing.
		return image;
	}
	
}
