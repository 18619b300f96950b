package game;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
  extends FullCanvas
  implements Runnable
{
  public long startTime; 
  public Graphics graphics; 
  public DirectGraphics directGraphics; 
  public int difficulty = 1; 
  public byte mode; 
  public byte headerByte; 
  public byte[] buffer; 
  public short[] frameOffsets; 
  public int count = 0; 
  
  public static Font debugFont; 
  public static int fontHeight; 
  public int currentKeys; 
  public int keyState2; 
  public int lastKey; 
  public int charCursor; 
  public int[] activeMenuItems; 
  public int[] columnIndex; 
  public int[] defaultRows; 
  public Random random; 
  public Random randomAux; 
  public int[] enemyY; 
  public byte[] blockIndex; 
  public byte cursorMode; 
  public byte collectedKind; 
  public byte lives; 
  public byte ammo; 
  public byte coins2; 
  public int powerFlags; 
  public byte ammo2; 
  public byte collectedMask; 
  public int coins; 
  public byte extraFlag; 
  public short[] glyphWidths; 
  public byte initialDirection; 
  public int cameraX3; 
  public byte bgmEnabled = 1;
  
  
  public int[][] animFrames; 
  public int animFrame2 = 0; 
  public byte keyRepeatDelay = 0;
  
  
  public int menuWidth;
  public int menuHeight;
  public char[] charBuffer; 
  public int selectedSlot; 
  public byte soundFlag = 1;
  
  
  public byte currentScreen = 1; 
  public byte active = 0; 
  public byte equippedItem = 0; 
  public byte currentPage = 0; 
  public int frameTick = 0; 
  public int cursorPos; 
  public StringBuffer editBuffer; 
  public int editStart; 
  public int lastDigit; 
  public int[] loadedStageIds;
  
  
  public int menuSelection = 1; 
  public int baseY = 0; 
  public int bossPhase = 0; 
  public int[] itemOffsets; 
  public int[] hitBoxes; 
  public Image[] backgroundImages; 
  public int[] countdowns; 
  public int[] musicCues; 
  public int menuScrollY; 
  public int creditsOffset; 
  public int settingsLoaded = -1;
  public int loadedSlot = -1;
  public int loadAttempts = 0;
  public byte playerChoice; 
  public int menuX2; 
  
  
  // Lazily reads 16 tables of packed 16-bit entries from resource "D6".
  public int[] loadTable(int index)
  {
    if (animFrames == null)
    {
      // The array is assigned before reading, so a failed read leaves the later tables null and is
      // never retried.
      animFrames = new int[16][];
      try
      {
        InputStream input = getClass().getResourceAsStream("D6");
        // The tables start at a fixed byte offset. Counts and entries are little-endian 16-bit
        // values.
        input.skip(11750L);
        for (int i = 0; i < 16; i++)
        {
          int j = input.read() | input.read() << 8;
          animFrames[i] = new int[j];
          for (int k = 0; k < j; k++)
          {
            int m = input.read() | input.read() << 8;
            // Each 16-bit entry keeps its low 10 bits in place and moves its top 6 bits up to bits
            // 16-21, so 0x0C05 becomes 0x30005.
            animFrames[i][k] = ((m & 0xFC00) << 6 | m & 0x3FF);
          }
        }
        input.close();
      }
      catch (Exception e) {}
    }
    return animFrames[index];
  }
  
  
  public void saveSettings()
  {
    byte[] data = new byte[7];
    data[5] = (byte)difficulty;
    data[6] = currentPage;
    // The first 4 bytes hold the record length as a marker. loadSettings accepts a record only
    // when this marker reads 7.
    writeInt(7, data, 0);
    if (saveRecord("S0", 0, 7, data) != 7)
    {
      // If the full write fails, a 4-byte record with marker 0 is stored, so the next load falls
      // back to defaults.
      writeInt(0, data, 0);
      saveRecord("S0", 0, 4, data);
    }
  }
  
  public void loadSettings()
  {
    if (settingsLoaded == 1) {
      return;
    }
    settingsLoaded = 1;
    byte[] data = loadRecord("S0", 0);
    if ((data == null) || (readIntAt(data, 0) != 7))
    {
      difficulty = 1;
      return;
    }
    difficulty = data[5];
    currentPage = data[6];
  }
  
  public void saveSlot()
  {
    byte[] data = new byte[21];
    for (int i = 0; i < 3; i++) {
      data[(4 + i)] = ((byte)charBuffer[i]);
    }
    data[7] = lives;
    data[8] = initialDirection;
    data[9] = ammo2;
    data[10] = ((byte)powerFlags);
    data[11] = ((byte)(powerFlags >> 8));
    
    data[13] = soundFlag;
    data[12] = bgmEnabled;
    data[14] = ammo;
    data[15] = coins2;
    data[16] = extraFlag;
    data[17] = collectedMask;
    // Only the low 16 bits of coins are kept, so 70000 reloads as 4464. powerFlags is cut to 16
    // bits the same way.
    data[18] = ((byte)coins);
    data[19] = ((byte)(coins >> 8));
    // A saved slot always reloads with playerChoice 0, while a missing or invalid slot gives 1.
    data[20] = 0;
    
    writeInt(21, data, 0);
    // Slot records are named "S1", "S2" and so on, which keeps them apart from the settings record
    // "S0".
    StringBuffer recordName = new StringBuffer().append("S").append(selectedSlot + 1);
    if (saveRecord(recordName.toString(), 0, 21, data) != 21)
    {
      writeInt(0, data, 0);
      saveRecord(recordName.toString(), 0, 4, data);
    }
  }
  
  public void loadSlot(int slot)
  {
    if (slot == loadedSlot) {
      return;
    }
    byte[] data = loadRecord(new StringBuffer().append("S").append(slot + 1).toString(), 0);
    if ((data == null) || (readIntAt(data, 0) != 21))
    {
      resetSlot();
      
      playerChoice = 1;
      return;
    }
    lives = data[7];
    initialDirection = data[8];
    ammo2 = data[9];
    powerFlags = toUnsigned(data[10]);
    powerFlags += (toUnsigned(data[11]) << 8);
    
    bgmEnabled = data[12];
    soundFlag = data[13];
    ammo = data[14];
    coins2 = data[15];
    extraFlag = data[16];
    collectedMask = data[17];
    coins = toUnsigned(data[18]);
    coins += (toUnsigned(data[19]) << 8);
    playerChoice = data[20];
  }
  
  public void resetSlot()
  {
    lives = 2;
    initialDirection = 2;
    ammo2 = 2;
    powerFlags = 0;
    bgmEnabled = 1;
    soundFlag = 1;
    ammo = 0;
    coins2 = 0;
    extraFlag = 0;
    collectedMask = 0;
    coins = 0;
    playerChoice = 0;
  }
  
  
  public int loadInitials(int slot)
  {
    // After three calls this returns 0 without touching charBuffer. A missing record still counts
    // as an attempt and sets "AAA".
    if (loadAttempts == 3) {
      return 0;
    }
    StringBuffer recordName = new StringBuffer().append("S").append(slot + 1);
    loadAttempts += 1;
    byte[] data = loadRecord(recordName.toString(), 0);
    if ((data == null) || (readIntAt(data, 0) != 21))
    {
      charBuffer[0] = 'A';charBuffer[1] = 'A';charBuffer[2] = 'A';
      return 1;
    }
    for (int j = 0; j < 3; j++) {
      charBuffer[j] = ((char)data[(4 + j)]);
    }
    return 1;
  }
  
  
  public void clearImages()
  {
    for (int i = 0; i < 15; i++) {
      backgroundImages[i] = null;
    }
    // The collection request lets the dropped images be reclaimed before new ones are allocated.
    System.gc();
  }
  
  
  public int createItemImage(Graphics target, int textId, int slot, int y, int extra, int width)
  {
    int i = 0;
    int j = 0;
    
    
    int k = 0;
    int m = 0;
    // This pass gets no Graphics, and its result is used as the text height.
    int n = drawWrappedText(getText(textId), null, 64, 0, 17, 0, 0, 8, 11, width - 10, -1, 0, 0);
    
    int i1 = n + 1;
    // The image is 7 px taller than the text, and the text is drawn 4 px down.
    int i2 = i1 + 6;
    int i3 = i2 - i1 >> 1;
    int i4 = fontHeight + 6 + 7 >> 3 << 3;
    int i5 = width;
    itemOffsets[(slot << 1)] = (5 + (width - i5 >> 1));
    itemOffsets[((slot << 1) + 1)] = y;
    if ((currentScreen == 20) && ((keyRepeatDelay == 0) || (keyRepeatDelay == 1) || (keyRepeatDelay == 2)))
    {
      i2 += 22;
    }
    backgroundImages[slot] = Image.createImage(width, i2);
    
    Graphics imageGraphics = backgroundImages[slot].getGraphics();
    int i6 = width;
    int i7 = backgroundImages[slot].getHeight();
    // Nested fills draw a 1 px opaque black edge, a 2 px coloured band, a 1 px black line, then
    // the inner fill inset by 4.
    imageGraphics.setColor(-16777216);
    imageGraphics.fillRect(i, j, i6, i7);
    imageGraphics.setColor(-2843587);
    imageGraphics.fillRect(i + 1, j + 1, i6 - 2, i7 - 2);
    imageGraphics.setColor(-16777216);
    imageGraphics.fillRect(i + 3, j + 3, i6 - 6, i7 - 6);
    imageGraphics.setColor(-204147);
    imageGraphics.fillRect(i + 4, j + 4, i6 - 8, i7 - 8);
    drawWrappedText(getText(textId), imageGraphics, (backgroundImages[slot].getWidth() >> 1) + 2, i3 + 1, 17, 0, 0, 8, 11, width - 10, -1, 1, 0);
    
    // Per-slot pairs sit at index slot*2: itemOffsets holds x,y and countdowns holds width,height.
    countdowns[(slot << 1)] = width;
    countdowns[((slot << 1) + 1)] = i2;
    return i2;
  }
  
  
  public void drawItem(int slot, boolean selected, boolean showCursor, boolean visible)
  {
    int i = itemOffsets[(slot << 1)];
    int j = itemOffsets[((slot << 1) + 1)];
    if (visible)
    {
      graphics.drawImage(backgroundImages[slot], i, j + menuScrollY, 0);
      if ((slot == menuSelection) && (showCursor))
      {
        // The two cursor arrows bob 0 to 3 px with animFrame2, moving toward each other.
        drawSprite(i + 4 + (animFrame2 & 0x3), j + backgroundImages[slot].getHeight() / 2 + menuScrollY - 3, 393226, graphics, directGraphics);
        drawSprite(i + backgroundImages[slot].getWidth() - 8 - 10 - (animFrame2 & 0x3), j + backgroundImages[slot].getHeight() / 2 + menuScrollY - 3, 393227, graphics, directGraphics);
      }
    }
    // Hit positions are recorded even when the item isn't drawn.
    hitBoxes[(slot << 1)] = i;
    hitBoxes[((slot << 1) + 1)] = j;
  }
  
  
  public int scrollMenu(Graphics target, int[] textIds, int first, int itemCount, int extra, boolean showCursor, boolean center)
  {
    // Items are built one per call. 128 is returned until all itemCount images exist, and that is
    // the same value as browsing with item 0 selected.
    if (equippedItem == 0)
    {
      int n = 0;
      int i1 = 0;
      
      int i2 = 0;
      int i3 = 0;
      if (frameTick == 0)
      {
        for (n = 0; n < 15; n++) {
          backgroundImages[n] = null;
        }
        bossPhase = 0;
        currentKeys = 0;
      }
      System.gc();
      n = baseY;
      if (bossPhase != 0) {
        // Each item sits 4 px below the bottom of the previous one.
        n = itemOffsets[(1 + (bossPhase - 1 << 1))] + countdowns[(1 + (bossPhase - 1 << 1))] + 4;
      }
      if ((currentScreen == 7) || (currentScreen == 14)) {
        n = 4;
      }
      if ((currentScreen == 14) || (currentScreen == 7))
      {
        i1 = drawWrappedText(getText(textIds[(first + bossPhase)]), null, 64, 0, 17, 0, 0, 8, 11, 108, -1, 0, 0);
        if ((i1 += 1) < 113) {
          // A short single-text page is centred around y 56, so a 40 px item starts at 36.
          n = 56 - (i1 >> 1);
        }
      }
      createItemImage(target, textIds[(first + bossPhase)], bossPhase, n, extra, 118);
      bossPhase += 1;
      if (bossPhase != itemCount) {
        return 128;
      }
      equippedItem = 1;
      if (center)
      {
        i2 = 108;
        if ((currentScreen != 7) && (currentScreen != 14) && (itemOffsets[(1 + (bossPhase - 1 << 1))] + countdowns[(1 + (bossPhase - 1 << 1))] < i2))
        {
          // All items shift down by half the space left above 108. With baseY 10, the first item
          // at 10 and the last bottom at 70, this gives 38, so items move 19 px.
          i3 = i2 - baseY - (itemOffsets[(1 + (bossPhase - 1 << 1))] + countdowns[(1 + (bossPhase - 1 << 1))] - itemOffsets[1]);
          for (int i4 = 0; i4 < bossPhase; i4++) {
            itemOffsets[(1 + (i4 << 1))] += (i3 >> 1);
          }
        }
      }
      frameTick = 0;
      menuSelection = musicCues[currentScreen];
      
      menuScrollY = (creditsOffset = 0);
    }
    if (active == 1)
    {
      if (menuSelection != -1)
      {
        creditsOffset = 0;
        
        // The target offset keeps the selected item's bottom at or above 108.
        if (itemOffsets[((menuSelection << 1) + 1)] + countdowns[((menuSelection << 1) + 1)] > 108) {
          creditsOffset = (108 - (itemOffsets[((menuSelection << 1) + 1)] + countdowns[((menuSelection << 1) + 1)]));
        }
      }
      if ((currentScreen != 20) && (currentScreen != 14) && (currentScreen != 7) && (currentScreen != 4))
      {
        int m = menuScrollY - creditsOffset;
        if (m != 0) {
          // The scroll eases halfway toward the target each frame.
          menuScrollY -= (m >> 1);
        }
      }
    }
    for (int j = 0; j < bossPhase; j++) {
      drawItem(j, false, showCursor, true);
    }
    if (currentScreen == 14) {
      menuSelection = -1;
    }
    // Returns -1 on back, the index on select, or 0x80 | index while browsing. The selection wraps
    // at both ends.
    if (menuSelection != -1)
    {
      if ((keyState2 & 0x80) != 0) {
        return -1;
      }
      if ((keyState2 & 0x8) != 0) {
        menuSelection += 1;
      } else if ((keyState2 & 0x4) != 0) {
        menuSelection -= 1;
      } else if ((keyState2 & 0x10) != 0) {
        return menuSelection;
      }
      if (menuSelection < 0) {
        menuSelection = (itemCount - 1);
      } else if (menuSelection == itemCount) {
        menuSelection = 0;
      }
      return 0x80 | menuSelection;
    }
    if ((currentScreen != 14) && (currentScreen != 20) && (currentScreen != 7) && (currentScreen != 4))
    {
      // Long pages without a selection scroll 8 px per press in keyState2, or 2 px per frame while
      // held in currentKeys.
      if (itemOffsets[(1 + (bossPhase - 1 << 1))] + countdowns[(1 + (bossPhase - 1 << 1))] + 4 > 113) {
        if ((keyState2 & 0x4) != 0)
        {
          creditsOffset += 8;
        }
        else if ((keyState2 & 0x8) != 0)
        {
          creditsOffset -= 8;
        }
        else if ((currentKeys & 0x4) != 0)
        {
          creditsOffset += 2;
        }
        else if ((currentKeys & 0x8) != 0)
        {
          creditsOffset -= 2;
        }
        else if ((keyState2 & 0x80) != 0)
        {
          return -1;
        }
      }
      else if ((keyState2 & 0x10) != 0) {
        return -1;
      }
    }
    else if (itemOffsets[1] + backgroundImages[0].getHeight() > 113)
    {
      if ((currentKeys & 0x4) != 0)
      {
        if (menuScrollY + 2 < 0) {
          menuScrollY += 2;
        }
      }
      else if ((currentKeys & 0x8) != 0)
      {
        if (menuScrollY > -(itemOffsets[1] + backgroundImages[0].getHeight() - 113)) {
          menuScrollY -= 2;
        }
      }
      else if ((keyState2 & 0x10) != 0) {
        return -1;
      }
    }
    else if ((keyState2 & 0x10) != 0) {
      return -1;
    }
    if ((currentScreen == 7) || (currentScreen == 14))
    {
      int k = menuScrollY;
      int j = menuScrollY - creditsOffset;
      // The target offset is clamped between 0 and m.
      int m = -(countdowns[1] >> 1) - itemOffsets[(1 + (bossPhase - 1 << 1))];
      int i = k - (j >> 1);
      if (j != 0)
      {
        if (i > 0) {
          creditsOffset = 0;
        }
        if (i < m) {
          creditsOffset = m;
        }
      }
    }
    return 0;
  }
  
  
  public int drawOptionMenu(Graphics target, int[] textIds)
  {
    int i = textIds.length;
    int j = 64;
    // The box is centred on y 64 using the full textIds length, with rows 15 px apart. Three rows
    // give k 40 and a first row at 48.
    int k = 64 - (i * 15 + 4) / 2;
    
    menuWidth = 0;
    menuHeight = 0;
    if ((currentScreen == 18) && (cursorMode == 0) && (collectedKind == 0)) {
      i = 2;
    }
    int[] rowY = new int[i];
    if (frameTick == 0)
    {
      // The font is fetched only on the first frame, and later frames reuse the static one.
      debugFont = Font.getFont(0, 0, 8);
      if (target != null) {
        target.setFont(debugFont);
      }
    }
    for (int n = 0; n < i; n++)
    {
      rowY[n] = (k + 4 + n * 15 + 4);
      if (debugFont.stringWidth(getText(textIds[n]).toString()) + 0 * getText(textIds[n]).length() > menuWidth) {
        menuWidth = (debugFont.stringWidth(getText(textIds[n]).toString()) + 0 * getText(textIds[n]).length());
      }
    }
    menuWidth += 28;
    menuHeight = (i * 15 + 4);
    menuX2 = (j - (menuWidth >> 1) - 1);
    

    // target must be non-null from here on, since only the font call checks it.
    target.setColor(-204147);
    // A single row draws no cursor and shifts its text 5 px down inside the frame.
    if (i == 1)
    {
      drawFrame(menuX2, rowY[0], menuWidth, menuHeight + 7, 0);
      
      rowY[0] += 5;
    }
    else
    {
      drawFrame(menuX2, rowY[0] - 7, menuWidth, menuHeight + 7, 0);
    }
    for (int n = 0; n < i; n++)
    {
      if ((n == menuSelection) && (i > 1)) {
        drawSprite(menuX2 + 1, rowY[n] + 5 - 3, 393226, target, directGraphics);
      }
      drawWrappedText(getText(textIds[n]), target, j, rowY[n], 17, 0, 0, 8, 11, 123, -16777216, 0, 0);
    }
    if (menuSelection != -1)
    {
      if ((keyState2 & 0x80) != 0) {
        return -1;
      }
      if ((keyState2 & 0x8) != 0) {
        menuSelection += 1;
      } else if ((keyState2 & 0x4) != 0) {
        menuSelection -= 1;
      } else if ((keyState2 & 0x10) != 0) {
        return menuSelection;
      }
      if (menuSelection < 0) {
        menuSelection = (i - 1);
      } else if (menuSelection == i) {
        menuSelection = 0;
      }
    }
    // Returns 128 unless select or back is pressed.
    return 128;
  }
  
  
  /**
   * Returns 0 after an edit, 1 on confirm, -1 on cancel and 128 when idle.
   */
  public int handleTextInput(char[] initial, int maxLength)
  {
    StringBuffer letters = null;
    if ((frameTick == 0) && (active == 0))
    {
      editStart = (cursorPos = 0);
      // initial must hold at least maxLength chars, or setCharAt goes out of range.
      editBuffer = new StringBuffer().append(initial);
      if (activeMenuItems != defaultRows)
      {
        // The key map is swapped to defaultRows for editing, and the previous one is restored on
        // confirm or cancel.
        resetKeys();
        loadedStageIds = activeMenuItems;
        activeMenuItems = defaultRows;
      }
      return 0;
    }
    if (keyState2 != 0)
    {
      editStart = frameTick;
      if ((lastKey >= 48) && (lastKey <= 57))
      {
        // Number keys cycle through the letters assigned to that key.
        letters = getText(lastKey - 48 + 65551);
        if (lastDigit != lastKey)
        {
          // A different digit first moves to the next position, except on the first digit or at
          // the last position.
          if (lastDigit != 0) {
            if (cursorPos < maxLength - 1) {
              cursorPos += 1;
            }
          }
          charCursor = 0;
          lastDigit = lastKey;
        }
        // Repeated presses pick the letter at charCursor modulo the key's letter count.
        editBuffer.setCharAt(cursorPos, letters.charAt(charCursor % letters.length()));
        return 0;
      }
      lastDigit = 0;
      if ((keyState2 & 0x80) != 0)
      {
        resetKeys();
        activeMenuItems = loadedStageIds;
        return -1;
      }
      if ((keyState2 & 0x10) != 0)
      {
        resetKeys();
        activeMenuItems = loadedStageIds;
        return 1;
      }
      if ((cursorPos > 0) && ((keyState2 & 0x1) != 0)) {
        cursorPos -= 1;
      }
      if ((cursorPos < maxLength - 1) && ((keyState2 & 0x2) != 0)) {
        cursorPos += 1;
      }
      // Bit 0x8 steps forward through the alphabet text and exactly 4 steps back, both with
      // wraparound. A char not in the alphabet goes to the first letter going forward and the last
      // going back.
      if ((keyState2 & 0xC) != 0)
      {
        String alphabet = getText(65550).toString();
        int j = alphabet.indexOf(editBuffer.charAt(cursorPos));
        j++;
        if (keyState2 == 4) {
          j -= 2;
        }
        if (j >= alphabet.length()) {
          j = 0;
        }
        if (j < 0) {
          j = alphabet.length() - 1;
        }
        editBuffer.setCharAt(cursorPos, alphabet.charAt(j));
        return 0;
      }
    }
    else if ((frameTick - editStart > 15) && (cursorPos < maxLength - 1) && (lastDigit != 0))
    {
      lastDigit = 0;
      charCursor = 0;
      cursorPos += 1;
    }
    return 128;
  }
}
