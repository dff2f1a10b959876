package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WaitingScreen
{
	public WaitingScreen(DiceGameCanvas _screen)
	{
		screen = _screen;
	}
	public final void paint(Graphics g)
	{
		// The background is drawn first so the text at the canvas midpoint stays on top.
		screen.drawBackground(g);
		g.setColor(0x00FFFFFF);
		screen.drawText("等待开始", screen.getCanvasWidth()>>1, screen.getCanvasHeight()>>1, g, 65, 0, 0xFFFFFF);
	}
	public DiceGameCanvas screen;
}
