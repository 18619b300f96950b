/*
 * MakeResources: writes the game's resource files in their plainest working form.
 *
 * Run from the project root:   cd /work/main && java tools/MakeResources.java
 * (JDK 17, no dependencies). It writes, under src/main/resources:
 *   game/SB, game/S0   sound bank table and the four sounds (Nokia tone data)
 *   game/D0            sprite box table (656..2739) and the three key tables (2740, 2880, 3020)
 *   game/D6            hit boxes (0), language names (60), text index (11573), menu tables (11750)
 *   game/D7..D11       the texts, one file per language: English, French, German, Spanish, Italian
 *   Z/BS0.png..BS9.png placeholder sprite sheets, one flat colour each
 *   game/D1..D5        tiles and levels (class Levels, at the end of this file)
 * Numbers are little-endian, as the game reads them.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeResources {
    static final Path RES = Path.of("src/main/resources");

    /** Byte buffer with little-endian writers. */
    static class Out extends ByteArrayOutputStream {
        /**
         * Keeps the low 8 bits; s and i write 2 and 4 bytes low first, so s(0x1234) gives 34 12.
         */
        Out b(int v) { write(v & 255); return this; }
        Out s(int v) { return b(v).b(v >> 8); }
        Out i(int v) { return s(v).s(v >> 16); }
        /** A zero-terminated line, one Latin-1 byte per character. */
        Out z(String t) {
            for (char c : t.toCharArray()) {
                // A 0 would end the line early and a char above 255 has no one-byte form, so both
                // fail rather than being written.
                if (c == 0 || c > 255) throw new IllegalStateException("not Latin-1: " + t);
                b(c);
            }
            return b(0);
        }
        /** Zero-fills up to pos; fails if already past it. */
        Out at(int pos) {
            // A layout check: each section must end before the fixed offset where the game reads
            // the next one.
            if (size() > pos) throw new IllegalStateException("past offset " + pos + ": " + size());
            while (size() < pos) write(0);
            return this;
        }
        void save(String name) throws IOException {
            Path p = RES.resolve(name);
            Files.createDirectories(p.getParent());
            Files.write(p, toByteArray());
            System.out.printf("%-16s %6d bytes%n", name, size());
        }
    }

    public static void main(String[] args) throws Exception {
        sounds();
        spritesAndKeys();
        texts();
        Levels.writeAll();
    }

    // ---------------------------------------------------------------- SB and S0 (sounds)
    // Sound 0 title tune (screen 2), 1 death, 2 pick-up, 3 level end. Only bank 0 is ever
    // entered (enterScene(0) on the title screen), so it holds all four sounds.
    static void sounds() throws IOException {
        byte[][] snd = {
            tone(14, 1, "C3 E3 G3 C3 E3 G3 A2 G2 E3 G3 C2"),
            tone(12, 1, "G3 F#3 F3 E3 D#3 D1"),
            tone(20, 2, "C4 G4"),
            tone(14, 1, "C3 E3 G3 C3 G3 C1"),
        };
        Out s0 = new Out();
        Out sb = new Out();
        sb.b(1);                                  // number of sound banks
        // 7 = bank 0's 2-byte offset + its count byte + its 4 indices; it grows with every sound
        // added to the bank.
        sb.s(7);                                  // bank table length
        sb.s(2);                                  //   bank 0 starts at table offset 2
        sb.b(4).b(0).b(1).b(2).b(3);              //   bank 0: 4 sounds, indices 0..3
        sb.b(snd.length);                         // number of sounds
        for (byte[] d : snd) sb.b(1);             // one byte per sound (not read; 1 = tone format)
        for (byte[] d : snd) {                    // offset and length of each sound in S0
            // Offset and length are shorts, so S0 must stay under 65536 bytes.
            sb.s(s0.size()).s(d.length);
            s0.writeBytes(d);
        }
        String[] labels = {"title", "death", "pickup", "levelend"};
        sb.b(labels.length);
        for (String l : labels) sb.z(l);
        sb.save("game/SB");
        s0.save("game/S0");
    }

    /**
     * Nokia Smart Messaging ringing tone (Sound.init(data, 1)): one basic song of one pattern.
     * Notes are written "C3", "F#2", "P2" (pause): pitch, then duration 0 full .. 5 1/32.
     */
    static byte[] tone(int tempo, int scale, String notes) {
        // A name's index is its 4-bit note value, P 0 to H 12; a name not listed gives -1, written
        // as 1111.
        String[] pitch = {"P", "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "H"};
        String[] ns = notes.split(" ");
        Bits w = new Bits();
        w.put(2, 8);                              // two commands:
        w.put(0x25, 7).put(0, 1);                 //   ringing tone programming
        w.put(0x1D, 7).put(0, 1);                 //   sound
        w.put(1, 3).put(0, 4);                    // basic song, no title
        w.put(1, 8);                              // one pattern
        w.put(0, 3).put(0, 2).put(0, 4);          // pattern header: id 0, no loop
        // Scale, tempo and volume count as instructions besides the notes; one byte, so at most
        // 252 notes.
        w.put(ns.length + 3, 8);                  // instruction count
        w.put(2, 3).put(scale, 2);                // scale
        w.put(4, 3).put(tempo, 5);                // tempo
        w.put(5, 3).put(12, 4);                   // volume
        for (String n : ns) {
            String p = n.substring(0, n.length() - 1);
            int v = List.of(pitch).indexOf(p);
            // id 1 (3 bits), pitch (4), duration (3), specifier 0 (2): 12 bits a note. The last
            // character is the duration, so "F#2" is pitch 7, duration 2.
            w.put(1, 3).put(v, 4).put(n.charAt(n.length() - 1) - '0', 3).put(0, 2);
        }
        // Zero bits to the byte boundary, so the command end is a whole byte.
        w.pad();
        w.put(0, 8);                              // command end
        return w.out.toByteArray();
    }

    static class Bits {
        Out out = new Out();
        int acc, n;
        Bits put(int v, int bits) {
            for (int k = bits - 1; k >= 0; k--) {
                // Most significant bit first; bits of v above the given width are dropped.
                acc = acc << 1 | (v >> k & 1);
                if (++n == 8) { out.b(acc); acc = n = 0; }
            }
            return this;
        }
        /**
         * Does nothing when already on a byte boundary.
         */
        void pad() { while (n != 0) put(0, 1); }
    }

    // ---------------------------------------------------------------- D0 and BS*.png (sprites, keys)
    // Boxes per sheet as groups {count, width, height, anchor x, anchor y}. drawSprite subtracts
    // the anchor from the position it is given. Player and level objects are anchored at the
    // bottom centre (their feet, as the ground probes use), HUD and menu parts mostly top-left.
    static final int[][][] SHEETS = {
        /* BS0 player, form 0 (levels 1-3): 23 poses */
        {{23, 16, 16, 8, 16}},
        /* BS1 player, form 2 (after level 6): 28 poses, 26/27 special */
        {{28, 18, 20, 9, 20}},
        /* BS2 common objects and HUD: 0-2 sparkle over the player, 3 HUD left panel at (0,0),
           4 HUD right panel at (128,0), 5 health bar at (41,0), 6 ammo mark, 7/8 heart empty/full,
           9-10 shot (0x20009), 11-12 enemy (0x2000b), 13-15 coins, 16-18 pick-ups,
           19 (0x20013), 20-23 block (0x20014), 24-25 player slot (0x20018), 26 (0x2001a),
           27 player shot, 28-29 keyed item (0x2001c), 30 shot burst, 31-34 (0x2001f),
           35 star / power item (0x20023), 36 goal (0x20024) */
        {{3, 16, 16, 8, 16}, {1, 40, 22, 0, 0}, {1, 24, 22, 24, 0}, {1, 50, 12, 0, 0},
         {1, 3, 4, 0, 0}, {2, 7, 7, 0, 0}, {2, 8, 8, 4, 8}, {2, 16, 16, 8, 16}, {3, 8, 8, 4, 8},
         {3, 12, 12, 6, 12}, {1, 16, 16, 8, 16}, {4, 16, 16, 8, 16}, {2, 16, 16, 8, 16},
         {1, 16, 16, 8, 16}, {1, 6, 6, 3, 3}, {2, 12, 12, 6, 12}, {1, 8, 8, 4, 4},
         {4, 16, 16, 8, 16}, {1, 12, 12, 6, 12}, {1, 16, 32, 8, 32}},
        /* BS3 world 1 objects: 0 platform carrier, 1 moving platform, 2-7 enemies (4-7, the
           level walkers, anchored 12 px above their feet, where the stomp test looks for them) */
        {{1, 16, 16, 8, 16}, {1, 24, 8, 12, 8}, {2, 16, 16, 8, 16}, {4, 16, 16, 8, 4}},
        /* BS4 world 3 objects: 0-8 enemies, 9-13 lift, 14-17 enemies (the level walkers,
           anchored like those of BS3), 18-19 big enemy */
        {{9, 16, 16, 8, 16}, {5, 24, 8, 12, 8}, {4, 16, 16, 8, 4}, {2, 24, 24, 12, 24}},
        /* BS5 level 9 object (0x50000): the tower gate */
        {{1, 16, 32, 8, 32}},
        /* BS6 HUD digits 0-9, menu cursor arrows 10 (left) and 11 (right) */
        {{10, 5, 7, 0, 0}, {2, 7, 7, 0, 0}},
        /* BS7 splash pages: 0 page one, 1-2 page two, 3-5 page three (centred on x 64) */
        {{1, 120, 96, 60, 48}, {1, 100, 48, 50, 24}, {1, 100, 16, 50, 8}, {3, 100, 28, 50, 14}},
        /* BS8 menu art: 0 title logo, 1 ending picture, 2/3 level-select arrows, 4 level picture,
           5/6 level open/locked, 7/8 star found/missing */
        {{1, 120, 64, 60, 32}, {1, 48, 40, 24, 20}, {2, 11, 11, 0, 0}, {1, 64, 40, 32, 20},
         {4, 12, 12, 6, 6}},
        /* BS9 player, form 1 (levels 4-6): 28 poses, 26/27 special */
        {{28, 18, 20, 9, 20}},
    };
    /**
     * Each must equal its sheet's group counts summed, checked in spritesAndKeys; BS2:
     * 3+1+1+1+1+2+2+2+3+3+1+4+2+1+1+2+1+4+1+1 = 37.
     */
    static final int[] SHEET_COUNTS = {23, 28, 37, 8, 20, 1, 12, 6, 9, 28};
    /**
     * One flat colour per sheet, indexed like SHEETS.
     */
    static final int[] COLOURS = {0x3070F0, 0x30C0C0, 0xF0C020, 0x40A040, 0x905090,
                                  0x804020, 0xF0F0F0, 0xE06040, 0xC04080, 0x60A0F0};

    // keyToAction action indices
    static final int SOFT_L = 15, SOFT_R = 16, SELECT = 17, UP = 18, DOWN = 19, LEFT = 20, RIGHT = 21,
                     GA_UP = 23, GA_DOWN = 24, GA_LEFT = 25, GA_RIGHT = 26, GA_FIRE = 27;
    // key bits
    static final int K_LEFT = 1, K_RIGHT = 2, K_UP = 4, K_DOWN = 8, K_FIRE = 0x10, K_DIGIT = 0x20, K_BACK = 0x80;

    static void spritesAndKeys() throws IOException {
        Out d0 = new Out();
        d0.at(656);                               // 0..655: not read by the game
        for (int c : SHEET_COUNTS) d0.s(c);       // 656: image count per sheet
        // The counts sum to 172, so 172 × 12 = 2064 bytes of boxes run from 676 to 2740, where the
        // key tables begin.
        for (int sh = 0; sh < 10; sh++) {         // 676: 12 bytes per image, sheet by sheet
            // shelf packing: left to right, a new row when 128 px are full
            List<int[]> boxes = new ArrayList<>();
            int x = 0, y = 0, rowH = 0, w = 0;
            for (int[] g : SHEETS[sh]) {
                for (int k = 0; k < g[0]; k++) {
                    // A box that does not fit in what is left of the 128 px row starts a new row
                    // below the tallest box so far; every box here is at most 120 px wide.
                    if (x + g[1] > 128) { x = 0; y += rowH; rowH = 0; }
                    boxes.add(new int[] {x, y, g[1], g[2], g[3], g[4]});
                    x += g[1];
                    rowH = Math.max(rowH, g[2]);
                    // The image is as wide as the widest row and as tall as the last row's top
                    // plus its height.
                    w = Math.max(w, x);
                }
            }
            // The count table already written must match the boxes that follow it.
            if (boxes.size() != SHEET_COUNTS[sh]) throw new IllegalStateException("sheet " + sh);
            // Six shorts, 12 bytes: x, y, width, height, anchor x, anchor y.
            for (int[] b : boxes) d0.s(b[0]).s(b[1]).s(b[2]).s(b[3]).s(b[4]).s(b[5]); // width bit 15 (flip) unused
            BufferedImage img = new BufferedImage(w, y + rowH, BufferedImage.TYPE_INT_RGB);
            for (int py = 0; py < img.getHeight(); py++)
                for (int px = 0; px < w; px++) img.setRGB(px, py, COLOURS[sh]);
            Path p = RES.resolve("Z/BS" + sh + ".png");
            Files.createDirectories(p.getParent());
            ImageIO.write(img, "png", p.toFile());
            System.out.printf("%-16s %6d bytes  %dx%d%n", "Z/BS" + sh + ".png", Files.size(p), w, y + rowH);
        }

        // 2740: menus (menuKeyMap). Left soft key selects, right soft key goes back (the menus put the
        // select label on the left and "Back" on the right).
        int[] menu = arrows(new int[35]);
        // Indices 0..9 are the digit keys; keypad 2, 8, 4, 6 and 5 act as the arrows and fire.
        menu[2] = K_UP; menu[8] = K_DOWN; menu[4] = K_LEFT; menu[6] = K_RIGHT; menu[5] = K_FIRE;
        menu[SOFT_L] = K_FIRE; menu[SOFT_R] = K_BACK;
        // 2880: play (gameKeyMap). 2 jump, 4/6 walk, 1/3 jump sideways, 5 shoot, either soft key pauses.
        int[] play = arrows(new int[35]);
        play[2] = K_UP; play[8] = K_DOWN; play[4] = K_LEFT; play[6] = K_RIGHT; play[5] = K_FIRE;
        play[1] = K_UP | K_LEFT; play[3] = K_UP | K_RIGHT;
        play[SOFT_L] = K_BACK; play[SOFT_R] = K_BACK;
        // 3020: name entry (textKeyMap). Digits need any bit to be seen (multi-tap letters);
        // up/down cycle the alphabet, left/right move the cursor, select confirms, back cancels.
        int[] name = arrows(new int[35]);
        for (int k = 0; k <= 9; k++) name[k] = K_DIGIT;
        name[SOFT_L] = K_FIRE; name[SOFT_R] = K_BACK;
        // 35 four-byte entries, 140 bytes a table, so menu, play and name start at 2740, 2880 and
        // 3020 and end at 3160.
        for (int[] t : new int[][] {menu, play, name}) for (int v : t) d0.i(v);
        if (d0.size() != 3160) throw new IllegalStateException("D0 size " + d0.size());
        d0.save("game/D0");
    }

    /** Arrow keys, Enter and the matching game actions, the same in all three tables. */
    static int[] arrows(int[] t) {
        t[UP] = t[GA_UP] = K_UP;
        t[DOWN] = t[GA_DOWN] = K_DOWN;
        t[LEFT] = t[GA_LEFT] = K_LEFT;
        t[RIGHT] = t[GA_RIGHT] = K_RIGHT;
        t[SELECT] = t[GA_FIRE] = K_FIRE;
        return t;
    }

    // ---------------------------------------------------------------- D6 and D7..D11 (texts)
    // Text entries (getText id = entry << 16 | line):
    //  0 soft-key labels  1 menus  2 in-game menus  3 level-complete news  4 story
    //  5..10 sign messages of levels 1, 2, 3, 4, 7, 9 (the sign area id is (line + 1) << 4 | bit)
    // "\n" below becomes " @", the game's line break (at the start of a word it is always safe).

    // Entry 1 lines that are the same in every language.
    static final String[][] E1_FIXED = {
        {"14", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"},           // name entry alphabet (up/down)
        {"15", "0"}, {"16", "1"}, {"17", "ABC2"}, {"18", "DEF3"}, {"19", "GHI4"},  // multi-tap, keys 0-9
        {"20", "JKL5"}, {"21", "MNO6"}, {"22", "PQRS7"}, {"23", "TUV8"}, {"24", "WXYZ9"},
        {"39", "&1"}, {"32", "&2"}, {"33", "&3"}, {"34", "&4"}, {"35", "&5"},   // hint slots, table 15
    };
    // Entry 1 lines each language writes, in this order.
    static final int[] E1_LINES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 25, 26, 27, 28, 29, 30, 31,
                                   36, 37, 38, 40, 41};
    static final int E1_COUNT = 42;

    // The sixteen menu tables (loadTable), as {entry, line} pairs.
    static final int[][][] TABLES = {
        /* 0 main menu (3): Play, Help, Options, Exit */ {{1, 0}, {1, 1}, {1, 2}, {1, 3}},
        /* 1 help (6): how to play, controls, about -> tables 9, 10, 11 */ {{1, 4}, {1, 5}, {1, 6}},
        /* 2 options (8): language, sound, about */ {{1, 7}, {1, 12}, {1, 6}},
        /* 3 exit question (16): no, yes */ {{1, 26}, {1, 27}},
        /* 4 saved slot (16): continue, new game */ {{1, 29}, {1, 30}},
        /* 5 locked level (21) */ {{1, 31}},
        /* 6, 7, 8 story pages (20) */ {{4, 0}}, {{4, 1}}, {{4, 2}},
        /* 9, 10, 11 help pages (7), 11 also about (4) */ {{1, 37}}, {{1, 40}}, {{1, 41}},
        /* 12 sound (23, 10): off, on (the index is the volume) */ {{1, 13}, {1, 25}},
        /* 13 pause (18): resume, quit */ {{2, 0}, {2, 1}},
        /* 14 game over (18) */ {{2, 2}},
        /* 15 hint slots: languages (11), save slots (13), level complete (14) */
        {{1, 39}, {1, 32}, {1, 33}, {1, 34}, {1, 35}},
    };

    static final String[] LANGUAGE_NAMES = {"English", "Fran\u00e7ais", "Deutsch", "Espa\u00f1ol", "Italiano"};

    static final String[][][] LANGS = {
    { // English
        {"Pause", "Start", "OK", "Select", "Back"},
        {"Play", "Help", "Options", "Exit", "How to play", "Controls", "About", "Language",
         "Forest - Level &1", "Caves - Level &1", "Castle - Level &1", "Level &1", "Sound", "Sound off",
         "Sound on", "No, keep playing", "Yes, exit the game", "Play with sound?", "Continue", "New game",
         "This level is locked.\nFinish the level before it first.",
         "Level complete!\nYour progress has been saved.",
         "Run and jump to the flag at the end of each level.\nJump on enemies to beat them; touching them hurts.\nCollect coins and hearts, and find the star hidden in every level.\nSigns give useful tips.",
         "Congratulations!\nYou have brought back all the stars and beaten the wizard. Thank you for playing!",
         "2 or Up: jump\n4 or Left: walk left\n6 or Right: walk right\n1 or 3: jump sideways\n5 or Fire: shoot\nSoft key: pause",
         "Star Hunt\nVersion 1.0\nA platform game in ten levels for Nokia phones.\nThank you for playing!"},
        {"Resume", "Quit level", "GAME OVER"},
        {"Level complete!\nYou have grown: you jump higher, and 5 throws a shot. Each shot costs a coin.",
         "Level complete!\nYou have grown wings: press jump again in mid-air to glide.",
         "Level complete!\nYou have found all eight stars. The tower gate is open!",
         "The tower gate stays shut.\nFind the star in each of the first eight levels to open it."},
        {"Long ago eight magic stars shone in the sky. One night a wizard stole them and hid them across the land.",
         "Without the stars the land fell into shadow, and monsters came out of the forest and the castle.",
         "Now a small hero sets out to find the stars and reach the wizard's tower. Good luck!"},
        {"Welcome! Press 4 and 6 to walk and 2 to jump.", "Jump on enemies to beat them. Do not touch them from the side!",
         "Each level hides a star. Try to find it!"},
        {"Hearts heal you.", "Walk up the slopes to reach higher ground.", "The flag ends the level."},
        {"Moving platforms carry you over gaps.", "Watch out: some enemies throw things at you!",
         "Well done so far. The flag is close."},
        {"Press 5 to throw a shot. Each shot costs a coin.", "Shots beat enemies you cannot jump on.",
         "Collect coins to get more shots."},
        {"Jump, then press jump again in mid-air to glide.", "Glide over the wide gaps ahead.",
         "Press jump once more to stop gliding."},
        {"The wizard's tower lies ahead.", "Only the eight stars open its gate.", "Be brave! The end is near."},
    },
    { // French
        {"Pause", "Jouer", "OK", "Choisir", "Retour"},
        {"Jouer", "Aide", "Options", "Quitter", "Comment jouer", "Commandes", "\u00c0 propos", "Langue",
         "For\u00eat - Niveau &1", "Grottes - Niveau &1", "Ch\u00e2teau - Niveau &1", "Niveau &1", "Son", "Son coup\u00e9",
         "Son activ\u00e9", "Non, continuer", "Oui, quitter le jeu", "Jouer avec le son ?", "Continuer", "Nouvelle partie",
         "Ce niveau est verrouill\u00e9.\nTermine d'abord le niveau pr\u00e9c\u00e9dent.",
         "Niveau termin\u00e9 !\nTa progression est sauvegard\u00e9e.",
         "Cours et saute jusqu'au drapeau \u00e0 la fin de chaque niveau.\nSaute sur les ennemis pour les battre ; les toucher fait mal.\nRamasse les pi\u00e8ces et les coeurs, et trouve l'\u00e9toile cach\u00e9e dans chaque niveau.\nLes panneaux donnent des conseils utiles.",
         "F\u00e9licitations !\nTu as ramen\u00e9 toutes les \u00e9toiles et vaincu le sorcier. Merci d'avoir jou\u00e9 !",
         "2 ou Haut : sauter\n4 ou Gauche : gauche\n6 ou Droite : droite\n1 ou 3 : saut de c\u00f4t\u00e9\n5 ou Feu : tirer\nTouche menu : pause",
         "Star Hunt\nVersion 1.0\nUn jeu de plates-formes en dix niveaux pour t\u00e9l\u00e9phones Nokia.\nMerci d'avoir jou\u00e9 !"},
        {"Reprendre", "Quitter le niveau", "PARTIE TERMIN\u00c9E"},
        {"Niveau termin\u00e9 !\nTu as grandi : tu sautes plus haut, et 5 lance un tir. Chaque tir co\u00fbte une pi\u00e8ce.",
         "Niveau termin\u00e9 !\nTu as des ailes : appuie encore sur saut en l'air pour planer.",
         "Niveau termin\u00e9 !\nTu as trouv\u00e9 les huit \u00e9toiles. La porte de la tour est ouverte !",
         "La porte de la tour reste ferm\u00e9e.\nTrouve l'\u00e9toile de chacun des huit premiers niveaux pour l'ouvrir."},
        {"Il y a longtemps, huit \u00e9toiles magiques brillaient dans le ciel. Une nuit, un sorcier les a vol\u00e9es et cach\u00e9es dans tout le pays.",
         "Sans les \u00e9toiles, le pays est tomb\u00e9 dans l'ombre, et des monstres sont sortis de la for\u00eat et du ch\u00e2teau.",
         "Un petit h\u00e9ros part retrouver les \u00e9toiles et atteindre la tour du sorcier. Bonne chance !"},
        {"Bienvenue ! Appuie sur 4 et 6 pour marcher et sur 2 pour sauter.",
         "Saute sur les ennemis pour les battre. Ne les touche pas de c\u00f4t\u00e9 !",
         "Chaque niveau cache une \u00e9toile. Essaie de la trouver !"},
        {"Les coeurs te soignent.", "Monte les pentes pour atteindre les hauteurs.", "Le drapeau termine le niveau."},
        {"Les plates-formes mobiles te portent au-dessus des trous.", "Attention : certains ennemis te lancent des objets !",
         "Bravo jusqu'ici. Le drapeau est proche."},
        {"Appuie sur 5 pour lancer un tir. Chaque tir co\u00fbte une pi\u00e8ce.",
         "Les tirs battent les ennemis sur lesquels tu ne peux pas sauter.", "Ramasse des pi\u00e8ces pour avoir plus de tirs."},
        {"Saute, puis appuie encore sur saut en l'air pour planer.", "Plane au-dessus des grands trous devant toi.",
         "Appuie encore sur saut pour arr\u00eater de planer."},
        {"La tour du sorcier est droit devant.", "Seules les huit \u00e9toiles ouvrent sa porte.", "Courage ! La fin est proche."},
    },
    { // German
        {"Pause", "Start", "OK", "W\u00e4hlen", "Zur\u00fcck"},
        {"Spielen", "Hilfe", "Optionen", "Beenden", "Spielanleitung", "Steuerung", "Info", "Sprache",
         "Wald - Level &1", "H\u00f6hlen - Level &1", "Burg - Level &1", "Level &1", "Ton", "Ton aus",
         "Ton an", "Nein, weiterspielen", "Ja, beenden", "Mit Ton spielen?", "Weiterspielen", "Neues Spiel",
         "Dieses Level ist gesperrt.\nSchaffe zuerst das Level davor.",
         "Level geschafft!\nDein Fortschritt wurde gespeichert.",
         "Lauf und spring bis zur Fahne am Ende jedes Levels.\nSpring auf Gegner, um sie zu besiegen; sie zu ber\u00fchren tut weh.\nSammle M\u00fcnzen und Herzen und finde den versteckten Stern in jedem Level.\nSchilder geben n\u00fctzliche Tipps.",
         "Gl\u00fcckwunsch!\nDu hast alle Sterne zur\u00fcckgebracht und den Zauberer besiegt. Danke f\u00fcrs Spielen!",
         "2 oder Hoch: springen\n4 oder Links: nach links\n6 oder Rechts: nach rechts\n1 oder 3: seitlich springen\n5 oder Feuer: schie\u00dfen\nSoftkey: Pause",
         "Star Hunt\nVersion 1.0\nEin Plattformspiel mit zehn Levels f\u00fcr Nokia-Handys.\nDanke f\u00fcrs Spielen!"},
        {"Weiter", "Level verlassen", "SPIEL VORBEI"},
        {"Level geschafft!\nDu bist gewachsen: Du springst h\u00f6her, und mit 5 wirfst du einen Schuss. Jeder Schuss kostet eine M\u00fcnze.",
         "Level geschafft!\nDir sind Fl\u00fcgel gewachsen: Dr\u00fccke in der Luft noch einmal Springen, um zu gleiten.",
         "Level geschafft!\nDu hast alle acht Sterne gefunden. Das Tor zum Turm ist offen!",
         "Das Tor zum Turm bleibt zu.\nFinde den Stern in jedem der ersten acht Levels, um es zu \u00f6ffnen."},
        {"Vor langer Zeit leuchteten acht magische Sterne am Himmel. Eines Nachts stahl ein Zauberer sie und versteckte sie im ganzen Land.",
         "Ohne die Sterne versank das Land im Schatten, und Monster kamen aus dem Wald und der Burg.",
         "Nun zieht ein kleiner Held los, um die Sterne zu finden und den Turm des Zauberers zu erreichen. Viel Gl\u00fcck!"},
        {"Willkommen! Mit 4 und 6 l\u00e4ufst du, mit 2 springst du.",
         "Spring auf Gegner, um sie zu besiegen. Ber\u00fchre sie nicht von der Seite!",
         "Jedes Level versteckt einen Stern. Finde ihn!"},
        {"Herzen heilen dich.", "Lauf die H\u00e4nge hinauf, um h\u00f6her zu kommen.", "Die Fahne beendet das Level."},
        {"Bewegliche Plattformen tragen dich \u00fcber L\u00fccken.", "Vorsicht: Manche Gegner werfen mit Dingen!",
         "Gut gemacht bis hier. Die Fahne ist nah."},
        {"Dr\u00fccke 5, um einen Schuss zu werfen. Jeder Schuss kostet eine M\u00fcnze.",
         "Sch\u00fcsse besiegen Gegner, auf die du nicht springen kannst.", "Sammle M\u00fcnzen f\u00fcr mehr Sch\u00fcsse."},
        {"Spring und dr\u00fccke in der Luft noch einmal Springen, um zu gleiten.", "Gleite \u00fcber die breiten L\u00fccken vor dir.",
         "Dr\u00fccke noch einmal Springen, um das Gleiten zu beenden."},
        {"Vor dir liegt der Turm des Zauberers.", "Nur die acht Sterne \u00f6ffnen sein Tor.", "Nur Mut! Das Ende ist nah."},
    },
    { // Spanish
        {"Pausa", "Empezar", "OK", "Elegir", "Atr\u00e1s"},
        {"Jugar", "Ayuda", "Opciones", "Salir", "C\u00f3mo jugar", "Controles", "Acerca de", "Idioma",
         "Bosque - Nivel &1", "Cuevas - Nivel &1", "Castillo - Nivel &1", "Nivel &1", "Sonido", "Sin sonido",
         "Con sonido", "No, seguir jugando", "S\u00ed, salir del juego", "\u00bfJugar con sonido?", "Continuar", "Nueva partida",
         "Este nivel est\u00e1 bloqueado.\nTermina antes el nivel anterior.",
         "\u00a1Nivel superado!\nTu progreso se ha guardado.",
         "Corre y salta hasta la bandera al final de cada nivel.\nSalta sobre los enemigos para vencerlos; tocarlos hace da\u00f1o.\nRecoge monedas y corazones, y encuentra la estrella escondida en cada nivel.\nLos carteles dan consejos \u00fatiles.",
         "\u00a1Enhorabuena!\nHas recuperado todas las estrellas y vencido al mago. \u00a1Gracias por jugar!",
         "2 o Arriba: saltar\n4 o Izquierda: izquierda\n6 o Derecha: derecha\n1 o 3: salto lateral\n5 o Fuego: disparar\nTecla de men\u00fa: pausa",
         "Star Hunt\nVersi\u00f3n 1.0\nUn juego de plataformas de diez niveles para m\u00f3viles Nokia.\n\u00a1Gracias por jugar!"},
        {"Seguir", "Salir del nivel", "FIN DE LA PARTIDA"},
        {"\u00a1Nivel superado!\nHas crecido: saltas m\u00e1s alto y con 5 lanzas un disparo. Cada disparo cuesta una moneda.",
         "\u00a1Nivel superado!\nTe han salido alas: pulsa saltar otra vez en el aire para planear.",
         "\u00a1Nivel superado!\nHas encontrado las ocho estrellas. \u00a1La puerta de la torre est\u00e1 abierta!",
         "La puerta de la torre sigue cerrada.\nEncuentra la estrella de cada uno de los ocho primeros niveles para abrirla."},
        {"Hace mucho tiempo, ocho estrellas m\u00e1gicas brillaban en el cielo. Una noche, un mago las rob\u00f3 y las escondi\u00f3 por todo el pa\u00eds.",
         "Sin las estrellas, el pa\u00eds cay\u00f3 en la sombra, y los monstruos salieron del bosque y del castillo.",
         "Ahora un peque\u00f1o h\u00e9roe parte en busca de las estrellas y de la torre del mago. \u00a1Buena suerte!"},
        {"\u00a1Bienvenido! Pulsa 4 y 6 para andar y 2 para saltar.",
         "Salta sobre los enemigos para vencerlos. \u00a1No los toques de lado!",
         "Cada nivel esconde una estrella. \u00a1Intenta encontrarla!"},
        {"Los corazones te curan.", "Sube las cuestas para llegar m\u00e1s alto.", "La bandera termina el nivel."},
        {"Las plataformas m\u00f3viles te llevan sobre los huecos.", "\u00a1Cuidado: algunos enemigos te lanzan cosas!",
         "Muy bien hasta ahora. La bandera est\u00e1 cerca."},
        {"Pulsa 5 para lanzar un disparo. Cada disparo cuesta una moneda.",
         "Los disparos vencen a los enemigos sobre los que no puedes saltar.", "Recoge monedas para tener m\u00e1s disparos."},
        {"Salta y pulsa saltar otra vez en el aire para planear.", "Planea sobre los grandes huecos que tienes delante.",
         "Pulsa saltar una vez m\u00e1s para dejar de planear."},
        {"La torre del mago est\u00e1 delante.", "Solo las ocho estrellas abren su puerta.", "\u00a1\u00c1nimo! El final est\u00e1 cerca."},
    },
    { // Italian
        {"Pausa", "Inizia", "OK", "Scegli", "Indietro"},
        {"Gioca", "Aiuto", "Opzioni", "Esci", "Come giocare", "Comandi", "Informazioni", "Lingua",
         "Foresta - Livello &1", "Grotte - Livello &1", "Castello - Livello &1", "Livello &1", "Audio", "Audio spento",
         "Audio acceso", "No, continua a giocare", "S\u00ec, esci dal gioco", "Giocare con l'audio?", "Continua", "Nuova partita",
         "Questo livello \u00e8 bloccato.\nCompleta prima il livello precedente.",
         "Livello completato!\nI tuoi progressi sono stati salvati.",
         "Corri e salta fino alla bandiera alla fine di ogni livello.\nSalta sui nemici per sconfiggerli; toccarli fa male.\nRaccogli monete e cuori, e trova la stella nascosta in ogni livello.\nI cartelli danno consigli utili.",
         "Congratulazioni!\nHai riportato tutte le stelle e sconfitto il mago. Grazie per aver giocato!",
         "2 o Su: salta\n4 o Sinistra: sinistra\n6 o Destra: destra\n1 o 3: salto laterale\n5 o Fuoco: spara\nTasto menu: pausa",
         "Star Hunt\nVersione 1.0\nUn gioco di piattaforme in dieci livelli per telefoni Nokia.\nGrazie per aver giocato!"},
        {"Riprendi", "Esci dal livello", "FINE PARTITA"},
        {"Livello completato!\nSei cresciuto: salti pi\u00f9 in alto e con 5 lanci un colpo. Ogni colpo costa una moneta.",
         "Livello completato!\nTi sono spuntate le ali: premi di nuovo salto in aria per planare.",
         "Livello completato!\nHai trovato tutte le otto stelle. Il portone della torre \u00e8 aperto!",
         "Il portone della torre resta chiuso.\nTrova la stella in ciascuno dei primi otto livelli per aprirlo."},
        {"Tanto tempo fa, otto stelle magiche brillavano nel cielo. Una notte un mago le rub\u00f2 e le nascose in tutto il paese.",
         "Senza le stelle il paese cadde nell'ombra, e i mostri uscirono dalla foresta e dal castello.",
         "Ora un piccolo eroe parte per ritrovare le stelle e raggiungere la torre del mago. Buona fortuna!"},
        {"Benvenuto! Premi 4 e 6 per camminare e 2 per saltare.", "Salta sui nemici per sconfiggerli. Non toccarli di lato!",
         "Ogni livello nasconde una stella. Prova a trovarla!"},
        {"I cuori ti curano.", "Sali sui pendii per arrivare pi\u00f9 in alto.", "La bandiera conclude il livello."},
        {"Le piattaforme mobili ti portano oltre i buchi.", "Attenzione: alcuni nemici ti lanciano oggetti!",
         "Bravo finora. La bandiera \u00e8 vicina."},
        {"Premi 5 per lanciare un colpo. Ogni colpo costa una moneta.", "I colpi sconfiggono i nemici su cui non puoi saltare.",
         "Raccogli monete per avere pi\u00f9 colpi."},
        {"Salta, poi premi di nuovo salto in aria per planare.", "Plana sopra i grandi buchi davanti a te.",
         "Premi salto ancora una volta per smettere di planare."},
        {"Davanti a te c'\u00e8 la torre del mago.", "Solo le otto stelle aprono il suo portone.", "Coraggio! La fine \u00e8 vicina."},
    },
    };

    /** The lines of one text entry in one language, entry 1 completed with the fixed lines. */
    static String[] lines(String[][] lang, int entry) {
        // Other entries are used as written, so every language must give them the same line count,
        // checked in texts.
        if (entry != 1) return lang[entry];
        String[] out = new String[E1_COUNT];
        for (String[] f : E1_FIXED) out[Integer.parseInt(f[0])] = f[1];
        if (lang[1].length != E1_LINES.length) throw new IllegalStateException("entry 1 count");
        for (int k = 0; k < E1_LINES.length; k++) out[E1_LINES[k]] = lang[1][k];
        return out;
    }

    static void texts() throws IOException {
        int[][] offsets = new int[11][5];
        int[] counts = new int[11];
        for (int v = 0; v < 5; v++) {             // D7..D11: entries 0..10, lines zero-terminated
            Out f = new Out();
            for (int e = 0; e < 11; e++) {
                String[] ls = lines(LANGS[v], e);
                // English sets the counts, since D6 keeps one line count per entry for all
                // languages.
                if (v == 0) counts[e] = ls.length;
                if (ls.length != counts[e]) throw new IllegalStateException("lang " + v + " entry " + e);
                offsets[e][v] = f.size();
                // check runs before the conversion, so an '@' in the source text fails while the
                // ones written here pass.
                for (String l : ls) f.z(check(l).replace("\n", " @"));
            }
            // The offsets go into D6 as shorts.
            if (f.size() > 0xFFFF) throw new IllegalStateException("text file too big");
            f.save("game/D" + (7 + v));
        }

        Out d6 = new Out();
        // 0: 15 hit boxes (x, y, width, height; signed, from the entity's anchor = bottom centre).
        // Entity byte 6 picks one. Fixed by the code: 0 shots (0x20009), 6 player slot (0x20018),
        // 11 moving platforms (0x30001); initLevel rewrites box 3's y (16 in form 0, else 5).
        int[][] boxes = {
            {-4, -8, 8, 8},     // 0 shot
            {-4, -8, 8, 8},     // 1 coin, small item
            {-6, -12, 12, 12},  // 2 pick-up, star
            {-8, 5, 16, 11},    // 3 (y set by initLevel)
            {-7, -14, 14, 14},  // 4 enemy 16x16
            {-7, -2, 14, 14},   // 5 level walker, anchored 12 px above its feet
            {-8, -16, 16, 16},  // 6 player slot
            {-12, -8, 24, 8},   // 7 lift 24x8
            {-8, -32, 16, 32},  // 8 goal, gate 16x32
            {-8, -8, 16, 8},    // 9 low hazard
            {-8, -16, 16, 16},  // 10 block 16x16
            {-12, -8, 24, 8},   // 11 moving platform
            {-16, -8, 32, 8},   // 12 wide platform
            {-6, -10, 12, 10},  // 13 flying enemy
            {-14, -30, 28, 30}, // 14 boss 32x32
        };
        // 15 boxes × 4 bytes = 60, where the language names start; negative values are written as
        // their low byte, -4 as FC.
        for (int[] b : boxes) for (int v : b) d6.b(v);
        // 60: the default text (file 6, offset 60, five lines): the language names.
        for (String n : LANGUAGE_NAMES) d6.z(n);
        // 11573: text index: default text file, then per entry its line count and, per
        // language, file number and offset.
        d6.at(11573).b(6);
        // 1 byte + 11 entries × (count + 5 × 3 bytes) = 177 bytes, ending exactly at 11750.
        for (int e = 0; e < 11; e++) {
            d6.b(counts[e]);
            for (int v = 0; v < 5; v++) d6.b(7 + v).s(offsets[e][v]);
        }
        // 11750: sixteen tables: count, then entries entry << 10 | line.
        d6.at(11750);
        for (int[][] t : TABLES) {
            d6.s(t.length);
            for (int[] r : t) {
                // The line must exist in its entry, so a table never points past an entry's end.
                if (r[1] >= counts[r[0]]) throw new IllegalStateException("table line " + r[0] + "/" + r[1]);
                // 10 bits of line, so lines up to 1023 and entries up to 63: {1, 39} is 1024 + 39
                // = 1063, unlike getText ids (entry << 16 | line).
                d6.s(r[0] << 10 | r[1]);
            }
        }
        d6.save("game/D6");

        // Lines the code asks for by number must exist.
        int[] used = {0x00004, 0x10008, 0x1000A, 0x1000B, 0x1000E, 0x10018, 0x1001C, 0x10024, 0x10026, 0x10027,
                      0x30003, 0x40002};
        for (int id : used) if ((id & 0xFFFF) >= counts[id >> 16]) throw new IllegalStateException("line " + id);
        System.out.print("sign lines (entry << 16 | line):");
        for (int e = 5; e <= 10; e++) System.out.printf(" 0x%X..0x%X", e << 16, (e << 16) + counts[e] - 1);
        System.out.println();
    }

    /** "&N" must be a whole word, and "@" is written only by the line-break conversion. */
    static String check(String l) {
        int a = l.indexOf('&');
        // "&N" must start the line or follow a space and be one digit 1..9 followed by the end or
        // a space: "Level &1" passes, "&10" and "x&1" fail.
        if (l.indexOf('@') >= 0 || a >= 0 && !((a == 0 || l.charAt(a - 1) == ' ') && l.substring(a + 1).matches("[1-9]( .*)?")))
            throw new IllegalStateException("bad marker: " + l);
        return l;
    }
}

// Level data generator: writes D1, D2 (tiles, blocks, tile attributes) and D3, D4, D5 (level
// records and block maps) into src/main/resources/game; MakeResources.main calls it.
// All numbers little-endian (GameCanvas.readShort); offsets are the ones GameCanvas names:
//   D1/D2: paint -> loadStage: palette at 0, count at 512, tiles at 513, blocks at 4929 (D1) / 4097 (D2).
//   D3/D4/D5: records at the skipBytes offsets of loadLevel, maps at the loadStage offsets.
final class Levels {
    // ---- tiles -------------------------------------------------------------------------------
    // id: 0 sky, 1 dirt, 2 grass, 3 ramp up "/", 4 ramp down "\", 5,6 gentle up (low, high half),
    //     7,8 gentle down (high, low half), 9 wall, 10 one-way platform, 11 sign post
    // collision type (low nibble of the attribute, getTileAt): 0 empty, 1 solid, 2..7 slopes
    // (applySlope), 8 wall (probeSides pushes the player back 3 px).
    static final int[] TYPE = {0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 1, 0};
    // flat colour index of each tile in palette bank 0 (slopes: sky above the surface, dirt below)
    static final int SKY = 0, DIRT = 1, GRASS = 2;
    /**
     * Slope entries are not read: pix colours slope tiles from surf.
     */
    static final int[] COLOUR = {SKY, DIRT, GRASS, 0, 0, 0, 0, 0, 0, 3, 4, 5};
    // 4-4-4 RGB: sky, dirt, grass, wall, platform, sign
    static final int[] PAL_D1 = {0x6AF, 0x852, 0x3B3, 0x888, 0xB73, 0xFE5};
    /**
     * Palette entries past these six are written as 0.
     */
    static final int[] PAL_D2 = {0x225, 0x534, 0x5A9, 0x99A, 0x86C, 0xFD4};

    // surface y inside a tile of slope type t at x offset dx (0..7), exactly as applySlope
    static int surf(int t, int dx) {
        // y counts down from the tile top, so 8 is an empty column. Types 4 then 5 give
        // 8,8,7,7,6,6,5,5 then 4,4,3,3,2,2,1,1.
        switch (t) {
            case 2: return 8 - dx;             // rises to the right, one pixel per pixel
            case 3: return dx;                 // falls to the right
            case 4: return 8 - (dx >> 1);      // 4 then 5: rises 8 px over 16
            case 5: return 4 - (dx >> 1);
            case 6: return dx >> 1;            // 6 then 7: falls 8 px over 16
            case 7: return 4 + (dx >> 1);
            default: return 0;
        }
    }

    // ---- 4x4 blocks (tile ids as hex digits, rows top to bottom) --------------------------------
    static final String BLOCK_CHARS = ".#D/\\uhnPLsW";
    static final String[] BLOCKS = {
        "0000000000000000", // .  sky
        "2222111111111111", // #  ground, grass on top
        "1111111111111111", // D  dirt (under hills)
        "0003003103113111", // /  45 degree ramp up one block (32 px), to a # block
        "4000140011401114", // \  45 degree ramp down one block
        "0000000000565611", // u  gentle ramp up half a block (16 px)
        "0000000022221111", // h  half-block plateau
        "0000000078001178", // n  gentle ramp down half a block
        "00000000aaaa0000", // P  one-way platform 16 px above the block bottom
        "0000000009900990", // L  low wall, 16x16 px of type 8 (jump over it)
        "0000000000b000b0", // s  sign post (decoration; the sign itself is an area record)
        "9999999999999999", // W  wall: the last column, so the player (pinned at map width - 3) never
                            //    probes x + 3 past the map edge (probeSides)
    };

    static MakeResources.Out tileFile(int[] pal, int blockOffset) {
        MakeResources.Out b = new MakeResources.Out();
        for (int i = 0; i < 256; i++) b.s(i < pal.length ? pal[i] : 0);   // 0: palette, 256 shorts
        // Tile count minus one: 12 tiles write 11.
        b.b(TYPE.length - 1);                                             // 512: tile count - 1
        for (int t = 0; t < TYPE.length; t++)                             // 513: 32 bytes a tile
            for (int y = 0; y < 8; y++)
                for (int x = 0; x < 8; x += 2) b.b(pix(t, x, y) | pix(t, x + 1, y) << 4); // left pixel low nibble
        b.at(blockOffset);
        b.b(BLOCKS.length);                                               // block count (signed byte, <128)
        // 16 tile ids a block, row by row, as hex digits.
        for (String s : BLOCKS) for (int i = 0; i < 16; i++) b.b(Character.digit(s.charAt(i), 16));
        b.b(TYPE.length);                                                 // attribute count
        for (int t : TYPE) b.b(t);                                        // bank 0 << 4 | type
        return b;
    }

    static int pix(int t, int x, int y) {
        // Other tiles are one flat colour; a slope is sky above its surface, grass on it and dirt
        // below.
        if (TYPE[t] < 2 || TYPE[t] > 7) return COLOUR[t];
        int s = surf(TYPE[t], x);
        return y < s ? SKY : y == s ? GRASS : DIRT;
    }

    // ---- levels ---------------------------------------------------------------------------------
    // Each level: world (1 or 3), the terrain of block row 2 (rows 0-1 are sky, row 3 ground; the
    // last column is a full wall), and entities "<code><x>" placed on the surface at x
    // ("O100*11" = 11 of them 8 px apart).  Codes:
    //   S player start (-1)        G goal 0x20024        P power item 0x20023
    //   C/K/M coins 0x2000D/E/F    H heart 0x20010       O life piece 0x20012 (11 = one life)
    //   E enemy with a patrol range of x-24..x+24: world 1 0x30004 (sheet 3), world 3 0x4000E (sheet 4)
    //   T sign area (kind 14) around x, text line 0 of the level's text entry
    static final String[][] LEVELS = {   // route: hold Right, Up to jump; stomp or jump each E
        {"1", "..s.../#\\....W",   "S24 T76 C104 H120 O128*11 P240 E320 G384"},            // 1 hill
        {"1", "..s..un..L...W",    "S24 T76 C100 H116 O128*11 E256 P344 G384"},            // 2 gentle hill, low wall
        {"1", "..s/#\\..P..L..W",  "S24 T76 O100*11 P144 H220 C264 K272 M280 E316 G416"},  // 3 hill, platform, wall
        {"1", "..s.uhn./#\\...W",  "S24 T76 C100 K108 M116 O128*11 H240 P304 E384 G416"},  // 4 two hills
        {"3", ".../#\\.P..L..W",   "S24 C40 K48 M56 O100*11 P144 H236 E288 G384"},         // 5 hill, platform, wall
        {"3", "..unL.../#\\...W",  "S24 O40*11 C168 K176 M184 E224 P304 H360 E392 G416"},  // 6 two enemies
        {"3", "..s./##\\..P.L.W",  "S24 T76 O100*11 P192 E288 C328 K336 M344 H360 G416"},  // 7 wide hill
        {"3", "..uhn.L.../#\\.P..W", "S24 O64*11 H236 E280 P368 C456 K464 M472 G512"},      // 8 longest
        {"3", "..s/#\\...W",       "S24 T76 C40 K48 M56 O100*3 H144 E224 G256"},           // 9 (record <= 150 bytes)
        {"3", ".../#\\..un..L..W", "S24 C40 K48 M56 O100*11 E224 H240 E352 G448"},         // 10 no power item
    };
    // sign id byte: high nibble = text line + 1 (collectedKind, screen 18), low nibble = bit
    // in the saved pickup flags (checkPickup); one bit per sign, bit 11 avoided (level 9 uses it)
    static final int[] SIGN_BIT = {0, 1, 2, 3, -1, -1, 4, -1, 5, -1};

    // where each level goes: file, record offset (loadLevel), map offset (paint), limit
    // of the record (= map offset) and of the map (= next record offset, or none)
    static final int[][] PLACE = {
        {3, 0, 250, 360}, {3, 360, 762, 904}, {3, 904, 1590, 1796}, {3, 1796, 2688, 1 << 20},
        {4, 0, 562, 839}, {4, 839, 1593, 2099}, {4, 2099, 3035, 3517}, {4, 3517, 4529, 1 << 20},
        {5, 0, 150, 192}, {5, 192, 586, 1 << 20},
    };

    static void writeAll() throws Exception {
        tileFile(PAL_D1, 4929).save("game/D1");
        tileFile(PAL_D2, 4097).save("game/D2");
        // records and maps lie at rising offsets in each file, so each is written after the last
        MakeResources.Out[] files = {null, null, null, new MakeResources.Out(), new MakeResources.Out(), new MakeResources.Out()};
        for (int l = 0; l < 10; l++) {
            int[] p = PLACE[l];
            char[][] map = buildMap(LEVELS[l][1]);
            byte[] rec = record(l, map), mb = mapBytes(map);
            // A record is 6 + 12 per entity + 2 + 8 per area + 2 + 6 per patrol: level 1, with 17
            // entities, one sign and one enemy, is 6 + 204 + 10 + 8 = 228 of 250; its 14-block map
            // is 2 + 56 = 58 of 110.
            if (rec.length > p[2] - p[1] || mb.length > p[3] - p[2])
                throw new IllegalStateException("level " + (l + 1) + " too big: record " + rec.length + ", map " + mb.length);
            // at() also fails when a level runs into the one written before it in the same file.
            files[p[0]].at(p[1]).writeBytes(rec);
            files[p[0]].at(p[2]).writeBytes(mb);
            System.out.println("level " + (l + 1) + ": D" + p[0] + " record " + p[1] + "+" + rec.length
                + " (limit " + (p[2] - p[1]) + "), map " + p[2] + "+" + mb.length + " (" + map[0].length + "x4 blocks)");
        }
        for (int f = 3; f <= 5; f++) files[f].save("game/D" + f);
    }

    // block letters [row][column]: rows 0-1 sky, row 2 from the level string, row 3 ground
    // ('D' under solid ground so no grass shows inside a hill); last column a wall everywhere
    static char[][] buildMap(String row2) {
        int w = row2.length();
        char[][] m = new char[4][w];
        for (int x = 0; x < w; x++) {
            char c = row2.charAt(x);
            m[0][x] = m[1][x] = '.';
            m[2][x] = c;
            // Hill blocks (#, D, slopes, u, h, n) get plain dirt below; sky, P, L and s get
            // grass-topped ground, the surface walked on.
            m[3][x] = "#D/\\uhn".indexOf(c) >= 0 ? 'D' : '#';
        }
        // The wall overrides whatever row 2 put in the last column.
        for (int y = 0; y < 4; y++) m[y][w - 1] = 'W';
        return m;
    }

    static byte[] mapBytes(char[][] m) {
        MakeResources.Out b = new MakeResources.Out();
        // A signed byte, so at most 127 blocks.
        b.b(m[0].length);                                  // width in blocks (signed byte)
        b.b(m.length);                                     // height in blocks
        // A letter not in BLOCK_CHARS gives -1, written as 255.
        for (char[] row : m) for (char c : row) b.b(BLOCK_CHARS.indexOf(c)); // block ids, row by row
        return b.toByteArray();
    }

    static int tileAt(char[][] m, int px, int py) {
        // 32 px blocks of 8 px tiles: px 76 is block column 2, tile column 1.
        String blk = BLOCKS[BLOCK_CHARS.indexOf(m[py >> 5][px >> 5])];
        return Character.digit(blk.charAt(((py >> 3) & 3) * 4 + ((px >> 3) & 3)), 16);
    }

    // y of the first non-empty surface from the top at x (the player's feet y standing there)
    static int ground(char[][] m, int x) {
        // 4 blocks × 4 tiles = 16 tile rows; sign post tiles, type 0, are passed over like sky.
        for (int row = 0; row < 16; row++) {
            int t = TYPE[tileAt(m, x, row * 8)];
            // A solid tile gives its top edge (surf 0); a slope adds its surface at x & 7.
            if (t != 0) return row * 8 + surf(t, x & 7);
        }
        // Row 3 is solid in every column, so this is never reached; an x past the map fails in
        // tileAt with an index error instead.
        throw new IllegalStateException("no ground at x " + x);
    }

    // level record (loadLevel): shorts entity count, moving-tile count, shot count;
    // per entity x, y and 8 bytes; short area count + 8-byte areas; short patrol count + 3 shorts
    static byte[] record(int l, char[][] m) {
        boolean world1 = LEVELS[l][0].equals("1");
        MakeResources.Out ent = new MakeResources.Out(), area = new MakeResources.Out(), patrol = new MakeResources.Out();
        int n = 0, areas = 0, patrols = 0;
        for (String tok : LEVELS[l][2].split(" ")) {
            char c = tok.charAt(0);
            String[] xs = tok.substring(1).split("\\*");
            // "O100*11" is x0 100 and 11 copies, at 100, 108, ..., 180.
            int x0 = Integer.parseInt(xs[0]), cnt = xs.length > 1 ? Integer.parseInt(xs[1]) : 1;
            for (int k = 0; k < cnt; k++) {
                int x = x0 + 8 * k, g = ground(m, x);
                if (c == 'T') {                       // sign: head (y - 15) inside the box opens it
                    area.s(x - 10).s(g - 32).b(28).b(32).b(14).b(0x10 | SIGN_BIT[l]);
                    areas++;
                    continue;
                }
                // anchor y (sprites and boxes are anchored at the bottom centre); box = D6 hit box
                // index (byte 6): 1 (-4,-8,8,8), 2 (-6,-12,12,12), 5 (-7,-2,14,14),
                // 8 (-8,-32,16,32); the start marker is never tested (hidden by initLevel)
                int type, y, box;
                switch (c) {
                    case 'S': type = -1;      y = g;     box = 9; break;
                    case 'G': type = 0x20024; y = g;     box = 8; break;
                    case 'P': type = 0x20023; y = g - 4; box = 2; break;
                    case 'C': type = 0x2000D; y = g - 4; box = 1; break;
                    case 'K': type = 0x2000E; y = g - 4; box = 1; break;
                    case 'M': type = 0x2000F; y = g - 4; box = 1; break;
                    case 'H': type = 0x20010; y = g - 4; box = 1; break;
                    case 'O': type = 0x20012; y = g - 4; box = 1; break;
                    case 'E':   // enemies: anchor 12 px above the feet (stepSprite keeps 0x30004 there,
                                // and collectVisibleEntities only tests anchors within feet-24..feet+8,
                                // so a stomp needs the anchor near the top of the box)
                        type = world1 ? 0x30004 : 0x4000E; y = g - 12; box = 5;
                        // n is still this enemy's own index; it is counted up only after its bytes
                        // are written.
                        patrol.s(n).s(x - 24).s(x + 24);
                        patrols++;
                        break;
                    default: throw new IllegalStateException("code " + c);
                }
                // bytes: 0 frame, 1 speed, 2 type low (signed), 3 flags, 4 mode, 5 counter, 6 box, 7 type >> 16
                // entityState = (signed) byte 2 + (byte 7 << 16), so -1 is FF with byte 7 = 0
                int lo = (byte) type, hi = (type - lo) >> 16;
                ent.s(x).s(y).b(0).b(0).b(lo).b(0).b(0).b(0).b(box).b(hi);
                n++;
            }
        }
        MakeResources.Out r = new MakeResources.Out();
        r.s(n).s(0).s(0).writeBytes(ent.toByteArray());      // no moving tiles, no shots
        r.s(areas).writeBytes(area.toByteArray());
        r.s(patrols).writeBytes(patrol.toByteArray());
        return r.toByteArray();
    }
}
