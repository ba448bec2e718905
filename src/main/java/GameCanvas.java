/*
 * Runs a full-screen billiards game's screen flow on one game thread. Each frame, run() copies the
 * key flags set by keyPressed/keyReleased into a snapshot and handles input for the phase held in
 * the static state byte. It then advances timers and animations in updateState and repaints, and
 * paint draws the same phase. Most phase changes go through setState, which frees the images of
 * the phase being left, zeroes cursor and selected, and clears the keys; a few paths assign state
 * directly and skip that step. Matches run inside CueController, while roundWon and roundLost turn
 * a finished round into score, affinity and progress, which saveGame stores and the splash phase
 * reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The canvas is the display, the Runnable whose run() is the game loop, and the CommandListener
 * for the name-entry form built in loadDialog. Nearly all of its screen state lives in static
 * fields, so that state is shared by every instance.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Phase ids stored in state and prevState. Each phase has a case in run() for input, in
     * updateState for timing, and in paint for drawing. prevState is also compared to raw numbers,
     * such as 5 in the settings screen, so renumbering a constant changes those checks too.
     */
    private static final byte sPhaseSplash = 1;
    private static final byte sPhaseMusicChoice = 3;
    private static final byte sPhaseIntro = 4;
    private static final byte sPhaseMainMenu = 5;
    private static final byte sPhaseCharacterSelect = 6;
    private static final byte sPhaseModeSelect = 8;
    private static final byte sPhaseLoading = 9;
    private static final byte sPhaseGameplay = 10;
    private static final byte sPhaseVictory = 11;
    private static final byte sPhaseEndDialog = 12;
    private static final byte sPhaseSideView = 13;
    private static final byte sPhasePlayerName = 14;
    private static final byte sPhaseSettings = 15;
    private static final byte sPhaseAbout = 16;
    private static final byte sPhaseWeddingCeremony = 17;
    private static final byte sPhasePrologue = 18;
    private static final byte sPhasePortal = 19;
    private static final byte sPhaseAboutInfo = 20;
    private static final byte sPhaseSMSVerify = 21;
    private static final byte sPhaseSMSSuccess = 22;

    /**
     * Bit flags combined in the key masks. keyToFlag builds digit flags as 1 << (code - 47), so
     * '2' (code 50) gives 1 << 3 = 8 and '8' (code 56) gives 1 << 9 = 512, matching these values.
     * The arrow, fire, star, pound and soft-key flags start at 2048, above the highest digit bit
     * ('9' gives 1024), so they never collide.
     */
    private static final int sKeyNum2 = 8;
    private static final int sKeyNum4 = 32;
    private static final int sKeyNum5 = 64;
    private static final int sKeyNum6 = 128;
    private static final int sKeyNum8 = 512;
    private static final int sKeyUp = 2048;
    private static final int sKeyDown = 4096;
    private static final int sKeyLeft = 8192;
    private static final int sKeyRight = 16384;
    private static final int sKeyFire = 32768;
    private static final int sKeyStar = 65536;
    private static final int sKeyPound = 131072;
    private static final int sKeySoftLeft = 262144;
    private static final int sKeySoftRight = 524288;

    /**
     * Logical screen size used for fills, clips and centring (120 is half the width). paint also
     * shifts all drawing down by 6 pixels.
     */
    private static final int sScreenHeight = 320;
    private static final int sScreenWidth = 240;

    private Player player;
    private InputStream musicStream;
    /**
     * Target frame length in milliseconds; run() sleeps for whatever part of it the frame did not
     * use. It is 50 on the menus and is set to 30 when a match starts or resumes.
     */
    public short frameDelay = 50;
    private static BallMIDlet midlet;
    private CueController cueController;
    boolean newGame;
    private Thread thread;
    /**
     * Frame count since the last setState, which zeroes it; run() wraps it to 0 after 2520. The
     * intro phase moves on when it reaches 50.
     */
    private static int frameCounter;
    /**
     * Which flow the player is in: loadDialog sets 0 (story), loadCharacterSelect sets 1 and
     * showSceneMenu sets 2. The victory, defeat and ceremony screens branch on it to pick where to
     * return, and roundWon/roundLost branch on it to decide what a round counts for.
     */
    public static byte menuMode;
    /**
     * Copy of the mode argument given to enterMode. roundWon checks it only when menuMode is 1,
     * adding to score and affinity only when it is 1.
     */
    private static byte subMode;
    /**
     * Index of the story script: loadDialog reads "/d/(stage+1).bin", so stage 0 reads /d/1.bin.
     * It goes up by one each time a script finishes, except that stage 21 starts over at 0. It is
     * saved with the game.
     */
    public static byte stage;
    /**
     * Row of scriptLines being shown. Set to 10 in stage 21 after two wins, so the following
     * advanceDialog moves to row 11.
     */
    private static byte dialogIndex;
    /**
     * Which page of the wrapped dialogLines is shown. Each page holds two lines, starting at
     * scrollIndex * 2.
     */
    private static byte scrollIndex;
    /**
     * Counts the -1 (start a match) rows reached in the current script, and indexes
     * flags[unlockCount - 1]. saveGame and the end of a script reset it to 0.
     */
    private static byte unlockCount;
    /**
     * Five saved switches. When the one indexed by unlockCount - 1 is false, a script row of code
     * -1 starts a match. All five are cleared when a script finishes.
     */
    private static boolean[] flags;
    private static boolean waitingName;
    private static boolean musicOn;
    /**
     * Shared counter whose meaning depends on the phase: menu entry, grid/detail page, loading
     * progress, curtain or slide offset, frames on a result screen, or help scroll offset.
     * setState zeroes it, so any value a caller wants must be set after setState.
     */
    public static int cursor;
    /**
     * Second shared counter: grid or option choice, main-menu animation frames, or frames counted
     * after an image finishes sliding. setState zeroes it as well.
     */
    private static int selected;
    /**
     * Story total. level is score / 180, capped at 7, so 1300 points gives 7 and 500 gives 2.
     */
    private static int score;
    /**
     * Per-character affinity kept in 0..10; roundWon caps it at 10 and roundLost keeps it at 0 or
     * above. Above 8 the lips icon is drawn, and 10 unlocks the ceremony.
     */
    public static byte[] affinity;
    /**
     * Per-character record that the ceremony for reaching affinity 10 has already played. It is
     * saved with the game.
     */
    private static boolean[] rewarded;
    /**
     * Per-character points toward the next affinity step. Each 300 points becomes one step of
     * affinity, and the remainder carries over.
     */
    private static short[] progress;
    public static String playerName = "小罗";
    /**
     * Filled cells of the seven-cell reputation bar on the character screen, 0..7.
     */
    private int level;
    private Image dialogImage;
    /**
     * Height and width of one wide glyph in the small system font. They size text wrapping, the
     * help scroll and the dialogue box layout.
     */
    public byte lineHeight;
    public byte charWidth;
    private static Font smallFont;
    private short roundScore;
    private static byte state;
    private static byte prevState;
    /**
     * Characters per dialogue line, 230 / charWidth. A 12-pixel glyph gives 19.
     */
    public int textWidth;
    /**
     * Width of one reputation cell: (240 - charWidth * 10) / 7, so a 12-pixel glyph gives (240 -
     * 120) / 7 = 17.
     */
    private int cellWidth;
    /**
     * Entry count, computed as the config's total length divided by its entry length.
     */
    private byte levelCount;
    /**
     * Activation text, number and message body read from the config. smsOnce decides whether one
     * key press sends all the messages still needed or only one.
     */
    private String smsCode;
    private String smsAddress;
    private String smsBody;
    private boolean smsOnce;
    /**
     * Read from the config. A value of 0 or less skips the splash in the constructor, and 2 adds a
     * second splash image after 50 frames.
     */
    private int netsupport;
    private GameConfig config;
    private SaveSlot saveSlot;
    private boolean hasPortal;
    private String portalUrl;
    private static int overlayAlpha = 117;
    private static int overlayRed = 24;
    private static int overlayGreen = 24;
    private static int overlayBlue = 100;
    /**
     * Packs the four channels into one int in alpha-red-green-blue order, alpha in the top byte.
     * That is (117 << 24) + (24 << 16) + (24 << 8) + 100. The SMS screen draws it over its cover
     * image.
     */
    private static int overlayColor = (overlayAlpha << 24) + (overlayRed << 16) + (overlayGreen << 8) + overlayBlue;
    public static int lastFillColor = 0;
    private Image[] coverImages;
    /**
     * A small proportional font used for the SMS and about texts. Its height also sets their line
     * spacing and the SMS scroll step.
     */
    private static Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int animTick;
    private int scrollY;
    private Image coverImage;
    private static boolean busy;
    private Image logoImage;
    private boolean musicWasOn;
    private boolean paused;
    private boolean net;
    private boolean firstLevel;
    private String[][] characterInfo;
    private Command okCommand;
    private Command backCommand;
    private TextField nameField;
    private Form nameForm;
    /**
     * Splash frame counter; at 100 updateState loads the save. The constructor sets it to 99 so
     * that a single updateState reaches 100.
     */
    private int splashTimer = 0;
    private int slideLimitY = 43;
    private int slideLimitX = 0;
    private String aboutText = "关于\n\n游戏名称：熟女台球俱乐部\n版本：1.0.0\n发行厂商：示例工作室(STUDIO)\n客服电话：00-0000-0000\n客服信箱：support@studio.example\n官方网址：http://www.studio.example";
    /**
     * Number of lines from the last wrapText call, which overwrites it. The SMS scroll limit reads
     * it.
     */
    private static int lineCount;
    private static String[] aboutLines;
    private String[] dialogLines;
    /**
     * Dialogue sub-state: 0 shows lines, 1 opens the black curtain (cursor counts down), 2 closes
     * it at the end of a script (cursor counts up).
     */
    private byte dialogState;
    private String[] menuItems;
    private short[] labelX;
    private short[] labelY;
    private short[] barX;
    private short[] offsetX;
    private short[] columnX;
    private short menuY;
    /**
     * Main-menu animation flag: 0 waits for a choice, 1 plays the cue-and-ball animation. The
     * chosen entry opens once selected passes 30.
     */
    private byte menuAnim;
    /**
     * Offsets for the menu animation: [0] moves the cue, [1] the ball and its frame, [2] the
     * highlighted entry. startGame replaces the array with zeros.
     */
    private short[] ballPos;
    /**
     * Row of the highlight bar, 0..5. It moves with cursor, and paint uses cursor - menuRow as the
     * offset into the menu images.
     */
    int menuRow;
    private boolean cueVisible;
    /**
     * Key state. keyPressed ORs bits into pressedNow (pressed since the last frame) and
     * pressedKeys (held now), and keyReleased clears bits from pressedKeys. Once a frame, run()
     * copies them into justPressed and heldKeys, which wasPressed and isHeld read.
     */
    private static byte pressState = 0;
    private static int pressedKeys = 0;
    private static int pressedNow = 0;
    private static int releasedNow = 0;
    private static int heldKeys = 0;
    private static int justPressed = 0;
    /**
     * Set by roundWon and cleared by roundLost. For a script line split by '#', advanceDialog
     * shows part 0 after a win and part 1 otherwise.
     */
    private boolean skipDialog;
    /**
     * Stage-21 counters. Two wins jump to row 10, and two losses reset both counters and return to
     * the menu.
     */
    private byte loseCount;
    private byte winCount;
    private Image menuBack;
    private Image[] menuItemImages;
    private Image ballImage;
    private Image cueImage;
    private Image sceneImage;
    private Image aniImage;
    private Image prologueBack;
    private Image[] prologueImages;
    private Image[] prologueFlashImages;
    private int[] slideX;
    private int[] slideY;
    private boolean slide0Active;
    private boolean slide1Active;
    private boolean slide2Active;
    private boolean slide3Active;
    private boolean flashing2;
    private int slideCounter;
    private Image ballSprite;
    private Image cueSprite;
    /**
     * Character picked in the grid or named by a -1 script row. It indexes affinity, progress and
     * rewarded.
     */
    private byte selectedChar;
    private String[] helpLines;
    /**
     * Settings choice, 0 for off and 1 for on. The up and down keys flip it.
     */
    private byte musicToggle;
    private Image[] headImages;
    private Image heartImage;
    private Image lipsImage;
    private Image girlBackImage;
    private String[] characterNames;
    private Image scenePicture;
    private Image[] sceneItems;
    /**
     * Script rows, each an '@'-split list. [0] is a numeric code (-4 image, -3 choice, -2 boxed
     * text, -1 start a match, other values index a character image), [1] is the text, and on -1
     * rows [2] is the character index.
     */
    private String[][] scriptLines;
    /**
     * Choice state: 0 normal, 1 a two-option choice is on screen, 2 a choice was made. In state 2
     * loadDialog keeps the pruned scriptLines rather than rereading the file.
     */
    private byte scriptPhase;
    /**
     * While true, dialogue input waits for the portrait in dialogImage to slide up and for 50 more
     * frames to pass.
     */
    private boolean showPortrait;
    private Image portrait;
    private Image textfieldImage;
    private boolean nameEntered;
    /**
     * Scene background in use, cycled 1, 2, 3, 1 by loadDialog.
     */
    private int sceneIndex;
    private Image splashImage;

    public GameCanvas(BallMIDlet midlet) {
        String[] outcomeTexts = {"胜利", "失败"};
        menuItems = new String[]{"普通打法", "沙狐打法"};
        labelX = new short[]{120, 50, 76, 34};
        labelY = new short[]{12, 37, 69, 140, 206, 3, 35};
        barX = new short[]{70, 60, 65};
        offsetX = new short[]{-20, 0, -25};
        columnX = new short[]{120, 120, 136};
        menuY = 50;
        slideX = new int[4];
        slideY = new int[4];
        slideCounter = 10;
        byte[] keyOrder = {3, 4, 8, 7, 9, 0};
        setFullScreenMode(true);
        GameCanvas.midlet = midlet;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The font metrics are read first because cellWidth and textWidth below are derived from
        // them.
        lineHeight = (byte) smallFont.getHeight();
        charWidth = (byte) smallFont.charWidth('大');
        cellWidth = (sScreenWidth - charWidth * 10) / 7;
        textWidth = 230 / charWidth;
        affinity = new byte[6];
        rewarded = new boolean[6];
        progress = new short[6];
        flags = new boolean[5];
        newGame = true;
        config = new GameConfig("/qy", "n73");
        // Number of entries: the config's total length divided by its entry length.
        levelCount = (byte) (config.getTotalLength() / config.getEntryLength());

        // Cuts the activation text from the config's combined SMS string. It starts at end[0] and
        // includes endstr[0], which is why 1 is added to the exclusive substring end.
        smsCode = config.strsms.substring(config.end[0], config.endstr[0] + 1);
        smsAddress = config.getSmsAddress();
        smsBody = config.getSmsBody(1);
        aboutText = config.getAboutText();
        hasPortal = config.hasPortal();
        smsOnce = config.isSmsOnce();
        netsupport = config.getNetSupport();
        portalUrl = config.getPortalUrl();
        System.out.println("strsms+++" + smsCode);

        // The save slot holds the activation text already wrapped to 220 pixels with the small
        // proportional font. The character 'n' counts as the line separator, so each 'n' in the
        // text starts a new line.
        saveSlot = new SaveSlot("buy", levelCount, (byte) 21, wrapText(smsCode, 220, bigFont, 'n'));
        // restore how many activation messages were already sent
        try {
            // Opening with createIfNecessary false throws when the store does not exist yet.
            // RecordStoreNotFoundException is a RecordStoreException, so a first run falls to the
            // catch with zero messages sent.
            RecordStore store = RecordStore.openRecordStore(saveSlot.storeName, false);
            saveSlot.sentCount = store.getRecord(1)[0];
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            saveSlot.sentCount = 0;
        }

        if (saveSlot.sentCount >= saveSlot.requiredCount) {
            newGame = false;
        }
        newGame = false;
        sceneIndex = 0;
        cueController = new CueController(this);

        // state starts at 0, so setState's cleanup switch takes its default branch on this first
        // call.
        setState(sPhaseSplash);
        // Without net support the splash is skipped: its last frame reads the save at once and
        // the cover screen shows.
        if (netsupport <= 0) {
            splashTimer = 99;
            updateState();
        }
    }

    /**
     * Loads /sms0.png to /sms2.png on demand and skips slots already loaded, so repeated calls
     * cost nothing. An IOException stops the loop, leaving later slots null; the SMS screen reads
     * cover[0] for its layout.
     */
    private void loadCoverImages() {
        if (coverImages == null) {
            coverImages = new Image[3];
        }
        try {
            for (int coverIdx = 0; coverIdx < coverImages.length; coverIdx++) {
                if (coverImages[coverIdx] == null) {
                    coverImages[coverIdx] = Image.createImage("/sms" + coverIdx + ".png");
                }
            }
        } catch (IOException ioerror) {
            ioerror.printStackTrace();
        }
    }

    private boolean sendSms(String address, String body) {
        net = true;
        busy = true;
        MessageConnection conn = null;
        boolean result = true;
        String addressURL = "sms://" + address;
        try {
            conn = (MessageConnection) Connector.open(addressURL);
            TextMessage textMessage = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(addressURL);
            textMessage.setPayloadText(body);
            conn.send(textMessage);
        } catch (Throwable x) {
            result = false;
            busy = false;
        }
        // A null connection means Connector.open threw, so there is nothing to close and the send
        // failed.
        if (conn == null) {
            busy = false;
            return false;
        }
        // A failed send still closes the connection, and result then carries the false.
        try {
            conn.close();
            busy = false;
            return result;
        } catch (Exception x) {
            busy = false;
            return false;
        }
    }

    /**
     * Runs the game loop forever, one frame per pass. The SMS screens are checked first, then the
     * key snapshot is taken, the phase's input is handled, updateState runs unless paused, and the
     * frame is painted and timed. An exception inside a frame is printed and the loop goes on.
     */
    public final void run() {
        while (true) {
            // These checks run before the key snapshot below, so they read the justPressed taken
            // in the previous pass. Clearing justPressed after a soft key stops that press from
            // triggering later checks in the same pass.
            if (state == sPhaseSMSVerify) {
                if (wasPressed(sKeyUp) || wasPressed(sKeyDown)) {
                    if (wasPressed(sKeyUp)) {
                        if (scrollY < 0) {
                            scrollY += bigFont.getHeight();
                        }
                    }
                    if (wasPressed(sKeyDown)) {
                        // Scrolling stops once the last line reaches the visible band. With 12
                        // lines of 16 pixels, scrollY may go down to -(192 - 160) = -32, in steps
                        // of 16.
                        if (scrollY > -(lineCount * bigFont.getHeight() - 160)) {
                            scrollY -= bigFont.getHeight();
                        }
                    }
                }
                if (wasPressed(sKeySoftRight)) {
                    justPressed = 0;
                    startGame();
                    menuRow = 0;
                }
                if (wasPressed(sKeySoftLeft)) {
                    justPressed = 0;
                    int oldCurr = saveSlot.sentCount;
                    // Sends messages from the saved count up to the required count. A success
                    // records the message, and the success screen shows once recordSent returns
                    // true. A failure returns to the main menu. With smsOnce false the loop breaks
                    // after one message, so each key press sends at most one.
                    for (int k = oldCurr; k < saveSlot.requiredCount; k++) {
                        boolean sreturn = sendSms(smsAddress, smsBody);
                        if (sreturn) {
                            net = false;
                            if (saveSlot.recordSent()) {
                                // Assigning state directly skips setState, so cursor, selected and
                                // the key flags are left as they were.
                                state = sPhaseSMSSuccess;
                            }
                        } else {
                            net = false;
                            startGame();
                            menuRow = 0;
                        }
                        if (!smsOnce) {
                            break;
                        }
                    }
                }
            }
            if (state == sPhaseSMSSuccess) {
                if (wasPressed(sKeySoftRight)) {
                    justPressed = 0;
                    startGame();
                    menuRow = 0;
                }
            }
            // The frame start time lets the sleep at the end keep frames frameDelay milliseconds
            // apart.
            long frameStart = System.currentTimeMillis();
            try {
                if (++frameCounter > 2520) {
                    frameCounter = 0;
                }
                // keyPressed and keyReleased are synchronized on this canvas too, so the copy is
                // atomic. Every check in this frame sees the same keys, and a press released
                // within one frame still counts through pressedNow.
                synchronized (this) {
                    justPressed = pressedNow;
                    heldKeys = pressedKeys;
                    pressedNow = 0;
                    releasedNow = 0;
                }

                switch (state) {
                    case sPhaseMusicChoice:
                        // Either answer sets the music flags and then goes on. With newGame set, a
                        // match starts at once in mode 1 with head image 5; otherwise the main
                        // menu opens.
                        if (wasPressed(sKeySoftLeft) || wasPressed(sKeyFire) || wasPressed(sKeyNum5)) {
                            musicOn = true;
                            musicToggle = 1;
                            if (newGame) {
                                cueController.state = 2;
                                cueController.headIndex = 5;
                                menuMode = 1;
                                enterMode(0, 1);
                            } else {
                                startGame();
                            }
                        } else if (wasPressed(sKeySoftRight)) {
                            musicOn = false;
                            musicToggle = 0;
                            if (newGame) {
                                cueController.state = 2;
                                cueController.headIndex = 5;
                                menuMode = 1;
                                enterMode(0, 1);
                            } else {
                                startGame();
                            }
                        }
                        break;
                    case sPhaseIntro:
                        // anyKeyPressed reads the live held-key bits, not the frame snapshot, so a
                        // key already held also advances. updateState advances this phase on its
                        // own after 50 frames.
                        if (!wasPressed(sKeySoftRight) && anyKeyPressed()) {
                            if (!newGame) {
                                setState(sPhaseMusicChoice);
                            }
                        }
                        break;
                    case sPhaseMainMenu:
                        // cursor and menuRow move together and are both clamped to 0..5. selected
                        // is zeroed because it later counts the frames of the confirm animation.
                        if (wasPressed(sKeyDown) || wasPressed(sKeyNum8)) {
                            cursor++;
                            menuRow++;
                            if (menuRow > 5) {
                                menuRow = 5;
                            }
                            if (cursor > 5) {
                                cursor = 5;
                            }
                            selected = 0;
                        } else if (wasPressed(sKeyUp) || wasPressed(sKeyNum2)) {
                            cursor--;
                            menuRow--;
                            if (menuRow < 0) {
                                menuRow = 0;
                            }
                            if (cursor < 0) {
                                cursor = 0;
                            }
                            selected = 0;
                        } else if (wasPressed(sKeySoftLeft) || wasPressed(sKeyFire) || wasPressed(sKeyNum5)) {
                            // Confirm only starts the animation; updateState opens the entry once
                            // selected passes 30.
                            switch (menuAnim) {
                                case 0:
                                    menuAnim = 1;
                                    break;
                            }
                        }
                        break;
                    case sPhaseCharacterSelect:
                        // cursor 0 is the six-head grid and cursor 1 is the detail page of the
                        // chosen character.
                        switch (cursor) {
                            case 0:
                                if (wasPressed(sKeySoftRight)) {
                                    startGame();
                                    cursor = 1;
                                } else if (wasPressed(sKeyRight) || wasPressed(sKeyNum6)) {
                                    // Left and right step through the heads and wrap at both ends:
                                    // from 5, right goes to 0.
                                    selected = ++selected >= headImages.length ? 0 : selected;
                                } else if (wasPressed(sKeyLeft) || wasPressed(sKeyNum4)) {
                                    selected = --selected < 0 ? headImages.length - 1 : selected;
                                } else if (wasPressed(sKeyDown) || wasPressed(sKeyNum8)) {
                                    // Down and up move by a row of three and wrap over six heads.
                                    // Down from 4 gives 4 + 3 - 6 = 1, and up from 1 gives 1 - 3 +
                                    // 6 = 4.
                                    if (selected + 3 >= headImages.length) {
                                        selected = selected + 3 - headImages.length;
                                    } else {
                                        selected = selected + 3;
                                    }
                                } else if (wasPressed(sKeyUp) || wasPressed(sKeyNum2)) {
                                    if (selected - 3 < 0) {
                                        selected = selected + (-3 + headImages.length);
                                    } else {
                                        selected = selected - 3;
                                    }
                                } else if (wasPressed(sKeySoftLeft) || wasPressed(sKeyFire) || wasPressed(sKeyNum5)) {
                                    // The choice is stored for this class and also handed to the
                                    // cue controller as its head image before the detail page
                                    // opens.
                                    selectedChar = (byte) selected;
                                    cueController.headIndex = selectedChar;
                                    cursor++;
                                }
                                break;
                            case 1:
                                if (wasPressed(sKeySoftLeft) || wasPressed(sKeyFire) || wasPressed(sKeyNum5)) {
                                    // setState zeroes selected, so the mode menu always opens on
                                    // its first item.
                                    setState(sPhaseModeSelect);
                                } else if (wasPressed(sKeySoftRight)) {
                                    cursor--;
                                }
                                break;
                        }
                        break;
                    case sPhaseModeSelect:
                        // selected cycles over the two mode items and wraps at both ends.
                        if (wasPressed(sKeyDown) || wasPressed(sKeyNum8)) {
                            selected = ++selected >= menuItems.length ? 0 : selected;
                        } else if (wasPressed(sKeyUp) || wasPressed(sKeyNum2)) {
                            selected = --selected < 0 ? menuItems.length - 1 : selected;
                        } else if (wasPressed(sKeySoftLeft) || wasPressed(sKeyFire) || wasPressed(sKeyNum5)) {
                            // The item is passed on differently per flow. In flow 1 it sets the
                            // controller's state (item 0 gives 2, item 1 gives 1); in flow 2 it
                            // sets the controller's subMode the other way round (item 0 gives 1).
                            // In every flow enterMode then keeps the item in subMode.
                            switch (menuMode) {
                                case 1:
                                    switch (selected) {
                                        case 0:
                                            cueController.state = 2;
                                            break;
                                        case 1:
                                            cueController.state = 1;
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (selected) {
                                        case 0:
                                            cueController.subMode = 1;
                                            break;
                                        case 1:
                                            cueController.subMode = 0;
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            enterMode(0, selected);
                        } else if (wasPressed(sKeySoftRight)) {
                            // Back goes to the character screen in flow 1, and to the main menu
                            // with the third entry chosen in flow 2.
                            switch (menuMode) {
                                case 1:
                                    loadCharacterSelect();
                                    break;
                                case 2:
                                    startGame();
                                    cursor = 2;
                                    break;
                            }
                        }
                        break;
                    case sPhaseVictory:
                        // cursor counts frames on this screen in updateState, so more than 50
                        // frames must pass before a key continues. This stops a key still held
                        // from the match from skipping the screen.
                        if (cursor > 50 && anyKeyPressed()) {
                            cueController.enterState((byte) -1, (byte) 10);
                            switch (menuMode) {
                                case 0:
                                    // In stage 21 the second win sets row 10. advanceDialog then
                                    // steps to row 11, past the rows that follow the first win.
                                    if (stage == 21) {
                                        winCount++;
                                        if (winCount >= 2) {
                                            dialogIndex = 10;
                                        }
                                    }
                                    // Affinity 10 is the maximum set in roundWon. Reaching it for
                                    // the first time plays the ceremony scene once, and rewarded
                                    // keeps it from repeating.
                                    if (selectedChar >= 0 && !rewarded[selectedChar]
                                            && affinity[selectedChar] == 10) {
                                        rewarded[selectedChar] = true;
                                        startLevel();
                                    } else {
                                        advanceDialog();
                                    }
                                    break;
                                case 1:
                                    // Story and character flows both play the ceremony once when
                                    // affinity first reaches 10. Otherwise this flow returns to
                                    // the same character's detail page; cursor and selected are
                                    // set after loadCharacterSelect because its setState zeroes
                                    // them.
                                    if (!rewarded[selectedChar] && affinity[selectedChar] == 10) {
                                        rewarded[selectedChar] = true;
                                        startLevel();
                                    } else {
                                        loadCharacterSelect();
                                        cursor = 1;
                                        selected = selectedChar;
                                    }
                                    break;
                                case 2:
                                    // Flow 2 returns to the main menu with its third entry chosen.
                                    startGame();
                                    switch (menuMode) {
                                        case 2:
                                            cursor = 2;
                                            break;
                                    }
                                    break;
                            }
                        }
                        break;
                    case sPhaseEndDialog:
                        if (cursor > 50 && anyKeyPressed()) {
                            cueController.enterState((byte) -1, (byte) 10);
                            switch (menuMode) {
                                case 0:
                                    // firstLevel is set from the stage when the match began. When
                                    // it is true and the stage is not 21, a loss replays the
                                    // current script from its first row.
                                    if (firstLevel && stage != 21) {
                                        dialogIndex = 0;
                                        scrollIndex = 0;
                                        scriptPhase = 0;
                                        loadDialog();
                                    } else if (stage == 21) {
                                        // In stage 21 a second loss resets both counters and
                                        // returns to the main menu; a first loss moves on in the
                                        // script.
                                        loseCount++;
                                        if (loseCount >= 2) {
                                            winCount = 0;
                                            loseCount = 0;
                                            scrollIndex = 0;
                                            dialogIndex = 0;
                                            startGame();
                                        } else {
                                            advanceDialog();
                                        }
                                    } else {
                                        advanceDialog();
                                    }
                                    break;
                                case 1:
                                    loadCharacterSelect();
                                    cursor = 1;
                                    selected = selectedChar;
                                    break;
                            }
                        }
                        break;
                    case sPhaseSideView:
                        try {
                            // While the portrait slides in, keys are ignored until updateState has
                            // counted selected up to 50. Then any key hides it and starts the
                            // lines.
                            if (showPortrait) {
                                if (selected >= 50) {
                                    if (selected >= 50) {
                                        if (anyKeyPressed()) {
                                            showPortrait = false;
                                            selected = 0;
                                            cursor = 0;
                                        }
                                    }
                                }
                            } else if (dialogState == 0) {
                                // The right soft key leaves the story at any point and returns to
                                // the main menu, with the dialogue position reset.
                                if (wasPressed(sKeySoftRight)) {
                                    scrollIndex = 0;
                                    dialogIndex = 0;
                                    startGame();
                                } else if (scriptPhase == 1) {
                                    if (wasPressed(sKeyDown) || wasPressed(sKeyNum8)) {
                                        selected = ++selected > 1 ? 0 : selected;
                                    } else if (wasPressed(sKeyUp) || wasPressed(sKeyNum2)) {
                                        selected = --selected < 0 ? 1 : selected;
                                    } else if (wasPressed(sKeySoftLeft) || wasPressed(sKeyFire) || wasPressed(sKeyNum5)) {
                                        scriptPhase = 2;
                                        // The choice row's third '#'-part holds '%'-separated
                                        // numbers. Option 0 removes parts[2] rows starting at row
                                        // parts[1] with parseScript and moves to the next row;
                                        // option 1 jumps straight to row parts[1].
                                        String[] parts = ResourceUtil.splitByChar(dialogLines[2], '%');
                                        switch (selected) {
                                            case 0:
                                                scriptLines = parseScript(parts);
                                                dialogIndex++;
                                                scrollIndex = 0;
                                                break;
                                            case 1:
                                                dialogIndex = (byte) Integer.parseInt(parts[1]);
                                                break;
                                        }
                                        dialogLines = ResourceUtil.splitByWidth(scriptLines[dialogIndex][1], textWidth);
                                    }
                                } else if (wasPressed(sKeySoftLeft) || wasPressed(sKeyFire) || wasPressed(sKeyNum5)) {
                                    // Rows with codes -4 to -2 advance on one press. Text rows
                                    // first page through their lines two at a time: with 5 lines,
                                    // scrollIndex 0 and 1 page on, and at 2 the test (2 + 1) * 2 =
                                    // 6 >= 5 moves to the next row.
                                    int lineCode = Integer.parseInt(scriptLines[dialogIndex][0]);
                                    if ((lineCode >= -4 && lineCode <= -2) || (((scrollIndex + 1) << 1) >= dialogLines.length)) {
                                        scrollIndex = 0;
                                        // Past the last row, dialogue ends with the closing
                                        // curtain (dialogState 2, cursor counting up from 0).
                                        if (++dialogIndex == scriptLines.length) {
                                            dialogState = 2;
                                            cursor = 0;
                                        } else {
                                            // The new row's code sets up its display. -4 shows
                                            // only the portrait, -3 splits the text into options,
                                            // -2 wraps it to the 180-pixel box, -1 starts a match,
                                            // and any other code wraps it as a speech line.
                                            switch (Integer.parseInt(scriptLines[dialogIndex][0])) {
                                                case -4:
                                                    break;
                                                case -3:
                                                    dialogLines = ResourceUtil.splitByChar(scriptLines[dialogIndex][1], '#');
                                                    scriptPhase = 1;
                                                    break;
                                                case -2:
                                                    dialogLines = ResourceUtil.splitByWidth(scriptLines[dialogIndex][1], 180 / charWidth);
                                                    break;
                                                case -1:
                                                    boolean enable;
                                                    // Stages 0, 2 and 6 clear firstLevel and all others
                                                    // set it. The defeat screen reads it to decide
                                                    // whether to replay the script.
                                                    switch (stage) {
                                                        case 0:
                                                        case 2:
                                                        case 6:
                                                            enable = false;
                                                            break;
                                                        default:
                                                            enable = true;
                                                            break;
                                                    }
                                                    firstLevel = enable;
                                                    unlockCount++;

                                                    // The character for this match comes from the row's
                                                    // third field, so a malformed row throws and is
                                                    // caught below.
                                                    selectedChar = (byte) Integer.parseInt(scriptLines[dialogIndex][2]);
                                                    // Stages 6 and 13 use mode 1; all other stages
                                                    // use mode 2.
                                                    if (!flags[unlockCount - 1]) {
                                                        // The mode-1 branch also sets the controller's state
                                                        // to 1 and uses enterMode(0, 0); the mode-2 branch
                                                        // sets it to 2 and uses enterMode(0, 1).
                                                        if (stage != 6 && stage != 13) {
                                                            cueController.state = 2;
                                                            enterMode(0, 1);
                                                        } else {
                                                            cueController.state = 1;
                                                            enterMode(0, 0);
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    dialogLines = ResourceUtil.splitByWidth(scriptLines[dialogIndex][1], textWidth);
                                                    break;
                                            }
                                        }
                                    } else {
                                        // Not on the last page yet, so show the next two lines.
                                        scrollIndex++;
                                    }
                                }
                            }
                        } catch (Exception x) {
                            x.printStackTrace();
                            System.out.println("keyEventCareer");
                        }
                        break;
                    case sPhasePlayerName:
                        if (wasPressed(sKeySoftLeft) || wasPressed(sKeyFire) || wasPressed(sKeyNum5)) {
                            loadDialog();
                        }
                        break;
                    case sPhaseSettings:
                        // Both keys flip the single on/off choice. Music is restarted after
                        // musicOn is set, because playMusic returns at once while music is off.
                        if (wasPressed(sKeyUp) || wasPressed(sKeyNum2)) {
                            musicToggle = --musicToggle < 0 ? 1 : musicToggle;
                            if (musicToggle == 0) {
                                musicOn = false;
                                stopMusic();
                            } else {
                                musicOn = true;
                                playMusic(0);
                            }
                        } else if (wasPressed(sKeyDown) || wasPressed(sKeyNum8)) {
                            musicToggle = ++musicToggle > 1 ? 0 : musicToggle;
                            if (musicToggle == 0) {
                                musicOn = false;
                                stopMusic();
                            } else {
                                musicOn = true;
                                playMusic(0);
                            }
                        } else if (wasPressed(sKeyNum5) || wasPressed(sKeyFire) || wasPressed(sKeySoftLeft)) {
                            // Leaving the settings returns to where they were opened. From the
                            // main menu (prevState 5) the menu reopens with its fourth entry
                            // chosen.
                            switch (prevState) {
                                case 2:
                                    cursor = 1;
                                    break;
                                case 5:
                                    startGame();
                                    cursor = 3;
                                    break;
                            }
                        } else if (wasPressed(sKeySoftRight)) {
                            switch (prevState) {
                                case 2:
                                    cursor = 1;
                                    break;
                                case 5:
                                    startGame();
                                    cursor = 3;
                                    break;
                            }
                        }
                        break;
                    case sPhaseAbout:
                        byte statePast = prevState;
                        if (wasPressed(sKeyDown) || wasPressed(sKeyNum8)) {
                            // cursor is the help text's offset in lines, 0 or below. Down lowers
                            // it but stops so the last line stays in the 280-pixel area. With
                            // 16-pixel lines and 30 lines, the floor is 280 / 16 - 30 = -13. Up
                            // raises it back to 0 at most.
                            cursor = (--cursor + helpLines.length) * lineHeight < 280 ? 280 / lineHeight - helpLines.length : cursor;
                        }
                        if (wasPressed(sKeyUp) || wasPressed(sKeyNum2)) {
                            cursor = ++cursor > 0 ? 0 : cursor;
                        }
                        if (wasPressed(sKeySoftRight)) {
                            System.out.println("a::" + statePast);
                            startGame();
                            cursor = 4;
                            System.out.println("bbbb");
                        }
                        if (wasPressed(sKeySoftLeft)) {
                            // The left soft key shows the about text. The direct assignment keeps
                            // helpLines, which setState would free.
                            state = sPhaseAboutInfo;
                        }
                        break;
                    case sPhaseWeddingCeremony:
                        // selected counts frames in updateState after the image has slid into
                        // place. From 50 on, any key returns to the story or to the character's
                        // detail page.
                        if (selected >= 50 && anyKeyPressed()) {
                            switch (menuMode) {
                                case 0:
                                    advanceDialog();
                                    break;
                                case 1:
                                    loadCharacterSelect();
                                    cursor = 1;
                                    selected = selectedChar;
                                    break;
                            }
                        }
                        break;
                    case sPhasePrologue:
                        if (anyKeyPressed() && !newGame) {
                            setState(sPhaseMusicChoice);
                        }
                        break;
                    case sPhasePortal:
                        // The right soft key quits. The left one first asks the platform to open
                        // portalUrl and then quits either way.
                        if (wasPressed(sKeySoftRight)) {
                            midlet.notifyDestroyed();
                        }
                        if (wasPressed(sKeySoftLeft)) {
                            try {
                                BallMIDlet.instance.platformRequest(portalUrl);
                            } catch (ConnectionNotFoundException x) {
                                x.printStackTrace();
                            }
                            midlet.notifyDestroyed();
                        }
                        break;
                    case sPhaseAboutInfo:
                        // loadHelp reads the help text again, because helpLines may have been
                        // freed.
                        if (wasPressed(sKeySoftRight)) {
                            loadHelp();
                        }
                        break;
                    default:
                        break;
                }

                // Nothing moves while the game is paused.
                if (!paused) {
                    updateState();
                }
                // serviceRepaints makes paint finish inside this frame, so the sleep below
                // accounts for drawing time. It is skipped while busy is set.
                repaint();

                if (!busy) {
                    serviceRepaints();
                }
                long frameEnd = System.currentTimeMillis();
                // Sleeps only what is left of the frame: with frameDelay 50 and 12 ms used, it
                // sleeps 38 ms. A frame that ran long starts the next one at once.
                if (frameEnd - frameStart < frameDelay) {
                    Thread.sleep(frameDelay - (frameEnd - frameStart));
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * Draws the current phase on a 240 by 320 area, after clearing it to black. The paused screen
     * replaces everything until the key that resumes it is pressed.
     */
    public final void paint(Graphics g) {
        // Shifts all drawing 6 pixels down, so every y coordinate below is relative to that
        // offset.
        g.translate(0, 6);
        if (paused) {
            g.setColor(0);
            g.fillRect(0, 0, sScreenWidth, sScreenHeight);
            g.setColor(-1);
            g.drawString("游戏暂停", 120, 160, 17);
            g.drawString("返回", 240, 315, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        g.setFont(smallFont);
        // The clip is reset here because several phases narrow it and do not always restore it.
        g.setClip(0, 0, sScreenWidth, sScreenHeight);

        g.setColor(0);
        g.fillRect(0, 0, sScreenWidth, sScreenHeight);
        switch (state) {
            case sPhaseSplash:
                logoImage = ResourceUtil.loadImage("/png/logo.png");
                g.setColor(16777215);
                g.fillRect(0, 0, sScreenWidth, sScreenHeight);
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the logo is centred across x
                // 120 and centred vertically by the halved leftover height.
                g.drawImage(logoImage, 120, (sScreenHeight - logoImage.getHeight()) >> 1, 17);
                if (netsupport == 2 && splashTimer >= 50) {
                    logoImage = ResourceUtil.loadImage("/png/net.png");
                    g.setColor(16777215);
                    g.fillRect(0, 0, sScreenWidth, sScreenHeight);
                    g.drawImage(logoImage, 120, (sScreenHeight - logoImage.getHeight()) >> 1, 17);
                }
                break;
            case sPhaseMusicChoice:
                g.setColor(0);
                g.fillRect(0, 0, sScreenWidth, sScreenHeight);
                g.setColor(16777215);
                g.drawString("是否开启音乐？", 120, 106, Graphics.BASELINE | Graphics.HCENTER);
                g.drawString("是", 2, 315, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("否", 238, 315, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case sPhaseIntro:
                g.drawImage(splashImage, 0, 0, 0);
                break;
            case sPhaseMainMenu:
                g.drawImage(menuBack, 0, 0, 0);
                g.setColor(0xffff00);
                // The yellow bar sits behind the row at menuRow; rows are 15 pixels apart,
                // starting at menuY. ballPos[2] slides it right during the confirm animation.
                g.fillRect(columnX[0] + ballPos[2] - 23, menuY + menuRow * 15, 47, 11);

                // Images 0 to 5 draw a chosen entry, shifted by ballPos[2], and images 6 to 11
                // draw the same entries unchosen. With a round in progress, images 12 and 13 take
                // the first row, and the later rows are laid out per flow in the switch below.
                if (cueController.state2 == 14) {

                    if (cursor == 0) {
                        cueVisible = true;
                        g.drawImage(
                                menuItemImages[12],
                                columnX[0] + ballPos[2],
                                menuY,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                    if (cueVisible && cursor != 0) {
                        g.drawImage(
                                menuItemImages[13],
                                columnX[0],
                                menuY,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                    switch (menuMode) {
                        case 0:
                            for (int i = 1; i < 6; i++) {
                                // Only the chosen row's test holds. For example, cursor and
                                // menuRow both 2 draw image 2 shifted at row 2, and image i + 6
                                // for the other rows.
                                if (cursor - menuRow + i == cursor) {
                                    g.drawImage(
                                            menuItemImages[(cursor - menuRow + i)],
                                            columnX[0] + ballPos[2],
                                            menuY + i * 15,
                                            Graphics.TOP | Graphics.HCENTER);
                                } else {
                                    if (!cueVisible && cursor == 1) {
                                        g.drawImage(
                                                menuItemImages[1],
                                                columnX[0],
                                                menuY,
                                                Graphics.TOP | Graphics.HCENTER);
                                    }
                                    if (!cueVisible && cursor != 1) {
                                        g.drawImage(
                                                menuItemImages[7],
                                                columnX[0],
                                                menuY,
                                                Graphics.TOP | Graphics.HCENTER);
                                    }
                                    g.drawImage(
                                            menuItemImages[cursor - menuRow + i + 6],
                                            columnX[0],
                                            menuY + i * 15,
                                            Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                            break;
                        case 1:
                            if (cueVisible && cursor == 1) {
                                g.drawImage(
                                        menuItemImages[0],
                                        columnX[0] + ballPos[2],
                                        menuY + 15,
                                        Graphics.TOP | Graphics.HCENTER);
                            }
                            if (cueVisible && cursor != 1) {
                                g.drawImage(
                                        menuItemImages[6],
                                        columnX[0],
                                        menuY + 15,
                                        Graphics.TOP | Graphics.HCENTER);
                            }
                            if (!cueVisible && cursor == 1) {
                                g.drawImage(
                                        menuItemImages[0],
                                        columnX[0] + ballPos[2],
                                        menuY,
                                        Graphics.TOP | Graphics.HCENTER);
                            }
                            if (!cueVisible && cursor != 1) {
                                g.drawImage(
                                        menuItemImages[6],
                                        columnX[0],
                                        menuY,
                                        Graphics.TOP | Graphics.HCENTER);
                            }
                            if (!cueVisible && cursor == 2) {
                                g.drawImage(
                                        menuItemImages[2],
                                        columnX[0] + ballPos[2],
                                        menuY + 15,
                                        Graphics.TOP | Graphics.HCENTER);
                            }
                            if (!cueVisible && cursor != 2) {
                                g.drawImage(
                                        menuItemImages[8],
                                        columnX[0],
                                        menuY + 15,
                                        Graphics.TOP | Graphics.HCENTER);
                            }

                            for (int i = 2; i < 6; i++) {
                                if (cursor - menuRow + i == cursor) {
                                    g.drawImage(
                                            menuItemImages[(cursor - menuRow + i)],
                                            columnX[0] + ballPos[2],
                                            menuY + i * 15,
                                            Graphics.TOP | Graphics.HCENTER);
                                } else {
                                    g.drawImage(
                                            menuItemImages[cursor - menuRow + i + 6],
                                            columnX[0],
                                            menuY + i * 15,
                                            Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                            break;
                        case 2:
                            if (!cueVisible && cursor == 1) {
                                g.drawImage(
                                        menuItemImages[0],
                                        columnX[0] + ballPos[2],
                                        menuY,
                                        Graphics.TOP | Graphics.HCENTER);
                            }
                            if (!cueVisible && cursor != 1) {
                                g.drawImage(
                                        menuItemImages[6],
                                        columnX[0],
                                        menuY,
                                        Graphics.TOP | Graphics.HCENTER);
                            }
                            for (int i = 0; i < 2; i++) {
                                if (cursor - menuRow + i + 1 == cursor) {
                                    g.drawImage(
                                            menuItemImages[(cursor - menuRow + i)],
                                            columnX[0] + ballPos[2],
                                            menuY + i * 15 + 15,
                                            Graphics.TOP | Graphics.HCENTER);
                                } else {
                                    g.drawImage(
                                            menuItemImages[cursor - menuRow + i + 6],
                                            columnX[0],
                                            menuY + i * 15 + 15,
                                            Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                            for (int i = 3; i < 6; i++) {
                                if (cursor - menuRow + i == cursor) {
                                    g.drawImage(
                                            menuItemImages[(cursor - menuRow + i)],
                                            columnX[0] + ballPos[2],
                                            menuY + i * 15,
                                            Graphics.TOP | Graphics.HCENTER);
                                } else {
                                    g.drawImage(
                                            menuItemImages[cursor - menuRow + i + 6],
                                            columnX[0],
                                            menuY + i * 15,
                                            Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                            break;
                    }
                } else {
                    for (int i = 0; i < 6; i++) {
                        if (cursor - menuRow + i == cursor) {
                            g.drawImage(
                                    menuItemImages[(cursor - menuRow + i)],
                                    columnX[0] + ballPos[2],
                                    menuY + i * 15,
                                    Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.drawImage(
                                    menuItemImages[cursor - menuRow + i + 6],
                                    columnX[0],
                                    menuY + i * 15,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }

                // The cue image and the ball follow the chosen row. The ball frame is (ballPos[1]
                // % 3) << 4: at 20 that is 2 << 4 = 32, the third 16-pixel frame.
                g.drawImage(cueImage, offsetX[0] + ballPos[0], menuY + 3 + menuRow * 15, 0);
                ResourceUtil.drawClipped(g, ballImage, barX[0] + ballPos[1], menuY - 2 + menuRow * 15, (ballPos[1] % 3) << 4, 0, 16, 15);

                switch (menuAnim) {
                    case 1:
                        g.setColor(0);
                        // During the confirm animation a black wipe grows 8 pixels per frame from
                        // the left. At selected 30 it reaches 240, the frame in which updateState
                        // opens the entry.
                        g.fillRect(0, 0, 8 * selected, 320);
                        break;
                }
                break;

            case sPhaseCharacterSelect:

                // The background strip is tiled 11 times across the width.
                for (int i = 0; i <= 10; i++) {
                    g.drawImage(girlBackImage, i * girlBackImage.getWidth(), 0, 0);
                }
                switch (cursor) {
                    case 0:
                        g.setColor(0);
                        g.drawString("声望", labelX[0], labelY[0], Graphics.TOP | Graphics.HCENTER);
                        g.drawString("无名小卒", 1, labelY[1], 0);
                        g.drawString("幻影点神", 239, labelY[1], Graphics.TOP | Graphics.RIGHT);
                        g.drawString("虏获芳心", labelX[0], labelY[2], Graphics.TOP | Graphics.HCENTER);
                        // Seven outlined cells follow the first label, five glyphs wide. The first
                        // level cells are filled in green that brightens by 33 per cell, reaching
                        // 231 in the seventh.
                        for (int i = 0; i < 7; i++) {
                            g.setColor(0xffffff);
                            g.drawRect(charWidth * 5 + i * cellWidth, labelY[1], cellWidth - 2, lineHeight);
                        }
                        for (int i = 0; i < level; i++) {
                            g.setColor(0, (i + 1) * 33, 0);
                            g.fillRect(charWidth * 5 + i * cellWidth + 1, labelY[1] + 1, cellWidth - 3, lineHeight - 1);
                        }

                        for (int i = 0; i < headImages.length; i++) {
                            int x;
                            short y;
                            // Heads are laid out in two rows of three: x = 34 * (n + 1) + 40 * n,
                            // with n the column, gives 34, 108 and 182. The selected head gets a
                            // double yellow frame.
                            if (i < 3) {
                                x = (labelX[3] * (i + 1) + i * 40);
                                y = labelY[3];
                            } else {
                                x = labelX[3] * ((i + 1) - 3) + ((i - 3) * 40);
                                y = labelY[4];
                            }
                            g.drawImage(headImages[i], x, y, 0);
                            if (i == selected) {
                                g.setColor(0xffff00);
                                g.drawRect(x, y, 30, 30);
                                g.drawRect(x - 1, y - 1, 32, 32);
                            }
                            if (affinity[i] > 8) {
                                g.drawImage(lipsImage, x + 43, y + 50, Graphics.RIGHT | Graphics.BOTTOM);
                            }
                        }
                        break;
                    case 1:
                        g.drawImage(headImages[selected], labelX[3], labelY[5] + 3, 0);
                        g.setColor(0);
                        g.drawString(characterNames[selected], 120, labelY[5] + 20, Graphics.BASELINE | Graphics.HCENTER);
                        for (int i = 0; i < 5; i++) {
                            g.drawString(characterInfo[selected][i], 1, labelY[6] + i * (lineHeight + 20), 0);
                            if (i == 4) {
                                // Each heart stands for two affinity points, and an odd point adds
                                // the left half of one more heart. Affinity 7 shows three full
                                // hearts and a half.
                                for (int j = 0; j < affinity[selected] / 2; j++) {
                                    g.drawImage(
                                            heartImage,
                                            1 + 4 * charWidth + j * (heartImage.getWidth() + 3),
                                            labelY[6] + i * (lineHeight + 20),
                                            0);
                                }
                                switch (affinity[selected] % 2) {
                                    case 1:
                                        ResourceUtil.drawClipped(
                                                g,
                                                heartImage,
                                                1 + 4 * charWidth + (affinity[selected] / 2) * (heartImage.getWidth() + 3),
                                                labelY[6] + i * (lineHeight + 20),
                                                0,
                                                0,
                                                heartImage.getWidth() / 2,
                                                heartImage.getHeight());
                                        break;
                                }
                                if (affinity[selected] > 8) {
                                    g.drawImage(lipsImage, 30, labelY[6] + i * (lineHeight + 20) + 30, Graphics.BOTTOM | Graphics.LEFT);
                                }
                            }
                        }
                        g.setColor(0xffffff);
                        g.drawString("开始", 0, 315, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString("返回", 240, 315, Graphics.BOTTOM | Graphics.RIGHT);
                        break;
                }
                break;
            case sPhaseModeSelect:
                drawModeMenu(g);
                break;
            case sPhaseLoading:
                g.setColor(0);
                g.fillRect(0, 0, sScreenWidth, sScreenHeight);
                // The ball moves 2 pixels per loading step along the bar, ending 100 pixels in at
                // cursor 50, and cycles through its three frames as it goes.
                g.drawImage(cueSprite, (240 - cueSprite.getWidth()) >> 1, 240, 0);
                Draw.drawRegion(g, ballSprite, (cursor % 3) << 4, 0, 16, 15, ((240 - cueSprite.getWidth()) >> 1) + (cursor << 1), 225);
                break;
            case sPhaseGameplay:
                drawCue(g);
                break;
            case sPhaseVictory:
                drawCue(g);
                break;
            case sPhaseEndDialog:
                drawCue(g);
                break;
            case sPhaseSideView:
                drawDialog(g);
                break;
            case sPhaseSettings:
                g.setColor(0);
                g.fillRect(0, 0, sScreenWidth, sScreenHeight);
                // The current choice is drawn in yellow and the other in white, so the highlight
                // follows musicToggle.
                switch (musicToggle) {
                    case 0:
                        g.setColor(0xffffff);
                        g.drawString("开启", 106, 178, 0);
                        g.setColor(0xffff00);
                        g.drawString("关闭", 106, 142, 0);
                        break;
                    case 1:
                        g.setColor(0xffff00);
                        g.drawString("开启", 106, 178, 0);
                        g.setColor(0xffffff);
                        g.drawString("关闭", 106, 142, 0);
                        break;
                }
                g.setColor(0xffffff);
                g.drawString("返回", 238, 315, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case sPhaseAbout:
                g.setColor(0);
                g.fillRect(0, 0, sScreenWidth, sScreenHeight);
                g.setColor(0xffffff);
                // The help text starts 20 pixels down and moves up by one line height for each
                // step of cursor below 0.
                drawLines(helpLines, 30, 20 + cursor * lineHeight, g);
                g.drawString("关于", 0, 315, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("返回", 238, 315, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case sPhaseWeddingCeremony:
                g.drawImage(sceneImage, 0, 0, 0);
                // The ceremony image slides up as updateState lowers cursor from 320 to 0.
                g.drawImage(aniImage, (240 - aniImage.getWidth()) >> 1, cursor, 0);
                break;
            case sPhasePrologue:
                // the prologue images are never loaded
                g.drawImage(null, 0, 0, 0);
                g.setClip(0, 0, sScreenWidth, sScreenHeight);
                g.drawImage(null, slideX[0], slideY[0], 0);
                g.drawImage(null, slideX[2], slideY[2], 0);
                g.drawImage(null, slideX[1], slideY[1], 0);
                g.drawImage(null, slideX[3], slideY[3], 0);
                if (flashing2 && (slideCounter < 10 && slideCounter > 7 || slideCounter < 5 && slideCounter > 2)) {
                    g.setClip(0, 0, sScreenWidth, sScreenHeight);
                    g.drawImage(null, slideX[0], slideY[0], 0);
                    g.drawImage(null, slideX[2], slideY[2], 0);
                    g.drawImage(null, slideX[1], slideY[1], 0);
                    g.drawImage(null, slideX[3], slideY[3], 0);
                }
                break;
            case sPhasePortal:
                g.setColor(0);
                g.fillRect(0, 0, sScreenWidth, sScreenHeight);
                g.setColor(-1);
                g.drawString("访问更多精彩", 120, 160, 17);
                g.drawString("访问", 0, sScreenHeight - lineHeight - 5, 0);
                g.drawString("退出", 240, 315, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case sPhaseAboutInfo:
                // The about text is split at each '\n' and wrapped to the full width on every
                // paint. This also overwrites lineCount.
                aboutLines = wrapText(aboutText, 240, smallFont, '\n');
                g.setColor(0);
                g.fillRect(0, 0, sScreenWidth, sScreenHeight);
                g.setColor(0xffffff);
                for (int i = 0; i < aboutLines.length; i++) {
                    g.drawString(aboutLines[i], 0, 10 + i * bigFont.getHeight(), 0);
                }
                g.drawString("返回", 240, 315, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case sPhaseSMSVerify:
                Image[] cover = coverImages;
                // Shows the wrapped activation text in a band between the top image and the status
                // area, shifted by scrollY. Below it is the count line, for example sent 1 of 3
                // with 2 still needed, and the two soft-key labels.
                String[] smsCodes = saveSlot.lines;
                byte smsCurr = saveSlot.sentCount;
                byte smsTotal = saveSlot.requiredCount;
                int sh = 320;
                int sw = 240;
                g.setFont(bigFont);
                animTick++;
                if (coverImage == null) {
                    try {
                        this.coverImage = Image.createImage("/png/cover.png");
                    } catch (IOException ioerror) {
                        ioerror.printStackTrace();
                    }
                }
                g.setColor(0);
                g.setClip(0, 0, sw, sh);
                g.drawImage(coverImage, 0, 0, 0);
                FrameBlitter.drawFrame(g, overlayColor, 0, 0, sw, sh);
                g.setClip(0, 0, sw, sh);
                g.setColor(-1);
                // The clip starts 10 pixels below the first cover image and stops 55 pixels above
                // the bottom. Lines scrolled outside the band are cut off.
                g.setClip(0, (cover[0].getHeight() + 10), sw, sh - (cover[0].getHeight() + 10) - 55);
                for (int k = 0; k < smsCodes.length; k++) {
                    g.drawString(smsCodes[k], 120, (cover[0].getHeight() + 10 + scrollY + k * bigFont.getHeight()), 17);
                }
                g.setClip(0, 0, sw, sh);
                int realHei = sh - 55;
                g.drawLine(0, realHei, sw, realHei);
                g.drawString("已发" + smsCurr + "条，还需" + (smsTotal - smsCurr) + "条", 120, realHei + 5, 17);
                g.drawLine(0, realHei + 25, sw, realHei + 25);
                g.drawString("点播", 3, sh - 3, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("返回", sw - 3, sh - 3, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case sPhaseSMSSuccess:
                g.setColor(0);
                g.fillRect(0, 0, 240, sScreenHeight);
                g.setColor(-1);
                g.drawString("激活成功", 120, 160, 17);
                g.drawString("返回", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            default:
                break;
        }
    }

    public final void showNotify() {
    }

    /**
     * The music setting is kept so that keyPressed can restore it when the game resumes. While an
     * SMS send is running (net), losing the screen neither pauses the game nor stops the music.
     */
    public final void hideNotify() {
        musicWasOn = musicOn;
        if (!net) {
            paused = true;        // pause the game when you step outside the window
            if (musicOn) {
                musicOn = false;
                stopMusic();
            }
        }
    }

    /**
     * Starts the game thread.
     */
    public final synchronized void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Stops the game thread.
     */
    public final synchronized void stopThread() {
        thread = null;
    }

    /**
     * Moves to the next script row and splits its text at '#'. With two or more parts, a win shows
     * part 0 and anything else part 1: "A#B" shows A after roundWon. loadDialog then reopens the
     * dialogue screen, and the progress is saved.
     */
    private void advanceDialog() {
        dialogIndex++;
        scrollIndex = 0;
        String[] chars;

        chars = ResourceUtil.splitByChar(scriptLines[dialogIndex][1], '#');
        if (chars.length > 1) {
            if (skipDialog) {
                dialogLines = ResourceUtil.splitByWidth(chars[0], textWidth);
            } else {
                dialogLines = ResourceUtil.splitByWidth(chars[1], textWidth);
            }
        } else {
            dialogLines = ResourceUtil.splitByWidth(scriptLines[dialogIndex][1], textWidth);
        }
        // loadDialog runs after dialogLines is set. While dialogIndex is not 0 it starts no
        // curtain, so these lines show at once.
        loadDialog();
        skipDialog = false;
        saveGame();
    }

    /**
     * Returns scriptLines without len rows starting at row begin. With 10 rows, begin 3 and len 2,
     * it returns rows 0, 1, 2 and 5 to 9. j counts the skipped rows as i passes begin. Numbers
     * that do not parse, or a short array, give null.
     */
    private String[][] parseScript(String[] parts) {
        try {
            int begin = Integer.parseInt(parts[1]);
            int len = Integer.parseInt(parts[2]);
            final String[][] tasks = new String[scriptLines.length - len][];
            int j = 0;
            for (int i = 0; i < tasks.length; i++) {
                while (i + j >= begin && i + j < begin + len) {
                    j++;
                }
                tasks[i] = scriptLines[i + j];
            }
            return tasks;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The controller's score is narrowed to short and kept in roundScore.
     */
    private int readRoundScore() {
        roundScore = (short) cueController.getScore();
        return roundScore;
    }

    /**
     * Advances the current phase by one frame: counters, slides, staged loading and the
     * transitions that follow from them. run() skips it while paused.
     */
    private void updateState() {
        switch (state) {
            case sPhaseSplash:
                splashTimer++;
                // After 100 splash frames the save is read. Fields must be read in exactly the
                // order saveGame writes them: score, six affinities, six progress values, stage,
                // name, two flags, level, five flags and six ceremony flags. A missing record
                // gives null and keeps the defaults. A read error is printed, and the cover shows
                // either way.
                if (splashTimer >= 100) {
                    try {
                        byte[] data = ResourceUtil.accessRecordStore(true, null, "RWY");
                        if (data != null) {
                            DataInputStream dis;
                            ByteArrayInputStream bais = new ByteArrayInputStream(data);
                            dis = new DataInputStream(bais);
                            score = dis.readInt();
                            for (int i = 0; i < affinity.length; i++) {
                                affinity[i] = dis.readByte();
                            }
                            for (int i = 0; i < progress.length; i++) {
                                progress[i] = dis.readShort();
                            }
                            stage = dis.readByte();
                            playerName = dis.readUTF();
                            nameEntered = dis.readBoolean();
                            newGame = dis.readBoolean();
                            // read() returns the single byte that saveGame wrote with
                            // write(level), as 0..255.
                            level = dis.read();
                            for (int i = 0; i < flags.length; i++) {
                                flags[i] = dis.readBoolean();
                            }
                            for (int i = 0; i < rewarded.length; i++) {
                                rewarded[i] = dis.readBoolean();
                            }
                            bais.close();
                            dis.close();
                        }
                    } catch (Exception ex) {
                        System.out.println("loadGame");
                    }
                    loadCover();
                }
                break;
            case sPhaseMusicChoice:
                break;
            case sPhaseIntro:
                // frameCounter is zeroed on entering the intro, so the title follows after 50
                // frames.
                if (frameCounter == 50) {
                    showTitle();
                }
                break;
            case sPhaseMainMenu:
                switch (menuAnim) {
                    case 0:
                        break;
                    case 1:
                        // The cue moves first, 15 per frame, until ballPos[0] - 20 reaches 5: 0,
                        // 15, 30, so two frames. After that the ball moves 10 per frame, and the
                        // chosen entry moves with it.
                        if (ballPos[0] + offsetX[0] < barX[0] - 65) {
                            ballPos[0] += 15;
                        } else if (ballPos[0] + offsetX[0] >= barX[0] - 65) {
                            if (ballPos[1] + barX[0] < 81) {
                                ballPos[1] += 10;
                            } else if (Math.abs((ballPos[1] + barX[0]) - 80) <= 5) {
                                ballPos[2] += 10;
                            } else if (ballPos[1] + barX[0] > 80) {
                                ballPos[1] += 10;
                                ballPos[2] += 15;
                            }
                        }
                        if (++selected > 30) {
                            // state2 14 means a round is in progress, so the first entry
                            // resumes it instead of starting new content.
                            if (cueController.state2 == 14) {
                                // Entry 0 resumes the paused match with the controller's pending
                                // state. Entries 1 and 2 first put the controller back in state 10
                                // before opening content.
                                switch (cursor) {
                                    case 0:
                                        setState(sPhaseGameplay);
                                        cueController.enterState(cueController.pendingState, (byte) 14);
                                        playMusic(0);
                                        frameDelay = 30;
                                        cueVisible = true;
                                        break;
                                    case 1:
                                        cueController.enterState((byte) -1, (byte) 10);
                                        switch (menuMode) {
                                            case 0:
                                                loadCharacterSelect();
                                                break;
                                            case 1:
                                            case 2:
                                                loadDialog();
                                                break;
                                        }
                                        break;
                                    case 2:
                                        cueController.enterState((byte) -1, (byte) 10);
                                        switch (menuMode) {
                                            case 0:
                                            case 1:
                                                showSceneMenu();
                                                break;
                                            case 2:
                                                loadCharacterSelect();
                                                break;
                                        }
                                        break;
                                    case 3:
                                        showSettings();
                                        break;
                                    case 4:
                                        loadHelp();
                                        break;
                                    case 5:
                                        exitOrPortal();
                                        break;
                                }
                            } else {
                                switch (cursor) {
                                    case 0:
                                        // Entries 0 to 2 lead to content and show the SMS screen
                                        // while fewer messages than required were sent. The direct
                                        // assignment leaves the menu images loaded.
                                        if (saveSlot.sentCount < saveSlot.requiredCount) {
                                            loadCoverImages();
                                            state = sPhaseSMSVerify;
                                        } else {
                                            loadDialog();
                                        }
                                        break;
                                    case 1:
                                        if (saveSlot.sentCount < saveSlot.requiredCount) {
                                            loadCoverImages();
                                            state = sPhaseSMSVerify;
                                        } else {
                                            loadCharacterSelect();
                                        }
                                        break;
                                    case 2:
                                        if (saveSlot.sentCount < saveSlot.requiredCount) {
                                            loadCoverImages();
                                            state = sPhaseSMSVerify;
                                        } else {
                                            showSceneMenu();
                                        }
                                        break;
                                    case 3:
                                        showSettings();
                                        break;
                                    case 4:
                                        loadHelp();
                                        break;
                                    case 5:
                                        exitOrPortal();
                                        break;
                                }
                            }
                        }
                        break;
                }
                break;
            case sPhaseLoading:
                // resources are prepared a few at a time while the loading bar advances
                switch (cursor) {
                    case 10:
                        cueController.loadArrowAndNumberImages();
                        cueController.loadBackgroundImage();
                        cueController.loadTextFieldImage();
                        cueController.loadBallImages();
                        cueController.loadMiniPlayerImage();
                        break;
                    case 20:
                        cueController.loadShowAndCueImages();
                        cueController.loadTableImage();
                        break;
                    case 30:
                        cueController.loadHandImage();
                        cueController.loadCoinImage();
                        cueController.loadBorderImage();
                        cueController.loadCueBallImage();
                        break;
                    case 40:
                        cueController.loadPowerBarImage();
                        cueController.loadHeartAndLipsImages();
                        cueController.loadMiniHeadImages();
                        break;
                    case 50:
                        cueController.loadNumberImage();
                        cueController.loadBallDownImages();
                        cueController.loadShadowImage();
                        cueController.loadTableBorderImage();
                        break;
                }
                // cursor++ counts loading steps, and the post-increment compares the old value. At
                // step 50 the last images have just loaded and the match starts, so loading takes
                // 51 frames.
                switch (cursor++) {
                    case 50:
                        setState(sPhaseGameplay);
                        cueController.render();
                        cueController.startGame();
                        playMusic(0);
                        cueVisible = true;
                        frameDelay = 30;
                        break;
                }
                break;
            case sPhaseGameplay:
                cueController.update();
                break;
            case sPhaseVictory:
                // Frames on the result screen, capped at 10000 so the count cannot overflow.
                cursor = ++cursor > 10000 ? 10000 : cursor;
                break;
            case sPhaseEndDialog:
                cursor = ++cursor > 10000 ? 10000 : cursor;
                break;
            case sPhaseSideView:
                switch (dialogState) {
                    case 0:
                        if (showPortrait) {
                            // The portrait rises 2 pixels per frame until cursor reaches its
                            // height. After that selected counts frames, and run() waits for 50.
                            if (dialogImage.getHeight() - cursor <= 0) {
                                selected++;
                            } else {
                                cursor += 2;
                            }
                        }
                        break;
                    case 1:
                        // The curtain opens 2 pixels per frame from 160, about 81 frames. Then the
                        // first row's text is wrapped, using the 180-pixel box width in stages 8,
                        // 13, 17, 20 and 21.
                        cursor -= 2;
                        if (cursor < 0) {
                            dialogState = 0;
                            cursor = 0;
                            if (scriptLines[0].length > 1) {
                                switch (stage) {
                                    case 8:
                                    case 13:
                                    case 17:
                                    case 20:
                                    case 21:
                                        dialogLines = ResourceUtil.splitByWidth(scriptLines[0][1], 180 / charWidth);
                                        break;
                                    default:
                                        dialogLines = ResourceUtil.splitByWidth(scriptLines[0][1], textWidth);
                                        break;
                                }
                            }
                        }
                        break;
                    case 2:
                        // After the closing curtain has counted past 160, the script state and
                        // flags are reset. Stage 21 clears the name and stage and returns to the
                        // menu, so the next run asks for a name again; any other stage moves on,
                        // saves and loads the next script.
                        if (cursor > 160) {
                            scriptPhase = 0;
                            dialogState = 0;
                            scrollIndex = 0;
                            dialogIndex = 0;
                            unlockCount = 0;
                            for (int i = 0; i < flags.length; i++) {
                                flags[i] = false;
                            }
                            if (stage == 21) {
                                nameEntered = false;
                                playerName = null;
                                stage = 0;
                                startGame();
                            } else {
                                stage++;
                                saveGame();
                                loadDialog();
                            }
                        } else {
                            cursor += 2;
                        }
                        break;
                }
                break;
            case sPhaseWeddingCeremony:
                // The ceremony image slides up 2 pixels per frame from 320. Once it reaches 0,
                // selected counts the frames run() waits on.
                if ((cursor -= 2) <= 0) {
                    cursor = 0;
                    selected++;
                }
                break;
            case sPhasePrologue:
                // the prologue images are never loaded
                if (slide0Active) {
                    slideX[0] -= 4;
                    slideY[0] -= 5;
                    if (slideX[0] < 120 - (((Image) null).getWidth() >> 1)) {
                        slideX[0] = 120 - (((Image) null).getWidth() >> 1);
                    }
                    if (slideY[0] < 0) {
                        slideY[0] = 0;
                    }
                    if (slideX[0] == 120 - (((Image) null).getWidth() >> 1) && slideY[0] == 0) {
                        flashing2 = true;
                        slideCounter--;
                        if (slideCounter == 0) {
                            slideX[0] = 240;
                            slideY[0] = 320;
                            flashing2 = false;
                            slide0Active = false;
                            slide2Active = true;
                            slideCounter = 10;
                        } else if (slideCounter == -1) {
                            slide2Active = true;
                            slide0Active = false;
                        }
                    }
                }
                if (slide1Active) {
                    slideX[1] += 5;
                    if (slideX[1] > 120 - (((Image) null).getWidth() >> 1) && slideCounter != -2) {
                        slideX[1] = 120 - (((Image) null).getWidth() >> 1);
                    } else if (slideX[1] > 240 - ((Image) null).getWidth() && slideCounter == -2) {
                        slideX[1] = 240 - ((Image) null).getWidth();
                        slide3Active = true;
                        slide1Active = false;
                    }
                    if (slideX[1] == 120 - (((Image) null).getWidth() >> 1) && slideCounter != -2) {
                        flashing2 = true;
                        slideCounter--;
                        if (slideCounter == 0) {
                            slideX[1] = -((Image) null).getWidth();
                            slideY[1] = 40;
                            flashing2 = false;
                            slide1Active = false;
                            slide3Active = true;
                            slideCounter = 10;
                        }
                    }
                }
                if (slide2Active) {
                    slideX[2] -= 5;
                    if (slideX[2] < 120 - (((Image) null).getWidth() >> 1) && slideCounter != -1) {
                        slideX[2] = 120 - (((Image) null).getWidth() >> 1);
                    } else if (slideX[2] < -10 && slideCounter == -1) {
                        slideX[2] = -10;
                        slide2Active = false;
                        slide1Active = true;
                    }
                    if (slideX[2] == 120 - (((Image) null).getWidth() >> 1) && slideCounter != -1) {
                        flashing2 = true;
                        slideCounter--;
                        if (slideCounter == 0) {
                            slideX[2] = 240;
                            slideY[2] = 0;
                            flashing2 = false;
                            slide2Active = false;
                            slide1Active = true;
                            slideCounter = 10;
                        }
                    }
                }
                if (slide3Active) {
                    slideX[3] += 3;
                    slideY[3] -= 5;
                    if (slideX[3] > slideLimitX) {
                        slideX[3] = slideLimitX;
                    }
                    if (slideY[3] < slideLimitY) {
                        slideY[3] = slideLimitY;
                    }
                    if (slideX[3] == slideLimitX && slideY[3] == slideLimitY) {
                        flashing2 = true;
                        slideCounter--;
                        if (slideCounter == 0) {
                            slideX[3] = 0;
                            slideY[3] = 320;
                            slideLimitY = 88;
                            slideLimitX = -33;
                            flashing2 = false;
                            slide3Active = false;
                            slide0Active = true;
                        } else if (slideCounter == -4) {
                            slide3Active = false;
                            flashing2 = true;
                            slideCounter = 10;
                        }
                    }
                }
                if (!slide0Active && !slide1Active && !slide2Active && !slide3Active) {
                    slideCounter--;
                    if (slideCounter < -50) {
                        showTitle();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Quits, or first shows the portal offer when the config has one.
     */
    private void exitOrPortal() {
        if (hasPortal) {
            state = sPhasePortal;
        } else {
            midlet.notifyDestroyed();
        }
    }

    /**
     * Every phase change that needs cleanup comes here. The images of the phase being left are
     * freed, and the old state is kept in prevState. selected, cursor, frameCounter and all key
     * flags are then zeroed, so the press that caused the change is not seen by the new phase.
     * Callers load their new images after calling this, or they would be freed when leaving the
     * same phase.
     */
    private void setState(byte newState) {
        switch (state) {
            case sPhaseIntro:
                splashImage = null;
                break;
            case sPhaseMainMenu:
                menuBack = null;
                // The menu image array is kept and only its entries are cleared. startGame builds
                // a new array anyway.
                for (int i = 0; i < menuItemImages.length; i++) {
                    menuItemImages[i] = null;
                }
                cueImage = null;
                ballImage = null;
                break;
            case sPhaseCharacterSelect:
                for (int i = 0; i < headImages.length; i++) {
                    headImages[i] = null;
                }
                headImages = null;
                girlBackImage = null;
                heartImage = null;
                lipsImage = null;
                for (int i = 0; i < characterNames.length; i++) {
                    characterNames[i] = null;
                }
                for (int i = 0; i < characterInfo.length; i++) {
                    characterInfo[i] = null;
                }
                break;
            case sPhaseLoading:
                ballSprite = null;
                cueSprite = null;
                break;
            // scriptLines is not freed here, so the script survives a match and advanceDialog can
            // continue it afterwards.
            case sPhaseSideView:
                scenePicture = null;
                for (int i = 0; i < sceneItems.length; i++) {
                    sceneItems[i] = null;
                }
                portrait = null;
                dialogImage = null;
                textfieldImage = null;
                break;
            case sPhaseAbout:
                helpLines = null;
                break;
            case sPhasePrologue:
                prologueBack = null;
                for (int i = 0; i < 4; i++) {
                    ((Object[]) null)[i] = null;
                    ((Object[]) null)[i] = null;
                }
                prologueImages = null;
                prologueFlashImages = null;
                break;
            default:
                break;
        }
        System.gc();
        prevState = state;
        selected = 0;
        cursor = 0;
        state = newState;
        frameCounter = 0;
        clearKeys();
    }

    /**
     * Serializes the progress in the fixed order that the splash phase reads back, and stores it
     * under "RWY". A null name is written as an empty string, because writeUTF cannot take null. A
     * write error is ignored, and whatever was already written is still stored.
     */
    public final void saveGame() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            unlockCount = 0;
            dataStream.writeInt(score);
            for (int i = 0; i < affinity.length; i++) {
                dataStream.writeByte(affinity[i]);
            }
            for (int i = 0; i < progress.length; i++) {
                dataStream.writeShort(progress[i]);
            }
            dataStream.writeByte(stage);
            dataStream.writeUTF(playerName == null ? "" : playerName);
            dataStream.writeBoolean(nameEntered);
            dataStream.writeBoolean(newGame);
            dataStream.write(level);
            for (int i = 0; i < flags.length; i++) {
                dataStream.writeBoolean(flags[i]);
            }
            for (int i = 0; i < rewarded.length; i++) {
                dataStream.writeBoolean(rewarded[i]);
            }
            byteStream.close();
            dataStream.close();
        } catch (Exception ex) {
        }
        byte[] data = byteStream.toByteArray();
        ResourceUtil.accessRecordStore(false, data, "RWY");
    }

    private void showTitle() {
        setState(sPhaseMusicChoice);
    }

    /**
     * Shows the canvas again and restarts the opening curtain from 160, so it plays on the
     * returned screen.
     */
    private void closeNameForm() {
        BallMIDlet.display.setCurrent(this);
        waitingName = false;
        cursor = 160;
    }

    /**
     * OK accepts the name only when it has at least one non-blank character; otherwise the form
     * stays. Back closes the form without a name and returns to the main menu.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            String name = nameField.getString();
            if (name.trim().length() > 0) {
                playerName = name;
                nameEntered = true;
                closeNameForm();
            }
            return;
        }
        if (command == backCommand) {
            closeNameForm();
            startGame();
        }
    }

    /**
     * Splits text into lines at each separator character and before any character that would push
     * the line past maxWidth pixels. A separator at the start of a line gives an empty line. For
     * "ab\ncd" with '\n' it returns ["ab", "cd"]. Empty text gives no lines. lineCount is set to
     * the number of lines.
     */
    private static String[] wrapText(String text, int maxWidth, Font font, char separator) {
        lineCount = 0;
        Vector lines = new Vector();
        int pos = 0;
        int length = text.length();
        while (pos < length) {
            lineCount++;
            if (text.charAt(pos) == separator) {
                lines.addElement("");
                pos++;
                continue;
            }
            boolean broken = false;
            // n grows until it reaches a separator, which ends the line without it, or until n + 1
            // characters are wider than maxWidth, which ends the line at n characters. A tail that
            // meets neither becomes the last line.
            for (int n = 1; pos + n < length; n++) {
                if (text.charAt(pos + n) == separator) {
                    lines.addElement(text.substring(pos, pos + n));
                    pos += n + 1;
                    broken = true;
                    break;
                }
                if (font.charsWidth(text.toCharArray(), pos, n + 1) > maxWidth) {
                    lines.addElement(text.substring(pos, pos + n));
                    pos += n;
                    broken = true;
                    break;
                }
            }
            if (!broken) {
                lines.addElement(text.substring(pos));
                break;
            }
        }
        int size = lines.size();
        String[] result = new String[size];
        for (int i = 0; i < size; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Draws the lines at x 30, starting at y, and skips any line whose top falls outside 20..300 -
     * lineHeight. The clip keeps partly visible glyphs inside the help area and is reset to the
     * full screen afterwards.
     */
    private void drawLines(String[] lines, int x, int y, Graphics g) {
        g.setClip(23, 20, 194, 300);
        for (int i = 0; i < lines.length; i++) {
            if (y + i * lineHeight >= 20 && y + i * lineHeight <= 300 - lineHeight) {
                g.drawString(lines[i], 30, y + i * lineHeight, 0);
            }
        }
        g.setClip(0, 0, sScreenWidth, sScreenHeight);
    }

    /**
     * Draws the dialogue screen: the scene, then the current row by its code, or the portrait
     * slide or curtain for the other sub-states.
     */
    private void drawDialog(Graphics g) {
        g.drawImage(scenePicture, 0, 0, 0);
        switch (dialogState) {
            case 0:
                if (showPortrait) {
                    g.setColor(0);
                    g.fillRect(0, 0, sScreenWidth, sScreenHeight);
                    g.drawImage(scenePicture, 0, 0, 0);
                    // The portrait's top is at its height minus cursor, so it rises from below as
                    // cursor grows.
                    g.drawImage(dialogImage, (240 - dialogImage.getWidth()) >> 1, dialogImage.getHeight() - cursor, 0);
                    return;
                }
                switch (Integer.parseInt(scriptLines[dialogIndex][0])) {
                    case -4:
                        if (portrait == null) {
                            g.setColor(0);
                            g.fillRect(0, 0, sScreenWidth, sScreenHeight);
                            break;
                        }
                        g.drawImage(portrait, 0, 0, 0);
                        break;
                    case -3:
                        // Two option lines on a pink band at the bottom, with the one at selected
                        // in red.
                        g.setColor(250, 159, 204);
                        g.fillRect(0, 320 - 2 * lineHeight, 240, 2 * lineHeight);
                        for (int i = 0; i < 2; i++) {
                            if (selected == i) {
                                g.setColor(0xff0000);
                            } else {
                                g.setColor(0xffff00);
                            }
                            drawText(dialogLines[i], 0, 320 - (2 - i) * lineHeight, 0, g);
                        }
                        break;
                    case -2:
                        g.setColor(0xffffff);
                        // Boxed text: a white frame, 180 by 79 pixels, at (30, 121) with a black
                        // inside, clipped so long text does not spill out.
                        g.drawRect(30, 121, 180, 79);
                        g.setColor(0);
                        g.fillRect(31, 122, 179, 78);
                        g.setClip(31, 122, 179, 78);
                        g.setColor(0xffffff);
                        for (int i = 0; i < dialogLines.length; i++) {
                            drawText(dialogLines[i], 32, 121 + lineHeight * i + 2, 0, g);
                        }
                        break;
                    case -1:
                        break;
                    default:
                        // A speech row's code indexes sceneItems, the character images listed in
                        // the script file. The code that draws no image depends on the stage: 0 in
                        // stages 1, 2, 7 and 17, 2 in stage 13, and 1 elsewhere.
                        switch (stage) {
                            case 1:
                            case 2:
                            case 7:
                            case 17:
                                if (Integer.parseInt(scriptLines[dialogIndex][0]) != 0) {
                                    g.drawImage(sceneItems[Integer.parseInt(scriptLines[dialogIndex][0])], 240, 320 - 2 * lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
                                }
                                break;
                            case 13:
                                if (Integer.parseInt(scriptLines[dialogIndex][0]) != 2) {
                                    g.drawImage(sceneItems[Integer.parseInt(scriptLines[dialogIndex][0])], 240, 320 - 2 * lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
                                }
                                break;
                            default:
                                if (Integer.parseInt(scriptLines[dialogIndex][0]) != 1) {
                                    g.drawImage(sceneItems[Integer.parseInt(scriptLines[dialogIndex][0])], 240, 320 - 2 * lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
                                }
                                break;
                        }
                        // A two-line band at the bottom, framed by slices of the text-field image:
                        // corners, edges, and seven 31-pixel runs plus one more to cover the
                        // width.
                        g.setColor(7677508);
                        g.fillRect(0, 320 - 2 * lineHeight, 240, 2 * lineHeight);
                        // text box frame pieces
                        Draw.drawRegion(g, textfieldImage, 27, 0, 3, 9, 0, 320 - 2 * lineHeight - 3);
                        Draw.drawRegion(g, textfieldImage, 24, 0, 3, 9, 237, 320 - 2 * lineHeight - 3);
                        for (int i = 0; i < 7; i++) {
                            Draw.drawRegion(g, textfieldImage, 0, 39, 31, 3, 3 + i * 31, 320 - 2 * lineHeight - 3);
                        }
                        Draw.drawRegion(g, textfieldImage, 0, 39, 31, 3, 206, 320 - 2 * lineHeight - 3);
                        Draw.drawRegion(g, textfieldImage, 9, 0, 3, 26, 0, 320 - 2 * lineHeight + 9 - 3);
                        Draw.drawRegion(g, textfieldImage, 3, 0, 3, 26, 237, 320 - 2 * lineHeight + 9 - 3);
                        Draw.drawRegion(g, textfieldImage, 3, 32, 4, 4, 0, 316);
                        Draw.drawRegion(g, textfieldImage, 8, 32, 4, 4, 236, 316);
                        for (int i = 0; i < 7; i++) {
                            Draw.drawRegion(g, textfieldImage, 0, 36, 31, 3, 4 + i * 31, 317);
                        }
                        Draw.drawRegion(g, textfieldImage, 0, 36, 31, 3, 205, 317);
                        g.setClip(0, 0, sScreenWidth, sScreenHeight);
                        g.setColor(0xffffff);
                        if (dialogLines.length > 2) {
                            if (2 * (scrollIndex + 1) >= dialogLines.length) {
                                for (int i = 0; i < dialogLines.length - 2 * scrollIndex; i++) {
                                    drawText(dialogLines[(scrollIndex << 1) + i], 3, 320 - (2 - i) * lineHeight, 0, g);
                                }
                                break;
                            }
                            for (int i = 0; i < 2; i++) {
                                drawText(dialogLines[(scrollIndex << 1) + i], 3, 320 - (2 - i) * lineHeight, 0, g);
                            }
                            break;
                        }
                        for (int i = 0; i < dialogLines.length; i++) {
                            drawText(dialogLines[i], 3, 320 - (2 - i) * lineHeight, 0, g);
                        }
                        return;
                }
                break;
            case 1:
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, 240, cursor);
                g.fillRect(0, 320 - cursor, 240, cursor);
                break;
            default:
                break;
        }
    }

    private static void drawText(String string, int x, int y, int anchor, Graphics g) {
        g.drawString(string, x, y, 0);
    }

    private void drawCue(Graphics g) {
        cueController.paint(g);
    }

    private void drawModeMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, sScreenWidth, sScreenHeight);
        for (int i = 0; i < menuItems.length; i++) {
            if (selected == i) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0xffffff);
            }

            g.drawString(menuItems[i],
                    sScreenWidth >> 1,
                    (sScreenHeight / 3) * (i + 1),
                    Graphics.BASELINE | Graphics.HCENTER);
        }
        g.setColor(0xffffff);
        g.drawString("返回", 238, 315, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * While paused, only key code -7 is used: it resumes the game and restores the music setting,
     * and any other key is dropped. Otherwise the key's flag is added to both the
     * pressed-this-frame and the held bits.
     */
    protected final synchronized void keyPressed(int key) {
        if (paused) {
            if (key == -7) {
                paused = false;
                musicOn = musicWasOn;
                if (musicOn) {
                    playMusic(0);
                }
            }
        } else {
            int pressFlag = keyToFlag(key);
            pressedNow |= pressFlag;
            pressedKeys |= pressFlag;
        }
    }

    /**
     * A release clears the held bit even while paused, so a key let go during a pause does not
     * stay held.
     */
    protected final synchronized void keyReleased(int key) {
        int releaseFlag = keyToFlag(key);
        releasedNow |= releaseFlag;
        pressedKeys &= ~releaseFlag;
    }

    /**
     * True when any bit of keyMask was pressed in the current frame's snapshot.
     */
    public static final boolean wasPressed(int keyMask) {
        boolean wasPressed = false;
        if ((justPressed & keyMask) != 0) {
            wasPressed = true;
        }
        return wasPressed;
    }

    public static final boolean isHeld(int keyMask) {
        boolean isHeld = false;
        if ((heldKeys & keyMask) != 0) {
            isHeld = true;
        }
        return isHeld;
    }

    /**
     * Reads the live held bits rather than the snapshot, so a key held since an earlier frame also
     * counts.
     */
    private static boolean anyKeyPressed() {
        boolean anyKeyPressed = false;
        if (pressedKeys != 0) {
            anyKeyPressed = true;
        }
        return anyKeyPressed;
    }

    /**
     * Drops every recorded press, so a key that ended one phase does not act in the next.
     */
    private static void clearKeys() {
        pressedKeys = 0;
        pressedNow = 0;
        releasedNow = 0;
        heldKeys = 0;
        justPressed = 0;
    }

    /**
     * Maps a key code to one flag, or to 0 if unmapped, which no check matches. Math.abs folds
     * negative codes onto positive ones, so -1 and 1 both give up. '#' (35), '*' (42) and '5'
     * (53), the standard Canvas digit codes, come before the digit range. '5' therefore gives
     * fire, and the other digits give 1 << (code - 47).
     */
    private static int keyToFlag(int key) {
        int baseKeyCode = Math.abs(key);
        int flag = 0;
        if (baseKeyCode == 35) {
            flag = sKeyPound;
        } else if (baseKeyCode == 42) {
            flag = sKeyStar;
        } else if (baseKeyCode == 53) {
            flag = sKeyFire;
        } else if ((baseKeyCode >= 48) && (baseKeyCode <= 57)) {
            flag = 1 << (baseKeyCode - 47);
        } else if (baseKeyCode == 5) {
            flag = sKeyFire;
        } else if (baseKeyCode == 6) {
            flag = sKeySoftLeft;
        } else if (baseKeyCode == 7) {
            flag = sKeySoftRight;
        } else if (baseKeyCode == 1) {
            flag = sKeyUp;
        } else if (baseKeyCode == 2) {
            flag = sKeyDown;
        } else if (baseKeyCode == 3) {
            flag = sKeyLeft;
        } else if (baseKeyCode == 4) {
            flag = sKeyRight;
        }
        return flag;
    }

    /**
     * Opens the main menu: setState first, then the background, the 16 menu images
     * (/png/menu/0.png to 15.png), the ball and cue, a cleared animation, and the looping menu
     * track 3.
     */
    public final void startGame() {
        setState(sPhaseMainMenu);
        cursor = 0;
        splashImage = null;
        coverImage = null;
        menuBack = ResourceUtil.loadImage("/png/menu/MenuBack.png");
        menuItemImages = new Image[16];
        for (int i = 0; i < menuItemImages.length; i++) {
            menuItemImages[i] = ResourceUtil.loadImage("/png/menu/" + i + ".png");
        }

        ballImage = ResourceUtil.loadImage("/png/menu/ball.png");
        cueImage = ResourceUtil.loadImage("/png/menu/L.png");
        menuAnim = 0;
        ballPos = new short[3];
        playMusic(3);
    }

    /**
     * Starts the ceremony for selectedChar, with the animation image chosen by character: 0 to 2
     * use 1 to 3, 3 and 4 use 5 and 6, and 5 uses 4. cursor 320 puts the image at the bottom, from
     * where updateState slides it up.
     */
    private void startLevel() {
        setState(sPhaseWeddingCeremony);
        sceneImage = ResourceUtil.loadImage("/png/scene/1.png");
        switch (selectedChar) {
            case 0:
            case 1:
            case 2:
                aniImage = ResourceUtil.loadImage("/png/ani/" + (selectedChar + 1) + "_2.png");
                break;
            case 3:
            case 4:
                aniImage = ResourceUtil.loadImage("/png/ani/" + (selectedChar + 2) + "_2.png");
                break;
            case 5:
                aniImage = ResourceUtil.loadImage("/png/ani/" + (selectedChar - 1) + "_2.png");
                break;
            default:
                break;
        }
        cursor = 320;
    }

    /**
     * Records a defeat. In the story and character flows the round's score is taken from the
     * character's progress. Below 0, affinity drops by progress / 300, rounded toward zero and
     * kept at 0 or above, and progress keeps the remainder. Progress 100 and a 450-point round
     * give -350, so one point of affinity is lost and -50 remains. The one-shot track 2 plays and
     * the game is saved.
     */
    final void roundLost() {
        setState(sPhaseEndDialog);
        skipDialog = false;
        switch (menuMode) {
            case 0:
                level = score / 180;
                if (level > 7) {
                    level = 7;
                }
                if (selectedChar >= 0) {
                    progress[selectedChar] -= readRoundScore();
                    if (progress[selectedChar] < 0) {
                        if (affinity[selectedChar] > 0) {
                            affinity[selectedChar] += progress[selectedChar] / 300;
                            affinity[selectedChar] = affinity[selectedChar] < 0 ? 0 : affinity[selectedChar];
                        }
                        progress[selectedChar] %= 300;
                    }
                }
                break;
            case 1:
                progress[selectedChar] -= readRoundScore();
                if (progress[selectedChar] < 0) {
                    if (affinity[selectedChar] > 0) {
                        affinity[selectedChar] += progress[selectedChar] / 300;
                        affinity[selectedChar] = affinity[selectedChar] < 0 ? 0 : affinity[selectedChar];
                    }
                    progress[selectedChar] %= 300;
                }
                break;
            default:
                break;
        }
        playMusic(2);
        saveGame();
    }

    /**
     * Records a win. The story flow, and the character flow with subMode 1, add the round to score
     * and to the character's progress. Each 300 points becomes one point of affinity, capped at
     * 10. Progress 250 plus 120 gives 370: one point of affinity, with 70 kept. Other cases count
     * nothing. Every path sets skipDialog, plays the one-shot track 1 and saves.
     */
    final void roundWon() {
        setState(sPhaseVictory);
        int roundScore = readRoundScore();
        switch (menuMode) {
            case 0:
                score += roundScore;
                level = score / 180;
                if (level > 7) {
                    level = 7;
                }
                if (selectedChar >= 0) {
                    progress[selectedChar] += roundScore;
                    if (progress[selectedChar] >= 300) {
                        affinity[selectedChar] += progress[selectedChar] / 300;
                        affinity[selectedChar] = affinity[selectedChar] > 10 ? 10 : affinity[selectedChar];
                        progress[selectedChar] %= 300;
                    }
                }
                break;
            case 1:
                switch (subMode) {
                    case 1:
                        score += roundScore;
                        level = score / 180;
                        if (level > 7) {
                            level = 7;
                        }
                        if (selectedChar >= 0) {
                            progress[selectedChar] += roundScore;
                            if (progress[selectedChar] >= 300) {
                                affinity[selectedChar] += progress[selectedChar] / 300;
                                affinity[selectedChar] = affinity[selectedChar] > 10 ? 10 : affinity[selectedChar];
                                progress[selectedChar] %= 300;
                            }
                        }
                        skipDialog = true;
                        playMusic(1);
                        saveGame();
                        return;
                    default:
                        skipDialog = true;
                        playMusic(1);
                        saveGame();
                        return;
                }
            default:
                break;
        }
        skipDialog = true;
        playMusic(1);
        saveGame();
    }

    /**
     * phase is not used. mode is kept in subMode, which decides in roundWon whether a quick-play
     * win counts toward score and affinity.
     */
    private void enterMode(int phase, int mode) {
        // The loading-screen sprites are loaded after setState, because setState frees the sprites
        // of the phase being left. The music stops until the match starts it again.
        setState(sPhaseLoading);
        subMode = (byte) mode;
        stopMusic();

        ballSprite = Draw.loadImage("/png/menu/ball.png");
        cueSprite = Draw.loadImage("/game/cue1.png");
    }

    /**
     * The help text is read and wrapped four characters narrower than dialogue text, then the help
     * phase opens with cursor 0, at the top.
     */
    private void loadHelp() {
        helpLines = ResourceUtil.splitByWidth(ResourceUtil.readResourceString(this, "/help.bin"), textWidth - 4);
        setState(sPhaseAbout);
    }

    private void showSettings() {
        clearKeys();
        setState(sPhaseSettings);
    }

    /**
     * Switches to flow 2 and puts the controller in state 3 before the mode menu opens.
     */
    private void showSceneMenu() {
        menuMode = 2;
        cueController.state = 3;
        setState(sPhaseModeSelect);
    }

    /**
     * Opens the grid with six head images, the background, heart and lips icons, and each
     * character's name and five profile lines. Row 4 is the affinity label that the hearts follow.
     * The flow switches to 1 here.
     */
    private void loadCharacterSelect() {
        setState(sPhaseCharacterSelect);
        headImages = new Image[6];
        for (int i = 0; i < headImages.length; i++) {
            headImages[i] = ResourceUtil.loadImage("/game/miniHead/" + i + ".png");
        }
        girlBackImage = ResourceUtil.loadImage("/game/girlBack.png");
        heartImage = ResourceUtil.loadImage("/png/heart.png");
        lipsImage = ResourceUtil.loadImage("/png/lips.png");
        characterNames = new String[6];
        characterNames[0] = new String("琦琦");
        characterNames[1] = new String("韩思羽");
        characterNames[2] = new String("罗雨薇");
        characterNames[3] = new String("舒童");
        characterNames[4] = new String("莎织");
        characterNames[5] = new String("欧阳紫依");
        characterInfo = new String[6][5];
        characterInfo[0][0] = new String("性格：活泼开朗，爱笑健谈");
        characterInfo[0][1] = new String("兴趣：玩电动玩具、坐过山车");
        characterInfo[0][2] = new String("喜欢：橙汁、冰激淋、咖啡");
        characterInfo[0][3] = new String("讨厌：绿茶、奶茶、马蒂尼");
        characterInfo[0][4] = new String("好感度：");
        characterInfo[1][0] = new String("性格：安静，内敛，矜持");
        characterInfo[1][1] = new String("兴趣：看书、上网");
        characterInfo[1][2] = new String("喜欢：绿茶、香槟、威士卡");
        characterInfo[1][3] = new String("讨厌：苏打水、白兰地");
        characterInfo[1][4] = new String("好感度：");
        characterInfo[2][0] = new String("性格：安静，内敛，矜持");
        characterInfo[2][1] = new String("兴趣：看书、上网");
        characterInfo[2][2] = new String("喜欢：奶茶、刨冰、苏打水");
        characterInfo[2][3] = new String("讨厌：香槟、葡萄酒");
        characterInfo[2][4] = new String("好感度：");
        characterInfo[3][0] = new String("性格：冷静、喜欢沉思");
        characterInfo[3][1] = new String("兴趣：看舞台剧、远足");
        characterInfo[3][2] = new String("喜欢：绿茶、威士卡");
        characterInfo[3][3] = new String("讨厌：香槟、葡萄酒、马蒂尼");
        characterInfo[3][4] = new String("好感度：");
        characterInfo[4][0] = new String("性格：美艳不失冷酷，热情狂野");
        characterInfo[4][1] = new String("兴趣：品酒、高尔夫球");
        characterInfo[4][2] = new String("喜欢：奶茶、咖啡、苏打水");
        characterInfo[4][3] = new String("讨厌：冰激淋、刨冰、橙汁");
        characterInfo[4][4] = new String("好感度：");
        characterInfo[5][0] = new String("性格：温柔，有内涵，善解人意");
        characterInfo[5][1] = new String("兴趣：服装设计、游泳");
        characterInfo[5][2] = new String("喜欢：橙汁、冰激淋、香槟");
        characterInfo[5][3] = new String("讨厌：咖啡、苏打水、威士卡");
        characterInfo[5][4] = new String("好感度：");
        menuMode = 1;
    }

    private void loadDialog() {
        setState(sPhaseSideView);
        textfieldImage = Draw.loadImage("/game/textfield.png");
        // The script file is split at '|'. Field 1 is an '@'-list of character image names, and
        // fields 2 onward are the script rows, each split at '@'.
        String scriptData = ResourceUtil.readResourceString(this, "/d/" + (stage + 1) + ".bin");
        String[] chars = ResourceUtil.splitByChar(scriptData, '|');

        // The scene background cycles 1, 2, 3 and back to 1 on each load.
        sceneIndex++;
        if (sceneIndex > 3) {
            sceneIndex = 1;
        }
        scenePicture = ResourceUtil.loadImage("/png/scene/" + sceneIndex + ".png");
        String[] items = ResourceUtil.splitByChar(chars[1], '@');
        sceneItems = new Image[items.length];
        for (int i = 0; i < items.length; i++) {
            sceneItems[i] = ResourceUtil.loadImage("/png/rw/" + items[i] + ".png");
        }
        // Rows are reread when coming from the main menu or when no choice was made. After a
        // choice (scriptPhase 2) the pruned rows from parseScript are kept.
        switch (prevState) {
            case sPhaseMainMenu:
                scriptLines = new String[chars.length - 2][];
                for (int i = 0; i < scriptLines.length; i++) {
                    scriptLines[i] = ResourceUtil.splitByChar(chars[i + 2], '@');
                }
                break;
            default:
                if (scriptPhase != 2) {
                    scriptLines = new String[chars.length - 2][];
                    for (int i = 0; i < scriptLines.length; i++) {
                        scriptLines[i] = ResourceUtil.splitByChar(chars[i + 2], '@');
                    }
                }
                break;
        }
        menuMode = 0;
        // A script that starts at row 0 opens with the curtain. Stage 0 also slides in its
        // portrait first.
        if (dialogIndex == 0) {
            if (stage == 0) {
                dialogImage = ResourceUtil.loadImage("/png/ani/4_2.png");
                showPortrait = true;
            }
            dialogState = 1;
        }

        cursor = 160;
        // Stage 1 asks for the player's name once, through a separate form of up to 8 characters.
        // commandAction handles its two commands.
        if (stage == 1) {
            portrait = ResourceUtil.loadImage("/png/scene/" + 0 + ".png");
            if (!nameEntered) { // Asks for your name
                waitingName = true;
                nameForm = new Form("请创建您喜欢的角色");
                okCommand = new Command("确定", Command.OK, 1);
                backCommand = new Command("返回", Command.BACK, 1);
                nameField = new TextField("请输入你喜欢的角色名", "", 8, TextField.ANY);
                nameForm.addCommand(backCommand);
                nameForm.addCommand(okCommand);
                nameForm.append(nameField);
                nameForm.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(nameForm);
            }
        } else if (stage == 7) {
            portrait = ResourceUtil.loadImage("/png/scene/" + 0 + ".png");
        } else if (stage == 9) {
            portrait = null;
        }
    }

    private void loadCover() {
        ResourceUtil.loadImage("/png/cover.png");
        splashImage = ResourceUtil.loadImage("/png/cover1.png");
        setState(sPhaseIntro);
    }

    /**
     * Plays /audio/track.mid if music is on, replacing any playing track. Tracks 0 and 3 loop
     * forever and tracks 1 and 2 play once. A load or media error is printed, and the game goes on
     * without music.
     */
    private void playMusic(int track) {
        if (!musicOn) {
            return;
        }
        stopMusic();
        try {
            musicStream = this.getClass().getResourceAsStream("/audio/" + track + ".mid");
            player = Manager.createPlayer(musicStream, "audio/midi");
            switch (track) {
                case 0:
                case 3:
                    player.setLoopCount(-1);
                    break;
                case 1:
                case 2:
                    player.setLoopCount(1);
                    break;
            }
            player.start();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops, closes and drops the current player so the next playMusic starts clean. Doing nothing
     * when no player exists makes repeat calls harmless.
     */
    private void stopMusic() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
            player.close();
            player = null;
            musicStream = null;
        }
    }
}
