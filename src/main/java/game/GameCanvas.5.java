package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

public class GameCanvas extends FullCanvas implements Runnable {
    public long lastTime;
    public int tick = 0;
    public byte inputCode;
    public byte[] buffer;
    public StringBuffer[] textBuffers;
    public Sound sound;
    public int elapsedTicks2;
    public int[] playerPos;          //[0] 玩家横向坐标 [1] 玩家纵向坐标
    public short bossHealth;
    public short bossX;
    public byte[] entityData2;
    public short[] tileAnimSpeeds;   //每项5个值: [0] 实体编号 [2] 左边界 [4] 右边界
    public byte[] activeIds;
    public byte activeCount;
    public byte bonusFlag;
    public byte actionCode;
    public short playerIndex;
    public byte exitTile;
    public int[] entityState;
    public short[] baseX2;
    public short[] baseY4;
    public short[] glyphWidths;
    public short[] offsetY;
    public short[] bulletData;
    public short gameSpeed;
    public byte lastCheckpoint;
    public byte coinCount;
    public int lastFrame;
    public byte dashCooldown;
    public byte attackPower;
    public byte defense;
    public byte speedBonus;
    public byte loopIndex;
    public byte cursor2;
    public int bestScore;
    public int destroyMe;
    public int centerX;
    public int centerY;
    public int cameraX3;
    public int distance;
    public short statusFlags;
    public byte animFrame;
    public int statusFlag;
    public byte mode = 1;
    public byte scanCounter = 4;

    public void updateEntities() {
        //process bullets 处理子弹
        for (loopIndex = 0; loopIndex < 4; loopIndex++) {      //处理子弹方向
            cameraX3 = loopIndex * 6;

            destroyMe = 0;
            if (bulletData[cameraX3 + 0] != -1) {
                if (bulletData[cameraX3 + 0] != -1) {          //子弹生成且运动
                    // A bullet's current x is its start x in [0] plus its travel in [4], and [2]
                    // is its row. Positions at or beyond elapsedTicks2 skip the tile lookup and
                    // count as a solid hit (coinCount 2).
                    if (((int) bulletData[cameraX3 + 0] + (int) bulletData[cameraX3 + 4]) < elapsedTicks2) {
                        coinCount = getTileAt(((int) bulletData[cameraX3 + 0] + (int) bulletData[cameraX3 + 4]), (int) bulletData[cameraX3 + 2]);
                    } else {
                        coinCount = 2;
                    }

                    // Tile 0 is open, so only a bomb there stops the bullet. Tile 1 lets it pass,
                    // and any other tile value stops it.
                    if (coinCount == 0) {      //检测是否碰撞
                        if (checkBombHit(((int) bulletData[cameraX3 + 0] + (int) bulletData[cameraX3 + 4]), (int) bulletData[cameraX3 + 2]) == 1) {
                            bulletData[loopIndex * 6 + 5] = 2;     //撞击了 则更改子弹方向 方向对应操作为：0是子弹向右移动 1是向左移动 2是击中
                        }
                    } else if (coinCount != 1) {
                        bulletData[loopIndex * 6 + 5] = 2;
                    }
                }

                // Direction 2 matches neither movement branch, so a bullet that has hit stays
                // frozen in its slot until other code frees it.
                if (bulletData[cameraX3 + 5] == 1)          //当子弹方向为向左移动时
                {
                    // The bullet moves 6 px per tick and is freed once its travel passes ±100.
                    // From 0 it moves 17 times (to 102) and is freed on the 18th tick.
                    if (bulletData[cameraX3 + 4] > -100) {
                        bulletData[cameraX3 + 4] -= 6;   //向左移动
                    } else {
                        destroyMe = 1;
                    }
                }
                if (bulletData[cameraX3 + 5] == 0)
                {
                    if (bulletData[cameraX3 + 4] < 100) {
                        bulletData[cameraX3 + 4] += 6;       //向右移动
                    } else {
                        destroyMe = 1;
                    }
                }
                // Setting [0] to -1 marks the slot free. Line 60 skips free slots.
                if (destroyMe == 1) {
                    bulletData[cameraX3 + 4] = 0;
                    bulletData[cameraX3 + 0] = -1;
                    bulletData[cameraX3 + 2] = -1;
                }
            }
        }

        //process exit gate animation
        if (mode == 14 - scanCounter) {
            centerX = baseX2[exitTile] + glyphWidths[exitTile];
            centerY = baseY4[exitTile] + offsetY[exitTile] + 24;

            cameraX3 = exitTile * 8;
            entityData2[cameraX3 + 5]++;
            entityData2[cameraX3 + 0] = 1;
            // The phase in byte 7 flips every 2 ticks, giving -1, -1, +1, +1 on offsetY. The net
            // drift is zero every 4 ticks.
            if (entityData2[cameraX3 + 7] == 0)        //依次循环0101 上下移动
            {
                offsetY[exitTile]--;
            } else if (entityData2[cameraX3 + 7] == 1) {
                offsetY[exitTile]++;
            }
            if (entityData2[cameraX3 + 5] == 2)
            {
                if (entityData2[cameraX3 + 7] == 0) {
                    entityData2[cameraX3 + 7]++;
                } else {
                    entityData2[cameraX3 + 7]--;       //退回到0
                }
                entityData2[cameraX3 + 5] = 0;
            }


            distance = centerX - playerPos[0];             //与玩家的横向距离
            // Outside a ±3 px dead zone, the gate closes in horizontally at alternating 2 and 3
            // px, about 2.5 px per tick. Only once it is inside that zone does it close the
            // vertical gap, at 1 px per tick.
            if ((distance > 3) || (distance < -3)) {
                byte step;
                if ((tick & 1) != 0) {
                    step = 2;
                } else {
                    step = 3;
                }

                if (distance < 0) {
                    baseX2[exitTile] += step;
                } else {
                    baseX2[exitTile] -= step;
                }
            } else {
                distance = playerPos[1] - centerY;           //纵向向玩家靠拢
                if (distance > 0) {
                    offsetY[exitTile]++;
                }
                if (distance < 0) {
                    offsetY[exitTile]--;
                }
            }

        }
        //process entities
        for (loopIndex = 0; loopIndex < activeCount; loopIndex++) {
            // Each entity owns 8 bytes in entityData2. Bytes 3, 0, 7 and 5 are copied into working
            // fields here. Edits to those fields only reach the slot through the write-back at the
            // end of the iteration.
            cameraX3 = activeIds[loopIndex] * 8;
            bestScore = (int) activeIds[loopIndex];

            dashCooldown = entityData2[cameraX3 + 3];
            attackPower = entityData2[cameraX3 + 0];
            defense = entityData2[cameraX3 + 7];
            speedBonus = entityData2[cameraX3 + 5];

            centerX = baseX2[bestScore] + glyphWidths[bestScore];       //CENTER_X
            centerY = baseY4[bestScore] + offsetY[bestScore];           //CENTER_Y

            // When bit 1 of byte 3 is set, every behaviour is skipped, but the write-back below
            // still runs.
            if ((dashCooldown & (1 << 1)) == 0)
            {
                // After 3 further ticks, the 0x2001f state retires the entity. It sets bit 0,
                // clears bits 4 and 5, and puts -1 in its position, which is what the free-slot
                // search at line 188 looks for.
                if ((entityState[bestScore] == 0x2001f) && ((dashCooldown & (1 << 5)) != 0))
                {
                    if (attackPower < 3) {
                        attackPower++;
                    } else {
                        dashCooldown |= (byte) (1 << 0);
                        dashCooldown &= (byte) ~((1 << 4) | (1 << 5));
                        attackPower = 0;
                        baseX2[bestScore] = baseY4[bestScore] = -1;
                    }
                }
                if (entityState[bestScore] == 0x2001a)
                {
                    // A shot is tried once every 50 ticks. The counter resets to 0 and is bumped
                    // to 1 in the same tick.
                    if (speedBonus >= 50)
                    {
                        // defense is the number of shots still available. It is spent even when no
                        // free slot is found.
                        if (defense > 0)                //发射子弹时的情况
                        {
                            defense--;

                            //find a free slot to fire
                            for (cursor2 = (byte) ((int) bossHealth - ((int) bossX * 2)); cursor2 < bossHealth; cursor2++)
                            {
                                if (baseX2[cursor2] == -1)
                                {
                                    baseX2[cursor2] = baseX2[bestScore];
                                    baseY4[cursor2] = baseY4[bestScore];
                                    // Byte 4 = 4 turns on the homing code at line 578. Byte 1
                                    // records the owner, so that line 528 can give the shot back
                                    // when it ends.
                                    entityData2[cursor2 * 8 + 4] = 4;
                                    entityData2[cursor2 * 8 + 1] = activeIds[loopIndex];
                                    entityData2[cursor2 * 8 + 3] &= (byte) ~((1 << 4) | (1 << 0) | (1 << 5));
                                    entityState[cursor2] = 0x20009;      //发射子弹
                                    glyphWidths[cursor2] = offsetY[cursor2] = 0;
                                    // The low bit of the remaining shot count picks the side. Odd
                                    // spawns 4 px left with +4 in glyphWidths, even spawns 4 px
                                    // right with -4.
                                    if ((defense & (1 << 0)) != 0)
                                    {
                                        baseX2[cursor2] -= 4;
                                        baseY4[cursor2] += 8;
                                        glyphWidths[cursor2] += 4;
                                    } else {
                                        baseX2[cursor2] += 4;
                                        baseY4[cursor2] += 8;
                                        glyphWidths[cursor2] -= 4;
                                    }
                                    offsetY[cursor2] -= 8;
                                    break;
                                }
                            }
                        }

                        speedBonus = 0;
                    }

                    speedBonus++;
                }

                // With bit 0 set, this waits 40 ticks and then switches to 0x2000d. Otherwise
                // phase 0 switches to 0x2000e after 80 ticks and phase 1 switches to 0x2000f after
                // 100 more. The counter stops in 0x2000f, so it stays there.
                if (entityData2[cameraX3 + 4] == 3)
                {
                    if ((dashCooldown & (1 << 0)) != 0)
                    {
                        speedBonus++;
                        if (speedBonus == 40)
                        {
                            dashCooldown &= (byte) ~(1 << 0);
                            entityState[bestScore] = 0x2000d;
                            speedBonus = 0;
                            defense = 0;
                        }
                    } else {
                        if (entityState[bestScore] != 0x2000f)
                        {
                            speedBonus++;
                        }

                        if (defense == 0) {
                            if (speedBonus == 80)
                            {
                                entityState[bestScore] = 0x2000e;
                                speedBonus = 0;
                                defense++;
                            }
                        } else if (defense == 1) {
                            if (speedBonus == 100) {
                                entityState[bestScore] = 0x2000f;
                            }
                        }
                    }
                }

                if (entityState[bestScore] == 0x40003)
                {
                    // Frame 0 is shown while the counter is below 10. The counter runs 1..21, so
                    // one cycle is 9 ticks of frame 0 and 12 of frame 1.
                    if (speedBonus < 10) {
                        attackPower = 0;
                    } else {
                        attackPower = 1;
                    }

                    if (speedBonus > 20) {
                        speedBonus = 0;
                    }

                    speedBonus++;
                }

                if (entityState[bestScore] == 0x4000e || entityState[bestScore] == 0x40010)
                {
                    if ((dashCooldown & (1 << 4)) == 0)
                    {
                        //find this entity's patrol range
                        for (cursor2 = 0; cursor2 < gameSpeed; cursor2++)
                        {
                            if (bestScore == (int) tileAnimSpeeds[cursor2 * 5 + 0])
                            {
                                break;
                            }
                        }
                        if (cursor2 == gameSpeed)
                        {
                            cursor2 = 0;
                        }

                        if (attackPower < 1)
                        {
                            attackPower++;
                        } else {
                            attackPower = 0;
                        }

                        // Patrol walks 2 px per tick toward the left bound in phase 0 and the
                        // right bound in phase 1, switching state and phase at each end.
                        // attackPower toggles 0/1 as a two-frame walk.
                        if (defense == 0)
                        {
                            if (centerX > tileAnimSpeeds[cursor2 * 5 + 2]) {
                                glyphWidths[bestScore] -= 2;
                            } else {
                                entityState[bestScore] = 0x40010;
                                defense++;
                            }
                        } else if (defense == 1) {
                            if (centerX < tileAnimSpeeds[cursor2 * 5 + 4]) {
                                glyphWidths[bestScore] += 2;
                            } else {
                                entityState[bestScore] = 0x4000e;
                                defense = 0;
                            }
                        }
                    } else {
                        moveSprite(14, 0);
                    }
                }

                if (entityState[bestScore] == 0x30001)
                {
                    // Phases: 0 waits 10 ticks, and 1 drops 4 px per tick until the tile under
                    // centerY+4 is non-zero. 2 snaps offsetY back to 0 and restarts. 3 shows frame
                    // 1 and then goes to 2.
                    if (defense == 0)
                    {
                        attackPower = 0;
                        if (speedBonus == 10)
                        {
                            defense++;
                            speedBonus = 0;
                        }
                    } else if (defense == 1) {
                        lastCheckpoint = getTileAt(centerX, centerY + 4);
                        if (lastCheckpoint == 0)
                        {
                            offsetY[bestScore] += 4;
                        } else {
                            attackPower++;
                            defense++;
                            speedBonus = 0;
                        }
                    } else if (defense == 2) {
                        attackPower = 0;
                        speedBonus = 0;
                        defense = 0;
                        offsetY[bestScore] = 0;
                    } else if (defense == 3) {
                        attackPower = 1;
                        defense = 2;
                        speedBonus = 0;
                    }

                    speedBonus++;
                }

                if (entityState[bestScore] == 0x20023)        //上下移动
                {
                    // The direction flips when the counter reaches 2. The first run moves 3 px and
                    // later runs move 2 px, so the entity jitters around its base.
                    if (defense == 0) {
                        offsetY[bestScore] += 1;
                    } else if (defense == 1) {
                        offsetY[bestScore] -= 1;
                    }
                    if (speedBonus == 2) {
                        if (defense == 0) {
                            defense++;
                        } else {
                            defense = 0;
                        }
                        speedBonus = 0;
                    }

                    speedBonus++;
                }

                if (entityState[bestScore] == 0x20024)      //左右移动
                {
                    // This box is measured from baseX2/baseY4, not the center: x in (base,
                    // base+40), y in (base-20, base+40), all exclusive.
                    if ((playerPos[0] > baseX2[bestScore] + 0) && (playerPos[0] < baseX2[bestScore] + 40) && (playerPos[1] > baseY4[bestScore] - 20) && (playerPos[1] < baseY4[bestScore] + 40))
                    {
                        actionCode = 10;
                    }

                    if (defense == 0)
                    {
                        glyphWidths[bestScore] += 1;
                    } else {
                        glyphWidths[bestScore] -= 1;
                    }
                    if (speedBonus == 2) {
                        if (defense == 0)
                        {
                            defense++;
                        } else {
                            defense = 0;
                        }

                        speedBonus = 0;
                    }

                    speedBonus++;
                }
                if (entityState[bestScore] == 0x30004 || entityState[bestScore] == 0x30006)
                {
                    if ((dashCooldown & (1 << 4)) == 0)
                    {
                        //find this entity's patrol range
                        for (cursor2 = 0; cursor2 < gameSpeed; cursor2++)
                        {
                            if (bestScore == (int) (tileAnimSpeeds[cursor2 * 5 + 0]))
                            {
                                break;
                            }
                        }
                        if (cursor2 == gameSpeed)
                        {
                            cursor2 = 0;
                        }

                        if (attackPower < 1)
                        {
                            attackPower++;
                        } else {
                            attackPower = 0;
                        }

                        // While the player stands inside the patrol range, the entity walks toward
                        // the player at 2 px per tick. Outside it, phases 0–3 walk the entity
                        // between the bounds.
                        if (playerPos[0] >= tileAnimSpeeds[cursor2 * 5 + 2] && playerPos[0] <= tileAnimSpeeds[cursor2 * 5 + 4])
                        {
                            // lastCheckpoint is not refreshed in this branch. It still holds the
                            // last tile result stored before this point.
                            if (lastCheckpoint != 0)
                            {
                                distance = centerX - playerPos[0];

                                if (distance < 0)
                                {
                                    distance = -distance;
                                }

                                // The entity only turns when the player is more than 4 px away, so
                                // it does not flip back and forth every tick when they overlap.
                                if (distance > 4)
                                {
                                    if (playerPos[0] < centerX)
                                    {
                                        entityState[bestScore] = 0x30004;
                                    } else {
                                        entityState[bestScore] = 0x30006;
                                    }
                                }

                                if (speedBonus == 4)
                                {
                                    speedBonus = 0;
                                }

                                speedBonus++;
                            }

                            if (entityState[bestScore] == 0x30006)
                            {
                                glyphWidths[bestScore] += 2;
                            } else {
                                glyphWidths[bestScore] -= 2;
                            }
                        } else if (defense == 0) {
                            if (lastCheckpoint != 0)
                            {
                                if (speedBonus == 4)
                                {
                                    speedBonus = 0;
                                }

                                speedBonus++;
                            }

                            defense++;
                        } else if (defense == 1) {
                            if (lastCheckpoint != 0)
                            {
                                defense = 0;
                            }

                            entityState[bestScore] = 0x30004;

                            if (centerX < tileAnimSpeeds[cursor2 * 5 + 2])
                            {
                                defense = 2;
                            } else {
                                glyphWidths[bestScore] -= 2;
                            }
                        } else if (defense == 2) {
                            if (lastCheckpoint != 0)
                            {
                                if (speedBonus == 4)
                                {
                                    speedBonus = 0;
                                }

                                speedBonus++;
                            }

                            defense++;
                        } else if (defense == 3) {
                            if (lastCheckpoint != 0)
                            {
                                defense = 2;
                            }

                            entityState[bestScore] = 0x30006;

                            if (centerX > tileAnimSpeeds[cursor2 * 5 + 4])
                            {
                                defense = 0;
                            } else {
                                glyphWidths[bestScore] += 2;
                            }
                        }

                        stepSprite(bestScore, 12);

                        if (lastCheckpoint == 0 && entityData2[cameraX3 + 1] < 4)
                        {
                            entityData2[cameraX3 + 1] += 4;
                        }
                    } else {
                        moveSprite(9, 0);
                    }
                }

                if (entityState[bestScore] == 0x20009 || entityState[bestScore] == 0x2000b)
                {
                    // Bit 4 ends the shot. The bit 5 guard makes the switch to 0x2001f run only
                    // once. The -11/-9 shift moves the anchor for the new state.
                    if ((dashCooldown & (1 << 4)) != 0) {
                        if ((dashCooldown & (1 << 5)) == 0)
                        {
                            entityState[bestScore] = 0x2001f;
                            baseX2[bestScore] -= 11;
                            baseY4[bestScore] -= 9;
                            dashCooldown |= (byte) ((1 << 5));
                            attackPower = 0;

                            // Returning the shot raises the owner's byte 7, its shot count. Byte 1
                            // is then cleared so the count is not raised twice.
                            if (entityData2[cameraX3 + 1] != -1)
                            {
                                entityData2[entityData2[cameraX3 + 1] * 8 + 7]++;
                                entityData2[cameraX3 + 1] = -1;
                            }
                        }
                    } else {
                        speedBonus++;

                        distance = centerX - playerPos[0];

                        if (distance < 0)
                        {
                            distance = -distance;
                        }

                        // A 2 px dead zone keeps the facing from flipping when the shot is level
                        // with the player.
                        if (distance > 2)
                        {
                            if (playerPos[0] > centerX)
                            {
                                entityState[bestScore] = 0x2000b;
                            } else {
                                entityState[bestScore] = 0x20009;
                            }
                        }

                        if (attackPower < 1)
                        {
                            attackPower++;
                        } else {
                            attackPower = 0;
                        }

                        if (defense == 0)
                        {
                            offsetY[bestScore]--;
                        } else if (defense == 1) {
                            offsetY[bestScore]++;
                        }

                        // Vertical bobbing reverses each time the counter reaches 4.
                        if (speedBonus == 4)
                        {
                            if (defense == 1)
                            {
                                defense--;
                            } else {
                                defense++;
                            }

                            speedBonus = 0;
                        }

                        if (entityData2[cameraX3 + 4] == 4)
                        {
                            distance = centerX - playerPos[0];
                            if (distance < 0)
                            {
                                distance = -distance;
                            }

                            // Homing applies only within 20 px horizontally and while bit 9 of
                            // statusFlags is clear. Otherwise both offsets ease back toward 0 by 1
                            // px per tick.
                            if (distance <= 20 && (statusFlags & (1 << 9)) == 0)
                            {
                                if (glyphWidths[bestScore] < 20 || glyphWidths[bestScore] > -20)
                                {
                                    if (entityState[bestScore] == 0x20009)
                                    {
                                        glyphWidths[bestScore] -= 1;
                                    } else {
                                        glyphWidths[bestScore] += 1;
                                    }
                                }

                                // This keeps centerY between playerY-7 and playerY+9. With playerY
                                // 100, the shot rises above 109 and sinks below 93.
                                distance = (playerPos[1] - 15) - centerY;

                                if (distance < -24)
                                {
                                    offsetY[bestScore]--;
                                }

                                if (distance > -8)
                                {
                                    offsetY[bestScore]++;
                                }
                            } else {
                                // At 0 this branch still adds 1, so a resting offset alternates
                                // between 0 and 1.
                                if (offsetY[bestScore] > 0)
                                {
                                    offsetY[bestScore]--;
                                } else {
                                    offsetY[bestScore]++;
                                }
                                if (glyphWidths[bestScore] > 0)
                                {
                                    glyphWidths[bestScore] -= 1;
                                } else {
                                    glyphWidths[bestScore] += 1;
                                }
                            }
                        }
                    }
                }

                if (entityState[bestScore] == 0x40005 || entityState[bestScore] == 0x40007)
                {
                    // Unlike line 542, this turns toward the player with no dead zone.
                    if ((dashCooldown & (1 << 4)) != 0)
                    {
                        moveSprite(11, 9);
                    } else {
                        if (playerPos[0] > centerX) {
                            entityState[bestScore] = 0x40007;
                        } else {
                            entityState[bestScore] = 0x40005;
                        }
                        if (attackPower < 1) {
                            attackPower++;
                        } else {
                            attackPower = 0;
                        }
                        if (defense == 0) {
                            offsetY[bestScore]--;
                            if (speedBonus == 4) {
                                defense++;
                                speedBonus = 0;
                            }
                        } else if (defense == 1) {
                            offsetY[bestScore]++;
                            if (speedBonus == 4) {
                                defense--;
                                speedBonus = 0;
                            }
                        }

                        speedBonus++;
                    }
                }

                if (entityState[bestScore] == 0x20014)
                {
                    if ((dashCooldown & (1 << 4)) != 0) {
                        // Bit 0 on the player slot means it is parked. After frame 3 it is placed
                        // back on this entity. Tick parity picks its starting sweep phase.
                        if ((entityData2[playerIndex * 8 + 3] & (1 << 0)) != 0)
                        {
                            if (attackPower == 3)
                            {
                                baseX2[playerIndex] = baseX2[bestScore];
                                baseY4[playerIndex] = baseY4[bestScore];
                                glyphWidths[playerIndex] = 6;
                                offsetY[playerIndex] = offsetY[bestScore];

                                entityData2[playerIndex * 8 + 3] &= (byte) ~(1 << 0);
                                entityData2[playerIndex * 8 + 3] &= (byte) ~(1 << 4);
                                entityData2[playerIndex * 8 + 0] = 0;

                                dashCooldown &= (byte) ~(1 << 4);
                                attackPower = 0;
                                bonusFlag = 0;

                                if ((tick & (1 << 0)) != 0)
                                {
                                    entityData2[playerIndex * 8 + 7] = 0;
                                } else {
                                    entityData2[playerIndex * 8 + 7] = 1;
                                }
                            }
                        } else {
                            // Bit 4 on the player slot makes line 732 end its flight on the next
                            // update.
                            entityData2[playerIndex * 8 + 3] |= (1 << 4);
                            dashCooldown &= (byte) ~(1 << 4);
                            statusFlags &= ~(1 << 10);
                            bonusFlag = 0;
                        }
                    }
                }

                // This block works on playerIndex, not the loop entity. lastFrame makes it run at
                // most once per tick, however many entities are active.
                if (entityState[playerIndex] == 0x20018 && lastFrame != tick && (entityData2[playerIndex * 8 + 3] & (1 << 0)) == 0)
                {
                    if ((statusFlags & (1 << 10)) != 0) {
                        coinCount = 1;
                    } else {
                        coinCount = 0;
                    }

                    // The slot sweeps ±2 px horizontally, flipping every 2 ticks. It rises 1 px
                    // per tick, or 2 while bit 10 of statusFlags is set.
                    if (entityData2[playerIndex * 8 + 7] == 0)
                    {
                        if (entityData2[playerIndex * 8 + 5] == 2)
                        {
                            entityData2[playerIndex * 8 + 7]++;
                            entityData2[playerIndex * 8 + 5] = 0;
                        }

                        glyphWidths[playerIndex] -= 2;
                        offsetY[playerIndex] -= 1 + coinCount;
                    } else if (entityData2[playerIndex * 8 + 7] == 1) {
                        if (entityData2[playerIndex * 8 + 5] == 2)
                        {
                            entityData2[playerIndex * 8 + 7] = entityData2[playerIndex * 8 + 5] = 0;
                        }

                        glyphWidths[playerIndex] += 2;
                        offsetY[playerIndex] -= 1 + coinCount;
                    }

                    // Frame 5 is set at line 735 one update earlier. On the next update the slot
                    // is parked (bit 0) and its offsets are zeroed.
                    if (entityData2[playerIndex * 8 + 0] == 5)
                    {
                        entityData2[playerIndex * 8 + 3] |= (byte) (1 << 0);
                        entityData2[playerIndex * 8 + 0] = 0;
                        offsetY[playerIndex] = glyphWidths[playerIndex] = 0;
                    }

                    // The flight ends when it is cancelled through bit 4 or has risen more than 70
                    // px.
                    if ((entityData2[playerIndex * 8 + 3] & (1 << 4)) != 0 || offsetY[playerIndex] < -70)
                    {
                        entityData2[playerIndex * 8 + 3] &= (byte) ~(1 << 4);
                        entityData2[playerIndex * 8 + 0] = 5;

                        statusFlags &= ~(1 << 10);
                        bonusFlag = 0;

                        if ((statusFlags & (1 << 0)) != 0)
                        {
                            setWalkFrame();
                        } else {
                            setIdleFrame();
                        }
                    }

                    entityData2[playerIndex * 8 + 5]++;

                    // While bit 10 is set, the player's position follows the slot, so the player
                    // is carried along.
                    if ((statusFlags & (1 << 10)) != 0)
                    {
                        playerPos[0] = baseX2[playerIndex] + glyphWidths[playerIndex];
                        playerPos[1] = baseY4[playerIndex] + offsetY[playerIndex];
                    }

                    lastFrame = tick;
                }

                if (entityState[bestScore] == 0x40000)
                {
                    // Frame 0 holds for the first 30 ticks. Frames then alternate 1, 2, 1, 2 until
                    // the counter passes 60 and restarts.
                    if (speedBonus < 30) {
                        attackPower = 0;
                    } else {
                        if (attackPower < 2) {
                            attackPower++;
                        } else {
                            attackPower = 1;
                        }

                        if (speedBonus > 60) {
                            speedBonus = 0;
                        }
                    }

                    speedBonus++;
                }
            }

            // The player's slot is not written back. Its bytes were changed directly above, and
            // copying the stale working values would undo those changes.
            if (playerIndex << 3 != cameraX3) {
                entityData2[cameraX3 + 3] = dashCooldown;
                entityData2[cameraX3 + 0] = attackPower;
                entityData2[cameraX3 + 7] = defense;
                entityData2[cameraX3 + 5] = speedBonus;
            }
        }
    }
}
