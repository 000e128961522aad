/*
 * Parses one map file, held as a byte array, into a main ground layer and an optional overlay
 * layer, both AnimatedTileLayer objects, along with the map's name, size, clip margins and
 * background color. The constructor only stores the bytes and load() does all the work in one
 * pass. It follows section offsets from the header, decodes each tile grid with readGrid's
 * run-length scheme and builds both tile images with Image.createImage. Progress is pushed to
 * BattleLoadDialog along the way. The bytes are dropped when load() ends, so load() works once per
 * instance, and the public fields are meaningful only after it has returned true.
 */
package game.program.processor;

import game.program.GameConfig;
import game.program.GraphicsUtil;
import game.program.model.AnimatedTileLayer;
import game.program.screen.dialog.BattleLoadDialog;
import game.util.ByteUtils;

import javax.microedition.lcdui.Image;

/**
 * 地图加载类
 */
public class MapLoader {
    /**
     * Cleared in load's finally block whether parsing succeeded or not.
     */
    private byte[] data = null; // 地图文件内容
    public int mapId; // 地图ID
    public String mapName; // 地图名称
    public int layoutWidth; // 布局宽度
    public int layoutHeight; // 布局高度
    /**
     * Position the main layer is placed at, read from the layout section.
     */
    public int originX;
    public int originY;
    // 场景左上角的x坐标
    public int posX;
    // 场景左上角的y坐标
    public int posY;
    // 地图显示区域左边界
    public int clipLeft;
    // 地图显示区域右边界
    public int clipRight;
    // 地图显示区域上边界
    public int clipTop;
    // 地图显示区域下边界
    public int clipBottom;
    public AnimatedTileLayer overlayLayer; // 覆盖层（装饰层）
    public AnimatedTileLayer mainLayer; // 主要层（地面层）
    public int tileWidth; // 单个图块的宽度
    public int tileHeight; // 单个图块的高度
    /**
     * Main layer grid size in tiles; each is read as one unsigned byte, so at most 255.
     */
    public int columns;
    public int rows;
    
    /**
     * Overlay tile codes at or above this value are turned into negative animation keys in load.
     */
    private final int solidOffset = 240; // 固定偏移量
    /**
     * Replaced by the four bytes after the overlay image when they are present; otherwise it stays
     * black.
     */
    public int bgColor = GraphicsUtil.rgb(0, 0, 0); // 背景颜色

    public MapLoader(byte[] data) {
        this.data = data;
    }

    /**
     * 设置加载进度 参数: progress - 进度值 (0-100)
     */
    private void setProgress(int progress) {
        // Maps this loader's 0–100 scale onto the 40–90 band of the dialog's bar; for example 60
        // gives 40 + 3000/100 = 70.
        BattleLoadDialog.progress = 40 + progress * 50 / 100;
    }

    /**
     * 获取布局总宽度
     */
    public int getWidth() {
        // Pixel size of the main layer, valid only after load has set the tile size and the grid
        // size.
        return tileWidth * columns;
    }

    /**
     * 获取布局总高度
     */
    public int getHeight() {
        return tileHeight * rows;
    }

    /**
     * 加载地图数据 返回: 加载结果（true:成功，false:失败）
     */
    public boolean load() {
        // Any out-of-range read or image decoding failure lands in the outer catch, so a malformed
        // file yields false rather than an exception.
        try {
            int offset = 0;
            // 设置初始进度
            setProgress(0);
            
            // 读取地图数据的各个部分
            offset = 2;
            // Header: bytes 0–1 are skipped, then three 16-bit offsets locate the info, layout and
            // overlay sections, which are reached by jumping rather than by reading straight
            // through.
            int infoOffset = ByteUtils.readShort(this.data, offset);
            offset += 2;
            int layoutOffset = ByteUtils.readShort(this.data, offset);
            offset += 2;
            int overlayOffset = ByteUtils.readShort(this.data, offset);
            offset += 2;
            
            // 读取地图基本信息
            offset = infoOffset;
            this.mapId = ByteUtils.readShort(this.data, offset);
            offset += 2;
            // The name length is one unsigned byte, so names are at most 255 bytes.
            int mapNameLength = ByteUtils.toUnsigned(this.data[offset]);
            offset += 1;
            this.mapName = ByteUtils.readString(this.data, offset, mapNameLength);
            offset += mapNameLength;
            // The layout size is used again at the end, for the clip margins and to center the
            // overlay.
            this.layoutWidth = ByteUtils.readShort(this.data, offset);
            offset += 2;
            this.layoutHeight = ByteUtils.readShort(this.data, offset);
            offset += 2;
            
            // 读取布局起始位置
            offset = layoutOffset;
            this.originX = ByteUtils.readShort(this.data, offset);
            offset += 2;
            this.originY = ByteUtils.readShort(this.data, offset);
            offset += 2;
            
            // 读取地图布局尺寸（列数、行数）
            this.columns = ByteUtils.toUnsigned(this.data[offset]);
            offset += 1;
            this.rows = ByteUtils.toUnsigned(this.data[offset]);
            offset += 1;
            
            // 设置进度
            setProgress(10);
            
            // 读取地图布局数据
            int[][] layoutData = this.readGrid(this.columns, this.rows, offset);

            // readGrid took the offset by value and read its own length prefix, so the cursor was
            // never moved past the layout grid; it is simply replaced by the overlay section
            // offset.
            offset = overlayOffset;
            
            // 读取覆盖层尺寸
            int overlayColumns = ByteUtils.toUnsigned(this.data[offset]);
            offset += 1;
            int overlayRows = ByteUtils.toUnsigned(this.data[offset]);
            offset += 1;

            // 设置进度
            setProgress(20);
            
            // 读取动画数量和动画帧信息
            int animationCount = ByteUtils.toUnsigned(this.data[offset]);
            offset += 1;
            int[] animationIds = null;
            int[][] animationFrames = null;
            
            // Each animation record is an id byte, a frame-count byte and that many frame bytes,
            // read back to back.
            if (animationCount > 0) {
                animationIds = new int[animationCount];
                animationFrames = new int[animationCount][];
                
                // 读取每个动画的ID和帧序列
                for (int i = 0; i < animationCount; i++) {
                    animationIds[i] = ByteUtils.toUnsigned(this.data[offset]);
                    offset += 1;
                    int frameCount = ByteUtils.toUnsigned(this.data[offset]);
                    offset += 1;
                    
                    animationFrames[i] = new int[frameCount];
                    for (int j = 0; j < frameCount; j++) {
                        animationFrames[i][j] = ByteUtils.toUnsigned(this.data[offset]);
                        offset += 1;
                    }
                }
            }

            // 设置进度
            setProgress(30);
            
            // 读取覆盖层数据长度
            int overlayDataLength = ByteUtils.readShort(this.data, offset);
            // 读取覆盖层数据
            int[][] overlayData = this.readGrid(overlayColumns, overlayRows, offset);
            
            // 处理覆盖层数据：不小于240的值转换为负值
            for (int i = 0; i < overlayData.length; ++i) {
                // Overlay codes of 240 and above become animation keys: 240 maps to -1, 241 to -2
                // and 245 to -6. The main layer grid is not converted.
                for (int j = 0; j < overlayData[i].length; ++j) {
                    if (overlayData[i][j] >= this.solidOffset) {
                        overlayData[i][j] = -1 - (overlayData[i][j] - this.solidOffset);
                    }
                }
            }
            
            // 更新偏移量到下一部分
            offset += 2 + overlayDataLength;

            // 设置进度
            setProgress(40);
            
            // 读取图像资源位置信息
            int mainImageOffset = ByteUtils.readShort(this.data, offset);
            // Before this, the cursor skipped the overlay grid's 2-byte length prefix and its RLE
            // bytes (a 90-byte grid moves it 92 bytes on) to reach the offsets of the main and
            // overlay image blocks.
            offset += 2;
            int overlayImageOffset = ByteUtils.readShort(this.data, offset);
            offset = mainImageOffset;
            
            // 读取主要层图像信息
            this.tileWidth = ByteUtils.toUnsigned(this.data[offset]);
            // Each image block is a tile width byte, a tile height byte, a 16-bit image length and
            // then the encoded image bytes.
            offset += 1;
            this.tileHeight = ByteUtils.toUnsigned(this.data[offset]);
            offset += 1;
            int mainImageLength = ByteUtils.readShort(this.data, offset);
            offset += 2;
            // 创建主图像
            Image mainImage = Image.createImage(this.data, offset, mainImageLength);
            // The image is decoded in place from offset and length; the cursor then jumps to the
            // overlay image block.
            offset = overlayImageOffset;

            // 设置进度
            setProgress(50);
            
            // 读取覆盖层图像信息
            int overlayTileWidth = ByteUtils.toUnsigned(this.data[offset]);
            offset += 1;
            int overlayTileHeight = ByteUtils.toUnsigned(this.data[offset]);
            offset += 1;
            int overlayImageLength = ByteUtils.readShort(this.data, offset);
            offset += 2;
            // 创建覆盖层图像
            Image overlayImage = Image.createImage(this.data, offset, overlayImageLength);
            // Moves past the overlay image to where the optional background color sits.
            offset += overlayImageLength;
            
            // 读取背景颜色（可选）
            try {
                // Files that end right after the overlay image make this read fail, and bgColor
                // keeps its default.
                this.bgColor = ByteUtils.readInt(this.data, offset);
            } catch (Exception e) {
                // ignore missing trailing bytes
            }

            // 设置进度
            setProgress(60);
            
            // 创建主要层对象
            this.mainLayer = new AnimatedTileLayer(layoutData, null, mainImage, this.tileWidth, this.tileHeight);
            
            // 设置进度
            setProgress(80);
            
            // 创建覆盖层对象（如果有数据）
            if (overlayColumns != 0 && overlayRows != 0) {
                // An overlay is built only when both of its dimensions are nonzero; otherwise
                // overlayLayer keeps its previous value, which is null on a fresh loader.
                if (animationCount == 0) {
                    // 静态覆盖层
                    this.overlayLayer = new AnimatedTileLayer(overlayData, null, overlayImage, overlayTileWidth, overlayTileHeight);
                } else {
                    // 动态覆盖层（支持动画）
                    int[] animationStartFrames = new int[animationCount];
                    // Each animation's first frame is passed as its starting tile; an animation
                    // record with zero frames throws here, and load then returns false.
                    for (int k = 0; k < animationCount; ++k) {
                        animationStartFrames[k] = animationFrames[k][0];
                    }
                    
                    this.overlayLayer = new AnimatedTileLayer(overlayData, animationStartFrames, overlayImage, overlayTileWidth, overlayTileHeight);
                    this.overlayLayer.initAnimations(animationCount);
                    
                    // 设置每个动画
                    for (int i = 0; i < animationCount; ++i) {
                        // Animation i is registered under key -i-1, the same negative value the
                        // overlay grid received for code 240+i, which ties those cells to their
                        // animation.
                        this.overlayLayer.setAnimation(-i - 1, animationIds[i], animationFrames[i]);
                    }
                }
            }
            
            // 设置进度
            setProgress(90);
            
            // 设置显示区域（留出边距）
            this.clipLeft = -4 * this.tileWidth;
            // The margins are four tiles on the left, right and bottom and twenty tiles above, all
            // measured in tileWidth; with 16-pixel tiles clipLeft is -64 and clipTop is -320.
            this.clipRight = this.layoutWidth + 4 * this.tileWidth;
            this.clipTop = -20 * this.tileWidth;
            this.clipBottom = this.layoutHeight + 4 * this.tileWidth;
            
            // 设置主要层位置
            this.mainLayer.setPosition(this.originX, this.originY);
            
            // 计算覆盖层位置
            this.posX = (this.layoutWidth - overlayColumns * overlayTileWidth) / 2 - (this.layoutWidth - GameConfig.screenWidth) / 2 / 2;
            this.posY = (this.layoutHeight - overlayRows * overlayTileHeight) / 2 - (this.layoutHeight - GameConfig.screenHeight) / 2 / 2;
            // 设置覆盖层位置
            if (this.overlayLayer != null) {
                // posX and posY are computed even when there is no overlay, but they are applied
                // only when one exists.
                this.overlayLayer.setPosition(this.posX, this.posY);
            }
            
            // 设置加载完成
            setProgress(100);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // 清理资源
            this.data = null;
            // Runs after both return paths and releases the file bytes, so a second load call has
            // no data to read.
            System.gc();
            Thread.yield();
        }
    }

    /**
     * 读取网格数据（支持压缩的RLE编码）
     */
    private int[][] readGrid(int columns, int rows, int offset) {
        // 读取数据长度
        int dataLength = ByteUtils.readShort(this.data, offset);
        // Decodes a grid stored as a 16-bit byte count followed by that many bytes, filled row by
        // row: index / columns gives the row and index % columns the column. The caller's offset
        // is not advanced.
        offset += 2;
        
        // 创建网格数组
        int[][] grid = new int[rows][columns];
        
        // 如果数据长度为0，返回空网格
        if (dataLength == 0) {
            // A zero length leaves every cell at 0.
            return grid;
        } else {
            // 解码RLE压缩数据
            int currentIndex = 0; // 当前位置索引
            int lastValue = 0; // 上一个值
            boolean isRepeat = false; // 是否重复模式
            
            // A byte of 255 starts a run, and the following byte n repeats the previous value n-1
            // more times because that value was already written once. For example, 7, 255, 4, 3
            // decodes to 7 7 7 7 3.
            for (int i = 0; i < dataLength; ++i) {
                int value = ByteUtils.toUnsigned(this.data[offset + i]);
                // A 255 that arrives while already in run mode is taken as a count, so a cell can
                // never hold the value 255.
                if (value == 255 && !isRepeat) {
                    // 重复模式开始
                    isRepeat = true;
                } else {
                    if (isRepeat) {
                        // 重复上一个值
                        for (int k = 0; k < value - 1; ++k) {
                            // Counts of 0 and 1 add nothing; lastValue starts at 0, so a run at
                            // the very start fills zeros.
                            grid[currentIndex / columns][currentIndex % columns] = lastValue;
                            ++currentIndex;
                        }
                        isRepeat = false;
                    } else {
                        // 新值
                        lastValue = value;
                        grid[currentIndex / columns][currentIndex % columns] = lastValue;
                        ++currentIndex;
                        isRepeat = false;
                    }
                }
            }
            
            return grid;
        }
    }
}
