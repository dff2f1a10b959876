/*
 * Draws the in-game call panel: a title strip whose arrow and two side-by-side dice boxes change
 * with mode. Each paint call also advances the panel's own animations. startRolling and
 * stopRolling only set the step counter; paint then plays the images[3] cells and, when a run
 * ends, flips mode between 1 and 2 through advanceMode. Mode 0 shows only the title and a fixed
 * label cell, and no animation runs in it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 游戏中叫点数板
 */
public final class CallPanel {
	public DiceGameCanvas canvas;

	// 图像
	public Image[] images;
	/**
	 * Top-left 6x9 area of images[2], rotated 180 degrees, drawn at the right end of the title
	 * row.
	 */
	private Image marker;

	/**
	 * 叫点数模式 0==无叫点数状态,隐藏 1==第一步 2==第二步
	 */
	public int mode;

	/** 动画 */
	private int step;
	/**
	 * Cycles 0 to 3, one step per paint while mode is above 0; drawSpriteFrame maps 0-1 and 2-3 to
	 * different die cells, so an animated box changes picture every two paints.
	 */
	private int frame;
	/**
	 * True plays images[3] cells backward down to 0, false plays them forward.
	 */
	private boolean reverse;

	// 构造方法
	public CallPanel(DiceGameCanvas canvas) {
		this.mode = 0;

		this.images = new Image[5];

		// A step of -1 means no strip animation is running.
		this.step = -1;
		this.frame = 0;
		this.reverse = true;

		this.canvas = canvas;

		// 初始化图像
		for (int i = 0; i < 5; i++)
			this.images[i] = this.canvas.loadImage("gamecn/call" + i);
		try {
			this.marker = Image.createImage(this.images[2], 0, 0, 6, 9,
					Sprite.TRANS_ROT180);
		} catch (Exception e) {
		}
	}

	// 开始滚动动画
	public final void startRolling() {
		// Forward run: paint shows cells 0 then 1, then sets step to -1 and flips mode.
		this.step = 0;
		this.frame = 0;
		this.reverse = false;
	}

	// 停止滚动动画
	public final void stopRolling() {
		// Backward run: paint shows cells 2, 1 and 0; mode flips when step reaches 0 after cell 1,
		// and the run ends once cell 0 leaves step at -1.
		this.step = 2;
		this.frame = 0;
		this.reverse = true;
	}

	// 绘制
	public final void paint(Graphics g) {
		// Left edge that centres the 46-pixel title; the anchor 20 in every drawImage here is
		// TOP|LEFT.
		int x =  (this.canvas.screenWidth() - 46) >> 1;

		// 题目
		g.drawImage(this.images[0], x, 115, 20);

		if (this.mode > 0) {
			g.drawImage(this.images[2], x - 11, 120, 20);
			g.drawImage(this.marker, x+46+5, 120, 20);

			// 更新框的动画帧
			if (++this.frame > 3)
				this.frame = 0;

			// 绘制箭头
			if (this.mode == 1) {
				g.setClip(x + 10, 118, 26, 13);
				g.drawImage(this.images[1], x + 10, 118, 20);
			} else if (this.mode == 2) {
				g.setClip(x + 3, 118, 39, 13);
				g.drawImage(this.images[1], x + 3 - 26, 118, 20);
			}

			// 绘制动画
			if (this.step >= 0) {
				g.setClip(x, 115, 46, 19);
				// Strip of 46-pixel cells; shifting the image left by 46*step exposes cell step
				// inside the clip.
				g.drawImage(this.images[3], x - 46 * this.step, 115, 20);
				if (this.reverse) {
					// 向后迭代
					this.step--;
					if (this.step == 0)
						this.advanceMode();
				} else {
					// 向前迭代
					this.step++;
					if (this.step >= 2) {
						this.step = -1;
						this.advanceMode();
					}
				}
			}

			// 计算居中
			x = (this.canvas.screenWidth() - 81) >> 1;

			// 绘制两个选择框双方
			g.setClip(x, 144, 39, 39);
			g.setColor(0x285F31);
			g.fillRect(x, 144, 39, 39);
			g.setColor(0xB651);
			g.drawRect(x, 144, 39, 39);
			// Mode 1 animates the left box and holds the right one on cell 2; mode 2 holds the
			// left one on cell 0 and animates the right one through frames 4-7, which are cells 2
			// and 3.
			if (this.mode == 1)
				this.drawSpriteFrame(g, x + 7, 145, this.frame);
			else if (this.mode == 2)
				this.drawSpriteFrame(g, x + 7, 145, 0);

			x += 39 + 2;
			g.setClip(x, 144, 39, 39);
			g.setColor(0x285F31);
			g.fillRect(x, 144, 39, 39);
			g.setColor(0xB651);
			g.drawRect(x, 144, 39, 39);
			if (this.mode == 1)
				this.drawSpriteFrame(g, x + 7, 145, 4);
			else if (this.mode == 2)
				this.drawSpriteFrame(g, x + 7, 145, 4 + this.frame);

		} else {
			// 绘制 "点" 字
			g.setClip(x + 10, 118, 26, 13);
			// Shows columns 65 to 90 of images[1], past the ranges used by mode 1 (0-25) and mode
			// 2 (26-64).
			g.drawImage(this.images[1], x + 10 - 65, 118, 20);
		}

		// 重置剪切区域
		g.setClip(0, 0, this.canvas.screenWidth(), this.canvas.screenHeight());
	}

	// 绘制某个骰子
	private void drawSpriteFrame(Graphics g, int x, int y, int frame) {
		// Frames pair up onto 25-pixel cells of images[4]: 0-1 give cell 0, 2-3 cell 1, 4-5 cell 2
		// and 6-7 cell 3; any other value draws nothing.
		switch (frame) {
		case 0:
		case 1:
			g.setClip(x, y, 25, 37);
			g.drawImage(this.images[4], x, y, 20);
			break;
		case 2:
		case 3:
			g.setClip(x, y, 25, 37);
			g.drawImage(this.images[4], x - 25, y, 20);
			break;
		case 4:
		case 5:
			g.setClip(x, y, 25, 37);
			g.drawImage(this.images[4], x - 50, y, 20);
			break;
		case 6:
		case 7:
			g.setClip(x, y, 25, 37);
			g.drawImage(this.images[4], x - 75, y, 20);
			break;
		}
	}

	// 进入下个 mode
	private void advanceMode() {
		// Mode 0 stays unchanged, so a finished animation never reveals the boxes.
		if (this.mode == 1)
			this.mode = 2;
		else if (this.mode == 2)
			this.mode = 1;
	}
}
