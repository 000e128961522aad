/*
 * Runs a MIDP game canvas on its own thread. Each frame repaints: every visible and active scene
 * in the list is drawn bottom to top, and the current scene processes input. The frame then runs
 * the subclass update hook, applies deferred scene removals and a pending full scene switch, and
 * sleeps out the rest of the frame time. Scene changes requested by game code are queued in
 * pendingSwitch/nextScene and pendingRemovals. They are applied only between frames, under the
 * scenes lock that paint also holds. Key and pointer callbacks fill the keys array and pointer
 * that scenes read during process, and subclasses supply resources, the first scene, per-frame
 * logic and release.
 */
package game.engine;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import game.engine.common.Point;
import game.program.GameConfig;
import game.program.adapter.ConfigManager;

public abstract class GameView extends GameCanvas implements Runnable {
    private MIDlet midlet;
    /**
     * Set true by run() only after initialize(). paint draws nothing while it is false, and stop()
     * clears it to end the loop.
     */
    private boolean running = false;
    /**
     * 所有的场景对象
     */
    protected Vector scenes = new Vector();
    /**
     * 当前场景对象引用
     */
    protected Scene currentScene = null;

    /**
     * 正在绘制的场景对象引用
     */
    protected Scene paintingScene = null;
    /**
     * Raised together with nextScene by requestScene and cleared by applyPendingScene at the end
     * of a frame; a second request made before then replaces nextScene.
     */
    private boolean pendingSwitch = false;
    /**
     * 下一个场景
     */
    private Scene nextScene = null;
    /**
     * 数组的键范围为码到上层游戏定义的值
     */
    public boolean keys[] = null;
    /**
     * 缓冲到新的一帧按键状态
     */
    private int lastKeyStates;
    private int gameAction;
    private Point pointer;
    private int keyCode;

    /**
     * Target length of one frame in milliseconds; setFps overwrites it with 1000 divided by the
     * frame rate.
     */
    private long frameDelay = 30;// 帧间隔(毫秒)
    /**
     * 更新帧数
     */
    private int fps = 10;

    private boolean loaded = true;
    /**
     * Set whenever the scene list shrinks, so that processRemovals reindexes and collects garbage
     * once on the next update.
     */
    private boolean listChanged = false;
    /**
     * Scenes queued by scheduleRemoval; drained in processRemovals on the next update, after
     * onUpdate has run.
     */
    private Vector pendingRemovals = new Vector();
    /**
     * When set, the next keyPressed is dropped and the flag is cleared; only setIgnoreKey sets it,
     * and only while networking is enabled.
     */
    private boolean ignoreKey = false;
    /**
     * When false, number keys 1 to 9 are reported through their own entries 11 to 19 in keys
     * instead of being turned into game actions.
     */
    protected boolean useGameActions = true;
    private boolean paused = false;

    private final byte stateOne;
    private final byte stateTwo;
    private final byte stateThree;
    private int paintIndex;

    private String title = "";

    private String name = null;

    /**
     * The game thread starts here, so initialize() and the abstract loadResources and
     * createFirstScene hooks run on that thread, not on the caller's.
     */
    public GameView(final boolean fullScreen, final boolean suppressKeys, final MIDlet midlet) {
        super(suppressKeys);
        stateOne = 1;
        stateTwo = 2;
        stateThree = 2;
        this.midlet = midlet;
        setFullScreenMode(fullScreen);
        new Thread(this).start();
    }

    public MIDlet getMidlet() {
        return this.midlet;
    }

    /**
     * The keys array is created before the first scene exists, and the first scene is installed at
     * once rather than on the first update. If createFirstScene returns null, requestScene ignores
     * it and no scene is installed.
     */
    public void initialize() {
        this.keys = new boolean[20];
        loadResources();
        requestScene(createFirstScene());// 申请切换场景
        applyPendingScene();
    }

    /**
     * Defers a full switch: at the end of the current frame, applyPendingScene resets and drops
     * every listed scene and leaves the requested one as the only scene. Null requests are
     * ignored.
     */
    public void requestScene(Scene scene) {
        if (scene == null)
            return;

        this.pendingSwitch = true;
        this.nextScene = scene;
    }

    /**
     * Only a scene already in the list becomes current. The result is its position, or -1 when it
     * is null or absent; an absent scene leaves the current scene unchanged.
     */
    public int selectScene(Scene scene) {
        if (null == scene) {
            this.currentScene = null;
            return -1;
        } else {
            int index = scenes.indexOf(scene);
            if (-1 != index) {
                this.currentScene = scene;
                ConfigManager.getInstance().setBindIndex(
                        currentScene.id);
            }
            return index;
        }
    }

    /***
     * 获取当前对象
     *
     * @return 当前对象
     */
    public Scene getCurrentScene() {
        return this.currentScene;
    }

    /**
     * 场景数目
     */
    public int getSceneCount() {
        return scenes.size();
    }

    /**
     * A copy of the scene list, bottom first
     */
    public Scene[] getScenes() {
        // Copied under the lock so the array matches what paint and the switch logic see, since
        // they use the same monitor.
        synchronized (scenes) {
            Scene[] list = new Scene[scenes.size()];
            scenes.copyInto(list);
            return list;
        }
    }

    /**
     * 添加场景
     *
     * @param scene 新的或已存场景
     */
    public void addScene(Scene scene) {
        try {
            if (scene == null)
                return;

            // The index is the list size before appending, so it equals the scene's position.
            // init() runs while the list is locked, so painting waits for it.
            synchronized (scenes) {
                int index = scenes.size();
                scenes.addElement(scene);
                scene.setIndex(index);
                scene.setCanvas(this);
                scene.init();
            }
        } catch (Exception e) {
            // If init() throws, the scene has already been appended and stays in the list.
            e.printStackTrace();
        }
    }

    /**
     * 切换当前场景
     */
    public void changeScene(Scene scene) {
        if (scene == null)
            return;
        // Input state is cleared first so that keys held for the old scene do not reach the new
        // one.
        beginFrame();
        synchronized (scenes) {
            this.currentScene = scene;
            ConfigManager.getInstance().setBindIndex(
                    currentScene.id);
            // addScene appends without checking membership, so passing a scene that is already
            // listed adds a second entry on top.
            addScene(scene);
        }

    }

    /**
     * Unlike removeScene, a queued scene is taken out of the list later, and clearClip and reset
     * are not called on it.
     */
    public void scheduleRemoval(Scene scene) {
        if (scene == null) {
            return;
        }
        pendingRemovals.addElement(scene);
    }

    /**
     * Rewrites each scene's index to its position, so indices stay 0 to size-1 after removals.
     */
    private void reindexScenes() {
        for (int i = 0; i < scenes.size(); i++) {
            ((Scene) scenes.elementAt(i)).setIndex(i);
        }
    }

    /**
     * remove the scene
     *
     * @param scene   Scene
     * @param activate whether the top remaining scene then becomes the current one
     */
    public void removeScene(Scene scene, boolean activate) {
        if (scene == null) {
            return;
        }
        try {
            synchronized (scenes) {
                // byPass records that the current scene is going away, so a replacement has to be
                // chosen after removal.
                boolean byPass = false;
                if (currentScene == null || scene == currentScene) {// remove current
                    // scene
                    byPass = true;
                }
                try {
                    // The scene is cleared and reset even if it is not in the list. Exceptions
                    // from its own cleanup are ignored so that removal still goes ahead.
                    scene.clearClip();
                    scene.reset();
                } catch (Exception e) {
                }
                int index = scenes.indexOf(scene);
                scenes.removeElement(scene);
                listChanged = true;
                // Example: with [A, B, C] and C current, removeScene(C, true) leaves [A, B] with B
                // current; with activate false, nothing is current.
                if (index >= 0) {// only if scene was found
                    if (byPass) {
                        // The last remaining scene becomes current only when activate is true;
                        // otherwise nothing is current.
                        if (getSceneCount() > 0 && activate) {
                            this.selectScene(((Scene) scenes.elementAt(getSceneCount() - 1)));
                        } else {
                            currentScene = null;
                        }
                    }
                }
                scene = null;
            }
        } catch (Exception e) {
        } finally {
            // Indices are rewritten even when removal fails. listChanged also makes the next
            // update reindex and collect again.
            reindexScenes();
        }
    }

    /**
     * 通过Id获取场景对象
     *
     * @param id 场景Id
     * @return 返回场景对象
     */
    public Scene getSceneById(int id) {
        // Linear scan from the bottom: the first scene with a matching id wins, and null means no
        // scene matched.
        Scene scene = null;
        for (int i = 0; i < scenes.size(); i++) {
            scene = (Scene) scenes.elementAt(i);
            if (scene.getId() == id) {
                return scene;
            }
        }
        return null;
    }

    /**
     * 更新新的场景对象到当前
     *
     * @return boolean true success false failure
     */
    protected boolean applyPendingScene() {
        boolean applied = false;
        if (pendingSwitch) {
            if (nextScene == null)
                return applied;// avoid somehow reentry
            synchronized (scenes) {
                // Every listed scene, not just the current one, is cleared and reset before the
                // list is emptied, so a switch also drops any overlay scenes.
                if (scenes.size() > 0) {
                    currentScene = null;
                    Scene scene = null;
                    for (int i = 0; i < scenes.size(); i++) {
                        try {
                            scene = (Scene) scenes.elementAt(i);
                            scene.clearClip();
                            scene.reset();
                            scene = null;
                        } catch (Exception e) {
                        }
                    }
                    scenes.removeAllElements();
                    // assist gc
                    System.gc();
                    Thread.yield();
                }
            }
            // The new scene becomes the only entry, at index 0. The method reports true even if
            // init() throws; the scene then stays listed and current.
            try {
                nextScene.setCanvas(this);
                nextScene.setIndex(0);
                currentScene = nextScene;
                // cleared before init(), so a switch requested while it runs is kept
                nextScene = null;
                pendingSwitch = false;
                scenes.addElement(currentScene);
                currentScene.init();
            } catch (Exception e) {
                e.printStackTrace();
            }
            applied = true;
        }
        return applied;
    }

    /**
     * 处理删除场景队列
     */
    private void processRemovals() {
        // Each queued scene is removed wherever it sits, and queued scenes that are not in the
        // list are skipped by removeElement.
        if (pendingRemovals.size() > 0) {
            try {
                synchronized (scenes) {
                    listChanged = true;
                    Scene scene = null;
                    for (int i = 0; i < pendingRemovals.size(); i++) {
                        scene = (Scene) pendingRemovals.elementAt(i);
                        scenes.removeElement(scene);
                    }
                    scene = null;
                    // The top remaining scene becomes current, whatever was current before. For
                    // example, with [A, B, C], B current and A queued, the result is [B, C] with C
                    // current.
                    if (scenes.size() > 0) {
                        currentScene = (Scene) scenes.elementAt(scenes.size() - 1);
                    } else {
                        currentScene = null;
                    }
                }
            } catch (Exception e) {
            } finally {
                // The queue is emptied even if removal failed, so a bad entry is not retried.
                pendingRemovals.removeAllElements();
            }
        }
        // Also consumes the flag set by removeScene, so either kind of removal leads to one
        // reindex per update.
        if (listChanged) {
            listChanged = false;
            reindexScenes();
            System.gc();// assist gc
            Thread.yield();
        }
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    /**
     * 主体方法
     */
    public void run() {
        // initialize() runs before running is set, so any paint during it is skipped by the
        // running check in paint.
        initialize();
        this.running = true;
        while (this.running == true) {
            try {
                if (paused) {
                    // A paused canvas skips the frame: no painting, input or update until resume().
                    Thread.sleep(frameDelay);
                    continue;
                }
                long start = System.currentTimeMillis();
                // 重绘
                repaint();
                // serviceRepaints makes paint, and with it the current scene's process call,
                // finish before update() applies queued scene changes.
                serviceRepaints();
                update();
                // 延时最终帧
                long end = System.currentTimeMillis() - start;
                if (end < frameDelay) {
                    try {
                        // 延时
                        Thread.sleep(frameDelay - end);
                    } catch (Exception f) {
                    }
                }
            } catch (Exception e) {
                // Exceptions and errors are only printed, so one bad frame does not end the loop.
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
        // Reached only after stop(): scenes and resources are released before the MIDlet is
        // destroyed.
        cleanup();
        exit();
    }

    /**
     * Order matters here. Game logic runs first and may queue removals or a switch; removals are
     * applied next, and a pending switch then replaces the whole list before the next paint.
     */
    private void update() {
        onUpdate();
        processRemovals();
        applyPendingScene();
    }

    /**
     * Only clears the flag. The loop ends after the current frame, and cleanup and exit then run
     * on the game thread.
     */
    public void stop() {
        stopLoop();
    }

    private void cleanup() {
        try {
            // Scenes are reset before the subclass's releaseResources hook runs.
            releaseScenes();
            releaseResources();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void exit() {
        try {
            // The display is cleared before notifyDestroyed ends the MIDlet.
            Display.getDisplay(midlet).setCurrent(null);
            midlet.notifyDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置帧数
     */
    public void setFps(int ms) {
        // Converts frames per second into a frame delay: 25 gives 40 ms and 30 gives 33 ms. The
        // argument must be positive, since zero throws ArithmeticException in this division.
        this.frameDelay = (1000 / ms);
    }

    public void paint(Graphics g) {

        // Nothing is drawn before the first scene is installed.
        if (scenes.size() == 0) {
            return;
        }
        try {
            synchronized (scenes) {
                paintIndex = 0;
                // Scenes are drawn bottom first, so later entries cover earlier ones.
                while (paintIndex < scenes.size()) {
                    // A stop() during painting abandons the rest of the pass.
                    if (!running) {
                        return;
                    }
                    // if we paint content more than 1 scene accessible from list scenes
                    paintingScene = (Scene) scenes.elementAt(paintIndex);
                    if (paintingScene != null) {
                        if (paintingScene.isVisible() && paintingScene.isActive()) {

                            // In buffered mode, drawing goes to the GameCanvas off-screen buffer,
                            // which super.paint copies to the screen after the pass.
                            if (GameConfig.bufferedPaint) {

                                paintingScene.render(getGraphics());
                                paintingScene.postRender(getGraphics());
                            } else {

                                paintingScene.render(g);
                                paintingScene.postRender(g);
                            }

                        }
                        // The current scene processes input right after its own drawing, even when
                        // it is hidden or inactive; scenes above it are drawn after its
                        // processing.
                        if ((currentScene != null) && (paintingScene == currentScene)) {

                            if (GameConfig.bufferedPaint) {

                                currentScene.process(keys, getGraphics());
                            } else {

                                currentScene.process(keys, g);
                            }
                        }
                        paintingScene = null;
                    }
                    paintIndex++;
                }
            }
            // While paused, the buffer is not copied to the screen.
            if (!paused && GameConfig.bufferedPaint) {
                super.paint(g);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Reset the input state for a new frame
     */
    public void beginFrame() {
        // Clears latched input for a fresh start and records the hardware key state, so
        // getKeyStates reports 0 until that state changes.
        gameAction = 0;
        keyCode = 0;
        if (this.keys != null)
            for (int i = 0; i < 20; i++) {
                this.keys[i] = false;
            }
        lastKeyStates = super.getKeyStates();
        clearPointer();
    }

    public boolean[] getKeys() {
        return this.keys;
    }

    public int getKeyStates() {
        // Returns 0 while the hardware state equals the recorded one, otherwise the live state.
        // Read once: each read clears the latched presses.
        int states = super.getKeyStates();
        return ((lastKeyStates == states) ? 0 : states);
    }

    /**
     * 设置谁要被忽略的按键状态
     *
     * @param is true 忽略下一次按键
     */
    public void setIgnoreKey(boolean is) {
        // Without networking, the flag keeps its value and the call has no effect.
        if (GameConfig.netEnabled)
            this.ignoreKey = is;
    }

    /**
     * 获取最近按下的键码
     */
    public int getKeyCode() {
        return keyCode;
    }

    public void setGameActionMode(boolean value) {
        this.useGameActions = value;
    }

    public int getGameAction(int keyCode) {
        if (GameConfig.softKeySwap == 1) {
            // These checks use absolute values so the sign of a soft-key code does not matter.
            // softKeySwap 1 swaps which soft key gives -1 and -2.
            if (Math.abs(keyCode) == Math.abs(GameConfig.softKeyRight))
                return -1;

            else if (Math.abs(keyCode) == Math.abs(GameConfig.softKeyLeft))
                return -2;
        } else {
            if (Math.abs(keyCode) == Math.abs(GameConfig.softKeyLeft))
                return -1;

            else if (Math.abs(keyCode) == Math.abs(GameConfig.softKeyRight))
                return -2;
        }
        // The soft-key checks come first, so a keyOk code equal to a soft key is reported as that
        // soft key.
        if (GameConfig.debugMode && (Math.abs(keyCode) == Math.abs(GameConfig.keyOk))) {
            return -3;
        }
        // Applies only when game actions are off: for example, KEY_NUM5 is 53, which gives -15,
        // and keyPressed stores it in keys[15].
        if ((!useGameActions) && (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9)) {
            return 38 - keyCode;// 数字键1~9 映射为 -11~-19
        }
        // These keys are mapped in either mode, before the platform game-action lookup.
        switch (keyCode) {
            case Canvas.KEY_POUND:
                return -6;
            case Canvas.KEY_STAR:
                return -5;
            case Canvas.KEY_NUM0:
                return -4;

        }

        return super.getGameAction(keyCode);// default;
    }

    protected void keyPressed(int keyCode) {
        // A dropped press does not update keyCode, gameAction or keys.
        if (this.ignoreKey) {
            this.ignoreKey = false;
            return;
        }
        super.keyPressed(keyCode);
        this.keyCode = keyCode;

        this.gameAction = getGameAction(keyCode);
        // Digit results -11 to -19 index keys 11 to 19 directly, within the 20 entries that
        // initialize() creates; initialize() must have run before this point.
        if ((!useGameActions) && (-this.gameAction >= 11)) {
            this.keys[-this.gameAction] = true;
            return;
        }
        // Layout of keys: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 and 6 the soft-key results -1
        // and -2, 7 the debug OK key, 8 key 0, 9 star, 10 pound.
        switch (gameAction) {
            case -6:
                this.keys[10] = true;
                break;
            case -5:
                this.keys[9] = true;
                break;
            case -4:
                this.keys[8] = true;
                break;
            case -3:
                this.keys[7] = true;
                break;
            case -2:
                this.keys[6] = true;
                break;
            case -1:
                this.keys[5] = true;
                break;
            case Canvas.UP:
                this.keys[0] = true;
                break;
            case Canvas.LEFT:
                this.keys[2] = true;
                break;
            case Canvas.RIGHT:
                this.keys[3] = true;
                break;
            case Canvas.DOWN:
                this.keys[1] = true;
                break;
            case Canvas.FIRE:
                this.keys[4] = true;
                break;
            default:
                break;
        }
    }

    protected void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        // A release is mapped the same way as a press, so it clears the same entry.
        this.gameAction = getGameAction(keyCode);
        if ((!useGameActions) && (-this.gameAction >= 11)) {
            this.keys[-this.gameAction] = false;
        } else {
            switch (gameAction) {
                case -6:
                    this.keys[10] = false;
                    break;
                case -5:
                    this.keys[9] = false;
                    break;
                case -4:
                    this.keys[8] = false;
                    break;
                case -3:
                    this.keys[7] = false;
                    break;
                case -2:
                    this.keys[6] = false;
                    break;
                case -1:
                    this.keys[5] = false;
                    break;
                case Canvas.UP:
                    this.keys[0] = false;
                    break;
                case Canvas.LEFT:
                    this.keys[2] = false;
                    break;
                case Canvas.RIGHT:
                    this.keys[3] = false;
                    break;
                case Canvas.DOWN:
                    this.keys[1] = false;
                    break;
                case Canvas.FIRE:
                    this.keys[4] = false;
                    break;
                default:
                    break;
            }
        }
        // All per-press state is reset. With lastKeyStates at 0, getKeyStates again reports any
        // nonzero hardware state.
        this.gameAction = 0;
        this.keyCode = 0;
        this.lastKeyStates = 0;
    }

    protected void pointerPressed(int x, int y) {
        // Press and drag reuse one Point object. getPointer returns null when there is no contact,
        // and also after beginFrame.
        if (pointer == null) {
            pointer = new Point(x, y);
        } else {
            pointer.set(x, y);
        }
    }

    protected void pointerReleased(int x, int y) {
        pointer = null;
    }

    protected void pointerDragged(int x, int y) {
        if (pointer == null) {
            pointer = new Point(x, y);
        } else {
            pointer.set(x, y);
        }
    }

    public Point getPointer() {
        return pointer;
    }

    public void clearPointer() {
        pointer = null;
    }

    /**
     * 停止线程
     */
    private void stopLoop() {
        this.running = false;
    }

    /**
     * 释放所有场景中的资源
     */
    private void releaseScenes() {
        // Scenes are reset top first. An exception from any reset ends the pass and is ignored, so
        // the scenes below it are not reset.
        try {
            Scene scene = null;
            if (scenes.size() > 0) {
                int count = scenes.size();
                while (--count >= 0) {
                    scene = (Scene) scenes.elementAt(count);
                    scene.reset();
                    scene = null;
                }
            }
            System.gc();// assist gc
            Thread.yield();
        } catch (Exception e) {

        }
    }

    /**
     * 端口要处理场景变化等
     */
    public abstract void onUpdate();

    /***
     * 加载资源
     */
    public abstract void loadResources();

    /***
     * 创建第一个场景
     */
    public abstract Scene createFirstScene();

    /***
     * 释放资源的端口
     */
    public abstract void releaseResources();
}
