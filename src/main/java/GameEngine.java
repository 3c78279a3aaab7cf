/*
 * Runs the game loop and owns the shared audio and vibration controls. The constructor loads
 * frames, creates the view, loads strings, creates the game manager and shows the view's canvas.
 * run then repeats until shutdown sets the stop flag: measure elapsed time, poll a key, update the
 * game, render, draw and sleep. A single MIDI player plays one looping track. The track name is
 * remembered even while sound is off, so setSound can start it later.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameEngine
    implements Runnable {
  /**
   * Milliseconds slept after each pass, added to the time the pass itself takes.
   */
  private int frameDelay = 20;

  private GameMIDlet midlet;
  public GameView view;
  public GameManager game;
  public ResourceLoader resources;

  private boolean stopped;

  private final static Random random = new Random(System.currentTimeMillis());
  /**
   * Key value last passed to game.onKey; it starts at 12, the last index of the 13-entry
   * singlePress array.
   */
  private int lastKey = 12;

  private boolean[] singlePress;
  public boolean soundOn = false;
  public boolean vibrationOn = true;
  private String currentTrack;
  private Player player;

  public GameEngine(GameMIDlet midlet) {
    this.midlet = midlet;
    // One flag per key value 0..12, so readKey must return values in that range for pollKey to
    // index it.
    singlePress = new boolean[13];
    resources = new ResourceLoader(this);
    resources.loadFrames();
    view = new GameView(this);
    resources.loadStrings();
    game = new GameManager(this);
    Display.getDisplay(midlet).setCurrent(view.canvas);
  }

  public final void run() {
    stopped = false;
    long lastTick = System.currentTimeMillis();
    long lastFrame = System.currentTimeMillis();
    long lastProcFrame = 0;

    playMusic("begin.mid");

    while (!stopped) {
      // An exception from any step of a pass is swallowed and the loop goes on with the next pass.
      try {
        long curTime = System.currentTimeMillis();
        int deltaTime = (int) (curTime - lastTick);
        lastTick = curTime;
        // A pass where the clock has not advanced is skipped, so no update ever runs with a zero
        // or negative delta.
        if (deltaTime > 0) {
          pollKey();
          // Caps the step so a long stall advances the game by at most 200 ms; a 900 ms gap is
          // applied as 200.
          if (deltaTime > 200) {
            deltaTime = 200;
          }
          tick(deltaTime);
          view.drawFrame();
        }
        Thread.sleep(frameDelay);
      }
      catch (Exception exception) {
      }
    }
  }

  public final void setSinglePress(int id, boolean flag) {
    singlePress[id] = flag;
  }

  private void pollKey() {
    int i;
    // Calls onKey when the value changes, and on every frame while that key's singlePress flag is
    // false.
    if ( (i = view.readKey()) != lastKey || !singlePress[i]) {
      lastKey = i;
      game.onKey(i);
    }
  }

  private void tick(int deltaTime) {
    game.update(deltaTime);
    view.renderFrame(deltaTime);
  }

  public final void shutdown() {
    stopMusic();
    stopped = true;
    midlet.quit();
  }

  public final static int toUnsigned(byte byte0) {
    // Masks off sign extension, so (byte)-1 gives 255.
    return byte0 & 255;
  }

  public final static int toUnsignedShort(byte byte1, byte byte0) {
    // Combines the bytes big-endian, so bytes 0x01 and 0x02 give 258.
    return (toUnsigned(byte1) << 8) | toUnsigned(byte0);
  }

  public final static int randomInt(int max) {
    return randomRange(0, max);
  }

  public final static int randomRange(int min, int max) {
    // For max greater than min the result lies in min..max-1; randomRange(3, 7) yields 3 to 6.
    return min + Math.abs(random.nextInt()) % (max - min);
  }

  public final void pauseMusic() {
    view.canvas.keyUnmapped = true;
    if (player != null) {
      stopMusic();
    }
  }

  public final void resumeScene() {
    game.playMusic();
  }

  public final void setSound(boolean flag) {
    // Turning sound on sets soundOn before calling playMusic, because playMusic returns early
    // while sound is off.
    if (soundOn && !flag) {
      stopMusic();
    }
    if (!soundOn && flag) {
      soundOn = flag;
      playMusic(currentTrack);
    }
    soundOn = flag;
  }

  public final void stopMusic() {
    try {
      if (player != null) {
        player.stop();
        // After deallocate the player is dropped, so the next playMusic builds a new one.
        player.deallocate();
      }
      player = null;
    }
    catch (MediaException mediaexception) {
    }
  }

  public final void playMusic(String track) {
    // A request for the track already held by a live player is ignored, so repeated requests never
    // restart it.
    if (player != null && currentTrack != null && currentTrack.equals(track)) {
      return;
    }
    // The name is stored before the sound check so setSound(true) can start it later.
    currentTrack = track;
    if (!soundOn) {
      return;
    }
    stopMusic();
    try {
      player = Manager.createPlayer(getClass().getResourceAsStream(track),
                                    "audio/midi");
      player.prefetch();
      // A loop count of -1 repeats the track indefinitely.
      player.setLoopCount( -1);
      player.start();
    }
    catch (IOException ioexception) {
    }
    catch (MediaException mediaexception) {
    }
  }

  public final void vibrate(int duration) {
    if (!vibrationOn) {
      return;
    }
    Display.getDisplay(midlet).vibrate(duration);
  }
}
