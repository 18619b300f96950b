package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

// ================================================================
// GameCanvas - Canvas de jogo principal
// Combina: sistema de input, coordenadas de tela, cache de imagens
// ================================================================
public class GameCanvas extends FullCanvas implements Runnable {

    // --- Loop e timing ---
    public long startTime;
    public long delay;
    public StringBuffer footerText = null;
    public int tick = 0;

    // --- Renderizacao ---
    public DirectGraphics directGraphics;
    public byte mode;
    public byte[] data;
    public byte code;
    public byte[] buffer;
    public short[] frameOffsets;

    // --- Input / teclas ---
    public int lastKey2 = -1;
    public int cursorX;
    public int cursorY;
    public int keyState;
    public int pressedMask;
    public int[] pressedQueue;
    public int[] levelStats;
    public int currentKeys;
    public int mapOffsetY;
    public int keyState2;
    public int lastKey;

    // --- Repeticao de teclas e mapeamento ---
    public int fontSize;
    public int charCursor;
    public int[] activeMenuItems;

    // --- Arrays do jogo ---
    public int[] columnIndex;
    public int[] enemyX;
    public int[] enemyY;
    public int[] cacheA;
    public int[] cacheB;
    public int[] bulletX;
    public int[] bulletY;
    public int[] bulletSpeeds;
    public Image[] spriteImages;

    // --- Camera / scroll do mapa ---
    public int cameraX2;
    public int cameraY;
    public int playerX;
    public int playerY;
    public int bufferWidth;
    public int bufferHeight;
    public int mapBlocksX;
    public int mapBlocksY;
    public int elapsedTicks2;
    public int mapPixelHeight;
    public int blockCount;
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;
    public byte[] mapRows;
    public byte[] blockIndex;
    public byte[] mapHeights;
    public int slideOffset;
    public int shakeAmount;
    public int bufferStride;
    public int fadeTarget;
    public byte[] dialogueBytes;
    public short[] dialogueOffsets;
    public short[] colorTable;
    public short[] animSequence;
    public int cachedTileId;
    public int lineSpacing = 80;

    public byte direction;
    public byte languageIndex = 0;
    public byte controlScheme = 0;

    // --- Retorna codigo de acao a partir do keyCode ---
    public int keyToAction(int keyCode) {
        if (keyCode == KEY_NUM0)    return 0;
        if (keyCode == KEY_NUM1)    return 1;
        if (keyCode == KEY_NUM2)    return 2;
        if (keyCode == KEY_NUM3)    return 3;
        if (keyCode == KEY_NUM4)    return 4;
        if (keyCode == KEY_NUM5)    return 5;
        if (keyCode == KEY_NUM6)    return 6;
        if (keyCode == KEY_NUM7)    return 7;
        if (keyCode == KEY_NUM8)    return 8;
        if (keyCode == KEY_NUM9)    return 9;
        if (keyCode == KEY_STAR)    return 10;
        if (keyCode == KEY_POUND)   return 11;

        if (keyCode == 32768)       return 32;
        if (keyCode == 32769)       return 33;

        if (keyCode == -3)          return 20;
        if (keyCode == -4)          return 21;
        if (keyCode == -1)          return 18;
        if (keyCode == -2)          return 19;
        if (keyCode == -6)          return 15;
        if (keyCode == -7)          return 16;
        if (keyCode == -5)          return 17;
        if (keyCode == -10)         return 12;

        // Game actions are only checked when no raw key code above matched. Anything still
        // unmatched maps to 34.
        int ga = getGameAction(keyCode);
        if (ga == 1)    return 23;
        if (ga == 6)    return 24;
        if (ga == 2)    return 25;
        if (ga == 5)    return 26;
        if (ga == 8)    return 27;
        if (ga == 9)    return 28;
        if (ga == 10)   return 29;
        if (ga == 11)   return 30;
        if (ga == 12)   return 31;

        return 34;
    }

    // --- Callbacks de teclado (MIDP) ---
    public void keyReleased(int keyCode) {
        int action = keyToAction(keyCode);
        // action ranges from 0 to 34, so activeMenuItems needs at least 35 entries, each a bit
        // mask.
        queueRelease(activeMenuItems[action]);
    }

    public void keyPressed(int keyCode) {
        fontSize = tick;
        // charCursor counts consecutive presses of the same key, starting at 1. fontSize records
        // the tick of the latest press.
        if (lastKey == keyCode) {
            charCursor++;
        } else {
            charCursor = 1;
        }
        lastKey = keyCode;

        int action = keyToAction(keyCode);
        queuePress(activeMenuItems[action]);
    }

    // --- Queue press/release de teclas ---
    public void queuePress(int bits) {
        keyState |= bits;
        int[] queue = pressedQueue;
        // pressedQueue and levelStats are 16-slot rings of press and release bits. They share the
        // write index cursorY, which the mask keeps in 0..15, so both arrays need at least 16
        // entries.
        int idx = cursorY++;
        queue[idx] |= bits;
        cursorY &= 0xF;
    }

    public void queueRelease(int bits) {
        // -1 - bits equals ~bits, so the released bits are cleared from the live state.
        keyState &= (-1 - bits);
        int[] arr = levelStats;
        int idx = cursorY++;
        arr[idx] |= bits;
        cursorY &= 0xF;
    }

    // --- Calcula as teclas recem-pressionadas a partir do estado atual ---
    public void updateKeyEdges() {
        currentKeys = keyState;
        keyState2 = (currentKeys ^ mapOffsetY) & currentKeys;
        mapOffsetY = currentKeys;
    }

    // --- Aplica proximo evento no frame de jogo ---
    public void advanceKeyQueue() {
        int mask = pressedMask;
        int idx = this.cursorX;
        // A slot's release bits are applied before its press bits, so a press wins over a release
        // in the same slot. cursorX stops once it meets the write index, and an empty queue leaves
        // the mask unchanged.
        mask &= (~levelStats[idx]);
        pressedMask = mask;
        pressedMask |= pressedQueue[cursorX];
        levelStats[cursorX] = 0;
        pressedQueue[cursorX] = 0;
        if (this.cursorX != cursorY) {
            this.cursorX = ((this.cursorX + 1) & 0xF);
        }
        currentKeys = pressedMask;
        // keyState2 holds the keys that are down now but were up last frame. mapOffsetY keeps last
        // frame's keys for the next comparison.
        keyState2 = (currentKeys ^ mapOffsetY) & currentKeys;
        mapOffsetY = currentKeys;
    }

    // --- Reseta todos os arrays de input para 0 ---
    public void resetKeys() {
        tick = 0;
        while (tick < 16) {
            pressedQueue[tick] = levelStats[tick] = 0;
            tick++;
        }
        charCursor = fontSize = lastKey = 0;
        mapOffsetY = keyState2 = currentKeys = pressedMask = keyState = cursorY = 0;
        // The read index starts one behind write index 0. The first advance reads the empty slot
        // 15 and then moves to 0.
        cursorX = 15;
    }

    // --- Limpa caches do jogo ---
    public void clearCaches() {
        controlScheme = 0;
        spriteImages = null;
        enemyX = null;
        enemyY = null;
        cacheA = null;
        cacheB = null;
        bulletX = null;
        bulletY = null;
        bulletSpeeds = null;
        spriteImages = null;
        System.gc();
    }

    // --- Carrega dados do mapa por estagio ---
    public int loadStage(StringBuffer tableName, StringBuffer mapName, int recordA, StringBuffer fileName, int recordB) {
        // This is a staged loader. Each call does one step and returns the next state: 80, 20, 40,
        // 60, then 65. Any other state restarts at 80, so a call made after 65 begins a new load.
        if (lineSpacing == 80) {
            dialogueBytes = new byte[128 * 35];
            animSequence = new short[64];
            cachedTileId = -1;
            colorTable = new short[256];
            InputStream is = openResource(tableName.toString());
            int i = 0;
            while (i < 256) {
                colorTable[i] = readShort(is);
                i++;
            }
            // The count byte is unsigned and stores the tile count minus one: 0 loads one tile and
            // 255 loads 256. Each tile is 32 bytes of 4-bit pixels.
            int count = readByte(is);
            if (count < 0) {
                count += 256;
            }
            count++;
            int totalBytes = count * 32;
            for (int j = 0; j < totalBytes; j++) {
                dialogueBytes[j] = readByte(is);
            }
            closeStream(is);
            lineSpacing = 20;
            return 20;
        }

        if (lineSpacing == 20) {
            InputStream is = openResource(fileName.toString());
            skipBytes(is, recordB);
            byte rowCount = readByte(is);
            // Each entry is a 4x4 block of tile ids, which takes 16 bytes.
            mapRows = new byte[rowCount * 4 * 4];
            for (int i = 0; i < rowCount; i++) {
                readBytes(is, mapRows, i * 4 * 4, 16);
            }
            int heightSize = toUnsigned(readByte(is));
            mapHeights = new byte[heightSize];
            readBytes(is, mapHeights, 0, heightSize);
            closeStream(is);
            lineSpacing = 40;
            return 40;
        }

        if (lineSpacing == 40) {
            InputStream is = openResource(mapName.toString());
            skipBytes(is, recordA);
            mapBlocksX = readByte(is);
            mapBlocksY = readByte(is);
            blockCount = mapBlocksX * mapBlocksY;
            blockIndex = new byte[blockCount];
            readBytes(is, blockIndex, 0, blockCount);
            closeStream(is);
            // Map size in pixels is blocks * 4 tiles * 8 px, so a map 10 blocks wide is 320
            // pixels.
            elapsedTicks2 = mapBlocksX * 4 * 8;
            mapPixelHeight = mapBlocksY * 4 * 8;
            cameraX2 = 0;
            cameraY = 0;
            lineSpacing = 60;
            return 60;
        }

        if (lineSpacing == 60) {
            // The buffer holds 17x17 tiles (136x136 pixels, 18496 shorts). That is one tile more
            // than the 128-pixel view, so partly visible tiles at both edges fit while the buffer
            // wraps.
            playerX = 17;
            bufferWidth = playerX * 8;
            slideOffset = 0;
            playerY = 17;
            bufferHeight = playerY * 8;
            shakeAmount = 0;
            dialogueOffsets = new short[playerX * 8 * playerY * 8];
            bufferStride = playerX << 6;
            fadeTarget = playerX << 3;
            lineSpacing = 65;
            return 65;
        }

        lineSpacing = 80;
        return 80;
    }

    // --- Libera tiles e mapa ---
    public void releaseTileData() {
        mapRows = null;
        blockIndex = null;
        dialogueBytes = null;
        mapHeights = null;
        dialogueOffsets = null;
        System.gc();
    }

    // --- Define posicao da camera ---
    public void setScroll(int x, int y) {
        // Centers the 128-pixel view on the target. A negative result gets 64 added back, so a
        // target of 10 gives camera 10, not 0.
        x -= 64;
        y -= 64;
        if (x < 0) {
            x += 64;
        }
        if (y < 0) {
            y += 64;
        }
        if (x > elapsedTicks2 - 128) {
            x = elapsedTicks2 - 128;
        }
        if (y > mapPixelHeight - 128) {
            y = mapPixelHeight - 128;
        }
        cameraX2 = x;
        cameraY = y;
        // A jump can cover any distance, so every buffer row is redrawn instead of single strips.
        drawColumns();
    }

    // --- Scroll centrado em um objeto ---
    public void centerOn(int x, int y) {
        scrollTo(x - 64, y - 64);
    }

    // --- Atualiza camera incrementalmente com clamp ---
    public void scrollTo(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x > elapsedTicks2 - 128) {
            x = elapsedTicks2 - 128;
        }
        if (y > mapPixelHeight - 128) {
            y = mapPixelHeight - 128;
        }
        int prevX = cameraX2;
        int prevY = cameraY;
        // The camera moves at most 8 pixels (one tile) per axis per call, because only one new
        // column and one new row are redrawn. prevX becomes the pixel column just exposed: x + 128
        // when moving right, x when moving left.
        if (prevX <= x) {
            if (prevX + 8 < x) {
                x = prevX + 8;
            }
            prevX = x + 128;
        } else {
            if (prevX - 8 > x) {
                x = prevX - 8;
            }
            prevX = x;
        }
        cameraX2 = x;

        if (prevY <= y) {
            if (prevY + 8 < y) {
                y = prevY + 8;
            }
            prevY = y + 128;
        } else {
            if (prevY - 8 > y) {
                y = prevY - 8;
            }
            prevY = y;
        }
        cameraY = y;

        drawVerticalStrip(prevX, cameraY);
        drawHorizontalStrip(cameraX2, prevY);
        clipLeft = cameraX2 - 24;
        clipTop = cameraY - 24;
        clipRight = cameraX2 + 128 + 24;
        clipBottom = cameraY + 128 + 24;
    }

    // --- Renderiza todas as linhas do buffer ---
    public void drawColumns() {
        for (int i = 0; i < playerY; i++) {
            drawHorizontalStrip(cameraX2, cameraY + (i << 3));
        }
    }

    // --- Renderiza uma coluna vertical do mapa ---
    public void drawVerticalStrip(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (x >= elapsedTicks2) {
            x = elapsedTicks2 - 1;
        }
        // Buffer slots wrap modulo 17 tiles while map coordinates keep growing. drawBuffer undoes
        // the same wrap.
        int destX = (x >> 3) % playerX;
        int destY = (y >> 3) % playerY;
        int tileSubX = (x >> 3) & 3;
        int tileSubY = (y >> 3) & 3;
        // Tiles are grouped in 4x4 blocks. The tile coordinate shifted right by 2 selects the
        // block, and its low two bits select the tile inside it.
        int blockPos = (x >> 3 >> 2) + (y >> 3 >> 2) * mapBlocksX;
        int tileIdx = (blockIndex[blockPos] << 4) + tileSubX + (tileSubY << 2);
        int maxRows = mapPixelHeight - 1;
        // Only rows down to the map's bottom edge are drawn, and never more than the 17 buffer
        // rows.
        maxRows = (maxRows - y) >> 3;
        if (maxRows >= playerY) {
            maxRows = playerY;
        }

        for (int row = 0; row < maxRows; row++) {
            blitTile(destX, destY, mapRows[tileIdx]);
            destY++;
            if (destY == playerY) {
                destY = 0;
            }
            tileSubY++;
            if (tileSubY == 4) {
                blockPos += mapBlocksX;
                tileSubY = 0;
                tileIdx = (blockIndex[blockPos] << 4) + tileSubX + (tileSubY << 2);
            } else {
                // The next tile down in the same block is 4 entries on. After 4 rows the walk
                // moves to the block below.
                tileIdx += 4;
            }
        }
    }

    // --- Renderiza uma linha horizontal do mapa ---
    public void drawHorizontalStrip(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (y >= mapPixelHeight) {
            y = mapPixelHeight - 1;
        }
        int destX = (x >> 3) % playerX;
        int destY = (y >> 3) % playerY;
        int tileSubX = (x >> 3) & 3;
        int tileSubY = ((y >> 3) & 3) << 2;
        int blockPos = (x >> 3 >> 2) + (y >> 3 >> 2) * mapBlocksX;
        int tileIdx = (blockIndex[blockPos] << 4) + tileSubX + tileSubY;
        int maxCols = elapsedTicks2 - 1;
        maxCols = (maxCols - x) >> 3;
        if (maxCols >= playerX) {
            maxCols = playerX;
        }

        byte drawRightSeam;
        // When the strip reaches the map's right edge, one extra pass runs but that pass does not
        // advance. The last tile is drawn twice in place rather than stepping past the edge.
        if (maxCols < playerX) {
            maxCols++;
            drawRightSeam = (byte) (maxCols - 1);
        } else {
            drawRightSeam = (byte) (maxCols + 1);
        }

        for (int col = 0; col < maxCols; col++) {
            blitTile(destX, destY, mapRows[tileIdx]);
            if (col < drawRightSeam) {
                destX++;
                if (destX == playerX) {
                    destX = 0;
                }
                tileSubX++;
                if (tileSubX == 4) {
                    blockPos++;
                    tileSubX = 0;
                    tileIdx = (blockIndex[blockPos] << 4) + tileSubX + tileSubY;
                } else {
                    tileIdx++;
                }
            }
        }
    }

    // --- Copia tile decodificado para o buffer ---
    public void blitTile(int destX, int destY, int tileId) {
        if (tileId < 0) {
            tileId += 256;
        }
        // Decoding is skipped when the same tile is blitted again. A new load sets cachedTileId to
        // -1 so old pixels are never reused.
        if (cachedTileId != tileId) {
            int srcIndex = tileId << 5;
            int paletteOffset = toUnsigned(mapHeights[tileId]);
            // The high nibble of the tile's attribute byte picks a bank of 16 colors. ORing a
            // pixel nibble into it gives a colorTable index from 0 to 255.
            paletteOffset &= 0xF0;

            // cada byte guarda dois pixels de 4 bits; 8 pixels por linha
            for (int i = 0; i < 64; i++) {
                int low = dialogueBytes[srcIndex] & 0xF;
                int high = (dialogueBytes[srcIndex] >> 4) & 0xF;
                animSequence[i] = colorTable[paletteOffset | low];
                animSequence[++i] = colorTable[paletteOffset | high];
                srcIndex++;
                low = dialogueBytes[srcIndex] & 0xF;
                high = (dialogueBytes[srcIndex] >> 4) & 0xF;
                animSequence[++i] = colorTable[paletteOffset | low];
                animSequence[++i] = colorTable[paletteOffset | high];
                srcIndex++;
                low = dialogueBytes[srcIndex] & 0xF;
                high = (dialogueBytes[srcIndex] >> 4) & 0xF;
                animSequence[++i] = colorTable[paletteOffset | low];
                animSequence[++i] = colorTable[paletteOffset | high];
                srcIndex++;
                low = dialogueBytes[srcIndex] & 0xF;
                high = (dialogueBytes[srcIndex] >> 4) & 0xF;
                animSequence[++i] = colorTable[paletteOffset | low];
                animSequence[++i] = colorTable[paletteOffset | high];
                srcIndex++;
            }
            cachedTileId = tileId;
        }

        int srcPos = 0;
        int dstIndex = destX << 3;
        // bufferStride (17 << 6 = 1088) is one tile row of 8 pixel lines, and fadeTarget (136) is
        // one pixel line. Tile (2,3) therefore starts at 16 + 3*1088 = 3280.
        dstIndex += destY * bufferStride;
        System.arraycopy(animSequence, srcPos, dialogueOffsets, dstIndex, 8);
        srcPos += 8;
        dstIndex += fadeTarget;
        System.arraycopy(animSequence, srcPos, dialogueOffsets, dstIndex, 8);
        srcPos += 8;
        dstIndex += fadeTarget;
        System.arraycopy(animSequence, srcPos, dialogueOffsets, dstIndex, 8);
        srcPos += 8;
        dstIndex += fadeTarget;
        System.arraycopy(animSequence, srcPos, dialogueOffsets, dstIndex, 8);
        srcPos += 8;
        dstIndex += fadeTarget;
        System.arraycopy(animSequence, srcPos, dialogueOffsets, dstIndex, 8);
        srcPos += 8;
        dstIndex += fadeTarget;
        System.arraycopy(animSequence, srcPos, dialogueOffsets, dstIndex, 8);
        srcPos += 8;
        dstIndex += fadeTarget;
        System.arraycopy(animSequence, srcPos, dialogueOffsets, dstIndex, 8);
        srcPos += 8;
        dstIndex += fadeTarget;
        System.arraycopy(animSequence, srcPos, dialogueOffsets, dstIndex, 8);
    }

    // --- Renderiza buffer na tela com wrap ---
    public void drawBuffer() {
        // The view is a 128x128 window into the wrapping buffer. It is drawn as up to four
        // rectangles split at the wrap seams, with 444 as the 4-4-4 RGB short pixel format.
        int startX = cameraX2 % bufferWidth;
        int startY = cameraY % bufferHeight;
        int srcOffset = bufferWidth * startY;
        int drawW = 128;
        int drawH = 128;
        int remainW = bufferWidth - startX;
        int remainH = bufferHeight - (startY + 1);
        if (remainW > drawW) {
            remainW = drawW;
        }
        if (remainH > drawH) {
            remainH = drawH;
        }

        directGraphics.drawPixels(dialogueOffsets, false, srcOffset + startX, bufferWidth, 0, 0, remainW, remainH, 0, 444);

        if (remainW < drawW) {
            drawW -= remainW;
            directGraphics.drawPixels(dialogueOffsets, false, srcOffset, bufferWidth, remainW, 0, drawW, remainH, 0, 444);
        }

        if (remainH < drawH) {
            drawH -= remainH;
            directGraphics.drawPixels(dialogueOffsets, false, startX, bufferWidth, 0, remainH, remainW, drawH, 0, 444);
            if (remainW < 128) {
                directGraphics.drawPixels(dialogueOffsets, false, 0, bufferWidth, remainW, remainH, drawW, drawH, 0, 444);
            }
        }
    }

}
