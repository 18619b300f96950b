package Z;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PC extends FullCanvas implements Runnable {
    public long startTime;
    public long delay;
    public long elapsedTicks;

    public boolean needsRedraw = false;

    public StringBuffer pendingText = null;
    public StringBuffer footerText = null;

    public int tick = 0;
    
    public Graphics graphics;
    public DirectGraphics directGraphics;

    // loading stages done: 1 = sounds, 2 = banks, 4 = texts
    public int cameraX = 0;
    
    public int cursor = 0;

    public int difficulty = 1;
    public byte mode, headerByte;
    public byte[] data, buffer;
    public short[] frameOffsets;
    public byte code;
    public StringBuffer[] labels;
    public byte[][] imageData;

    public int cursorX;

    public int[] pressedQueue;

    public int[] levelStats;

    public int currentKeys;

    public int keyState2;
    public int fontSize;
    public int charCursor;

    public int[] activeMenuItems;
    public int[] hitY;
    public int[] columnIndex;
    public int[] defaultRows;

    public Random random;
    public Random randomAux;

    public int[] cacheB;

    public int[] bulletX;
    public int[] bulletY;

    public int elapsedTicks2;

    public int mapPixelHeight;
    public byte shotFlag;
    public byte blinkCount;
    public byte[] entityData2;

    public byte actionCode;
    public byte roundIndex;
    public short statusFlags;

    public int gameStarted = 0;

    // game config
    public int baseX = 64;
    public int baseY2 = 150;

    public byte arrowStyle = 1;
    public byte bgmEnabled = 1;
    public byte phaseFlag; // update phase

    public byte loadingFlag;

    public byte languageIndex = 0;
    public int highlightIndex = 0;
    public static StringBuffer[] hints;

    public byte[] bankSlots;

    public short[][] bankXs;

    public short[][] bankYs;

    public short[][] animFrames2;

    public short[][] bankHeights;

    public short[][] bankOffsetX;

    public short[][] bankOffsetY;

    public Image[] bankImages;

    public byte currentScreen2;
    public byte[] screenData;

    public int frameCount = 0;

    public int flashCounter = 0;

    public char[] charBuffer;
    public char[] charBufferB;

    public byte levelOffset = 4;

    public int menuBase = 0;

    public byte bgmVolume = 0;

    public byte currentScreen = 1;
    public byte nextScreen = 1;

    public byte languageCode;

    public int[] itemOffsets;
    public int[] hitBoxes;

    public Image[] backgroundImages;
    public int[] countdowns;

    public int[] musicCues;
    private GameMidlet midlet;

    public boolean hidden = false;


    public PC(GameMidlet midlet) {
        this.midlet = midlet;
    }

    public void hideNotify() {
        needsRedraw = true;
        stopAllSounds();
        // Clears the "texts loaded" bit to match releaseTexts, so paint reloads them before the
        // game resumes.
        cameraX &= ~4;
        releaseTexts();

        cursor = 0;
        hidden = true;
        // -1 makes the next paint start at tick 0, which clears the screen before drawing.
        tick = -1;
    }

    public void showNotify() {
        cameraX &= ~4;
        frameCount = 0;
        cursor = 0;
        tick = -1;
        needsRedraw = false;
    }

    public void loadResources() {
        mode = -1;
        try {
            InputStream in = this.getClass().getResourceAsStream("SB");

            // Resource SB holds a header byte, a big-endian-sized data block, a one-byte count,
            // count bytes, twice count shorts, then a one-byte label count and labels.
            headerByte = (byte)in.read();
            short dataLength = this.readShort(in);
            this.data = new byte[dataLength];

            int index;
            for(index = 0; index < dataLength; ++index) {
                this.data[index] = (byte)in.read();
            }

            // Read as a signed byte, so a count above 127 turns negative and the array allocation
            // throws into the catch below.
            this.code = (byte)in.read();
            this.buffer = new byte[this.code];

            for(index = 0; index < this.code; ++index) {
                this.buffer[index] = (byte)in.read();
            }

            this.frameOffsets = new short[this.code << 1];

            for(index = 0; index < this.code << 1; ++index) {
                this.frameOffsets[index] = this.readShort(in);
            }

            index = in.read();
            this.labels = new StringBuffer[index];

            for(int j = 0; j < index; ++j) {
                this.labels[j] = new StringBuffer();

                // labels are zero-terminated
                for(int ch = in.read(); ch != 0; ch = in.read()) {
                    this.labels[j].append((char)ch);
                }
            }

            in.close();
        } catch (Exception e) {
        }

        this.allocateSounds(2, this.code);
        this.hitY = new int[35];
        this.columnIndex = new int[35];
        this.defaultRows = new int[35];
        InputStream stream = this.openResource("D0");
        // The three tables sit 140 bytes apart, which is 35 entries of 4 bytes; the stream is
        // reopened each time and skipped from the start.
        this.skipBytes(stream, 2740);
        this.readInts(stream, this.hitY, 0, 35);
        this.closeStream(stream);
        stream = this.openResource("D0");
        this.skipBytes(stream, 2880);
        this.readInts(stream, this.columnIndex, 0, 35);
        this.closeStream(stream);
        stream = this.openResource("D0");
        this.skipBytes(stream, 3020);
        this.readInts(stream, this.defaultRows, 0, 35);
        this.closeStream(stream);

        // This is the same array as hitY, not a copy; it is switched to columnIndex when a level
        // starts.
        this.activeMenuItems = this.hitY;
        this.pressedQueue = new int[16];
        this.levelStats = new int[16];
        this.resetKeys();

        this.setViewport(0, 0, 128, 128);
        this.bankSlots = new byte[10];
        this.bankXs = new short[10][];
        this.bankYs = new short[10][];
        this.animFrames2 = new short[10][];
        this.bankHeights = new short[10][];
        this.bankOffsetX = new short[10][];
        this.bankOffsetY = new short[10][];
        this.bankImages = new Image[10];

        // Every bank slot starts at -1 instead of the default 0.
        for(int slot = 0; slot < 10; this.bankSlots[slot++] = -1) {
        }

        this.screenData = new byte[11];
        this.currentScreen2 = 0;

        for(int slot = 0; slot < 11; this.screenData[slot++] = -1) {
        }

        hints = new StringBuffer[20];


        this.musicCues = new int[25];
        this.itemOffsets = new int[30];
        this.hitBoxes = new int[30];
        this.countdowns = new int[30];
        this.backgroundImages = new Image[15];

        this.charBuffer = new char[3];
        this.charBufferB = new char[9];

        this.allocateBank(6);
        this.allocateBank(8);
        this.loadSettings();
        this.random = new Random();
        this.randomAux = new Random();
    }

    public void paint(Graphics g) {


        // tick is raised before use, so code that sets it to -1 makes the next frame see 0 and
        // clear to white.
        ++this.tick;

        this.graphics = g;

        this.directGraphics = DirectUtils.getDirectGraphics(g);
        this.graphics.setClip(0, 0, 128, 128);
        // bgmVolume holds the screen drawn last; a screen change resets keys, keeps the previous
        // screen in languageCode and restarts tick at 0.
        if (this.bgmVolume != this.currentScreen) {
            this.resetKeys();
            this.languageCode = this.bgmVolume;
            this.bgmVolume = this.currentScreen;
            this.tick = 0;
        }

        if (this.currentScreen == 0) {
            this.drawTitleScreen();
        } else {
            this.advanceKeyQueue();
        }

        // Loading runs one stage per frame until all three bits are set and cameraX reaches 7;
        // hideNotify clears bit 4, so texts load again after the app returns.
        if (this.cameraX != 7) {
            int total;
            if (this.tick == 0) {
                // -1 is 0xFFFFFFFF; setColor ignores the top byte, which leaves white.
                this.graphics.setColor(-1);
                this.graphics.fillRect(0, 0, 128, 128);
            }

            this.delay = 0L;
            total = this.getRowCount() + this.getFrameCount() + this.getSoundCount();

            if ((this.cameraX & 1) == 0) {
                if (this.loadNextSound()) {
                    // Each stage parks cursor at the end of its share of the bar, so the next
                    // stage starts from at least that offset.
                    this.cursor = this.getSoundCount() - 1;
                    this.cameraX |= 1;
                }
            } else if ((this.cameraX & 2) == 0) {
                if (this.cursor < this.getSoundCount()) {
                    this.cursor = this.getSoundCount();
                }

                if (this.loadBankStep()) {
                    this.cursor = this.getRowCount() - 1;
                    this.cursor += this.getSoundCount();
                    this.cameraX |= 2;
                }
            } else if ((this.cameraX & 4) == 0) {
                if (this.cursor < this.getSoundCount() + this.getRowCount()) {
                    this.cursor = this.getSoundCount() + this.getRowCount();
                }

                if (this.loadTextStep()) {
                    this.cameraX |= 4;
                }
            }

            // Forces the bar to full: cursor becomes total - 1 here and the increment below makes
            // it equal to total.
            if (this.cameraX == 7) {
                this.cursor = total - 1;
                this.tick = -1;
                this.delay = 250L;
            }

            ++this.cursor;
            this.drawProgressBar(0, 108, 128, 20, this.cursor, total, 0, 0, this.graphics);
        } else {
            // hidden is cleared only at the end of this branch, so a hide during loading is still
            // handled here once loading ends.
            if (this.hidden) {
                this.graphics.setColor(-1);
                this.graphics.fillRect(0, 0, 128, 128);
                this.resetKeys();
                if (this.currentScreen == 0) {
                    // A resume on screen 0 goes to screen 18 rather than back into the running
                    // level.
                    this.currentScreen = 18;
                    this.nextScreen = 18;
                } else {
                    this.flashCounter = 1;
                }

                this.tick = 0;
            }

            if (this.currentScreen != 0) {
                this.updateFrame();
            } else {
                if (this.gameStarted == 0) {
                    // Any value below 80 is reset to 0 here, so loadStage always starts over and a
                    // partial result never carries into the next frame.
                    if (this.highlightIndex < 80) {
                        this.highlightIndex = 0;
                    }

                    if (this.languageIndex == 0) {
                        this.unloadBank(8);
                        this.clearTexts();
                        this.languageIndex = 1;
                    }

                    if (this.highlightIndex < 80) {
                        if (this.arrowStyle == 1) {
                            this.loadingFlag = 1;
                            if (this.bgmEnabled == 1) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D1"), (new StringBuffer("D3")), 250, new StringBuffer("D1"), 4929);
                            } else if (this.bgmEnabled == 2) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D1"), (new StringBuffer("D3")), 762, new StringBuffer("D1"), 4929);
                            } else if (this.bgmEnabled == 3) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D1"), (new StringBuffer("D3")), 1590, new StringBuffer("D1"), 4929);
                            } else if (this.bgmEnabled == 4) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D1"), (new StringBuffer("D3")), 2688, new StringBuffer("D1"), 4929);
                            }
                        } else if (this.arrowStyle == 3) {
                            this.loadingFlag = 1;
                            // These are compared against values shifted by levelOffset; with the
                            // default of 4 they match bgmEnabled 5 to 10.
                            if (this.bgmEnabled == (byte) (9 - this.levelOffset)) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D2"), (new StringBuffer("D4")), 562, new StringBuffer("D2"), 4097);
                            } else if (this.bgmEnabled == (byte) (10 - this.levelOffset)) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D2"), (new StringBuffer("D4")), 1593, new StringBuffer("D2"), 4097);
                            } else if (this.bgmEnabled == (byte) (11 - this.levelOffset)) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D2"), (new StringBuffer("D4")), 3035, new StringBuffer("D2"), 4097);
                            } else if (this.bgmEnabled == (byte) (12 - this.levelOffset)) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D2"), (new StringBuffer("D4")), 4529, new StringBuffer("D2"), 4097);
                            } else if (this.bgmEnabled == (byte) (13 - this.levelOffset)) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D2"), (new StringBuffer("D5")), 150, new StringBuffer("D2"), 4097);
                            } else if (this.bgmEnabled == (byte) (14 - this.levelOffset)) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D2"), (new StringBuffer("D5")), 586, new StringBuffer("D2"), 4097);
                            }
                        }
                    }

                    if (this.highlightIndex == 80) {
                        this.allocateText(2);
                        if (this.bgmEnabled == 1) {
                            // menuBase is the text index passed below shifted left 16 bits, e.g. 5
                            // << 16 = 327680 and 10 << 16 = 655360.
                            this.menuBase = 327680;
                            this.allocateText(5);
                        } else if (this.bgmEnabled == 2) {
                            this.menuBase = 393216;
                            this.allocateText(6);
                        } else if (this.bgmEnabled == 3) {
                            this.menuBase = 458752;
                            this.allocateText(7);
                        } else if (this.bgmEnabled == 4) {
                            this.menuBase = 524288;
                            this.allocateText(8);
                        } else if (this.bgmEnabled == 7) {
                            this.menuBase = 589824;
                            this.allocateText(9);
                        } else if (this.bgmEnabled == 9) {
                            this.menuBase = 655360;
                            this.allocateText(10);
                        }
                    }

                    if (this.highlightIndex == 90) {
                        if (this.roundIndex == 0) {
                            this.allocateBank(0);
                        } else if (this.roundIndex == 1) {
                            this.allocateBank(9);
                        } else if (this.roundIndex == 2) {
                            this.allocateBank(1);
                        }

                        this.allocateBank(2);
                        if (this.arrowStyle == 1) {
                            this.allocateBank(3);
                        } else if (this.arrowStyle == 3) {
                            // With the default levelOffset of 4 this picks bank 5 for bgmEnabled 9
                            // and bank 4 for every other value.
                            if (this.bgmEnabled == 13 - this.levelOffset) {
                                this.allocateBank(5);
                            } else {
                                this.allocateBank(4);
                            }
                        }
                    }

                    if (this.highlightIndex == 95) {
                    }

                    if (this.highlightIndex == 100) {
                        this.activeMenuItems = this.columnIndex;
                        this.setViewport(0, 0, 128, 128);
                        this.initLevel();
                        this.prepareLevel();
                        this.setScroll(this.baseX, this.baseY2);
                        this.drawColumns();
                        this.gameStarted = 1;
                        this.tick = -1;
                        this.phaseFlag = 0;
                    }

                    // The step runs after the stage checks above, so each of 80, 90 and 95 gets
                    // its own frame: 80 loads texts and becomes 90, and the next frame loads banks
                    // and becomes 95. At 100 nothing advances, because gameStarted is now 1.
                    if (this.highlightIndex == 80) {
                        this.highlightIndex += 10;
                    } else if (this.highlightIndex == 90) {
                        this.highlightIndex += 5;
                    } else if (this.highlightIndex == 95) {
                        this.highlightIndex += 5;
                    }

                    // -16776961 is 0xFF0000FF.
                    this.drawProgressBar(0, 108, 128, 20, this.highlightIndex, 100, 0, -16776961, this.graphics);
                } else {
                    if (this.tick == 0) {
                    }

                    if (this.phaseFlag == 0) {
                        // Bit 128 of keyState2 leads to screen 18 in both phases; only phase 0
                        // updates the game.
                        if ((this.keyState2 & 128) != 0) {
                            this.currentScreen = 18;
                            this.nextScreen = 18;
                        }

                        if ((this.statusFlags & 32) != 0) {
                            this.updatePlayer();
                        }

                        this.collectVisibleEntities();
                        this.updateSprite();
                        this.updateGame();
                    } else if ((this.keyState2 & 128) != 0) {
                        this.currentScreen = 18;
                        this.nextScreen = 18;
                    }

                    if (this.actionCode == 10) {
                        // Set to -1 so the end-of-level handling runs only once.
                        this.actionCode = -1;
                        this.playSound(3, 0, this.difficulty, 1);
                        this.releaseLevel();
                        this.nextScreen = 14;
                        this.currentScreen = 14;
                    }
                }

                this.delay = 100L;
            }

            this.hidden = false;
        }

        // The collector runs once per frame after drawing, on both the loading and the game path.
        System.gc();
        // The Graphics handed to paint is used only during this call, so neither reference is
        // kept.
        this.graphics = null;
        this.directGraphics = null;
    }

}
