/*
 * Runs the login and registration flow as a small state machine kept in the state field. State 0
 * shows the notice form with agree and reject commands. State 1 is the canvas account-number
 * entry, state 2 the nickname form, state 3 the nickname error form and state 4 the canvas gender
 * picker. Every state change goes through setupState, which builds that state's form or loads its
 * layout and images; postRender, process and the pointer callbacks then drive the canvas states.
 * Server replies reach handlePacket, which updates GameConfig and the record store and opens
 * dialogs whose event codes come back through handleEvent to pick the next step.
 */
package game.program.screen.dialog;

import game.engine.ImageCache;
import game.engine.common.Rect;
import game.engine.event.Event;
import game.module.rms.RmsStore;
import game.module.sms.SmsSender;
import game.program.FormNavigator;
import game.program.GameConfig;
import game.program.GraphicsUtil;
import game.program.StarGun;
import game.program.adapter.ConfigManager;
import game.program.data.Packet;
import game.program.data.PacketFactory;
import game.program.model.SpriteFrame;
import game.program.screen.ControlScreen;
import game.program.screen.ShotScreen;
import game.program.screen.TextFieldScreen;
import game.program.sprite.MarkerSprite;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Login flow screen: user notice, phone account entry, nickname input and
 * role gender selection, plus handling of the server's login replies.
 */
public class AccountScreen extends ControlScreen implements CommandListener {

    // Commands
    private Command backCommand = null;
    /**
     * Confirms the nickname form in state 2 and dismisses the error form in state 3; commandAction
     * ignores it in any other state.
     */
    private Command okCommand = null;
    /**
     * Added only to the notice form, and accepting it moves the flow to the account-entry state 1.
     */
    private Command agreeCommand = null;
    /**
     * Abandons the flow from the notice form and leaves to MenuScreen.
     */
    private Command rejectCommand = null;

    // UI Components
    private Form form = null;
    /**
     * Recreated every time state 2 is set up and read only when okCommand arrives in that state;
     * its maximum size of 8 caps raw input before measureNickname applies the weighted limit.
     */
    private TextField nicknameField = null;
    /**
     * Built once in init from integer array 18 and shared by every message dialog opened in
     * handlePacket.
     */
    private Rect dialogBounds = null;
    /**
     * Replaced for each server reply that needs a dialog. Its listener is this screen, and the
     * event code set on it selects the handleEvent branch that runs when it closes.
     */
    private TextFieldScreen messageDialog = null;
    /**
     * Holds the keys "UUId", "ROLE_DONE", "PhoneNumber" and "PassWord", which persist the login
     * identity between runs and are cleared together on the rejection codes -102 and -104.
     */
    private RmsStore recordStore = null;

    // Rendering layers
    private TiledLayer rhombusLayer = null;
    /**
     * Rendered text image of genderLabels[roleIndex][0]; createTextImage writes its width and
     * height into maleLabelSize, which postRender uses to place the plain text beside it.
     */
    private Image maleLabelImage = null;
    /**
     * After creation it is replaced by a horizontally mirrored copy (transform 2 is
     * Sprite.TRANS_MIRROR), so the two label images face each other across the screen.
     */
    private Image femaleLabelImage = null;
    private int[] maleLabelSize = new int[2];  // [width, height]
    private int[] femaleLabelSize = new int[2];
    /**
     * Strip of digit glyphs that is loaded only in state 1; drawDigit cuts single glyphs out of it
     * using digitOffsets and digitWidths.
     */
    private Image numberImage = null;
    private Image[] roleImages = null;  // 0: female, 1: male
    /**
     * Strip holding both soft-key handle graphics. Index 0 and 1 of leftOffsets and widths select
     * a slice, and softKeySwap decides which slice goes on which side.
     */
    private Image handleImage = null;

    // Account input state
    private long accountNumber = 0;
    /**
     * Scratch value for drawNumber that holds the part of the number not yet drawn; the loop ends
     * when it reaches 0.
     */
    private long digitsLeft;
    /**
     * X position of the next glyph in drawNumber, which moves leftward because digits are drawn
     * from the least significant one.
     */
    private int digitX;
    private int textOffset;
    /**
     * One row per entry of the 20002 reply, with ten string columns, handed to ItemChoiceDialog
     * either directly or from the yes/no choice in event 110.
     */
    private String[][] serverList = null;
    /**
     * Result code of the last 20016 reply. When it is 1 or 2 that notice flow decides what comes
     * next, so a 20002 reply does not open the server list on its own.
     */
    private int loginMode = 0;
    /**
     * Title read from field 118 of the 20002 reply and shown with serverList.
     */
    private String serverTitle = null;
    /**
     * Set once state 1 or 4 has loaded rhombusLayer; until then postRender draws nothing, because
     * the form states have no layer.
     */
    private boolean rhombusReady = false;

    // Layout configuration
    private int labelY;
    /**
     * Row of the gender prompt in state 4. States 1 and 4 read labelY and genderGap from different
     * lookup indices, and in state 1 they mean the prompt row and the gap down to the digit box.
     */
    private int genderY;
    private int genderGap;
    private int boxGap;
    private int leftX;
    private int bottomMargin;
    /**
     * Width of the white box behind the typed digits, centred on the screen by drawNumber.
     */
    private int digitAreaWidth;
    /**
     * Height of the digit box, which is the glyph height plus 2 px of padding above and below.
     */
    private int digitAreaHeight;
    private int labelX;
    private int boxX;
    /**
     * Width and height of each gender box from array 17; both boxes share it and sit mirrored
     * about the screen centre.
     */
    private int[] boxSize;

    // Number rendering - digit positions and widths in the number image
    private int[] digitOffsets = null;   // X offset of each digit in num.png
    private int[] digitWidths = null;    // Width of each digit

    // Handle rendering
    private int[] leftOffsets = null;
    /**
     * Slice offsets and widths inside handleImage for the two soft-key handles; the pointer
     * handlers hit-test the same rectangles that postRender draws.
     */
    private int[] widths = null;

    // Gender role selection
    private MarkerSprite cursor = null;
    private int selectedGender = 0;  // 0: female (left box), 1: male (right box)
    /**
     * When true, the nickname hint changes, back on the nickname form only removes this scene, a
     * 20012 reply copies nickname and gender into the model, and event 40 disconnects instead of
     * logging in.
     */
    private boolean registerMode = false;
    /**
     * Row of genderLabels used for both the label images and the text drawn beside them.
     */
    private int roleIndex = 0;  // row of genderLabels to show

    // Secondary dialog components
    private TextFieldScreen noticeDialog = null;
    /**
     * Yes/no menu built only for a 20016 reply with result 2; event 110 reads its selection.
     */
    private game.program.screen.MenuScreen choiceScreen = null;
    /**
     * Taken from field 6 of the 20016 reply and opened with platformRequest in events 110 and 200.
     */
    private String downloadUrl = null;

    // Localized strings
    private final String[][] genderLabels = new String[][]{
        {"\u7537\u6027\u89d2\u8272", "\u5973\u6027\u89d2\u8272"},  // Male role, Female role
        {"\u7537\u6027", "\u5973\u6027"}                  // Male, Female
    };
    /**
     * Index order matters: handleEvent treats selection 0 as opening downloadUrl and selection 1
     * as showing the server list.
     */
    private String[] choiceLabels = new String[]{"\u662f", "\u5426"};
    
    private final int timeoutMs = 200;
    
    // Current flow state
    private int state;
    
    /**
     * Paragraphs of the state 0 form; each ends with a newline so the line breaks survive when
     * setupState joins them into one string.
     */
    private final String[] userNotice = new String[]{
        "\u300A\u661F\u5EA7\u70AE\u70AE\u300B\u62E5\u6709\u5B8C\u5584\u7684\u6E38\u620F\u673A\u5236\u548C\u5F3A\u58EE\u7684\u8FD0\u884C\u80FD\u529B\u3002\u4E3A\u4E86\u5404\u4F4D\u7528\u6237\u80FD\u591F\u66F4\u597D\u7684\u4EAB\u53D7\u300A\u661F\u5EA7\u70AE\u70AE\u300B\u4E2D\u7684\u6BCF\u4E2A\u7CBE\u5F69\u65F6\u523B\uFF0C\u8BF7\u60A8\u9075\u5B88\u4EE5\u4E0B\u7528\u6237\u5B88\u5219\uFF1A\n",
        "\u4E00\u3001\u7528\u6237\u4E4B\u95F4\u4EBA\u4EBA\u5E73\u7B49\uFF0C\u8FD9\u662F\u6211\u4EEC\u5BF9\u60A8\u63D0\u4F9B\u670D\u52A1\u7684\u51C6\u5219\u3002\u6211\u4EEC\u52AA\u529B\u4F7F\u6BCF\u4E2A\u7528\u6237\u83B7\u5F97\u540C\u7B49\u8D28\u91CF\u7684\u670D\u52A1\uFF0C\u60A8\u4E5F\u5E94\u8BE5\u505A\u5230\u5C0A\u91CD\u5176\u4ED6\u7528\u6237\u7684\u6743\u5229\uFF0C\u4E0D\u8FDB\u884C\u4EFB\u4F55\u53EF\u80FD\u4F1A\u4FB5\u5BB3\u5176\u4ED6\u7528\u6237\u6E38\u620F\u8D28\u91CF\u7684\u6D3B\u52A8\u3002\n",
        "\u4E8C\u3001\u4E3A\u4E86\u4F7F\u60A8\u5728\u865A\u62DF\u4E16\u754C\u4E2D\u62E5\u6709\u66F4\u591A\u7684\u670B\u53CB\uFF0C\u8BF7\u5728\u6E38\u620F\u4E2D\u6CE8\u610F\u8A00\u884C\u4E3E\u6B62\uFF0C\u793C\u8C8C\u7528\u8BED\u3002\u5BF9\u4E8E\u6563\u64AD\u53CD\u52A8\u3001\u6DEB\u79FD\u3001\u717D\u52A8\u7B49\u6027\u8D28\u5185\u5BB9\u7684\u7528\u6237\uFF0C\u661F\u5EA7\u70AE\u70AE\u7BA1\u7406\u5C0F\u7EC4\u5728\u83B7\u5F97\u4E3E\u62A5\u540E\u5C06\u4F1A\u91C7\u53D6\u7981\u8A00\u7B49\u7BA1\u7406\u63AA\u65BD\u3002\n",
        "\u4E09\u3001\u516C\u5E73\u6E38\u620F\u662F\u4EAB\u53D7\u6E38\u620F\u7684\u524D\u63D0\uFF0C\u6B63\u5982\u6BCF\u4E00\u4E2A\u4EBA\u90FD\u77E5\u9053\u7684\uFF0C\u4EFB\u4F55\u7A0B\u5E8F\u90FD\u5B58\u5728BUG\uFF0C\u867D\u7136\u6211\u4EEC\u5DF2\u7ECF\u89E3\u51B3\u4E86\u6240\u6709\u5DF2\u77E5\u7684BUG\uFF0C\u4F46\u662F\u4E0D\u80FD\u6392\u9664\u8FD8\u6709\u5176\u4ED6BUG\u5B58\u5728\u7684\u53EF\u80FD\u6027\u3002\u4F5C\u4E3A\u6E38\u620F\u7528\u6237\uFF0C\u5E94\u8BE5\u80FD\u591F\u5728\u53D1\u73B0BUG\u65F6\u4E3B\u52A8\u5411\u661F\u5EA7\u70AE\u70AE\u7BA1\u7406\u5C0F\u7EC4\u6C47\u62A5\u3002\u4E25\u7981\u5229\u7528\u4EFB\u4F55BUG\u8FDB\u884C\u975E\u6B63\u5E38\u6027\u7684\u83B7\u5229\uFF0C\u8FD9\u4E9B\u83B7\u5229\u5305\u62EC\u4F46\u4E0D\u9650\u4E8E\u83B7\u5F97\u989D\u5916\u7684\u7ECF\u9A8C\u503C\uFF0C\u9053\u5177\u7269\u54C1\u7B49\u3002\u4E00\u7ECF\u53D1\u73B0\uFF0C\u661F\u5EA7\u70AE\u70AE\u7BA1\u7406\u5C0F\u7EC4\u5C06\u6709\u6743\u5229\u5BF9\u8BE5\u7528\u6237\u5904\u4EE5\u76D1\u7981\u5904\u7F5A\uFF0C\u751A\u81F3\u5173\u95ED\u5E10\u6237\u3002\n",
        "\u56DB\u3001\u76EE\u524D\u6E38\u620F\u5904\u4E8E\u8FD0\u8425\u9636\u6BB5\uFF0C\u4F46\u6E38\u620F\u672C\u8EAB\u6216\u7A0B\u5E8F\u8FD8\u662F\u4E0D\u53EF\u907F\u514D\u7684\u5B58\u5728\u4E00\u5B9A\u7684\u4E0D\u7A33\u5B9A\u56E0\u7D20\u3002\u6545\u53EF\u80FD\u4F1A\u9020\u6210\u4F46\u4E0D\u9650\u4E8E\u7528\u6237\u6389\u7EBF\u3001\u56DE\u6863\u3001\u670D\u52A1\u5668\u91CD\u542F\u7B49\u4E8B\u4EF6\uFF0C\u5982\u51FA\u73B0\u4E0A\u8FF0\u6216\u5176\u4ED6\u975E\u53EF\u63A7\u5236\u4E8B\u4EF6\u661F\u5EA7\u70AE\u70AE\u7BA1\u7406\u5C06\u4E0D\u5BF9\u7528\u6237\u4F5C\u51FA\u4EFB\u4F55\u8865\u507F\u3002\n",
        "\u4E94\u3001\u8FD0\u8425\u671F\u95F4\uFF0C\u4E3A\u4E86\u80FD\u4F7F\u7528\u6237\u66F4\u597D\u7684\u8FDB\u884C\u6E38\u620F\uFF0C\u661F\u5EA7\u70AE\u70AE\u7BA1\u7406\u6709\u6743\u5BF9\u670D\u52A1\u5668\u8FDB\u884C\u8C03\u6574\u6216\u5173\u95ED\u3002\u6709\u6743\u5BF9\u6E38\u620F\u6570\u636E\u8FDB\u884C\u4FEE\u6539\u3001\u5220\u9664\u6216\u590D\u5236\uFF0C\u5E76\u5305\u62EC\u7528\u6237\u7684\u4E2A\u4EBA\u6570\u636E\u3002\n",
        "\u516D\u3001\u4E3A\u4E86\u4FDD\u8BC1\u6E38\u620F\u516C\u5E73\u6027\uFF0C\u661F\u5EA7\u70AE\u70AE\u7BA1\u7406\u5C06\u4E0D\u4F1A\u4ECB\u5165\u5230\u4EFB\u4F55\u7528\u6237\u4E4B\u95F4\u7684\u6E38\u620F\u7EA0\u7EB7\u4E2D\u53BB\u3002\n",
        "\u4E03\u3001\u6BCF\u4F4D\u7528\u6237\u5747\u6709\u8BF7\u6C42\u6E38\u620F\u7BA1\u7406\u4EBA\u5458\u5E2E\u52A9\u7684\u6743\u5229\uFF0C\u4F46\u662F\uFF0C\u4E3A\u4E86\u80FD\u591F\u8BA9\u66F4\u591A\u7684\u4EBA\u83B7\u5F97\u5E2E\u52A9\uFF0C\u6BCF\u4E2A\u7528\u6237\u5E94\u8BE5\u81EA\u89C9\u4E0D\u4E0E\u6E38\u620F\u7BA1\u7406\u4EBA\u5458\u95F2\u804A\u3002\u6E38\u620F\u7BA1\u7406\u4EBA\u5458\u6709\u6743\u5229\u4E0D\u56DE\u7B54\u4E0E\u5DE5\u4F5C\u65E0\u5173\u7684\u5176\u4ED6\u8BDD\u9898\n",
        "\u516B\u3001\u6BCF\u4F4D\u7528\u6237\u5747\u6709\u76D1\u7763\u6E38\u620F\u7BA1\u7406\u4EBA\u5458\u7684\u6743\u5229\uFF0C\u5982\u679C\u60A8\u53D1\u73B0\u6E38\u620F\u7BA1\u7406\u4EBA\u5458\u6709\u4EFB\u4F55\u8FDD\u89C4\u884C\u4E3A\uFF0C\u5747\u53EF\u4EE5\u901A\u8FC7\u7535\u8BDD\u6216Email\u7684\u5F62\u5F0F\u8FDB\u884C\u4E3E\u62A5\uFF0C\u6211\u4EEC\u7684\u7EAA\u5F8B\u68C0\u67E5\u90E8\u95E8\u5C06\u4F1A\u5BF9\u8BE5\u540D\u6E38\u620F\u7BA1\u7406\u5458\u8FDB\u884C\u68C0\u67E5\u53CA\u76D1\u7763\u3002\n",
        "\u4E5D\u3001\u7406\u89E3\u5E76\u4E14\u9075\u5B88\u793A\u4F8B\u5DE5\u4F5C\u5BA4\u9881\u5E03\u7684\u7528\u6237\u5B88\u5219\u548C\u670D\u52A1\u627F\u8BFA\u4EE5\u53CA\u5176\u4ED6\u89C4\u5B9A\u3002\n",
        "\u672C\u6761\u4F8B\u7684\u4FEE\u6B63\u3001\u53D1\u5E03\u3001\u89E3\u91CA\u6743\u5F52\u4E8E\u793A\u4F8B\u5DE5\u4F5C\u5BA4\uFF1B\u7528\u6237\u4F7F\u7528\u672C\u516C\u53F8\u63D0\u4F9B\u7684\u5728\u7EBF\u6E38\u620F\u670D\u52A1\uFF0C\u5373\u5E94\u5F53\u9075\u5B88\u672C\u6761\u4F8B\u7684\u89C4\u5B9A\uFF1B\u6B22\u8FCE\u7528\u6237\u5BF9\u672C\u6761\u4F8B\u63D0\u51FA\u610F\u89C1\u6216\u5EFA\u8BAE\u3002\n",
        "\u5BA2\u670D\u7535\u8BDD\uFF1A00000000\n",
        "Email\uFF1Aservice@mail.example\n",
        "\u793A\u4F8B\u5DE5\u4F5C\u5BA4\n"
    };
    /**
     * Values 10 to 60 are used as dialog event codes and matched as literals in handleEvent.
     * layoutA is also the base for packet keys: layoutA + (-9) = 1 is the result code, layoutA +
     * (-8) = 2 is the message and layoutA - 4 = 6 is the URL.
     */
    private final int layoutA = 10;
    private final int layoutB = 20;
    private final int layoutC = 30;
    private final int layoutD = 40;
    private final int layoutE = 50;
    private final int layoutF = 60;
    /**
     * Waiting screen shown while a server reply is pending; reply handlers remove it when they
     * open their dialog, and event handlers may replace it with a fresh ShotScreen.
     */
    private ShotScreen loadingScreen = null;

    /**
     * Starts at state 0, so the notice form is the first thing init shows.
     */
    public AccountScreen() {
        super(40);
        loadingScreen = null;
        this.state = 0;
    }

    /**
     * Lets a caller skip the notice and enter at any state, with register selecting the
     * registerMode behaviour.
     */
    public AccountScreen(int state, boolean register) {
        super(40);
        loadingScreen = null;
        this.state = state;
        this.registerMode = register;
    }

    /**
     * Order matters: the record store, commands, role images, handle image, dialog bounds and a
     * default loadingScreen must all exist before setupState runs, because forms attach the
     * commands and the canvas states draw the images.
     */
    public void init() {
        this.recordStore = this.getRms();
        this.okCommand = new Command("\u786E\u5B9A", 1, GameConfig.soundVolume);
        this.backCommand = new Command("\u8FD4\u56DE", 1, GameConfig.languageId);
        this.agreeCommand = new Command("\u540C\u610F", 1, GameConfig.soundVolume);
        this.rejectCommand = new Command("\u62D2\u7EDD", 1, GameConfig.languageId);
        this.roleImages = new Image[2];
        this.roleImages[1] = ImageCache.getImage("/role/boy.png");
        this.roleImages[0] = ImageCache.getImage("/role/girl.png");
        this.handleImage = ImageCache.getImage("/ui/handle.png");
        // Array 18 holds the rectangle values shared by every message dialog.
        this.dialogBounds = rectFromArray(loadIntArray(18));
        this.roleIndex = lookupValue(19);
        // Default waiting screen; state 1 replaces it with one bound to this screen when no manual
        // entry is needed.
        this.loadingScreen = new ShotScreen();
        this.setupState();
    }

    /**
     * Builds the UI for the current state and is called after every state change. Form states 0, 2
     * and 3 are shown through FormNavigator, while canvas states 1 and 4 load layout values and
     * images and leave the form display.
     */
    private void setupState() {
        switch (this.state) {
            case 0: {
                this.form = new Form("\u7528\u6237\u987B\u77E5");
                // With GameConfig.paused each paragraph becomes its own StringItem; otherwise all
                // paragraphs are joined into one appended string.
                if (GameConfig.paused) {
                    for (int i = 0; i < this.userNotice.length; ++i) {
                        this.form.append(new StringItem(this.userNotice[i], ""));
                    }
                } else {
                    String text = "";
                    for (int i = 0; i < this.userNotice.length; ++i) {
                        text = text + this.userNotice[i];
                    }
                    this.form.append(text);
                }
                this.form.addCommand(this.agreeCommand);
                this.form.addCommand(this.rejectCommand);
                this.form.setCommandListener(this);
                FormNavigator.getInstance().show(this.form, id);
                break;
            }
            case 1: {
                // Account-entry state: loads the backdrop, digit strip and layout used by
                // postRender and drawNumber.
                this.rhombusLayer = GraphicsUtil.loadTiledLayer("/ui/rhombus.png");
                this.rhombusReady = true;
                this.numberImage = ImageCache.getImage("/ui/num.png");
                this.labelY = this.lookupValue(7);
                this.genderGap = this.lookupValue(8);
                this.digitAreaWidth = this.lookupValue(9);
                this.textOffset = this.lookupValue(10);
                this.digitOffsets = this.loadIntArray(13);
                this.digitWidths = this.loadIntArray(14);
                // A 12 px tall digit strip gives a 16 px box, for example.
                this.digitAreaHeight = this.numberImage.getHeight() + 2 * 2;
                this.leftX = this.lookupValue(11);
                this.bottomMargin = this.lookupValue(12);
                this.leftOffsets = this.loadIntArray(15);
                this.widths = this.loadIntArray(16);
                // Without pauseRequested no number is typed, so it connects at once and waits on a
                // timer-less loading screen; the type 6 reply then chooses heartbeat or another
                // route. With pauseRequested the user types a number and confirms before
                // connecting.
                if (!GameConfig.pauseRequested) {
                    this.getSocket().connect();
                    this.loadingScreen = new ShotScreen(this);
                    this.loadingScreen.setState(1);
                    this.loadingScreen.setTimerEnabled(false);
                    canvas.changeScene(this.loadingScreen);
                }
                break;
            }
            case 2: {
                this.form = new Form("\u6635\u79F0");
                String hint = "";
                if (this.registerMode) {
                    hint = hint + "\u8BF7\u8F93\u5165\u60A8\u5728\u6E38\u620F\u4E2D\u7684\u6635\u79F0\uFF08\u56DB\u4E2A\u6C49\u5B57\u6216\u516B\u4E2A\u82F1\u6587\uFF09,\u6BCF\u6B21\u6539\u540D\u970010000G";
                } else {
                    hint = hint + "\u8BF7\u8F93\u5165\u60A8\u5728\u6E38\u620F\u4E2D\u7684\u6635\u79F0\uFF08\u56DB\u4E2A\u6C49\u5B57\u6216\u516B\u4E2A\u82F1\u6587\uFF09";
                }
                // Prefilled from GameConfig.nickname. Because the error path stores the rejected
                // text there, returning from state 3 shows the user's last entry again.
                this.nicknameField = new TextField(hint, GameConfig.nickname, 8, TextField.ANY);
                this.form.append(this.nicknameField);
                this.form.addCommand(this.okCommand);
                this.form.addCommand(this.backCommand);
                this.form.setCommandListener(this);
                FormNavigator.getInstance().show(this.form, id);
                break;
            }
            case 3: {
                this.form = new Form("\u9519\u8BEF");
                // Fixed error form whose only command, okCommand, returns to state 2.
                this.form.append("\u6635\u79F0\u5FC5\u987B\u662F\u56DB\u4E2A\u6C49\u5B57\u6216\u516B\u4E2A\u82F1\u6587\u4EE5\u4E0B\u3002");
                this.form.addCommand(this.okCommand);
                this.form.setCommandListener(this);
                FormNavigator.getInstance().show(this.form, id);
                break;
            }
            case 4: {
                // Gender-selection state: loads the backdrop, box layout, label images and the
                // cursor.
                this.rhombusLayer = GraphicsUtil.loadTiledLayer("/ui/rhombus.png");
                this.rhombusReady = true;
                this.labelY = this.lookupValue(0);
                this.genderY = this.lookupValue(1);
                this.genderGap = this.lookupValue(2);
                this.labelX = this.lookupValue(3);
                this.boxGap = this.lookupValue(4);
                this.boxX = this.lookupValue(5);
                this.leftX = this.lookupValue(11);
                this.bottomMargin = this.lookupValue(12);
                this.leftOffsets = this.loadIntArray(15);
                this.widths = this.loadIntArray(16);
                this.boxSize = this.loadIntArray(17);
                this.maleLabelImage = GraphicsUtil.createTextImage(this.genderLabels[this.roleIndex][0], this.maleLabelSize);
                this.femaleLabelImage = GraphicsUtil.createTextImage(this.genderLabels[this.roleIndex][1], this.femaleLabelSize);
                // Mirrored horizontally (transform 2) so the female label on the left faces the
                // male label on the right.
                this.femaleLabelImage = Image.createImage(this.femaleLabelImage, 0, 0, this.femaleLabelImage.getWidth(), this.femaleLabelImage.getHeight(), 2);
                // The cursor frame is 1 px larger on every side than the left box, matching the
                // initial selectedGender of 0; later only its x changes to move it between boxes.
                this.cursor = new MarkerSprite(new Rect(this.boxX - 1, this.genderY + this.genderGap + this.boxGap - 1, this.boxSize[0] + 2, this.boxSize[1] + 2));
                // Leaves the form display so the canvas rendering of state 4 becomes visible.
                FormNavigator.getInstance().back(false);
            }
        }
    }

    /**
     * Draws the canvas states over the scene and returns early until a tiled layer has been
     * loaded.
     */
    public void postRender(Graphics g) {
        if (!this.rhombusReady || this.rhombusLayer == null) return;
        if (this.state == 1) {
            this.rhombusLayer.paint(g);
            // The prompt, digits and soft-key handles appear only in manual entry mode, the same
            // condition under which process and onPointerRelease accept the number.
            if (GameConfig.pauseRequested) {
                g.setColor(255, 255, 255);
                // Centred horizontally as (screenWidth - textWidth) / 2; anchor 20 is TOP|LEFT.
                g.drawString("\u8BF7\u8F93\u5165\u60A8\u7684\u5E10\u53F7:", (GameConfig.screenWidth - g.getFont().stringWidth("\u8BF7\u8F93\u5165\u60A8\u7684\u5E10\u53F7:")) / 2, this.labelY, 20);
                this.drawNumber(this.accountNumber, g);
                // With softKeySwap 1, slice 0 is drawn on the left and slice 1 on the right,
                // otherwise the reverse. Each draw clips to the slice width and shifts the strip
                // left by that slice's offset, so only that handle shows.
                if (GameConfig.softKeySwap == 1) {
                    g.setClip(this.leftX, GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), this.widths[0], this.handleImage.getHeight());
                    g.drawImage(this.handleImage, this.leftX - this.leftOffsets[0], GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), 20);
                    g.setClip(GameConfig.screenWidth - this.leftX - this.widths[1], GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), this.widths[1], this.handleImage.getHeight());
                    g.drawImage(this.handleImage, GameConfig.screenWidth - this.leftX - this.leftOffsets[1] - this.widths[1], GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), 20);
                } else {
                    g.setClip(this.leftX, GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), this.widths[1], this.handleImage.getHeight());
                    g.drawImage(this.handleImage, this.leftX - this.leftOffsets[1], GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), 20);
                    g.setClip(GameConfig.screenWidth - this.leftX - this.widths[0], GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), this.widths[0], this.handleImage.getHeight());
                    g.drawImage(this.handleImage, GameConfig.screenWidth - this.leftX - this.leftOffsets[0] - this.widths[0], GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), 20);
                }
            }
        } else if (this.state == 4) {
            this.rhombusLayer.paint(g);
            g.setColor(255, 255, 255);
            g.drawString("\u8BF7\u9009\u62E9\u6027\u522B", this.labelY, this.genderY, 20);
            // Female on the left and male on the right; anchor 24 (TOP|RIGHT) puts the male
            // image's right edge at screenWidth - labelX.
            g.drawImage(this.femaleLabelImage, this.labelX, this.genderY + this.genderGap, 20);
            // Text sits 5 px to the right of the image and is lowered by the image height, so it
            // appears beneath the image's top row.
            g.drawString(this.genderLabels[this.roleIndex][1], this.labelX + this.femaleLabelSize[0] + 5, this.genderY + this.genderGap + this.femaleLabelSize[1], 20);
            g.drawImage(this.maleLabelImage, GameConfig.screenWidth - this.labelX, this.genderY + this.genderGap, 24);
            g.drawString(this.genderLabels[this.roleIndex][0], GameConfig.screenWidth - this.labelX - this.maleLabelSize[0] - 5, this.genderY + this.genderGap + this.maleLabelSize[1], 24);
            g.setColor(109, 105, 145);
            // The right box is mirrored at x = screenWidth - boxX - boxSize[0], the same rectangle
            // the pointer handlers test for gender 1.
            g.drawRect(this.boxX, this.genderY + this.genderGap + this.boxGap, this.boxSize[0], this.boxSize[1]);
            g.drawRect(GameConfig.screenWidth - this.boxX - this.boxSize[0], this.genderY + this.genderGap + this.boxGap, this.boxSize[0], this.boxSize[1]);
            g.setColor(18, 127, 210);
            // The fill is inset by 1 px so the outline drawn just before stays visible.
            g.fillRect(this.boxX + 1, this.genderY + this.genderGap + this.boxGap + 1, this.boxSize[0] - 1, this.boxSize[1] - 1);
            g.fillRect(GameConfig.screenWidth - this.boxX - this.boxSize[0] + 1, this.genderY + this.genderGap + this.boxGap + 1, this.boxSize[0] - 1, this.boxSize[1] - 1);
            // Each role image is centred in its box as box centre minus half the image size;
            // roleImages[0] (girl) goes in the left box to match selectedGender 0.
            g.drawImage(this.roleImages[0], this.boxX + this.boxSize[0] / 2 - this.roleImages[0].getWidth() / 2, this.genderY + this.genderGap + this.boxGap + this.boxSize[1] / 2 - this.roleImages[0].getHeight() / 2, 20);
            g.drawImage(this.roleImages[1], GameConfig.screenWidth - this.boxX - this.boxSize[0] / 2 - this.roleImages[1].getWidth() / 2, this.genderY + this.genderGap + this.boxGap + this.boxSize[1] / 2 - this.roleImages[1].getHeight() / 2, 20);
            if (GameConfig.softKeySwap == 1) {
                g.setClip(this.leftX, GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), this.widths[0], this.handleImage.getHeight());
                g.drawImage(this.handleImage, this.leftX - this.leftOffsets[0], GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), 20);
                g.setClip(GameConfig.screenWidth - this.leftX - this.widths[1], GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), this.widths[1], this.handleImage.getHeight());
                g.drawImage(this.handleImage, GameConfig.screenWidth - this.leftX - this.leftOffsets[1] - this.widths[1], GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), 20);
            } else {
                g.setClip(this.leftX, GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), this.widths[1], this.handleImage.getHeight());
                g.drawImage(this.handleImage, this.leftX - this.leftOffsets[1], GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), 20);
                g.setClip(GameConfig.screenWidth - this.leftX - this.widths[0], GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), this.widths[0], this.handleImage.getHeight());
                g.drawImage(this.handleImage, GameConfig.screenWidth - this.leftX - this.leftOffsets[0] - this.widths[0], GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), 20);
            }
            // Painted last so the selection frame lies over the box contents.
            this.cursor.paint(g);
        }
    }

    /**
     * Per-frame input handler. Index 2 or 3 toggles gender, index 4 or 5 confirms and index 6 goes
     * back; the pointer handlers feed these same flags, so taps and keys share one path.
     */
    public void process(boolean[] keys, Graphics g) {
        // Key codes 48 to 57 are '0' to '9'. Digits are appended as n * 10 + d, but only while n <
        // 10^10, so at most 11 digits fit: a 10-digit 9999999999 accepts one more digit, and any
        // 11-digit value stops input.
        if (this.state == 1 && this.accountNumber < 10000000000L && canvas.getKeyCode() >= 48 && canvas.getKeyCode() <= 57) {
            this.accountNumber = this.accountNumber * 10 + (long)(canvas.getKeyCode() - 48);
        }
        // Flips between the two boxes and moves the cursor to 1 px left of the newly chosen box.
        if (keys[2] || keys[3]) {
            if (this.state == 4) {
                if (this.selectedGender == 0) {
                    this.selectedGender = 1;
                    this.cursor.x = GameConfig.screenWidth - this.boxX - this.boxSize[0] - 1;
                } else if (this.selectedGender == 1) {
                    this.selectedGender = 0;
                    this.cursor.x = this.boxX - 1;
                }
            }
        } else if (!keys[5] && !keys[4]) {
            // Back from state 4 returns to the nickname form. In state 1 it removes the last digit
            // (12345 becomes 1234), and when no digits remain it leaves to MenuScreen.
            if (keys[6]) {
                if (this.state == 4) {
                    this.state = 2;
                    this.setupState();
                } else if (this.state == 1) {
                    if (this.accountNumber != 0) {
                        this.accountNumber /= 10;
                    } else {
                        canvas.requestScene(new MenuScreen());
                    }
                }
            }
        } else if (this.state == 1) {
            // Keys confirm only once the number exceeds 10^10, for example 13800000000.
            // Confirmation is ignored while the current key code is 53 (the '5' key) or 0.
            if (this.accountNumber > 10000000000L && canvas.getKeyCode() != 53 && canvas.getKeyCode() != 0) {
                this.getSocket().connect();
                canvas.changeScene(this.loadingScreen);
            }
        } else if (this.state == 4) {
            // When already connected the register request goes out at once; otherwise it only
            // connects, and the connection reply is handled by the type 6 branch of handlePacket.
            if (this.getSocket().isConnected()) {
                this.getSocket().send(PacketFactory.encodeRegister(GameConfig.account, GameConfig.password, GameConfig.nickname, this.selectedGender));
            } else {
                this.getSocket().connect();
            }
            this.loadingScreen.setState(1);
            canvas.changeScene(this.loadingScreen);
        }
        // Runs on every call whatever branch was taken.
        canvas.beginFrame();
    }

    // Counts characters above U+00FF twice, so four CJK characters equal eight Latin ones
    private int measureNickname(String str) {
        // Counts each character above U+00FF twice. For example "ab" followed by two CJK
        // characters measures 4 + 2 = 6. An empty string returns 0, which the nickname check
        // rejects.
        int count = str.length();
        if (count == 0) return 0;
        for (int i = 0; i < str.length(); ++i) {
            if (str.charAt(i) <= 255) continue;
            ++count;
        }
        return count;
    }

    /**
     * Clips to the glyph's width and shifts the strip left by its offset, so only that glyph is
     * drawn at x.
     */
    private void drawDigit(int digit, int x, int y, Graphics g) {
        g.setClip(x, y, this.digitWidths[digit], this.numberImage.getHeight());
        g.drawImage(this.numberImage, x - this.digitOffsets[digit], y, 20);
    }

    /**
     * Clears the white box, then draws the digits from right to left, starting 17 px inside the
     * box's right edge. For 123 it draws 3, then 2, then 1. A value of 0 draws no glyphs, so an
     * empty entry shows a blank box.
     */
    private void drawNumber(long number, Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect((GameConfig.screenWidth - this.digitAreaWidth) / 2, this.labelY + this.genderGap, this.digitAreaWidth, this.digitAreaHeight);
        this.digitsLeft = number;
        this.digitX = (GameConfig.screenWidth + this.digitAreaWidth) / 2 - 17;
        while (this.digitsLeft != 0) {
            int digit = (int)(this.digitsLeft % 10);
            this.digitsLeft /= 10;
            this.drawDigit(digit, this.digitX, this.labelY + this.genderGap + 2, g);
            // Steps left by the glyph's own width plus 1 px of spacing, so narrow glyphs pack
            // tightly.
            this.digitX -= this.digitWidths[digit] + 1;
        }
    }

    /**
     * Handles commands from the forms of states 0, 2 and 3; which command arrived and the current
     * state together choose the next state.
     */
    public void commandAction(Command cmd, Displayable disp) {
        // Reject schedules this screen for removal, resumes the canvas, closes the form and
        // returns to the menu.
        if (cmd == this.rejectCommand) {
            canvas.scheduleRemoval(this);
            canvas.resume();
            FormNavigator.getInstance().back(false);
            canvas.changeScene(new MenuScreen());
            return;
        }
        if (cmd == this.okCommand) {
            switch (this.state) {
                case 2: {
                    // The trimmed nickname must measure 1 to 8 with wide characters counted twice.
                    // On success it is stored and the flow moves to gender selection; otherwise
                    // the flow goes to state 3, still storing the text so state 2 reopens
                    // prefilled with it.
                    if (this.nicknameField.getString() != null && this.measureNickname(this.nicknameField.getString().trim()) <= 8 && this.measureNickname(this.nicknameField.getString().trim()) >= 1) {
                        GameConfig.nickname = this.nicknameField.getString().trim();
                        this.state = 4;
                        this.setupState();
                        break;
                    }
                    this.state = 3;
                    GameConfig.nickname = this.nicknameField.getString().trim();
                    this.setupState();
                    break;
                }
                case 3: {
                    this.state = 2;
                    this.setupState();
                    break;
                }
            }
        } else if (cmd == this.agreeCommand) {
            // setupState for state 1 runs first, and back(false) then closes the notice form so
            // the canvas is shown.
            this.state = 1;
            this.setupState();
            FormNavigator.getInstance().back(false);
        } else if (cmd == this.backCommand) {
            switch (this.state) {
                case 2: {
                    // In registerMode back only closes the form and removes this scene; otherwise
                    // it also opens a new MenuScreen before removing this scene.
                    if (this.registerMode) {
                        FormNavigator.getInstance().back(true);
                        canvas.removeScene(this, true);
                        break;
                    }
                    FormNavigator.getInstance().back(true);
                    canvas.changeScene(new MenuScreen());
                    canvas.removeScene(this, false);
                }
            }
        }
    }

    /**
     * Continues the flow after a dialog closes. Codes 10 to 60 are the layout constants set on
     * message dialogs, 200 comes from the single-notice 20016 dialog, and 110 and 120 are handled
     * alongside the choice menu.
     */
    public void handleEvent(Event evt) {
        // Code 10 follows a 20011 reply or a 20009 reply with -102: it sends a heartbeat and shows
        // the loading screen again.
        if (evt.getCode() == 10) {
            this.getSocket().send(PacketFactory.encodeHeartbeat());
            canvas.changeScene(this.loadingScreen);
        } else if (evt.getCode() == 20) {
            this.state = 2;
            this.setupState();
        } else if (evt.getCode() == 30) {
            this.state = 2;
            this.setupState();
        } else if (evt.getCode() == 40) {
            // Code 40 follows a 20012 reply: registerMode ends the session and goes to the menu,
            // while otherwise it logs in with the stored account.
            if (this.registerMode) {
                this.getSocket().disconnect();
                canvas.requestScene(new MenuScreen());
            } else {
                // The login carries account, password, device model, the processor's data version
                // and total heap in KB, for example 2097152 bytes giving 2048.
                this.getSocket().send(PacketFactory.encodeLogin(GameConfig.account, GameConfig.password, GameConfig.deviceModel, this.getProcessor().getDataVersion(), (int)(Runtime.getRuntime().totalMemory() / 1024)));
                // A fresh ShotScreen in state 3 replaces the earlier loading screen for the wait
                // after login.
                this.loadingScreen = new ShotScreen();
                this.loadingScreen.setState(3);
                canvas.changeScene(this.loadingScreen);
            }
        } else if (evt.getCode() == 50) {
            // Code 50 follows a 20003 reply and returns to the menu.
            canvas.requestScene(new MenuScreen());
        } else if (evt.getCode() == 60) {
            // Code 60 follows a 20010 reply with any result other than 0 or -105, and logs in with
            // the password that reply stored.
            this.getSocket().send(PacketFactory.encodeLogin(GameConfig.account, GameConfig.password, GameConfig.deviceModel, this.getProcessor().getDataVersion(), (int)(Runtime.getRuntime().totalMemory() / 1024)));
            this.loadingScreen = new ShotScreen();
            this.loadingScreen.setState(3);
            canvas.changeScene(this.loadingScreen);
        } else if (evt.getCode() == 120) {
            // Code 120 closes both halves of the 20016 result 2 prompt.
            canvas.removeScene(this.choiceScreen, true);
            canvas.removeScene(this.noticeDialog, true);
        } else if (evt.getCode() == 110) {
            // Selection 0 opens downloadUrl, waits 500 ms and stops the program; selection 1 shows
            // the server list instead.
            if (this.choiceScreen.getSelected() == 0) {
                try {
                    canvas.getMidlet().platformRequest(this.downloadUrl);
                    Thread.sleep(500);
                    this.getProgram().stop();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (this.choiceScreen.getSelected() == 1) {
                canvas.requestScene(new ItemChoiceDialog(this.serverList, this.serverTitle, true));
            }
        } else if (evt.getCode() == 200) {
            // Code 200 comes from the result 1 notice, which offers no choice, so closing it
            // always opens the URL and stops the program.
            try {
                canvas.getMidlet().platformRequest(this.downloadUrl);
                Thread.sleep(500);
                this.getProgram().stop();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the profile fields of a login reply into the model by numeric key, then builds item
     * frames from parallel arrays that share index k. Each frame is stored at slot types[k] - 1,
     * so type 1 fills slot 0.
     */
    public void applyProfile(Packet pkt) {
        this.getModel().title = pkt.getString(222);
        this.getModel().description = pkt.getString(223);
        this.getModel().id = pkt.getInt(221);
        this.getModel().price = pkt.getInt(225);
        this.getModel().attack = pkt.getInt(226);
        this.getModel().gold = pkt.getInt(227);
        this.getModel().speed = pkt.getInt(228);
        this.getModel().magic = pkt.getInt(229);
        this.getModel().level = pkt.getInt(246);
        this.getModel().note = pkt.getString(245);
        this.getModel().skillIds = pkt.getIntArray(251);
        this.getModel().equippedIds = pkt.getIntArray(252);
        this.getModel().exp = pkt.getInt(244);
        this.getModel().wins = pkt.getInt(234);
        this.getModel().losses = pkt.getInt(235);
        String[] frameNames = pkt.getStringArray(192);
        byte[][] frameImages = pkt.getByteArrays(207);
        int[] xOffsets = pkt.getIntArray(208);
        int[] yOffsets = pkt.getIntArray(209);
        int[] types = pkt.getIntArray(211);
        int[] hpBonuses = pkt.getIntArray(193);
        int[] mpBonuses = pkt.getIntArray(194);
        int[] attackBonuses = pkt.getIntArray(195);
        int[] defenseBonuses = pkt.getIntArray(196);
        int[] speedBonuses = pkt.getIntArray(197);
        int[] suitIds = pkt.getIntArray(401);
        // Any nonzero value in field 1045 counts as true.
        GameConfig.ready = pkt.getInt(1045) != 0;
        GameConfig.idleSeconds = pkt.getInt(149);
        GameConfig.pendingAction = pkt.getInt(260);
        
        for (int k = 0; frameNames != null && k < frameNames.length; ++k) {
        }
        
        if (frameNames != null) {
            for (int k = 0; k < frameNames.length; ++k) {
                // Non-empty bytes are decoded into the frame's image; empty bytes give a frame
                // that has only its name.
                if (frameImages[k].length != 0) {
                    this.getModel().items[types[k] - 1] = new SpriteFrame(frameNames[k], Image.createImage(frameImages[k], 0, frameImages[k].length), xOffsets[k], yOffsets[k]);
                } else {
                    this.getModel().items[types[k] - 1] = new SpriteFrame(frameNames[k]);
                }
                this.getModel().items[types[k] - 1].hpBonus = hpBonuses[k];
                this.getModel().items[types[k] - 1].mpBonus = mpBonuses[k];
                this.getModel().items[types[k] - 1].attackBonus = attackBonuses[k];
                this.getModel().items[types[k] - 1].defenseBonus = defenseBonuses[k];
                this.getModel().items[types[k] - 1].speedBonus = speedBonuses[k];
                this.getModel().items[types[k] - 1].suitId = suitIds[k];
            }
        }
    }

    /**
     * Dispatches server replies by packet type. Most reply branches store results, open a message
     * dialog and remove the loading screen.
     */
    public void handlePacket(Packet pkt) {
        switch (pkt.getType()) {
            // Chooses the first request after connecting. With no stored UUId it logs in with the
            // typed number in manual mode and otherwise sends a heartbeat. With a UUId it sends a
            // name request if ROLE_DONE is "Done", a register request if an account exists, and a
            // name request otherwise.
            case 6: {
                GameConfig.suffix = this.recordStore.getString("UUId");
                if (GameConfig.suffix == null || GameConfig.suffix.trim().length() <= 0) {
                    if (GameConfig.pauseRequested) {
                        // The typed number becomes the account as a decimal string, so 13800000000
                        // gives "13800000000".
                        GameConfig.account = this.accountNumber + "";
                        GameConfig.password = "PASSWORD_PLACEHOLDER";
                        this.getSocket().send(PacketFactory.encodeLogin(GameConfig.account, GameConfig.password, GameConfig.deviceModel, this.getProcessor().getDataVersion(), (int)(Runtime.getRuntime().totalMemory() / 1024)));
                    } else {
                        this.getSocket().send(PacketFactory.encodeHeartbeat());
                    }
                } else if (this.recordStore.getString("ROLE_DONE") != null && this.recordStore.getString("ROLE_DONE").trim().equals("Done")) {
                    this.getSocket().send(PacketFactory.encodeNameRequest(GameConfig.suffix));
                } else if (GameConfig.account.trim().length() > 0) {
                    this.getSocket().send(PacketFactory.encodeRegister(GameConfig.account, GameConfig.password, GameConfig.nickname, this.selectedGender));
                } else {
                    this.getSocket().send(PacketFactory.encodeNameRequest(GameConfig.suffix));
                }
                break;
            }
            // Marks ROLE_DONE when the cached flag is empty, persists the typed credentials in
            // manual mode, applies the profile and then builds the server list.
            case 20002: {
                if (GameConfig.roleDone == null || GameConfig.roleDone.equals("")) {
                    this.recordStore.putString("ROLE_DONE", "Done");
                }
                if (GameConfig.pauseRequested) {
                    GameConfig.account = this.accountNumber + "";
                    GameConfig.password = "PASSWORD_PLACEHOLDER";
                    this.recordStore.putString("PhoneNumber", GameConfig.account);
                    this.recordStore.putString("PassWord", GameConfig.password);
                }
                this.applyProfile(pkt);
                int[] mapIds = pkt.getIntArray(119);
                String[] countryNames = pkt.getStringArray(102);
                int[] totalMaps = pkt.getIntArray(115);
                String[] playerCounts = pkt.getStringArray(116);
                int[] onlinePlayers = pkt.getIntArray(117);
                String[] levelRanges = pkt.getStringArray(113);
                int[] requiredLevels = pkt.getIntArray(103);
                this.serverTitle = pkt.getString(118);
                int[] coordinatesX = pkt.getIntArray(105);
                int[] coordinatesY = pkt.getIntArray(106);
                int[] extraValues = pkt.getIntArray(703);
                // Column order per row: name, level range, map id, total, player count, online,
                // required level, x, y and the field 703 value; all the source arrays must be at
                // least as long as mapIds.
                this.serverList = new String[mapIds.length][10];
                for (int i = 0; i < mapIds.length; ++i) {
                    this.serverList[i][0] = countryNames[i];
                    this.serverList[i][1] = levelRanges[i];
                    this.serverList[i][2] = mapIds[i] + "";
                    this.serverList[i][3] = totalMaps[i] + "";
                    this.serverList[i][4] = playerCounts[i];
                    this.serverList[i][5] = onlinePlayers[i] + "";
                    this.serverList[i][6] = requiredLevels[i] + "";
                    this.serverList[i][7] = coordinatesX[i] + "";
                    this.serverList[i][8] = coordinatesY[i] + "";
                    this.serverList[i][9] = extraValues[i] + "";
                }
                // 30 is passed as the fallback value for field 298.
                GameConfig.turnSeconds = pkt.getInt(298, 30);
                // When the server's table version is newer, its tables are applied and saved under
                // that version (local 3 and server 5 saves 5); otherwise the saved pack is read
                // and applied.
                int tableVersion = pkt.getInt(294);
                // Newer tables from the server replace the stored ones
                if (this.getProcessor().getDataVersion() < tableVersion) {
                    int[] trails = pkt.getIntArray(295);
                    int[] emojiPixels = pkt.getIntArray(296);
                    int[] emotions = pkt.getIntArray(297);
                    GraphicsUtil.applyTables(trails, emojiPixels, emotions);
                    this.getProcessor().saveDataPack(tableVersion, trails, emojiPixels, emotions);
                } else {
                    int[][] levelData = this.getProcessor().readDataPack();
                    GraphicsUtil.applyTables(levelData[0], levelData[1], levelData[2]);
                }
                // Opens the server list only when no 20016 notice flow is in charge.
                if (this.loginMode != 1 && this.loginMode != 2) {
                    canvas.requestScene(new ItemChoiceDialog(this.serverList, this.serverTitle, true));
                }
                break;
            }
            // Code -104 wipes the stored and cached credentials; the message is then shown, and
            // event 50 returns to the menu.
            case 20003: {
                if (pkt.getInt(1) == -104) {
                    this.recordStore.putString("PhoneNumber", "");
                    this.recordStore.putString("PassWord", "");
                    this.recordStore.putString("UUId", "");
                    GameConfig.account = "";
                    GameConfig.password = "";
                    GameConfig.suffix = "";
                }
                // layoutA + (-8) = 2 is the message field key.
                String message = pkt.getString(layoutA + (-8));
                this.messageDialog = new TextFieldScreen(this.dialogBounds, "\u63D0\u793A", message, 3);
                this.messageDialog.setListener(this);
                this.messageDialog.setEventCode(layoutE);
                canvas.changeScene(this.messageDialog);
                canvas.removeScene(this.loadingScreen, true);
                break;
            }
            // Code -102 wipes the credentials and leads to event 10 (heartbeat). Any other code
            // takes the nickname from field 223 and leads to event 30, which reopens the nickname
            // form.
            case 20009: {
                int msgCode = pkt.getInt(layoutA + (-9));
                String text = pkt.getString(layoutA + (-8));
                this.messageDialog = new TextFieldScreen(this.dialogBounds, "\u8B66\u544A", text, 2);
                this.messageDialog.setListener(this);
                if (msgCode == -102) {
                    this.recordStore.putString("PhoneNumber", "");
                    this.recordStore.putString("PassWord", "");
                    this.recordStore.putString("UUId", "");
                    GameConfig.account = "";
                    GameConfig.password = "";
                    GameConfig.suffix = "";
                    this.messageDialog.setEventCode(layoutA);
                } else {
                    GameConfig.nickname = pkt.getString(223);
                    this.messageDialog.setEventCode(layoutC);
                }
                canvas.removeScene(this.loadingScreen, true);
                canvas.changeScene(this.messageDialog);
                break;
            }
            // Codes 0 and -105 lead to event 20 (nickname form) and any other code to event 60
            // (login); the titles differ between code 0 and the rest.
            case 20010: {
                int msgCode = pkt.getInt(layoutA + (-9));
                if (msgCode == 0) {
                    this.messageDialog = new TextFieldScreen(this.dialogBounds, "\u6CE8\u518C\u6210\u529F", pkt.getString(layoutA + (-8)), 2);
                    this.messageDialog.setListener(this);
                    this.messageDialog.setEventCode(layoutB);
                } else if (msgCode == -105) {
                    this.messageDialog = new TextFieldScreen(this.dialogBounds, "\u8D26\u53F7\u627E\u56DE", pkt.getString(layoutA + (-8)), 2);
                    this.messageDialog.setListener(this);
                    this.messageDialog.setEventCode(layoutB);
                } else {
                    this.messageDialog = new TextFieldScreen(this.dialogBounds, "\u8D26\u53F7\u627E\u56DE", pkt.getString(layoutA + (-8)), 2);
                    this.messageDialog.setListener(this);
                    this.messageDialog.setEventCode(layoutF);
                }
                // Every result stores the password from field 224 and saves it with the current
                // account.
                GameConfig.password = pkt.getString(224);
                this.recordStore.putString("PhoneNumber", GameConfig.account);
                this.recordStore.putString("PassWord", GameConfig.password);
                canvas.removeScene(this.loadingScreen, true);
                canvas.changeScene(this.messageDialog);
                break;
            }
            // Shows the warning and leads to event 10, which sends a heartbeat.
            case 20011: {
                this.messageDialog = new TextFieldScreen(this.dialogBounds, "\u8B66\u544A", pkt.getString(layoutA + (-8)), 2);
                this.messageDialog.setListener(this);
                this.messageDialog.setEventCode(layoutA);
                canvas.removeScene(this.loadingScreen, true);
                canvas.changeScene(this.messageDialog);
                break;
            }
            // Follows registration: registerMode copies the nickname and gender into the model,
            // ROLE_DONE is marked if it was unset, and the dialog leads to event 40.
            case 20012: {
                // Read before the write below, so the check sees the value stored before this
                // reply.
                GameConfig.roleDone = this.recordStore.getString("ROLE_DONE");
                if (this.registerMode) {
                    this.getModel().description = GameConfig.nickname;
                    this.getModel().price = this.selectedGender;
                }
                if (GameConfig.roleDone == null || GameConfig.roleDone.equals("")) {
                    this.recordStore.putString("ROLE_DONE", "Done");
                }
                if (this.registerMode) {
                    this.messageDialog = new TextFieldScreen(this.dialogBounds, "\u63D0\u793A", pkt.getString(layoutA + (-8)), 2);
                } else {
                    this.messageDialog = new TextFieldScreen(this.dialogBounds, "\u63D0\u793A", "\u60A8\u5DF2\u7ECF\u6210\u529F\u6CE8\u518C\uFF0C\u516C\u6D4B\u671F\u95F4\u514D\u8D39\u6E38\u620F\u3002\u60A8\u53EF\u4EE5\u901A\u8FC7\u5F00\u59CB\u754C\u9762\u7684\u5B98\u65B9\u7F51\u7AD9\u4E86\u89E3\u66F4\u591A\u7684\u6E38\u620F\u8BE6\u60C5", 2);
                }
                this.messageDialog.setListener(this);
                this.messageDialog.setEventCode(layoutD);
                canvas.removeScene(this.loadingScreen, true);
                canvas.changeScene(this.messageDialog);
                break;
            }
            // Stores the user name from field 702. On code 0 it saves the UUId from field 5 and
            // sends it as UTF-8 bytes through SmsSender to the user name on the port from field
            // 704; a bad port number or encoding error skips the send silently.
            case 20013: {
                int code = pkt.getInt(layoutA + (-9));
                GameConfig.userName = pkt.getString(702);
                if (code == 0) {
                    GameConfig.suffix = pkt.getString(5);
                    this.recordStore.putString("UUId", GameConfig.suffix);
                    String port = pkt.getString(704);
                    try {
                        SmsSender.send(GameConfig.suffix.getBytes("UTF-8"), GameConfig.userName.trim(), Integer.parseInt(port.trim()));
                    }
                    catch (NumberFormatException e) {
                    }
                    catch (UnsupportedEncodingException e2) {
                    }
                }
                break;
            }
            // On code 0 the account comes from field 222 and a character login follows; any other
            // code sends a heartbeat instead.
            case 20014: 
            case 20015: {
                if (pkt.getInt(layoutA + (-9)) == 0) {
                    GameConfig.account = pkt.getString(222);
                    this.getSocket().send(PacketFactory.encodeCharacterLogin(GameConfig.account, GameConfig.deviceModel, (int)(Runtime.getRuntime().totalMemory() / 1024)));
                    break;
                }
                this.getSocket().send(PacketFactory.encodeHeartbeat());
                break;
            }
            // Records the result and URL. Result 1 shows a single notice leading to event 200,
            // result 2 shows a notice with a yes/no menu, and other results only update loginMode.
            case 20016: {
                int result = pkt.getInt(layoutA + (-9));
                String message = pkt.getString(layoutA + (-8));
                this.downloadUrl = pkt.getString(layoutA - 4);
                this.loginMode = result;
                if (result == 1) {
                    this.noticeDialog = new TextFieldScreen(this.rectFromArray(this.loadIntArray(18)), "\u63D0\u793A", message, 2);
                    this.noticeDialog.setEventCode(200);
                    this.noticeDialog.setListener(this);
                    canvas.changeScene(this.noticeDialog);
                    canvas.removeScene(this.loadingScreen, true);
                    break;
                }
                if (result == 2) {
                    // The binding index is switched to 10 to read rectangles 4 and 5, then set to
                    // 40 before the dialogs are built.
                    ConfigManager.getInstance().setBindIndex(layoutA);
                    Rect noticeRect = new Rect(this.rectFromArray(this.adapter.getBindIntArray(4, layoutA)));
                    Rect choiceRect = new Rect(this.rectFromArray(this.adapter.getBindIntArray(5, layoutA)));
                    ConfigManager.getInstance().setBindIndex(40);
                    this.noticeDialog = new TextFieldScreen(noticeRect, "\u63D0\u793A", message, 1);
                    // The notice is added under the choice menu, which becomes the active scene.
                    canvas.addScene(this.noticeDialog);
                    this.choiceScreen = new game.program.screen.MenuScreen(choiceRect, this.choiceLabels, this);
                    canvas.changeScene(this.choiceScreen);
                    canvas.removeScene(this.loadingScreen, true);
                }
            }
        }
    }

    /**
     * Selects whichever gender box is under the press, moving the cursor with the same 1 px offset
     * as the key path; the pointer is cleared on every call.
     */
    public void onPointerPress(int x, int y) {
        if (this.state == 4) {
            if (this.hitTest(this.boxX, this.genderY + this.genderGap + this.boxGap, this.boxSize[0], this.boxSize[1], x, y)) {
                this.selectedGender = 0;
                this.cursor.x = this.boxX - 1;
            }
            if (this.hitTest(GameConfig.screenWidth - this.boxX - this.boxSize[0], this.genderY + this.genderGap + this.boxGap, this.boxSize[0], this.boxSize[1], x, y)) {
                this.selectedGender = 1;
                this.cursor.x = GameConfig.screenWidth - this.boxX - this.boxSize[0] - 1;
            }
        }
        canvas.clearPointer();
    }

    /**
     * Soft-key regions match the rectangles postRender draws. In state 1 the confirm region
     * connects only when the number exceeds 10000000 (at least 8 digits), and the back region sets
     * keys[6] so process handles it on the next frame.
     */
    public void onPointerRelease(int x, int y) {
        if (this.state == 1) {
            if (GameConfig.pauseRequested) {
                if (GameConfig.softKeySwap == 1) {
                    if (this.hitTest(this.leftX, GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), this.widths[0], this.handleImage.getHeight(), x, y) && this.accountNumber > 10000000L) {
                        this.getSocket().connect();
                        canvas.changeScene(this.loadingScreen);
                    }
                    if (this.hitTest(GameConfig.screenWidth - this.leftX - this.widths[1], GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), this.widths[1], this.handleImage.getHeight(), x, y)) {
                        canvas.keys[6] = true;
                    }
                } else {
                    if (this.hitTest(this.leftX, GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), this.widths[1], this.handleImage.getHeight(), x, y)) {
                        canvas.keys[6] = true;
                    }
                    if (this.hitTest(GameConfig.screenWidth - this.leftX - this.widths[0], GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), this.widths[0], this.handleImage.getHeight(), x, y) && this.accountNumber > 10000000L) {
                        this.getSocket().connect();
                        canvas.changeScene(this.loadingScreen);
                    }
                }
            }
        } else if (this.state == 4) {
            // In state 4 the regions map to keys[4] (confirm) and keys[6] (back), which process
            // acts on during its next call.
            if (GameConfig.softKeySwap == 1) {
                if (this.hitTest(this.leftX, GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), this.widths[0], this.handleImage.getHeight(), x, y)) {
                    canvas.keys[4] = true;
                }
                if (this.hitTest(GameConfig.screenWidth - this.leftX - this.widths[1], GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), this.widths[1], this.handleImage.getHeight(), x, y)) {
                    canvas.keys[6] = true;
                }
            } else {
                if (this.hitTest(this.leftX, GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), this.widths[1], this.handleImage.getHeight(), x, y)) {
                    canvas.keys[6] = true;
                }
                if (this.hitTest(GameConfig.screenWidth - this.leftX - this.widths[0], GameConfig.screenHeight - this.bottomMargin - this.handleImage.getHeight(), this.widths[0], this.handleImage.getHeight(), x, y)) {
                    canvas.keys[4] = true;
                }
            }
            // Releasing over a box both selects it and sets the confirm flag, so one tap picks a
            // gender and sends the register request.
            if (this.hitTest(this.boxX, this.genderY + this.genderGap + this.boxGap, this.boxSize[0], this.boxSize[1], x, y)) {
                this.selectedGender = 0;
                this.cursor.x = this.boxX - 1;
                canvas.keys[4] = true;
            }
            if (this.hitTest(GameConfig.screenWidth - this.boxX - this.boxSize[0], this.genderY + this.genderGap + this.boxGap, this.boxSize[0], this.boxSize[1], x, y)) {
                this.selectedGender = 1;
                this.cursor.x = GameConfig.screenWidth - this.boxX - this.boxSize[0] - 1;
                canvas.keys[4] = true;
            }
        }
        canvas.clearPointer();
    }

    /**
     * While dragging, the selection follows the finger across both boxes without confirming.
     */
    public void onPointerDrag(int x, int y) {
        if (this.state == 4) {
            if (this.hitTest(this.boxX, this.genderY + this.genderGap + this.boxGap, this.boxSize[0], this.boxSize[1], x, y)) {
                this.selectedGender = 0;
                this.cursor.x = this.boxX - 1;
            }
            if (this.hitTest(GameConfig.screenWidth - this.boxX - this.boxSize[0], this.genderY + this.genderGap + this.boxGap, this.boxSize[0], this.boxSize[1], x, y)) {
                this.selectedGender = 1;
                this.cursor.x = GameConfig.screenWidth - this.boxX - this.boxSize[0] - 1;
            }
        }
        canvas.clearPointer();
    }
}
