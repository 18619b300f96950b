package game;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable
{

    public long lastTime;

    public int tick = 0;

    public Graphics graphics;

    public DirectGraphics directGraphics;

    public int keysState2;

    public int currentKeys;

    public int pressedMask;

    public int cameraX2;

    public int cameraY;

    public int elapsedTicks2;

    public byte frameIndex;

    public int[] playerPos;

    public byte[] actionStates;

    public byte animFrame;

    public byte lives;

    public byte ammo;

    public byte coins;

    public byte ammo2;

    public short bossHealth;

    public byte[] entityData2;

    public byte[] activeIds;

    public byte[] overlayList;

    public byte activeCount;

    public byte friction;

    public byte accelerationStep;

    public byte maxSpeed;

    public byte bonusFlag;

    public byte floorState;

    public short playerIndex;

    public int[] entityState;

    public short[] baseX2;

    public short[] baseY4;

    public short[] glyphWidths;

    public short[] offsetY;

    public short[] bulletData;

    public byte dashCooldown;

    public byte initialDirection;

    public byte jumpHeight;

    public byte justJumped;

    public byte actionTimer;

    public byte nFrames;

    public int count;

    public byte airFrames = -1;

    public byte landedFlag = 0;

    public byte frames = 0;

    public byte loopIndex;

    public byte paletteIndex;

    public int centerX;

    public int centerY;

    public int cameraX3;

    public short statusFlags;

    public byte shineFrame;

    public byte mode;

    public byte groundState;

    public int fallTime;

    public int stateBackup;

    public int baseX = 64;

    public int baseY2 = 150;

    public void drawHud()
    {
        int slot = 0;
        int slot2 = 0;

        // In mode 6 baseX follows player x, and baseY2 follows player y only while shineFrame is
        // 0.
        if (mode == 6)
        {
            baseX = playerPos[0];

            if (shineFrame == 0)
                baseY2 = playerPos[1];
        }

        drawSprite(0, 0, 131075, graphics, directGraphics);
        drawSprite(128, 0, 131076, graphics, directGraphics);

        int gapsTableLength = 41;
        drawSprite(gapsTableLength, 0, 131077, graphics, directGraphics);
        // The first ammo2 marks use 131080 and the rest up to initialDirection use 131079, spaced
        // 9 px apart from x 43. For example, ammo2 2 with initialDirection 4 gives x 43 and 52,
        // then 61 and 70. A negative ammo2 draws none.
        if (ammo2 >= 0)
        {
            for (loopIndex = 0; loopIndex < ammo2; loopIndex++)
                drawSprite(gapsTableLength + 2 + loopIndex * 9, 2, 131080, graphics, directGraphics);
            for (loopIndex = ammo2; loopIndex < initialDirection; loopIndex++)
                drawSprite(gapsTableLength + 2 + loopIndex * 9, 2, 131079, graphics, directGraphics);
        }
        // These marks sit 4 px apart from x 39.
        for (loopIndex = 0; loopIndex < ammo; loopIndex++)
            drawSprite(gapsTableLength - 2 + (loopIndex << 2), 10, 131078,
                    graphics,
                    directGraphics);
        // two-digit counter
        slot = coins / 10;
        // Only 0 to 99 fits: coins 37 draws 3 then 7, while 100 or more gives a tens value of 10
        // or more.
        drawSprite(116, 13, 393216 + slot, graphics, directGraphics);
        slot2 = coins - slot * 10;
        drawSprite(116 + 6, 13, 393216 + slot2, graphics, directGraphics);
        // Negative lives are shown as digit 0.
        if (lives >= 0)
            drawSprite(6, 13, 393216 + lives, graphics, directGraphics);
        else
            drawSprite(6, 13, 393216, graphics, directGraphics);
    }

    /**
     * Nested fills give a 1 px black edge, a 2 px 0xd49c3d band, a 1 px black line, and a 0xfce28d
     * interior 8 px smaller in each direction. A 40x20 box leaves a 32x12 interior. Below 8 the
     * interior size is zero or negative, and fillRect then draws nothing.
     */
    public void drawFrame(int x1, int y1, int width, int height, int col)
    {
        // border
        graphics.setColor(0x000000);
        graphics.fillRect(x1, y1, width, height);
        graphics.setColor(0xd49c3d);
        graphics.fillRect(x1 + 1, y1 + 1, width - 2, height - 2);

        graphics.setColor(0x000000);
        graphics.fillRect(x1 + 3, y1 + 3, width - 6, height - 6);
        graphics.setColor(0xfce28d);
        graphics.fillRect(x1 + 4, y1 + 4, width - 8, height - 8);
    }

    public void updateSprites()
    {
        // friction is the overlay count read by drawOverlays, and both lists are rebuilt from 0 on
        // every call. drawOverlays must therefore run after this method in the same frame.
        friction = 0;
        activeCount = 0;

        // loopIndex is a byte, so bossHealth must stay at or below 127. The stored indices in
        // activeIds and overlayList are bytes too.
        for (loopIndex = 0; loopIndex < bossHealth; loopIndex++)
        {
            centerX = baseX2[loopIndex];
            centerY = baseY4[loopIndex];
            centerX += glyphWidths[loopIndex];
            centerY += offsetY[loopIndex];

            // The effective window is y strictly between cameraY - 44 and cameraY + 128, and x
            // strictly within 160 of cameraX2. The 256 test always holds when the 160 one does.
            if (centerY < (cameraY + 128) && centerY > cameraY - 44)
                if (centerX < (cameraX2 + 256) && centerX > cameraX2 - 256)
                    if (centerX > (cameraX2 - 160) && centerX < cameraX2 + 160)
                {
                    // each entity has 8 bytes of data
                    cameraX3 = loopIndex * 8;

                    // Flag 2 entities are only queued here and drawn by drawOverlays. They get no
                    // frame update and are not added to activeIds.
                    if ((entityData2[cameraX3 + 3] & 2) == 0)
                    {
                        // An entity with flag 1 set is processed only if byte 4 is 3, flag 8 is
                        // set, or its state is 262153. The draw test below still skips it while
                        // flag 1 stays set.
                        if ((entityData2[cameraX3 + 3] & 1) == 0
                                || entityData2[cameraX3 + 4] == 3
                                || (entityData2[cameraX3 + 3] & 8) != 0
                                || entityState[loopIndex] == 262153)
                        {
                            // The else below pairs with the inner if, so only entities in state
                            // 131092 reach the floorState frame logic. Entities in other states
                            // keep their frame here.
                            if (entityState[loopIndex] == 131092)
                                if ((statusFlags & 0x200) != 0
                                        && (entityData2[cameraX3 + 3] & 0x40) != 0)
                                    entityData2[cameraX3 + 0] = 2;
                                else
                                {
                                    if (floorState == 0)
                                    {
                                        // Frame 2 under floorState 0 is consumed once: 0x40 is
                                        // cleared, the frame moves to 3, and mode becomes 9.
                                        // Player y snaps to the entity base y, without offsetY, if
                                        // the drawn y lies between cameraY and cameraY + 128.
                                        if (entityData2[cameraX3 + 0] == 2)
                                        {
                                            entityData2[cameraX3 + 3] &= ~0x40;
                                            entityData2[cameraX3 + 0] = 3;
                                            mode = 9;
                                            if (centerY < (cameraY + 128) && centerY > cameraY)
                                                playerPos[1] = baseY4[loopIndex];
                                        }
                                        else if (entityData2[cameraX3 + 0] < 1)
                                            entityData2[cameraX3 + 0]++;
                                        else
                                            entityData2[cameraX3 + 0] = 0;
                                    }
                                    else
                                    {
                                        // With flag 0x10 the frame counts up every call, with no
                                        // cap here.
                                        if ((entityData2[cameraX3 + 3] & 0x10) != 0)
                                            entityData2[cameraX3 + 0]++;
                                        else if (entityData2[cameraX3 + 0] < 1)
                                            entityData2[cameraX3 + 0]++;
                                        else
                                            entityData2[cameraX3 + 0] = 0;
                                    }
                                }

                            if (entityState[loopIndex] == 131096
                                    && (statusFlags & 0x400) != 0)
                            {
                                if (offsetY[loopIndex] >= -55)
                                    entityData2[cameraX3 + 0] = 1;

                                // This tests and marks entity playerIndex, not the loop entity.
                                // Clearing 0x400 stops the check after one hit.
                                if (offsetY[playerIndex] < -70)
                                {
                                    entityData2[playerIndex * 8 + 3] |= 0x10;
                                    statusFlags &= ~0x400;
                                }
                            }

                            if (entityState[loopIndex] == 262153)
                            {
                                if ((entityData2[cameraX3 + 3] & 1) != 0)
                                {
                                    // Byte 7 counts from 0 to 10, one step per call, while the
                                    // entity is hidden. The next call clears flag 1 and the entity
                                    // shows again at frame 0 in that same call.
                                    if (entityData2[cameraX3 + 7] < 10)
                                        entityData2[cameraX3 + 7]++;
                                    else
                                    {
                                        entityData2[cameraX3 + 3] &= ~1;
                                        entityData2[cameraX3 + 0] = 0;
                                        entityData2[cameraX3 + 7] = 0;
                                    }
                                }
                                else if (entityData2[cameraX3 + 5] == 0)
                                {
                                    // With byte 5 at 0 the frame climbs to 2 and holds. Otherwise
                                    // it climbs to 4, then sets flag 1 and clears byte 5, which
                                    // starts the timed hide above.
                                    if (entityData2[cameraX3 + 0] < 2)
                                        entityData2[cameraX3 + 0]++;
                                }
                                else
                                {
                                    if (entityData2[cameraX3 + 0] < 4)
                                        entityData2[cameraX3 + 0]++;
                                    else
                                    {
                                        entityData2[cameraX3 + 3] |= 1;
                                        entityData2[cameraX3 + 5] = 0;
                                    }
                                }
                            }

                            // This runs after the state updates, so a hide or show made in this
                            // call takes effect in the same frame.
                            if ((entityData2[cameraX3 + 3] & 1) == 0)
                                drawSprite(
                                        centerX - cameraX2,
                                        centerY - cameraY,
                                        entityState[loopIndex] + entityData2[cameraX3 + 0],
                                        graphics,
                                        directGraphics);

                            // On odd ticks a second 262162 sprite is drawn over the first, without
                            // the frame offset.
                            if (entityState[loopIndex] == 262162
                                    && (tick & 1) != 0)
                                drawSprite(centerX - cameraX2,
                                                centerY - cameraY,
                                                262162,
                                                graphics,
                                                directGraphics);

                            // Every entity that passes the checks goes into activeIds, including
                            // hidden 262153 ones, so activeIds must hold up to bossHealth entries.
                            activeIds[activeCount] = loopIndex;
                            activeCount++;
                        }
                    }
                    else
                    {
                        // drawn later by drawOverlays
                        overlayList[friction] = loopIndex;
                        friction++;
                    }
                }
        }

        // each bullet slot holds 6 values
        for (loopIndex = 0; loopIndex < 4; loopIndex++)
        {
            // Each slot holds x at index 0, y at 2, an x offset at 4 and a state at 5. State 2
            // draws 131102 once, then the slot is reset.
            if (bulletData[loopIndex * 6 + 5] != 2)
            {
                drawSprite(
                        bulletData[loopIndex * 6 + 0]
                                - cameraX2
                                + bulletData[loopIndex * 6 + 4],
                        bulletData[loopIndex * 6 + 2] - cameraY,
                        131099,
                        graphics,
                        directGraphics);
            }
            else
            {
                drawSprite(
                        bulletData[loopIndex * 6 + 0]
                                - cameraX2
                                + bulletData[loopIndex * 6 + 4],
                        bulletData[loopIndex * 6 + 2] - cameraY,
                        131102,
                        graphics,
                        directGraphics);

                // Setting x and y to -1 marks the slot free for updatePlayer's next shot.
                bulletData[loopIndex * 6 + 0] = -1;
                bulletData[loopIndex * 6 + 2] = -1;
                bulletData[loopIndex * 6 + 4] = -1;
                bulletData[loopIndex * 6 + 5] = -1;
            }
        }
    }

    public void drawOverlays()
    {
        for (loopIndex = 0; loopIndex < friction; loopIndex++)
        {
            {
                // Flag 2 is tested again, so an entity whose flag was cleared between the two
                // calls is skipped.
                if ((entityData2[overlayList[loopIndex] * 8 + 3] & 0x2) != 0)
                {
                    centerX = baseX2[overlayList[loopIndex]];
                    centerY = baseY4[overlayList[loopIndex]];
                    centerX += glyphWidths[overlayList[loopIndex]];
                    centerY += offsetY[overlayList[loopIndex]];

                    drawSprite(
                            centerX - cameraX2,
                            centerY - cameraY,
                            entityState[overlayList[loopIndex]]
                                    + entityData2[overlayList[loopIndex] * 8 + 0],
                            graphics,
                            directGraphics);
                }
            }
        }
    }

    /**
     * statusFlags 0x40 blocks all horizontal and key handling, and 0x200 blocks horizontal moves.
     */
    public void updatePlayer()
    {
        // maxSpeed becomes 1 only if a horizontal branch ran in this call. The idle test at the
        // end depends on it.
        maxSpeed = 0;
        if ((statusFlags & 0x400) == 0 && (statusFlags & 0x200) == 0)
        {
            if ((currentKeys & 4) == 0 && (statusFlags & 1) != 0)
            {
                if (accelerationStep == 1)
                {
                    if (floorState == 2)
                        accelerationStep = 2;
                    else
                        accelerationStep = 1;
                }
                if (accelerationStep == 3 && floorState == 2)
                {
                    accelerationStep = 4;
                }
                frames++;
            }

            if ((statusFlags & 0x40) == 0)
            {
                // Holding key bit 4 with a direction stores that direction in landedFlag (3 for
                // bit 2, 1 for bit 1). The direction keeps applying after release until frames
                // reaches 4. frames only counts while bit 4 is up and bit 1 is set.
                if ((currentKeys & 4) != 0
                        && (currentKeys & 2) != 0)
                {
                    statusFlags &= ~8;
                    landedFlag = 3;
                    frames = 0;
                }
                else if ((currentKeys & 4) != 0
                        && (currentKeys & 1) != 0)
                {
                    statusFlags |= 8;
                    landedFlag = 1;
                    frames = 0;
                }
            }

            // Only the exact value 4 clears landedFlag, and frames is a byte that keeps counting.
            if (frames == 4)
                landedFlag = 0;
        }
        // left/right logic
        if ((statusFlags & 0x40) == 0 && (statusFlags & 0x200) == 0)
        {
            // Key bit 1 wins: the left branch runs when bit 1 is held or landedFlag is 1, even
            // with bit 2 also held. The right branch needs bit 1 clear, landedFlag not 1, and
            // either bit 2 held or landedFlag 3.
            if ((currentKeys & 1) == 0 && landedFlag != 1)
            {
                if ((currentKeys & 2) != 0 || landedFlag == 3)
                {
                    maxSpeed = 1;
                    statusFlags &= ~8;
                    if (landedFlag == 1)
                        landedFlag = 0;

                    // x only steps while x + 3 is below elapsedTicks2 - 3; otherwise x is clamped
                    // there. With elapsedTicks2 500, x 493 steps to 496 and the next call clamps
                    // it to 497.
                    if (playerPos[0] + 3 < elapsedTicks2 - 3)
                    {
                        // The y shift runs before the mode and blocking checks, so it applies even
                        // when the x step is blocked. The left side uses opposite signs, e.g.
                        // actionStates[0] == 2 gives -3 going right and +3 going left.
                        if (actionStates[2] == 3 || actionStates[0] == 3)
                            playerPos[1] += 3;
                        if (actionStates[0] == 6 || actionStates[0] == 7)
                            playerPos[1]++;
                        if (actionStates[0] == 4 || actionStates[0] == 5)
                            playerPos[1]--;
                        if (actionStates[0] == 2)
                            playerPos[1] -= 3;
                    }

                    if (playerPos[0] + 3 < elapsedTicks2 - 3)
                    {
                        if (mode == 1 || mode == 0
                                || mode == 12 || mode == 13)
                        {
                            mode = 1;
                            // animFrame cycles 0 to nFrames inclusive, e.g. with nFrames 3: 0, 1,
                            // 2, 3, 0.
                            if (animFrame < nFrames)
                                animFrame++;
                            else
                                animFrame = 0;
                            if ((statusFlags & 0x10) != 0)
                            {
                                statusFlags &= ~0x10;
                                airFrames = -1;
                                animFrame = 0;
                            }
                            landedFlag = 0;
                            // By precedence this is (none of the three blocking values present) or
                            // actionStates[0] == 8, so value 8 there overrides the checks.
                            if (actionStates[2] != 8 && actionStates[3] != 9
                                    && actionStates[4] != 9 || actionStates[0] == 8)
                            {
                               playerPos[0] += 3;
                            }
                        }

                        if (mode == 2 || mode == 3 || mode == 9)
                        {
                            if ((statusFlags & 0x10) != 0 && animFrame == 1)
                            {
                                statusFlags &= ~0x10;
                                airFrames = -1;
                            }
                            // At animFrame 1 with bit 1 clear, groundState 2 returns to ground
                            // mode at frame 0. Otherwise the mode becomes 3 and x steps if nothing
                            // blocks it.
                            if (animFrame == 1
                                    && (statusFlags & 1) == 0)
                            {
                                if (groundState == 2)
                                {
                                    mode = 1;
                                    animFrame = 0;
                                }
                                else if ((actionStates[3] != 9
                                        && actionStates[2] != 8
                                        && actionStates[4] != 9)
                                        || actionStates[0] == 8)
                                {
                                    statusFlags &= ~8;
                                    statusFlags &= ~0x10;
                                    mode = 3;
                                    playerPos[0] += 3;
                                }
                            }
                            else
                            {
                                statusFlags &= ~8;
                                statusFlags &= ~0x10;
                                mode = 3;
                                if ((actionStates[3] != 9
                                        && actionStates[2] != 8
                                        && actionStates[4] != 9)
                                        || actionStates[0] == 8)
                                    playerPos[0] += 3;
                            }
                        }
                    }
                    else
                    {
                        // At the right limit x is pinned, and animFrame resets to 0 unless bit 1
                        // is set.
                        playerPos[0] = elapsedTicks2 - 3;

                        if ((statusFlags & 1) == 0)
                            animFrame = 0;
                    }
                }
            }

            // player moving left
            else
            {
                maxSpeed = 1;
                statusFlags |= 8;
                if (landedFlag == 3)
                    landedFlag = 0;

                // The step happens whenever x is above 3, so x can reach 1 to 3 for one call. The
                // next call pins it to 3, e.g. x 5 goes to 2, then to 3.
                if (playerPos[0] - 3 > 0)
                {
                    if (actionStates[0] == 3)
                        playerPos[1] -= 3;
                    if (actionStates[0] == 6 || actionStates[0] == 7)
                        playerPos[1]--;
                    if (actionStates[0] == 4 || actionStates[0] == 5)
                        playerPos[1]++;
                    if (actionStates[0] == 2)
                        playerPos[1] += 3;
                }
                else
                    playerPos[0] = 3;

                if (playerPos[0] - 3 > 0)
                {
                    if (mode == 0 || mode == 1 ||
                            mode == 12 || mode == 13)
                    {
                        if ((statusFlags & 0x10) != 0)
                        {
                            statusFlags &= ~0x10;
                            airFrames = -1;
                            animFrame = 0;
                        }
                        mode = 0;
                        landedFlag = 0;

                        if (animFrame < nFrames)
                            animFrame++;
                        else
                            animFrame = 0;
                        if (actionStates[1] != 8 && actionStates[3] != 10
                                && actionStates[4] != 10 || actionStates[0] == 8)
                            playerPos[0] -= 3;
                    }
                    if (mode == 2 || mode == 3 || mode == 9)
                    {
                        if ((statusFlags & 0x10) != 0
                                && animFrame == 1)
                        {
                            statusFlags &= ~0x10;
                            airFrames = -1;
                        }
                        if (animFrame == 1
                                && (statusFlags & 1) == 0)
                        {
                            if (groundState == 2)
                            {
                                mode = 0;
                                animFrame = 0;
                            }
                            else
                            {
                                if ((actionStates[3] != 10
                                        && actionStates[1] != 8
                                        && actionStates[4] != 10))
                                {
                                    mode = 2;
                                    statusFlags |= 8;
                                    playerPos[0] -= 3;
                                }
                            }
                        }
                        else
                        {
                            mode = 2;
                            statusFlags |= 8;
                            if ((actionStates[3] != 10
                                    && actionStates[1] != 8
                                    && actionStates[4] != 10))
                                playerPos[0] -= 3;
                        }
                    }
                }
                else
                {
                    playerPos[0] = 3;
                    if ((mode == 2 || mode == 3 || mode == 9)
                            && animFrame == 1
                            && (statusFlags & 1) == 0
                            && groundState == 2)
                    {
                        mode = 0;
                        animFrame = 0;
                    }
                }
            }
        }
        // end of left/right logic

        if ((statusFlags & 0x40) == 0)
        {
            if ((currentKeys & 4) != 0)
            {
                if ((statusFlags & 0x200) == 0)
                {
                    // Takeoff needs bit 1 clear and at least one of actionStates 0 to 3 nonzero. A
                    // pending bonusFlag 2 is consumed first.
                    if ((statusFlags & 1) == 0
                            && (actionStates[0] != 0 || actionStates[1] != 0
                            || actionStates[2] != 0 || actionStates[3] != 0))
                    {
                        if (bonusFlag == 2)
                        {
                            statusFlags &= ~0x400;
                            bonusFlag = 0;
                            entityData2[playerIndex * 8 + 3] |= 0x10;
                            entityData2[playerIndex * 8 + 0] = 5;
                        }
                        if (groundState == 2
                                && (mode == 1 || mode == 0
                                || mode == 12 || mode == 13))
                        {
                            // actionStates[0] is zeroed, so the y shift in the horizontal branches
                            // is off until it is set again.
                            statusFlags |= 1;
                            shineFrame = 0;
                            accelerationStep = 1;
                            actionStates[0] = 0;
                            fallTime = jumpHeight;
                            setWalkFrame();
                        }

                        if (mode == 2 || mode == 3
                                || mode == 9)
                        {
                            if ((statusFlags & 0x10) != 0
                                    && animFrame == 1)
                            {
                                statusFlags &= ~0x10;
                                airFrames = -1;
                            }
                            if (animFrame == 1)
                            {
                                accelerationStep = 0;
                                setIdleFrame();
                            }
                        }
                    }
                    else if ((statusFlags & 0x1000) == 0)
                    {
                        // accelerationStep only advances while floorState is 2. A press sets 1, a
                        // release makes 2, a press makes 3 and sets 0x1000, a release makes 4, and
                        // the next press resets it to 1 with justJumped 2 and actionTimer 4.
                        if ((statusFlags & 1) != 0 && accelerationStep == 2)
                        {
                            statusFlags |= 0x1000;
                            accelerationStep = 3;
                        }
                    }
                    else if (floorState == 2 && accelerationStep == 4)
                    {
                        statusFlags &= ~0x1000;
                        accelerationStep = 1;
                        justJumped = 2;
                        actionTimer = 4;
                    }
                }

                // Leaving 0x200 sets bit 1 and moves y by -17 at once, e.g. y 100 becomes 83.
                if ((statusFlags & 0x200) != 0)
                {
                    statusFlags |= 1;
                    statusFlags &= ~0x200;
                    shineFrame = 0;
                    accelerationStep = 1;
                    actionStates[0] = 0;
                    fallTime = -17;
                    playerPos[1] += fallTime;
                }
                else if ((statusFlags & 0x400) != 0
                        && bonusFlag == 2)
                {
                    // Ending 0x400 marks entity playerIndex with 0x10 at frame 5, the same as the
                    // other two places.
                    statusFlags &= ~0x400;
                    entityData2[playerIndex * 8 + 3] |= 0x10;
                    entityData2[playerIndex * 8 + 0] = 5;
                    bonusFlag = 0;
                    setWalkFrame();
                }
            }
            else if ((pressedMask & 0x10) != 0)
            {
                // Key bit 4 is checked first, so pressedMask 0x10 only acts while bit 4 is not
                // held. Both leave the 0x200 state the same way.
                if ((statusFlags & 0x200) != 0)
                {
                    statusFlags |= 1;
                    statusFlags &= ~0x200;
                    shineFrame = 0;
                    accelerationStep = 1;
                    actionStates[0] = 0;
                    fallTime = -17;
                    playerPos[1] += fallTime;
                }
                else if ((statusFlags & 0x400) != 0)
                {
                    if (bonusFlag == 2)
                    {
                        bonusFlag = 0;
                        statusFlags &= ~0x400;
                        entityData2[playerIndex * 8 + 3] |= 0x10;
                        entityData2[playerIndex * 8 + 0] = 5;
                    }
                }
                else if (floorState != 0
                        && (statusFlags & 0x800) == 0)
                {
                    // Mode 10 or 11 is set even when no bullet is spawned.
                    if ((statusFlags & 8) != 0)
                        mode = 10;
                    else
                        mode = 11;

                    // fire into the first free bullet slot
                    for (loopIndex = 0; loopIndex < 4; loopIndex++)
                        if (bulletData[loopIndex * 6 + 0] == -1
                                && bulletData[loopIndex * 6 + 2] == -1)
                        {
                            if (coins > 0)
                            {
                                coins--;
                                // Bit 8 is set by the left branch. With it set the shot starts 12
                                // px left with state 1, otherwise 12 px right with state 0, in
                                // both cases 9 above the player y.
                                if ((statusFlags & 8) != 0)
                                    bulletData[loopIndex * 6 + 0] =
                                            (short) (playerPos[0] - 12);
                                else
                                    bulletData[loopIndex * 6 + 0] =
                                            (short) (playerPos[0] + 12);
                                bulletData[loopIndex * 6 + 2] =
                                        (short) (playerPos[1] - 9);
                                bulletData[loopIndex * 6 + 4] = 0;
                                if ((statusFlags & 8) != 0)
                                    bulletData[loopIndex * 6 + 5] = 1;
                                else
                                    bulletData[loopIndex * 6 + 5] = 0;
                            }
                            break;
                        }
                }
            }
        }

        // This repeats the key release handling above, so bonusFlag still steps from 1 to 2 while
        // 0x400 or 0x200 is set. Running both blocks in one call cannot advance accelerationStep
        // twice, because step 1 becomes 2 and step 3 becomes 4, and neither result matches the
        // same test again.
        if ((currentKeys & 4) == 0 && (statusFlags & 1) != 0)
        {
            if (accelerationStep == 1)
            {
                if (floorState == 2)
                    accelerationStep = 2;
                else
                    accelerationStep = 1;
            }
            if (accelerationStep == 3 && floorState == 2)
            {

                accelerationStep = 4;
            }

            if (bonusFlag == 1)
                bonusFlag = 2;
        }

        // dashCooldown is a copy of actionStates[0] used only by the test below.
        dashCooldown = actionStates[0];

        // && binds tighter than ||, so this is either (no keys, actionStates[3] is 1 or
        // dashCooldown is 1 to 8, flags 1 and 4 clear) or (no horizontal move this call,
        // groundState 2, flags 1 and 4 clear).
        if (currentKeys == 0
                && (actionStates[3] == 1 || dashCooldown == 1
                || dashCooldown == 3 || dashCooldown == 2
                || dashCooldown == 6 || dashCooldown == 7 || dashCooldown == 4
                || dashCooldown == 5 || dashCooldown == 8)
                && (statusFlags & 1) == 0 && (statusFlags & 4) == 0
                || maxSpeed == 0
                && groundState == 2 && (statusFlags & 1) == 0
                && (statusFlags & 4) == 0)
        {
            // With floorState 0 the idle mode is always 12. Otherwise mode 0 maps to 12 and mode 1
            // to 13.
            if (mode == 1 || mode == 0)
            {
                animFrame = 0;
                if (floorState == 0)
                {
                    mode = 12;
                }
                else if (mode == 0)
                {
                    mode = 12;
                }
                else
                    mode = 13;
            }

            if (mode == 2 || mode == 3)
            {

                if ((statusFlags & 0x10) != 0 && animFrame == 1)
                {
                    statusFlags &= ~0x10;
                    airFrames = -1;
                }
                // Mode becomes 12 if bit 8 is set and 13 otherwise, with the same justJumped and
                // actionTimer values as the fifth press above.
                if (animFrame == 1)
                {
                    justJumped = 2;
                    actionTimer = 4;
                    accelerationStep = 0;
                    // ~0x1010 clears 0x10 and 0x1000 together.
                    statusFlags &= ~0x1010;
                    if ((statusFlags & 8) != 0)
                        mode = 12;
                    else
                        mode = 13;
                }
            }
        }
    }

}
