package PHBJ;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas that records key input as bitmasks and holds shared sound, string-table and
 * resource-chunk state in static fields.
 */
public class EffectManager extends Canvas implements Runnable {
    final static int[] tierLimits = new int[]{ 74, 58, 36, 20, 9 };
    final static int[] highlightColors = new int[]{ 0x5E1CB2, 0xAE6AFF, 0x5E1CB2 };
    static int[] flowerIds = new int[]{ 42, 43, 44, 56, 57 };
    static int[] keysB = new int[]{ 20, 37, 38, 56, 57 };
    
    // State variables
    static int combo = 0;
    static byte[] enabledFlags = new byte[4];
    static byte[] textBuffer = new byte[12];
    static int difficulty;
    static int cascadeScore;
    static int coinCount;
    static int bonusTimer;
    static int bonusCount;
    static byte currentKey;
    static String title;
    
    // Sound control variables
    static boolean hasCoatAllowed = true;
    static boolean hasScarfAllowed = true;
    static int currentSound = -2;
    static int currentVolume;
    static int playerPrevState = -2;
    static Player[] players;
    static long lastVibrateTime = 0;
    public static long lastSoundTime = 0;
    
    // Input handling variables
    static int inputLock;
    static int inputFlags;
    static int inputFlags2;
    static int prevKeyState;
    private static int cursorLimit;
    private static int cursorStep;
    
    // Key queue (circular buffer)
    static int[] keyQueue = new int[32];
    static int queueHead = 0;
    static int queueCount = 0;
    
    // Resource variables
    static byte[][] audioData = new byte[2][];
    static short[][] audioIndex = new short[2][];
    static String errorText;
    static int chunkCount;
    static int[] chunkOffsets;
    static byte[][] chunkData;
    
    /**
     * Sound -1 requests a vibration instead of a track. currentSound and currentVolume are stored
     * even when hasCoatAllowed is false.
     */
    static void playSound(int sound, int volume) {
        // 距上次开始播放不足0.2秒，则返回
        if (System.currentTimeMillis() - lastSoundTime < 200) {
            return;
        }
        
        // 屏蔽到最高难度播放第25个音乐
        if ( sound == 25 && difficulty == 4 ) {
            return;
        }
        
        // 请求振动时：播放器忙、未开启振动或距上次振动不足1秒，则返回
        if ( sound == -1 && ( isPlayerReady() || !hasScarfAllowed || System.currentTimeMillis() - lastVibrateTime <= 1000 ) ) {
            return;
        }
        
        // 如果要求振动，则进行振动持续0.5s
        if ( sound == -1 ) {
            Display.getDisplay(GameCore.canvas).vibrate(500);
            lastVibrateTime = System.currentTimeMillis();
            return;
        }
        
        // 如果当前播放的是第2个音乐或者第26个音乐，而且要播放的是第19个音乐，则失败。
        if ((currentSound == 2 || currentSound == 26) && 19 == sound) {
            return;
        }
        
        currentVolume = volume;
        currentSound = sound;
        if (hasCoatAllowed && currentSound >= 0) {
            try {
                // Any sound other than a repeat of 19 stops and rewinds the previous player. -2
                // means nothing has played yet.
                if (playerPrevState == -2 || playerPrevState != currentSound ||                 
                    sound != 19) {
                    try {
                        if (playerPrevState >= 0) {
                            players[playerPrevState].stop();    // 停止原来的音乐
                            players[playerPrevState].setMediaTime(0L);
                        }
                    } catch (Exception localException3) {   }
                } else if (isPlayerReady()) {
                    return;
                } else {
                    players[currentSound].stop();
                    players[currentSound].setMediaTime(0L);
                }
            } catch (Exception localException3) {   }
            try {
                ((VolumeControl) ((Controllable) players[currentSound]).getControl("VolumeControl")).setLevel(100);
                players[currentSound].start();
                lastSoundTime = System.currentTimeMillis();
                playerPrevState = currentSound;
            } catch (Exception localException2) {   }
        }
    }

    public static void stopSound() {
        // -2 means no sound has been requested since startup.
        if (players == null || currentSound == -2) {
            return;
        }
        
        try {
            players[currentSound].stop();    // 停止播放
            players[currentSound].setMediaTime(0L);
        } catch (Exception localException) {
        }
    }
    
    /**
     * enter is the number of updateInput calls during which presses and repeats are ignored.
     * Releases are still recorded.
     */
    static void resetInput(int enter) {
        inputLock = enter;
        inputFlags = 0;
        prevKeyState = 0;
        inputFlags2 = 0;
        cursorStep = 0;
        cursorLimit = 0;
        queueHead = 0;
        queueCount = 0;
    }
    
    protected void keyPressed(int keyCode) {
        if ( inputLock > 0 ) {
            return;
        }
        
        // Unmapped keys give mask 0, which is still queued.
        int mask = keyToMask( keyCode );
        cursorLimit |= mask;
        keyQueue[queueHead] = mask;
        // Parses as (queueHead + 1) & 31, so 31 wraps to 0. When the queue is full, the oldest
        // entry is overwritten and the count stays at 32.
        queueHead = queueHead + 1 & 31;
        if ( queueCount < 32 ) {
            queueCount++;
        }
    }
    
    protected void keyRepeated(int keyCode) {
        if ( inputLock > 0 ) { 
            return; 
        }
        
        cursorLimit |= keyToMask( keyCode );
    }
    
    protected void keyReleased(int keyCode) {
        cursorStep |= keyToMask(keyCode);
    }
    
    // Convert key code to bitmask
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case 48: return 1;      // Key '0'
            case 49: return 2;      // Key '1'
            case 50: return 4;      // Key '2'
            case 51: return 8;      // Key '3'
            case 52: return 0x10;   // Key '4'
            case 53: return 0x20;   // Key '5'
            case 54: return 0x40;   // Key '6'
            case 55: return 0x80;   // Key '7'
            case 56: return 0x100;  // Key '8'
            case 57: return 0x200;  // Key '9'
            case 42: return 0x40000;   // Key '*'
            case 22: return 0x20000;
            case -1: return 0x400;     // Up
            case -2: return 0x800;     // Down
            case -3: return 0x1000;    // Left
            case -4: return 0x2000;    // Right
            case -5: return 0x4000;    // Center
            case -6: return 0x10000;   // Left soft
            case -7: return 0x8000;    // Right soft
            case -8: return 0x200000;  // Backspace
            case 35: return 0x80000;   // #
            default: return 0;
        }
    }

    // Input update handling
    static void updateInput() {
        if (inputLock > 0) {
            inputLock--;
        }

        // Releases are applied before presses. A key pressed and released within one frame
        // therefore stays set for this update.
        inputFlags &= ~cursorStep;
        inputFlags |= cursorLimit;
        // Keeps a pending release only for keys also pressed this frame, so that key is cleared on
        // the next update.
        cursorStep &= cursorLimit;
        cursorLimit = 0;
        // Bits for keys that became held in this update only.
        inputFlags2 = ~prevKeyState & inputFlags;
        prevKeyState = inputFlags;
    }
    
    static void onIdle() { 
    }
    
    /* ---------------- 资源加载功能 ----------------- */  
    
    // Set chunk data
    static void setChunk(int index, byte[] data, byte[] indexData) {
        audioData[index] = data;
        if (indexData != null) {
            // Layout is a 16-bit little-endian count followed by that many 16-bit little-endian
            // end offsets. For example, 02 00 05 00 09 00 gives offsets 5 and 9.
            int count = indexData[0] & 255 | ((indexData[1] & 255) << 8);
            audioIndex[index] = new short[count];
            for (int i = 0; i < count; i++) {
                audioIndex[index][i] = (short) ((indexData[i * 2 + 2] & 255) + ((indexData[i * 2 + 3] & 255) << 8));
            }
        } else {
            buildOffsets(index);
        }
    }
    
    // Build string end offsets from zero separators; bytes 1 and 2 escape the following byte.
    static void buildOffsets(int index) {
        int count = 0;
        int length = audioData[index].length;
        
        // Count separators
        for (int i = 0; i < length; i++) {
            byte b = audioData[index][i];
            if (b == 1 || b == 2) {
                i++;
            } else if (b == 0) {
                count++;
            }
        }
        
        // Create indices array
        audioIndex[index] = new short[count];
        int j = 0;
        for (int i = 0; i < length; i++) {
            byte b = audioData[index][i];
            if (b == 1 || b == 2) {
                i++;
            } else if (b == 0) {
                // Stores the position just past the zero, which is where the next string starts.
                audioIndex[index][j++] = (short) (i + 1);
            }
        }
    }
    
    // Get string at index
    static String getString(int index) {
        return readString(0, index);
    }
    
    // Read string at specified index
    static String readString(int dataIndex, int stringIndex) {
        // Offsets are read as unsigned 16-bit values. For "AB\0C\0" the offsets are 3 and 5, so
        // string 1 has start 3 and length 5-3-1=1, giving "C". Escape bytes stay in the result.
        int start = ((stringIndex == 0) ? 0 : audioIndex[dataIndex][stringIndex - 1] & 0xFFFF);
        int length = (audioIndex[dataIndex][stringIndex] & 0xFFFF) - start - 1;
        if (length == 0) {
            return "";
        }
        
        try {
            return new String(audioData[dataIndex], start, length, "iso8859-1");
        } catch (UnsupportedEncodingException exception) {
            return "";
        }
    }
    
    // Load resource file
    static boolean loadResource(String name, boolean loadData) {
        // Clears earlier chunk state first, so a failed load leaves chunkCount at 0.
        releaseResources();
        errorText = new StringBuffer().append("/PHBJ").append(name).toString();
        try {
            System.gc();
            InputStream stream = "a".getClass().getResourceAsStream(errorText);
            System.gc();
            
            // Read chunk count
            chunkCount = stream.read() & 255;
            chunkCount += (stream.read() & 255) << 8;
            chunkOffsets = new int[chunkCount];
            
            // Read chunk offsets
            for (int i = 0; i < chunkCount; i++) {
                chunkOffsets[i] = stream.read() & 255;
                chunkOffsets[i] += (stream.read() & 255) << 8;
                chunkOffsets[i] += (stream.read() & 255) << 16;
                chunkOffsets[i] += (stream.read() & 255) << 24;
            }
            
            // Load chunk data if requested
            if (loadData) {
                chunkData = new byte[chunkCount][];
                // The final chunkData slot stays null, and zero-size chunks are also left null.
                for (int i = 0; i < chunkCount - 1; i++) {
                    int size = chunkOffsets[i + 1] - chunkOffsets[i];
                    if (size > 0) {
                        chunkData[i] = new byte[size];
                        stream.read(chunkData[i]);
                    }
                }
            }
            
            stream.close();
            stream = null;
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    // Release resources
    static void releaseResources() {
        errorText = null;
        chunkOffsets = null;
        chunkData = (byte[][]) null;
        chunkCount = 0;
        System.gc();
    }
    
    // Get chunk data
    static byte[] getChunk(int index, boolean copy) {
        // Valid indexes are 0 to chunkCount-2, because the last offset only marks the end.
        if (index < 0 || index >= chunkCount - 1) {
            return null;
        }
        
        int size = chunkOffsets[index + 1] - chunkOffsets[index];
        if (size == 0) { 
            return null; 
        }
        
        byte[] data = null;
        if (chunkData != null) {
            // Without copy, the caller gets the shared cached array.
            if (copy) {
                data = new byte[size];
                System.arraycopy(chunkData[index], 0, data, 0, size);
                return data;
            }
            return chunkData[index];
        }
        
        try {
            InputStream stream = null;
            stream = "a".getClass().getResourceAsStream(errorText);
            // Skips the header and then the chunk offset. With chunkCount 3 and offset 10, that is
            // 2+12+10=24 bytes.
            stream.skip((2 + 4 * chunkCount + chunkOffsets[index]));
            data = new byte[size];
            stream.read(data);
            stream.close();
            stream = null;
        } catch (Exception e) {
        }
        System.gc();
        
        return data;
    } 
    
}
