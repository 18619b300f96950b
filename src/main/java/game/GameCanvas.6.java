package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

public class GameCanvas extends FullCanvas implements Runnable {
	public long startTime;
	public long delay;
	public long elapsedTicks;
	public int difficulty = 1;
	public byte mode;
	public byte[] buffer;
	public StringBuffer[] labels;
	public Sound sound;
	public int[] defaultRows;
	public int mapBlocksX;
	public byte[] tileIndex;
	public byte[] blockIndex;
	public byte[] tileTypes;
	public int[] playerPos;
	public byte[] actionStates;
	public byte animFrame3;
	public byte blinkCount;
	public byte cursorMode;
	public byte collectedKind;
	public byte lives;
	public byte ammo;
	public byte coins2;
	public int powerFlags;
	public byte ammo2;
	public short bossFrame;
	public byte[] entityData2;
	public byte[] entityData;
	public byte[] activeIds;
	public byte activeCount;
	public byte accelerationStep;
	public byte bonusFlag;
	public byte actionCode;
	public byte activeEntityCount;
	public byte collectedMask;
	public int coins;
	public byte moveState;
	public int[] entityState;
	public short[] baseX2;
	public short[] baseY4;
	public short[] glyphWidths;
	public short[] offsetY;
	public short[] entityX;
	public byte[] checkpointFlags;
	public byte lastCheckpoint;
	public byte dashCooldown;
	public byte attackPower;
	public byte initialDirection;
	public byte jumpHeight;
	public byte accelStep;
	public byte actionTimer;
	public int hudX;
	public int hudY;
	public int menuX;
	public int menuY;
	public int pauseTicks;
	public int hoverTicks;
	public byte landedFlag = 0;
	public byte loopIndex;
	public byte cursor2;
	public byte hurtTicks;
	public int bestScore;
	public int dataOffset;
	public int centerX;
	public int centerY;
	public int cameraX3;
	public int distance;
	public short statusFlags;
	public byte idleCounter;
	public byte animFrame;
	public byte deltaY;
	public byte activeIndex;
	public int fallSpeed;
	public int bulletCount;
	public int baseY3;
	public byte arrowStyle = 1;
	public byte bgmEnabled = 1;
	public int frameCount = 0;
	public byte currentScreen = 1;
	public byte nextScreen = 1;

	public void moveSprite(int dx, int dy) {
		// Bit 32 of dashCooldown makes this run once until that bit is cleared.
		if ((this.dashCooldown & 32) == 0) {
			this.entityState[activeIds[loopIndex]] = 131103;
			baseX2[activeIds[loopIndex]] -= dx;
			baseY4[activeIds[loopIndex]] -= dy;
			this.dashCooldown |= 32;
			this.attackPower = 0;
		}
	}

	public void checkPickup(int x, int y) {
		loopIndex = 0;
		while (loopIndex < this.bossFrame) {
			cameraX3 = loopIndex << 3;
			// Records are 8 bytes: x and y as two-byte little-endian values, then width, height,
			// kind, and id. For x, bytes 0x10, 0x02 give 528. An id of -1 marks the record as used
			// up.
			centerX = toUnsigned(this.entityData[cameraX3 + 0]);
			centerX += toUnsigned(this.entityData[cameraX3 + 0 + 1]) << 8;
			centerY = toUnsigned(this.entityData[cameraX3 + 2]);
			centerY += toUnsigned(this.entityData[cameraX3 + 2 + 1]) << 8;
			if (this.entityData[cameraX3 + 7] != -1) {
				if (isNearCamera(centerX) != 0) {
					if (x > centerX) {
						if (x < centerX + (this.entityData[cameraX3 + 4])) {
							// The low nibble of the id picks a bit in coins, so each bit can be
							// collected once across records.
							if ((this.coins & (1 << (this.entityData[cameraX3 + 7] & 15))) == 0) {
								if (y > centerY) {
									if (y < centerY + (this.entityData[cameraX3 + 5])) {
										if (this.entityData[cameraX3 + 6] == 14) {
											this.collectedKind = (byte) (this.entityData[cameraX3 + 7] >> 4);
											this.coins |= (1 << (this.entityData[cameraX3 + 7] & 15));
											this.entityData[cameraX3 + 7] = -1;
											this.currentScreen = 18;
											this.nextScreen = 18;
										}
									}
								}
							}
						}
					}
				}
			}
			loopIndex++;
		}
	}

	public void scanEnemies() {
		loopIndex = 0;
		while (loopIndex < activeCount) {
			if ((this.entityData2[(activeIds[loopIndex] << 3) + 3] & 2) == 0) {
				if (this.actionStates[3] == 0) {
					this.actionStates[3] = checkSpriteCollision(playerPos[0] - 5, playerPos[1], (byte) 10, (byte) 15, activeIds[loopIndex], this.entityData2[(activeIds[loopIndex] << 3) + 6]);
					handleEvent(loopIndex, 3);
					if (this.actionStates[3] != 0) {
						this.activeIndex = loopIndex;
						// Restarts the scan so the second contact slot (actionStates[4]) can come
						// from any entity except the one already hit.
						loopIndex = 0;
					}
				} else if (this.actionStates[4] == 0 && activeIndex != loopIndex) {
					this.actionStates[4] = checkSpriteCollision(playerPos[0] - 5, playerPos[1] - 1, (byte) 10, (byte) 15, activeIds[loopIndex], this.entityData2[(activeIds[loopIndex] << 3) + 6]);
				}
				if (this.actionStates[3] != 0) {
					if (this.actionStates[4] != 0)
						return;
				}
			}
			loopIndex++;
		}
	}

	public void adjustPlayerX() {
		// Keeps x - 3 at or above 0 so the left probe never reads a negative tile column.
		if (this.playerPos[0] - 3 <= 0)
			this.playerPos[0] = 3;
		this.actionStates[1] = getTileAt(this.playerPos[0] - 3, this.playerPos[1] - 1);
		this.actionStates[2] = getTileAt(this.playerPos[0] + 3, this.playerPos[1] - 1);
		if (this.arrowStyle == 2)
			findLevelIndex(this.playerPos[0], this.playerPos[1] - 15);
		// Tile type 8 pushes the player 3 px back out of the wall on that side.
		if (this.actionStates[1] == 8)
			this.playerPos[0] += 3;
		if (this.actionStates[2] == 8)
			this.playerPos[0] -= 3;
	}

	public void setIdleFrame() {
		this.animFrame3 = 0;
		if ((this.statusFlags & 8) != 0)
			this.animFrame = 0;
		else
			this.animFrame = 1;
	}

	public void setWalkFrame() {
		this.animFrame3 = 0;
		if ((this.statusFlags & 8) != 0)
			this.animFrame = 2;
		else
			this.animFrame = 3;
	}

	public byte getTileAt(int x, int y) {
		// The map is stored as 4x4 blocks of 8-pixel tiles. For x=100, y=50 this gives tile column
		// 12 and row 6, in-block cell (0,2) and block (3,1), so the block slot is 3 + 1 *
		// mapBlocksX.
		hudX = x >> 3;
		hudY = y >> 3;
		menuX = hudX & 3;
		menuY = hudY & 3;
		hudX >>= 2;
		hudY >>= 2;
		pauseTicks = hudX + hudY * this.mapBlocksX;
		// Tile lookup: tileIndex is a byte, so entries above 127 read as negative and are shifted
		// back into 0..255 before indexing tileTypes. Only the low 4 bits of the type are used.
		hoverTicks = (this.blockIndex[pauseTicks] << 4) + menuX + (menuY << 2);
		hoverTicks = this.tileIndex[hoverTicks];
		if (hoverTicks < 0)
			hoverTicks += 256;
		hoverTicks = this.tileTypes[hoverTicks];
		hoverTicks &= 15;
		// pixel origin of the tile that was looked up
		baseY3 = (hudY << 5) + (menuY << 3);
		bulletCount = (hudX << 5) + (menuX << 3);
		return (byte) hoverTicks;
	}

	public byte getHitResult(int x) {
		// Compares against centerX left by the last collision test: 16 when the player is left of
		// it, 17 when right.
		if (x < centerX) {
			if ((this.statusFlags & 64) == 0 && (this.statusFlags & 128) == 0)
				return 16;
		} else if ((this.statusFlags & 64) == 0 && (this.statusFlags & 128) == 0)
			return 17;
		return 0;
	}

	public byte checkSpriteCollision(int x, int y, byte width, byte height, byte entity, byte box) {
		dataOffset = entity << 3;
		centerX = this.baseX2[entity] + (this.glyphWidths[entity]);
		centerY = this.baseY4[entity] + (this.offsetY[entity]);
		// Each hitbox is 4 bytes in checkpointFlags: x offset, y offset, width, height.
		centerX += (this.checkpointFlags[(box << 2) + 0]);
		centerY += (this.checkpointFlags[(box << 2) + 1]);
		// The byte cast wraps when the vertical distance is outside -128..127.
		deltaY = (byte) (y - centerY);
		// These states are collectibles. They skip the landing tests and only report 14 on
		// overlap.
		if (this.entityState[entity] != 131085 && this.entityState[entity] != 131086 && this.entityState[entity] != 131087 && this.entityState[entity] != 131090 && this.entityState[entity] != 131088
				&& this.entityState[entity] != 131089 && this.entityState[entity] != 131107 && this.entityState[entity] != 131100) {
			if ((x >= centerX && x <= centerX + (this.checkpointFlags[(box << 2) + 2])) || (x + width >= centerX && x + width <= centerX + (this.checkpointFlags[(box << 2) + 2]))
					|| (x < centerX && x + width >= centerX + (this.checkpointFlags[(box << 2) + 2]))) {
				// Landing: the player's feet lie between 6 px above the box top and the current
				// fall speed below it.
				if (deltaY <= fallSpeed && deltaY > -6) {
					int probeX = this.playerPos[0] - 2;
					if (probeX + (width >> 1) >= centerX && probeX + (width >> 1) <= centerX + (this.checkpointFlags[(box << 2) + 2])
							|| (probeX < centerX && probeX + (width >> 1) >= centerX + (this.checkpointFlags[(box << 2) + 2]))
							|| (probeX >= centerX && probeX <= centerX + (this.checkpointFlags[(box << 2) + 2]))
							|| (probeX >= centerX && probeX + (width >> 1) <= centerX + (this.checkpointFlags[(box << 2) + 2]))) {
						if (this.entityState[entity] == 131081 || this.entityState[entity] == 131083 || this.entityState[entity] == 262158 || this.entityState[entity] == 262160 || this.entityState[entity] == 196612
								|| this.entityState[entity] == 196614 || this.entityState[entity] == 262149 || this.entityState[entity] == 262151)
							return 15;
						if (this.entityState[entity] == 131092 && this.moveState == 0)
							return 18;
						if (this.entityState[entity] == 131096 && (this.entityData2[dataOffset + 3] & 16) == 0 && (this.statusFlags & 1) != 0)
							return 19;
						if ((this.entityState[entity] == 196609 || this.entityState[entity] == 196611 || this.entityState[entity] == 262147 || this.entityState[entity] == 262162) && this.entityData2[dataOffset + 0] == 0) {
							if (this.entityState[entity] == 196609)
								this.entityData2[cameraX3 + 7] = 3;
							if (this.entityState[entity] == 196611 && (this.statusFlags & 1) != 0 && fallSpeed < 0)
								return 0;
							return getHitResult(probeX);
						}
						if (this.entityState[entity] == 262144 && this.entityData2[dataOffset + 0] != 0)
							return getHitResult(probeX);
						if (this.entityState[entity] == 262153) {
							this.playerPos[1] = centerY;
							return 21;
						}
					}
				} else if ((centerY < y || centerY < y - height) && (centerY + (this.checkpointFlags[(box << 2) + 3]) > y || centerY + (this.checkpointFlags[(box << 2) + 3]) > y - height)) {
					if (this.entityState[entity] == 131096 && (this.entityData2[dataOffset + 3] & 16) == 0 && (this.statusFlags & 1) != 0)
						return 19;
					if (this.entityState[entity] == 196611 || this.entityState[entity] == 131081 || this.entityState[entity] == 196609 || this.entityState[entity] == 131083 || this.entityState[entity] == 196612
							|| this.entityState[entity] == 196614 || this.entityState[entity] == 262149 || this.entityState[entity] == 262151 || this.entityState[entity] == 262158 || this.entityState[entity] == 262160
							|| this.entityState[entity] == 262162) {
						if (this.entityState[entity] == 196609)
							this.entityData2[cameraX3 + 7] = 3;
						if (this.entityState[entity] == 196611 && (this.statusFlags & 1) != 0 && fallSpeed < 0)
							return 0;
						return getHitResult(x);
					}
					if (this.entityState[entity] == 262147 && this.entityData2[dataOffset + 0] == 0)
						return getHitResult(x);
					if (this.entityState[entity] == 262144 && this.entityData2[dataOffset + 0] != 0)
						return getHitResult(x);
				}
			}
		} else if (((x >= centerX && x <= centerX + (this.checkpointFlags[(box << 2) + 2])) || (x + width >= centerX && x + width <= centerX + (this.checkpointFlags[(box << 2) + 2]))
				|| (x < centerX && x + width >= centerX + (this.checkpointFlags[(box << 2) + 2])))
				&& ((centerY < y && centerY > y - height) || (centerY + (this.checkpointFlags[(box << 2) + 3]) < y && centerY + (this.checkpointFlags[(box << 2) + 3]) > y - height))) {
			if (this.moveState > 0)
				return 14;
			// With moveState 0, the coin states 131085..131087 are not picked up here.
			if (this.entityState[entity] != 131085 && this.entityState[entity] != 131086 && this.entityState[entity] != 131087)
				return 14;
		}
		return 0;
	}

	public int checkBombHit(int cposx, int cposy) {
		cursor2 = 0;
		// Uses cursor2 rather than loopIndex, so a surrounding loopIndex scan is not disturbed.
		// Stops at the first hitbox containing the point.
		while (cursor2 < activeCount) {
			centerX = (this.baseX2[activeIds[cursor2]]) + (this.glyphWidths[activeIds[cursor2]]);
			centerY = (this.baseY4[activeIds[cursor2]]) + (this.offsetY[activeIds[cursor2]]);
			if (this.entityState[activeIds[cursor2]] == 131092 || this.entityState[activeIds[cursor2]] == 131081 || this.entityState[activeIds[cursor2]] == 131083 || this.entityState[activeIds[cursor2]] == 262158
					|| this.entityState[activeIds[cursor2]] == 262160 || this.entityState[activeIds[cursor2]] == 196612 || this.entityState[activeIds[cursor2]] == 196614 || this.entityState[activeIds[cursor2]] == 262149
					|| this.entityState[activeIds[cursor2]] == 262151 || this.entityState[activeIds[cursor2]] == 131096) {
				dataOffset = activeIds[cursor2] << 3;
				distance = (this.entityData2[dataOffset + 6]);
				centerX += (this.checkpointFlags[(distance << 2) + 0]);
				centerY += (this.checkpointFlags[(distance << 2) + 1]);
				if (cposx >= centerX && cposx <= centerX + (this.checkpointFlags[(distance << 2) + 2]) && cposy > centerY
						&& centerY + (this.checkpointFlags[(distance << 2) + 3]) > cposy) {
					if (this.entityState[activeIds[cursor2]] == 131092)
						this.entityData2[dataOffset + 0] = 0;
					this.entityData2[dataOffset + 3] |= 16;
					return 1;
				}
			}
			cursor2++;
		}
		return 0;
	}

	/**
	 * Sets offsetY so the sprite stands on the slope surface. centerX - bulletCount is the x
	 * within the tile (0..7). For type 3, baseY3=48 and local x 5, the surface is at 53. For half
	 * slope 6 it is 48 + (5>>1) = 50.
	 */
	public void alignSprite(int entityId) {
		if (centerX - bulletCount >= 0)
			if (this.lastCheckpoint == 3)
				this.offsetY[entityId] = (short) (-(this.baseY4[entityId] - (baseY3 + (centerX - bulletCount))));
			else if (this.lastCheckpoint == 2)
				this.offsetY[entityId] = (short) (-(this.baseY4[entityId] - (baseY3 + (8 - (centerX - bulletCount)))));
			else if (this.lastCheckpoint == 4)
				this.offsetY[entityId] = (short) (-(this.baseY4[entityId] - (baseY3 + 4 + (8 - (centerX - bulletCount) >> 1))));
			else if (lastCheckpoint == 5)
				this.offsetY[entityId] = (short) (-(this.baseY4[entityId] - (baseY3 + (8 - (centerX - bulletCount) >> 1))));
			else if (lastCheckpoint == 6)
				this.offsetY[entityId] = (short) (-(this.baseY4[entityId] - (baseY3 + (centerX - bulletCount >> 1))));
			else if (this.lastCheckpoint == 7)
				this.offsetY[entityId] = (short) (-(this.baseY4[entityId] - (baseY3 + 4 + (centerX - bulletCount >> 1))));
	}

	public void stepSprite(int entityId, int dy) {
		centerX = (this.baseX2[entityId]) + (this.glyphWidths[entityId]);
		centerY = (this.baseY4[entityId]) + (this.offsetY[entityId]);
		// Probes below the sprite, adding its vertical speed (byte 1), so the landing tile is
		// found before the move.
		this.lastCheckpoint = getTileAt(centerX, centerY + dy + (this.entityData2[(entityId << 3) + 1]));
		if (this.lastCheckpoint == 1)
			this.offsetY[entityId] = (short) (-(this.baseY4[entityId] - baseY3));
		alignSprite(entityId);
		byte savedTile = this.lastCheckpoint;
		centerX = (this.baseX2[entityId]) + (this.glyphWidths[entityId]);
		centerY = (this.baseY4[entityId]) + (this.offsetY[entityId]);
		// After snapping onto a solid tile, checks the pixel above so a slope lying on top of it
		// takes over.
		if (this.lastCheckpoint == 1)
			this.lastCheckpoint = getTileAt(centerX, centerY - 1);
		if (this.lastCheckpoint != 0)
			alignSprite(entityId);
		else
			this.lastCheckpoint = savedTile;
		// Landed: cancels the step and zeroes vertical speed. Otherwise the speed is applied as
		// the fall.
		if (this.lastCheckpoint != 0) {
			this.offsetY[entityId] -= dy;
			this.entityData2[(entityId << 3) + 1] = 0;
		} else {
			this.offsetY[entityId] += (this.entityData2[(entityId << 3) + 1]);
		}
	}

	public void findLevelIndex(int x, int y) {
		loopIndex = 0;
		// loopIndex is a shared field, so this resets any enclosing loop that uses it, such as
		// scanEnemies calling through adjustPlayerX. actionCode ends up as the last index whose
		// entityX is below x. It is left unchanged if there is none.
		while (loopIndex < this.activeEntityCount) {
			if (x > this.entityX[loopIndex])
				this.actionCode = loopIndex;
			loopIndex++;
		}
	}

	public void handleEvent(int slot, int stateIndex) {
		// The state is read through loopIndex while the record offset uses slot. Both point at the
		// same entity only when slot equals loopIndex, as in scanEnemies.
		this.bestScore = this.entityState[activeIds[loopIndex]];
		cameraX3 = (activeIds[slot] << 3);
		if (this.actionStates[stateIndex] == 14) {
			if (bestScore != 131085 && bestScore != 131086 && bestScore != 131087) {
				if (bestScore == 131107) {
					// Shift binds looser than minus: the bit is 1 << (bgmEnabled - 1).
					powerFlags |= 1 << bgmEnabled - 1;
					entityData2[cameraX3 + 5] = 0;
					entityData2[cameraX3 + 3] |= 1;
					playSound(2, 0, this.difficulty, 1);
				} else if (bestScore == 131090) {
					entityData2[cameraX3 + 3] |= 1;
					ammo++;
					// The counter reaches 11 before wrapping: 10 -> 11 becomes 0 and gives one
					// extra life. Lives are capped at 9.
					if (ammo > 10) {
						ammo = 0;
						lives++;
					}
					if (lives > 9)
						lives = 9;
					playSound(2, 0, difficulty, 1);
				} else if (bestScore != 131088 && bestScore != 131089) {
					if (bestScore == 131100) {
						if (initialDirection < 5)
							initialDirection++;
						entityData2[cameraX3 + 3] |= 1;
						collectedMask |= (1 << entityData2[cameraX3 + 5]);
						playSound(2, 0, difficulty, 1);
					}
				} else {
					if (bestScore == 131089) {
						if (ammo2 < initialDirection) {
							// Refills ammo2 by initialDirection, then the clamp below limits it to
							// initialDirection.
							ammo2 += initialDirection;
							entityData2[cameraX3 + 3] |= 1;
							playSound(2, 0, difficulty, 1);
						}
					} else if (ammo2 < initialDirection) {
						ammo2++;
						entityData2[cameraX3 + 3] |= 1;
						playSound(2, 0, difficulty, 1);
					}
					if (ammo2 > initialDirection)
						ammo2 = initialDirection;
				}
			} else if (this.coins2 < 20) {
				this.entityData2[cameraX3 + 3] |= 1;
				this.entityData2[cameraX3 + 7] = 0;
				if (bestScore == 131085)
					this.coins2 += 2;
				else if (bestScore == 131086)
					this.coins2 += 5;
				else if (bestScore == 131087)
					this.coins2 += 8;
				if (this.coins2 > 20)
					this.coins2 = 20;
				this.entityData2[cameraX3 + 5] = 0;
				playSound(2, 0, this.difficulty, 1);
			}
			actionStates[stateIndex] = 0;
		} else if (this.actionStates[stateIndex] == 15) {
			if (bestScore == 131081 || bestScore == 131083 || bestScore == 262149 || bestScore == 262151 || bestScore == 262158 || bestScore == 262160 || bestScore == 196612
					|| bestScore == 196614) {
				this.statusFlags |= 1;
				this.statusFlags &= ~4096;
				this.accelStep = 2;
				this.actionTimer = 4;
				this.accelerationStep = 1;
				this.idleCounter = 0;
				// A stomp bounces at half jump height. Code 21 below uses the full height and
				// leaves the state at 1.
				this.fallSpeed = this.jumpHeight >> 1;
				this.landedFlag = 0;
				setWalkFrame();
				actionStates[stateIndex] = 0;
				this.entityData2[cameraX3 + 3] |= 16;
			}
		} else if (actionStates[stateIndex] != 16 && actionStates[stateIndex] != 17) {
			if (this.actionStates[stateIndex] == 18) {
				if ((this.statusFlags & 512) == 0 && this.fallSpeed > 0) {
					this.statusFlags |= 512;
					this.playerPos[0] = baseX2[activeIds[slot]] + 6;
					this.playerPos[1] = baseY4[activeIds[slot]];
					this.entityData2[cameraX3 + 3] |= 64;
				}
				this.actionStates[stateIndex] = 0;
			} else if (this.actionStates[stateIndex] == 19) {
				if (this.entityData2[cameraX3 + 0] == 0) {
					this.statusFlags |= 1024;
					this.bonusFlag = 1;
					this.playerPos[0] = baseX2[activeIds[slot]] + (this.glyphWidths[activeIds[slot]]);
					this.playerPos[1] = baseY4[activeIds[slot]] + (this.offsetY[activeIds[slot]]);
					this.landedFlag = 0;
				}
				this.actionStates[stateIndex] = 0;
			} else if (actionStates[stateIndex] == 21) {
				actionStates[stateIndex] = 1;
				this.statusFlags |= 1;
				this.statusFlags &= ~4096;
				this.accelStep = 2;
				this.actionTimer = 4;
				this.accelerationStep = 1;
				this.idleCounter = 0;
				fallSpeed = this.jumpHeight;
				this.landedFlag = 0;
				setWalkFrame();
				this.entityData2[cameraX3 + 5] = 1;
			}
		} else if ((statusFlags & 64) == 0) {
			// Bit 64 latches the hit, so damage applies once until the bit is cleared.
			// getHitResult returns 0 while it is set.
			statusFlags |= 64;
			if (actionStates[stateIndex] == 16) {
				if ((statusFlags & 8) != 0)
					statusFlags &= ~8;
				animFrame = 7;
			} else {
				if ((statusFlags & 8) == 0)
					this.statusFlags |= 8;
				this.animFrame = 8;
			}
			if (this.hurtTicks == 0) {
				actionStates[stateIndex] = 0;
			} else {
				actionStates[stateIndex] = 1;
			}
			if (bestScore == 262162) {
				cursorMode = 1;
				playSound(1, 0, this.difficulty, 1);
				this.nextScreen = 18;
				this.currentScreen = 18;
			}
			// ammo2 absorbs hits before lives. lives may drop to -1, which clears bit 32 instead
			// of refilling.
			if (this.ammo2 > 0) {
				this.ammo2--;
			} else {
				this.lives--;
				this.statusFlags |= 256;
				this.blinkCount = 0;
				if (this.lives >= 0) {
					this.ammo2 = this.initialDirection;
				} else {
					statusFlags &= ~32;
				}
			}
		}
	}
}
