/*
 * Draws the board through the canvas, then an outlined waiting caption centred at half the screen
 * width and height.
 */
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
		screen.drawBoard(g);
		g.setColor(0x00FFFFFF);
		screen.drawOutlinedString("等待开始", screen.screenWidth()>>1, screen.screenHeight()>>1, g, 65, 0, 0xFFFFFF);
	}
	public DiceGameCanvas screen;
}
