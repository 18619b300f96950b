package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas
extends FullCanvas
implements Runnable {
    public long startTime;
    public long delay;
    public StringBuffer footerText = null;
    public int tick = 0;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    public int cursor = 0;
    public byte mode;
    public int lastKey2 = -1;
    public static Font font;
    public int cursorX;
    public int pressedMask;
    public int mapOffsetY;
    public int keyState2;
    public int lastKey;
    public int charCursor;
    public int[] defaultRows;
    public int[] bulletY;
    public int cameraX2;
    public int cameraY;
    public byte frameIndex;
    public int[] playerPos;
    public byte[] actionStates;
    public byte animFrame3;
    public byte blinkPhase;
    public byte blinkCount;
    public byte cursorMode;
    public byte collectedKind;
    public int powerFlags;
    public byte ammo2;
    public short bossHealth;
    public short bossX;
    public short bossY;
    public short bossFrame;
    public byte[] entityData2;
    public byte[] entityData;
    public short[] tileAnimSpeeds;
    public byte[] activeIds;
    public byte[] overlayList;
    public byte activeCount;
    public byte bonusFlag;
    public byte actionCode;
    public byte activeEntityCount;
    public byte direction;
    public byte jumpState;
    public byte collectedMask;
    public int coins;
    public byte platformState;
    public short playerIndex;
    public short movingTileBase;
    public byte movingTileCount;
    public byte exitTile;
    public int[] entityState;
    public short[] baseX2;
    public short[] baseY4;
    public short[] glyphWidths;
    public short[] offsetY;
    public short[] entityX;
    public short[] entityY;
    public short[] bulletData;
    public short gameSpeed;
    public byte[] checkpointFlags;
    public int lastFrame;
    public byte initialDirection;
    public byte jumpHeight;
    public byte accelStep;
    public byte actionTimer;
    public byte maxAnimFrame;
    public byte spriteLimit;
    public byte ladderState;
    public byte spriteStepB;
    public byte lavaLevel;
    public byte animCycle;
    public int spriteBaseA;
    public int gravityTicks;
    public int spawnX;
    public int spawnY;
    public int exitX;
    public int exitY;
    public int cameraLimitX;
    public int cameraLimitY;
    public int pauseTicks;
    public byte landedFlag = 0;
    public byte loopIndex;
    public byte idleTimer;
    public byte hurtTicks;
    public int centerX;
    public int centerY;
    public int cameraX3;
    public short statusFlags;
    public byte idleCounter;
    public byte animFrame;
    public byte groundState;
    public int fallingSpeed;
    public int baseX = 64;
    public int baseY2 = 150;
    public byte arrowStyle = 1;
    public byte bgmEnabled = 1;
    public byte levelOffset = 4;

    public void loadLevel() {
        InputStream levelFile;
        levelFile = this.openResource("D6");
        // 60 bytes from D6 are read before the level file is chosen. initLevel overwrites index 13
        // for each platformState.
        this.checkpointFlags = new byte[60];
        this.readBytes(levelFile, this.checkpointFlags, 0, 60);
        GameCanvas.closeStream(levelFile);
        // Any arrowStyle other than 3 reads D3. arrowStyle 3 switches to D5 from level 13 -
        // levelOffset upward, which is 9 with the default offset of 4.
        if (this.arrowStyle != 1) {
            if (this.arrowStyle == 3) {
                if (this.bgmEnabled >= 13 - this.levelOffset) {
                    levelFile = this.openResource("D5");
                } else {
                    levelFile = this.openResource("D4");
                }
            } else {
                levelFile = this.openResource("D3");
            }
        } else {
            levelFile = this.openResource("D3");
        }
        // skip to the record of the selected level inside the file
        if (this.bgmEnabled == 1) {
            this.skipBytes(levelFile, 0);
        } else if (this.bgmEnabled == 2) {
            this.skipBytes(levelFile, 360);
        } else if (this.bgmEnabled == 3) {
            this.skipBytes(levelFile, 904);
        } else if (this.bgmEnabled == 4) {
            this.skipBytes(levelFile, 1796);
        } else if (this.bgmEnabled == (byte)(9 - this.levelOffset)) {
            this.skipBytes(levelFile, 0);
        } else if (this.bgmEnabled == (byte)(10 - this.levelOffset)) {
            this.skipBytes(levelFile, 839);
        } else if (this.bgmEnabled == (byte)(11 - this.levelOffset)) {
            this.skipBytes(levelFile, 2099);
        } else if (this.bgmEnabled == (byte)(12 - this.levelOffset)) {
            this.skipBytes(levelFile, 3517);
        } else if (this.bgmEnabled == (byte)(13 - this.levelOffset)) {
            this.skipBytes(levelFile, 0);
        } else if (this.bgmEnabled == (byte)(14 - this.levelOffset)) {
            this.skipBytes(levelFile, 192);
        }
        this.bossHealth = GameCanvas.readShort(levelFile);
        this.bossY = GameCanvas.readShort(levelFile);
        this.bossX = GameCanvas.readShort(levelFile);
        // Slots are the file's entities, one player slot, bossY moving-tile slots and bossX*2
        // extra slots, 8 bytes each. For example, 10, 3 and 2 give 18 slots and a 144-byte array.
        this.entityData2 = new byte[8 * (this.bossHealth + 1 + this.bossY + this.bossX * 2)];
        this.cameraX3 = this.bossHealth + 1 + this.bossY + this.bossX * 2;
        this.entityState = new int[this.cameraX3];
        this.baseX2 = new short[this.cameraX3];
        this.baseY4 = new short[this.cameraX3];
        this.glyphWidths = new short[this.cameraX3];
        this.offsetY = new short[this.cameraX3];
        this.bulletData = new short[24];
        this.loopIndex = 0;
        // loopIndex is a byte, so every slot count walked with it must stay below 128 or the index
        // wraps negative.
        while (this.loopIndex < this.bossHealth) {
            this.baseX2[this.loopIndex] = GameCanvas.readShort(levelFile);
            this.baseY4[this.loopIndex] = GameCanvas.readShort(levelFile);
            this.cameraX3 = this.loopIndex * 8;
            this.entityData2[this.cameraX3 + 0] = this.readByte(levelFile);
            this.entityData2[this.cameraX3 + 1] = this.readByte(levelFile);
            this.entityData2[this.cameraX3 + 2] = this.readByte(levelFile);
            // entityState takes byte 2 here. The upper part is added once byte 7 has been read.
            this.entityState[this.loopIndex] = this.entityData2[this.loopIndex * 8 + 2];
            this.entityData2[this.cameraX3 + 3] = this.readByte(levelFile);
            this.entityData2[this.cameraX3 + 4] = this.readByte(levelFile);
            this.entityData2[this.cameraX3 + 5] = this.readByte(levelFile);
            this.entityData2[this.cameraX3 + 6] = this.readByte(levelFile);
            this.entityData2[this.cameraX3 + 7] = this.readByte(levelFile);
            int n2 = this.loopIndex;
            // The type code is byte 2 (sign-extended) plus byte 7 in the upper 16 bits. Byte 2 = 9
            // and byte 7 = 2 give 131081 (0x20009).
            this.entityState[n2] = this.entityState[n2] + (this.entityData2[this.cameraX3 + 7] << 16);
            // Type 131081 always gets byte 4 = 4, the same type fillTileRow gives the bossX*2
            // placeholders.
            if (this.entityState[this.loopIndex] == 131081) {
                this.entityData2[this.cameraX3 + 4] = 4;
            }
            ++this.loopIndex;
        }
        // The player placeholder takes the first slot after the file's entities. initLevel marks
        // it with bit 1 of byte 3 at its end.
        this.playerIndex = this.bossHealth;
        this.fillTileRow(131096, 1, 0, 6);
        // Moving-tile slots start right after the player slot. initLevel fills their positions in
        // order from movingTileBase.
        this.movingTileBase = (short)(this.bossHealth += 1);
        this.fillTileRow(196609, this.bossY, 0, 11);
        this.bossHealth += this.bossY;
        this.fillTileRow(131081, this.bossX * 2, 1, 0);
        // From here bossHealth counts every slot, placeholders included, and initLevel and
        // collectVisibleEntities walk all of them. The byte cast keeps the value only while the
        // total stays below 128.
        this.bossHealth = (short)(byte)(this.bossHealth + this.bossX * 2);
        this.bossFrame = GameCanvas.readShort(levelFile);
        this.entityData = new byte[8 * this.bossFrame];
        this.entityX = new short[this.bossFrame];
        this.entityY = new short[this.bossFrame];
        this.readBytes(levelFile, this.entityData, 0, 8 * this.bossFrame);
        this.activeEntityCount = 0;
        this.loopIndex = 0;
        while (this.loopIndex < this.bossFrame) {
            // Only records whose byte 6 equals their 1-based index are kept. They are packed to
            // the front of entityX and entityY, and activeEntityCount counts them.
            if (this.entityData[this.loopIndex * 8 + 6] == this.loopIndex + 1) {
                // little-endian x and y, y shifted by the offset in byte 5
                this.entityX[this.activeEntityCount] = (short)GameCanvas.toUnsigned(this.entityData[this.loopIndex * 8 + 0]);
                this.entityX[this.activeEntityCount] += (short)(GameCanvas.toUnsigned(this.entityData[this.loopIndex * 8 + 0 + 1]) << 8);
                this.entityY[this.activeEntityCount] = (short)GameCanvas.toUnsigned(this.entityData[this.loopIndex * 8 + 2]);
                this.entityY[this.activeEntityCount] += (short)(GameCanvas.toUnsigned(this.entityData[this.loopIndex * 8 + 2 + 1]) << 8);
                // Byte 5 is signed, so it can move y up as well as down. Bytes 0x34, 0x01 with
                // byte 5 = -4 give 0x134 - 4 = 304.
                this.entityY[this.activeEntityCount] += this.entityData[this.loopIndex * 8 + 5];
                ++this.activeEntityCount;
            }
            ++this.loopIndex;
        }
        this.gameSpeed = GameCanvas.readShort(levelFile);
        // Each record has five shorts, but only slots 0, 2 and 4 come from the file. Slots 1 and 3
        // stay 0 here.
        this.tileAnimSpeeds = new short[5 * this.gameSpeed];
        this.loopIndex = 0;
        while (this.loopIndex < this.gameSpeed) {
            this.tileAnimSpeeds[this.loopIndex * 5 + 0] = GameCanvas.readShort(levelFile);
            this.tileAnimSpeeds[this.loopIndex * 5 + 2] = GameCanvas.readShort(levelFile);
            this.tileAnimSpeeds[this.loopIndex * 5 + 4] = GameCanvas.readShort(levelFile);
            ++this.loopIndex;
        }
        GameCanvas.closeStream(levelFile);
    }

    // appends placeholder entries of one kind after the entries already counted in bossHealth
    public void fillTileRow(int tile, int count, int flags, int type) {
        // This starts at the current bossHealth, so the caller must advance bossHealth between
        // calls or the rows overwrite each other.
        this.loopIndex = (byte)this.bossHealth;
        while (this.loopIndex < this.bossHealth + count) {
            this.baseX2[this.loopIndex] = -1;
            this.baseY4[this.loopIndex] = -1;
            this.cameraX3 = this.loopIndex * 8;
            this.entityData2[this.cameraX3 + 0] = 0;
            this.entityData2[this.cameraX3 + 1] = -1;
            this.entityState[this.loopIndex] = tile;
            byte[] byArray = this.entityData2;
            int n = this.cameraX3 + 3;
            // Byte 3 is ORed, so bits already set stay. Byte 2 is not written; entityState takes
            // the type directly.
            byArray[n] = (byte)(byArray[n] | flags);
            this.entityData2[this.cameraX3 + 4] = 0;
            this.entityData2[this.cameraX3 + 5] = 0;
            this.entityData2[this.cameraX3 + 6] = (byte)type;
            this.entityData2[this.cameraX3 + 7] = 0;
            ++this.loopIndex;
        }
    }

    public void configureSprites(int spriteBaseA, int gravityTicks, int spawnX, int spawnY, int exitX, int exitY, int cameraLimitX, int cameraLimitY) {
        this.spriteBaseA = spriteBaseA;
        this.gravityTicks = gravityTicks;
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        this.exitX = exitX;
        this.exitY = exitY;
        this.cameraLimitX = cameraLimitX;
        this.cameraLimitY = cameraLimitY;
    }

    public void setupPlayerSprites() {
        if (this.platformState == 0) {
            if (this.bgmEnabled == 1) {
                this.jumpHeight = -9;
            } else {
                this.jumpHeight = -9;
            }
            this.accelStep = 2;
            this.actionTimer = 4;
            // drawPlayer adds animFrame3 to these bases, so each base needs its frames at
            // consecutive ids.
            this.configureSprites(0, 0, 6, 1, 13, 11, 15, 17);
            this.maxAnimFrame = 4;
            this.spriteLimit = 4;
            this.ladderState = 1;
            this.spriteStepB = 1;
            this.lavaLevel = 1;
            this.animCycle = 1;
        } else if (this.platformState == 1) {
            if (this.bgmEnabled == 4) {
                this.jumpHeight = -10;
            } else {
                this.jumpHeight = -11;
            }
            this.accelStep = 2;
            this.actionTimer = 4;
            // The upper 16 bits of these ids are 9 (589825 = 9 << 16 | 1), the bank releaseLevel
            // unloads for platformState 1. State 2 uses 1 << 16 and bank 1 in the same way.
            this.configureSprites(589825, 589824, 589832, 589826, 589842, 589838, 589846, 589848);
        } else if (this.platformState == 2) {
            this.jumpHeight = -11;
            this.accelStep = 2;
            this.actionTimer = 4;
            this.configureSprites(65537, 65536, 65544, 65538, 65554, 65550, 65558, 65560);
        }
        if (this.platformState == 1 || this.platformState == 2) {
            this.maxAnimFrame = 5;
            this.spriteLimit = 5;
            this.ladderState = 3;
            this.spriteStepB = 3;
            this.lavaLevel = 1;
            this.animCycle = 1;
        }
    }

    public void resetEntityStates() {
        // bulletData holds 4 records of 6 shorts. Only fields 0, 2, 4 and 5 are reset.
        this.loopIndex = 0;
        while (this.loopIndex < 4) {
            this.cameraX3 = this.loopIndex * 6;
            this.bulletData[this.cameraX3 + 0] = -1;
            this.bulletData[this.cameraX3 + 2] = -1;
            this.bulletData[this.cameraX3 + 4] = -1;
            this.bulletData[this.cameraX3 + 5] = -1;
            ++this.loopIndex;
        }
    }

    public void initLevel() {
        // accelStep here is still the value from before setupPlayerSprites runs below, so
        // fallingSpeed starts from the previous setup.
        this.fallingSpeed = this.accelStep;
        this.playerPos = new int[2];
        this.actionStates = new byte[5];
        this.landedFlag = 0;
        this.cursorMode = 0;
        this.collectedKind = 0;
        this.statusFlags = 0;
        this.animFrame3 = 0;
        this.blinkPhase = 0;
        this.blinkCount = 0;
        this.animFrame = 1;
        this.bonusFlag = 0;
        this.activeCount = 0;
        this.direction = 0;
        this.jumpState = 0;
        this.ammo2 = this.initialDirection;
        this.actionCode = -1;
        this.movingTileCount = 0;
        this.hurtTicks = 0;
        this.lastFrame = this.tick;
        // statusFlags was cleared above, so 0x20 is the only bit set at the start.
        this.statusFlags = (short)(this.statusFlags | 0x20);
        this.activeIds = new byte[30];
        this.overlayList = new byte[30];
        this.setupPlayerSprites();
        if (this.platformState == 0) {
            this.checkpointFlags[13] = 16;
        } else {
            this.checkpointFlags[13] = 5;
        }
        this.resetEntityStates();
        this.loopIndex = 0;
        // bossHealth is now the full slot count from loadLevel, so the placeholder slots are
        // walked too.
        while (this.loopIndex < this.bossHealth) {
            this.glyphWidths[this.loopIndex] = 0;
            this.offsetY[this.loopIndex] = 0;
            byte[] byArray = this.entityData2;
            byte by = this.loopIndex;
            int n = by * 8 + 3;
            // Bit 1 of byte 3 is cleared on every slot first. The checks below set it again for
            // start points, collected items and the player slot.
            byArray[n] = (byte)(byArray[n] & ~ 1);
            this.entityData2[this.loopIndex * 8 + 0] = 0;
            this.entityData2[this.loopIndex * 8 + 7] = 0;
            this.entityData2[this.loopIndex * 8 + 1] = 0;
            // activeIds holds 30 entries, so no more than 30 slots may pass this test. setScroll
            // runs only after this loop, so the window uses the camera position left over from
            // before.
            if (this.isNearCamera(this.baseX2[this.loopIndex]) != 0) {
                this.activeIds[this.activeCount] = this.loopIndex;
                ++this.activeCount;
            }
            // Type -1 (byte 2 = -1, byte 7 = 0) marks the player start, and the last one found
            // wins. If none exists, direction stays 0 and slot 0 supplies the start point.
            if (this.entityState[this.loopIndex] == -1) {
                this.direction = this.loopIndex;
                byArray = this.entityData2;
                by = this.loopIndex;
                n = by * 8 + 3;
                byArray[n] = (byte)(byArray[n] | 1);
            }
            if (this.entityState[this.loopIndex] == -2) {
                byArray = this.entityData2;
                by = this.loopIndex;
                n = by * 8 + 3;
                byArray[n] = (byte)(byArray[n] | 1);
            }
            if (this.entityState[this.loopIndex] == 196608) {
                // Each type 196608 entity fills the next moving-tile slot with its own position
                // moved by 11 and 9. There must be no more of them than the bossY slots reserved
                // in loadLevel.
                this.baseX2[this.movingTileBase + this.movingTileCount] = (short)(this.baseX2[this.loopIndex] + 11);
                this.baseY4[this.movingTileBase + this.movingTileCount] = (short)(this.baseY4[this.loopIndex] + 9);
                byArray = this.entityData2;
                by = this.loopIndex;
                n = by * 8 + 3;
                byArray[n] = (byte)(byArray[n] | 4);
                ++this.movingTileCount;
            }
            if (this.entityState[this.loopIndex] == 131091 || this.entityState[this.loopIndex] == 131098) {
                byArray = this.entityData2;
                by = this.loopIndex;
                n = by * 8 + 3;
                byArray[n] = (byte)(byArray[n] | 4);
            }
            if (this.entityState[this.loopIndex] == 131081) {
                this.entityData2[this.loopIndex * 8 + 1] = -1;
            }
            if (this.entityState[this.loopIndex] == 131098) {
                this.entityData2[this.loopIndex * 8 + 7] = 2;
            }
            // powerFlags holds one bit per level, so level 1 tests bit 0 and level 2 tests bit 1.
            if (this.entityState[this.loopIndex] == 131107 && (this.powerFlags & 1 << this.bgmEnabled - 1) != 0) {
                byArray = this.entityData2;
                by = this.loopIndex;
                n = by * 8 + 3;
                byArray[n] = (byte)(byArray[n] | 1);
            }
            if (this.entityState[this.loopIndex] == 196612) {
                this.entityData2[this.loopIndex * 8 + 1] = 0;
            }
            if (this.entityState[this.loopIndex] == 131092) {
                byArray = this.entityData2;
                by = this.loopIndex;
                n = by * 8 + 3;
                byArray[n] = (byte)(byArray[n] & ~(1 << 4));
            }
            if (this.entityState[this.loopIndex] == 262162) {
                this.exitTile = this.loopIndex;
            }
            if (this.bgmEnabled == 13 - this.levelOffset && (this.entityState[this.loopIndex] == 327680 || this.entityState[this.loopIndex] == 131081) && (this.coins & 0x800) != 0) {
                byArray = this.entityData2;
                by = this.loopIndex;
                n = by * 8 + 3;
                byArray[n] = (byte)(byArray[n] | 1);
            }
            if (this.entityState[this.loopIndex] == 131100) {
                // Byte 5 picks the bit tested in collectedMask. For every other type, byte 5 is
                // zeroed.
                if ((this.collectedMask & 1 << this.entityData2[this.loopIndex * 8 + 5]) != 0) {
                    byArray = this.entityData2;
                    by = this.loopIndex;
                    n = by * 8 + 3;
                    byArray[n] = (byte)(byArray[n] | 1);
                }
            } else {
                this.entityData2[this.loopIndex * 8 + 5] = 0;
            }
            ++this.loopIndex;
        }
        byte[] byArray = this.entityData2;
        int n = this.playerIndex * 8 + 3;
        byArray[n] = (byte)(byArray[n] | 1);
        // The chained assignment makes baseX/baseY2 and playerPos start equal, so the first
        // centerOn in updateGame uses the start point.
        this.baseX = this.playerPos[0] = this.baseX2[this.direction];
        this.baseY2 = this.playerPos[1] = this.baseY4[this.direction];
        this.setScroll(this.baseX, this.baseY2);
        this.drawColumns();
    }

    public void releaseLevel() {
        this.playerPos = null;
        this.actionStates = null;
        this.activeIds = null;
        this.overlayList = null;
        this.entityData = null;
        this.tileAnimSpeeds = null;
        this.entityData2 = null;
        this.entityState = null;
        this.baseX2 = null;
        this.baseY4 = null;
        this.glyphWidths = null;
        this.offsetY = null;
        this.bulletData = null;
        this.entityX = null;
        this.entityY = null;
        this.checkpointFlags = null;
        if (this.bgmEnabled == 1) {
            this.unloadText(5);
        } else if (this.bgmEnabled == 2) {
            this.unloadText(6);
        } else if (this.bgmEnabled == 3) {
            this.unloadText(7);
        } else if (this.bgmEnabled == 4) {
            this.unloadText(8);
        } else if (this.bgmEnabled == 7) {
            this.unloadText(9);
        } else if (this.bgmEnabled == 13 - this.levelOffset) {
            this.unloadText(10);
        }
        this.unloadText(2);
        if (this.platformState == 0) {
            this.unloadBank(0);
        }
        if (this.platformState == 1) {
            this.unloadBank(9);
        }
        if (this.platformState == 2) {
            this.unloadBank(1);
        }
        this.unloadBank(2);
        if (this.arrowStyle == 1) {
            this.unloadBank(3);
        }
        if (this.arrowStyle == 2) {
        }
        if (this.arrowStyle == 3) {
            if (this.bgmEnabled == 13) {
                this.unloadBank(5);
            } else {
                this.unloadBank(4);
            }
        }
        this.releaseTileData();
        this.clearCaches();
        this.idleCounter = 0;
        // This runs after every level array and bank has been dropped, so their memory can be
        // reclaimed before the next load.
        System.gc();
    }

    public void updateGame() {
        // baseX and baseY2 are copied from playerPos only at the end of this method, so the camera
        // follows the position from the previous frame.
        this.centerOn(this.baseX, this.baseY2);
        this.drawBuffer();
        this.updateSprites();
        this.updateEntities();
        if ((this.statusFlags & 0x200) == 0 && (this.statusFlags & 0x400) == 0) {
            // The player is drawn only while neither 0x200 nor 0x400 is set. With 0x80 set, it is
            // drawn every frame only if 0x800 is also set, otherwise on odd ticks only.
            if ((this.statusFlags & 0x80) == 0) {
                this.drawPlayer();
            } else if ((this.statusFlags & 0x800) != 0) {
                this.drawPlayer();
            } else if ((this.tick & 1) != 0) {
                this.drawPlayer();
            }
        }
        this.drawOverlays();
        this.drawHud();
        this.baseX = this.playerPos[0];
        this.baseY2 = this.playerPos[1];
    }

    public void drawPlayer() {
        // animFrame -1 hides the player, but the 0x100 overlay below still draws.
        if (this.animFrame != -1) {
            if (this.animFrame == 0) {
                this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, this.spawnX + this.animFrame3, this.graphics, this.directGraphics);
            } else if (this.animFrame == 1) {
                this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, this.spawnY + this.animFrame3, this.graphics, this.directGraphics);
            } else if (this.animFrame == 2 || this.animFrame == 3) {
                if ((this.statusFlags & 1) != 0) {
                    if (this.fallingSpeed < 0) {
                        this.animFrame3 = 0;
                    }
                    if (this.fallingSpeed > 0) {
                        if (this.platformState == 0) {
                            this.animFrame3 = 1;
                        } else if (this.platformState == 1) {
                            // The cycle runs 1, 2, 3, 1. Frame 0 is used only while fallingSpeed
                            // is negative.
                            if (this.animFrame3 < 3) {
                                byte by = this.animFrame3;
                                this.animFrame3 = (byte)(by + 1);
                            } else {
                                this.animFrame3 = 1;
                            }
                        } else if (this.platformState == 2) {
                            // With 0x1000 set, frameIndex is incremented before the test. Counts 1
                            // to 6 hold frame 2, 7 and 8 advance the 1..3 cycle, and 9 resets the
                            // counter to 0 without changing the frame.
                            if ((this.statusFlags & 0x1000) != 0) {
                                byte by = this.frameIndex;
                                this.frameIndex = (byte)(by + 1);
                                if (this.frameIndex <= 6) {
                                    this.animFrame3 = 2;
                                } else if (this.frameIndex > 6 && this.frameIndex < 9) {
                                    if (this.animFrame3 < 3) {
                                        byte by2 = this.animFrame3;
                                        this.animFrame3 = (byte)(by2 + 1);
                                    } else {
                                        this.animFrame3 = 1;
                                    }
                                } else {
                                    this.frameIndex = 0;
                                }
                            } else if (this.animFrame3 < 3) {
                                byte by = this.animFrame3;
                                this.animFrame3 = (byte)(by + 1);
                            } else {
                                this.animFrame3 = 1;
                            }
                        }
                        if (this.platformState == 2) {
                            if ((this.statusFlags & 0x1000) != 0) {
                                // Under 0x1000 the movement values drop: accelStep is 1 on every
                                // fourth tick and 0 otherwise, and actionTimer is 1. Without the
                                // flag, the defaults 2 and 4 come back.
                                if ((this.tick & 3) != 0) {
                                    this.accelStep = 0;
                                } else {
                                    this.accelStep = 1;
                                }
                                this.actionTimer = 1;
                            } else {
                                this.accelStep = 2;
                                this.actionTimer = 4;
                            }
                        }
                    }
                } else if (this.groundState == 1 || this.groundState == 2) {
                    this.animFrame3 = 1;
                }
                if (this.animFrame == 2) {
                    this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, this.exitX + this.animFrame3, this.graphics, this.directGraphics);
                }
                if (this.animFrame == 3) {
                    this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, this.exitY + this.animFrame3, this.graphics, this.directGraphics);
                }
            } else if (this.animFrame == 8 || this.animFrame == 7) {
                // Frames run from 0 through lavaLevel inclusive, so a lavaLevel of 1 alternates
                // two frames.
                if (this.animFrame3 < this.lavaLevel) {
                    byte by = this.animFrame3;
                    this.animFrame3 = (byte)(by + 1);
                } else {
                    this.animFrame3 = 0;
                }
                if (this.animFrame == 8) {
                    this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, this.cameraLimitY + this.animFrame3, this.graphics, this.directGraphics);
                }
                if (this.animFrame == 7) {
                    this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, this.cameraLimitX + this.animFrame3, this.graphics, this.directGraphics);
                }
            } else if (this.animFrame == 9) {
                if (this.animFrame3 < 3) {
                    byte by = this.animFrame3;
                    this.animFrame3 = (byte)(by + 1);
                } else {
                    this.animFrame3 = 0;
                }
                this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, 19 + this.animFrame3, this.graphics, this.directGraphics);
            } else if (this.animFrame == 11 || this.animFrame == 10) {
                if (this.platformState == 1) {
                    if (this.animFrame == 11) {
                        this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, 589850, this.graphics, this.directGraphics);
                    } else {
                        this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, 589851, this.graphics, this.directGraphics);
                    }
                } else if (this.animFrame == 11) {
                    this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, 65562, this.graphics, this.directGraphics);
                } else {
                    this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, 65563, this.graphics, this.directGraphics);
                }
                // 10 and 11 are single-frame poses, because updatePlayerState picks the next
                // animFrame from the status bits straight after drawing.
                this.updatePlayerState();
            } else if (this.animFrame == 12) {
                this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, this.spriteBaseA, this.graphics, this.directGraphics);
            } else if (this.animFrame == 13) {
                this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, this.gravityTicks, this.graphics, this.directGraphics);
            }
        }
        if ((this.statusFlags & 0x100) != 0) {
            this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - this.cameraY, 131072 + this.blinkPhase, this.graphics, this.directGraphics);
            if (this.blinkPhase < 2) {
                byte by = this.blinkPhase;
                this.blinkPhase = (byte)(by + 1);
            } else {
                this.blinkPhase = 0;
            }
            // blinkCount is not reset here, so starting from 0 the effect draws 21 times.
            // initLevel sets it back to 0.
            if (this.blinkCount < 20) {
                byte by = this.blinkCount;
                this.blinkCount = (byte)(by + 1);
            } else {
                this.statusFlags = (short)(this.statusFlags & ~0x100);
            }
        }
    }

    public void updatePlayerState() {
        // Bit 0x1 picks animFrame 2 or 3 over 0 or 1. Bit 0x8 picks the first of each pair.
        if ((this.statusFlags & 1) != 0) {
            if ((this.statusFlags & 8) != 0) {
                this.animFrame = 2;
            } else {
                this.animFrame = 3;
            }
        } else if ((this.statusFlags & 8) != 0) {
            this.animFrame = 0;
        } else {
            this.animFrame = 1;
        }
    }

    public int isNearCamera(int x) {
        // The window is inclusive, from 64 left to 128 right of cameraX2, and the result is 1 or
        // 0.
        if (x >= this.cameraX2 - 64 && x <= this.cameraX2 + 128) {
            return 1;
        }
        return 0;
    }

    public void collectVisibleEntities() {
        this.activeCount = 0;
        this.loopIndex = 0;
        while (this.loopIndex < this.bossHealth) {
            this.centerX = this.baseX2[this.loopIndex] + this.glyphWidths[this.loopIndex];
            this.centerY = this.baseY4[this.loopIndex] + this.offsetY[this.loopIndex];
            // The x window that matters is playerPos[0]-64 to playerPos[0]+16, exclusive. This +32
            // test is looser than the +16 test inside.
            if (this.centerX < this.playerPos[0] + 32) {
                // Level 14 skips the vertical test, so a slot at any height can be collected.
                if (this.bgmEnabled != 14) {
                    if (this.centerY > this.playerPos[1] - 24 && this.centerY < this.playerPos[1] + 8) {
                        this.cameraX3 = this.loopIndex * 8;
                        // Bits 0x1, 0x2 and 0x4 of byte 3 each exclude a slot. activeIds holds at
                        // most 30 entries.
                        if ((this.entityData2[this.cameraX3 + 3] & 1) == 0 && (this.entityData2[this.cameraX3 + 3] & 4) == 0 && this.centerX > this.playerPos[0] - 64 && this.centerX < this.playerPos[0] + 16 && (this.entityData2[this.cameraX3 + 3] & 2) == 0) {
                            this.activeIds[this.activeCount] = this.loopIndex;
                            ++this.activeCount;
                        }
                    }
                } else {
                    this.cameraX3 = this.loopIndex * 8;
                    if ((this.entityData2[this.cameraX3 + 3] & 1) == 0 && (this.entityData2[this.cameraX3 + 3] & 4) == 0 && this.centerX > this.playerPos[0] - 64 && this.centerX < this.playerPos[0] + 16 && (this.entityData2[this.cameraX3 + 3] & 2) == 0) {
                        this.activeIds[this.activeCount] = this.loopIndex;
                        ++this.activeCount;
                    }
                }
            }
            ++this.loopIndex;
        }
    }
}
