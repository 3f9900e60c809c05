/*
 * Runs the game as a state machine on its own thread. run() calls updateState, then render and
 * flushGraphics, and then waits out the rest of a frameDelay-millisecond frame. Key events append
 * single action bits to the 32-entry keyHistory ring, or directly switch between play, inventory,
 * map and the pause menu. updateState consumes those entries either directly, for movement and
 * inventory moves, or through pollInput, which turns them into held and was-held flags for
 * edge-triggered menu and text input. The int field state selects both the update branch and the
 * drawing branch, and stateTicks counts updates since the last state change, so many states do
 * their one-time work on tick 1. Most game data is static and shared with SceneRenderer (level),
 * GameUtils and the purchase classes; showing a PurchaseForm stops the loop with stopGame, and
 * commandAction restarts it with startGame.
 */
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

class GameView extends GameCanvas implements Runnable, CommandListener
{
  /**
   * Target frame length in milliseconds. run waits frameDelay+1 minus the time spent updating and
   * drawing; it is 200 from a new game and 44 from the title screen.
   */
  private static int frameDelay=200;
  private PurchaseForm menu;
  private PurchaseManager save;
  /**
   * Frames left for the "Demo"/"Unlocked" banner. render decrements it once per frame and draws
   * the text only while bit 3 is set, so it blinks 8 frames on, 8 off.
   */
  public static int bannerTimer=0;
  private final DHMidlet midlet;
  /**
   * The run loop keeps going only while this holds the thread executing it; stopGame sets it to
   * null, so the loop ends after its current pass.
   */
  private Thread thread=null;
  /**
   * While paused, updateState skips the state switch and feeds only the pause menu, using input
   * flag index 2.
   */
  private boolean paused=false, menuOpen=false;
  public static StringTable        text;
  public static SoundPlayer sound;
  public static GameUtils utils=new GameUtils();
  /**
   * Milliseconds the last frame waited after its work, or 0 when the work took the whole frame
   * budget.
   */
  public long frameLag=0;
  public boolean exitRequested=false;
  public static boolean redraw=false;
  public Canvas fullScreenCanvas=null;
  public static boolean noSound=true;
  public static int pendingKey=0, spare=0, scrollOffset=0, cursorStep=0;
  public static int[] actionBuffer=new int[30];
  public static int screenWidth, screenHeight;
  public static Image    titleImage, iconSheet, itemSheet, overlayImage, logoImage;
  //bits stored in the key history
  private static final int 
    UP=2, LEFT=4, RIGHT=0x20, DOWN=0x40, FIRE=0x100, STRAFE_LEFT=0x200, STRAFE_RIGHT=0x400;   
  //index 0 is used while playing, index 2 while the pause menu is open
  private static boolean
    upHeld[]=new boolean[3],   upWasHeld[]=new boolean[3],
    downHeld[]=new boolean[3],downWasHeld[]=new boolean[3],
    leftHeld[]=new boolean[3], leftWasHeld[]=new boolean[3],
    rightHeld[]=new boolean[3],rightWasHeld[]=new boolean[3],
    okHeld[]=new boolean[3], okWasHeld[]=new boolean[3], 
    cancelHeld[]=new boolean[3];   
  public static boolean[] pressedFlags=new boolean[3];
  public static boolean[] releasedFlags=new boolean[3];
  /**
   * Action bits for the current tick. pollInput overwrites it each update with the one history
   * entry it consumes (or 0), so clearing bits in keyReleased lasts at most until the next update.
   */
  public static int keyState=0;
  public static int inputMask=0;
  public static int stepSize=1;
  /**
   * Incremented before the state switch on every unpaused update, so a state entered with
   * stateTicks=0 sees 1 on its first update; states 6, 8, 11 and 13 (through render) use that for
   * one-time work.
   */
  public static int stateTicks=0;
  /**
   * Current game state: 0/1 start-up, 2 new game, 3 play, 4 level end, 5 wait text, 6 level load,
   * 7 death, 8 title, 9 main menu, 11 intro scroll, 12 inventory, 13 map, 14 exit, 15-21 purchase
   * and licence steps, 22 purchase form shown.
   */
  public static int state=0;
  /**
   * Set by toggleMenu only when a visible pause menu is closed.
   */
  public static boolean menuCloseRequest;
  public static final Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
  public static final int fontHeight=font.getHeight();
  /**
   * Entries per menu page; navigateMenu wraps the selection within the current page's count, and
   * drawMenu draws page 1 from entry 8.
   */
  public static final byte menuItemCounts[]={6,3,5};
  /**
   * menuSelection is relative to the current page; menuPage 0 is the main/pause menu.
   */
  public static int menuSelection=1, menuPage=0;
  /**
   * Entry flags for page 0. Entries 0 and 3 follow the stored record flags, entry 4 (save) is
   * switched on when a level finishes loading and off on death or on leaving the game.
   */
  public static boolean menuEnabled[]=new boolean[7];  
  //sine and cosine scaled by 16384, for five and six steps
  public static int[] sinTable={0,9630,15582,15582,9630,0,0,8192,14188,16384,14188,8192,0};
  /**
   * Entries 0-5 step 36 degrees from 0 to 180, entries 6-12 step 30 degrees; for example
   * sinTable[1]=9630 is 16384 times sin 36 degrees and cosTable[9]=0 is cos 90 degrees.
   */
  public static int[] cosTable={16384,13255,5063,-5063,-13255,-16384,16384,14188,8192,0,-8192,-14188,-16384};
  /**
   * Renderer and data of the current level; null on the title and between levels, which makes
   * loadLevel build a new one.
   */
  public static SceneRenderer level;
  /**
   * Top-left corner of the centred play area, set by loadLevel from the screen size.
   */
  public static int boardOffsetY, boardOffsetX;
  //ring buffer of pressed keys, read one per tick
  public static int keyHistory[]=new int[32];
  /**
   * Both indices are pre-incremented and masked with 31; equal indices mean nothing is waiting.
   * Writing 32 entries ahead of the reader makes them equal again, so those entries then read as
   * empty.
   */
  public static int keyWriteIndex, keyReadIndex;
  /**
   * Screen position of the small icon shown while something can be picked up.
   */
  public static int pickupIconX, pickupIconY;
  /**
   * Square that ends the level when the player steps on it in state 3.
   */
  public static int exitX,exitY;
  /**
   * Player square on the 32x32 level grid.
   */
  public static int playerX, playerY;
  /**
   * dexterity works as an attack cooldown: a hit sets hitFlashTimer to it and further attacks wait
   * until the timer, decremented once per play update, reaches 0. drawStats shows 30-dexterity, so
   * lower values display as better.
   */
  public static int health,maxHealth,dexterity,attack,defense,damageDisplay,hitFlashTimer;
  /**
   * Set when health changes so render redraws the health bar once.
   */
  public static boolean hudDirty=true;
  /**
   * Set when slot 12 changes so render redraws the equipped item icon in the panel.
   */
  public static boolean needsBanner=true;
  /**
   * messageTimer is a text offset shown over the view (0 for none); messageHold is how many more
   * frames it stays.
   */
  public static int messageTimer,messageHold;
  public static boolean showPickupIcon=false;
  /**
   * Remembers that the pickup icon was drawn, so the next frame without it redraws the panel over
   * that spot.
   */
  public static boolean pickupFlag=false;
  /**
   * Facing the direction arrow was last drawn for; render redraws the arrow only when this differs
   * from facing.
   */
  public static int lastFacing;
  /**
   * 0-3, turning right adds 1; facing 0 moves forward to decreasing y, 1 to increasing x, 2 to
   * increasing y, 3 to decreasing x.
   */
  public static int facing=0;
  /**
   * Indexed by the side of the compass the damage came from; see takeDamage.
   */
  public static int[][] floatingTexts = new int[4][2];// 0=value 1=age 
  /**
   * During play each nonzero entry is a 1-based index into level.itemKind. From leaving a
   * level until state 6 places the items again, each entry holds the item parameter itself.
   */
  public static byte[] inventory=new byte[16];
  /**
   * Pixel size of one item icon: 24 on the 160-pixel layout, 16 otherwise.
   */
  public static int iconSize;
  //slots 0-7 are the backpack, 8-15 the equipment and drop slots
  public static int[][] inventorySlots=new int[16][2];
  /**
   * selectedSlot is -1 when nothing is picked; cursorSlot is where the red frame sits.
   */
  public static int cursorSlot,selectedSlot;
  /**
   * Set by the drop soft key in the inventory so the queued FIRE drops the selected item instead
   * of swapping; cleared after every inventory update.
   */
  public static boolean specialAction=false;
  //equipment slot for each item type
  public static int[] equipSlot=
      {8,12,11,10,13,9,0x40,15,12};
  public static boolean textPending=false;
  /**
   * Maps parameter-1 to a name number, which drawBoardItems adds to StringTable.LABEL_DEX to find
   * the item name.
   */
  public static byte[] itemKinds=
  {
    1,2,3,0,0,0,0,0,4,5,
    6,7,0,0,0,0,8,9,10,0,
    0,0,0,0,11,12,13,0,0,0,
    0,0,14,15,16,17,0,0,0,0,
    18,19,0,0,0,0,0,0,20,0,
    0,0,0,0,0,0,21,22,0,0,
    0,0,0,0,23,24,25,26,27,28,
    29,0
  };
  /**
   * flashPhase runs 0 up to 15 and back, one step per call of drawWrappedText with colour 1;
   * flashDir is the current step.
   */
  public static int flashPhase=0;
  public static int flashDir=1;
  /**
   * 1-based. loadLevel reads level data (chapter+1)>>1, chapters above 3 use the second wall
   * textures and a flipped view, and state 6 sends chapter 6 back to the title.
   */
  public static byte chapter;
  /**
   * Scrollable text over the view. While it is non-null, play in state 3 only scrolls it and waits
   * for FIRE.
   */
  public static StringBuffer overlayText;
  public static byte[] textBytes;  
  /**
   * 1-based labels for the left and right soft keys; drawStatusBar receives them minus 1, so 0
   * shows no label.
   */
  public static int messageIndex=0, statusIndex=0;
  /**
   * Makes render redraw the soft key bar once.
   */
  public static boolean headerDirty=false;
  /**
   * Makes the next in-level render clear the screen and redraw the panel through drawTransition.
   */
  public static boolean clearBackground;
  /**
   * True when the screen fits the panel below the view; the small layout without it draws the
   * health bar at the top left instead.
   */
  public static boolean hasPanel;
  /**
   * Read by state 6 to restore stored data instead of starting the chapter fresh; both are cleared
   * once the level is set up.
   */
  public static boolean loadRequested=false;
  public static boolean restartRequested=false;
  /**
   * Pixels left off the bottom of the panel image when drawTransition clips to it.
   */
  public static int panelOffset=0;
  /**
   * lastFps holds the frames counted in the last second of run.
   */
  public long lastFps=0, frameCounter=0;

  GameView( DHMidlet _m )
  {
    // Passing false keeps key events flowing to keyPressed and keyReleased, which feed the key
    // history.
    super(false);
    midlet=_m;
    // State 0 makes the first update load the title images.
    state=0;
  }
  
  /**
   * Called by the platform for each release; see keyState for how long the cleared bits last.
   */
  public void keyReleased(int keyCode) 
  {
    switch(getGameAction(keyCode))
    {
      case Canvas.UP:    keyState&=~UP;break;
      case Canvas.LEFT:  keyState&=~LEFT;break;
      case Canvas.RIGHT: keyState&=~RIGHT;break;
      case Canvas.DOWN:  keyState&=~DOWN;break;
      case Canvas.FIRE:  keyState&=~FIRE;break;
    }
  }
  
  /**
   * Called by the platform, apart from the run loop thread. It changes state directly only for the
   * play/inventory/map cycle and the menu, and queues all other input in keyHistory for
   * updateState.
   */
  public void keyPressed(int keyCode) 
  {
    // The right soft key or GameUtils.hashKey cycles play -> inventory (12) -> map (13) -> play,
    // unless the pause menu or an overlay text is up. In the inventory with the drop label shown
    // it queues FIRE with specialAction instead, and in other states it opens or closes the menu.
    if((keyCode==GameUtils.rightSoftKey||keyCode==GameUtils.hashKey)&&!menuOpen&&overlayText==null)
    {
      if(state==3)
      {
        //open the inventory
        cursorSlot=0;
        selectedSlot=-1;
        state =12;
        setStatusIndex(StringTable.LABEL_MAP);
        specialAction=false;
      }
      else if( state==12)
      {
        if(statusIndex==StringTable.LABEL_DROP)
        {
          specialAction=true;keyWriteIndex++;keyWriteIndex&=31;
          keyHistory[keyWriteIndex]=FIRE;
        }
        else
        {
          state =13;stateTicks=0;
          setStatusIndex(StringTable.LABEL_BACK);
        }
      }
      else if( state==13)
      {
          state=3;
          setStatusIndex(StringTable.LABEL_ITEMS);
      }
      else { toggleMenu(); }
    }
    else if((keyCode==GameUtils.leftSoftKey||keyCode==GameUtils.starKey)&&state==13&&!menuOpen&&overlayText==null)
    {
      toggleMenu();
    }
    else
    {
      // The left soft key and star become FIRE. Digits 1, 3, 7, 9 and the raw star and pound codes
      // are kept as key codes so the cases below can tell them apart; any other key is mapped
      // through getGameAction.
      int action=(keyCode==GameUtils.leftSoftKey||keyCode==GameUtils.starKey)?Canvas.FIRE:
        (keyCode!=KEY_NUM1&&keyCode!=KEY_NUM3&&keyCode!=KEY_NUM7&&keyCode!=KEY_NUM9&&keyCode!=KEY_STAR&&keyCode!=KEY_POUND)?getGameAction(keyCode):keyCode;
      switch(action)
      {
        // Each case pre-increments the write index, masks it into 0-31 and stores one action bit
        // there.
        case Canvas.UP:             keyWriteIndex++; keyWriteIndex&=31; keyHistory[keyWriteIndex]=UP; 
                                    break;
        case Canvas.LEFT:           keyWriteIndex++; keyWriteIndex&=31; keyHistory[keyWriteIndex]=LEFT; 
                                    break;
        case Canvas.RIGHT:          keyWriteIndex++; keyWriteIndex&=31; keyHistory[keyWriteIndex]=RIGHT; 
                                    break;
        case Canvas.DOWN:           keyWriteIndex++; keyWriteIndex&=31; keyHistory[keyWriteIndex]=DOWN; 
                                    break;
        case Canvas.FIRE:           keyWriteIndex++; keyWriteIndex&=31; keyHistory[keyWriteIndex]=FIRE; 
                                    break;
        // Reached only when the first branch did not take the key, for example while the menu is
        // open or an overlay text shows; it runs the same play/inventory/map cycle.
        case KEY_POUND:
          if(state==3)
          {
            cursorSlot = 0;
            selectedSlot =-1;
            state = 12;
            setStatusIndex(StringTable.LABEL_MAP);
            specialAction =false;
          }
          else if (state == 12)
          {
            if (statusIndex == StringTable.LABEL_DROP)
            {
              specialAction = true;
              keyWriteIndex++;
              keyWriteIndex &= 31;
              keyHistory[keyWriteIndex] = FIRE;
            }
            else
            {
              state = 13;
              stateTicks = 0;
              setStatusIndex(StringTable.LABEL_BACK);
            }
          }
          else if (state == 13)
          {
            state =3;
            setStatusIndex(StringTable.LABEL_ITEMS);
          }
          else { toggleMenu(); }
          break;
        case KEY_STAR:
                                    keyWriteIndex++; keyWriteIndex&=31; keyHistory[keyWriteIndex]=FIRE; 
                                    break;
        // Diagonal digits strafe: 1 and 7 left, 3 and 9 right, relative to facing.
        case KEY_NUM1:case KEY_NUM7:
                                    keyWriteIndex++; keyWriteIndex&=31; keyHistory[keyWriteIndex]=STRAFE_LEFT; 
                                    break;
        case KEY_NUM3:case KEY_NUM9:
                                    keyWriteIndex++; keyWriteIndex&=31; keyHistory[keyWriteIndex]=STRAFE_RIGHT; 
                                    break;
      }
    }
  }
  
  public void toggleMenu() 
  {
    // States 0 and 1 never pause. States 8, 9, 0 and 1, and any state without a level, show no
    // menu, so a pause there is undone straight away.
    if(state!=1&&state!=0)paused=!paused;
    // When paused, the menu opens only where one is drawn.
    if(paused)
    {
      if(sound!=null)
        sound.stopSound();
      // A menu needs a level, because drawMenu places it from level.originY.
      menuOpen=state!=8&&state!=9&&state!=1&&state!=0&&level!=null;
      // Otherwise the pause is undone at once, so a state without a menu keeps running.
      if(menuOpen)menuSelection=0;
      else paused=false;
    }
    else 
    {
      if(menuOpen)menuCloseRequest=true;
      menuOpen=false; 
    }
    // The status bar is redrawn because drawStatusBar hides the soft key labels while the menu is
    // open.
    headerDirty=true;
  }
  
  /**
   * Full screen mode is set once; later calls only start a new loop thread. The final toggleMenu
   * does nothing in states 0 and 1 but otherwise flips paused. Resuming during play therefore
   * opens the pause menu, and coming back from the purchase form, where paused was true, unpauses.
   */
  public synchronized void startGame() 
  {
    if (fullScreenCanvas == null) {
      setFullScreenMode(true);
      fullScreenCanvas = this;
    }
    thread = new Thread(this);
    
    thread.start();
    toggleMenu();
  }

  /**
   * Clearing thread ends the run loop after its current pass; the state is kept, so startGame
   * continues where it stopped.
   */
  public synchronized void stopGame() 
  { 
    if(sound!=null)
      sound.stopSound();
    thread = null; 
  }
  
  /**
   * One pass per frame: update, draw if the thread is still current, then sleep out the frame.
   */
  public void run() 
  {
    long endTime=0,startTime=0,fpsTime=System.currentTimeMillis();
    Thread currentThread = Thread.currentThread();

    while (currentThread == thread) 
    {                 
      startTime=System.currentTimeMillis();
      // When the canvas is not visible only start-up states advance, so initialisation finishes
      // while another screen shows.
      if(isShown())
      {
        updateState();
        // updateState may have called stopGame to show a purchase form; drawing is skipped then.
        if(thread!=null)
        {
          render();
          flushGraphics();
        }
      }
      else if(state==1||state==0)
      {
        updateState();
      }
      // Set by state 14.
      if(exitRequested)midlet.exitApp();

      endTime=System.currentTimeMillis();      
      // Counts frames and stores the count every time more than a second has passed.
      if((endTime-fpsTime)>1000)
      {
        fpsTime=System.currentTimeMillis();
        lastFps=frameCounter;
        frameCounter=0;
      }
      else frameCounter++;
      try 
      {
        // For example with frameDelay 44 and 15 ms of work the loop waits 30 ms, so a frame takes
        // about 45 ms; past the budget it waits only 2 ms.
        if((endTime-startTime)<frameDelay+1)
        {
          // wait needs the monitor and releases it while waiting, so the synchronized startGame
          // and stopGame can run meanwhile.
          synchronized(this)
          {
            this.wait(frameDelay+1-(endTime-startTime));
          }
          frameLag=frameDelay+1-(endTime-startTime);
        }
        else 
        {
          synchronized(this)
          {
            this.wait(2);
          }
          frameLag=0;
        }
      } catch(InterruptedException ie) { }
    }
  }
  
  /**
   * Handles the PurchaseForm's commands. Buy on the form's first page only moves the form to its
   * confirmation. Any other command picks the next game state from the form's state, hands the
   * display back to this canvas, detaches and drops the form, and restarts the loop if it was
   * stopped.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    if(command==PurchaseForm.buyCommand&&menu.state==0)
    {
      menu.showConfirm();
    }
    else
    {
      // Fallback next state: the form opened from the title (22) returns to the menu, and
      // otherwise state 17 goes to the title and everything else to exit. A form in state 3 keeps
      // the game state (15 or 16) so the branches below can still tell them apart.
      if(state==22)state=9;
      else if(menu.state!=3)state=state==17?8:14;
      stateTicks=0;
      if(command==PurchaseForm.yesCommand&&menu.state==1)
      {
        save.sendSms();
        state=19;
      }
      else if(command==PurchaseForm.yesCommand&&menu.state==2)
      {
        state=20;
        StringBuffer buffer=new StringBuffer(text.getString(StringTable.TEXT_WAIT));
        GameUtils.computeLineCount(font,fontHeight,buffer,screenWidth-24,(screenHeight>>1)-8);
      }
      else if(command==PurchaseForm.yesCommand&&menu.state==3)
      {
        save.requestPurchase();
        // Requesting the purchase waits in 17 when started from the title prompt (15) and in 18
        // otherwise.
        state=state==15?17:18;
      }
      else if((command==PurchaseForm.backCommand||command==PurchaseForm.noCommand)&&menu.state==3||(command==PurchaseForm.buyCommand||command==PurchaseForm.exitCommand)&&menu.state==3)
      {
        state=state==15?8:14;
      }
      Display.getDisplay(midlet).setCurrent(this);
      menu.setCommandListener(null);
      menu.setItemStateListener(null);
      menu=null;
      // The loop was stopped while the form was up; startGame's toggleMenu and the next line leave
      // the game unpaused.
      if(thread==null)startGame();
      paused=false;
    }
  }
  
  /**
   * Advances the current state by one tick. While paused it only moves the pause menu with the
   * index-2 input flags. Every call ends with pollInput, which consumes one more key history
   * entry.
   */
  void updateState() 
  {
    if(!paused)
    {
      stateTicks++;
      switch (state)
      {
        case 0:
          // Only images and screen size load here; state 1 does the rest on the next update.
          titleImage=DHMidlet.loadImage("/t.png");
          logoImage=DHMidlet.loadImage("/ic.png");
          screenWidth=this.getWidth();
          screenHeight=this.getHeight();
          state =1;
          break;
        case 1:
          try
          {
            // Sound is used only when the MMAPI Player class exists on the device; otherwise sound
            // stays null and every sound call below is skipped.
            Class.forName("javax.microedition.media.Player");
            sound=new SoundPlayer();
            noSound=false;
          }
          catch(ClassNotFoundException e)
          {
            noSound=true;
          }
          if(sound!=null)SoundPlayer.soundEnabled=true;
          save=new PurchaseManager(midlet,2,10000);
          save.checkLicense();
          // Without a licence the banner shows for 100 frames.
          if(!PurchaseManager.licensed){bannerTimer=100;}
          screenWidth=this.getWidth();
          screenHeight=this.getHeight();
          boardOffsetY=0;
          boardOffsetX=0;
          pickupIconX=0;
          pickupIconY=screenHeight-12;
          // Enables every page-0 entry except 4 (save), which exists only during play.
          for(int i=0;i<menuItemCounts[0];i++)menuEnabled[i]=true;
          menuEnabled[4]=false;
          GameUtils.initSoftKeys(this);
          state =8;
          stateTicks = 0;
        break;
        case 2:
          //new game
          if(sound!=null) { sound.stopSound(); }
          // Stats and inventory are reset even when loading; state 6 then restores stored data if
          // loadRequested or restartRequested is set.
          chapter =1;
          for(int n=0;n<16;n++){inventory[n]=0;}
          health=32;maxHealth=63;dexterity=10;defense=5;attack=6;
          keyWriteIndex=0;keyReadIndex=0;
          state =6;
          stateTicks = 0;
          frameDelay=200;
        break;
        case 3:
          //playing
          if(overlayText!=null)
          {
            // Up/down scroll the overlay by one line per new press, within 0 and
            // lineCount-visibleLines; FIRE closes it and forces a full redraw.
            if(upHeld[0]&&!upWasHeld[0]&&GameUtils.scrollTop>0)
            {
              GameUtils.scrollTop--;
            }
            else if(downHeld[0]&&!downWasHeld[0]&&GameUtils.scrollTop<GameUtils.lineCount-GameUtils.visibleLines)
            {
              GameUtils.scrollTop++;
            }
            if(okHeld[0]&&!okWasHeld[0])
            {
              overlayText=null;
              clearBackground=true;
            }
          }
          else
          {
            // Movement is worked out on a copy of the position and applied only if the target
            // square is free.
            int startX=playerX;
            int startY=playerY;
            int targetX=playerX;int targetY=playerY;
            // Attack cooldown; see dexterity.
            if(hitFlashTimer>0)hitFlashTimer--;
  
              // Play reads one history entry here. pollInput at the end of the update consumes
              // another, so up to two keys are taken per tick and the one read here never reaches
              // the held flags.
              if(keyReadIndex!=keyWriteIndex)
              {
                keyReadIndex++;
                keyReadIndex&=31;
                // Forward and back move along the facing; for facing 1 forward is x+1 and back is
                // x-1.
                if(keyHistory[keyReadIndex]==UP)
                {
                 if(facing==0){targetY--;}else
                 if(facing==1){targetX++;}else
                 if(facing==2){targetY++;}else
                 if(facing==3){targetX--;}
                }
                if(keyHistory[keyReadIndex]==DOWN)
                {
                 if(facing==0){targetY++;}else
                 if(facing==1){targetX--;}else
                 if(facing==2){targetY--;}else
                 if(facing==3){targetX++;}
                }
                // Strafing moves sideways to the facing: with facing 0, STRAFE_LEFT is x-1 and
                // STRAFE_RIGHT is x+1.
                if(keyHistory[keyReadIndex]==STRAFE_LEFT)
                {
                  if(facing==0){targetX--;}else
                  if(facing==1){targetY--;}else
                  if(facing==2){targetX++;}else
                  if(facing==3){targetY++;}
                }
                if(keyHistory[keyReadIndex]==STRAFE_RIGHT)
                {
                  if(facing==0){targetX++;}else
                  if(facing==1){targetY++;}else
                  if(facing==2){targetX--;}else
                  if(facing==3){targetY--;}
                }
  
                // Turning never changes the target, so this test only passes for moves; any move
                // clears the message.
                if((playerX!=targetX||playerY!=targetY)&&!level.isBlocked(targetX,targetY))
                {
                  playerX=targetX;
                  playerY=targetY;
                  messageTimer=0;
                }
                // Turns keep 0-3 by wrapping, for example left from 0 gives 3.
                if(keyHistory[keyReadIndex]==LEFT)
                {
                  facing--;
                  if(facing<0)facing=3;
                  messageTimer = 0;
                }
                if(keyHistory[keyReadIndex]==RIGHT)
                {
                  facing++;
                  if(facing>3)facing=0;
                  messageTimer = 0;
                }
                if(keyHistory[keyReadIndex]==FIRE)
                {
                  // During the cooldown damage is 0, which matches neither branch below, so FIRE
                  // does nothing then.
                  int damage=(hitFlashTimer!=0)?0:level.attackAt(playerX,playerY,attack,dexterity,false);
                  if(damage==-1)
                  {
                    //nothing to attack, so use what is in front
                    if(level.tryMove(playerX,playerY,false)==0)
                    {
                      messageTimer=level.useAt(playerX,playerY,false);
                      if(messageTimer!=0){messageHold=30;}
                      showPickupIcon=(level.tileFlags[playerX][playerY]&1)!=0;
                    }
                  }
                  else if(hitFlashTimer<=0)
                  {
                    // The hit number shows while hitFlashTimer counts down from dexterity; with
                    // dexterity 10 that is 10 updates.
                    damageDisplay=damage;hitFlashTimer=dexterity;
                    if(sound!=null)sound.playSwipe();
                  }
                }
              }
  
            //the demo ends at this square
            if(playerX==23&&playerY==10&&!PurchaseManager.licensed) {state=4;stateTicks=0;}
            else if( playerX==exitX&&playerY==exitY)
            {
              state = 4;
              stateTicks = 0;
              for(int n=0;n<16;n++){if(inventory[n]!=0)inventory[n]=level.itemKind[inventory[n]-1];if(inventory[n]==49)inventory[n]=0;}
              GameUtils.saveGame(true,this,level);
            }
            else
            {
              // Both triggers run on a move: the square left is deactivated and the new one
              // activated, whose result decides the pickup icon.
              if((playerX!=startX)|(playerY!=startY))
              {
                level.activateTrigger(startX,startY,false);
                showPickupIcon=level.activateTrigger(playerX,playerY,true);
              }
  
              // Level flags, visibility for the map, and units advance once per play update when
              // not leaving the level.
              level.tickFlags();
              level.markVisible(playerX,playerY,facing);
              level.tickUnits();
            }
          }
            // Chooses the left soft key label from probes at the player square: attack if a target
            // is in reach, otherwise a tryMove or useAt text shifted into the label range, or no
            // label.
            if(level!=null)
            {
              if(level.attackAt(playerX,playerY,attack,dexterity,true)==1)
              {
                setMessageIndex(StringTable.LABEL_ATTACK);
                break;
              }
              int textNum=level.tryMove(playerX,playerY,true);
              if(textNum!=0){setMessageIndex(textNum+StringTable.LABEL_MENU); break;}
              textNum=level.useAt(playerX,playerY,true);
              if(textNum!=0){textNum+=StringTable.LABEL_ATTACK;}
              setMessageIndex(textNum);
            } break;
        case 4:
          //end of level
          if(!PurchaseManager.licensed)
          {
            state=15;
            menuEnabled[0]=false;
            menuEnabled[4]=false;
            menuSelection=1;
            menuPage=0;
            level=null;
            stateTicks=0;
            setMessageIndex(0);
            setStatusIndex(0);
            break;
          }
          chapter++;
          // Dropping the renderer makes loadLevel rebuild it, which reloads textures for the new
          // chapter.
          level=null;
          state=6;
          stateTicks=0;
          keyWriteIndex=0;
          keyReadIndex=0;
          break;
        case 5:
          {
            // The wait text is laid out once here for the purchase states.
            state=15;
            StringBuffer buffer=new StringBuffer(text.getString(StringTable.TEXT_WAIT));
            GameUtils.computeLineCount(font,fontHeight,buffer,screenWidth-24,(screenHeight>>1)-8);
            stateTicks=0;
            break;
          }
        case 6:
          //load the chapter text first, then the level
          if (stateTicks == 1&&!loadRequested&&!restartRequested)
            {
            // Chapter text is read from "/<chapter>.txt" into at most 512 bytes. A shorter file
            // ends with EOFException and keeps the bytes read, any other error shows no text. The
            // level loads on the next tick while the text is drawn with "Loading...".
            textBytes = null;
            textBytes = new byte[512];
            try
            {
              DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/" + chapter + ".txt"));
              input.readFully(textBytes);
              input.close();
              }
              catch (EOFException eofException) { }
              catch (Exception e) { textBytes = null; }
              overlayText = null;
              if (textBytes != null) { overlayText = new StringBuffer(StringTable.decodeUtf8(textBytes)); GameUtils.scrollTop=0;GameUtils.computeLineCount(font,fontHeight,overlayText ,screenWidth-24,(screenHeight>>1)-8); }
              textBytes=null;
              break;
            }
            // Chapter 6 returns to the title and discards pending keys.
            if (chapter == 6) { keyReadIndex = keyWriteIndex; state =8; stateTicks=0; break; }

            // Stored data is read once before the level exists and once after it is built, passing
            // the level.
            if(loadRequested||restartRequested){GameUtils.loadGame(!restartRequested,this,null,false);}
            loadLevel();
            for (int n = 0; n < 4; n++){floatingTexts[n][0] = 0; floatingTexts[n][1] = 0;}
            if (!loadRequested&&!restartRequested||state==4)
            {
              if (chapter != 1||state==4)
              {
                // The carried items, held as parameters since the exit, go into item slots 32-47
                // and the inventory points at them again. For n=0 the item is written to
                // itemKind[32] and inventory[0] becomes 33, which minus 1 indexes it.
                for (int n = 0; n < 16; n++) //carry the inventory into the new level
                  if(inventory[n]!=0) { level.itemKind[48 -16+n] = inventory[n]; level.itemX[48 -16+ n] = 65; inventory[n] = (byte)(48-16+ n+1); }
               }
               damageDisplay=-1;hitFlashTimer=0;
            }
            else
              GameUtils.loadGame(!restartRequested, this, level, true);
            // Tiles are set up from loaded data when a save was read. The key history is emptied
            // so presses made during loading are not replayed.
            level.setupTiles((loadRequested|| restartRequested) && state != 4); loadRequested = false; restartRequested=false; cursorSlot = 0; selectedSlot = -1;keyWriteIndex = 0; keyReadIndex = 0;
            clearBackground=hasPanel;
            hudDirty=true;
            messageTimer=0;messageHold=0;showPickupIcon=false;

            // Any value other than facing forces the direction arrow to be drawn on the first
            // frame.
            lastFacing = facing + 1 & 0x3;
            state = 3; stateTicks = 0; menuEnabled[4] = true; setStatusIndex(StringTable.LABEL_ITEMS);
            break;
        case 7:
            //death
            for (int t = 0; t < level.screenWidth / 5; t++) level.itemKind[t] = stateTicks < 0x8 ? (byte)0 : (byte)(level.itemKind[t] + SceneRenderer.randomBetween(0, 2));
            // After 20 ticks the last key read being FIRE, or 120 ticks, moves on to the wait
            // screen.
            if ((stateTicks > 0x14 && keyHistory[keyReadIndex] == FIRE) || stateTicks > 0x78) state =5; break;
        case 8:
          //title screen
          menuPage=0;
          // Menu text images are built once, for 18 strings.
          if(GameUtils.textImages[0]==null) { for (int n = 0; n < 18; n++) GameUtils.createTextImage(n, font, new StringBuffer(text.getString(StringTable.MENU_BASE + n))); }
          if(stateTicks==1)
          {
            // Runs once per title visit: reads the stored load, save and sound flags, sets the 44
            // ms frame and resets the scrolling line.
            StringBuffer database=new StringBuffer("DUNS");
            menuEnabled[0]=GameUtils.getRecordFlag(GameUtils.quickRecordId,database);
            menuEnabled[3]=GameUtils.getRecordFlag(GameUtils.saveRecordId,database);
            if(menuEnabled[2])
              SoundPlayer.soundEnabled=GameUtils.getRecordFlag(GameUtils.soundRecordId,database);
            frameDelay=44;
            GameUtils.scrollX=screenWidth+8;
            GameUtils.textY=screenHeight-fontHeight;
            GameUtils.scrollStart=0;
            GameUtils.scrollEnd=0;
            GameUtils.scrollText=null;
            // When the build's screen size hint does not match the screen (a 160 hint on a
            // narrower screen, or an 80 hint on a wider one), every entry but the last is disabled
            // and that last entry is selected.
            if(midlet.screenSizeHint!=null&&((Integer.parseInt(midlet.screenSizeHint)==160&&screenWidth<160)||(Integer.parseInt(midlet.screenSizeHint)==80&&screenWidth>=160)))
            {
              GameUtils.scrollText=new StringBuffer("   You have downloaded the wrong version for your mobile. Please delete this and download the correct version.   ");
              for(int n=0;n<menuItemCounts[0]-1;n++)
                menuEnabled[n]=false;
              menuSelection=5;
            }
            else
              GameUtils.scrollText=new StringBuffer
                 (
                  "   Dark Horde            Game Design & Programming: A Person        Graphics: B Person        (c)Studio Example   "
                 );
          }
          // Items fetched by PurchaseManager open the purchase form straight away; the loop stops
          // until commandAction returns.
          if(stateTicks==1)
          {
            if(PurchaseManager.itemsLoaded)
            {
              PurchaseManager.itemsLoaded=false;
              state =22;
              menu = new PurchaseForm();
              menu.setCountries(PurchaseManager.itemCodes);
              menu.setCommandListener(this);
              menu.setItemStateListener(menu);
              Display.getDisplay(midlet).setCurrent(menu);
              stateTicks=0;
              stopGame();
              paused=true;
              break;
            }
          }
          // The title passes straight to the menu after one tick. States 19 and 21 enter it with
          // stateTicks 1, so its first update sees 2 and both one-time blocks are skipped.
          state =9;
          break;
        case 9:
          //main menu
          if(stateTicks>1)
          {
            navigateMenu(upHeld[0] && !upWasHeld[0],
                         downHeld[0] && !downWasHeld[0],
                         okHeld[0] && !okWasHeld[0]);
          }
          break;
        case 11:
          if(stateTicks==1)
          {
            StringBuffer buffer=new StringBuffer(text.getString(StringTable.TEXT_INTRO));
            GameUtils.computeLineCount(font,fontHeight,buffer,screenWidth-20,fontHeight*4+8-4);
            break;
          }
          // Ends when the text has scrolled past: with 10 lines and fontHeight 12 the limit is
          // (10+14)*12=288, reached after 577 ticks.
          if((stateTicks>>1)>(GameUtils.lineCount+14)*fontHeight)
          {
            stateTicks=0;
            state =5;
          }
          break;
        case 12:
          //inventory
          if(keyReadIndex!=keyWriteIndex)
          {
            keyReadIndex++;keyReadIndex&=31;
            if(keyHistory[keyReadIndex]==UP)
            {
              // Up from the top row jumps to the bottom row (+6), otherwise one row up (-2).
              if(cursorSlot==0||cursorSlot==1||cursorSlot==8||cursorSlot==9){cursorSlot+=6;}else cursorSlot-=2;
            }
            if(keyHistory[keyReadIndex]==DOWN)
            {
              if(cursorSlot==6||cursorSlot==7||cursorSlot==14||cursorSlot==15){cursorSlot-=6;}else cursorSlot+=2;
            }
            if(keyHistory[keyReadIndex]==LEFT)
            {
              // (cursorSlot&9) names the column: 0 first, 1 second, 8 third, 9 fourth. Left from
              // the first wraps to the fourth, for example slot 2 goes to 11, and from the third
              // it goes to the second (-7).
              if((cursorSlot&9)==(0)){cursorSlot+=9;}else if((cursorSlot&9)==8){cursorSlot-=7;}else cursorSlot--;
            }
            if(keyHistory[keyReadIndex]==RIGHT){
              // Right from the second column goes to the third (+7) and from the fourth wraps to
              // the first (-9).
              if((cursorSlot&9)==(1)){cursorSlot+=7;}else if((cursorSlot&9)==9){cursorSlot-=9;}else cursorSlot++;
            }
            if(keyHistory[keyReadIndex]==FIRE||specialAction)
            {
              boolean enabled=false;
              int typeA=-1, typeB=-1;
              int temp=cursorSlot;
              // The first press picks a slot, but slot 9, the drop slot, cannot be picked.
              if(selectedSlot==-1)
              {
                //slot 9 is the drop slot
                if(cursorSlot!=9)
                {
                  selectedSlot=cursorSlot;
                }
              }
              else if(selectedSlot==cursorSlot)
              {
                if(cursorSlot==12)needsBanner=true;
                if(inventory[cursorSlot]==0){selectedSlot=-1;}
                else if(selectedSlot<8&&!specialAction)
                {
                  //move the item to its equipment slot
                  typeA=inventory[selectedSlot]==0?-1:(level.itemKind[inventory[selectedSlot]-1]-1)>>3;
                  if(typeA==4)cursorSlot=(inventory[13]==0)?13:14;
                  else cursorSlot=(typeA==5)?selectedSlot:equipSlot[typeA];
                  // Types whose equipSlot entry is past slot 15 are not moved.
                  if(cursorSlot>15){cursorSlot=selectedSlot;}
                  else
                  {
                    typeB=inventory[cursorSlot]==0?-1:(level.itemKind[inventory[cursorSlot]-1]-1)>>3;
                    enabled=true;
                  }
                }
                else{cursorSlot=9;enabled=true;}
              }
              else if(!specialAction)
              {
                // Swapping two slots is allowed only if each item lands in a slot it fits. For
                // example a type-1 item may enter only slot 12, and the item coming back must also
                // fit the selected slot when that is an equipment slot.
                typeA=inventory[selectedSlot]==0?-1:(level.itemKind[inventory[selectedSlot]-1]-1)>>3;
                typeB=inventory[cursorSlot]==0?-1:(level.itemKind[inventory[cursorSlot]-1]-1)>>3;
                enabled=true;
                //items may only go into their own equipment slot
                if((cursorSlot>=8||selectedSlot>=8)&&cursorSlot!=9)
                {
                  if(typeA==4&&cursorSlot!=13&&cursorSlot!=14)enabled=false;
                  else if(typeA!=-1&&cursorSlot>=8&&cursorSlot!=equipSlot[typeA])enabled=false;
                  if(typeB==4&&selectedSlot!=13&&selectedSlot!=14)enabled=false;
                  else if(typeB!=-1&&selectedSlot>=8&&selectedSlot!=equipSlot[typeB])enabled=false;
                }
              }
              if(enabled)
              {
                if(cursorSlot==12||selectedSlot==12)needsBanner=true;
                //use potion
                if(typeA==5&&(cursorSlot==selectedSlot)&&!specialAction)
                {
                  // A potion adds 10 health capped at maxHealth and is used up; at full health it
                  // stays.
                  if(health<maxHealth)
                  {
                    inventory[selectedSlot]=0;
                    health+=10;
                    if(health>maxHealth)health=maxHealth;
                    hudDirty=true;
                  }
                }
                else if(cursorSlot!=9&&!specialAction)
                {
                  // Stats are adjusted before the swap because applyEquipmentModifiers reads the
                  // slots as they were.
                  applyEquipmentModifiers();
                  //swap
                  byte tempByte;
                  tempByte=inventory[cursorSlot];
                  inventory[cursorSlot]=inventory[selectedSlot];
                  inventory[selectedSlot]=tempByte;
                }
                else
                {
                  applyEquipmentModifiers();
                  //drop
                  level.placeItem(playerX,playerY,inventory[selectedSlot]-1,true);
                  showPickupIcon=true;
                  inventory[selectedSlot]=0;
                  selectedSlot=-1;
                }
                // The cursor goes back to where the player pressed, undoing the temporary target
                // used for auto-equip.
                selectedSlot=-1;
                cursorSlot=temp;
              }
            }
          }
           // Soft key labels follow the selection: drop on slot 9, select with nothing picked, use
           // or drop on the picked slot, swap otherwise.
           if(cursorSlot==9) {setMessageIndex(StringTable.LABEL_DROP); setStatusIndex(StringTable.LABEL_MAP);}
           else if(selectedSlot==-1) {setMessageIndex(StringTable.LABEL_SELECT); setStatusIndex(StringTable.LABEL_MAP);}
           else if(selectedSlot==cursorSlot)
           {
             if(selectedSlot<8){setMessageIndex(StringTable.LABEL_USE); setStatusIndex(StringTable.LABEL_DROP);}
             else { setMessageIndex(StringTable.LABEL_DROP); setStatusIndex(StringTable.LABEL_MAP);}
           }
        else {setMessageIndex(StringTable.LABEL_SWAP); setStatusIndex(StringTable.LABEL_MAP);}
        // Cleared every update so a drop request affects at most this update's FIRE.
        specialAction=false;
        break;
        case 13:
          //map
          if(messageIndex != StringTable.LABEL_MENU) setMessageIndex(StringTable.LABEL_MENU);
          break;
        case 14:
          exitRequested=true;
          break;
        case 15:
        case 16:
          // Without a licence, and unless purchasing is blocked, the form opens once no request is
          // pending and none is in progress. Otherwise it returns to the title from 15 or exits
          // from 16.
          if(!PurchaseManager.licensed&&!PurchaseManager.purchaseBlocked)
          {
            if(!PurchaseManager.requestPending&&PurchaseManager.requestType==0)
            {
              menu = new PurchaseForm();
              menu.showThankYou("www.studio.example", logoImage);
              menu.setCommandListener(this);
              menu.setItemStateListener(menu);
              Display.getDisplay(midlet).setCurrent(menu);
              stopGame();
              paused=true;
            }
            break;
          }
          state=state==15?8:14;
          stateTicks=0;
          break;
        case 17:
        case 18:
          // After the purchase request finishes, response 0 shows the form with the fetched item
          // codes; any other result leaves the purchase flow.
          if(!PurchaseManager.requestPending
             &&PurchaseManager.requestDone)
          {
            PurchaseManager.requestType=0;
            if(PurchaseManager.responseCode==0)
            {
              if(menu==null)menu=new PurchaseForm();
              menu.setCountries(PurchaseManager.itemCodes);
              menu.setCommandListener(this);
              menu.setItemStateListener(menu);
              Display.getDisplay(midlet).setCurrent(menu);
              stopGame();
              paused=true;
              break;
            }
            state=state==17?8:14;
            stateTicks=0;
          }
          break;
        case 19:
          {
            // The wait text is laid out again on every tick while the SMS is in progress.
            StringBuffer buffer=new StringBuffer(text.getString(StringTable.TEXT_WAIT));
            GameUtils.computeLineCount(font,fontHeight,buffer,screenWidth-24,(screenHeight>>1)-8);
            if(!PurchaseManager.requestPending
               &&PurchaseManager.requestDone)
            {
              // A successful SMS moves on to the licence check; a failure returns to the title
              // with the banner.
              if(PurchaseManager.responseCode==0)
              {
                state =20;
                PurchaseManager.requestType=0;
                break;
              }
              PurchaseManager.requestType=0;
              state =8;stateTicks=1;
              bannerTimer=100;
            }
            break;
          }
        case 20:
          if(!PurchaseManager.requestPending
             &&PurchaseManager.requestType==0)
          {
            // The licence is requested only once no other request is pending.
            save.requestLicense();
            state =21;
          }
          break;
        case 21:
          if(!PurchaseManager.requestPending
             &&PurchaseManager.requestDone)
          {
            PurchaseManager.requestType=0;
            state =8;
            stateTicks=1;bannerTimer=100;
          }
          break;
      }
      // Runs after every state, also after states that changed state during this update.
      pollInput(true);
    }
    else
    {
      navigateMenu(upHeld[2] && !upWasHeld[2],
                   downHeld[2] && !downWasHeld[2],
                   okHeld[2] && !okWasHeld[2]);
      pollInput(false);
    }
  }

  /**
   * Moves the selection and runs the chosen entry. Up and down step past disabled entries of page
   * 0, where entry 0 counts as enabled while the pause menu is open. The loop runs at most one
   * page's count of steps, so a page with nothing enabled cannot spin. On the title with entry 0
   * disabled and selection 1, up tries 0, then wraps to 5.
   */
  private void navigateMenu(boolean up, boolean down, boolean ok)
  {
    if(menuPage<=2)
    {
      if(up)
      {
        menuSelection--;
        for(int n=0;n<menuItemCounts[menuPage];n++)
        {
          if(menuSelection<0)menuSelection=menuItemCounts[menuPage]-1;
          if(menuSelection>=menuItemCounts[menuPage])menuSelection=0;
          if(menuEnabled[menuSelection]||menuPage!=0||(menuOpen&&menuSelection==0)) 
            break;
          menuSelection--;
        }
      }
      if(down)
      {
        menuSelection++;
        for(int n=0;n<menuItemCounts[menuPage];n++)
        {
          if(menuSelection<0)menuSelection=menuItemCounts[menuPage]-1;
          if(menuSelection>=menuItemCounts[menuPage])menuSelection=0;
          if(menuEnabled[menuSelection]||menuPage!=0||(menuOpen&&menuSelection==0)) 
            break;
          menuSelection++;
        }
      }
    }
    if(ok)
    {
      switch(menuSelection)
      {
        // On the title entry 0 loads the stored game; in the pause menu it resumes.
        case 0:
          if(menuPage==0)
          {
            // From the title, entry 0 sets loadRequested and passes through state 2, so state 6
            // loads the game into a new level. In game, entry 0 resumes play.
            if(!menuOpen)
            {
              restartRequested = false;
              loadRequested = true;
              state = 2; level = null; bannerTimer = 0;
            }
            else
            {
              toggleMenu();
              // Restarting the map state's ticks makes render draw the whole map again over the
              // closed menu.
              if (state == 13) stateTicks = 0;
              clearBackground = true;
            }
          }
          else if(menuPage==1)
          {
          }
          break;
        case 1:
          if(menuPage==0)
          {
            // A new game from the pause menu closes the menu first so the new level does not start
            // paused.
            if(menuOpen) toggleMenu();
            state = 2; stateTicks = 0; level = null; bannerTimer = 0;
          }
          break;
        case 2:
          {
            // The sound setting is stored right away; if storing fails the change still holds
            // until the game exits.
            SoundPlayer.soundEnabled=!SoundPlayer.soundEnabled;
            StringBuffer database=new StringBuffer("DUNS");
            try
            {
              GameUtils.setRecordFlag(GameUtils.soundRecordId,SoundPlayer.soundEnabled,database);
            }
            catch(Exception e){}
            break;
          }
        case 3:
          if(menuOpen) toggleMenu();
          // restartRequested makes state 6 call loadGame with false for its first argument.
          restartRequested = true; loadRequested = false; state = 2; level = null; stateTicks = 0; bannerTimer = 0;
          break;
        case 4:
          // Saves, closes the menu and forces a full redraw.
          saveGame(false);
          toggleMenu();
          if(state==13)stateTicks=0;
          clearBackground=true;
          break;
        case 5:
          // In game the last entry returns to the title with the menu set back to its title form;
          // on the title it goes to state 16, which shows the purchase prompt before exiting.
          if(menuOpen)
          {
            toggleMenu();
            menuEnabled[0]=false;
            menuEnabled[4]=false;
            menuSelection=1;
            menuPage=0;
            state =8;
            level = null; stateTicks = 0; setMessageIndex(0); setStatusIndex(0);
          }
          else
          {
            level = null;
            state = 16;
            StringBuffer buffer=new StringBuffer(text.getString(StringTable.TEXT_WAIT));
            GameUtils.computeLineCount(font,fontHeight,buffer,screenWidth-24,(screenHeight>>1)-8);
          }
          break;
      }
    }
  }

  /** Reads the next key from the history and updates the held and was-held flags.*/
  private void pollInput(boolean foreground)
  {
    // Index 0 serves play and the main menu, index 2 the pause menu.
    int p=foreground?0:2;
    // Consumes at most one history entry per call.
    if(keyReadIndex!=keyWriteIndex) { keyReadIndex++; keyReadIndex&=31; keyState=keyHistory[keyReadIndex]; }
    else keyState=0;
    // A direction counts only without its opposite. wasHeld becomes true only when the same key
    // was also read on the previous call. With UP read on two updates in a row, the first gives
    // upHeld true and upWasHeld false, a new press; the second gives both true.
    if((keyState&UP)!=0&&(keyState&DOWN)==0)
    {
      if(upHeld[p]) upWasHeld[p]=true;
      else upWasHeld[p]=false;
      upHeld[p]=true;
    }
    else{ upHeld[p]=false; upWasHeld[p]=false; }
    if((keyState&DOWN)!=0&&(keyState&UP)==0)
    {
      if(downHeld[p]) downWasHeld[p]=true;
      else downWasHeld[p]=false;
      downHeld[p]=true;
    }
    else{ downHeld[p]=false; downWasHeld[p]=false; }
    if((keyState&LEFT)!=0&&(keyState&RIGHT)==0)
    {
      if(leftHeld[p]) leftWasHeld[p]=true;
      else leftWasHeld[p]=false;
      leftHeld[p]=true;
    }
    else{ leftHeld[p]=false;  leftWasHeld[p]=false; }
    if((keyState&RIGHT)!=0&&(keyState&LEFT)==0)
    {
      if(rightHeld[p]) rightWasHeld[p]=true;
      else rightWasHeld[p]=false;
      rightHeld[p]=true;
    }
    else{ rightHeld[p]=false; rightWasHeld[p]=false;}
    if((keyState&FIRE)!=0)
    {
      if(okHeld[p]) okWasHeld[p]=true;
      else okWasHeld[p]=false;
      okHeld[p]=true;
    }
    else{ okHeld[p]=false; okWasHeld[p]=false; }
  }
  
  /**
   * Anchor 0x11 is HCENTER|TOP, so the title image is centred at the top.
   */
  private void drawBackground(Graphics g)
  {
    if(titleImage!=null)
    {
      g.drawImage(titleImage,this.getWidth()>>1,0,0x11);
    }
  }
  
  /**
   * Draws the current state's screen into the GameCanvas buffer; run flushes it afterwards. Many
   * parts draw only when a dirty flag is set, and those flags are cleared here once drawn.
   */
  private void render()
  {
    Graphics g=getGraphics();
    g.setFont(font);
    g.setClip(0,0,screenWidth,screenHeight);
    // Start-up and title states show only the title image.
    if(state==8||state==1||state==0)
    {
      g.setColor(0);
      g.fillRect(0,0,screenWidth,screenHeight);
      drawBackground(g);
      return;
    }
    // Menu and purchase states share the title background with the menu and the scrolling line.
    if(state==9||(state>=14&&state<=21))
    {
      g.setColor(0);
      g.fillRect(0,0,screenWidth,screenHeight);
      drawBackground(g);
      drawMenu(g);
      GameUtils.drawScrollingLine(g, font, -1,screenWidth);
    }
    else if(state==12)
    {
      if(clearBackground)
      {
        drawTransition(g);
      }
      level.drawFrame(g);
      drawBoardItems(g);
    }
    else if(state==13)//map view
    {
      // The 32x32 map uses 3-pixel cells on the 160-wide view and 2-pixel cells otherwise, placed
      // at the right edge and centred vertically. With 160 and cellW 3 the map is 96 pixels wide
      // and starts at originX+60.
      int cellW=level.screenWidth==160?3:2,startX=level.originX+level.screenWidth-(32*cellW+4),startY=level.originY+((level.screenHeight-32*cellW)>>1);
      if(startY<0)startY=0;
      g.setClip(0,0,screenWidth,screenHeight);
      // The whole map is drawn only on the first map tick; later frames only blink the player
      // square.
      if(stateTicks==1)
      {
        if(clearBackground){drawTransition(g);}
        g.setClip(0,0,screenWidth,screenHeight);
        if(level!=null)
        level.drawFrame(g);
        g.setColor(0x113355);
        g.fillRect(startX,startY,32*cellW,32*cellW);
        // Grid lines every 8 pixels across the map area.
        for(int n=0;n<=32*cellW/8;n++)
        {
          g.setColor(0x165080);
          g.drawLine(startX,startY+(n<<3),startX+32*cellW,startY+(n<<3));
          g.drawLine(startX+(n<<3),startY,startX+(n<<3),startY+32*cellW);
        }
        //only tiles already seen are drawn
        for(int y=0;y<32;y ++)
          for(int x=0;x<32;x ++)
        {
          // Only tiles with flag bit 2 set are drawn. A tile with exactly one of bits 0x01 and
          // 0x10 is light blue, one with both is white, and an empty tile beside a nonzero tile is
          // black.
          if((level.tileFlags[x][y]&4)==0)continue;
          byte tile=level.levelBytes[x+(y<<5)];
          if((tile&0x11)!=0&&(tile&0x11)!=0x11){g.setColor(0x73acd3);g.fillRect(x*cellW+startX,y*cellW+startY,cellW,cellW);}
          else if((tile&0x11)==0x11){g.setColor(0xffffff);g.fillRect(x*cellW+startX,y*cellW+startY,cellW,cellW);}
          else if((x!=0&&level.levelBytes[x+(y<<5)-1]!=0)||(x!=32-1&&level.levelBytes[x+(y<<5)+1]!=0)||(y!=0&&level.levelBytes[x+(y<<5)-32]!=0)||(y!=32-1&&level.levelBytes[x+(y<<5)+32]!=0)){g.setColor(0);g.fillRect(x*cellW+startX,y*cellW+startY,cellW,cellW);}
        }
      }
      // Bit 3 of stateTicks switches the player colour every 8 ticks.
      if((stateTicks&8)==0)g.setColor(0x0000ff);else g.setColor(0x73acd3);
      g.fillRect(playerX*cellW+startX,playerY*cellW+startY,cellW,cellW);
      drawStats(g);
    }
    else if(state==2)
    {
      g.setColor(0);
      g.fillRect(0,0,screenWidth,screenHeight);
    }
    else if(state!=2&&(state!=6||stateTicks!=0)&&level!=null&&state!=7)
    {
      if(clearBackground){drawTransition(g);}
      g.setClip(0,0,screenWidth,screenHeight);
      if(level!=null)
      {
        // The 3D view is recomputed only when an overlay text shows or after the first tick of a
        // state, then copied to the screen.
        if(overlayText!=null||stateTicks>1)
        {
          level.loadView(facing,playerX,playerY);
          level.composeFrame();
          level.computeColumns();
          level.drawColumns();
          level.drawObjects(facing);
        }
        level.drawFrame(g);
      }
      // The icon is clipped out of iconSheet. The next frame without it repaints the panel over
      // that area.
      if(showPickupIcon)
      {
        g.setClip(pickupIconX,pickupIconY,iconSize,iconSize);
        g.drawImage(iconSheet,pickupIconX-iconSize,pickupIconY-iconSize*5,0x14 );
        pickupFlag=true;
      }
      else if(pickupFlag)
      {
        if(hasPanel)
        {
          g.setClip(pickupIconX,pickupIconY,iconSize,iconSize);
          g.drawImage(overlayImage,boardOffsetX,level.screenHeight+boardOffsetY+2,0x14);
        }
        pickupFlag=false;
      }
      // The hit number sits on a 16x16 icon at the centre of the view.
      if (hitFlashTimer > 0)
      {
        int x = (level.screenWidth - 16 >> 1) + level.originX;
        int y = (level.screenHeight - 16 >> 1) + level.originY;
        g.setClip(x, y, 16, 16);
        g.drawImage(iconSheet, x -(iconSize+iconSize), y - iconSize*5, 0x14);
        StringBuffer bufA = new StringBuffer(""); bufA.append(damageDisplay);
        g.setClip(x - 8, y - 8, 32, 32); g.setColor(255, 255, 255);
        g.drawString(bufA.toString(), x+8, y+8-(fontHeight>>1), 0x11);
      }
      if(lastFacing != facing)
        drawDirectionArrow(g);
      // Messages show text messageTimer+LABEL_BACK near the bottom of the view, or of the screen
      // without the panel, and stay for messageHold frames.
      if(messageTimer!=0)
      {
        int x=(level.screenWidth>>1)+level.originX,y=hasPanel?level.originY+level.screenHeight-(fontHeight+2):screenHeight-5;
        StringBuffer buf=new StringBuffer("");
        buf.append(text.getString(messageTimer+StringTable.LABEL_BACK));
        drawWrappedText(g,x,y,buf,0);
        textPending=true;
        if(messageHold==0)messageTimer=0;
        else --messageHold;
      }
      //active effect icons
      int x=level.originX+level.screenWidth-(iconSize>>1),y=boardOffsetY+2;
      // An effect icon shows while its timer is above 16, then blinks on bit 1 for the last 16
      // frames. Active timers are decremented here, once per frame, and push the next icon down.
      for(int n=0;n<level.effectTimers.length;n++)
      {
        if(level.effectTimers[n]>16||(level.effectTimers[n]&2)!=0){
          g.setClip(x,y,iconSize>>1,iconSize>>1);
          g.drawImage(iconSheet,x-(n&1)*(iconSize>>1),y-(iconSize*3+(n>>1)*(iconSize>>1)),0x14);
        }
        if(level.effectTimers[n]!=0)
        {
          level.effectTimers[n]--;y+=iconSize>>1;
        }
      }
    }
    if(needsBanner&&hasPanel&&level!=null)
    {
      drawInventoryHud(g);
      needsBanner=false;
    }
    // The health bar is health>>2 pixels wide out of 16: health 40 gives 10 green pixels and 6
    // black. Above 32 it is green, above 16 yellow, below that red.
    if((hudDirty||!hasPanel)&&level!=null)
    {
      //health bar
      if(hasPanel)
      {
        int x=level.screenWidth==160?level.originX+4:level.originX+1,y=level.screenWidth==160?level.originY+level.screenHeight+26:level.originY+level.screenHeight+20;
        g.setClip(x,y,32,4);
        if(health>0)
        {
          if(health>32)g.setColor(0,255,0);
          else if(health>16)g.setColor(255,255,0);
          else g.setColor(255,0,0);
          g.fillRect(x,y,health>>2,4);
        }
        if(health <64)
        {
          g.setColor(0,0,0);
          g.fillRect(x+(health>>2),y,16-(health>>2),4);
        }
      }
      else if(state!=12)
      {
        g.setClip(0,16,16,2);
        g.setColor(0,0,0);
        g.fillRect(0,16,16,2);
        if(health>32)g.setColor(0,255,0);
        else if(health>16)g.setColor(255,255,0);
        else g.setColor(255,0,0);
        g.fillRect(0,16,health>>2,4);
      }
      hudDirty=false;
    }
    if(level!=null)
    {
      //damage numbers around the compass
      int offset=4;
      // Damage numbers sit around the compass point: index 0 above, 1 right, 2 below, 3 left,
      // offset by 4 pixels.
      for(int n=0;n<4;n++)
      {
        if(floatingTexts[n][1]>0)
        {
          int x=hasPanel?level.originX+4:0;
          int y=hasPanel?level.originY+level.screenHeight+6:0;
          switch(n)
          {
            case 0:y-=offset;break;
            case 1:x+=offset;break;
            case 2:y+=offset;break;
            case 3:x-=offset;break;
          }
          g.setClip(x,y,16,16);
          // On its last frame a number is erased by repainting the panel; after index 2 expires
          // the health bar is redrawn.
          if(floatingTexts[n][1]==1)
          {
            if(hasPanel)
              g.drawImage(overlayImage,boardOffsetX,level.screenHeight+boardOffsetY+2,0x14);
          }
          else
          {
            g.drawImage(iconSheet,x- (2*iconSize),y - 5*(iconSize),0x14);
            StringBuffer bufA = new StringBuffer(""); bufA.append(floatingTexts[n][0]);
            g.setClip(x - 8, y - 9, 32, 32); g.setColor(255, 255, 255);
            g.drawString(bufA.toString(), x+8, y+9-(fontHeight>>1), 0x11);
          }
          floatingTexts[n][1]--;
          if(n==2&&floatingTexts[n][1]==0)hudDirty=true;
        }
      }
    }
    if(state == 7&&stateTicks>=1&&level!=null)
    {
      // Draws the death effect's columns 5 pixels wide, each down to its height from itemKind; a
      // column still above the board top is clipped to the board.
      for(int t=0;t<=level.screenWidth/5;t++)
      {
        int x=t*5+boardOffsetX,w=x+5,h=hasPanel?level.itemKind[t]+boardOffsetY:level.itemKind[t],y=h-5;
        if(y<boardOffsetY){g.setClip(x,boardOffsetY,5,h-boardOffsetY);}
        else g.setClip(x,y,5,5);
        if(level.screenWidth==160)g.drawImage(iconSheet,x-(6+(iconSize<<1)),y- (110),0x14);
        else g.drawImage(iconSheet,x-(6+(iconSize<<1)),y- (74),0x14);
      }
    }
    if(overlayText!=null)
    {
      GameUtils.drawScrollableText(g,font,fontHeight,overlayText,8,screenHeight>>2,screenWidth-16,screenHeight>>1);
      // Outside play the text is the chapter intro shown while state 6 loads the level.
      if(state!=3)
      {
        g.setClip(0,0,screenWidth,screenHeight);
        g.drawString("Loading...",screenWidth>>1,(screenHeight>>2)+(screenHeight>>1)+fontHeight,0x11);
      }
    }
    // Purchase waits show a label by state and a moving progress marker.
    if(state>=17&&state<=21)
    {
      if(state>=20)
      {
        StringBuffer t=new StringBuffer("Validating Payment.");
        GameUtils.drawScrollableText(g,font,fontHeight,t,8,screenHeight>>2,screenWidth-16,screenHeight>>1);
        drawProgressBar(g,8,screenHeight-(screenHeight>>2)+2,screenWidth-16,4);
      }
      else if(state==19)
      {
        StringBuffer t=new StringBuffer("Sending SMS.");
        GameUtils.drawScrollableText(g,font,fontHeight,t,8,screenHeight>>2,screenWidth-16,screenHeight>>1);
        drawProgressBar(g,8,screenHeight-(screenHeight>>2)+2,screenWidth-16,4);
      }
      else
      {
        StringBuffer t=new StringBuffer(text.getString(StringTable.TEXT_WAIT));
        GameUtils.drawScrollableText(g,font,fontHeight,t,8,screenHeight>>2,screenWidth-16,screenHeight>>1);
        drawProgressBar(g,8,screenHeight-(screenHeight>>2)+2,screenWidth-16,4);
      }
    }
    else if(bannerTimer>0)
    {
        // See bannerTimer.
        if((bannerTimer&8)==8)
        {
          g.setClip(0,0,screenWidth,screenHeight);
          g.setColor(0xffffff);
          if(PurchaseManager.licensed)
            g.drawString("Unlocked", screenWidth>>1, screenHeight-fontHeight-1, 0x21);
          else
            g.drawString("Demo", screenWidth>>1, screenHeight-fontHeight-1, 0x21);
      }
      bannerTimer--;
    }
    // The pause menu is drawn last, over the view.
    if(menuOpen){g.setClip(0,0,screenWidth,screenHeight);drawMenu(g);}

    if(hasPanel&&headerDirty)
    {
      // Labels are stored 1-based, so 0 becomes -1, meaning no label.
      drawStatusBar(g, messageIndex-1, statusIndex-1);
      headerDirty=false;
    }
  }

  /** Draws a framed bar with a marker moving along it.*/
  static void drawProgressBar(Graphics g,int x,int y,int w,int h)
  {
    g.setClip(x,y,w,h);
    g.setColor(0x606060);
    g.drawRect(x,y,w-1,h-1);
    g.setColor(0xe00000);
    int pos;
    // The marker position is stateTicks+1 reduced by the bar width until it fits: with w=100 and
    // stateTicks 150 it is 51.
    for(pos=stateTicks+1;pos+6>w;pos-=w){}
    if(pos<0)pos=0;
    g.fillRect(pos+x+1,y+1,4,h-2);
  }
  
  /**
   * Draws the stat box in the view's top-left corner, sized from a "Dex: 88" string. Dex shows as
   * 30-dexterity.
   */
  void drawStats(Graphics g)
  {
    int y=level.originY,x=level.originX+5;
    g.setColor(0x113355);g.fillRect(x-2,y+fontHeight-1,font.stringWidth("Dex: 88")+4,((fontHeight+1)<<2)+2);
    g.setColor(0x165080); g.drawRect(x-2,y+fontHeight-1,font.stringWidth("Dex: 88")+4,((fontHeight+1)<<2)+2);
    g.setColor(0xffffff);
    g.drawString(new StringBuffer().append("Hit: ").append(health).toString(), x,y+=fontHeight+1,0x14);
    g.drawString(new StringBuffer().append("Att: ").append(attack).toString(), x,y+=fontHeight+1,0x14);
    g.drawString(new StringBuffer().append("Def: ").append(defense).toString(), x,y+=fontHeight+1,0x14);
    g.drawString(new StringBuffer().append("Dex: ").append(30-dexterity).toString(), x,y+=fontHeight+1,0x14);
  }

  /**
   * Clears the screen and repaints the panel, the equipped item, the direction arrow and, when
   * there are 28 pixels above the board, the top of the title image. It sets the dirty flags so
   * the rest of render redraws the health bar and soft key labels.
   */
  void drawTransition(Graphics g)
  {
    g.setClip(0,0,screenWidth,screenHeight);
    g.setColor(0,0,0);
    g.fillRect(0,0,screenWidth,screenHeight);
    g.setClip(level.originX,level.screenHeight+boardOffsetY+2,overlayImage.getWidth(),overlayImage.getHeight()-panelOffset);
    if(hasPanel)
    {
      g.drawImage(overlayImage,boardOffsetX,level.screenHeight+boardOffsetY+2,0x14);
      drawInventoryHud(g);
    }
    clearBackground=false;
    hudDirty=true;
    headerDirty=true;
    if(boardOffsetY>=28)
    {
      g.setClip(0,boardOffsetY-29,screenWidth,28);
      g.drawImage(titleImage,screenWidth>>1,boardOffsetY-29,0x11);
      g.setClip(0,0,screenWidth,screenHeight);
    }
    drawDirectionArrow(g);
    g.setClip(0,0,screenWidth,screenHeight);
  }
  
  /**
   * Repaints the equipped slot 12 icon in the panel. The item type picks the icon: column type&1
   * and row type>>1 in iconSheet, with a fixed icon when the slot is empty.
   */
  void drawInventoryHud(Graphics g)
  {
    if(level==null)return;
    int x=level.screenWidth==160?boardOffsetX+25:boardOffsetX+19,
        y=level.screenHeight+boardOffsetY+6;
    g.setClip(x,y,iconSize,iconSize);
    g.drawImage(overlayImage,boardOffsetX,level.screenHeight+boardOffsetY+2,0x14);
    if(inventory[12]!=0)
    {
      int type=(level.itemKind[inventory[12]-1]-1)>>3;
      g.drawImage(iconSheet,x-iconSize-(type&1)*iconSize,y-(type>>1)*iconSize,0x14);
    }
    else
      g.drawImage(iconSheet,x,y-(iconSize*2),0x14);
  }

  /**
   * Clips one dim-pixel frame out of a strip in overlayImage, chosen by facing, and records the
   * facing drawn.
   */
  static void drawDirectionArrow(Graphics g)
  {
    lastFacing=facing;
    int x,y,dim,shift;
    if(level.screenWidth==160){x=level.originX+75+8;y=level.originY+level.screenHeight+15;dim=13;shift=32;}
    else{x=level.originX+49+13;y=level.originY+level.screenHeight+11;dim=11;shift=24;}

    g.setClip(x,y,dim,dim);
    g.drawImage(overlayImage,x-lastFacing*dim,y-shift,0x14);
  }

  /**
   * Inventory screen: slot frames (the picked slot uses the row above in iconSheet), the item
   * sheet, the icons, the red cursor frame, then the name and stat changes of the item under the
   * cursor.
   */
  static void drawBoardItems(Graphics g)
  {
    for(int n=0;n<16;n++)
    {
      int x=inventorySlots[n][0],y=inventorySlots[n][1];
      g.setClip(x,y,iconSize,iconSize);
      if(selectedSlot==n){g.drawImage(iconSheet,x,y-iconSize,0x14);}
      else g.drawImage(iconSheet,x,y,0x14);
    }
    int x,y;
    x=level.screenWidth==160?66+level.originX:46+level.originX;y=level.screenWidth==160?(level.originY+8):(level.originY+3);

    g.setClip(x,y,itemSheet.getWidth(),itemSheet.getHeight());
    g.drawImage(itemSheet,x,y,0x14);
    for(int n=0;n<16;n++)
    {
        if(inventory[n]==0)continue;
        int type=(level.itemKind[inventory[n]-1]-1)>>3;
        x=inventorySlots[n][0];y=inventorySlots[n][1];
        g.setClip(x,y,iconSize,iconSize);
        g.drawImage(iconSheet,x-iconSize-(type&1)*iconSize,y-(type>>1)*iconSize,0x14);
    }
    g.setClip(0,0,screenWidth,screenHeight);
    x=inventorySlots[cursorSlot][0];y=inventorySlots[cursorSlot][1];
    g.setColor(0xff0000);
    g.drawRect(x,y,iconSize-1,iconSize-1);

    //name and stat changes of the item under the cursor
    x=(level.screenWidth>>1)+level.originX;y=hasPanel?level.originY+level.screenHeight-(fontHeight<<1):screenHeight-14;
    if(inventory[cursorSlot]!=0)
    {
      StringBuffer buffer=new StringBuffer("");
      StringBuffer bufferB=new StringBuffer("");
      int n=level.itemKind[inventory[cursorSlot]-1]-1;
      int kind=n>>3,attackBonus=0,defenseBonus=0,dexterityBonus=0;
      buffer.append(text.getString(itemKinds[n]+StringTable.LABEL_DEX));
      drawWrappedText(g,x,y,buffer,0);
      n&=7;
      // Bonuses use the same tables as applyEquipmentModifiers; the low three bits of parameter-1
      // pick the variant.
      if(kind==0||kind==7) {defenseBonus+=level.armourTable[n+n]; dexterityBonus-=level.armourTable[n+n+1];}
      else if(kind==1)    {attackBonus+=level.gearTable[n+n]; dexterityBonus-=level.gearTable[n+n+1];}
      else if(kind==2||kind==3){defenseBonus+=level.gearTable[n+n]; dexterityBonus-=level.gearTable[n+n+1];}
      else if(kind==4)    {attackBonus+=level.ringTable[n+n+n]; defenseBonus+=level.ringTable[n+n+n+1]; dexterityBonus-=level.ringTable[n+n+n+2];}
 
      // The table value lowers the dexterity stat, which shows as a higher Dex, so the sign is
      // flipped for display: a table value of 2 shows as Dex+2.
      dexterityBonus=-dexterityBonus;
  
      if(attackBonus!=0)
      {
        bufferB.append(text.getString(StringTable.LABEL_ATT));
        if(attackBonus>0)bufferB.append("+");
        bufferB.append(attackBonus);
        bufferB.append(" ");
      }
      if(defenseBonus!=0)
      {
        bufferB.append(text.getString(StringTable.LABEL_DEF));
        if(defenseBonus>0)bufferB.append("+");
        bufferB.append(defenseBonus);
        bufferB.append(" ");
      }
      if(dexterityBonus!=0)
      {
        bufferB.append(text.getString(StringTable.LABEL_DEX));
        if(dexterityBonus>0)bufferB.append("+");
        bufferB.append(dexterityBonus);
      }
      drawWrappedText(g,x,y+fontHeight,bufferB,0);
      textPending=true;
    }
  }

  /** Draws outlined text, split into two lines at the first space if too wide.
   * @return the height added by the second line
   */
  public static int drawWrappedText(Graphics g,int x, int y, StringBuffer buf,int color)
  {
    int start=0,end=0,extraLines=0;
    if(font.stringWidth(buf.toString())>screenWidth-(boardOffsetX<<1))
    {
      extraLines=1;
      for(;end<buf.length();end++) if(buf.charAt(end)==' ')break;
    }
    else end=buf.length();
    g.setClip(0,0,screenWidth,screenHeight);
    for(int n=0;n<=extraLines;n++)
    {
      g.setColor(0,0,0);
      if(n==0)
      {
        g.drawString(buf.toString().substring(start,end),x+1,y+1,0x11);
        if(state==12)
        {
          g.drawString(buf.toString().substring(start,end),x,y+1,0x11);
          g.drawString(buf.toString().substring(start,end),x-1,y+1,0x11);
          g.drawString(buf.toString().substring(start,end),x-1,y,0x11);
          g.drawString(buf.toString().substring(start,end),x-1,y-1,0x11);
          g.drawString(buf.toString().substring(start,end),x,y-1,0x11);
          g.drawString(buf.toString().substring(start,end),x+1,y-1,0x11);
          g.drawString(buf.toString().substring(start,end),x+1,y,0x11);
        }
      }
      else g.drawString(buf.toString().substring(end,buf.length()),x+1,y+1,0x11);
      switch(color)
      {
        case 0:
          g.setColor(255,255,255);
          break;
        case 1:
          flashPhase+=flashDir;
          if(flashPhase==15)flashDir=-1;
          if(flashPhase==0)flashDir=1;
          g.setColor(255,flashPhase<<4,0);
          break;
        case 2:
          g.setColor(0,255,255);
          break;
      }
      // The coloured text is drawn over the shadow at the base position, then the next line starts
      // fontHeight+1 lower.
      if(n==0)g.drawString(buf.toString().substring(start,end),x,y,0x11);
      else g.drawString(buf.toString().substring(end,buf.length()),x,y,0x11);
      y+=fontHeight+1;
    }
    return extraLines*(fontHeight+1);
  }

  /**
   * Draws the visible entries of the current page as rounded boxes, highlighting the selection. In
   * game the box list starts just below the top of the view; on the title it stacks up from the
   * bottom but no lower than 10 pixels above the title image's bottom.
   */
  public void drawMenu(Graphics g)
  {
    GameUtils.textImages[0].getHeight();
    int count;
    int start;
    switch(menuPage)
    {
      case 1: count=menuItemCounts[1];start=8;break;
      default:
         count=menuItemCounts[0];start=0;break;
    }
    int y=menuOpen?(level.originY+8):(screenHeight-(fontHeight+6)*count);
    if(!menuOpen&&y>titleImage.getHeight()-10)y=titleImage.getHeight()-10;
    for(int n=start;n<count+start;n++)
    {
      // Disabled entries take no row, except entry 0 while the pause menu is open.
      if(!menuEnabled[n]&&!(menuOpen&&n==0))continue;
      y +=fontHeight+6;
      int item=n;
      //in game the last entry quits to the title instead of exiting
      if(menuOpen&&n==5)item=StringTable.MENU_QUIT_GAME - 1;
      if(n==2)item=SoundPlayer.soundEnabled?StringTable.MENU_SOUND_ON:StringTable.MENU_SOUND_OFF;
      if(n - start == menuSelection)
      {        
        g.setColor(0x4040c0);
        g.fillRoundRect((screenWidth>>1)-(GameUtils.textImages[item].getWidth()>>1)-4,y,GameUtils.textImages[item].getWidth()+8,GameUtils.textImages[item].getHeight(),8,8);
        g.setColor(0xffffff);
        g.drawString(text.getString(StringTable.MENU_BASE+item), screenWidth>>1, y+1,0x11);
      }
      else
      {
        g.setColor(0x101050);
        g.fillRoundRect((screenWidth>>1)-(GameUtils.textImages[item].getWidth()>>1)-4,y,GameUtils.textImages[item].getWidth()+8,fontHeight+2,8,8);
        g.setColor(0xc0c0c0);
        g.drawString(text.getString(StringTable.MENU_BASE+item), screenWidth>>1, y+1,0x11);
      }
    }
  }
  
  /** Draws the soft key labels at the bottom of the screen.*/
  public void drawStatusBar(Graphics g,int left, int right)
  {
    // Clears the bar each time; labels are left off while the menu is open, and a negative index
    // draws no label on that side.
    g.setColor(0x000000);
    g.setClip(0,screenHeight-(fontHeight+1),screenWidth,fontHeight+1);
    g.fillRect(0,screenHeight-(fontHeight+1),screenWidth,fontHeight+1);
    if(menuOpen)return;
    g.setColor(0x303060);
    if(left>=0)g.fillRect(0,screenHeight-(fontHeight+1),   font.stringWidth(text.getString(StringTable.MENU_BASE+left))+2,fontHeight+1);
    if(right>=0)g.fillRect(screenWidth-(font.stringWidth(text.getString(StringTable.MENU_BASE+right))+2),screenHeight-(fontHeight+1),   font.stringWidth(text.getString(StringTable.MENU_BASE+right))+2,fontHeight+1);
    g.setColor(0xf0f0f0);
    if(left>=0)g.drawString(text.getString(StringTable.MENU_BASE+left),0,screenHeight-(fontHeight),0x14);
    if(right>=0)g.drawString(text.getString(StringTable.MENU_BASE+right),screenWidth-(font.stringWidth(text.getString(StringTable.MENU_BASE+right))),screenHeight-(fontHeight),0x14);
  }
  
  /**
   * Saves only in states with a game in progress; the title, menu, purchase and exit states are
   * skipped.
   */
  public void saveGame(boolean quick)
  {
    if(state!=8&&state!=9&&(state<14||state>22))
    {
      if(level!=null)
        GameUtils.saveGame(quick,this,level);
      else
        GameUtils.saveGame(quick,this,null);
    }
  }

  /**
   * Builds the renderer once per level==null, choosing layout, images and slot positions from the
   * screen size, then loads level data (chapter+1)>>1 into it: chapters 1 and 2 use 1, chapters 3
   * and 4 use 2.
   */
  void loadLevel()
  {
    byte c=(byte)((chapter+1)>>1);
    if(level==null)
    {
      // Layouts: screens 160 or more wide get a 160x144 view with the panel; narrower screens at
      // least 128 high get 120x80 with the panel; otherwise 96x70 without it.
      int w=96,h=70;
      SceneRenderer.tileSize=64;
      SceneRenderer.wrapBase=672;
      if(screenWidth >=160)
      {
        w=160;h=144;
        boardOffsetX=(screenWidth-160)>>1;boardOffsetY=(screenHeight-176)>>1;
        SceneRenderer.tileSize=128;
        SceneRenderer.wrapBase=1344;
        hasPanel=true;
        pickupIconX=132+boardOffsetX;
        overlayImage=DHMidlet.loadImage("/b2.png");
        iconSheet=DHMidlet.loadImage("/ib.png");
        itemSheet=DHMidlet.loadImage("/i4.png");
        panelOffset=13;
        iconSize=24;
      }
      else
      {
        if(screenHeight >=128)
        {
        w=120;h=80;boardOffsetX=(screenWidth-120)>>1;boardOffsetY=(screenHeight-104)>>1;hasPanel=true;
        }
        pickupIconX=99+boardOffsetX;
        overlayImage=DHMidlet.loadImage("/b1.png");
        iconSheet=DHMidlet.loadImage("/is.png");
        itemSheet=DHMidlet.loadImage("/i3.png");
        panelOffset=11;
        iconSize=16;
      }
      int oy=w==160?4:2;
      int sx=hasPanel?0:18,sy=hasPanel?0:12;
      // Row y of every column is at boardOffsetY+2*oy+(iconSize+oy)*y; with iconSize 24 and oy 4
      // that is boardOffsetY+8+28*y.
      for(int y=0;y<4;y++)
      {
        inventorySlots[(y<<1)+0][0]=boardOffsetX+4;
        inventorySlots[(y<<1)+0][1]=boardOffsetY+oy+oy+(iconSize+oy)*y;
        inventorySlots[(y<<1)+1][0]=boardOffsetX+4+(iconSize+oy);
        inventorySlots[(y<<1)+1][1]=boardOffsetY+oy+oy+(iconSize+oy)*y;
        inventorySlots[(y<<1)+8][0]=boardOffsetX+10+(iconSize+oy)*2;
        inventorySlots[(y<<1)+8][1]=boardOffsetY+oy+oy+(iconSize+oy)*y;
        inventorySlots[(y<<1)+9][0]=(w==160?98:68);
        inventorySlots[(y<<1)+9][0]+=boardOffsetX +(iconSize+oy);
        inventorySlots[(y<<1)+9][1]=boardOffsetY+oy+oy+(iconSize+oy)*y;
      }
      level=new SceneRenderer(w,h,boardOffsetX,boardOffsetY);
      level.allocateBuffers();
      //later chapters use the second set of wall textures
      int textureSet=chapter < 4?0:1;
      Image gridTexture8=DHMidlet.loadImage("/1.png");
      // One scratch buffer of 64x64 pixels serves every texture load.
      int[] rawTexture=new int[64*64];
      level.loadTexture(0,gridTexture8,rawTexture,0<<6);
      Image gridTexture9=DHMidlet.loadImage("/"+(2 + textureSet)+".png");
      level.loadTexture(1,gridTexture9,rawTexture,0<<6);
      Image gridTexture10=DHMidlet.loadImage("/"+(4 + textureSet)+".png");
      level.loadTexture(2,gridTexture10,rawTexture,0<<6);
      level.loadTexture(3,gridTexture10,rawTexture,1<<6);
      level.flipped= chapter >3;
      level.buildShades();
      level.allocate();
    }
    level.loadLevel(c);
    // With the panel the pickup icon sits inside it below the view.
    if(hasPanel)pickupIconY=level.originY+level.screenHeight+6;
  }

  /**
   * Applies damage to the player and shows the number on the side it came from. Health at 0 or
   * below is set to 0 and starts state 7 with the save entry disabled.
   */
  public static void takeDamage(int facing,int damage,int frames,int strength)
  {
    // Incoming damage is rolled against defense unless it is 0. Health at or below zero starts the
    // death state.
    if(damage!=0)damage=computeDamage(damage,strength,defense,10,false,true);
    health-=damage;
    hudDirty=true;
    if(health <=0)
    {
      health=0;
      menuEnabled[4]=false;
      state = 7;
      stateTicks = 0;
    }
    //direction relative to the player picks where the number is shown
    int side=facing-GameView.facing&3;
    side+=2;
    int index=side&3;
    floatingTexts[index][0]=damage;
    // frames is the number of frames the number stays. On its last frame the panel is redrawn over
    // it.
    floatingTexts[index][1]=frames;
    // The hit sound plays only for damage above 0.
    if(damage>0&&sound!=null)sound.playHit();
  }

  /**
   * This rolls randomBetween(bonus, attack-defense+bonus) and clamps the result at 0. Effect 2
   * with playerAttacks adds half the attack-defense gap to both ends, and effect 1 with playerDefends counts defense
   * one and a half times. For attack 12 and defense 6 the roll is between 0 and 6. With effect 1
   * the top drops to 12-9=3; with effect 2 the range becomes 3 to 9.
   */
  public static int computeDamage(int attackValue,int strength, int defenseValue,int braveness, boolean playerAttacks, boolean playerDefends)
  {
    // The half gap shifts right, rounding down: attack 5 against defense 8 gives -3>>1 = -2.
    int bonus=(playerAttacks&&level.effectTimers[2]>0)?(attackValue-defenseValue)>>1:0;
    int result=SceneRenderer.randomBetween(bonus,attackValue-((playerDefends&&level.effectTimers[1]>0)?defenseValue+(defenseValue>>1):defenseValue)+bonus);
    if(result<0)result=0;
    return result;
  }
  
  /** Adds or removes the stat changes of items moved into or out of the equipment slots.*/
  public void applyEquipmentModifiers()
  {
    int selectedType, cursorType;
    selectedType=inventory[selectedSlot]==0?-1:(level.itemKind[inventory[selectedSlot]-1]-1)>>3;
    cursorType=inventory[cursorSlot]==0?-1:(level.itemKind[inventory[cursorSlot]-1]-1)>>3;
    if((selectedType>=0&&cursorSlot>=8&&cursorSlot!=9&&selectedSlot<8)
       ||(cursorType>=0&&selectedSlot>=8&&cursorSlot<8))
    {
      // n is the variant, the low three bits of parameter-1. The tables hold two values per
      // variant, or three in ringTable, so variant 4 reads armourTable[8] and armourTable[9].
      int n=(cursorSlot>=8?(level.itemKind[inventory[selectedSlot]-1]-1):(level.itemKind[inventory[cursorSlot]-1]-1))&7;
      int kind=cursorSlot>=8?selectedType:cursorType;
             if(kind==0||kind==7) {defense+=level.armourTable[n+n]; dexterity-=level.armourTable[n+n+1];}
             else if(kind==1)    {attack+=level.gearTable[n+n]; dexterity-=level.gearTable[n+n+1];}
             else if(kind==2||kind==3){defense+=level.gearTable[n+n]; dexterity-=level.gearTable[n+n+1];}
             else if(kind==4)    {attack+=level.ringTable[n+n+n]; defense+=level.ringTable[n+n+n+1]; dexterity-=level.ringTable[n+n+n+2];}
    }
    if((selectedType>=0&&selectedSlot>=8&&(cursorSlot<8||cursorSlot==9))
       ||(cursorType>=0&&cursorSlot>=8&&selectedSlot<8))
    {
      int n=(selectedSlot>=8?(level.itemKind[inventory[selectedSlot]-1]-1):(level.itemKind[inventory[cursorSlot]-1]-1))&7;
      int kind=selectedSlot>=8?selectedType:cursorType;
             if(kind==0||kind==7) {defense-=level.armourTable[n+n]; dexterity+=level.armourTable[n+n+1];}
             else if(kind==1)     {attack-=level.gearTable[n+n]; dexterity+=level.gearTable[n+n+1];}
             else if(kind==2||kind==3){defense-=level.gearTable[n+n]; dexterity+=level.gearTable[n+n+1];}
             else if(kind==4)    {attack-=level.ringTable[n+n+n]; defense-=level.ringTable[n+n+n+1]; dexterity+=level.ringTable[n+n+n+2];}
    }
  }
  
  public void setMessageIndex(int i)
  {
    if(messageIndex !=i) { messageIndex=i; headerDirty=true; }
  }
  
  public void setStatusIndex(int i)
  {
    if(statusIndex !=i) { statusIndex=i; headerDirty=true; }
  }
  
}
