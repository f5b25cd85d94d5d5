/*
 * Plays sounds through the MIDP media API using four Player slots filled in turn. startSound
 * throttles and filters requests, then stops every slot. loadSoundSlot reads the resource bytes,
 * picks a MIME type from their first byte, creates a Player in slot nextSlot and advances it
 * round-robin; the new player is started and recorded as currentPlayer and lastResource.
 * isSoundPlaying judges completion from elapsed time per resource, while isPlayerActive asks the
 * player's state. All state is static and shared, and enabled gates most operations.
 */
package BUBA;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundServer implements PlayerListener {
  /**
   * Runs the constructor during class initialization, before the later initializers; fields
   * without initializers (players, the slot arrays, nextSlot, stoppedSlot, initialized) keep what
   * it sets, while currentPlayer, playing and the tables below are assigned afterwards.
   */
  public static SoundServer instance = new SoundServer();
  static int currentPlayer = -1;
  public static boolean enabled;
  public static boolean playing = false;
  public static boolean initialized;
  public static Player[] players;
  /**
   * Per-slot resource id and MIME index, -1 while a slot is empty.
   */
  public static short[] resourceIds;
  public static byte[] typeIndices;
  public static byte[] loopModes;
  public static byte nextSlot;
  /**
   * Compared in order with the first byte of a sound resource; a match at position i selects
   * mimeTypes[i].
   */
  public static byte[] headerMagic = { 77, 82, 35, 73 };
  public static String[] mimeTypes = { "audio/midi", "audio/x-wav", "audio/amr", "audio/mp3" };
  public static int baseId = 0;
  public static int secondId = baseId + 1;
  public static int thirdId = secondId + 1;
  public static int fourthId = thirdId + 1;
  public static int stoppedSlot;
  public static int currentLevel;
  public static long lastPlayTime;
  public static long startTime = 0L;
  public static long currentTime = 0L;
  public static long lastUpdate;
  public static int lastResource = -1;
  public static int activeCount;
  public static long elapsedMicros;
  public static long pauseTime;

  public static void initSounds() {
    resetSlots();
  }

  public static boolean isPlaying() {
    return isSoundPlaying();
  }

  public static void stopPlayback() {
    stopAll();
  }

  /**
   * Marks all four slots empty and restarts filling at slot 0; existing players are not stopped or
   * closed.
   */
  public static void resetSlots() {
    stoppedSlot = -1;
    for (int index = 0; index < 4; index++) {
      resourceIds[index] = -1;
      typeIndices[index] = -1;
    }
    nextSlot = (byte) 0;
    initialized = true;
  }

  public static int loadSound(int resourceId) {
    return loadSoundSlot(resourceId, true);
  }

  /**
   * Returns the slot used, or -1 when the first byte matches no known type or the Player cannot be
   * created; on -1 nextSlot does not advance.
   */
  public static int loadSoundSlot(int resourceId, boolean forceSlot) {
    byte[] resource = GameCanvas.loadResource(resourceId);
    ByteArrayInputStream inputStream = new ByteArrayInputStream(resource);
    System.out.println("new arrrrrrrrrry");
    int slot = nextSlot;
    inputStream.reset();
    // The first byte of the data tells which MIME type to use
    int magic = inputStream.read();
    int typeIndex = -1;
    for (int index = 0; index < headerMagic.length; index++) {
      if (magic == headerMagic[index]) {
        typeIndex = index;
      }
    }

    if (typeIndex != -1) {
      // Rewinds past the byte just read so the player gets the complete data, since the stream's
      // mark is at 0.
      inputStream.reset();
      try {
        players[slot] = Manager.createPlayer(inputStream, mimeTypes[typeIndex]);
        setLevel(currentLevel);
        resourceIds[slot] = (short) resourceId;
        typeIndices[slot] = (byte) typeIndex;
        // Slots are used 0, 1, 2, 3, 0, …, so after slot 3 the player in slot 0 is replaced next.
        if (++nextSlot > 3) {
          nextSlot = (byte) 0;
        }
      } catch (Exception e) {
        System.out.println("Exception is come from load sound..");
        slot = -1;
      }
    } else {
      System.out.println("Problem in loading sounds....");
      slot = -1;
    }
    return slot;
  }

  public static void playSound(int resourceId, int loopCount) {
    playSoundLoop(resourceId, loopCount, 1);
  }

  public static void playSoundLoop(int resourceId, int loopCount, int loopMode) {
    startSound(resourceId, loopCount, loopMode);
  }

  public static void playSoundNoLoop(int resourceId) {
    playSoundIfEnabled(resourceId, 1, false);
  }

  /**
   * The index is range-checked against GameCanvas.keyBuffer's length, and volume reaches
   * startSound as its third argument, which is stored in loopModes.
   */
  public static void playSoundIfEnabled(int index, int volume, boolean flag) {
    if (!enabled) {
      return;
    } else if (index >= 0 && index < GameCanvas.keyBuffer.length) {
      playSoundVolume(index, volume);
    }

  }

  public static void playSoundOnce(int resourceId) {
    startSound(resourceId, 1, 1);
  }

  public static void playSoundVolume(int resourceId, int volume) {
    startSound(resourceId, 1, volume);
  }

  public static void startSound(int resourceId, int loopCount, int loopMode) {
    // Requests arriving less than 20 ms after the previous successful start are ignored;
    // lastPlayTime changes only when a player starts.
    if (System.currentTimeMillis() - lastPlayTime < 20L) {
      return;
    }

    if (!enabled || resourceId == 239) {
      return;
    }

    // A sound still in the STARTED state is not interrupted; the new request is dropped, not
    // queued.
    if (currentPlayer != -1 && isPlayerActive()) {
      return;
    }

    try {
      int playerId = -1;
      int softVolume = 1;
      int hardVolume = 1;

      // Every slot is stopped and closed first, and playerId is still -1 below, so each start
      // loads a fresh Player from the resource.
      stopAll();

      System.out.println("play sound..." + resourceId);
      if (playerId == -1) {
        playerId = loadSound(resourceId);
      }

      if (playerId > -1) {
        System.out.println("Sound player " + playerId + " start!" + resourceId);
        players[playerId].setLoopCount(loopCount);
        loopModes[playerId] = (byte) loopMode;
        players[playerId].start();
        playing = true;
        startTime = System.currentTimeMillis();
        lastResource = resourceId;
        currentPlayer = playerId;
        lastPlayTime = System.currentTimeMillis();
        setLevel(100);
      }
    } catch (Exception ignore) {
    }
  }

  /**
   * Precondition: currentPlayer must name a filled slot; startSound checks that it is not -1
   * before calling.
   */
  public static boolean isPlayerActive() {
    if (!enabled) {
      return false;
    }
    // 400 is Player.STARTED
    boolean active = players[currentPlayer].getState() == 400;
    System.out.println("SoundServer.isSoundPlaying " + active);
    return active ? true : false;
  }

  /**
   * Reports true while playing is set, unless the sound's fixed length has passed; this class
   * never assigns currentTime, so the result depends on what other code stores there.
   */
  public static boolean isSoundPlaying() {
    if (!enabled) {
      return false;
    }
    if (!playing) {
      return false;
    }
    System.out.println("isSoundPlaying....last_resource. " + lastResource + "duration . " + (currentTime - startTime));
    // Each sound counts as finished once its known length has passed
    switch (lastResource) {
      // Example: resource 233 started at startTime 1000 reads as finished at currentTime 5200,
      // since 4200 > 4000; resources not listed stay playing until stopPlayer clears playing.
      case 232:
        if (currentTime - startTime > 30000L) return false;
        break;
      case 233:
        if (currentTime - startTime > 4000L) return false;
        break;
      case 234:
        if (currentTime - startTime > 4000L) return false;
        break;
      case 235:
        if (currentTime - startTime > 4000L) return false;
        break;
      case 236:
        if (currentTime - startTime > 9000L) return false;
        break;
      case 242:
        if (currentTime - startTime > 4000L) return false;
        break;
      case 243:
        if (currentTime - startTime > 4000L) return false;
        break;
      case 244:
        if (currentTime - startTime > 4000L) return false;
        break;
      case 245:
        if (currentTime - startTime > 4000L) return false;
        break;
      case 246:
        if (currentTime - startTime > 4000L) return false;
        break;
      case 247:
        if (currentTime - startTime > 4000L) return false;
        break;
      case 248:
        if (currentTime - startTime > 4000L) return false;
        break;
      case 249:
        if (currentTime - startTime > 4000L) return false;
        break;
      case 250:
        if (currentTime - startTime > 4000L) return false;
        break;
      case 251:
        if (currentTime - startTime > 8000L) return false;
        break;
      default:
        break;
    }

    System.out.println("SoundServer.isSoundPlaying TRUEEEEEE ");
    return true;
  }

  public static void stopAll() {
    if (!enabled) {
      return;
    }
    try {
      // Walks all four slots, not just currentPlayer.
      for (int index = 0; index < 4; index++) {
        stopPlayer(index);
      }
    } catch (Exception exception) {
    }
    System.out.println("Alll sounds are stoped.");
  }

  public static void stopPlayer(int i) {
    if (!enabled) {
      return;
    }
    try {
      if (players[i] != null) {
        int state = players[i].getState();
        // skip players that are unrealized (100) or closed (0)
        if (state != 100 && state != 0) {
          // A stopped player is also deallocated and closed, so that slot must be reloaded before
          // it can play again; playing is cleared as soon as any slot stops.
          players[i].stop();
          playing = false;
          players[i].deallocate();
          players[i].close();
        }
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Only records the value; no player volume is changed here.
   */
  public static void setLevel(int value) {
    currentLevel = value;
  }

  /**
   * Allocates the four-slot arrays before resetSlots writes -1 into them; players start null.
   */
  public SoundServer() {
    players = new Player[4];
    resourceIds = new short[4];
    typeIndices = new byte[4];
    loopModes = new byte[4];
    resetSlots();
  }

  /**
   * Ignores all player events; completion is judged by time in isSoundPlaying.
   */
  public void playerUpdate(Player player, String event, Object data) {
  }
}
