/*
 * Holds a copied list of byte item codes and draws them as a popup menu stacked upward from the
 * screen bottom, with item 0 lowest. Each code picks a 19-pixel row of fontImage: the selected row
 * uses the highlighted bar cell and text row code, the others use the plain bar cell and row
 * code+6. selectPrevious and selectNext wrap around.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏中菜单
 */
public final class MenuList {
	private DiceGameCanvas canvas;

	// 图像字体
	public Image barImage;
	public Image fontImage;

	// 菜单项目
	private int selected;
	private int count;
	private byte[] items;

	// 构造方法
	public MenuList(DiceGameCanvas canvas) {
		this.canvas = canvas;

		this.selected = 0;
		this.count = 0;

		// 初始化图像
		this.barImage = this.canvas.loadImage("popmenusbar");
		this.fontImage = this.canvas.loadImage("gamecn/font");
	}

	// 获取选定项值
	public final int getSelected() {
		// Returns the item code, not its position.
		return this.items[this.selected];
	}

	// 向上滚动菜单项选择器
	public final void selectPrevious() {
		if (--this.selected < 0)
			this.selected = this.count - 1;
	}

	// 向下滚动菜单项选择器
	public final void selectNext() {
		if (++this.selected >= this.count)
			this.selected = 0;
	}

	// 绘制菜单
	public final void paint(Graphics g) {
		// 从屏幕底部向上绘制菜单
		int y = this.canvas.screenHeight() - 25;
		int rowY = 0;
		for (int i = 0; i < this.count; i++) {
			rowY = y - 25 * i;

			// 栏指示项位置
			g.setClip(0, rowY, 94, 25);

			// 选中项与未选中项使用不同的图像区域
			if (this.selected == i) {
				g.drawImage(this.barImage, 0, rowY, 20);
				rowY += 3;
				g.setClip(1, rowY, 84, 19);
				g.drawImage(this.fontImage, 2, rowY - this.items[i] * 19, 20);
			} else {
				// The plain bar is the second 94-pixel cell of barImage.
				g.drawImage(this.barImage, -94, rowY, 20);
				rowY += 3;
				g.setClip(1, rowY, 84, 19);
				g.drawImage(this.fontImage, 2, rowY - (this.items[i] + 6) * 19,
						20);
			}
		}

		// 重置剪切区域
		g.setClip(0, 0, this.canvas.screenWidth(), this.canvas.screenHeight());
	}

	// 设置项
	public final void setItems(byte[] items) {
		// 保存副本
		this.items = new byte[items.length];
		// The caller's array is copied, so later changes to it don't reach the menu; selected is
		// left as is, and only clear resets it to 0.
		System.arraycopy(items, 0, this.items, 0, items.length);
		this.count = this.items.length;
	}

	// 清除
	public final void clear() {
		this.selected = 0;
		this.count = 0;
		this.items = null;
	}
}
