import javax.microedition.midlet.MIDlet;

/** 
* The 'MIDlet' itself. This extends JME's MIDlet base class.
* On the first start it creates a GameEngine object and runs it
* on its own thread. When paused, the GameEngine is told to pause
* its music; a later start resumes the current scene.
* @see GameEngine
 */
public class GameMIDlet extends MIDlet {

  /**
   * Null until the first startApp, which is how a first start is told apart from a resume after
   * pause.
   */
  private GameEngine engine;
  public static String appVersion;

  public void startApp() {
    if (engine == null) {
      //inits the Game Engine
      appVersion = getAppProperty("MIDlet-Version");
      // Falls back to a fixed version string when the descriptor has no MIDlet-Version entry.
      if (appVersion == null) {
        appVersion="1.0n";
      }

      //Create the Game Engine
      engine = new GameEngine(this);
      //Start the Engine
      Thread t = new Thread(engine);
      // The engine loop blocks in run(), so it gets its own thread and startApp can return at
      // once.
      t.start();
    }
    else {
      //If already created, just resume the scene
      engine.resumeScene();
    }
  }

  //Pauses the Engine
  public void pauseApp() {
    // Assumes startApp already ran, since engine is only created there.
    engine.pauseMusic();
    notifyPaused();
  }

  public void destroyApp(boolean b) {
  }

  //Kills everything
  public final void quit() {
    System.gc();
    destroyApp(false);
    notifyDestroyed();
  }

}
