/*
 * Prepares a battle behind a loading screen and hands the finished BattleScreen to the canvas. One
 * constructor takes roster data for a networked battle, and the other sets up training with a
 * player and six targets. After init, process counts down a few frames and then either reads the
 * bundled training map or runs checkCachedMap, which uses the cached map or waits for packet 21020
 * to deliver one. A background thread parses the map with MapLoader, builds one BattleRole per
 * participant and advances the static progress value that postRender shows. Failure is reported
 * through status, which process polls to leave the screen.
 */
package game.program.screen.dialog;

import game.engine.ImageCache;
import game.program.data.Packet;
import game.program.data.PacketFactory;
import game.program.model.SpriteFrame;
import game.program.processor.MapLoader;
import game.program.screen.ErrorScreen;
import game.program.screen.ShotScreen;
import game.program.sprite.BattleRole;
import game.program.sprite.PlayerSprite;

import javax.microedition.lcdui.Graphics;

public class BattleLoadDialog extends ShotScreen {
    /**
     * Load states held in status: NONE until a load thread is created, MODE_STARTED while it runs,
     * then MODE_LOADED or MODE_FAILED. MODE_DONE marks a networked failure that process has
     * already handled.
     */
    private final int NONE = -1;
    private final int MODE_STARTED = 0;
    private final int MODE_LOADED = 1;
    private final int MODE_FAILED = 2;
    private final int MODE_DONE = 3;
    private MapLoader processor = null;
    private int status = NONE;
    private int groupIndex;
    private int level;
    private int stage;
    private int[] slots;
    private int[] order;
    private String[] names;
    private int[] posX;
    private int[] posY;
    private int[] lefts;
    private int[] tops;
    private int[] flags;
    private int[] counts;
    private int[] ids;
    private int[] types;
    private int[] anims;
    private int[] frames;
    private SpriteFrame[][] models;
    /**
     * Percentage shown in the hint. Being static, it carries over between instances. The socket
     * download maps to 0–40, parsing sets 40, and then 93, 96 and 100 follow as the battle is
     * assembled.
     */
    public static int progress;
    /**
     * Set once loadBattle runs; from then on postRender stops deriving progress from the socket,
     * so the thread's own values are shown.
     */
    private boolean loading = false;
    public byte speed = 100;
    private boolean isTrain = false;
    private boolean autoBattle = false;
    private boolean mapRequested = false;
    /**
     * Frames left before the load starts. init sets it to delay, so the fifth process call after
     * init triggers loading.
     */
    private byte countdown = 0;
    private final byte delay = 5;

    /**
     * Arrays indexed by i (slots, order, names, posX, posY, lefts, tops, flags, counts) describe
     * each participant. ids, types, anims, frames and models are looked up through
     * indexOfId(order[i]), so every order[i] must occur in monsterIds. A missing id yields -1, the
     * lookup throws, and loading ends in MODE_FAILED.
     */
    public BattleLoadDialog(int[] monsterIds, int[] monsterTypes, int[] monsterAnims, int[] actionSigns, SpriteFrame[][] models, 
            int group, int level, int stage, int[] slots, int[] order, String[] names, int[] posX, int[] posY, int[] lefts, 
            int[] tops, int[] flags, int[] counts) {
        id = 30;
        ids = monsterIds;
        types = monsterTypes;
        anims = monsterAnims;
        frames = actionSigns;
        this.models = models;
        groupIndex = group;
        this.level = level;
        this.stage = stage;
        this.slots = slots;
        this.order = order;
        this.names = names;
        this.posX = posX;
        this.posY = posY;
        this.lefts = lefts;
        this.tops = tops;
        this.flags = flags;
        this.counts = counts;
        state = 3;
    }

    /**
     * Training setup: ids, order and slots are identity arrays, so indexOfId(order[i]) is i and
     * actor i lands in slot i. Entry 0 is the player with the given type and mapId in anims, and
     * entries 1–6 are type-5 targets. models stays a 7×4 array of nulls, so every name tag
     * receives null effects.
     */
    public BattleLoadDialog(int playerType, int mapId, String playerName, boolean autoBattle) {
        id = 30;
        isTrain = true;
        this.autoBattle = autoBattle;
        ids = new int[]{0, 1, 2, 3, 4, 5, 6};
        types = new int[]{playerType, 5, 5, 5, 5, 5, 5};
        anims = new int[]{mapId, 0, 0, 0, 0, 0, 0};
        frames = new int[]{0, 1, 1, 1, 1, 1, 1};
        models = new SpriteFrame[7][4];
        slots = new int[]{0, 1, 2, 3, 4, 5, 6};
        order = new int[]{0, 1, 2, 3, 4, 5, 6};
        names = new String[]{playerName, "靶车", "靶车", "靶车", "靶车", "靶车", "靶车"};
        // Coordinates are relative to the map origin; the player stands at (104, 152) and the
        // targets lie further right.
        posX = new int[]{104, 232, 320, 408, 488, 464, 488};
        posY = new int[]{152, 152, 168, 184, 184, 72, 112};
        lefts = new int[]{0, 0, 0, 0, 0, 0, 0};
        tops = new int[]{0, 0, 0, 0, 0, 0, 0};
        counts = new int[]{0, 0, 0, 0, 0, 0, 0};
        flags = new int[]{0, 0, 0, 0, 0, 0, 0};
        state = 3;
    }

    @Override
    public void init() {
        super.init();
        // Restarts the delay each time the screen is initialised, so loading begins delay process
        // calls later.
        countdown = delay;
    }
    
    /**
     * Reports no timeout, however long loading takes.
     */
    protected boolean isTimedOut() {
		return false;
	}

    @Override
	public void postRender(Graphics g) {
		// Training maps come from resources, so only the networked path reads download progress
		// from the socket.
		if (!isTrain) {
			int total = getSocket().getPacketLength();
			int remaining = getSocket().getRemaining();
			if (!loading) {
				if (total == 0) {
					progress = 0;
				} else if (total >= remaining) {
					if (remaining > 0) {
						progress = 40 * (total - remaining) / total;
					}
				}
			}
		}
		setHint("正在读取中..." + progress + "%");
		super.postRender(g);
	}

    /**
     * Linear search returning the first position that holds id, so duplicate ids resolve to the
     * earliest entry.
     */
    private int indexOfId(int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws nothing; the loading hint is set in postRender.
     */
    public void render(Graphics graphics) {
    }

    public void handlePacket(Packet packet) {
        switch (packet.getType()) {
            case 21020: {
                // The map is accepted only after checkCachedMap decided to request it. Otherwise the
                // cached copy is already loading.
                if (!mapRequested) {
                    return;
                }
                byte[] data = packet.getBytes(1005);
                getSocket().send(PacketFactory.encodeLogout());
                if (mapRequested) {
                    // Passes groupIndex, level and stage with the data; these are the values
                    // checkCachedMap compares against the cached entry on a later load.
                    getProcessor().saveScene(groupIndex, level, stage, data);
                }
                loadBattle(data);
                break;
            }
        }
    }

    // mapRequested: the cached map is missing or outdated and has to be requested from the server
    private void checkCachedMap() {
        // A null result counts as no cached map. Otherwise element 2 is compared with level and
        // element 3 with stage.
        int[] levelInfo = getProcessor().findScene(groupIndex);
        if (levelInfo != null) {
            // An older cached level forces a download: cached 3 against level 4 requests a
            // download, while cached 5 against level 4 does not, provided the stage also matches.
            if (levelInfo[2] < level) {
                mapRequested = true;
            } else if (levelInfo[3] != stage) {
                mapRequested = true;
            } else {
                mapRequested = false;
            }
        } else {
            mapRequested = true;
        }
        // Sent in both cases: 0 when a download is needed, 1 when the cached copy will be used.
        getSocket().send(PacketFactory.encodeMapRequest(mapRequested ? 0 : 1));
        if (!mapRequested) {
            // Loads at once from the cache; a null result from getSceneData makes the thread end
            // in MODE_FAILED.
            loadBattle(getProcessor().getSceneData(groupIndex));
        }
    }

    /**
     * Builds the battle on a background thread. The initializer block runs on the caller before
     * start(), so status has already left NONE when this returns, and the countdown branch cannot
     * start a second load. A null map goes straight to MODE_FAILED, which process() turns into a
     * failure screen.
     */
    private void loadBattle(final byte[] data) {
        getSocket().send(PacketFactory.encodeLogout());
        // Freezes the socket-based progress calculation in postRender.
        loading = true;
        new Thread() {
            byte[] bytes = null;

            {
                bytes = data;
                status = MODE_STARTED;
            }

            public void run() {
                if (bytes == null) {
                    status = MODE_FAILED;
                } else {
                    processor = new MapLoader(bytes);
                    // Parsing starts at 40%, the top of the download range.
                    progress = 40;
                    try {
                        if (processor.load()) {
                            // One actor per participant. slots must be a permutation of
                            // 0..length-1: an index outside the array throws and ends in
                            // MODE_FAILED, and a repeated slot overwrites the earlier actor.
                            BattleRole[] actors = new BattleRole[slots.length];
                            for (int i = 0; i < actors.length; i++) {
                                // In training only participant 0 is owned; otherwise any
                                // participant whose name equals the model's description is owned.
                                boolean isOwned = false;
                                if (isTrain) {
                                    isOwned = (i == 0);
                                } else if (getModel().description.equals(names[i])) {
                                    isOwned = true;
                                }
                                actors[slots[i]] = new BattleRole(types[indexOfId(order[i])], isOwned);
                                // Training targets start dead on frame 5 and skip the facing
                                // choice.
                                if (isTrain && i > 0) {
                                    actors[slots[i]].kill();
                                    actors[slots[i]].getAnimator().setFrame(5);
                                } else if (posX[i] > (processor.tileWidth * processor.columns >> 1)) {
                                    actors[slots[i]].setFacing(5);
                                } else {
                                    actors[slots[i]].setFacing(2);
                                }
                                // Centres the sprite horizontally on posX and puts its bottom half
                                // a tile above posY. spriteSizes is indexed by type - 1, so types
                                // start at 1. A 32×48 sprite at (104, 152) with tileHeight 16
                                // lands at (originX + 88, originY + 96).
                                actors[slots[i]].setPosition(processor.originX + posX[i] - BattleRole.spriteSizes[types[indexOfId(order[i])] - 1][0] / 2, processor.originY + posY[i] - BattleRole.spriteSizes[types[indexOfId(order[i])] - 1][1] - (processor.tileHeight / 2));
                                actors[slots[i]].setActionSign(frames[indexOfId(order[i])]);
                                actors[slots[i]].nameTag = new PlayerSprite(actors[slots[i]], anims[indexOfId(order[i])]);
                                actors[slots[i]].nameTag.title = names[i];
                                // Copies the first four frames of this participant's model row; a
                                // row shorter than four throws and fails the load.
                                for (int effectIndex = 0; effectIndex < 4; effectIndex++) {
                                    actors[slots[i]].nameTag.effects[effectIndex] = models[indexOfId(order[i])][effectIndex];
                                }
                                actors[slots[i]].nameTag.setAttack(lefts[i], tops[i], counts[i], flags[i]);
                                if (isTrain && i > 0) {
                                    actors[slots[i]].health = 1;
                                    actors[slots[i]].maxHealth = 1;
                                }
                            }
                            progress = 93;
                            // Marks the cached map as used; a freshly downloaded map was already
                            // saved in handlePacket.
                            if (!mapRequested) {
                                getProcessor().touchScene(groupIndex);
                            }
                            progress = 96;
                            // Set before BattleScreen is built, so an exception from here on still
                            // switches status to MODE_FAILED in the catch block.
                            status = MODE_LOADED;
                            BattleScreen battleScreen = new BattleScreen(processor, actors);
                            if (isTrain) {
                                battleScreen.setTrainingMode(autoBattle);
                            }
                            battleScreen.setItemSlots(getModel().skillIds);
                            progress = 100;
                            // Requested from the loader thread, not from the thread that calls
                            // process.
                            canvas.requestScene(battleScreen);
                        } else {
                            status = MODE_FAILED;
                        }
                    } catch (Exception ex) {
                        status = MODE_FAILED;
                        ex.printStackTrace();
                    } finally {
                        // Drops the thread's reference to the map bytes whether loading succeeded
                        // or failed.
                        bytes = null;
                    }
                }
            }
        }.start();
    }

    public void process(boolean[] keys, Graphics g) {
        // Checked every frame, before the countdown. The networked path sets MODE_DONE so its
        // handling runs once, reports the battle as not ready and returns to map selection.
        // Training disconnects and shows an error screen.
        if (status == MODE_FAILED) {
            if (!isTrain) {
                status = MODE_DONE;
                getSocket().send(PacketFactory.encodeBattleReady(false, 0, 0));
                canvas.requestScene(new MapSelectScreen());
            } else {
                getSocket().disconnect();
                canvas.requestScene(new ErrorScreen("\u5730\u56fe\u8f7d\u5165\u5931\u8d25"));
            }
        }
        if (countdown > 0) {
            countdown--;
            // A load starts only on the pass where the countdown reaches zero while status is
            // still NONE.
            if (countdown == 0 && status == NONE) {
                if (isTrain) {
                    // Training reads its map from the bundled resource; a null result ends in
                    // MODE_FAILED inside the thread.
                    final byte[] data = ImageCache.loadResourceBytes("/btl/train.map");
                    // Same construction as in loadBattle, but without the logout packet and
                    // without setting loading; postRender already skips the socket branch here
                    // because isTrain is set.
                    new Thread() {
                        byte[] bytes = null;

                        {
                            bytes = data;
                            status = MODE_STARTED;
                        }

                        public void run() {
                            if (bytes == null) {
                                status = MODE_FAILED;
                            } else {
                                processor = new MapLoader(bytes);
                                progress = 40;
                                try {
                                    if (processor.load()) {
                                        BattleRole[] actors = new BattleRole[slots.length];
                                        for (int i = 0; i < actors.length; i++) {
                                            boolean isOwned = false;
                                            if (isTrain) {
                                                isOwned = (i == 0);
                                            } else if (getModel().description.equals(names[i])) {
                                                isOwned = true;
                                            }
                                            actors[slots[i]] = new BattleRole(types[indexOfId(order[i])], isOwned);
                                            if (isTrain && i > 0) {
                                                actors[slots[i]].kill();
                                                actors[slots[i]].getAnimator().setFrame(5);
                                            } else if (posX[i] > (processor.tileWidth * processor.columns >> 1)) {
                                                actors[slots[i]].setFacing(5);
                                            } else {
                                                actors[slots[i]].setFacing(2);
                                            }
                                            actors[slots[i]].setPosition(processor.originX + posX[i] - BattleRole.spriteSizes[types[indexOfId(order[i])] - 1][0] / 2, processor.originY + posY[i] - BattleRole.spriteSizes[types[indexOfId(order[i])] - 1][1] - (processor.tileHeight / 2));
                                            actors[slots[i]].setActionSign(frames[indexOfId(order[i])]);
                                            actors[slots[i]].nameTag = new PlayerSprite(actors[slots[i]], anims[indexOfId(order[i])]);
                                            actors[slots[i]].nameTag.title = names[i];
                                            for (int effectIndex = 0; effectIndex < 4; effectIndex++) {
                                                actors[slots[i]].nameTag.effects[effectIndex] = models[indexOfId(order[i])][effectIndex];
                                            }
                                            actors[slots[i]].nameTag.setAttack(lefts[i], tops[i], counts[i], flags[i]);
                                            if (isTrain && i > 0) {
                                                actors[slots[i]].health = 1;
                                                actors[slots[i]].maxHealth = 1;
                                            }
                                        }
                                        progress = 93;
                                        if (!mapRequested) {
                                            getProcessor().touchScene(groupIndex);
                                        }
                                        progress = 96;
                                        status = MODE_LOADED;
                                        BattleScreen battleScreen = new BattleScreen(processor, actors);
                                        if (isTrain) {
                                            battleScreen.setTrainingMode(autoBattle);
                                        }
                                        battleScreen.setItemSlots(getModel().skillIds);
                                        progress = 100;
                                        canvas.requestScene(battleScreen);
                                    } else {
                                        status = MODE_FAILED;
                                    }
                                } catch (Exception ex) {
                                    status = MODE_FAILED;
                                    ex.printStackTrace();
                                } finally {
                                    bytes = null;
                                }
                            }
                        }
                    }.start();
                } else {
                    // Networked battles go through the map cache, which either loads at once or
                    // waits for packet 21020.
                    checkCachedMap();
                }
            }
        }
    }

    public void reset() {
        // Releases the model table and the map loader reference held by this screen.
        models = null;
        processor = null;
    }
}
