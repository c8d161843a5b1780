/*
 * Runs a sliding fifteen-tile puzzle on a fixed 176x208 full-screen canvas, with splash screens,
 * data-driven menus, a best-times table with name entry, sounds and record-store saves, all held
 * in static fields. The constructor detects the device and hands task 1 to run on a new thread,
 * which loads resources in initGame while waitForRepaint lets paint show the splashes; once
 * started is set, every paint calls update and requests the next repaint. update first runs a
 * queued command (pendingState) or applies nextState, then draws by screenState: 100 splashes, 101
 * the game, 102 name entry, 120 and above the menu levels. Key presses become actions in
 * keyToAction, set keyMask bits and go to the handler for the current screenState; releases are
 * cleared only after the next paint. Inside state 101, gamePhase steps from the start panel and
 * shuffle (0) to play (1), the picture reveal after a solve (2) and the result panel (3).
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class PuzzleCanvas extends FullCanvas implements Runnable {
	/**
	 * Frame ids drawn at paragraph marks in text layouts; only the first element is read, by
	 * drawScreen.
	 */
	public static final int[] labelIds = { 11 };

	/**
	 * The Graphics of the paint call in progress; useScreenGraphics makes it the drawing target.
	 */
	public static Graphics screenGraphics;

	/**
	 * Target of every helper that draws through the logical clip; it is switched between the
	 * screen and bufferGraphics, and the helpers leave their own clip set on it.
	 */
	public static Graphics activeGraphics;

	/**
	 * Off-screen 176x208 copy of the current menu; list rows are kept in it at row index modulo
	 * visibleCount, so scrolling redraws just one row and drawScreen rotates the rows while
	 * copying.
	 */
	public static final Image backBuffer;

	public static final Graphics bufferGraphics;

	/**
	 * Part tables from loadData, indexed by part id: the image slot each part is cut from, the
	 * offset subtracted from the draw point so the part's area of that image lands there, and the
	 * part's box used for clipping.
	 */
	public static byte[] partImageIndex;

	public static byte[] partOffsetX;

	public static byte[] partOffsetY;

	public static byte[] partWidth;

	public static byte[] partHeight;

	/**
	 * Per frame, the first index into framePartIds, partX and partY; a frame's list runs until the
	 * first negative part id.
	 */
	public static short[] frameStart;

	/**
	 * Position of each frame entry relative to the frame's draw point, parallel to framePartIds.
	 */
	public static byte[] partX;

	public static byte[] partY;

	public static short[] framePartIds;

	/**
	 * Loaded images by slot; slots 1 to 6 are fixed indices, and slot 0 holds the first splash or
	 * whichever stage image (index above 6) is loaded.
	 */
	public static Image[] images;

	/**
	 * Right shifts used by shiftValue: entry 1 halves a size for centring and entry 2 takes the
	 * full size for right or bottom alignment.
	 */
	private static final int[] shiftTable;

	/**
	 * Logical clip rectangle kept by setClipRect; the Graphics clip only follows it when a helper
	 * applies it.
	 */
	private static int clipX;

	private static int clipY;

	/**
	 * clipRight and clipBottom are cached as x plus width and y plus height for the rejection
	 * tests in intersectsClip.
	 */
	private static int clipRight;

	private static int clipBottom;

	private static int clipWidth;

	private static int clipHeight;

	/**
	 * Start offsets of text entries in dataBlob: entry i spans dataOffsets[i] up to dataOffsets[i
	 * + 1], so the array has one more offset than there are entries.
	 */
	public static short[] dataOffsets;

	/**
	 * Bytes of every text entry, each byte a glyph code for drawGlyph; initNameEntry also reads
	 * entry 24 as two small numbers and entry 25 as the letter grid.
	 */
	public static byte[] dataBlob;

	/**
	 * Font tables with one entry per font (only font 0 exists): per-glyph position in the font
	 * image and advance width, then per font the glyph height, the advance of negative control
	 * codes, and advanceBias, the spacing added after every glyph.
	 */
	private static final byte[][] imageOffsetX;

	private static final byte[][] imageOffsetY;

	private static final byte[][] imageWidths;

	private static final byte[] imageHeights;

	private static final byte[] imageBaseAdvance;

	private static final byte[] advanceBias;

	/**
	 * fontImages[font] stays null until loadFontEntry fills it, and a filled entry makes later
	 * calls skip reloading.
	 */
	private static final Image[] fontImages;

	/**
	 * Number of best-time slots: computeRows(13, 195, 10) gives (195 - 13 - 6) / 10 = 17, capped
	 * here to 10.
	 */
	public static final int slotCount = Math.min(10, computeRows(13, 195, 10));

	public static final int lastSlot;

	/**
	 * Tables indexed by a level's kind (levelData[0]). layoutKinds gives 0 for a plain list, 1 for
	 * a looping selection list, 2 for wrapped text and 3 for the best-times table.
	 */
	public static final byte[] layoutKinds;

	/**
	 * alignModes: 0 places row text at contentLeft, 1 centres it between contentLeft and
	 * contentRight; it is passed on to drawText as its align value.
	 */
	public static final byte[] alignModes;

	public static final byte[] listFonts;

	public static final byte[] rowSpacings;

	public static final byte[] rowOffsetsTable;

	/**
	 * Digit key tables indexed by key minus KEY_NUM0, with '*' at 10 and '#' at 11; in the default
	 * table 2, 4, 6 and 8 give up, left, right and down and 5 selects, and keyActions3650 also
	 * maps 3 to left and 9 to right.
	 */
	public static final int[] keyActions;

	public static final int[] keyActions3650;

	public static final int[] keyActionsSx1;

	/**
	 * Time at which the current splash may give way to the next; updateIntro sets it to now plus
	 * frameDuration on each intro paint.
	 */
	public static long deadline;

	public static long frameDuration;

	/**
	 * Splash step: even values ask the next intro paint to draw something and move to the
	 * following odd value, odd values wait for the deadline; 6 fills the screen white until
	 * loadStartup sets 0.
	 */
	private static int phase;

	public static int tickCount;

	/**
	 * True when itemCount exceeds visibleCount; it adds the scroll bar and narrows the rows by 4
	 * pixels.
	 */
	public static boolean needsScroll;

	/**
	 * In loop mode up and down move the selection with wraparound and the view follows it;
	 * otherwise up and down scroll the view and no row is selected.
	 */
	public static boolean loopMode;

	public static int layoutKind;

	/**
	 * Pixel step between rows; name entry reuses it as the letter grid's row step.
	 */
	public static int rowHeight;

	public static int rowOffset;

	/**
	 * Left margin of row text; name entry reuses it as the x of the first grid column.
	 */
	public static int contentLeft;

	public static int contentWidth;

	public static int contentRight;

	/**
	 * Shared by three screens: the x of row text in lists, the signed slide distance on the main
	 * menu, and the column step of the name-entry grid.
	 */
	public static int slideOffset;

	public static int alignMode;

	/**
	 * y of the first list row; in name entry, of the first grid row.
	 */
	public static int firstRowY;

	public static int listFont;

	/**
	 * Current level array: [0] kind, [1] title text, [2] and [3] soft key texts, [4] selected
	 * item, [5] back target, then one text per item and, for looping lists, one target per item;
	 * text levels hold their text index at [6].
	 */
	public static short[] levelData;

	/**
	 * Bit i hides item i: its row is left blank and the selection skips it.
	 */
	public static int hiddenMask;

	public static int itemCount;

	/**
	 * First visible list item; name entry reuses it as the cursor cell in the letter grid.
	 */
	public static int scrollPos;

	/**
	 * Rows that fit in the box; on the main menu it holds the previous selection during a slide,
	 * and in name entry the number of grid columns.
	 */
	public static int visibleCount;

	/**
	 * Selection to force on the next loadLevel, or -1 for none; set to 0 when the menu is entered
	 * from the game.
	 */
	public static int pendingSlot;

	/**
	 * Auto-repeat time for held up or down on scrolling lists, 0 while no such key is held.
	 */
	private static long nextMoveTime;

	/**
	 * Start of the main menu slide; 0 makes the elapsed time huge, so the slide reads as finished.
	 */
	private static long slideStartTime;

	/**
	 * Glyph codes of the name being typed, inputLen of them; it is saved with the settings, so the
	 * last name stays as the starting text.
	 */
	public static final byte[] inputBuf;

	public static int inputLen;

	/**
	 * Best-times row to highlight when the table is next laid out, -1 for none; loadLevel resets
	 * it after drawing.
	 */
	public static int selectedEntry;

	/**
	 * Best-times table sorted by time in seconds, fastest first; 100000 marks an empty slot and is
	 * drawn as 0 and 0.
	 */
	public static final byte[][] entryNames;

	public static final byte[] entryLengths;

	public static final int[] entryTimes;

	/**
	 * Source and bounds for layoutText; loadLevel points them at one dataBlob entry.
	 */
	public static byte[] textData;

	public static int textStart;

	public static int textEnd;

	/**
	 * Start offset of each wrapped line; drawSlot draws line i up to, not including, lineStarts[i
	 * + 1] - 1, which drops the space or break byte ending it, and the last entry is textEnd + 1
	 * so the final line runs to textEnd.
	 */
	private static final int[] lineStarts;

	/**
	 * Row index just after each paragraph mark (code -5), where drawScreen draws the labelIds
	 * frame; holds up to 10.
	 */
	private static final int[] lineBreakRows;

	private static int breakCount;

	/**
	 * screenState is the screen shown; nextState requests a change on the next update (0 for none,
	 * 200 and up are commands), and pendingState holds such a command for one more frame.
	 */
	public static int screenState;

	public static int nextState;

	public static int pendingState;

	/**
	 * Options level: kind 1, two items whose targets 2 and 1 toggle music and sound, back target
	 * 4.
	 */
	private static final short[] defaultLevel;

	public static short[][] levels;

	/**
	 * Cycles 0, 1, 2; the options screen draws it as text 14 + themeIndex.
	 */
	public static int themeIndex;

	/**
	 * Set when an option changes and cleared on entering the options screen; on back it picks
	 * command 202 (save settings, then menu) over plain 120.
	 */
	private static boolean pendingRedraw;

	/**
	 * Keeps menu music from restarting on every menu change; cleared when a game starts.
	 */
	private static boolean musicStarted;

	public static boolean hasSave;

	/**
	 * Bit (1 << action) for each action whose key is down; paint clears released bits after its
	 * update, so a tap shorter than a frame is still seen once.
	 */
	public static int keyMask;

	/**
	 * While set, game updates stop and only action 21 gets through, clearing it.
	 */
	public static boolean dialogOpen;

	/**
	 * A game is in progress: the resume item shows and the best-times level shows text 2 as its
	 * right label.
	 */
	public static boolean playing;

	/**
	 * Highest stage image index, found by countImages; reaching it ends the run.
	 */
	public static int imageCount;

	/**
	 * 1 down, 2 up, 3 right, 4 left: the direction the tile slides in drawMovingTile.
	 */
	public static int moveDir;

	/**
	 * Position of the blank after each swap; tryMove steps one cell from it to pick the tile that
	 * slides in.
	 */
	public static int moveCol;

	public static int moveRow;

	/**
	 * Where the blank was before the last swap, which now holds the moving tile.
	 */
	public static int blankCol;

	public static int blankRow;

	/**
	 * Makes the next updateStart reset board, timer, doors and panel.
	 */
	public static boolean pendingNewGame;

	public static boolean animating;

	/**
	 * Current and final pixel position of the sliding tile.
	 */
	public static int animX;

	public static int animY;

	public static int targetX;

	public static int targetY;

	/**
	 * 0 or 1 nudges that flip every 200 ms so the marks around the blank jiggle.
	 */
	public static int blinkA;

	public static int blinkB;

	/**
	 * Panel animation chain: panelGrowing leads to lineGrowing, then lineDrawn, headerShown,
	 * showTitle, and finally titleShown and panelReady; panelShrinking moves the panel back toward
	 * its start size.
	 */
	public static boolean panelGrowing;

	public static boolean panelShrinking;

	public static boolean headerShown;

	public static boolean showTitle;

	public static boolean lineGrowing;

	public static boolean lineDrawn;

	public static boolean titleShown;

	/**
	 * Panel rectangle; resetPanel makes it 44x2 at (66, 104).
	 */
	public static int panelX;

	public static int panelY;

	public static int panelWidth;

	public static int panelHeight;

	/**
	 * End x of the line under the panel header, growing 6 pixels a frame.
	 */
	public static int panelLineX;

	/**
	 * Positions of the four quarter sprites of image 6 while they slide in (the door values) and
	 * out (the close values) in drawPanelWipe.
	 */
	public static int leftDoorX;

	public static int topDoorY;

	public static int rightDoorX;

	public static int bottomDoorY;

	public static int leftCloseX;

	public static int topCloseY;

	public static int rightCloseX;

	public static int bottomCloseY;

	/**
	 * Step flags of drawPanelWipe; each step clears its own flag and sets the next one's.
	 */
	public static boolean openLeft;

	public static boolean openTop;

	public static boolean openRight;

	public static boolean openBottom;

	public static boolean closeBottom;

	public static boolean closeRight;

	public static boolean closeTop;

	public static boolean closeLeft;

	/**
	 * Indexed board[col][row]; tiles 1 to 15 and 0 for the blank, solved in row-major order with
	 * the blank bottom right.
	 */
	public static int[][] board;

	/**
	 * Sprite rectangles {x, y, width, height} inside an image sheet: 0 the tile, 1 to 4 the marks
	 * around the blank, 5 to 13 the digits 1 to 9, 14 the digit 0, 15 to 18 the screen quarters,
	 * 19 the bottom corner sprite.
	 */
	public static int[][] spriteRects;

	private static Random rng;

	/**
	 * Start of the current 200 ms blink period, restarted whenever flickerArmed is set.
	 */
	private static long flickerStart;

	private static boolean flickerArmed;

	/**
	 * Image index of the picture revealed after a solve; starts at 7 and steps up per solved board
	 * to imageCount.
	 */
	public static int stageIndex;

	/**
	 * 0 start, 1 play, 2 reveal, 3 result panel.
	 */
	public static int gamePhase;

	/**
	 * introActive: solved board and panel waiting for a key; outroActive: image 6 shown before the
	 * shuffle.
	 */
	public static boolean introActive;

	public static boolean outroActive;

	/**
	 * Set while the reveal's stage image is loaded, so it is loaded once per solve and freed in
	 * updateResults.
	 */
	public static boolean exitActive;

	/**
	 * Play time; secondStart is when the second being counted began, secondTicking whether one is
	 * being timed.
	 */
	public static int minutes;

	public static int seconds;

	public static long secondStart;

	public static boolean secondTicking;

	/**
	 * Set when the reveal ends, which shows the soft key.
	 */
	public static boolean exitShown;

	/**
	 * Set by the key that confirms the reveal; updateResults acts on it.
	 */
	public static boolean resultsShown;

	public static boolean panelReady;

	/**
	 * When set, a new game keeps stageIndex instead of going back to 7.
	 */
	public static boolean keepLevel;

	/**
	 * New game must wait for the panel and a key before shuffling.
	 */
	public static boolean pendingNewGameFlag;

	/**
	 * The start phase skips the wait and goes straight to the shuffle.
	 */
	public static boolean pendingResume;

	/**
	 * Moves recorded by handleInput during play, used by tryMove alongside keyMask.
	 */
	private static boolean pendingUp;

	private static boolean pendingDown;

	private static boolean pendingLeft;

	private static boolean pendingRight;

	/**
	 * Makes the next intro frame restart introStart.
	 */
	public static boolean firstFrame;

	public static long introStart;

	/**
	 * Lets drawIntroFrame draw; cleared when a round restarts after the result checks.
	 */
	public static boolean introRunning;

	/**
	 * Plays the reveal sound on the next wipe frame and the move sound after tryMove.
	 */
	public static boolean startSoundPending;

	public static boolean moveSoundPending;

	/**
	 * Written to and read from the save record.
	 */
	public static int spareA;

	public static int spareB;

	public static boolean musicOn;

	public static boolean soundOn;

	/**
	 * Row of sampleSizes: 0 uses samples for all five tracks, 1 uses MIDI for tracks 0 and 4.
	 */
	public static int platformIndex;

	/**
	 * Per track, lets it start inside the 250 ms gap; all five start true.
	 */
	private static final boolean[] soundAllowed;

	/**
	 * Per platform and track: a positive value is the sample length loaded by loadSamples, 0 means
	 * a MIDI player from loadMidi.
	 */
	private static final int[][] sampleSizes;

	private static final Sound[] sounds;

	private static Player[] players;

	/**
	 * Time before which a track whose soundAllowed entry is false may not start.
	 */
	private static long nextSoundTime;

	/**
	 * Track started last, -1 after stopSound.
	 */
	private static int playingSound;

	public static PuzzleCanvas instance;

	/**
	 * Chosen by the prefix of the microedition.platform property; deviceKind selects text 21, 22
	 * or 23 for the level that shows text 21.
	 */
	public static boolean isNokia3650;

	public static boolean isSX1;

	public static boolean unknownDevice;

	public static int deviceKind;

	public static String platformKey;

	/**
	 * Set by paint after update; waitForRepaint spins on it.
	 */
	public static boolean frameDone;

	/**
	 * Set once loading is done; from then on each paint asks for another, giving a continuous
	 * frame loop.
	 */
	private static boolean started;

	/**
	 * Task handed to run; startThread waits for it to be taken before setting another.
	 */
	public static int pendingTask;

	/**
	 * Bits of actions whose key went up during this frame, removed from keyMask after the next
	 * update.
	 */
	public static int releaseMask;

	/**
	 * Draws straight to the screen with a full-screen logical clip; paint calls this before every
	 * update.
	 */
	private static void useScreenGraphics() {
		activeGraphics = screenGraphics;
		setClipRect(0, 0, 176, 208);
	}

	/**
	 * Draws into the back buffer with a full-screen logical clip; menu layout and scrolling use
	 * it.
	 */
	private static void useBufferGraphics() {
		activeGraphics = bufferGraphics;
		setClipRect(0, 0, 176, 208);
	}

	/**
	 * Copies the back buffer to the target at (x, y) through the logical clip; drawScreen passes a
	 * negative y to shift wrapped rows.
	 */
	private static void drawBuffer(final int x, final int y) {
		activeGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
		activeGraphics.drawImage(backBuffer, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Reads the part and frame tables that follow the text tables in "/d": a part count and five
	 * byte arrays, a frame count and frame starts, then an entry count with ids, x and y. The
	 * order must match the resource; an exception leaves the rest unread.
	 */
	private static void loadData(final DataInputStream stream) {
		try {
			final int subCount = stream.readShort();
			System.out.println(subCount + " subs.");
			PuzzleCanvas.partImageIndex = readBytes(stream, subCount);
			PuzzleCanvas.partOffsetX = readBytes(stream, subCount);
			PuzzleCanvas.partOffsetY = readBytes(stream, subCount);
			PuzzleCanvas.partWidth = readBytes(stream, subCount);
			PuzzleCanvas.partHeight = readBytes(stream, subCount);
			final int frameCount = stream.readShort();
			System.out.println(frameCount + " frames.");
			PuzzleCanvas.frameStart = readShorts(stream, frameCount);
			final int partCount = stream.readShort();
			System.out.println(partCount + " parts.");
			PuzzleCanvas.framePartIds = readShorts(stream, partCount);
			PuzzleCanvas.partX = readBytes(stream, partCount);
			PuzzleCanvas.partY = readBytes(stream, partCount);
		} catch (Exception ex) {
		}
	}

	private static void loadImage(final int index) {
		try {
			// Stream from resource "/i" plus the index; a failure is swallowed and the slot keeps
			// its old image.
			final DataInputStream stream = openResource("/i" + index);
			int slot = index;
			// Indices above 6 are stage images. They all share slot 0 with the first splash, so
			// only one can be held at a time. unloadImage and drawImageAt map them the same
			// way.
			if (index > 6) {
				slot = 0;
				System.out.println("Image index = " + index);
			}
			PuzzleCanvas.images[slot] = readImage(stream);
			stream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * A stored chunk is a short length, -1 meaning absent, followed by the body and four more
	 * bytes; it is rewritten as int length, the given int type, then those length + 4 bytes.
	 */
	private static final void copyChunk(final DataInputStream input, final DataOutputStream output,
			final int type) throws Exception {
		short length;
		if ((length = input.readShort()) == -1) {
			return;
		}
		final byte[] chunk = new byte[length + 4];
		input.read(chunk);
		output.writeInt(length);
		output.writeInt(type);
		output.write(chunk);
	}

	/**
	 * Rebuilds an image from the compact stream: a fixed eight-byte header, four optional chunks
	 * in fixed order through copyChunk, then a fixed zero-length closing block, all decoded by
	 * Image.createImage. The stream must hold the chunks in this order.
	 */
	private static final Image readImage(final DataInputStream stream) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output;
		(output = new DataOutputStream(bytes)).writeInt(-1991225785);
		output.writeInt(218765834);
		copyChunk(stream, output, 1229472850);
		copyChunk(stream, output, 1347179589);
		copyChunk(stream, output, 1951551059);
		copyChunk(stream, output, 1229209940);
		output.writeInt(0);
		output.writeInt(1229278788);
		output.writeInt(-1371381630);
		return Image.createImage(bytes.toByteArray(), 0, bytes.size());
	}

	/**
	 * Uses the same slot mapping as loadImage and asks for a collection so the memory can be
	 * reused before the next load.
	 */
	private static void unloadImage(final int index) {
		int slot = index;
		if (index > 6) {
			slot = 0;
		}
		PuzzleCanvas.images[slot] = null;
		System.gc();
	}

	/**
	 * Draws an image slot with whatever clip the Graphics already holds, which is how drawSprite
	 * cuts one sprite out of a sheet.
	 */
	private static void drawImageInClip(final int index, final int x, final int y, final int anchor) {
		setClipRect(PuzzleCanvas.clipX, PuzzleCanvas.clipY, PuzzleCanvas.clipWidth, PuzzleCanvas.clipHeight);
		activeGraphics
				.drawImage(PuzzleCanvas.images[index], x, y, anchor);
	}

	/**
	 * Draws a full-screen image at the origin; the splashes and the main menu background use it.
	 */
	private static void drawImageFull(final int index) {
		setClipRect(PuzzleCanvas.clipX, PuzzleCanvas.clipY, PuzzleCanvas.clipWidth, PuzzleCanvas.clipHeight);
		activeGraphics.drawImage(PuzzleCanvas.images[index], 0,
				0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Example: a text 40 pixels wide gives -20 for entry 1 (centre) and -40 for entry 2 (right);
	 * entry 0 shifts by 31 and gives 0 for any non-negative size.
	 */
	private static int shiftValue(final int index, final int value) {
		return -(value >>> PuzzleCanvas.shiftTable[index]);
	}

	/**
	 * Draws each entry of a frame at its offset from (x, y), skipping parts outside the logical
	 * clip. Example: an entry at (3, 4) whose part has offset (10, 0), in a frame drawn at (100,
	 * 50), clips to the part box at (103, 54) and draws the part's image at (93, 54).
	 */
	private static void drawFrame(final int frame, final int x, final int y) {
		for (int i = PuzzleCanvas.frameStart[frame]; PuzzleCanvas.framePartIds[i] >= 0; ++i) {
			final short part = PuzzleCanvas.framePartIds[i];
			final int dx = x + PuzzleCanvas.partX[i];
			final int dy = y + PuzzleCanvas.partY[i];
			if (intersectsClip(dx, dy, PuzzleCanvas.partWidth[part], PuzzleCanvas.partHeight[part])) {
				activeGraphics
						.drawImage(
								PuzzleCanvas.images[PuzzleCanvas.partImageIndex[part]],
								dx - PuzzleCanvas.partOffsetX[part], dy - PuzzleCanvas.partOffsetY[part],
								Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Only stores the rectangle; the Graphics clip follows when fillClipRect, drawBuffer or
	 * intersectsClip applies it.
	 */
	private static void setClipRect(final int x, final int y, final int width,
			final int height) {
		PuzzleCanvas.clipX = x;
		PuzzleCanvas.clipY = y;
		PuzzleCanvas.clipWidth = width;
		PuzzleCanvas.clipHeight = height;
		PuzzleCanvas.clipRight = x + width;
		PuzzleCanvas.clipBottom = y + height;
	}

	/**
	 * Returns false when the box lies wholly outside the logical clip; otherwise sets the Graphics
	 * clip to the box cut down to the logical clip, so the caller's draw touches only that area.
	 */
	private static final boolean intersectsClip(final int x, final int y, final int width,
			final int height) {
		if (width + x < PuzzleCanvas.clipX) {
			return false;
		}
		if (height + y < PuzzleCanvas.clipY) {
			return false;
		}
		if (x >= PuzzleCanvas.clipRight) {
			return false;
		}
		if (y >= PuzzleCanvas.clipBottom) {
			return false;
		}
		activeGraphics.setClip(x, y, width, height);
		activeGraphics.clipRect(PuzzleCanvas.clipX, PuzzleCanvas.clipY,
				PuzzleCanvas.clipWidth, PuzzleCanvas.clipHeight);
		return true;
	}

	private static void setColor(final int color) {
		activeGraphics.setColor(color);
	}

	/**
	 * Fills through the whole logical clip, so parts of the rectangle outside it are left alone.
	 */
	private static void fillClipRect(final int x, final int y, final int width, final int height) {
		activeGraphics.setClip(PuzzleCanvas.clipX, PuzzleCanvas.clipY,
				PuzzleCanvas.clipWidth, PuzzleCanvas.clipHeight);
		activeGraphics.fillRect(x, y, width, height);
	}

	/**
	 * Reads the offset table, then the text blob, each preceded by an unsigned short count.
	 */
	private static void loadTables(final DataInputStream stream) throws Exception {
		PuzzleCanvas.dataOffsets = readShorts(stream, stream
				.readUnsignedShort());
		PuzzleCanvas.dataBlob = readBytes(stream, stream
				.readUnsignedShort());
	}

	/**
	 * Example: offsets {0, 5, 9} give length 5 for entry 0 and 4 for entry 1.
	 */
	private static int dataLength(final int index) {
		return PuzzleCanvas.dataOffsets[index + 1] - PuzzleCanvas.dataOffsets[index];
	}

	/**
	 * Copies entry index to the start of buffer, which must hold at least that many bytes, and
	 * returns the length.
	 */
	private static int readData(final int index, final byte[] buffer) {
		final int length = dataLength(index);
		System.arraycopy(PuzzleCanvas.dataBlob, PuzzleCanvas.dataOffsets[index], buffer, 0,
				length);
		return length;
	}

	/**
	 * Writes the digit values themselves (0 to 9), not characters, because they are drawn as glyph
	 * codes. Example: 305 counts 3 digits in the first loop, then fills {3, 0, 5} from the right;
	 * 0 gives the single digit {0}.
	 */
	private static int writeDecimal(final byte[] buffer, final int value) {
		int digits = 0;
		int rest = value;
		do {
			++digits;
		} while ((rest /= 10) != 0);
		int pos = digits;
		int current = value;
		do {
			--pos;
			buffer[pos] = (byte) (current % 10);
			current /= 10;
		} while (pos > 0);
		return digits;
	}

	/**
	 * Reads the glyph count, per-glyph x, y and width, then height, control-code advance and a
	 * spacing byte stored as 1 minus its value, then the font image; skipped when the font is
	 * already loaded.
	 */
	private static void loadFontEntry(final DataInputStream stream, final int index)
			throws Exception {
		if (PuzzleCanvas.fontImages[index] == null) {
			final int count = stream.readUnsignedByte();
			PuzzleCanvas.imageOffsetX[index] = readBytes(stream, count);
			PuzzleCanvas.imageOffsetY[index] = readBytes(stream, count);
			PuzzleCanvas.imageWidths[index] = readBytes(stream, count);
			PuzzleCanvas.imageHeights[index] = stream.readByte();
			PuzzleCanvas.imageBaseAdvance[index] = stream.readByte();
			PuzzleCanvas.advanceBias[index] = (byte) (1 - stream.readByte());
			PuzzleCanvas.fontImages[index] = readImage(stream);
		}
	}

	/**
	 * Bytes from -128 to -13 are taken as unsigned codes 128 to 243, while -12 to -1 stay control
	 * codes (layoutText uses -1, -2 and -5) that advance by the font's base advance. Example: byte
	 * -20 becomes code 236 and advances by imageWidths[font][236] plus advanceBias.
	 */
	private static int glyphAdvance(final int font, int ch) {
		if (ch <= -13) {
			ch &= 0xFF;
		}
		return (ch < 0 ? PuzzleCanvas.imageBaseAdvance[font] : PuzzleCanvas.imageWidths[font][ch])
				+ PuzzleCanvas.advanceBias[font];
	}

	/**
	 * Control codes draw nothing but still advance; visible glyphs are drawn only where they meet
	 * the logical clip. Returns the advance to add to x.
	 */
	private static final int drawGlyph(final int font, int ch, final int x, final int y) {
		if (ch <= -13) {
			ch &= 0xFF;
		}
		if (ch >= 0
				&& intersectsClip(x, y, PuzzleCanvas.imageWidths[font][ch], PuzzleCanvas.imageHeights[font])) {
			activeGraphics.drawImage(PuzzleCanvas.fontImages[font], x
					- PuzzleCanvas.imageOffsetX[font][ch], y
					- PuzzleCanvas.imageOffsetY[font][ch], Graphics.TOP | Graphics.LEFT);
		}
		return glyphAdvance(font, ch);
	}

	/**
	 * Sum of advances, including the spacing after the last glyph.
	 */
	private static int measureText(final int font, final byte[] text, final int from,
			final int to) {
		int total = 0;
		for (int i = from; i < to; ++i) {
			total += glyphAdvance(font, text[i]);
		}
		return total;
	}

	/**
	 * Drops the spacing after the last glyph. Example: widths 5, 6 and 5 with advanceBias 1
	 * measure 19 and give width 18.
	 */
	private static int measureWidth(final int font, final byte[] text, final int from, final int to) {
		return measureText(font, text, from, to) - PuzzleCanvas.advanceBias[font];
	}

	private static int measureData(final int font, final int index) {
		return measureWidth(font, PuzzleCanvas.dataBlob, PuzzleCanvas.dataOffsets[index],
				PuzzleCanvas.dataOffsets[index + 1]);
	}

	private static int fontHeight(final int font) {
		return PuzzleCanvas.imageHeights[font];
	}

	private static void drawDataText(final int font, final int index, final int x, final int y,
			final int align) {
		drawText(font, PuzzleCanvas.dataBlob, PuzzleCanvas.dataOffsets[index],
				PuzzleCanvas.dataOffsets[index + 1], x, y, align);
	}

	/**
	 * align's low two bits choose horizontal anchoring (0 left, 1 centre, 2 right) and the next
	 * bits vertical (0 top, 1 middle, 2 bottom). Example: align 10 subtracts the full width and
	 * the full height, so (168, 206) becomes the text's bottom-right corner; align 5 centres on
	 * both axes.
	 */
	private static void drawText(final int font, final byte[] text, final int from, final int to,
			int x, int y, final int align) {
		if ((align & 0x3) != 0) {
			x += shiftValue(align & 0x3, measureWidth(font, text, from, to));
		}
		if (align > 3) {
			y += shiftValue(align >>> 2, PuzzleCanvas.imageHeights[font]);
		}
		for (int i = from; i < to; ++i) {
			x += drawGlyph(font, text[i], x, y);
		}
	}

	/**
	 * Ten places are enough for any positive int.
	 */
	private static void drawNumber(final int font, final int value, final int x, final int y,
			final int align) {
		final byte[] digits = new byte[10];
		drawText(font, digits, 0, writeDecimal(digits, value), x, y, align);
	}

	/**
	 * Resource path is relative to this class; when the resource is missing, the first read
	 * throws, which countImages relies on.
	 */
	private static DataInputStream openResource(final String name) {
		return new DataInputStream(PuzzleCanvas.instance.getClass()
				.getResourceAsStream(name));
	}

	/**
	 * Does one read call into a new array of count bytes.
	 */
	private static byte[] readBytes(final DataInputStream stream, final int count) throws Exception {
		final byte[] bytes = new byte[count];
		stream.read(bytes);
		return bytes;
	}

	private static short[] readShorts(final DataInputStream stream, final int count)
			throws Exception {
		final short[] values = new short[count];
		for (int i = 0; i < count; ++i) {
			values[i] = stream.readShort();
		}
		return values;
	}

	/**
	 * Returns the first record of the store as a stream, or null when the store cannot be opened
	 * or read; the store is closed either way.
	 */
	private static DataInputStream openRecord(final String name) {
		try {
			final RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return new DataInputStream(new ByteArrayInputStream(
						store.getRecord(1)));
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The store is deleted and created again, so the new data is its only record and openRecord
	 * finds it as record 1.
	 */
	private static void saveRecord(final String name, final ByteArrayOutputStream bytes) {
		try {
			deleteRecord(name);
			final RecordStore store;
			(store = RecordStore.openRecordStore(name, true)).addRecord(bytes
					.toByteArray(), 0, bytes.size());
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private static void deleteRecord(final String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception ex) {
		}
	}

	/**
	 * Used from the loader thread: asks for a paint, then spins until paint has run update, so a
	 * splash change appears before loading goes on.
	 */
	private static void waitForRepaint() {
		PuzzleCanvas.frameDone = false;
		PuzzleCanvas.instance.repaint();
		PuzzleCanvas.instance.serviceRepaints();
		while (!PuzzleCanvas.frameDone) {
			Thread.yield();
		}
	}

	/**
	 * Waits until run has taken any earlier task, since pendingTask holds one at a time.
	 */
	private static void startThread(final int task) {
		while (PuzzleCanvas.pendingTask != 0) {
			Thread.yield();
		}
		PuzzleCanvas.pendingTask = task;
		new Thread(PuzzleCanvas.instance).start();
	}

	/**
	 * Stops sound first, then calls destroyApp(false) on M.instance; an exception there is
	 * ignored.
	 */
	private static void quitApp() {
		stopSound();
		try {
			M.instance.destroyApp(false);
		} catch (Exception ex) {
		}
	}

	/**
	 * Whole rows of the given spacing between top and bottom after a 6 pixel margin. Example: (13,
	 * 195, 10) gives 17; (3, 195, 8) gives 23.
	 */
	private static int computeRows(final int top, final int bottom, final int spacing) {
		return (bottom - top - 6) / spacing;
	}

	// Clears the back buffer and draws the title and the two soft key labels.
	private static void drawMenu(final int title, final int leftLabel, final int rightLabel) {
		useBufferGraphics();
		setColor(9373447);
		fillClipRect(0, 0, 176, 208);
		drawDataText(0, title, 88, 2, 1);
		drawDataText(0, leftLabel, 8, 206, 8);
		drawDataText(0, rightLabel, 168, 206, 10);
	}

	/**
	 * Black box with a one-pixel border, then corner frames 0 to 3 at the four corners; x2 and y2
	 * are exclusive.
	 */
	private static void drawBox(final int x1, final int y1, final int x2, final int y2) {
		setColor(0);
		final int width;
		final int height;
		fillClipRect(x1, y1, width = x2 - x1, height = y2 - y1);
		setColor(15509415);
		fillClipRect(x1, y1, width, 1);
		fillClipRect(x1, y2 - 1, width, 1);
		fillClipRect(x1, y1, 1, height);
		fillClipRect(x2 - 1, y1, 1, height);
		drawFrame(0, x1, y1);
		drawFrame(1, x2, y1);
		drawFrame(2, x1, y2);
		drawFrame(3, x2, y2);
	}

	/**
	 * The action number is also the key's bit in keyMask: action 1 is 0x2, 2 is 0x4, 5 is 0x20 and
	 * 6 is 0x40. The '*' and '#' keys take table slots 10 and 11, and digit keys map by key -
	 * KEY_NUM0.
	 */
	private static int keyToAction(final int key) {
		switch (key) {
			case -1: {
				return 1;
			}
			case -3: {
				return 2;
			}
			case -2: {
				return 6;
			}
			case -4: {
				return 5;
			}
			// In the game screen this code means action 20; on the other screens it selects like
			// code -5.
			case -6: {
				if (PuzzleCanvas.screenState == 101) {
					return 20;
				}
				return 8;
			}
			case -5: {
				return 8;
			}
			case -7: {
				return 21;
			}
			default: {
				final int index;
				if (key == Canvas.KEY_STAR) {
					index = 10;
				} else if (key == Canvas.KEY_POUND) {
					index = 11;
				} else {
					// Other codes give action 0, which still sets bit 0x1 of keyMask and so counts
					// as a key press in updateStart.
					if (key < 0 || key > Canvas.KEY_NUM9) {
						return 0;
					}
					index = key - Canvas.KEY_NUM0;
				}
				if (PuzzleCanvas.isNokia3650) {
					return PuzzleCanvas.keyActions3650[index];
				}
				if (PuzzleCanvas.isSX1) {
					return PuzzleCanvas.keyActionsSx1[index];
				}
				return PuzzleCanvas.keyActions[index];
			}
		}
	}

	/**
	 * Loads in the order the resources need: splash setup, the image count, then font, text tables
	 * and part tables from "/d", image 2, sounds and settings, calling tick between steps so the
	 * splashes advance. It then waits out the splash deadline and requests the main menu (120).
	 */
	private static void initGame() {
		loadImageCount();
		loadStartup();
		final DataInputStream stream = openResource("/d");
		try {
			loadFontEntry(stream, 0);
			tick();
			loadTables(stream);
			tick();
			loadData(stream);
			tick();
			stream.close();
		} catch (Exception ex) {
		}
		loadImage(2);
		tick();
		loadSamples();
		loadSettings();
		tick();
		PuzzleCanvas.hasSave = (openRecord("XX_SAVE") != null);
		waitUntilDeadline();
		PuzzleCanvas.nextState = 120;
	}

	/**
	 * Shows splash image 0 through a paint (phase 0 draws it and sets the deadline), frees it
	 * straight after, then loads image 3 for the next splash.
	 */
	private static final void loadStartup() {
		loadImage(0);
		PuzzleCanvas.phase = 0;
		waitForRepaint();
		unloadImage(0);
		loadImage(3);
	}

	/**
	 * Between loading steps, moves the splash on once its deadline has passed: phase 1 paints
	 * image 3 and swaps in image 1, phase 3 paints image 1. Example: image 0 painted at t = 0 sets
	 * the deadline to 2500; the first tick after that shows image 3 with a deadline 2500 ms later.
	 */
	private static void tick() {
		++PuzzleCanvas.tickCount;
		if (PuzzleCanvas.phase == 1 && System.currentTimeMillis() > PuzzleCanvas.deadline) {
			PuzzleCanvas.phase = 2;
			waitForRepaint();
			unloadImage(3);
			loadImage(1);
		}
		if (PuzzleCanvas.phase == 3 && System.currentTimeMillis() > PuzzleCanvas.deadline) {
			PuzzleCanvas.phase = 4;
			waitForRepaint();
		}
	}

	/**
	 * Runs on each intro paint; every call pushes the deadline to now plus frameDuration, so the
	 * splash just drawn stays at least that long.
	 */
	private static void updateIntro() {
		PuzzleCanvas.deadline = System.currentTimeMillis()
				+ PuzzleCanvas.frameDuration;
		switch (PuzzleCanvas.phase) {
			case 0: {
				PuzzleCanvas.phase = 1;
				drawImageFull(0);
				return;
			}
			case 2: {
				PuzzleCanvas.phase = 3;
				drawImageFull(3);
				return;
			}
			case 4: {
				PuzzleCanvas.phase = 5;
				drawImageFull(1);
				break;
			}
			case 6: {
				setColor(16777215);
				fillClipRect(0, 0, 176, 208);
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Busy-waits for the deadline. If the first splash is still up (phase 0 or 1), tick moves to
	 * the next splash with a new deadline and the wait repeats, so that splash gets its full time
	 * too.
	 */
	private static final void waitUntilDeadline() {
		while (System.currentTimeMillis() <= PuzzleCanvas.deadline) {
			Thread.yield();
		}
		if (PuzzleCanvas.phase <= 1) {
			tick();
			waitUntilDeadline();
		}
	}

	/**
	 * Lays out the level numbered nextState - 120 and draws its static part into the back buffer.
	 */
	private static void loadLevel() {
		PuzzleCanvas.levelData = PuzzleCanvas.levels[PuzzleCanvas.nextState - 120];
		final short kind = PuzzleCanvas.levelData[0];
		PuzzleCanvas.loopMode = false;
		PuzzleCanvas.contentLeft = 12;
		switch (PuzzleCanvas.layoutKind = PuzzleCanvas.layoutKinds[kind]) {
			case 1: {
				// Falls through so looping lists count their items the same way.
				PuzzleCanvas.loopMode = true;
				PuzzleCanvas.layoutKind = 0;
			}
			case 0: {
				// The values after the six header entries are half item texts and half their
				// targets. Example: the main menu array has 20 values, giving 7 items.
				PuzzleCanvas.itemCount = PuzzleCanvas.levelData.length - 6 >> 1;
				break;
			}
			case 2: {
				short textIndex = PuzzleCanvas.levelData[6];
				System.out.println("Text index = " + textIndex);
				// Text 21 is replaced per deviceKind by 21, 22 or 23.
				if (textIndex == 21) {
					switch (PuzzleCanvas.deviceKind) {
						case 0: {
							textIndex = 21;
							break;
						}
						case 1: {
							textIndex = 22;
							break;
						}
						case 2: {
							textIndex = 23;
							break;
						}
						default:
							break;
					}
				}
				PuzzleCanvas.textData = PuzzleCanvas.dataBlob;
				PuzzleCanvas.textStart = PuzzleCanvas.dataOffsets[textIndex];
				PuzzleCanvas.textEnd = PuzzleCanvas.dataOffsets[textIndex + 1];
				PuzzleCanvas.contentLeft = 8;
				layoutText();
				break;
			}
			case 3: {
				PuzzleCanvas.itemCount = PuzzleCanvas.slotCount;
				break;
			}
			default:
				break;
		}
		// A forced selection overrides the stored one once.
		if (PuzzleCanvas.pendingSlot >= 0) {
			PuzzleCanvas.levelData[4] = (short) PuzzleCanvas.pendingSlot;
			PuzzleCanvas.pendingSlot = -1;
		}
		// Moves the selection forward past hidden items, wrapping to 0.
		while ((PuzzleCanvas.hiddenMask & 1 << PuzzleCanvas.levelData[4]) != 0x0) {
			if (++PuzzleCanvas.levelData[4] >= PuzzleCanvas.itemCount) {
				PuzzleCanvas.levelData[4] = 0;
			}
		}
		// The main menu draws one item at a time in drawScreen, so it needs no rows; visibleCount
		// is reset because menuKey reuses it for the previous selection.
		if (PuzzleCanvas.nextState == 120) {
			PuzzleCanvas.visibleCount = 0;
			PuzzleCanvas.slideStartTime = 0L;
			return;
		}
		PuzzleCanvas.listFont = PuzzleCanvas.listFonts[kind];
		final int row;
		// Rows start below the title (13) or at 3 without one. Example: spacing 8 with a title
		// gives (195 - 13 - 6) / 8 = 22 rows.
		PuzzleCanvas.visibleCount = computeRows(
				row = ((PuzzleCanvas.levelData[1] == 0) ? 3 : 13), 195,
				PuzzleCanvas.rowHeight = PuzzleCanvas.rowSpacings[kind]);
		// Looping lists scroll so the selection sits near the middle, clamped to the list.
		// Example: 20 items, 17 rows and selection 15 give min(3, 7) = 3.
		PuzzleCanvas.scrollPos = PuzzleCanvas.loopMode ? Math.max(0, Math.min(
				PuzzleCanvas.itemCount - PuzzleCanvas.visibleCount, PuzzleCanvas.levelData[4]
						- (PuzzleCanvas.visibleCount >> 1))) : 0;
		PuzzleCanvas.needsScroll = (PuzzleCanvas.itemCount > PuzzleCanvas.visibleCount);
		final int shown = Math.min(PuzzleCanvas.itemCount, PuzzleCanvas.visibleCount);
		// Centres the shown rows between row and 195. Example: 2 items of 10 pixels under a title
		// give (13 + 195 - 20) >> 1 = 94.
		PuzzleCanvas.firstRowY = row + 195 - shown * PuzzleCanvas.rowHeight >> 1;
		PuzzleCanvas.alignMode = PuzzleCanvas.alignModes[kind];
		PuzzleCanvas.rowOffset = PuzzleCanvas.rowOffsetsTable[kind];
		// contentRight is where the right-aligned on/off text in drawSlotText ends. A visible
		// scroll bar takes 4 pixels from it, from contentWidth and from the box.
		PuzzleCanvas.contentRight = 176 - PuzzleCanvas.contentLeft;
		PuzzleCanvas.contentWidth = 160;
		int boxRight = 173;
		if (PuzzleCanvas.needsScroll) {
			PuzzleCanvas.contentWidth -= 4;
			boxRight -= 4;
			PuzzleCanvas.contentRight -= 4;
		}
		// Example: centred text without a scroll bar anchors at (12 + 164) >> 1 = 88.
		PuzzleCanvas.slideOffset = ((PuzzleCanvas.alignMode == 0) ? PuzzleCanvas.contentLeft : (PuzzleCanvas.contentLeft + PuzzleCanvas.contentRight >> 1));
		// During a game the best-times screen shows text 2 as its right soft label.
		if (PuzzleCanvas.layoutKind == 3 && PuzzleCanvas.playing && PuzzleCanvas.gamePhase != 1) {
			drawMenu(PuzzleCanvas.levelData[1], PuzzleCanvas.levelData[2], 2);
		} else {
			drawMenu(PuzzleCanvas.levelData[1], PuzzleCanvas.levelData[2], PuzzleCanvas.levelData[3]);
		}
		drawBox(3, row, boxRight, 195);
		// Rows go to their wrapped buffer places; only on the best-times screen is selectedEntry
		// highlighted.
		for (int i = PuzzleCanvas.scrollPos; i < PuzzleCanvas.scrollPos + shown; ++i) {
			drawSlot(i, true, false, PuzzleCanvas.layoutKind == 3 && i == PuzzleCanvas.selectedEntry);
		}
		PuzzleCanvas.selectedEntry = -1;
	}

	/**
	 * Redraws only the newly exposed row into its wrapped buffer place; drawScreen's rotated copy
	 * moves the rest.
	 */
	private static final void scrollUp() {
		if (PuzzleCanvas.scrollPos > 0) {
			useBufferGraphics();
			drawSlot(--PuzzleCanvas.scrollPos, true, true, false);
		}
	}

	/**
	 * Same for the row that appears at the bottom.
	 */
	private static final void scrollDown() {
		if (PuzzleCanvas.scrollPos + PuzzleCanvas.visibleCount < PuzzleCanvas.itemCount) {
			useBufferGraphics();
			drawSlot(PuzzleCanvas.scrollPos++ + PuzzleCanvas.visibleCount, true,
					true, false);
		}
	}

	/**
	 * Paces held-key scrolling: the first step goes at once, the second 400 ms later, then one
	 * every 160 ms. Example: a press at 1000 allows steps at 1000, 1400, 1560 and 1720.
	 */
	private static final boolean canMove() {
		final long now;
		if ((now = System.currentTimeMillis()) < PuzzleCanvas.nextMoveTime) {
			return false;
		}
		PuzzleCanvas.nextMoveTime = ((PuzzleCanvas.nextMoveTime == 0L) ? (now + 400L)
				: (PuzzleCanvas.nextMoveTime + 160L));
		return true;
	}

	private static void drawScreen() {
		// The main menu shows one item between arrows on image 1; for 400 ms after a key the item
		// slides in from slideOffset while the previous one (kept in visibleCount) slides out, and
		// the pressed arrow frame shows for the first 300 ms. Example: slideOffset -140 at 200 ms
		// gives slide -70, so the new item centres at x 18 and the old one at 158, both cut to
		// 18..158.
		if (PuzzleCanvas.screenState == 120) {
			final long elapsed = System.currentTimeMillis() - PuzzleCanvas.slideStartTime;
			drawImageFull(1);
			final boolean sliding = elapsed < 300L;
			drawFrame(sliding && PuzzleCanvas.slideOffset < 0 ? 8 : 7, 15, 199);
			drawFrame((sliding && PuzzleCanvas.slideOffset > 0) ? 10 : 9,
					161, 199);
			setClipRect(18, 0, 140, 208);
			final int slide = interpolate(PuzzleCanvas.slideOffset, 0, 400, elapsed);
			drawDataText(0, PuzzleCanvas.levelData[PuzzleCanvas.levelData[4] + 6], 88
					+ slide, 199, 5);
			if (slide != 0) {
				drawDataText(0, PuzzleCanvas.levelData[PuzzleCanvas.visibleCount + 6],
						88 + slide - PuzzleCanvas.slideOffset, 199, 5);
			}
			setClipRect(0, 0, 176, 208);
			return;
		}
		// Scrolling lists move the view while up or down is held, paced by canMove; with neither
		// held the pace resets.
		if (!PuzzleCanvas.loopMode) {
			if ((PuzzleCanvas.keyMask & 0x2) != 0x0) {
				if (!canMove()) {
					return;
				}
				scrollUp();
			} else if ((PuzzleCanvas.keyMask & 0x40) != 0x0) {
				if (!canMove()) {
					return;
				}
				scrollDown();
			} else {
				PuzzleCanvas.nextMoveTime = 0L;
			}
		} else {
			// Looping lists scroll until the selection is visible.
			while (PuzzleCanvas.levelData[4] < PuzzleCanvas.scrollPos) {
				scrollUp();
			}
			while (PuzzleCanvas.levelData[4] >= PuzzleCanvas.scrollPos + PuzzleCanvas.visibleCount) {
				scrollDown();
			}
		}
		useScreenGraphics();
		drawBuffer(0, 0);
		int gap;
		// The first visible item sits gap pixels into the buffer's row area. Example: scrollPos 3
		// with 17 rows of 8 gives gap 24 and height 112, so buffer rows 3 to 16 go at the top and
		// rows 0 to 2 below them.
		if (PuzzleCanvas.needsScroll
				&& (gap = PuzzleCanvas.scrollPos % PuzzleCanvas.visibleCount
						* PuzzleCanvas.rowHeight) != 0) {
			// The buffer rows wrap around, so copy them in two parts.
			final int height = PuzzleCanvas.visibleCount * PuzzleCanvas.rowHeight
					- gap;
			setClipRect(8, PuzzleCanvas.firstRowY, PuzzleCanvas.contentWidth, height);
			drawBuffer(0, -gap);
			setClipRect(8, PuzzleCanvas.firstRowY + height, PuzzleCanvas.contentWidth, gap);
			drawBuffer(0, height);
			setClipRect(0, 0, 176, 208);
		}
		// The selection highlight of looping lists is drawn on the screen each frame, so moving it
		// leaves the buffer unchanged.
		if (PuzzleCanvas.loopMode) {
			drawSlot(PuzzleCanvas.levelData[4], false, false, true);
		}
		drawOverlay();
		// Up and down marks appear only when there is more to see; the thumb is a quarter of the
		// track. Example: track 170, thumb 42, scrollPos 2 of 3 places it 85 pixels down.
		if (PuzzleCanvas.needsScroll) {
			final int trackHeight = PuzzleCanvas.visibleCount * PuzzleCanvas.rowHeight;
			if (PuzzleCanvas.scrollPos > 0) {
				drawFrame(5, 170, PuzzleCanvas.firstRowY);
			}
			if (PuzzleCanvas.scrollPos + PuzzleCanvas.visibleCount < PuzzleCanvas.itemCount) {
				drawFrame(6, 170, PuzzleCanvas.firstRowY + trackHeight);
			}
			setColor(0);
			fillClipRect(170, PuzzleCanvas.firstRowY, 5, trackHeight);
			final int thumb = trackHeight >> 2;
			setColor(15509415);
			fillClipRect(170, PuzzleCanvas.firstRowY
					+ ((trackHeight - thumb) * PuzzleCanvas.scrollPos / (PuzzleCanvas.itemCount
					- PuzzleCanvas.visibleCount)), 5, thumb);
		}
		// Paragraph marks go at the row after each break, relative to the scroll and clipped to
		// the list.
		if (PuzzleCanvas.layoutKind == 2) {
			setClipRect(0, PuzzleCanvas.firstRowY, 176, PuzzleCanvas.visibleCount
					* PuzzleCanvas.rowHeight);
			for (int i = 0; i < PuzzleCanvas.breakCount; ++i) {
				drawFrame(labelIds[0], 12, PuzzleCanvas.firstRowY
						+ ((PuzzleCanvas.lineBreakRows[i] - PuzzleCanvas.scrollPos) * PuzzleCanvas.rowHeight));
			}
		}
	}

	private static void menuKey(int action) {
		// On the main menu, up and left slide one way and right and down the other; left and right
		// are turned into up and down so the loop handling below also moves the selection, and any
		// other key ends the slide.
		if (PuzzleCanvas.screenState == 120) {
			PuzzleCanvas.visibleCount = PuzzleCanvas.levelData[4];
			PuzzleCanvas.slideStartTime = System.currentTimeMillis();
			switch (action) {
				case 1: {
					PuzzleCanvas.slideOffset = -140;
					playSound(2);
					break;
				}
				case 2: {
					action = 1;
					PuzzleCanvas.slideOffset = -140;
					playSound(2);
					break;
				}
				case 5: {
					action = 6;
				}
				case 6: {
					PuzzleCanvas.slideOffset = 140;
					playSound(2);
					break;
				}
				default: {
					PuzzleCanvas.slideStartTime = 0L;
					break;
				}
			}
		}
		// Back goes to the level's target at [5].
		if (action == 21) {
			playSound(1);
			selectItem(PuzzleCanvas.levelData[5]);
		}
		// Up and down step over hidden items with wraparound; select takes the target stored after
		// the item texts.
		if (PuzzleCanvas.loopMode) {
			switch (action) {
				case 1: {
					do {
						if (--PuzzleCanvas.levelData[4] < 0) {
							PuzzleCanvas.levelData[4] = (short) (PuzzleCanvas.itemCount - 1);
						}
					} while ((PuzzleCanvas.hiddenMask & 1 << PuzzleCanvas.levelData[4]) != 0);
					return;
				}
				case 6: {
					do {
						if (++PuzzleCanvas.levelData[4] >= PuzzleCanvas.itemCount) {
							PuzzleCanvas.levelData[4] = 0;
						}
					} while ((PuzzleCanvas.hiddenMask & 1 << PuzzleCanvas.levelData[4]) != 0);
					return;
				}
				case 8: {
					playSound(1);
					selectItem(PuzzleCanvas.levelData[6 + PuzzleCanvas.itemCount + PuzzleCanvas.levelData[4]]);
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * wrap chooses the buffer's wrapped row place (index modulo visibleCount) or, for drawing
	 * straight to the screen, the row relative to scrollPos. clear blackens the row first; hidden
	 * items leave it blank.
	 */
	private static final void drawSlot(final int index, final boolean wrap, final boolean clear,
			final boolean highlight) {
		final int y = PuzzleCanvas.firstRowY
				+ (wrap ? index % PuzzleCanvas.visibleCount : index - PuzzleCanvas.scrollPos)
				* PuzzleCanvas.rowHeight;
		if (clear) {
			setColor(0);
			fillClipRect(8, y, 157, PuzzleCanvas.rowHeight);
		}
		if ((PuzzleCanvas.hiddenMask & 1 << index) != 0) {
			return;
		}
		if (highlight) {
			setColor(14158603);
			fillClipRect(8, y + 1, PuzzleCanvas.contentWidth, 10);
		}
		final int textY = y + PuzzleCanvas.rowOffset;
		switch (PuzzleCanvas.layoutKind) {
			case 0: {
				drawDataText(PuzzleCanvas.listFont, PuzzleCanvas.levelData[6 + index],
						PuzzleCanvas.slideOffset, textY, PuzzleCanvas.alignMode);
				return;
			}
			case 2: {
				drawText(PuzzleCanvas.listFont, PuzzleCanvas.dataBlob, PuzzleCanvas.lineStarts[index],
						PuzzleCanvas.lineStarts[index + 1] - 1, PuzzleCanvas.slideOffset, textY - 1,
						PuzzleCanvas.alignMode);
				return;
			}
			// Best-times row: name at the left, then minutes ending at timeX, separator text 37
			// starting there and seconds ending at 164; seconds are not zero-padded. Example: 125
			// seconds shows 2, the separator and 5.
			case 3: {
				drawText(PuzzleCanvas.listFont, PuzzleCanvas.entryNames[index], 0,
						PuzzleCanvas.entryLengths[index], PuzzleCanvas.slideOffset, textY,
						PuzzleCanvas.alignMode);
				final int timeX = 164 - (fontHeight(PuzzleCanvas.listFont) * 2
						+ measureData(PuzzleCanvas.listFont, 37));
				int mins = PuzzleCanvas.entryTimes[index] / 60;
				int secs = PuzzleCanvas.entryTimes[index] - PuzzleCanvas.entryTimes[index] / 60 * 60;
				if (PuzzleCanvas.entryTimes[index] == 100000) {
					mins = 0;
					secs = 0;
				}
				drawNumber(PuzzleCanvas.listFont, mins, timeX, textY, 2);
				drawDataText(PuzzleCanvas.listFont, 37,
						timeX + measureData(PuzzleCanvas.listFont, 37), textY, 2);
				drawNumber(PuzzleCanvas.listFont, secs, 164, textY, 2);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Texts 12 and 13 are the two state words.
	 */
	private static void drawOnOff(final int index, final boolean on) {
		drawSlotText(index, on ? 12 : 13);
	}

	/**
	 * Draws the text right-aligned at contentRight in the item's row, straight to the current
	 * target, only when the row is visible and not hidden.
	 */
	private static void drawSlotText(final int index, final int textIndex) {
		if ((PuzzleCanvas.hiddenMask & 1 << index) != 0) {
			return;
		}
		if (index >= PuzzleCanvas.scrollPos && index < PuzzleCanvas.scrollPos + PuzzleCanvas.visibleCount) {
			final int y = PuzzleCanvas.firstRowY + (index - PuzzleCanvas.scrollPos)
					% PuzzleCanvas.visibleCount * PuzzleCanvas.rowHeight + PuzzleCanvas.rowOffset;
			drawDataText(PuzzleCanvas.listFont, textIndex, PuzzleCanvas.contentRight, y, 2);
			return;
		}
	}

	/**
	 * Targets of 100 and above are states or commands; smaller ones are handleAction actions.
	 */
	private static void selectItem(final int target) {
		if (target >= 100) {
			PuzzleCanvas.nextState = target;
			return;
		}
		handleAction(target);
	}

	/**
	 * Grid layout comes from text entry 24: its first byte is the column count, its second the row
	 * count; entry 25 holds the letters, and its last cell deletes. Example: 10 columns and 3 rows
	 * give column step 16, row step 24, first column x 16 and first row y 85.
	 */
	private static void initNameEntry() {
		final short layout = PuzzleCanvas.dataOffsets[24];
		PuzzleCanvas.visibleCount = PuzzleCanvas.dataBlob[layout];
		final byte rows = PuzzleCanvas.dataBlob[layout + 1];
		PuzzleCanvas.itemCount = dataLength(25) - 1;
		PuzzleCanvas.slideOffset = 160 / PuzzleCanvas.visibleCount;
		PuzzleCanvas.rowHeight = 96 / (rows + 1);
		PuzzleCanvas.contentLeft = 176 - (PuzzleCanvas.visibleCount - 1) * PuzzleCanvas.slideOffset >> 1;
		PuzzleCanvas.firstRowY = 218 - (rows - 1) * PuzzleCanvas.rowHeight >> 1;
		PuzzleCanvas.scrollPos = 0;
		useBufferGraphics();
		drawMenu(28, 26, 27);
		drawBox(3, 46, 173, 62);
		drawBox(3, 66, 173, 162);
		final short letters = PuzzleCanvas.dataOffsets[25];
		for (int i = 0; i <= PuzzleCanvas.itemCount; ++i) {
			final int row = i / PuzzleCanvas.visibleCount;
			final int col = i % PuzzleCanvas.visibleCount;
			final int x = PuzzleCanvas.contentLeft + col * PuzzleCanvas.slideOffset;
			final int y = PuzzleCanvas.firstRowY + row * PuzzleCanvas.rowHeight + 1;
			drawText(0, PuzzleCanvas.dataBlob, letters + i, letters + i + 1, x, y, 1);
		}
	}

	/**
	 * Name entry keys: -6 deletes a letter when there is one; up and down move a whole row, left
	 * and right one cell, all clamped to the grid.
	 */
	private static void handleKey(final int key, final int action) {
		if (key == -6) {
			if (PuzzleCanvas.inputLen > 0) {
				--PuzzleCanvas.inputLen;
				return;
			}
		} else {
			switch (action) {
				case 1: {
					PuzzleCanvas.scrollPos = Math.max(PuzzleCanvas.scrollPos - PuzzleCanvas.visibleCount, 0);
					return;
				}
				case 2: {
					PuzzleCanvas.scrollPos = Math.max(PuzzleCanvas.scrollPos - 1, 0);
					return;
				}
				case 5: {
					PuzzleCanvas.scrollPos = Math.min(PuzzleCanvas.scrollPos + 1, PuzzleCanvas.itemCount);
					return;
				}
				case 6: {
					PuzzleCanvas.scrollPos = Math.min(PuzzleCanvas.scrollPos + PuzzleCanvas.visibleCount,
							PuzzleCanvas.itemCount);
					return;
				}
				// Selecting the last cell deletes; any other cell appends its letter, undone if
				// the name would pass 88 pixels.
				case 8: {
					if (PuzzleCanvas.scrollPos == PuzzleCanvas.itemCount) {
						if (PuzzleCanvas.inputLen > 0) {
							--PuzzleCanvas.inputLen;
							return;
						}
						break;
					}
					PuzzleCanvas.inputBuf[PuzzleCanvas.inputLen++] = PuzzleCanvas.dataBlob[PuzzleCanvas.dataOffsets[25]
							+ PuzzleCanvas.scrollPos];
					if (measureWidth(0, PuzzleCanvas.inputBuf, 0, PuzzleCanvas.inputLen) > 88) {
						--PuzzleCanvas.inputLen;
						return;
					}
					break;
				}
				// Back stores the time and goes to command 203, which saves the settings and shows
				// the best-times table.
				case 21: {
					saveScore();
					PuzzleCanvas.nextState = 203;
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Inserts the finished time into the sorted table: slower entries move down a slot and the
	 * last drops off, its name array reused for the new name. Example: times {60, 90, 100000, ...}
	 * and 75 seconds move 90 down and write at slot 1. A tie goes after the existing entry.
	 */
	private static void saveScore() {
		PuzzleCanvas.selectedEntry = PuzzleCanvas.lastSlot;
		while (PuzzleCanvas.selectedEntry > 0
				&& PuzzleCanvas.entryTimes[PuzzleCanvas.selectedEntry - 1] > PuzzleCanvas.minutes
						* 60 + PuzzleCanvas.seconds) {
			final int lower = PuzzleCanvas.selectedEntry--;
			final byte[] name = PuzzleCanvas.entryNames[lower];
			PuzzleCanvas.entryNames[lower] = PuzzleCanvas.entryNames[PuzzleCanvas.selectedEntry];
			PuzzleCanvas.entryNames[PuzzleCanvas.selectedEntry] = name;
			PuzzleCanvas.entryLengths[lower] = PuzzleCanvas.entryLengths[PuzzleCanvas.selectedEntry];
			PuzzleCanvas.entryTimes[lower] = PuzzleCanvas.entryTimes[PuzzleCanvas.selectedEntry];
		}
		PuzzleCanvas.entryLengths[PuzzleCanvas.selectedEntry] = (byte) PuzzleCanvas.inputLen;
		System.arraycopy(PuzzleCanvas.inputBuf, 0, PuzzleCanvas.entryNames[PuzzleCanvas.selectedEntry],
				0, PuzzleCanvas.inputLen);
		PuzzleCanvas.entryTimes[PuzzleCanvas.selectedEntry] = PuzzleCanvas.minutes * 60
				+ PuzzleCanvas.seconds;
	}

	/**
	 * Draws the grid from the buffer, a highlight behind the cursor cell with its letter over it,
	 * and the name centred in the upper box.
	 */
	private static void drawNameEntry() {
		drawBuffer(0, 0);
		final int col = PuzzleCanvas.scrollPos % PuzzleCanvas.visibleCount;
		final int row = PuzzleCanvas.scrollPos / PuzzleCanvas.visibleCount;
		final int x = PuzzleCanvas.contentLeft + col * PuzzleCanvas.slideOffset;
		final int y = PuzzleCanvas.firstRowY + row * PuzzleCanvas.rowHeight;
		setColor(14158603);
		fillClipRect(x - (PuzzleCanvas.slideOffset >> 1), y + 1,
				PuzzleCanvas.slideOffset, 10);
		final int itemIndex = PuzzleCanvas.dataOffsets[25] + PuzzleCanvas.scrollPos;
		drawText(0, PuzzleCanvas.dataBlob, itemIndex, itemIndex + 1, x,
				y + 1, 1);
		drawText(0, PuzzleCanvas.inputBuf, 0, PuzzleCanvas.inputLen, 88, 54, 5);
	}

	/**
	 * Greedy word wrap over textData to 156 pixels: -1 marks a possible break, -2 forces a new
	 * line and -5 also records a paragraph row. When a line grows too wide it breaks after the
	 * last -1 and keeps only the width after it. Example: a space reached at 150 pixels, then
	 * glyphs up to 160, breaks there and leaves 10. A line with no break point is not split.
	 */
	private static void layoutText() {
		int rowWidth = 0;
		int breakWidth = 0;
		int breakPos = -1;
		PuzzleCanvas.itemCount = 0;
		PuzzleCanvas.breakCount = 0;
		PuzzleCanvas.lineStarts[0] = PuzzleCanvas.textStart;
		for (int i = PuzzleCanvas.textStart; i < PuzzleCanvas.textEnd; ++i) {
			final byte ch;
			switch (ch = PuzzleCanvas.textData[i]) {
				case -5: {
					// Falls through so a paragraph mark also starts a new line.
					PuzzleCanvas.lineBreakRows[PuzzleCanvas.breakCount++] = PuzzleCanvas.itemCount + 1;
				}
				case -2: {
					PuzzleCanvas.lineStarts[++PuzzleCanvas.itemCount] = i + 1;
					breakPos = -1;
					rowWidth = (breakWidth = 0);
					continue;
				}
				case -1: {
					breakPos = i;
					breakWidth = (rowWidth += glyphAdvance(PuzzleCanvas.listFont, ch));
					continue;
				}
				default: {
					if ((rowWidth += glyphAdvance(PuzzleCanvas.listFont, ch)) > 156 && breakPos >= 0) {
						PuzzleCanvas.lineStarts[++PuzzleCanvas.itemCount] = breakPos + 1;
						breakPos = -1;
						rowWidth -= breakWidth;
						continue;
					}
					continue;
				}
			}
		}
		PuzzleCanvas.lineStarts[++PuzzleCanvas.itemCount] = PuzzleCanvas.textEnd + 1;
	}

	/**
	 * Linear from from to to over duration ms, then to. Example: (-140, 0, 400, 100) gives -105.
	 */
	private static int interpolate(final int from, final int to, final int duration, final long elapsed) {
		if (elapsed >= duration) {
			return to;
		}
		return (int) (from + (to - from) * elapsed / duration);
	}

	private static void handleAction(final int action) {
		switch (action) {
			case 1: {
				// Option changes mark the settings changed, so leaving the screen saves them.
				PuzzleCanvas.pendingRedraw = true;
				toggleSound();
				return;
			}
			case 2: {
				PuzzleCanvas.pendingRedraw = true;
				toggleMusic();
				return;
			}
			case 3: {
				PuzzleCanvas.pendingRedraw = true;
				PuzzleCanvas.themeIndex = (PuzzleCanvas.themeIndex + 1) % 3;
				return;
			}
			case 4: {
				// Leaving options saves first only when something changed.
				selectItem(PuzzleCanvas.pendingRedraw ? 202 : 120);
				return;
			}
			// Resume: frees the menu picture and loads the game images, or the stage picture
			// during the reveal, then shows the game, going through command 204 to load the save
			// when no game is in memory.
			case 5: {
				unloadImage(1);
				if (PuzzleCanvas.gamePhase != 2) {
					loadImage(5);
					loadImage(6);
					loadImage(4);
				} else {
					loadImage(PuzzleCanvas.stageIndex);
				}
				PuzzleCanvas.pendingResume = true;
				PuzzleCanvas.nextState = (PuzzleCanvas.playing ? 101 : 204);
				return;
			}
			// New game: swaps in the game images and makes the start phase wait for a key.
			case 6: {
				if (!PuzzleCanvas.keepLevel) {
					PuzzleCanvas.stageIndex = 7;
				}
				swapImages(0);
				PuzzleCanvas.nextState = 101;
				PuzzleCanvas.gamePhase = 0;
				PuzzleCanvas.pendingNewGame = true;
				PuzzleCanvas.pendingNewGameFlag = true;
				return;
			}
			// From the best-times screen: a new round of a running game when not mid-play,
			// otherwise the main menu.
			case 7: {
				if (PuzzleCanvas.playing && PuzzleCanvas.gamePhase != 1) {
					PuzzleCanvas.pendingNewGame = true;
					PuzzleCanvas.pendingResume = true;
					PuzzleCanvas.gamePhase = 0;
					PuzzleCanvas.nextState = 101;
					return;
				}
				PuzzleCanvas.nextState = 120;
				break;
			}
			// Quitting runs as two commands, so a wait frame is drawn before each.
			case 200: {
				PuzzleCanvas.nextState = 201;
				return;
			}
			case 201: {
				quitApp();
				return;
			}
			case 202: {
				saveSettings();
				PuzzleCanvas.nextState = 120;
				return;
			}
			case 203: {
				saveSettings();
				PuzzleCanvas.nextState = 123;
				return;
			}
			// Loads the save, then shows the game.
			case 204: {
				loadGame();
				PuzzleCanvas.nextState = 101;
				return;
			}
			// End of a run: the save is deleted, and a time slower than the last table entry goes
			// to the table, otherwise to name entry.
			case 205: {
				PuzzleCanvas.playing = false;
				deleteRecord("XX_SAVE");
				if (PuzzleCanvas.minutes * 60 + PuzzleCanvas.seconds > entryTimes[PuzzleCanvas.lastSlot]) {
					PuzzleCanvas.nextState = 123;
					return;
				}
				if (PuzzleCanvas.minutes * 60 + PuzzleCanvas.seconds < entryTimes[0]
						&& PuzzleCanvas.minutes * 60 + PuzzleCanvas.seconds > entryTimes[PuzzleCanvas.lastSlot]) {
					break;
				}
				PuzzleCanvas.nextState = 102;
				return;
			}
			// Same check after the result panel, but the game stays active and a new round is set
			// up.
			case 206: {
				PuzzleCanvas.playing = true;
				deleteRecord("XX_SAVE");
				if (PuzzleCanvas.minutes * 60 + PuzzleCanvas.seconds > entryTimes[PuzzleCanvas.lastSlot]) {
					PuzzleCanvas.nextState = 123;
				} else if (PuzzleCanvas.minutes * 60 + PuzzleCanvas.seconds >= entryTimes[0]
						|| PuzzleCanvas.minutes * 60 + PuzzleCanvas.seconds <= entryTimes[PuzzleCanvas.lastSlot]) {
					PuzzleCanvas.nextState = 102;
				}
				PuzzleCanvas.gamePhase = 0;
				PuzzleCanvas.pendingNewGame = true;
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Option values are drawn on the screen each frame after the buffer copy, so a toggle needs no
	 * relayout.
	 */
	private static void drawOverlay() {
		switch (PuzzleCanvas.screenState) {
			case 121: {
				drawSlotText(-1, 14 + PuzzleCanvas.themeIndex);
				drawOnOff(0, PuzzleCanvas.musicOn);
				drawOnOff(1, PuzzleCanvas.soundOn);
				break;
			}
			default:
				break;
		}
	}

	private static void changeState() {
		PuzzleCanvas.hiddenMask = 0;
		switch (PuzzleCanvas.nextState) {
			// Entering the game stops the menu music so it restarts when a menu is next shown, and
			// loads the game images.
			case 101: {
				PuzzleCanvas.playing = true;
				PuzzleCanvas.hasSave = false;
				stopSound();
				PuzzleCanvas.musicStarted = false;
				loadImage(4);
				loadImage(5);
				break;
			}
			case 102: {
				initNameEntry();
				break;
			}
			case 120: {
				// Without a save or a running game, the first main menu item is hidden.
				if (!PuzzleCanvas.hasSave && !PuzzleCanvas.playing) {
					PuzzleCanvas.hiddenMask = 1;
				}
				if (PuzzleCanvas.screenState == 101) {
					PuzzleCanvas.pendingSlot = 0;
				}
				if (!PuzzleCanvas.musicStarted && PuzzleCanvas.musicOn) {
					playSound(0);
					PuzzleCanvas.musicStarted = true;
				}
				break;
			}
			case 121: {
				PuzzleCanvas.pendingRedraw = false;
				break;
			}
			default:
				break;
		}
		// Menu states rebuild their level; 101 and 102 do not.
		if (PuzzleCanvas.nextState >= 120) {
			loadLevel();
		}
		PuzzleCanvas.screenState = PuzzleCanvas.nextState;
		System.gc();
		Runtime.getRuntime().freeMemory();
		Runtime.getRuntime().totalMemory();
	}

	/**
	 * Routes to the game, name entry or menu handler by screenState; the splash ignores keys.
	 */
	private static void dispatchKey(final int key, final int action) {
		switch (PuzzleCanvas.screenState) {
			case 101: {
				handleInput(action);
				return;
			}
			case 102: {
				handleKey(key, action);
				return;
			}
			default: {
				if (PuzzleCanvas.screenState >= 120) {
					menuKey(action);
				}
				return;
			}
		}
	}

	private static void update() {
		// A queued command takes this whole frame; nothing else is drawn.
		if (PuzzleCanvas.pendingState != 0) {
			handleAction(PuzzleCanvas.pendingState);
			PuzzleCanvas.pendingState = 0;
			return;
		}
		if (PuzzleCanvas.nextState != 0) {
			if (PuzzleCanvas.nextState >= 200) {
				// Show the wait frame first; the command runs on the next paint.
				PuzzleCanvas.pendingState = PuzzleCanvas.nextState;
				drawFrame(4, 88, 104);
			} else {
				changeState();
			}
			// Clearing keyMask keeps a held key from acting on the new screen.
			PuzzleCanvas.nextState = 0;
			PuzzleCanvas.keyMask = 0;
			return;
		}
		switch (PuzzleCanvas.screenState) {
			case 100: {
				updateIntro();
				return;
			}
			case 101: {
				updateGame();
				renderGame();
				return;
			}
			case 102: {
				drawNameEntry();
				return;
			}
			default: {
				drawScreen();
				return;
			}
		}
	}

	/**
	 * Record layout: music, sound, theme byte, the slot name lengths, then each slot's 30 name
	 * bytes and int time, then the last typed name with its length. loadSettings reads the same
	 * order.
	 */
	private static void saveSettings() {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream output = new DataOutputStream(bytes);
		try {
			output.writeBoolean(PuzzleCanvas.musicOn);
			output.writeBoolean(PuzzleCanvas.soundOn);
			output.write(PuzzleCanvas.themeIndex);
			output.write(PuzzleCanvas.entryLengths);
			for (int i = 0; i < PuzzleCanvas.slotCount; ++i) {
				output.write(PuzzleCanvas.entryNames[i]);
				output.writeInt(PuzzleCanvas.entryTimes[i]);
			}
			output.write(PuzzleCanvas.inputLen);
			output.write(PuzzleCanvas.inputBuf, 0, PuzzleCanvas.inputLen);
			saveRecord("XX_SETTINGS", bytes);
		} catch (Exception ex) {
		}
	}

	/**
	 * A missing record makes openRecord return null and the first read throw; the catch then fills
	 * every slot with text 20 as its name and 100000 as an empty time, and the options keep their
	 * initial values.
	 */
	private static void loadSettings() {
		try {
			final DataInputStream stream;
			PuzzleCanvas.musicOn = (stream = openRecord("XX_SETTINGS")).readBoolean();
			PuzzleCanvas.soundOn = stream.readBoolean();
			PuzzleCanvas.themeIndex = stream.readByte();
			stream.read(PuzzleCanvas.entryLengths);
			for (int i = 0; i < PuzzleCanvas.slotCount; ++i) {
				stream.read(PuzzleCanvas.entryNames[i]);
				PuzzleCanvas.entryTimes[i] = stream.readInt();
			}
			PuzzleCanvas.inputLen = stream.read();
			stream.read(PuzzleCanvas.inputBuf, 0, PuzzleCanvas.inputLen);
		} catch (Exception ex) {
			for (int i = 0; i < PuzzleCanvas.slotCount; ++i) {
				PuzzleCanvas.entryLengths[i] = (byte) readData(20, PuzzleCanvas.entryNames[i]);
				PuzzleCanvas.entryTimes[i] = 100000;
			}
		}
	}

	/**
	 * Called when the canvas is hidden: during play it frees the game images, loads the menu ones
	 * and shows the main menu, keeping the board so resume continues it.
	 */
	private static void pauseGame() {
		PuzzleCanvas.keyMask = 0;
		if (PuzzleCanvas.screenState == 101 && PuzzleCanvas.gamePhase == 1) {
			swapImages(4);
			swapImages(1);
			PuzzleCanvas.nextState = 120;
		}
	}

	/**
	 * Dispatches by gamePhase; nothing runs while dialogOpen.
	 */
	private static void updateGame() {
		if (PuzzleCanvas.dialogOpen) {
			return;
		}
		switch (PuzzleCanvas.gamePhase) {
			case 0: {
				updateStart();
				return;
			}
			case 1: {
				updatePlaying();
				return;
			}
			case 2: {
				updateResults();
				return;
			}
			case 3: {
				updateAnimations();
				break;
			}
			default:
				break;
		}
	}

	private static void updateStart() {
		PuzzleCanvas.introRunning = true;
		if (PuzzleCanvas.pendingNewGame) {
			solveBoard();
			loadImage(4);
			loadImage(5);
			loadImage(6);
			PuzzleCanvas.firstFrame = true;
			PuzzleCanvas.secondTicking = false;
			PuzzleCanvas.introActive = true;
			PuzzleCanvas.outroActive = false;
			PuzzleCanvas.minutes = 0;
			PuzzleCanvas.seconds = 0;
			PuzzleCanvas.spareA = 0;
			PuzzleCanvas.spareB = 1;
			resetDoors();
			resetPanel();
			PuzzleCanvas.resultsShown = false;
			PuzzleCanvas.exitActive = false;
			PuzzleCanvas.pendingNewGame = false;
			PuzzleCanvas.keyMask = 0;
			PuzzleCanvas.playing = true;
			// resetPanel has just cleared panelGrowing, so this always starts the panel growing.
			if (!PuzzleCanvas.panelGrowing) {
				PuzzleCanvas.panelGrowing = true;
				PuzzleCanvas.panelShrinking = false;
			} else if (PuzzleCanvas.panelGrowing) {
				PuzzleCanvas.panelGrowing = false;
				PuzzleCanvas.panelShrinking = true;
			}
		}
		if (PuzzleCanvas.pendingNewGameFlag) {
			updateAnimations();
			// Start waits for a key once the panel title is shown, which sets panelReady.
			// pendingResume skips this wait.
			if (PuzzleCanvas.keyMask != 0 && PuzzleCanvas.panelReady && PuzzleCanvas.introActive) {
				PuzzleCanvas.introActive = false;
				PuzzleCanvas.outroActive = true;
				PuzzleCanvas.firstFrame = true;
				PuzzleCanvas.pendingNewGameFlag = false;
			}
		} else if (PuzzleCanvas.pendingResume) {
			PuzzleCanvas.introActive = false;
			PuzzleCanvas.firstFrame = true;
			PuzzleCanvas.outroActive = true;
			PuzzleCanvas.pendingResume = false;
		}
		// Once drawIntroFrame has shuffled and cleared both flags, play begins.
		if (!PuzzleCanvas.introActive && !PuzzleCanvas.outroActive) {
			resetPanel();
			PuzzleCanvas.gamePhase = 1;
		}
	}

	/**
	 * Play phase: applies one slide per key and runs the timer; each second is timed from the
	 * frame after the previous one ended.
	 */
	private static void updatePlaying() {
		if (!isSolved()) {
			if (tryMove()) {
				trySwap(PuzzleCanvas.moveCol, PuzzleCanvas.moveRow);
			}
			if (!PuzzleCanvas.secondTicking) {
				PuzzleCanvas.secondStart = System.currentTimeMillis();
				PuzzleCanvas.secondTicking = true;
			}
			if (System.currentTimeMillis() - PuzzleCanvas.secondStart >= 1000L) {
				++PuzzleCanvas.seconds;
				PuzzleCanvas.secondTicking = false;
				if (PuzzleCanvas.seconds > 59) {
					PuzzleCanvas.seconds = 0;
					++PuzzleCanvas.minutes;
					return;
				}
			}
		} else if (isSolved() && !PuzzleCanvas.animating) {
			// On the first solved frame with no slide running, drops the menu and game images and
			// loads image 6 and the stage picture for the reveal.
			if (!PuzzleCanvas.exitActive) {
				unloadImage(1);
				unloadImage(3);
				unloadImage(5);
				unloadImage(4);
				unloadImage(2);
				loadImage(6);
				loadImage(PuzzleCanvas.stageIndex);
				PuzzleCanvas.exitActive = true;
			}
			PuzzleCanvas.startSoundPending = true;
			PuzzleCanvas.gamePhase = 2;
		}
	}

	/**
	 * After the reveal is confirmed, compares the time with the slowest table entry: slower starts
	 * a new round at once, otherwise the result panel (phase 3) opens; then the stage picture is
	 * freed if still loaded.
	 */
	private static void updateResults() {
		if (PuzzleCanvas.resultsShown) {
			setClipRect(0, 208 - fontHeight(0), measureData(0, 2),
					fontHeight(0));
			try {
				drawImageAt(PuzzleCanvas.stageIndex, 0, 0);
			} catch (Exception ex) {
			}
			if (PuzzleCanvas.minutes * 60 + PuzzleCanvas.seconds > entryTimes[PuzzleCanvas.lastSlot]) {
				unloadImage(6);
				unloadImage(PuzzleCanvas.stageIndex);
				PuzzleCanvas.pendingNewGame = true;
				PuzzleCanvas.pendingNewGameFlag = false;
				PuzzleCanvas.pendingResume = true;
				PuzzleCanvas.playing = false;
				PuzzleCanvas.gamePhase = 0;
				PuzzleCanvas.introRunning = false;
			} else if (PuzzleCanvas.minutes * 60 + PuzzleCanvas.seconds >= entryTimes[0]
					|| PuzzleCanvas.minutes * 60 + PuzzleCanvas.seconds <= entryTimes[PuzzleCanvas.lastSlot]) {
				if (!PuzzleCanvas.panelGrowing) {
					PuzzleCanvas.panelGrowing = true;
					PuzzleCanvas.panelShrinking = false;
				} else if (PuzzleCanvas.panelGrowing) {
					PuzzleCanvas.panelGrowing = false;
					PuzzleCanvas.panelShrinking = true;
				}
				PuzzleCanvas.gamePhase = 3;
			}
			if (PuzzleCanvas.exitActive) {
				unloadImage(PuzzleCanvas.stageIndex);
				PuzzleCanvas.exitActive = false;
			}
		}
	}

	/**
	 * Steps the panel each frame, 8 pixels per side, until x is 6 or less. Example: from 44x2 at
	 * (66, 104), eight steps give 172x66 at (2, 72), then the header line grows.
	 */
	private static void updateAnimations() {
		if (PuzzleCanvas.panelGrowing) {
			if (PuzzleCanvas.panelX > 6) {
				PuzzleCanvas.panelY -= 4;
				PuzzleCanvas.panelX -= 8;
				PuzzleCanvas.panelWidth += 16;
				PuzzleCanvas.panelHeight += 8;
			} else {
				PuzzleCanvas.lineGrowing = true;
			}
		}
		if (PuzzleCanvas.panelShrinking) {
			if (PuzzleCanvas.panelX < 66) {
				PuzzleCanvas.panelY += 4;
				PuzzleCanvas.panelX += 8;
				PuzzleCanvas.panelWidth -= 16;
				PuzzleCanvas.panelHeight -= 8;
			} else {
				PuzzleCanvas.lineGrowing = false;
			}
		}
		if (PuzzleCanvas.lineGrowing) {
			if (PuzzleCanvas.panelLineX + PuzzleCanvas.panelX + 1 < PuzzleCanvas.panelX + PuzzleCanvas.panelWidth - 2) {
				PuzzleCanvas.panelLineX += 6;
			} else {
				PuzzleCanvas.lineDrawn = true;
			}
		}
		if (PuzzleCanvas.headerShown) {
			PuzzleCanvas.showTitle = true;
		}
		// Starts the blink timer once the title has shown.
		if (PuzzleCanvas.titleShown && PuzzleCanvas.flickerArmed) {
			PuzzleCanvas.flickerStart = System.currentTimeMillis();
			PuzzleCanvas.flickerArmed = false;
		}
	}

	/**
	 * Up picks the tile below the blank (row + 1), which slides up; down the tile above, left the
	 * tile to the right and right the tile to the left. With no tile on that side nothing moves.
	 * keyMask is cleared so one press makes one move.
	 */
	private static boolean tryMove() {
		boolean moved = false;
		if (PuzzleCanvas.animating) {
			return false;
		}
		if ((PuzzleCanvas.keyMask & 0x2) != 0x0 || PuzzleCanvas.pendingUp) {
			PuzzleCanvas.pendingUp = false;
			PuzzleCanvas.keyMask = 0;
			if (PuzzleCanvas.moveRow >= 3) {
				PuzzleCanvas.moveRow = 3;
				return false;
			}
			++PuzzleCanvas.moveRow;
			PuzzleCanvas.moveDir = 2;
			PuzzleCanvas.animating = true;
			PuzzleCanvas.flickerArmed = true;
			PuzzleCanvas.moveSoundPending = true;
			moved = true;
		} else if ((PuzzleCanvas.keyMask & 0x40) != 0x0 || PuzzleCanvas.pendingDown) {
			PuzzleCanvas.pendingDown = false;
			PuzzleCanvas.keyMask = 0;
			if (PuzzleCanvas.moveRow <= 0) {
				PuzzleCanvas.moveRow = 0;
				return false;
			}
			--PuzzleCanvas.moveRow;
			PuzzleCanvas.moveDir = 1;
			PuzzleCanvas.animating = true;
			PuzzleCanvas.flickerArmed = true;
			PuzzleCanvas.moveSoundPending = true;
			moved = true;
		} else if ((PuzzleCanvas.keyMask & 0x4) != 0x0 || PuzzleCanvas.pendingLeft) {
			PuzzleCanvas.pendingLeft = false;
			PuzzleCanvas.keyMask = 0;
			if (PuzzleCanvas.moveCol >= 3) {
				PuzzleCanvas.moveCol = 3;
				return false;
			}
			++PuzzleCanvas.moveCol;
			PuzzleCanvas.moveDir = 4;
			PuzzleCanvas.animating = true;
			PuzzleCanvas.flickerArmed = true;
			PuzzleCanvas.moveSoundPending = true;
			moved = true;
		} else if ((PuzzleCanvas.keyMask & 0x20) != 0x0 || PuzzleCanvas.pendingRight) {
			PuzzleCanvas.pendingRight = false;
			PuzzleCanvas.keyMask = 0;
			if (PuzzleCanvas.moveCol <= 0) {
				PuzzleCanvas.moveCol = 0;
				return false;
			}
			--PuzzleCanvas.moveCol;
			PuzzleCanvas.moveDir = 3;
			PuzzleCanvas.animating = true;
			PuzzleCanvas.flickerArmed = true;
			PuzzleCanvas.moveSoundPending = true;
			moved = true;
		}
		if (PuzzleCanvas.moveSoundPending) {
			playSound(3);
			PuzzleCanvas.moveSoundPending = false;
		}
		return moved;
	}

	/**
	 * Collapses the panel to its start size with every step cleared.
	 */
	private static void resetPanel() {
		PuzzleCanvas.panelShrinking = true;
		PuzzleCanvas.panelGrowing = false;
		PuzzleCanvas.lineGrowing = false;
		PuzzleCanvas.lineDrawn = false;
		PuzzleCanvas.headerShown = false;
		PuzzleCanvas.showTitle = false;
		PuzzleCanvas.titleShown = false;
		PuzzleCanvas.panelReady = false;
		PuzzleCanvas.panelX = 66;
		PuzzleCanvas.panelY = 104;
		PuzzleCanvas.panelWidth = 44;
		PuzzleCanvas.panelHeight = 2;
		PuzzleCanvas.panelLineX = 0;
	}

	/**
	 * Quarter positions: off screen for sliding in, in place for sliding out, with the top-left
	 * quarter's step first.
	 */
	private static void resetDoors() {
		PuzzleCanvas.exitShown = false;
		PuzzleCanvas.openLeft = true;
		PuzzleCanvas.openTop = false;
		PuzzleCanvas.openRight = false;
		PuzzleCanvas.openBottom = false;
		PuzzleCanvas.closeBottom = false;
		PuzzleCanvas.closeRight = false;
		PuzzleCanvas.closeTop = false;
		PuzzleCanvas.closeLeft = false;
		PuzzleCanvas.leftDoorX = -88;
		PuzzleCanvas.topDoorY = -104;
		PuzzleCanvas.rightDoorX = 176;
		PuzzleCanvas.bottomDoorY = 208;
		PuzzleCanvas.leftCloseX = 0;
		PuzzleCanvas.topCloseY = 0;
		PuzzleCanvas.rightCloseX = 88;
		PuzzleCanvas.bottomCloseY = 104;
	}

	private static void renderGame() {
		switch (PuzzleCanvas.gamePhase) {
			case 0: {
				drawIntroFrame();
				return;
			}
			case 1: {
				drawGameBoard();
				return;
			}
			case 2: {
				drawCompletion();
				return;
			}
			case 3: {
				drawPanelScreen();
				break;
			}
			default:
				break;
		}
	}

	private static void drawIntroFrame() {
		if (!PuzzleCanvas.introRunning) {
			return;
		}
		if (PuzzleCanvas.firstFrame) {
			PuzzleCanvas.introStart = System.currentTimeMillis();
			PuzzleCanvas.firstFrame = false;
		}
		final long now = System.currentTimeMillis();
		if (PuzzleCanvas.introActive) {
			drawBoard(PuzzleCanvas.activeGraphics);
			if (now - PuzzleCanvas.introStart >= 2000L) {
				drawPanel(PuzzleCanvas.activeGraphics);
			}
		}
		if (now - PuzzleCanvas.introStart <= 2000L && PuzzleCanvas.outroActive) {
			setClipRect(0, 0, 176, 208);
			drawImageInClip(6, 0, 0, 0);
			return;
		}
		if (now - PuzzleCanvas.introStart >= 2100L && PuzzleCanvas.outroActive) {
			shuffleBoard();
			PuzzleCanvas.introActive = false;
			PuzzleCanvas.outroActive = false;
		}
	}

	private static void drawGameBoard() {
		if (PuzzleCanvas.animating) {
			drawMovingTile(PuzzleCanvas.activeGraphics);
		} else {
			drawBoard(PuzzleCanvas.activeGraphics);
		}
		drawTimer();
		// The corner sprite sits 1 pixel in from the bottom right.
		final int left = 176 - (PuzzleCanvas.spriteRects[19][2] + 1);
		final int top = 208 - (PuzzleCanvas.spriteRects[19][3] + 1);
		drawSprite(PuzzleCanvas.activeGraphics, 4, 19, left, top);
	}

	private static void drawCompletion() {
		drawPanelWipe(PuzzleCanvas.activeGraphics, false);
		if (PuzzleCanvas.exitShown) {
			drawSoftkeys(2, 0);
		}
	}

	private static void drawPanelScreen() {
		drawPanel(PuzzleCanvas.activeGraphics);
		if (PuzzleCanvas.panelReady) {
			drawSoftkeys(35, 36);
		}
	}

	/**
	 * Text 0 means no label; the right one is placed 1 pixel from the edge by measuring it.
	 */
	private static void drawSoftkeys(final int left, final int right) {
		final int top = 208 - fontHeight(0);
		final int x = 176 - (measureData(0, right) + 1);
		if (left != 0) {
			drawDataText(0, left, 1, top, 0);
		}
		if (right != 0) {
			drawDataText(0, right, x, top, 0);
		}
	}

	/**
	 * Separator centred at x 88, minutes centred at 72 and seconds two separator widths right of
	 * 88, all centred on half the font height.
	 */
	private static void drawTimer() {
		final int half = fontHeight(0) / 2;
		drawDataText(0, 37, 88, half, 5);
		drawNumber(0, PuzzleCanvas.minutes, 72, half, 5);
		drawNumber(0, PuzzleCanvas.seconds, 88 + measureData(0, 37)
				* 2, half, 5);
	}

	/**
	 * Tiles are 44 pixels from y 16, so the grid spans 16 to 192, leaving strips for the timer and
	 * the corner sprite.
	 */
	private static void drawBoard(final Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		for (int row = 0; row < 4; ++row) {
			for (int col = 0; col < 4; ++col) {
				final int x = col * 44;
				final int y = row * 44 + 16;
				if (PuzzleCanvas.board[col][row] != 0) {
					drawTile(graphics, x, y, PuzzleCanvas.board[col][row]);
				} else {
					drawTile(graphics, x, y);
				}
			}
		}
	}

	/**
	 * Reveal animation, 2 pixels per frame. The quarters of image 6 slide in one after another
	 * (top-left from the left, top-right from above, bottom-right from the right, bottom-left from
	 * below), then slide out in turn (bottom-left down, bottom-right right, top-right up, top-left
	 * left) with the stage picture redrawn behind each. With flag set, exitShown is set and the
	 * slide-out skipped.
	 */
	private static void drawPanelWipe(final Graphics graphics, final boolean flag) {
		if (PuzzleCanvas.leftDoorX <= 0 && PuzzleCanvas.openLeft) {
			drawSprite(graphics, 6, 15, PuzzleCanvas.leftDoorX, 0);
			PuzzleCanvas.leftDoorX += 2;
		} else if (PuzzleCanvas.leftDoorX >= 1 && PuzzleCanvas.openLeft) {
			PuzzleCanvas.leftDoorX = 2;
			PuzzleCanvas.openTop = true;
			PuzzleCanvas.openLeft = false;
		}
		if (PuzzleCanvas.topDoorY <= 0 && PuzzleCanvas.openTop) {
			drawSprite(graphics, 6, 16, 88, PuzzleCanvas.topDoorY);
			PuzzleCanvas.topDoorY += 2;
		} else if (PuzzleCanvas.topDoorY >= 1 && PuzzleCanvas.openTop) {
			PuzzleCanvas.topDoorY = 2;
			PuzzleCanvas.openRight = true;
			PuzzleCanvas.openTop = false;
		}
		if (PuzzleCanvas.rightDoorX >= 88 && PuzzleCanvas.openRight) {
			drawSprite(graphics, 6, 18, PuzzleCanvas.rightDoorX, 104);
			PuzzleCanvas.rightDoorX -= 2;
		} else if (PuzzleCanvas.rightDoorX <= 87 && PuzzleCanvas.openRight) {
			PuzzleCanvas.rightDoorX -= 2;
			PuzzleCanvas.openBottom = true;
			PuzzleCanvas.openRight = false;
		}
		if (PuzzleCanvas.bottomDoorY >= 104 && PuzzleCanvas.openBottom) {
			drawSprite(graphics, 6, 17, 0, PuzzleCanvas.bottomDoorY);
			PuzzleCanvas.bottomDoorY -= 2;
		} else if (PuzzleCanvas.bottomDoorY <= 103 && PuzzleCanvas.openBottom) {
			PuzzleCanvas.rightDoorX -= 2;
			PuzzleCanvas.closeBottom = true;
			PuzzleCanvas.openBottom = false;
		}
		if (flag) {
			PuzzleCanvas.exitShown = true;
			return;
		}
		if (PuzzleCanvas.startSoundPending) {
			playSound(4);
			PuzzleCanvas.startSoundPending = false;
		}
		if (PuzzleCanvas.bottomCloseY <= 208 && PuzzleCanvas.closeBottom) {
			graphics.setClip(0, 104, 88, 104);
			// Only this quarter of the stage picture is redrawn, under the clip.
			drawImageAt(PuzzleCanvas.stageIndex, 0, 0);
			drawSprite(graphics, 6, 17, 0, PuzzleCanvas.bottomCloseY);
			PuzzleCanvas.bottomCloseY += 2;
		} else if (PuzzleCanvas.bottomCloseY >= 209 && PuzzleCanvas.closeBottom) {
			PuzzleCanvas.bottomCloseY += 2;
			PuzzleCanvas.closeRight = true;
			PuzzleCanvas.closeBottom = false;
		}
		if (PuzzleCanvas.rightCloseX <= 176 && PuzzleCanvas.closeRight) {
			graphics.setClip(88, 104, 88, 104);
			drawImageAt(PuzzleCanvas.stageIndex, 0, 0);
			drawSprite(graphics, 6, 18, PuzzleCanvas.rightCloseX, 104);
			PuzzleCanvas.rightCloseX += 2;
		} else if (PuzzleCanvas.rightCloseX >= 177 && PuzzleCanvas.closeRight) {
			PuzzleCanvas.rightCloseX += 2;
			PuzzleCanvas.closeTop = true;
			PuzzleCanvas.closeRight = false;
		}
		if (PuzzleCanvas.topCloseY >= -104 && PuzzleCanvas.closeTop) {
			graphics.setClip(88, 0, 88, 104);
			drawImageAt(PuzzleCanvas.stageIndex, 0, 0);
			drawSprite(graphics, 6, 16, 88, PuzzleCanvas.topCloseY);
			PuzzleCanvas.topCloseY -= 2;
		} else if (PuzzleCanvas.topCloseY <= -105 && PuzzleCanvas.closeTop) {
			PuzzleCanvas.topCloseY -= 2;
			PuzzleCanvas.closeLeft = true;
			PuzzleCanvas.closeTop = false;
		}
		if (PuzzleCanvas.leftCloseX >= -88 && PuzzleCanvas.closeLeft) {
			graphics.setClip(0, 0, 88, 104);
			drawImageAt(PuzzleCanvas.stageIndex, 0, 0);
			drawSprite(graphics, 6, 15, PuzzleCanvas.leftCloseX, 0);
			PuzzleCanvas.leftCloseX -= 2;
			return;
		}
		if (PuzzleCanvas.leftCloseX <= -89 && PuzzleCanvas.closeLeft) {
			PuzzleCanvas.leftCloseX -= 2;
			PuzzleCanvas.closeLeft = false;
			PuzzleCanvas.openLeft = false;
			PuzzleCanvas.exitShown = true;
		}
	}

	private static void handleInput(final int action) {
		if (PuzzleCanvas.dialogOpen) {
			if (action == 21) {
				PuzzleCanvas.dialogOpen = false;
			}
			return;
		}
		// Keys are ignored while the outro runs.
		if (PuzzleCanvas.gamePhase == 0 && PuzzleCanvas.outroActive && !PuzzleCanvas.introActive) {
			return;
		}
		switch (action) {
			case 1: {
				if (PuzzleCanvas.gamePhase == 1) {
					PuzzleCanvas.pendingUp = true;
					return;
				}
				break;
			}
			case 2: {
				if (PuzzleCanvas.gamePhase == 1) {
					PuzzleCanvas.pendingLeft = true;
					return;
				}
				break;
			}
			case 5: {
				if (PuzzleCanvas.gamePhase == 1) {
					PuzzleCanvas.pendingRight = true;
					return;
				}
				break;
			}
			case 6: {
				if (PuzzleCanvas.gamePhase == 1) {
					PuzzleCanvas.pendingDown = true;
					return;
				}
				break;
			}
			// Action 20 on the result panel goes to command 206; on the reveal it confirms and
			// moves to the next picture, or ends the run with command 205 after the last one.
			case 20: {
				if (PuzzleCanvas.gamePhase == 3) {
					swapImages(1);
					PuzzleCanvas.nextState = 206;
					return;
				}
				if (PuzzleCanvas.gamePhase == 2) {
					PuzzleCanvas.resultsShown = true;
					PuzzleCanvas.exitShown = false;
					stopSound();
					if (PuzzleCanvas.stageIndex >= PuzzleCanvas.imageCount) {
						swapImages(1);
						PuzzleCanvas.stageIndex = 7;
						PuzzleCanvas.nextState = 205;
						return;
					}
					++PuzzleCanvas.stageIndex;
				}
				break;
			}
			// Action 21 in play leaves for the menu; on the result panel it starts a new round
			// without a score.
			case 21: {
				if (PuzzleCanvas.gamePhase == 1) {
					swapImages(1);
					PuzzleCanvas.nextState = 120;
					return;
				}
				if (PuzzleCanvas.gamePhase == 3) {
					unloadImage(6);
					unloadImage(PuzzleCanvas.stageIndex);
					PuzzleCanvas.pendingNewGame = true;
					PuzzleCanvas.pendingNewGameFlag = false;
					PuzzleCanvas.pendingResume = true;
					PuzzleCanvas.playing = false;
					PuzzleCanvas.gamePhase = 0;
					return;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Reads the layout written by saveGame; a board with the blank bottom right, 15 left of it and
	 * 12 above it starts a new round instead of play.
	 */
	private static void loadGame() {
		final DataInputStream stream = openRecord("XX_SAVE");
		try {
			for (int row = 0; row < 4; ++row) {
				for (int col = 0; col < 4; ++col) {
					PuzzleCanvas.board[col][row] = stream.readByte();
				}
			}
			PuzzleCanvas.stageIndex = stream.readByte();
			PuzzleCanvas.minutes = stream.readByte();
			PuzzleCanvas.seconds = stream.readByte();
			PuzzleCanvas.spareA = stream.readByte();
			PuzzleCanvas.spareB = stream.readByte();
			PuzzleCanvas.moveCol = stream.readByte();
			PuzzleCanvas.moveRow = stream.readByte();
			if (PuzzleCanvas.board[3][3] == 0 && PuzzleCanvas.board[2][3] == 15
					&& PuzzleCanvas.board[3][2] == 12) {
				PuzzleCanvas.gamePhase = 0;
				PuzzleCanvas.pendingNewGame = true;
				PuzzleCanvas.pendingNewGameFlag = false;
				PuzzleCanvas.pendingResume = true;
			} else {
				PuzzleCanvas.gamePhase = 1;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Saves only a running game: 16 board bytes row by row, then stage, minutes, seconds, spareA,
	 * spareB and the blank's column and row.
	 */
	public static final void saveGame() {
		if (!PuzzleCanvas.playing) {
			return;
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream output = new DataOutputStream(bytes);
		try {
			for (int row = 0; row < 4; ++row) {
				for (int col = 0; col < 4; ++col) {
					output.writeByte(PuzzleCanvas.board[col][row]);
				}
			}
			output.writeByte(PuzzleCanvas.stageIndex);
			output.writeByte(PuzzleCanvas.minutes);
			output.writeByte(PuzzleCanvas.seconds);
			output.writeByte(PuzzleCanvas.spareA);
			output.writeByte(PuzzleCanvas.spareB);
			output.writeByte(PuzzleCanvas.moveCol);
			output.writeByte(PuzzleCanvas.moveRow);
			saveRecord("XX_SAVE", bytes);
		} catch (Exception ex) {
		}
	}

	/**
	 * Draws the blank: a black cell with a mark on each side that has a neighbouring tile, nudged
	 * by the blink values. The cell is found from pixels, since (row * 44 + 16) / 44 gives row.
	 */
	private static void drawTile(final Graphics graphics, final int x, final int y) {
		final int col = x / 44;
		final int row = y / 44;
		graphics.setClip(x, y, 44, 44);
		graphics.setColor(0);
		graphics.fillRect(x, y, 44, 44);
		if (PuzzleCanvas.flickerArmed) {
			PuzzleCanvas.flickerStart = System.currentTimeMillis();
			PuzzleCanvas.flickerArmed = false;
		}
		// Every 200 ms both nudges flip and the timer is rearmed.
		if (System.currentTimeMillis() - PuzzleCanvas.flickerStart >= 200L) {
			if (PuzzleCanvas.blinkA == 0) {
				PuzzleCanvas.blinkA = 1;
			} else {
				PuzzleCanvas.blinkA = 0;
			}
			if (PuzzleCanvas.blinkB == 0) {
				PuzzleCanvas.blinkB = 1;
			} else {
				PuzzleCanvas.blinkB = 0;
			}
			PuzzleCanvas.flickerArmed = true;
		}
		if (row != 0) {
			drawSprite(graphics, 4, 1, x + 22 - PuzzleCanvas.spriteRects[1][2] / 2,
					y + 3 + PuzzleCanvas.blinkB);
		}
		if (row != 3) {
			drawSprite(graphics, 4, 4, x + 22 - PuzzleCanvas.spriteRects[4][2] / 2,
					y + 44 - (PuzzleCanvas.spriteRects[4][3] + 3 + PuzzleCanvas.blinkB));
		}
		if (col != 0) {
			drawSprite(graphics, 4, 2, x + 3 + PuzzleCanvas.blinkA,
					y + 22 - PuzzleCanvas.spriteRects[2][3] / 2);
		}
		if (col != 3) {
			drawSprite(graphics, 4, 3, x + 44
					- (PuzzleCanvas.spriteRects[3][2] + 3 + PuzzleCanvas.blinkA),
					y + 22 - PuzzleCanvas.spriteRects[2][3] / 2);
		}
	}

	/**
	 * Tile background, then the number from image 5. Example: 7 uses sprite 11 centred; 12 uses
	 * sprites 5 and 6 side by side; 10 uses 5 and 14.
	 */
	private static void drawTile(final Graphics graphics, final int x, final int y,
			int value) {
		drawSprite(graphics, 4, 0, x, y);
		if (value < 10) {
			value += 4;
			final int w = PuzzleCanvas.spriteRects[value][2];
			final int h = PuzzleCanvas.spriteRects[value][3];
			drawSprite(graphics, 5, value, x + (22 - w / 2), y
					+ (22 - h / 2));
			return;
		}
		if (value > 9) {
			final String digits;
			int tens = Integer.valueOf(
					(digits = Integer.toString(value)).substring(0, 1)).intValue();
			int ones = Integer.valueOf(digits.substring(1, 2)).intValue();
			tens += 4;
			if (ones == 0) {
				ones = 14;
			} else {
				ones += 4;
			}
			final int tensW = PuzzleCanvas.spriteRects[tens][2];
			final int onesW = PuzzleCanvas.spriteRects[ones][2];
			final int tensH = PuzzleCanvas.spriteRects[tens][3];
			final int baseX = x + (22 - (tensW + onesW) / 2);
			final int baseY = y + (22 - tensH / 2);
			drawSprite(graphics, 5, tens, baseX, baseY);
			drawSprite(graphics, 5, ones, baseX + tensW, baseY);
		}
	}

	/**
	 * Black rounded panel with a red inner and a white outer border; the line, header text 29 and
	 * the two phase texts appear as the chain reaches them.
	 */
	private static void drawPanel(final Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0);
		graphics.fillRoundRect(PuzzleCanvas.panelX, PuzzleCanvas.panelY,
				PuzzleCanvas.panelWidth, PuzzleCanvas.panelHeight, 6, 6);
		graphics.setColor(16711680);
		graphics.drawRoundRect(PuzzleCanvas.panelX + 1, PuzzleCanvas.panelY + 1,
				PuzzleCanvas.panelWidth - 2, PuzzleCanvas.panelHeight - 2,
				6, 6);
		graphics.setColor(16777215);
		graphics.drawRoundRect(PuzzleCanvas.panelX, PuzzleCanvas.panelY,
				PuzzleCanvas.panelWidth, PuzzleCanvas.panelHeight, 6, 6);
		if (PuzzleCanvas.lineGrowing) {
			graphics.setColor(16711680);
			graphics.drawLine(PuzzleCanvas.panelX + 1, PuzzleCanvas.panelY
					+ fontHeight(0) + 3, PuzzleCanvas.panelLineX, PuzzleCanvas.panelY
					+ fontHeight(0) + 3);
		}
		if (PuzzleCanvas.lineDrawn) {
			drawDataText(0, 29, 88 - measureData(0, 29) / 2, PuzzleCanvas.panelY
					+ 3, 0);
			PuzzleCanvas.headerShown = true;
		}
		if (PuzzleCanvas.showTitle) {
			final int titleY = PuzzleCanvas.panelY + PuzzleCanvas.panelHeight / 2 + 4;
			if (PuzzleCanvas.gamePhase == 3) {
				drawDataText(0, 30, 88, titleY, 5);
				drawDataText(0, 31, 88, titleY
						+ fontHeight(0), 5);
			} else if (PuzzleCanvas.gamePhase == 0) {
				drawDataText(0, 32, 88, titleY, 5);
				drawDataText(0, 33, 88, titleY
						+ fontHeight(0), 5);
			}
			PuzzleCanvas.titleShown = true;
			PuzzleCanvas.panelReady = true;
		}
		// Until the panel is ready, pressed keys are discarded.
		if (!PuzzleCanvas.panelReady) {
			PuzzleCanvas.keyMask = 0;
		}
	}

	/**
	 * Moves the tile 11 pixels a frame, four frames per cell, after blackening the area given by
	 * sx, sy, sw and sh; animating clears once the target is reached.
	 */
	private static void drawMovingTile(final Graphics graphics) {
		int sx = 0;
		int sy = 0;
		int sw = 0;
		int sh = 0;
		if (PuzzleCanvas.moveDir == 1) {
			sx = PuzzleCanvas.moveCol * 44;
			sy = PuzzleCanvas.moveRow * 44;
			sw = 44;
			sh = 88;
			if (PuzzleCanvas.animY < PuzzleCanvas.targetY) {
				PuzzleCanvas.animY += 11;
			} else {
				PuzzleCanvas.animating = false;
			}
		} else if (PuzzleCanvas.moveDir == 2) {
			sx = PuzzleCanvas.moveCol * 44;
			sy = PuzzleCanvas.moveRow * 44;
			sw = 44;
			sh = 44;
			if (PuzzleCanvas.animY > PuzzleCanvas.targetY) {
				PuzzleCanvas.animY -= 11;
			} else {
				PuzzleCanvas.animating = false;
			}
		} else if (PuzzleCanvas.moveDir == 3) {
			sx = PuzzleCanvas.moveCol * 44;
			sy = PuzzleCanvas.moveRow * 44;
			sw = 88;
			sh = 44;
			if (PuzzleCanvas.animX < PuzzleCanvas.targetX) {
				PuzzleCanvas.animX += 11;
			} else {
				PuzzleCanvas.animating = false;
			}
		} else if (PuzzleCanvas.moveDir == 4) {
			sx = PuzzleCanvas.moveCol * 44;
			sy = PuzzleCanvas.moveRow * 44;
			sw = 44;
			sh = 44;
			if (PuzzleCanvas.animX > PuzzleCanvas.targetX) {
				PuzzleCanvas.animX -= 11;
			} else {
				PuzzleCanvas.animating = false;
			}
		}
		sy += 16;
		graphics.setClip(sx, sy, sw, sh);
		graphics.setColor(0);
		graphics.fillRect(sx, sy, sw, sh);
		final int value = PuzzleCanvas.board[PuzzleCanvas.blankCol][PuzzleCanvas.blankRow];
		drawTile(graphics, PuzzleCanvas.animX, PuzzleCanvas.animY, value);
	}

	private static void shuffleBoard() {
		solveBoard();
		scramble();
	}

	/**
	 * 1 to 15 in row-major order, blank last.
	 */
	private static void solveBoard() {
		int value = 0;
		for (int row = 0; row < 4; ++row) {
			for (int col = 0; col < 4; ++col) {
				if (++value == 16) {
					value = 0;
				}
				PuzzleCanvas.board[col][row] = value;
			}
		}
	}

	/**
	 * Makes 3001 random slide attempts from the solved board; only slides into the blank happen,
	 * so the result can be solved.
	 */
	private static void scramble() {
		for (int i = 0; i <= 3000; ++i) {
			trySwap(randomRange(0, 3), randomRange(0, 3));
			// Keep going until the blank ends in the bottom right corner.
			if (PuzzleCanvas.board[3][3] != 0) {
				if (i == 3000) {
					i = 2999;
				}
			}
		}
	}

	/**
	 * Swaps the tile at (col, row) with the blank only when they are next to each other along a
	 * row or column, and sets up the slide from the tile's cell to the blank's. Example: blank (3,
	 * 3) and call (3, 2) move that tile down, animY going from 104 to 148.
	 */
	private static void trySwap(final int col, final int row) {
		int emptyCol = 0;
		int emptyRow = 0;
		for (int r = 0; r < 4; ++r) {
			for (int c = 0; c < 4; ++c) {
				if (PuzzleCanvas.board[c][r] == 0) {
					emptyCol = c;
					emptyRow = r;
					c = 4;
					r = 4;
				}
			}
		}
		try {
			if (Math.abs(col - emptyCol) != 0
					|| Math.abs(row - emptyRow) != 1) {
				if (Math.abs(col - emptyCol) != 1
						|| Math.abs(row - emptyRow) != 0) {
					return;
				}
			}
			final int tmp = PuzzleCanvas.board[col][row];
			PuzzleCanvas.board[col][row] = PuzzleCanvas.board[emptyCol][emptyRow];
			PuzzleCanvas.board[emptyCol][emptyRow] = tmp;
			PuzzleCanvas.moveCol = col;
			PuzzleCanvas.moveRow = row;
			PuzzleCanvas.blankCol = emptyCol;
			PuzzleCanvas.blankRow = emptyRow;
			PuzzleCanvas.animX = PuzzleCanvas.moveCol * 44;
			PuzzleCanvas.animY = PuzzleCanvas.moveRow * 44 + 16;
			PuzzleCanvas.targetX = emptyCol * 44;
			PuzzleCanvas.targetY = emptyRow * 44 + 16;
		} catch (Exception ex) {
		}
	}

	/**
	 * True only when all 16 cells match the solveBoard order.
	 */
	private static boolean isSolved() {
		boolean solved = true;
		int value = 0;
		for (int row = 0; row < 4; ++row) {
			for (int col = 0; col < 4; ++col) {
				if (++value == 16) {
					value = 0;
				}
				if (value != PuzzleCanvas.board[col][row]) {
					solved = false;
				}
			}
		}
		return solved;
	}

	/**
	 * Clears the sign bit before the remainder so the result stays in min..max inclusive.
	 */
	private static int randomRange(final int min, final int max) {
		return min + (PuzzleCanvas.rng.nextInt() & Integer.MAX_VALUE) % (max - min + 1);
	}

	/**
	 * Indices above 6 share slot 0, as in loadImage; negative ones draw nothing.
	 */
	private static void drawImageAt(final int index, final int x, final int y) {
		int slot = index;
		if (index < 0) {
			return;
		}
		if (slot > 6) {
			slot = 0;
		}
		drawImageInClip(slot, x, y, 0);
		if (index > 6) {
			System.out.println("render Image Part 3. Index = " + index);
		}
	}

	/**
	 * Clips the passed Graphics to the sprite's size at (x, y) and draws the sheet shifted by the
	 * sprite's origin; drawImageAt draws on activeGraphics, and the callers pass activeGraphics.
	 * Example: sprite 19 at (143, 199) clips 32x8 and draws the sheet at (99, 187).
	 */
	private static void drawSprite(final Graphics graphics, final int image, final int part,
			final int x, final int y) {
		if (image >= 0 && part >= 0) {
			final int ox = PuzzleCanvas.spriteRects[part][0];
			final int oy = PuzzleCanvas.spriteRects[part][1];
			graphics.setClip(x, y, PuzzleCanvas.spriteRects[part][2],
					PuzzleCanvas.spriteRects[part][3]);
			drawImageAt(image, x - ox, y - oy);
			return;
		}
	}

	/**
	 * Image sets: 0 loads the game images, 1 returns to the menu images, 3 the reveal, 4 frees
	 * everything.
	 */
	private static void swapImages(final int mode) {
		switch (mode) {
			case 0: {
				unloadImage(1);
				unloadImage(2);
				unloadImage(PuzzleCanvas.stageIndex);
				loadImage(6);
				loadImage(5);
				loadImage(4);
				return;
			}
			case 1: {
				unloadImage(6);
				unloadImage(5);
				unloadImage(4);
				unloadImage(PuzzleCanvas.stageIndex);
				loadImage(1);
				loadImage(2);
				return;
			}
			case 3: {
				unloadImage(5);
				unloadImage(4);
				unloadImage(1);
				unloadImage(2);
				loadImage(6);
				loadImage(PuzzleCanvas.stageIndex);
				break;
			}
			case 4: {
				unloadImage(6);
				unloadImage(5);
				unloadImage(4);
				unloadImage(PuzzleCanvas.stageIndex);
				unloadImage(1);
				unloadImage(2);
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Probes "/i7", "/i8" and onward until one fails to read, returning the last that worked; 6
	 * when "/i7" is missing.
	 */
	private static int countImages() {
		int index = 7;
		try {
			while (true) {
				final DataInputStream stream;
				(stream = openResource("/i" + index)).readShort();
				stream.close();
				++index;
			}
		} catch (Exception ex) {
			System.out.println("Last image = " + (index - 1));
			return index - 1;
		}
	}

	private static void loadImageCount() {
		try {
			PuzzleCanvas.imageCount = countImages();
		} catch (Exception ex) {
		}
	}

	/**
	 * Only tracks whose sampleSizes value is 0 on this platform get a MIDI player. Each is
	 * realized, prefetched and set to volume 75 in advance.
	 */
	private static void loadMidi() {
		for (int i = 0; i < 5; ++i) {
			if (PuzzleCanvas.sampleSizes[PuzzleCanvas.platformIndex][i] == 0) {
				try {
					final Player player = Manager.createPlayer(openResource("/" + i + ".mid"),
							"audio/midi");
					PuzzleCanvas.players[i] = player;
					player.realize();
					player.prefetch();
					((VolumeControl) player.getControl("VolumeControl")).setLevel(75);
					Thread.sleep(100L);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Loads the sample tracks whose size is positive, plays and stops each once at load, and calls
	 * tick so the splashes keep moving.
	 */
	private static void loadSamples() {
		for (int i = 0; i < 5; ++i) {
			if (PuzzleCanvas.sampleSizes[PuzzleCanvas.platformIndex][i] > 0) {
				try {
					final InputStream stream = openResource("/" + i + ".amr");
					// A positive sampleSizes value is the number of bytes read for that track's
					// sample.
					final byte[] bytes = new byte[PuzzleCanvas.sampleSizes[PuzzleCanvas.platformIndex][i]];
					stream.read(bytes);
					stream.close();
					PuzzleCanvas.sounds[i] = new Sound(bytes, Sound.FORMAT_WAV);
					PuzzleCanvas.sounds[i].play(1);
					PuzzleCanvas.sounds[i].stop();
					tick();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Flipping stops whatever is playing.
	 */
	private static void toggleMusic() {
		PuzzleCanvas.musicOn = !PuzzleCanvas.musicOn;
		stopSound();
	}

	private static void toggleSound() {
		PuzzleCanvas.soundOn = !PuzzleCanvas.soundOn;
		stopSound();
	}

	/**
	 * Tracks 0 and 4 follow musicOn, tracks 1 to 3 soundOn. A track starts only 250 ms after the
	 * last one or when its soundAllowed entry is set; it stops the current sound, then rewinds and
	 * starts its player or plays its sample once.
	 */
	private static void playSound(final int track) {
		if (track < 0) {
			return;
		}
		final long now = System.currentTimeMillis();
		if (PuzzleCanvas.musicOn && (track == 0 || track == 4)) {
			if (now > PuzzleCanvas.nextSoundTime || PuzzleCanvas.soundAllowed[track]) {
				if (PuzzleCanvas.sounds[track] != null || PuzzleCanvas.players[track] != null) {
					stopSound();
					if (PuzzleCanvas.players[track] != null) {
						try {
							PuzzleCanvas.players[track].setMediaTime(0L);
						} catch (Exception ex) {
						}
						try {
							PuzzleCanvas.players[track].start();
						} catch (Exception ex) {
						}
					} else {
						try {
							PuzzleCanvas.sounds[track].play(1);
						} catch (Exception ex) {
						}
					}
					PuzzleCanvas.playingSound = track;
					PuzzleCanvas.nextSoundTime = now + 250L;
				}
			}
		}
		if (PuzzleCanvas.soundOn && track > 0 && track < 4) {
			if (now <= PuzzleCanvas.nextSoundTime) {
				if (!PuzzleCanvas.soundAllowed[track]) {
					return;
				}
			}
			if (PuzzleCanvas.sounds[track] != null || PuzzleCanvas.players[track] != null) {
				stopSound();
				if (PuzzleCanvas.players[track] != null) {
					try {
						PuzzleCanvas.players[track].setMediaTime(0L);
					} catch (Exception ex) {
					}
					try {
						PuzzleCanvas.players[track].start();
					} catch (Exception ex) {
					}
				} else {
					try {
						PuzzleCanvas.sounds[track].play(1);
					} catch (Exception ex) {
					}
				}
				PuzzleCanvas.playingSound = track;
				PuzzleCanvas.nextSoundTime = now + 250L;
			}
		}
	}

	/**
	 * Each step is guarded because playingSound may be -1 or name a track with only a player or
	 * only a sample.
	 */
	private static void stopSound() {
		try {
			PuzzleCanvas.players[PuzzleCanvas.playingSound].stop();
		} catch (Exception ex) {
		}
		try {
			PuzzleCanvas.players[PuzzleCanvas.playingSound].setMediaTime(0L);
		} catch (Exception ex) {
		}
		try {
			PuzzleCanvas.sounds[PuzzleCanvas.playingSound].stop();
		} catch (Exception ex) {
		}
		PuzzleCanvas.playingSound = -1;
	}

	/**
	 * Devices are told apart by the prefix of the platform property; platformIndex 1 and the MIDI
	 * players apply only to other devices. Loading then starts on a new thread.
	 */
	public PuzzleCanvas() {
		final String nokiaPrefix = "Nokia3650";
		final String sx1Prefix = "SX1";
		PuzzleCanvas.instance = this;
		PuzzleCanvas.isNokia3650 = System.getProperty(PuzzleCanvas.platformKey).startsWith(
				nokiaPrefix);
		PuzzleCanvas.isSX1 = System.getProperty(PuzzleCanvas.platformKey).startsWith(sx1Prefix);
		if (PuzzleCanvas.isNokia3650) {
			PuzzleCanvas.deviceKind = 1;
			PuzzleCanvas.platformIndex = 0;
		} else if (PuzzleCanvas.isSX1) {
			PuzzleCanvas.deviceKind = 2;
			PuzzleCanvas.platformIndex = 0;
		} else if (PuzzleCanvas.unknownDevice) {
			PuzzleCanvas.deviceKind = 0;
			PuzzleCanvas.platformIndex = 0;
		} else {
			PuzzleCanvas.deviceKind = 0;
			PuzzleCanvas.platformIndex = 1;
			loadMidi();
		}
		startThread(1);
	}

	/**
	 * Releases are applied after update, so a press and release within one frame still act once.
	 */
	public final void paint(final Graphics graphics) {
		if (PuzzleCanvas.isNokia3650) {
			System.gc();
		}
		PuzzleCanvas.screenGraphics = graphics;
		useScreenGraphics();
		update();
		PuzzleCanvas.frameDone = true;
		PuzzleCanvas.keyMask &= ~PuzzleCanvas.releaseMask;
		PuzzleCanvas.releaseMask = 0;
		// After loading, each paint requests the next.
		if (PuzzleCanvas.started) {
			repaint();
		}
	}

	/**
	 * Runs the task left by startThread; task 1 loads the game and starts the frame loop.
	 */
	public final void run() {
		final int task = PuzzleCanvas.pendingTask;
		PuzzleCanvas.pendingTask = 0;
		switch (task) {
			case 1: {
				// Loading yields to the event thread that paints the splashes.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				initGame();
				PuzzleCanvas.started = true;
				repaint();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Besides setting the key's bit, the handler runs at once on the event thread.
	 */
	public final void keyPressed(final int key) {
		final int action;
		PuzzleCanvas.keyMask |= 1 << (action = keyToAction(key));
		dispatchKey(key, action);
	}

	public final void keyReleased(final int key) {
		PuzzleCanvas.releaseMask |= 1 << keyToAction(key);
	}

	public final void hideNotify() {
		pauseGame();
	}

	static {
		// The back buffer is created once and its Graphics stays bound to it.
		backBuffer = Image.createImage(176, 208);
		bufferGraphics = PuzzleCanvas.backBuffer.getGraphics();
		images = new Image[100];
		shiftTable = new int[] { 31, 1, 0 };
		imageOffsetX = new byte[1][];
		imageOffsetY = new byte[1][];
		imageWidths = new byte[1][];
		imageHeights = new byte[1];
		imageBaseAdvance = new byte[1];
		advanceBias = new byte[1];
		fontImages = new Image[1];
		lastSlot = PuzzleCanvas.slotCount - 1;
		layoutKinds = new byte[] { 1, 1, 2, 2, 3 };
		alignModes = new byte[] { 1, 0, 0, 1, 0 };
		listFonts = new byte[] { 0, 0, 0, 0, 0 };
		rowSpacings = new byte[] { 10, 10, 8, 10, 10 };
		rowOffsetsTable = new byte[] { 1, 1, 0, 1, 1 };
		// Digit key tables, one per device kind.
		keyActions = new int[] { 0, 0, 1, 0, 2, 8, 5, 0, 6, 0, 0, 0 };
		keyActions3650 = new int[] { 0, 0, 1, 2, 2, 8, 5, 0, 6, 5, 0, 0 };
		keyActionsSx1 = new int[] { 0, 0, 1, 0, 2, 8, 5, 0, 6, 0, 0, 0 };
		frameDuration = 2500L;
		PuzzleCanvas.phase = 6;
		tickCount = 0;
		pendingSlot = -1;
		inputBuf = new byte[30];
		selectedEntry = -1;
		entryNames = new byte[PuzzleCanvas.slotCount][30];
		entryLengths = new byte[PuzzleCanvas.slotCount];
		entryTimes = new int[PuzzleCanvas.slotCount];
		lineStarts = new int[100];
		lineBreakRows = new int[10];
		screenState = 100;
		nextState = 0;
		pendingState = 0;
		defaultLevel = new short[] { 1, 5, 17, 18, 0, 4, 10, 11, 2, 1 };
		// Levels for states 120 to 124: the main menu with seven items and their targets, options,
		// two text levels and the best-times table.
		levels = new short[][] {
				new short[] { 0, 1, 17, 0, 0, 0, 2, 3, 4, 5, 6, 7, 8, 5, 6,
						123, 121, 124, 122, 200 }, PuzzleCanvas.defaultLevel,
				new short[] { 3, 7, 0, 18, 0, 120, 19 },
				new short[] { 4, 4, 0, 18, 0, 7 },
				new short[] { 2, 6, 0, 18, 0, 120, 21 } };
		PuzzleCanvas.themeIndex = 1;
		imageCount = 7;
		moveDir = 0;
		pendingNewGame = false;
		animating = false;
		blinkA = 0;
		blinkB = 0;
		panelGrowing = false;
		panelShrinking = true;
		headerShown = false;
		showTitle = false;
		lineGrowing = false;
		lineDrawn = false;
		titleShown = false;
		panelX = 66;
		panelY = 104;
		panelWidth = 44;
		panelHeight = 2;
		panelLineX = 0;
		leftDoorX = -88;
		topDoorY = -104;
		rightDoorX = 176;
		bottomDoorY = 208;
		leftCloseX = 0;
		topCloseY = 0;
		rightCloseX = 88;
		bottomCloseY = 104;
		openLeft = true;
		openTop = false;
		openRight = false;
		openBottom = false;
		closeBottom = false;
		closeRight = false;
		closeTop = false;
		closeLeft = false;
		PuzzleCanvas.board = new int[4][4];
		spriteRects = new int[][] { { 0, 0, 44, 44 }, { 44, 6, 12, 6 },
				{ 50, 0, 6, 12 }, { 44, 0, 6, 12 }, { 44, 0, 12, 6 },
				{ 0, 0, 12, 16 }, { 12, 0, 14, 16 }, { 26, 0, 14, 16 },
				{ 40, 0, 14, 16 }, { 54, 0, 14, 16 }, { 68, 0, 14, 16 },
				{ 82, 0, 14, 16 }, { 96, 0, 14, 16 }, { 110, 0, 14, 16 },
				{ 124, 0, 14, 16 }, { 0, 0, 88, 104 }, { 88, 0, 88, 104 },
				{ 0, 104, 88, 104 }, { 88, 104, 88, 104 }, { 44, 12, 32, 8 } };
		PuzzleCanvas.rng = new Random(System.currentTimeMillis());
		flickerStart = 0L;
		flickerArmed = true;
		stageIndex = 7;
		gamePhase = 0;
		introActive = true;
		outroActive = false;
		exitActive = false;
		minutes = 0;
		seconds = 0;
		secondStart = 0L;
		secondTicking = false;
		exitShown = false;
		resultsShown = false;
		panelReady = false;
		keepLevel = false;
		pendingNewGameFlag = false;
		pendingResume = false;
		pendingUp = false;
		pendingDown = false;
		pendingLeft = false;
		pendingRight = false;
		firstFrame = true;
		introStart = 0L;
		introRunning = true;
		startSoundPending = false;
		moveSoundPending = false;
		spareA = 0;
		spareB = 1;
		musicOn = true;
		soundOn = true;
		PuzzleCanvas.platformIndex = 0;
		soundAllowed = new boolean[] { true, true, true, true, true };
		// Platform 0 loads all five tracks as samples of up to 30000 bytes; platform 1 uses MIDI
		// for tracks 0 and 4.
		sampleSizes = new int[][] { { 30000, 30000, 30000, 30000, 30000 },
				{ 0, 30000, 30000, 30000, 0 } };
		sounds = new Sound[5];
		PuzzleCanvas.players = new Player[5];
		PuzzleCanvas.isNokia3650 = false;
		PuzzleCanvas.isSX1 = false;
		PuzzleCanvas.unknownDevice = false;
		PuzzleCanvas.platformKey = "microedition.platform";
		PuzzleCanvas.started = false;
		PuzzleCanvas.pendingTask = 0;
	}
}
