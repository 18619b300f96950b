package game;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable{
	public long startTime;
	public long delay;
	public long elapsedTicks;

	public StringBuffer pendingText = null;
	public int difficulty = 1;
	public byte mode;
	public StringBuffer[] labels;
	public byte[][] imageData;
	public static Font font;
	public static StringBuffer[] hints;

	public int[] levelStats;
	public int currentKeys;
	public int[] stateTable;
	public Random random;
	public int[] columnIndex;
	public int[] auxTable;
	public int mapPixelWidth;
	public int mapPixelHeight;
	public byte[] dialogueBytes;

	public int[] playerPos;
	// Tile probes around the player; index 0 is the tile under the feet.
	public byte[] groundTiles;

	public byte animFrame;
	public byte actionState;
	public byte blinkCount;
	public byte gameOverState;
	public byte lives;
	public byte ammo;
	public byte health;
	public byte[] levelData;
	public byte jumpStep;
	public byte actionTimer;
	public byte moveType;
	public byte lastGroundTile;
	public byte gravity;
	public byte maxFallSpeed;
	public byte airFrames = -1;
	public byte landedFlag = 0;
	public byte inputState;
	public byte fallStep;
	public byte knockbackMode;
	public int savedGroundY;
	public int distance;
	public int previousY;
	public short statusFlags;
	public byte playerAction;
	public byte groundState;
	public int fallSpeed;
	public int targetGroundY;
	public int slopeStartX;
	public int groundY;
	public byte levelMode = 1;

	// Sprite bank slot for each sprite sheet, -1 when not loaded.
	public byte[] bankSlots;
	public short[][] bankXs;
	public short[][] bankYs;
	public short[][] animFrames2;
	public short[][] bankHeights;
	public short[][] bankOffsetX;
	public short[][] bankOffsetY;
	public Image[] bankImages;

	public int clipX, clipY, clipWidth, clipHeight;
	public int bankStep = 0;
	// Which of the stored variants of each text entry is read.
	public byte textVariant;
	// Text slot for each text file, -1 when not loaded.
	public byte[] screenData;
	public StringBuffer[][] dialogLines;
	public int frameCount = 0;
	public byte currentScreen = 1;
	public byte nextScreen = 1;

	// Places the player on slope tiles relative to the slope start.
	public void applySlope() {
		// Left of the slope start the height is left as is. In screen coordinates, tile 3 descends
		// and tile 2 rises one pixel per pixel over 8. Tiles 4 to 7 move half a pixel per pixel,
		// so 4 then 5 rise 8 over 16, and 6 then 7 descend 8. At dx 5 on tile 3, y = groundY + 5.
		if (playerPos[0] - slopeStartX >= 0) {
			if (groundTiles[0] == 3) {
				playerPos[1] = groundY + (playerPos[0] - slopeStartX);
			} else if (groundTiles[0] == 2) {
				playerPos[1] = groundY + (8 - (playerPos[0] - slopeStartX));
			} else if (groundTiles[0] == 4) {
				playerPos[1] = groundY + 8 - (playerPos[0] - slopeStartX >> 1);
			} else if (groundTiles[0] == 5) {
				playerPos[1] = groundY + 4 - (playerPos[0] - slopeStartX >> 1);
			} else if (groundTiles[0] == 6) {
				playerPos[1] = groundY + (playerPos[0] - slopeStartX >> 1);
			} else if (groundTiles[0] == 7) {
				playerPos[1] = groundY + 4 + (playerPos[0] - slopeStartX >> 1);
			}
		}
	}

	public void updatePhysics() {
		if (playerAction != -1) {
			if ((statusFlags & 0x40) != 0) {
				// Knockback lasts 5 frames. Unless knockbackMode is set, it pushes 3 pixels a
				// frame in the direction given by flag 8. A 10-frame phase under flag 0x80
				// follows.
				if (actionTimer < 5) {
					actionTimer++;
					if (knockbackMode == 0) {
						if ((statusFlags & 8) != 0) {
							playerPos[0] += 3;
						} else {
							playerPos[0] -= 3;
						}
					}
				} else {
					statusFlags &= ~0x40;
					statusFlags |= 0x80;
					actionTimer = 0;
					if (knockbackMode == 1) {
						knockbackMode = 0;
					}
					// Game over once lives are below zero, or at zero with negative health.
					if (lives == 0 && health < 0 || lives < 0) {
						gameOverState = 1;
						playSound(1, 0, difficulty, 1);
						nextScreen = 18;
						currentScreen = 18;
					}
					if ((statusFlags & 1) != 0) {
						restoreAirState();
					} else {
						restoreGroundState();
					}
				}
			}
			if ((statusFlags & 0x80) != 0) {
				if (actionTimer < 10) {
					actionTimer++;
				} else {
					statusFlags &= ~0x80;
					actionTimer = 0;
				}
			}
			if (levelMode == 2) {
				fallStep = (byte) fallSpeed;
				if (fallStep > maxFallSpeed) {
					fallStep = maxFallSpeed;
				}
				// Fell out of the bottom of the map.
				if (playerPos[1] > mapPixelHeight - 4 || playerPos[1] + fallStep >= mapPixelHeight) {
					statusFlags &= ~0x100;
					statusFlags |= 0x800;
					playerAction = -1;
					actionState = 0;
				}
			}
			// Side probes are cleared each frame so values from an earlier frame are not read.
			groundTiles[3] = 0;
			groundTiles[4] = 0;
			if ((statusFlags & 0x800) == 0) {
				if ((statusFlags & 1) != 0) {
					if ((statusFlags & 0x800) == 0) {
						// Full ground probing only runs at least 7 pixels from the left edge and
						// 10 from the right; nearer the edges only the tile below is read.
						if (playerPos[0] - 3 - 4 > 0 && playerPos[0] + 3 + 4 < mapPixelWidth - 3) {
							groundTiles[0] = tileAt(playerPos[0], playerPos[1] + fallSpeed + gravity);
							if ((groundTiles[0] == 1 || (statusFlags & 0x800) != 0) && moveType == 0 && playerPos[1] - groundY <= 7) {
								playerPos[1] = groundY;
							}
							if (groundTiles[0] == 8) {
								fallSpeed = 1;
							}
							previousY = playerPos[1];
							targetGroundY = groundY;
							applySlope();
							// Following a slope down moves at most 4 pixels a frame.
							if (playerPos[1] - previousY > 4) {
								playerPos[1] = previousY + 4;
							}
							probeSides();
						} else {
							groundTiles[0] = tileAt(playerPos[0], playerPos[1] + fallSpeed);
							probeSides();
						}
						if (playerAction != 6 && (statusFlags & 0x200) == 0 && (statusFlags & 0x400) == 0) {
							handleContacts();
						}
						// Moves freely while rising or with nothing below. Otherwise it only
						// closes the gap when the ground is within this frame's fall, so the
						// player lands exactly on it.
						if (groundTiles[0] == 0 && groundTiles[3] == 0 || fallSpeed < 0) {
							playerPos[1] += fallSpeed;
						} else if (targetGroundY - playerPos[1] <= fallSpeed && targetGroundY - playerPos[1] > 0) {
							playerPos[1] += targetGroundY - playerPos[1];
						}
						fallSpeed += gravity;
						if (fallSpeed > maxFallSpeed) {
							fallSpeed = maxFallSpeed;
						}
					}
				} else {
					if ((statusFlags & 0x800) == 0) {
						if (playerPos[0] - 3 - 4 > 0 && playerPos[0] + 3 + 4 < mapPixelWidth - 3) {
							groundTiles[0] = tileAt(playerPos[0], playerPos[1] + fallSpeed);
							if (groundTiles[0] == 1 || groundTiles[0] == 8 || (statusFlags & 0x800) != 0) {
								playerPos[1] = groundY;
							}
							savedGroundY = groundY;
							applySlope();
							byte previousTile = groundTiles[0];
							if (previousTile != 0) {
								// Re-reads one pixel higher after the slope adjustment; an empty
								// result keeps the earlier tile.
								groundTiles[0] = tileAt(playerPos[0], playerPos[1] + fallSpeed - 1);
							}
							if (groundTiles[0] == 0) {
								groundTiles[0] = previousTile;
							}
							if (previousTile == 1) {
								applySlope();
							}
							groundState = 2;
							probeSides();
							if (groundTiles[0] == 8) {
								if (groundTiles[1] == 8 || groundTiles[2] == 8) {
									groundTiles[0] = 0;
								}
							} else if (groundTiles[0] == 0) {
								groundTiles[0] = previousTile;
							}
						} else {
							groundTiles[0] = tileAt(playerPos[0], playerPos[1] + fallSpeed);
							probeSides();
						}
					}
					if (playerAction != 6 && (statusFlags & 0x200) == 0 && (statusFlags & 0x400) == 0) {
						handleContacts();
					}
					if (groundTiles[0] == 0 && (statusFlags & 0x800) == 0) {
						if (groundTiles[4] != 1 && (groundTiles[3] != 1 || groundTiles[3] == 10 || groundTiles[3] == 9)) {
							// Here gravity is added before moving, while the jump branch moves
							// first and adds gravity after.
							fallSpeed += gravity;
							playerPos[1] += fallSpeed;
							if (fallSpeed > maxFallSpeed) {
								fallSpeed = maxFallSpeed;
							}
							airFrames++;
							// airFrames starts at -1, so falling is flagged on the fourth airborne
							// frame.
							if (airFrames > 2) {
								statusFlags |= 0x10;
							}
							if ((statusFlags & 0x10) != 0) {
								if ((statusFlags & 8) != 0) {
									playerAction = 2;
								} else {
									playerAction = 3;
								}
								if (moveType == 0) {
									animFrame = 1;
								} else if (moveType == 1 || moveType == 2) {
									if (animFrame < 3) {
										animFrame++;
									} else {
										animFrame = 1;
									}
								}
							}
						}
					} else if ((statusFlags & 0x10) != 0) {
						if (moveType == 0) {
							animFrame = 1;
						} else if (moveType == 1 || moveType == 2) {
							if (animFrame < 3) {
								animFrame++;
							} else {
								animFrame = 1;
							}
						}
					}
				}
			}
		}
		// Probes at head height, 15 pixels above the feet.
		checkPosition(playerPos[0], playerPos[1] - 15);
		lastGroundTile = groundTiles[0];
		if (lastGroundTile != 1 && lastGroundTile != 3 && lastGroundTile != 2 && lastGroundTile != 6 && lastGroundTile != 7
				&& lastGroundTile != 4 && lastGroundTile != 5 && lastGroundTile != 8
				&& groundTiles[3] != 1 && groundTiles[4] != 1) {
			groundState = 0;
		} else {
			// groundState is 1 on the first grounded frame and 2 after that.
			if (groundState == 0) {
				groundState = 1;
			} else {
				groundState = 2;
			}
			// Landed: reset the jump state and vertical speed.
			if (fallSpeed > 0) {
				// 0x1005 clears flags 1, 4 and 0x1000. Gravity and the fall cap go back to 2 and
				// 4.
				statusFlags &= ~0x1005;
				jumpStep = 0;
				landedFlag = 0;
				maxFallSpeed = 4;
				gravity = 2;
				fallSpeed = 0;
			}
		}
	}

	/**
	 * Equals the number of loadBankStep calls needed to finish.
	 */
	public int getRowCount() {
		return 10;
	}

	public boolean loadBankStep() {
		if(bankSlots[bankStep] >= 0){
			loadBank(bankStep, bankSlots[bankStep]);
		}
		bankStep++;
		// Loads one sheet per call. bankStep has to be 0 before the first call, and the tenth call
		// returns true.
		return bankStep == 10;
	}

	public void unloadBank(int spriteSheetIndex) {
		byte slot = bankSlots[spriteSheetIndex];
		if(slot >= 0) {
			// Drops every table of the slot so the image can be collected.
			bankImages[slot] = null;
			bankXs[slot] = null;
			bankYs[slot] = null;
			animFrames2[slot] = null;
			bankHeights[slot] = null;
			bankOffsetX[slot] = null;
			bankOffsetY[slot] = null;
			bankSlots[spriteSheetIndex] = -1;
			System.gc();
		}
	}

	public int allocateBank(int spriteSheetIndex) {
		// Only slots 1 to 9 are searched for a free image. Slot 0 is the fallback and is
		// overwritten when all of them are taken.
		if(bankSlots[spriteSheetIndex] > 0) {
			return bankSlots[spriteSheetIndex];
		}
		for(int i = 1; i < 10; i++) {
			if(bankImages[i] == null) {
				return loadBank(spriteSheetIndex, i);
			}
		}
		return loadBank(spriteSheetIndex, 0);
	}

	// Loads a sprite sheet and its box table into the slot, retrying until it succeeds.
	public int loadBank(int spriteSheetIndex, int slot) {

		if(bankSlots[spriteSheetIndex] == (byte)slot && bankImages[slot] != null) {
			return slot;
		}
		final String str = "/Z/BS";
		boolean success = false;
		int k, radix;
		while(!success) {
			// A slot holds one sheet, so any other sheet mapped to it is forgotten before the slot
			// is overwritten.
			for(k = 0; k < 10; k++) {
				if(bankSlots[k] == slot) {
					bankSlots[k] = -1;
				}
			}
			bankImages[slot] = null;
			bankXs[slot] = null;
			bankYs[slot] = null;
			animFrames2[slot] = null;
			bankHeights[slot] = null;
			bankOffsetX[slot] = null;
			bankOffsetY[slot] = null;
			System.gc();
			int firstImageIndex = 0;
			try {
				int imageCount;
				final int firstBoxesIndex = 656;
				InputStream stream = this.getClass().getResourceAsStream("D0");

				stream.skip(firstBoxesIndex);
				// Sums the little-endian 16-bit image counts of all earlier sheets; counts 5 and 7
				// before sheet 2 give firstImageIndex 12.
				for(int i = 0; i < spriteSheetIndex; i++) {
					radix = stream.read();
					firstImageIndex += (radix | (stream.read() << 8));
				}
				radix = stream.read();
				imageCount = radix | (stream.read() << 8);
				// Skips the image counts of the later sheets so the stream stands at the start of
				// the box table; for sheet 3 of 10 that is (10 - 3 - 1) * 2 = 12 bytes.
				for (int r = 0; r < (10 - spriteSheetIndex - 1) * 2; r++) {
					stream.read();
				}

				final int bytesInBox = 6 * 2;
				// Each box is six 16-bit values, so for sheet 2 above the boxes start 12 * 12 =
				// 144 bytes into the table.
				stream.skip(firstImageIndex * bytesInBox);
				bankXs[slot] = new short[imageCount];
				bankYs[slot] = new short[imageCount];
				animFrames2[slot] = new short[imageCount];
				bankHeights[slot] = new short[imageCount];
				bankOffsetX[slot] = new short[imageCount];
				bankOffsetY[slot] = new short[imageCount];
				for (int i = 0; i < imageCount; i++) {
					bankXs[slot][i] = (short)stream.read();
					bankXs[slot][i] |= (stream.read() << 8);
					bankYs[slot][i] = (short)stream.read();
					bankYs[slot][i] |= (stream.read() << 8);
					animFrames2[slot][i] = (short)stream.read();
					animFrames2[slot][i] |= (stream.read() << 8);
					bankHeights[slot][i] = (short)stream.read();
					bankHeights[slot][i] |= (stream.read() << 8);
					bankOffsetX[slot][i] = (short)stream.read();
					bankOffsetX[slot][i] |= (stream.read() << 8);
					bankOffsetY[slot][i] = (short)stream.read();
					bankOffsetY[slot][i] |= (stream.read() << 8);
				}
				stream.close();
				stream = null;

				bankImages[slot] = Image.createImage(str + spriteSheetIndex + ".png");

				success = true;
				bankSlots[spriteSheetIndex] = (byte)slot;
			} catch (Exception e) {
				success = false;
			}
		}
		return slot;
	}

	public void setViewport(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	public void drawSprite(int screenX, int screenY, int spriteIndex, Graphics graphicsContext,
			DirectGraphics directGraphics) {
		// Sheet in the upper 16 bits, image in the lower; 0x00030005 is image 5 of sheet 3.
		int spriteSheet = spriteIndex >> 16;
		int imageIndex = spriteIndex & 0xFFFF;

		int slot = bankSlots[spriteSheet];
		if(slot < 0) {
			// A sheet that is not loaded goes into slot 0 and replaces whatever is there.
			slot = loadBank(spriteSheet, 0);
		}
		// The top bit of the width marks a horizontally flipped image.
		int transformMode = 0;
		if((animFrames2[slot][imageIndex] & (1 << 15)) != 0) {
			transformMode = 0x2000;
		}
		screenX -= bankOffsetX[slot][imageIndex];
		screenY -= bankOffsetY[slot][imageIndex];

		int regionX = screenX;
		int regionY = screenY;
		int regionWidth = animFrames2[slot][imageIndex] & 0x7FFF;
		int regionHeight = bankHeights[slot][imageIndex] & 0x7FFF;

		// Narrows the box to the viewport from setViewport. Nothing is drawn when the result is
		// empty.
		if(regionX + regionWidth > clipX + clipWidth) regionWidth = clipX + clipWidth - regionX;
		if(regionY + regionHeight > clipY + clipHeight) regionHeight = clipY + clipHeight - regionY;
		if(regionX < clipX) {
			regionWidth -= (clipX - regionX);
			regionX = clipX;
		}
		if(regionY < clipY) {
			regionHeight -= (clipY - regionY);
			regionY = clipY;
		}
		if(regionWidth <= 0 || regionHeight <= 0) {
			return;
		}

		// The caller's clip is saved and restored, so drawing a sprite leaves it unchanged.
		int clippingX = graphicsContext.getClipX();
		int clippingY = graphicsContext.getClipY();
		int clippingWidth = graphicsContext.getClipWidth();
		int clippingHeight = graphicsContext.getClipHeight();

		graphicsContext.setClip(regionX, regionY, regionWidth, regionHeight);

		if(transformMode != 0) {
			// A flipped draw mirrors the source box. With an image 100 wide and a box at x 10,
			// width 20, the box lands at 70, so dx = screenX - 70.
			int dx = screenX - (bankImages[slot].getWidth() - bankXs[slot][imageIndex] - (animFrames2[slot][imageIndex] & 0x7FFF));
			int dy = screenY - bankYs[slot][imageIndex];
			directGraphics.drawImage(bankImages[slot], dx, dy, 0, transformMode);
		} else {
			int dx = screenX - bankXs[slot][imageIndex];
			int dy = screenY - bankYs[slot][imageIndex];
			graphicsContext.drawImage(bankImages[slot], dx, dy, 0);
		}
		graphicsContext.setClip(clippingX, clippingY, clippingWidth, clippingHeight);

		return;

	}

	/**
	 * Equals the number of loadTextStep calls needed to finish.
	 */
	public int getFrameCount() {
		return 11;
	}

	public boolean loadTextStep() {
		if(screenData[frameCount] != -1) {
			loadText(frameCount, screenData[frameCount]);
		}
		if(frameCount == 0 && screenData[0] == -2) {
			loadDefaultText();
		}
		frameCount++;
		return frameCount == 11;
	}

	/**
	 * Keeps screenData, so reloadTexts can read the same files back; clearTexts also forgets the
	 * mappings.
	 */
	public void releaseTexts() {
		if(dialogLines == null) {
			return;
		}
		for (int i = 0; i < 11; i++) {
			if(dialogLines[i] != null) {
				for (int j = 0; j < dialogLines[i].length; j++) {
					dialogLines[i][j] = null;
				}
				dialogLines[i] = null;
			}
		}
		dialogLines = null;
		System.gc();
	}

	public void reloadTexts() {
		for(int i = 0; i < 11; i++) {
			if(screenData[i] != -1) {
				loadText(i, screenData[i]);
			}
		}
		if(screenData[0] == -2) {
			loadDefaultText();
		}
	}

	public void clearTexts() {
		for(int i = 0; i < 11; i++) {
			screenData[i] = -1;
			if(dialogLines[i] != null) {
				for (int j = 0; j < dialogLines[i].length; j++) {
					dialogLines[i][j] = null;
				}
				dialogLines[i] = null;
			}
		}
		dialogLines = null;
		System.gc();
	}

	public void unloadText(int textFileIndex) {
		byte slot = screenData[textFileIndex];
		if(slot != -1) {
			for (int j = 0; j < dialogLines[slot].length; j++) {
				dialogLines[slot][j] = null;
			}
			dialogLines[slot] = null;
			screenData[textFileIndex] = -1;
		}
		System.gc();
	}

	public int loadDefaultText() {
		final int slot = 0;
		loadText(-2, slot);
		return 5;

	}

	// The upper 16 bits select the text file, the lower 16 bits the line.
	public StringBuffer getText(int textId) {
		int textFileIndex = textId >> 16;
		int slot = screenData[textFileIndex];
		// A file that is not loaded is read into slot 0, replacing what was there.
		if (slot < 0) {
			slot = loadText(textFileIndex, 0);
		}
		return dialogLines[slot][textId & 0xffff];
	}

	public int allocateText(int textFileIndex) {
		if (screenData[textFileIndex] > 0) {
			return screenData[textFileIndex];
		}
		for (int i = 1; i < 11; i++) {
			if (dialogLines == null || dialogLines[i] == null) {
				return loadText(textFileIndex, i);
			}
		}
		return loadText(textFileIndex, 0);
	}

	// Reads the text file's lines into the slot; -2 loads the default text.
	public int loadText(int textFileIndex, int slot) {
		if (dialogLines == null) {
			dialogLines = new StringBuffer[11][];
		}
		// Forgets any file mapped to this slot, so no two files share it.
		for (int i = 0; i < 11; i++) {
			if (screenData[i] == slot) {
				screenData[i] = -1;
			}
		}
		if (dialogLines[slot] != null) {
			for (int j = 0; j < dialogLines[slot].length; j++) {
				dialogLines[slot][j] = null;
			}
			dialogLines[slot] = null;
			System.gc();
		}
		try {
			int offset = 60;
			int fileNumber = 60;
			int lineCount = 5;
			InputStream stream = this.getClass().getResourceAsStream("D6");

			stream.skip(11573L);
			if(textFileIndex != -2) {
				stream.read();
				// Index entries are 16 bytes: a line count, then five records of file number and
				// little-endian offset. Walking up to textFileIndex leaves that entry's values,
				// read from record textVariant.
				for (int entry = 0; entry <= textFileIndex; entry++) {
					lineCount = stream.read();
					int variant;
					for (variant = 0; variant <= textVariant; variant++) {
						fileNumber = stream.read();
						offset = stream.read() | stream.read() << 8;
					}
					// Skips the records after the chosen variant so the next entry is read from
					// its start.
					for(; variant < 5; variant++) {
						stream.read();
						stream.read();
						stream.read();
					}
				}
			} else {
				// The default text takes its file number from the first index byte and keeps
				// offset 60 and 5 lines.
				fileNumber = stream.read();
			}
			stream.close();
			stream = null;

			InputStream stream2;
			stream2 = this.getClass().getResourceAsStream("D" + Integer.toString(fileNumber));
			stream2.skip(offset);
			dialogLines[slot] = new StringBuffer[lineCount];
			for (int line = 0; line < lineCount; line++) {
				dialogLines[slot][line] = new StringBuffer();
				// Lines are zero-terminated, one byte per character.
				for(int i = stream2.read(); i != 0;
					i = stream2.read()) {
					dialogLines[slot][line].append((char)i);
				}
			}

			stream2.close();

			stream2 = null;
		}catch(Exception e) {
		}

		if(textFileIndex >= 0) {
			screenData[textFileIndex] = (byte) slot;
		}
		return slot;
	}
}
