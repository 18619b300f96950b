package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every clip assumes a 128 by 128 area, with rows 113 to 127 kept for the bottom bar.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    public long startTime;
    public long delay;
    public long lastTime;
    public StringBuffer titlebarText = null;
    public StringBuffer footerText = null;
    public int tick = 0;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    public int difficulty = 1;
    public byte gameState;
    public byte[] bytes1;
    public byte[] bytes2;
    public short[] spriteData;
    public byte[][] glyphData;
    public int cacheC = 0;
    public static Font debugFont;
    public static StringBuffer[] hints;
    public int[] table;
    public int keyState2;
    public int keyState;
    public int lastKey;
    public int[] activeMenuItems;
    public int[] hitY;
    public int[] columnIndex;
    public int[] widths;
    public Random random;
    public Random seedRandom;
    public int[] cacheA;
    public int[] cacheD;
    public int[] milestones;
    public int[] cacheI;
    public byte[] bytes3;
    public byte cursorMode;
    public byte collectedKind;
    public int powerFlags;
    public byte milestone;
    public short[] frameData;
    public int distance;
    public int gameStarted = 0;
    public byte arrowColor = 1;
    public byte bgmEnabled = 1;
    public byte hintState = 0;
    public int highlightIndex = 0;
    public StringBuffer[][] dialogLines;
    public int animFrame2 = 0;
    public byte controlScheme = 0;
    public byte hasNewRecord = 0;
    public byte keyRepeatDelay = 0;
    public int fontSpacing = 2;
    public byte autoRun = 0;
    public int flashCounter = 0;
    public int pendingChoice;
    public char[] charBuffer;
    public char[] charBufferB;
    public int selectedSlot;
    public byte soundFlag = 1;
    public byte levelOffset = 4;
    public int menuBase = 0;
    public byte currentScreen = 1;
    public byte bgmVolume = 0;
    public byte nextScreen = 1;
    /**
     * Holds the id of the screen left at the last completed fade.
     */
    public byte languageCode;
    /**
     * 0 is the opening phase, 1 interactive, 2 fading out.
     */
    public byte active = 0;
    public byte equippedItem = 0;
    public byte currentPage = 0;
    public int frameTick = 0;
    public int eventTimer = 0;
    public int cursorPos;
    public StringBuffer editBuffer;
    public int menuSelection = 1;
    public int lastSelection = 1;
    public int baseY = 0;
    public int screenTimer = 0;
    public int[] itemOffsets;
    public int[] hitBoxes;
    public Image[] backgroundImages;
    public int[] countdowns;
    public int[] musicCues;
    public int menuScrollY;
    public int lastEnemyId = 0;
    public byte playerChoice;
    private GameMidlet midlet;

    /**
     * Updates and draws one frame of the current menu screen, then handles the
     * transition to the next screen.
     */
    public void updateFrame() {
        int n;
        this.delay = 40L;
        if (this.tick == 0) {
            this.setScreen(this.currentPage);
            this.equippedItem = 0;
            this.frameTick = 0;
            this.active = 0;
            if (this.languageCode == 2 || this.languageCode == 0 || this.languageCode == -1) {
                this.animFrame2 = 0;
                this.baseY = 8;
            }
        }
        // Screens 1, 2 and 18 paint their own backgrounds. The others get the shared fill over the
        // 113 rows above the 15-row bottom bar.
        if (this.currentScreen != 1 && this.currentScreen != 2 && this.currentScreen != 18) {
            ++this.animFrame2;
            // controlScheme acts as a latch, so banks 6 and 8 are allocated once until it is reset
            // to 0, never on screens 23 and 11.
            if (this.currentScreen != 23 && this.currentScreen != 11 && this.controlScheme == 0) {
                this.allocateBank(6);
                this.allocateBank(8);
                this.controlScheme = 1;
            }
            if (this.active == 0) {
                // In the opening phase, a screen with equippedItem 1 becomes interactive after ten
                // frames or at the first select press. The press is consumed so it does not also
                // choose a menu entry.
                if (this.equippedItem == 1 && (this.frameTick == 10 || (this.keyState2 & 0x10) != 0)) {
                    this.active = 1;
                    this.keyState2 = 0;
                }
            } else if (this.active == 2 && (this.frameTick == 5 || (this.keyState2 & 0x10) != 0)) {
                this.frameTick = 5;
                this.keyState2 = 0;
            }
            this.graphics.setClip(0, 0, 128, 113);
            this.graphics.setColor(0x339EED);
            this.graphics.fillRect(0, 0, 128, 113);
            // The listed screens clip from fontSpacing down, and the rest start 4 lower. With
            // fontSpacing 2 that is y 2, height 111, or y 6, height 107.
            if (this.currentScreen == 19 || this.currentScreen == 22 || this.currentScreen == 14 || this.currentScreen == 7 || this.currentScreen == 11 || this.currentScreen == 23) {
                this.graphics.setClip(0, this.fontSpacing, 128, 113 - this.fontSpacing);
                this.setViewport(0, this.fontSpacing, 128, 113 - this.fontSpacing);
            } else {
                this.graphics.setClip(0, 4 + this.fontSpacing, 128, 113 - (4 + this.fontSpacing));
                this.setViewport(0, 4 + this.fontSpacing, 128, 113 - (4 + this.fontSpacing));
            }
        } else {
            this.setTitles((StringBuffer)null, (StringBuffer)null);
        }
        // Screen 24 is only a detour. Screen 20 asks for it to get a fade between its pages, and
        // on arrival it is turned straight back into 20.
        if (this.currentScreen == 24) {
            this.nextScreen = 20;
            this.currentScreen = 20;
        }
        if (this.currentScreen == 1) {
            // autoRun counts the splash pages. Pages 0, 1 and 2 are drawn only when frameTick is
            // 0. At 3 the screen jumps to 11 without a fade, because both screen fields are set
            // together.
            if (this.autoRun == 3) {
                this.autoRun = 0;
                this.nextScreen = 11;
                this.currentScreen = 11;
            } else if (this.frameTick == 0 && this.active == 0) {
                this.setTitles((StringBuffer)null, (StringBuffer)null);
                this.graphics.setClip(0, 0, 128, 128);
                this.graphics.setColor(0x33AAFF);
                this.graphics.fillRect(0, 0, 128, 128);
                if (this.autoRun == 0) {
                    this.drawSprite(64, 56, 458752 + this.autoRun, this.graphics, this.directGraphics);
                } else if (this.autoRun == 1) {
                    this.drawSprite(64, 56, 458753, this.graphics, this.directGraphics);
                    this.drawSprite(64, 88, 458754, this.graphics, this.directGraphics);
                } else if (this.autoRun == 2) {
                    this.drawSprite(64, 29, 458755, this.graphics, this.directGraphics);
                    this.drawSprite(64, 64, 458756, this.graphics, this.directGraphics);
                    this.drawSprite(64, 96, 458757, this.graphics, this.directGraphics);
                }
            } else if (this.frameTick == 30) {
                ++this.autoRun;
                // frameTick is set to -1 so the increment at the end of the frame brings it to 0,
                // and the next page is drawn on the following frame. Each splash page therefore
                // stays 30 frames.
                this.frameTick = -1;
            }
        } else if (this.currentScreen == 2) {
            if (this.frameTick == 0 && this.active == 0) {
                this.activeMenuItems = this.hitY;
                this.unloadBank(7);
                this.loadSettings();
                this.clearImages();
                this.setTitles(this.getText(1), null);
                this.graphics.setClip(0, 0, 128, 113);
                this.setViewport(0, 0, 128, 113);
                this.graphics.setColor(0x33AAFF);
                this.graphics.fillRect(0, 0, 128, 113);
                if (this.controlScheme == 0) {
                    this.controlScheme = 1;
                } else {
                    this.distance = 56;
                }
                // flashCounter is zeroed at the end of every frame, so it is nonzero here only if
                // something set it since then.
                if (this.flashCounter == 0) {
                    this.lastEnemyId = 1;
                }
            } else {
                this.graphics.setClip(0, 0, 128, 113);
                this.graphics.setColor(0x339EED);
                this.graphics.fillRect(0, 0, 128, 113);
                // The title slides 4 per frame down to 56, so starting from 72 takes four frames.
                // The sprite is drawn only once it reaches 56.
                if (this.distance > 56) {
                    this.distance -= 4;
                } else {
                    this.distance = 56;
                    this.drawSprite(64, this.distance, 524288, this.graphics, this.directGraphics);
                }
            }
            if (this.lastEnemyId == 1 && this.tick == 0) {
                this.enterScene(0);
                this.playSound(0, 0, this.difficulty, 1);
                this.lastEnemyId = 0;
            }
            if ((this.keyState2 & 0x10) != 0) {
                this.setSoundGain(0, 0);
                this.stopSound(0);
                this.nextScreen = 3;
            }
        } else if (this.currentScreen == 11) {
            this.baseY = 0;
            if (this.frameTick == 0 && this.active == 0) {
                this.musicCues[this.currentScreen] = this.currentPage;
                this.loadDefaultText();
                for (int i2 = 0; i2 < 5; ++i2) {
                    hints[i2] = new StringBuffer().append((Object)this.dialogLines[0][i2]);
                }
                // languageCode 8 means the last fade left screen 8. In that case back returns
                // there; otherwise a choice continues to screen 23.
                if (this.languageCode == 8) {
                    this.setTitles(this.getText(3), this.getText(4));
                } else {
                    this.setTitles(this.getText(3), null);
                }
            }
            if (this.active == 2) {
                this.setTitles((StringBuffer)null, (StringBuffer)null);
            }
            if (this.languageCode != 8) {
                this.graphics.setClip(0, 0, 128, 113);
                this.setViewport(0, 0, 128, 113);
                this.graphics.setColor(0x33AAFF);
                this.graphics.fillRect(0, 0, 128, 113);
            }
            n = this.scrollMenu(this.graphics, this.loadTable(15), 0, 5, 1, true, true);
            if ((this.keyState2 & 0x80) != 0 && this.languageCode == 8) {
                this.nextScreen = 8;
            } else if ((this.keyState2 & 0x10) != 0) {
                // Bit 0x80 is stripped from the result to get the page. Elsewhere a result with
                // bit 0x80 clear is treated as a confirmed choice.
                this.currentPage = (byte)(n & 0x7F);
                this.unloadText(1);
                this.setScreen(this.currentPage);
                if (this.languageCode == 8) {
                    this.nextScreen = 8;
                } else {
                    this.nextScreen = 23;
                }
                this.saveSettings();
            }
        } else if (this.currentScreen == 23) {
            this.graphics.setClip(0, 0, 128, 113);
            this.setViewport(0, 0, 128, 113);
            this.graphics.setColor(0x33AAFF);
            this.graphics.fillRect(0, 0, 128, 113);
            if (this.active == 1) {
                this.drawFrame(5, 0, 118, 19, 0);
                this.drawWrappedText(this.getText(65564), this.graphics, 64, 4, 17, 0, 0, 8, 11, 108, -1, 1, 0);
            }
            this.baseY = 0;
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), null);
                this.musicCues[10] = this.difficulty;
            }
            if (this.active == 0) {
                // A difficulty above 0 preselects entry 1, otherwise entry 0, so values above 1
                // collapse to 1.
                if (this.difficulty > 0) {
                    this.menuSelection = 1;
                } else {
                    this.menuSelection = 0;
                }
            }
            n = this.scrollMenu(this.graphics, this.loadTable(12), 0, this.loadTable(12).length, 1, true, true);
            if ((n & 0x80) == 0) {
                this.difficulty = this.menuSelection;
                this.nextScreen = 2;
                this.saveSettings();
            }
        } else if (this.currentScreen == 3) {
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), this.getText(4));
                for (int i3 = 0; i3 < 3; ++i3) {
                    if (this.loadInitials(i3) == 1) {
                        // Slot i fills charBufferB[3i] to [3i + 2]. For slot 2 that is indices 6,
                        // 7 and 8.
                        for (int j = i3 * 3; j < 3 * (1 + i3); ++j) {
                            this.charBufferB[j] = this.charBuffer[j - i3 * 3];
                        }
                    }
                }
                this.loadSettings();
            }
            n = this.scrollMenu(this.graphics, this.loadTable(0), 0, this.loadTable(0).length, 1, true, true);
            if ((this.keyState2 & 0x80) != 0) {
                this.nextScreen = 2;
            } else if (n == 0) {
                this.nextScreen = 13;
            } else if (n == 1) {
                this.nextScreen = 6;
            } else if (n == 2) {
                this.nextScreen = 8;
            } else if (n == 3) {
                this.pendingChoice = 3;
                this.nextScreen = 16;
            }
        } else if (this.currentScreen == 13) {
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), this.getText(4));
                for (int i4 = 0; i4 < 3; ++i4) {
                    hints[i4] = new StringBuffer();
                    for (int j = 0; j < 3; ++j) {
                        hints[i4].append(this.charBufferB[i4 * 3 + j]);
                    }
                }
            }
            n = this.scrollMenu(this.graphics, this.loadTable(15), 0, 3, 1, true, true);
            if ((this.keyState2 & 0x80) != 0) {
                this.nextScreen = 3;
            } else if (0 <= n && n < 3) {
                if (this.selectedSlot != n) {
                    this.selectedSlot = n;
                }
                this.loadSlot(this.selectedSlot);
                for (int i5 = 0; i5 < 3; ++i5) {
                    this.charBuffer[i5] = hints[this.selectedSlot].charAt(i5);
                }
                if (this.playerChoice == 0) {
                    this.pendingChoice = 4;
                    this.nextScreen = 16;
                } else {
                    this.keyRepeatDelay = 0;
                    this.nextScreen = 17;
                }
            }
        } else if (this.currentScreen == 14) {
            if (this.tick == 0) {
                this.setTitles(this.getText(3), null);
                this.cacheB(3);
                this.activeMenuItems = this.hitY;
            }
            // The progress update runs once per visit: only on the opening frame, and only while
            // flashCounter is 0.
            if (this.frameTick == 0 && this.active == 0 && this.flashCounter == 0) {
                // Progress after a finished level, with levelOffset at its initial 4. If soundFlag
                // is 11 and bgmEnabled is 10, only bgmEnabled moves to 11. Otherwise, when the two
                // are equal, both advance by one.
                if (this.soundFlag == 15 - this.levelOffset && this.bgmEnabled == 14 - this.levelOffset) {
                    ++this.bgmEnabled;
                } else if (this.bgmEnabled == this.soundFlag) {
                    ++this.soundFlag;
                    ++this.bgmEnabled;
                }
                if (this.powerFlags == 255 && this.soundFlag < 13 - this.levelOffset) {
                    ++this.soundFlag;
                    this.bgmEnabled = this.soundFlag;
                }
                this.gameStarted = 0;
                System.gc();
                if (this.bgmEnabled == 4 && this.soundFlag == 4 && this.milestone == 0) {
                    hints[0] = new StringBuffer().append((Object)this.getText(196608));
                    this.milestone = 1;
                } else if (this.bgmEnabled == 7 && this.soundFlag == 7 && this.milestone == 1) {
                    hints[0] = new StringBuffer().append((Object)this.getText(196609));
                    this.milestone = 2;
                } else if (this.bgmEnabled == 13 - this.levelOffset && this.soundFlag == 13 - this.levelOffset) {
                    // Reaching 13 - levelOffset with both counters needs powerFlags equal to 255
                    // (all eight low bits). Otherwise both drop back by one. With levelOffset 4,
                    // finishing at 8 and 8 raises both to 9, and without all flags this returns
                    // them to 8.
                    if (this.powerFlags == 255) {
                        hints[0] = new StringBuffer().append((Object)this.getText(196610));
                    } else {
                        hints[0] = new StringBuffer().append((Object)this.getText(196611));
                        --this.soundFlag;
                        --this.bgmEnabled;
                    }
                } else if (this.bgmEnabled == 15 - this.levelOffset && this.soundFlag == 15 - this.levelOffset) {
                    hints[0] = new StringBuffer().append((Object)this.getText(65574));
                } else {
                    hints[0] = new StringBuffer().append((Object)this.getText(65572));
                }
                hints[1] = new StringBuffer().append((Object)this.getText(65572));
                this.saveSlot();
            }
            this.scrollMenu(this.graphics, this.loadTable(15), 0, 1, 1, false, false);
            if ((this.keyState2 & 0x10) != 0) {
                this.pendingChoice = -1;
                this.unloadText(3);
                // Both counters at 15 - levelOffset (11 with the initial offset) lead to screen
                // 22. Anything else returns to level selection.
                if (this.soundFlag == 15 - this.levelOffset && this.bgmEnabled == 15 - this.levelOffset) {
                    this.nextScreen = 22;
                } else {
                    this.nextScreen = 19;
                }
            }
        } else if (this.currentScreen == 16) {
            if (this.frameTick == 0) {
                this.setTitles(this.getText(3), this.getText(4));
                this.musicCues[this.currentScreen] = 0;
            }
            // hasNewRecord follows playerChoice on every frame.
            if (this.playerChoice == 1) {
                this.hasNewRecord = 1;
            } else {
                this.hasNewRecord = 0;
            }
            n = this.scrollMenu(this.graphics, this.loadTable(this.pendingChoice), 0, 2, 1, true, true);
            // Coming from screen 3, entry 1 sets running to 0, and entry 0 or -1 goes back. Coming
            // from screen 13, entry 0 continues and entry 1 opens name entry.
            if (this.languageCode == 3) {
                if (n == 1) {
                    this.midlet.running = 0;
                } else if (n == 0 || n == -1) {
                    this.nextScreen = 3;
                }
            } else if (this.languageCode == 13) {
                if ((this.keyState2 & 0x80) != 0) {
                    this.nextScreen = 13;
                }
                if (n == 0) {
                    if (this.hasNewRecord == 1) {
                        this.nextScreen = 20;
                    } else {
                        this.nextScreen = 19;
                    }
                } else if (n == 1) {
                    this.playerChoice = 1;
                    this.keyRepeatDelay = 0;
                    this.nextScreen = 17;
                }
            }
        } else if (this.currentScreen == 17) {
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), this.getText(4));
            }
            n = this.handleTextInput(this.charBuffer, 3);
            if (n == 1) {
                for (int i6 = 0; i6 < 3; ++i6) {
                    this.charBuffer[i6] = this.editBuffer.charAt(i6);
                    this.charBufferB[i6 + this.selectedSlot * 3] = this.editBuffer.charAt(i6);
                }
                if (this.playerChoice == 1) {
                    this.hasNewRecord = 1;
                    this.resetSlot();
                    this.nextScreen = 20;
                } else {
                    this.hasNewRecord = 0;
                    this.nextScreen = 19;
                }
                this.saveSlot();
            } else if (n == -1) {
                this.nextScreen = 13;
            } else if ((n & 0x80) == 0) {
                hints[0] = this.editBuffer;
                this.createItemImage(this.graphics, 65575, 0, 56, 1, 118);
                this.equippedItem = 1;
            }
            this.drawItem(0, false, false, true);
            // (frameTick & 2) makes the cursor box blink: two frames shown, two hidden.
            if (this.active == 1 && (this.frameTick & 2) == 2) {
                debugFont = Font.getFont(0, 0, 8);
                n = debugFont.stringWidth(this.editBuffer.toString()) + 0 * this.editBuffer.length();
                // The cursor box starts after the text in front of the cursor, shifted by half the
                // spare width. The "0 *" terms add nothing. Example: countdowns[0] 118, text 30,
                // prefix 12, itemOffsets[0] 5 give 1 + 12 + 44 + 5 - 1 = 61.
                int n2 = 1 + debugFont.stringWidth(this.editBuffer.toString().substring(0, this.cursorPos)) + 0 * this.cursorPos;
                n2 += (this.countdowns[0] - n >> 1) + this.itemOffsets[0] - 1;
                this.graphics.setColor(-1);
                // substring(cursorPos, cursorPos + 1) requires cursorPos to be less than the
                // editBuffer length.
                this.graphics.drawRect(n2, 56, debugFont.stringWidth(this.editBuffer.toString().substring(this.cursorPos, this.cursorPos + 1)) + 0 * (this.cursorPos + 1) + 2, this.countdowns[1] - 2);
            }
        } else if (this.currentScreen == 18) {
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), null);
                this.activeMenuItems = this.hitY;
                this.menuSelection = 0;
                if (this.gameStarted == 1) {
                    this.updateGame();
                }
                this.menuScrollY = 0;
            }
            if (this.cursorMode == 0) {
                if (this.collectedKind != 0) {
                    if (this.frameTick == 0 && this.active == 0) {
                        this.active = 1;
                        // The first call gets no Graphics, and its result plus 18 sizes the frame
                        // height. The second call draws the same text.
                        this.drawFrame(5, 16, 118, 14 + (this.drawWrappedText(this.getText(this.menuBase + (this.collectedKind - 1)), null, 64, 0, 17, 0, 0, 8, 11, 108, -1, 0, 0) + 4), 1);
                        this.drawWrappedText(this.getText(this.menuBase + (this.collectedKind - 1)), this.graphics, 64, 26, 17, 0, 0, 8, 11, 108, -16777216, 0, 0);
                    }
                    if ((this.keyState2 & 0x10) != 0) {
                        this.active = 2;
                        this.collectedKind = 0;
                        this.activeMenuItems = this.columnIndex;
                        this.resetKeys();
                        // Going back to gameplay sets both screen fields, so there is no fade.
                        this.nextScreen = 0;
                        this.currentScreen = 0;
                    }
                } else {
                    n = this.drawOptionMenu(this.graphics, this.loadTable(13));
                    if (n == 0) {
                        this.setTitles(null, this.getText(0));
                        this.activeMenuItems = this.columnIndex;
                        this.resetKeys();
                        this.nextScreen = 0;
                        this.currentScreen = 0;
                    } else if (n == 1) {
                        this.gameStarted = 0;
                        this.releaseLevel();
                        // The slot is loaded again before level selection.
                        this.loadSlot(this.selectedSlot);
                        this.nextScreen = 19;
                        this.currentScreen = 19;
                    }
                }
            } else if (this.drawOptionMenu(this.graphics, this.loadTable(14)) == 0) {
                this.gameStarted = 0;
                this.releaseLevel();
                this.loadSlot(this.selectedSlot);
                this.nextScreen = 19;
                this.currentScreen = 19;
            }
        } else if (this.currentScreen == 19) {
            int n3 = -1;
            this.highlightIndex = 0;
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), this.getText(4));
                this.activeMenuItems = this.hitY;
                if (this.controlScheme == 1) {
                }
                this.menuSelection = this.bgmEnabled - 1;
                this.equippedItem = 1;
                this.gameStarted = 0;
                this.hintState = 0;
                if (this.bgmEnabled > 1) {
                    this.menuSelection = this.bgmEnabled - 1;
                }
            }
            if (this.active == 1) {
                if ((this.keyState2 & 0x80) != 0) {
                    this.nextScreen = 13;
                } else if ((this.keyState2 & 1) != 0) {
                    --this.menuSelection;
                } else if ((this.keyState2 & 2) != 0) {
                    ++this.menuSelection;
                } else if ((this.keyState2 & 0x10) != 0) {
                    // Only entries up to soundFlag can be started. With soundFlag 3 that is
                    // indices 0 to 2. A locked entry shows screen 21 with message 0.
                    if (this.menuSelection + 1 <= this.soundFlag) {
                        this.bgmEnabled = (byte)this.menuSelection;
                        ++this.bgmEnabled;
                        // bgmEnabled from 5 through 10 sets arrowColor 3; every other value sets
                        // 1.
                        if (this.bgmEnabled >= 5 && this.bgmEnabled < 11) {
                            this.arrowColor = 3;
                        } else {
                            this.arrowColor = 1;
                        }
                        // Both screen fields are set so gameplay starts without a fade.
                        // controlScheme is reset so banks 6 and 8 are allocated again on a later
                        // menu frame.
                        this.nextScreen = 0;
                        this.currentScreen = 0;
                        this.controlScheme = 0;
                        this.clearCaches();
                    } else {
                        this.pendingChoice = 0;
                        this.nextScreen = 21;
                    }
                }
                // The selection stays within 0 to 13 - levelOffset, which is 0 to 9 with offset 4.
                // Each key moves by one, so reaching 14 - levelOffset is the only overflow case.
                if (this.menuSelection < 0) {
                    this.menuSelection = 0;
                } else if (this.menuSelection == 14 - this.levelOffset) {
                    this.menuSelection = 13 - this.levelOffset;
                }
            }
            if (this.active != 2) {
                n = -1;
                // n picks a title group: 0 for indices 0 to 3, 2 for 4 to 9. At -1 no offset
                // branch below matches, and both offsets stay 0.
                if (this.menuSelection < 4) {
                    n = 0;
                } else if (this.menuSelection >= 4 && this.menuSelection < 10) {
                    n = 2;
                }
                // The title image is rebuilt only on entry or when the selection changed since the
                // last frame. lastSelection is updated at the end of this method.
                if (this.frameTick == 0 && this.active == 0 || this.lastSelection != this.menuSelection) {
                    hints[0] = new StringBuffer().append(this.menuSelection + 1);
                    this.createItemImage(this.graphics, 65544 + n, 0, 8, 1, 118);
                }
                this.drawItem(0, false, false, false);
                this.hitBoxes[1] = this.itemOffsets[1];
                this.drawFrame(this.hitBoxes[0], 15, this.backgroundImages[0].getWidth(), 82, 0);
                // The constant terms sum to 61, and hitBoxes[1] was just set equal to
                // itemOffsets[1], so y comes out as 61.
                this.drawSprite(64 + (this.hitBoxes[0] - this.itemOffsets[0]), this.hitBoxes[1] - this.itemOffsets[1] + 0 + 0 + 56 - 41 + 21 + 20 + 5, 524292, this.graphics, this.directGraphics);
                if (this.active == 1) {
                    this.drawWrappedText(this.getText(65547), this.graphics, 64, 25, 17, 0, 0, 8, 22, 120, -1, 1, 0);
                }
                // Arrows are hidden at the ends of the range: the left one at 0, the right one at
                // 9.
                if (this.menuSelection != 0) {
                    this.drawSprite(this.hitBoxes[0] + 4 + (this.animFrame2 & 3), 20 + this.menuScrollY, 524290, this.graphics, this.directGraphics);
                }
                if (this.menuSelection != 9) {
                    this.drawSprite(this.hitBoxes[0] + this.backgroundImages[0].getWidth() - 4 - 15 - (this.animFrame2 & 3), 20 + this.menuScrollY, 524291, this.graphics, this.directGraphics);
                }
                n3 = 0;
                int n4 = 0;
                if (n == 0) {
                    n3 = -25;
                    n4 = -10;
                } else if (n == 1) {
                    n3 = 5;
                    n4 = -4;
                } else if (n == 2) {
                    n3 = 12;
                    n4 = -9;
                }
                if (this.menuSelection + 1 > this.soundFlag) {
                    this.drawSprite(64 + (this.hitBoxes[0] - this.itemOffsets[0]) + n3, 66 + n4, 524294, this.graphics, this.directGraphics);
                } else {
                    this.drawSprite(64 + (this.hitBoxes[0] - this.itemOffsets[0]) + n3, 66 + n4, 524293, this.graphics, this.directGraphics);
                }
                // powerFlags holds one bit per entry. Entries from 8 upward get no marker when
                // their bit is clear.
                if ((this.powerFlags & 1 << this.menuSelection) != 0) {
                    this.drawSprite(64 + (this.hitBoxes[0] - this.itemOffsets[0]) + 16, 67, 524295, this.graphics, this.directGraphics);
                } else if (this.menuSelection < 8) {
                    this.drawSprite(64 + (this.hitBoxes[0] - this.itemOffsets[0]) + 16, 67, 524296, this.graphics, this.directGraphics);
                }
            }
        } else if (this.currentScreen == 20) {
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), null);
                this.itemOffsets[0] = this.hitBoxes[0] = 5;
                this.unloadText(1);
                this.cacheB(4);
                this.menuScrollY = 0;
            }
            this.musicCues[this.currentScreen] = -1;
            if (this.keyRepeatDelay == 0) {
                this.scrollMenu(this.graphics, this.loadTable(6), 0, 1, 1, false, true);
            } else if (this.keyRepeatDelay == 1) {
                this.scrollMenu(this.graphics, this.loadTable(7), 0, 1, 1, false, true);
            } else if (this.keyRepeatDelay == 2) {
                this.scrollMenu(this.graphics, this.loadTable(8), 0, 1, 1, false, true);
            }
            if (this.active == 1 && (this.keyState2 & 0x10) != 0) {
                if (this.keyRepeatDelay != 2) {
                    ++this.keyRepeatDelay;
                    // Asking for 24 rather than 20 makes nextScreen differ from currentScreen,
                    // which starts the fade between pages.
                    this.nextScreen = 24;
                } else {
                    this.unloadText(4);
                    this.cacheB(1);
                    this.nextScreen = 19;
                }
            }
        } else if (this.currentScreen == 21) {
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), null);
            }
            this.scrollMenu(this.graphics, this.loadTable(5), this.pendingChoice, 1, 1, false, true);
            if ((this.keyState2 & 0x10) != 0) {
                if (this.pendingChoice == 3) {
                    this.nextScreen = 22;
                } else {
                    this.nextScreen = 19;
                }
            }
        } else if (this.currentScreen == 22) {
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), null);
            }
            this.drawFrame(35, 36, 59, 51, 0);
            this.drawSprite(64, 61, 524289, this.graphics, this.directGraphics);
            if ((this.keyState2 & 0x10) != 0) {
                this.nextScreen = 2;
            }
        } else if (this.currentScreen == 8) {
            this.baseY = 8;
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), this.getText(4));
            }
            n = this.scrollMenu(this.graphics, this.loadTable(2), 0, this.loadTable(2).length, 1, true, true);
            if ((this.keyState2 & 0x80) != 0) {
                this.nextScreen = 3;
            } else if (n == 0) {
                this.nextScreen = 11;
            } else if (n == 1) {
                this.nextScreen = 10;
            } else if (n == 2) {
                this.nextScreen = 4;
            }
        } else if (this.currentScreen == 6) {
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), this.getText(4));
            }
            n = this.scrollMenu(this.graphics, this.loadTable(1), 0, this.loadTable(1).length, 1, true, true);
            if ((this.keyState2 & 0x80) != 0) {
                this.nextScreen = 3;
            } else if ((n & 0x80) == 0) {
                // Entry k chooses table 9 + k for screen 7. Entry 2 gives 11, the same table
                // screen 4 sets.
                this.eventTimer = 9 + (n & 0x7F);
                this.nextScreen = 7;
            }
        } else if (this.currentScreen == 10) {
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), this.getText(4));
                this.musicCues[10] = this.difficulty;
            }
            n = this.scrollMenu(this.graphics, this.loadTable(12), 0, this.loadTable(12).length, 1, true, true);
            if ((this.keyState2 & 0x80) != 0) {
                this.nextScreen = 8;
            } else if ((n & 0x80) == 0) {
                this.difficulty = this.menuSelection;
                this.nextScreen = 8;
                this.saveSettings();
            }
        } else if (this.currentScreen == 7 || this.currentScreen == 4) {
            if (this.frameTick == 0 && this.active == 0) {
                if (this.currentScreen == 4) {
                    this.eventTimer = 11;
                }
                this.setTitles(null, this.getText(4));
            }
            this.musicCues[this.currentScreen] = -1;
            this.scrollMenu(this.graphics, this.loadTable(this.eventTimer), 0, 1, 1, true, true);
            if ((this.keyState2 & 0x80) != 0) {
                if (this.currentScreen == 4) {
                    this.nextScreen = 8;
                } else {
                    this.nextScreen = 6;
                }
            }
        }
        // A pending switch runs as a fade. While active is 2, menuScrollY halves each frame, and
        // the switch happens on the frame where frameTick reads 5. A request made with frameTick
        // set to 0 therefore switches on the sixth frame after it, unless select skips ahead (see
        // the check near the top of this method).
        if (this.currentScreen != 1 && this.currentScreen != 2 && this.active == 2) {
            this.menuScrollY >>= 1;
            if (this.frameTick == 5) {
                this.menuScrollY = 0;
                this.equippedItem = 0;
                // languageCode receives the id of the screen being left. Screens 11 and 16 read it
                // to decide where to go back to, and the first-tick check above reads it too.
                this.languageCode = this.currentScreen;
                this.currentScreen = this.nextScreen;
                this.frameTick = 0;
                this.active = 0;
                this.screenTimer = 0;
            }
        }
        // The bottom bar is painted only on a frame where frameTick is 0. Anchor 24 is RIGHT|TOP
        // and 20 is LEFT|TOP.
        if ((this.titlebarText != null || this.footerText != null) && this.frameTick == 0) {
            if (this.titlebarText != null || this.footerText != null) {
                this.graphics.setColor(-1);
                this.graphics.setClip(0, 113, 128, 128);
                this.graphics.fillRect(0, 113, 128, 15);
                this.graphics.setColor(0);
                debugFont = Font.getFont(0, 0, 8);
                this.graphics.setFont(debugFont);
            }
            if (this.titlebarText != null) {
                this.graphics.drawString(this.titlebarText.toString(), 126, 115, 24);
            }
            if (this.footerText != null) {
                this.graphics.drawString(this.footerText.toString(), 2, 115, 20);
            }
        }
        ++this.frameTick;
        this.flashCounter = 0;
        // Entering screen 0 resets the menu drawing to full screen and clears sound, titles and
        // images. tick is set to -1 unless the last screen left was 5.
        if (this.currentScreen == 0) {
            this.graphics.setClip(0, 0, 128, 128);
            this.setViewport(0, 0, 128, 128);
            this.stopSound(0);
            this.setTitles((StringBuffer)null, (StringBuffer)null);
            this.clearImages();
            if (this.languageCode != 5) {
                this.bgmVolume = 0;
                this.tick = -1;
            }
        } else if (this.nextScreen != this.currentScreen) {
            // Leaving screen 2 switches at once, with no fade and without storing menuSelection.
            if (this.currentScreen != 2) {
                // The selection is stored under the id of the screen being left. musicCues
                // therefore needs an entry for every screen id handled here, up to 23.
                this.musicCues[this.currentScreen] = this.menuSelection;
                if (this.active != 2) {
                    this.active = 2;
                    this.frameTick = 0;
                }
            } else {
                this.equippedItem = 0;
                this.currentScreen = this.nextScreen;
                this.frameTick = 0;
                this.active = 0;
                this.screenTimer = 0;
            }
        } else if (this.menuSelection != this.lastSelection) {
            this.lastSelection = this.menuSelection;
        }
    }
}
