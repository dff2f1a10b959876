/*
 * Draws dice and numbers by clipping single cells out of horizontal image strips at fixed screen
 * coordinates. drawDie shows one large die with its number. drawRoll shows a row of six small
 * faces, the current face in a fixed frame, its number with animated arrows, and a blinking frame
 * over the selected face. Both restore a full-screen clip at the end, and tick is shared by the
 * blinking frame and the arrow toggle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 绘制骰子
 */
public final class DiceRenderer {
	public DiceGameCanvas canvas;

	// 图像
	public Image diceImage;  //骰子
	public Image xdiceImage; //小骰子
	public Image digitImage; //数字图像
	public Image frameImage; //框框
	public Image arrowImage; //箭
	/**
	 * Either 0 or 1; picks the 14-pixel cell of frameImage used by the blinking frame.
	 */
	private int frameIndex;
	/**
	 * Either 0 or 1; selects arrow cells 0-1 or 2-3.
	 */
	private int arrowIndex;
	private int tick;

	// 构造方法
	public DiceRenderer(DiceGameCanvas canvas) {
		this.canvas = canvas;
		this.frameIndex = 0;
		this.arrowIndex = 0;
		this.tick = 0;

		// 初始化图像
		this.diceImage = this.canvas.loadImage("gamecn/dice");
		this.xdiceImage = this.canvas.loadImage("gamecn/xdice");
		this.digitImage = this.canvas.loadImage("gamecn/shuzi");
		this.frameImage = this.canvas.loadImage("gamecn/kuang");
		this.arrowImage = this.canvas.loadImage("gamecn/jiantou");
	}

	// 绘制数字(本类内部使用)
	private void drawNumber(Graphics g, int x, int y, int number,
			boolean drawArrow) {
		// 绘制数字前的符号
		g.setClip(x, y, 7, 10);
		// Cell 10 of the 7-pixel digit strip is the sign drawn ahead of the number; digits 0-9 use
		// cells 0-9.
		g.drawImage(this.digitImage, x - (7 * 10), y, 20);
		x += 11;

		// Values 10 to 99 draw two digits, e.g. 23 shows cell 2, then cell 3 seven pixels right;
		// the tens cell is number/10, so it stays within the strip only below 100.
		if (number > 9) {
			g.setClip(x, y, 7, 10);
			g.drawImage(this.digitImage, x - number / 10 * 7, y, 20);
			if (drawArrow)
				this.drawArrows(g, x + 3, y);

			x += 7;
			g.setClip(x, y, 7, 10);
			g.drawImage(this.digitImage, x - number % 10 * 7, y, 20);
		} else {
			g.setClip(x, y, 7, 10);
			g.drawImage(this.digitImage, x - number * 7, y, 20);
			if (drawArrow)
				this.drawArrows(g, x, y);
		}
	}

	// 绘制箭头
	private void drawArrows(Graphics g, int x, int y) {
		// 向上箭头
		y -= 5;
		g.setClip(x, y, 7, 5);
		// The up arrow uses cell 2*arrowIndex and the down arrow the next cell; the down arrow
		// sits 10 pixels below y, just under the 10-pixel digit.
		g.drawImage(this.arrowImage, x - this.arrowIndex * 7 * 2, y, 20);

		// 向下箭头
		y += 15;
		g.setClip(x, y, 7, 5);
		g.drawImage(this.arrowImage, x - 7 - this.arrowIndex * 7 * 2, y, 20);
	}

	// 绘制边框
	private void drawFrame(Graphics g, int x, int y) {
		// Shifted one pixel up and left so the 14-pixel frame surrounds a 12-pixel small die.
		x--;
		y--;
		g.setClip(x, y, 14, 14);
		g.drawImage(this.frameImage, x - this.frameIndex * 14, y, 20);
	}

	// 绘制一个骰子
	public final void drawDie(Graphics g, int number, int die) {
		g.setClip(95, 80, 18, 19);
		// die is 1-based: face 1 is the first 18-pixel cell.
		g.drawImage(this.diceImage, 95 - (die - 1) * 18, 80, 20);
		this.drawNumber(g, 117, 84, number, false);

		g.setClip(0, 0, this.canvas.screenWidth(), this.canvas.screenHeight());
	}

	// 绘制一个掷骰结果,框住活动骰子
	public final void drawRoll(Graphics g, int selectedFace, int number, int currDie) {
		// 绘制六个骰子
		int x = 80;
		for (int i = 0; i < 6; i++) {
			g.setClip(x, 113, 12, 12);
			g.drawImage(this.xdiceImage, x - i * 12, 113, 20);
			x += 12 + 1;
		}

		// 绘制当前掷骰值
		g.setClip(95, 133, 12, 12);
		g.drawImage(this.xdiceImage, 95 - (currDie - 1) * 12, 133, 20);

		g.setClip(94, 132, 14, 14);
		g.drawImage(this.frameImage, 94, 132, 20);

		this.drawNumber(g, 109, 133, number, true);

		// 绘制框
		if (selectedFace <= 5) {
			// 闪烁的框,停留在所选择的骰上
			if (++this.tick > 3) {
				this.frameIndex = 1 - this.frameIndex;
				this.tick = 0;
			}
			// Each small face sits at 80 + 13*index, so a selectedFace of 0-5 lands the frame on
			// that face; the frame toggles once every 4 calls.
			this.drawFrame(g, 80 + selectedFace * 13, 113);
		} else if (selectedFace == 7) {
			// 箭头动画
			if (this.tick > 3) {
				this.arrowIndex = 1 - this.arrowIndex;
				this.tick = 0;
			}
			// For value 7, tick advances after the check, so the arrows also toggle every 4 calls;
			// a value of 6 or above 7 leaves tick and both animations still.
			this.tick++;
		}

		g.setClip(0, 0, this.canvas.screenWidth(), this.canvas.screenHeight());
	}
}
