package game.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One layer in a GameView's scene list. The view sets canvas and index before calling init(), and
 * paints scenes in list order, so later scenes draw over earlier ones.
 */
public abstract class Scene {
    protected GameView canvas;
    protected Image image = null;
    /**
     * 显示区域
     */
    protected ClipRegion clip = new ClipRegion();
    /**
     * 偏移坐标X
     */
    protected int offsetX = 0;
    /**
     * 偏移坐标Y
     */
    protected int offsetY = 0;
    /**
     * 坐标
     */
    protected int x, y;
    /**
     * 是否可视化
     */
    protected boolean visible = true;
    /**
     * 是否活跃
     */
    protected boolean active = true;
    /**
     * 索引
     */
    protected int index = 0;
    /**
     * 场景Id
     */
    protected int id = 0;
    /**
     * 设置所在画布
     *
     * @param canvas GameView
     */
    public void setCanvas(GameView canvas) {
        this.canvas = canvas;
    }

    /**
     * 初始化场景
     */
    public abstract void init();

    /**
     * 设置索引
     *
     * @param index 索引
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * 获取索引
     *
     * @return 索引
     */
    public int getIndex() {
        return this.index;
    }

    /**
     * 获取场景Id
     *
     * @return 返回场景Id
     */
    public int getId() {
        return this.id;
    }

    /**
     * 设置场景可视化
     *
     * @param visible true 显示 false 不显示
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * 是否显示
     *
     * @return true 显示 false 不显示
     */
    public boolean isVisible() {
        return this.visible;
    }

    /**
     * 获取当前场景激活与否
     *
     * @return true 激活 false 未激活
     */
    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * 获取所在画布
     *
     * @return
     */
    public GameView getCanvas() {
        return this.canvas;
    }

    /**
     * 渲染场景内容
     *
     * @param g Graphics
     */
    public void render(Graphics g) {
        applyClip(g);
        if (image != null) {
            g.drawImage(image, x + offsetX, y + offsetY, Graphics.LEFT | Graphics.TOP);
        } else if (index == 0) {
            g.setColor(0x000000);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }

    /**
     * 清空显示区域数据
     */
    public final void clearClip() {
        // The view calls this before reset() whenever it drops a scene.
        clip.clear();
    }

    /**
     * 显示区域
     *
     * @param g Graphics
     */
    public void applyClip(Graphics g) {
        // The clip is one canvas-sized area shifted by the offset. It needs canvas set, so calling
        // it before the scene joins a view throws NullPointerException.
        g.setClip(offsetX, offsetY, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * 处理
     *
     * @param keys 键位状态
     * @param g    Graphics
     */
    public abstract void process(boolean keys[], Graphics g);

    /**
     * 渲染完成
     */
    public void postRender(Graphics g) {

    }

    /**
     * 重置
     */
    public abstract void reset();
}
