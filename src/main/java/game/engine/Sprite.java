package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * 精灵抽象基类
 */
public abstract class Sprite {

    /**
     * 坐标X
     */
    public int x;
    /**
     * 坐标Y
     */
    public int y;
    /**
     * 宽高
     */
    public int width, height;
    /**
     * 可视化与否
     */
    public boolean visible = true;

    public Sprite() {

    }

    /**
     * 构造
     *
     * @param width  宽
     * @param height 高
     */
    public Sprite(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * 设置精灵坐标
     *
     * @param x 坐标X
     * @param y 坐标Y
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * 移动
     *
     * @param dx +/- 坐标X
     * @param dy +/- 坐标Y
     */
    public void translate(int dx, int dy) {
        // Nothing limits the result, so coordinates may go negative or beyond the screen.
        this.x += dx;
        this.y += dy;
    }

    /**
     * 获取精灵中心位置X
     *
     * @return
     */
    public int getCenterX() {
        // Integer division rounds down, so a width of 15 puts the center 7 pixels right of x.
        return x + (width / 2);
    }

    /**
     * 获取精灵中心位置Y
     *
     * @return
     */
    public int getCenterY() {
        // Same rounding as getCenterX; with an odd height the center sits one half pixel above the
        // true middle.
        return y + (height / 2);
    }

    /**
     * 设置可视化
     *
     * @param visible true 显示 false 不显示
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * 精灵渲染
     *
     * @param g Graphics
     */
    public abstract void paint(Graphics g);
}
