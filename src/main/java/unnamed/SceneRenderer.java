/*
 * Plays two frame-by-frame sprite animations, one step per paint call, from images loaded once in
 * the constructor. paint and paintBomb begin with the same shaking loop over states 0 to 5, which
 * repeats until its third pass through state 2. paint then flies one sprite off the top and drops
 * another that bounces. paintBomb instead shows two bomb frames, a burst and a closing image. Both
 * use the same state, tick and step fields, so calling both on one renderer mixes their sequences.
 * Past the last state, each method only increments state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneRenderer
{
	public DiceGameCanvas screen;
	public SceneRenderer(DiceGameCanvas _screen)
	{
		screen = _screen;
		tick  = 0;
		state = 0;
		step  = 0;
		posX = 67;
		posY = 169;
		niuImage   = screen.loadImage("gamecn/niu");
		qitongImage= screen.loadImage("gamecn/qitong");
		bomb0Image = screen.loadImage("gamecn/bomb0");
		bomb1Image = screen.loadImage("gamecn/bomb1");
		wlImage    = screen.loadImage("gamecn/wl");
	}

	/**
	 * Counts calls and moves state on once tick exceeds threshold, so threshold 2 holds each state
	 * for three calls. Leaving state 2 also counts step: the third time, step resets and state
	 * jumps to 6 instead of 3.
	 */
	private void advance(int threshold)
	{
		tick++;
		if (tick>threshold)
		{
			tick = 0;
			if (state==2)
			{
				step++;
				if ((step)>=3)
				{
					step = 0;
					state = 6;
					return;
				}
				state++;
			}
			else
			{
				state++;
			}
		}
	
	}
	
	private void drawQitong(Graphics g, int id)
	{
		// The strip sits 131 px above the bottom edge, e.g. top 189 on a 320 px screen. Ids 0 to 2
		// show 51 px wide frames at source offsets 0, 51 and 102, and ids 3 to 5 reuse those
		// offsets with narrower clips. Other ids draw nothing.
		int top = screen.screenHeight()-35-33-10-53;
		switch (id)
		{			
			case 0:
					g.setClip(45, top, 51, 53);
					g.drawImage(qitongImage, 45, top, Graphics.TOP | Graphics.LEFT);
				break;
			
			case 1:
					g.setClip(45, top, 51, 53);
					g.drawImage(qitongImage, -6, top, Graphics.TOP | Graphics.LEFT);				
				break;

			case 2:
					g.setClip(45, top, 51, 53);				
					g.drawImage(qitongImage, -57, top, Graphics.TOP | Graphics.LEFT);
				break;

			case 3:
					g.setClip(45, top, 26, 53);
					g.drawImage(qitongImage, 45, top, Graphics.TOP | Graphics.LEFT);
				break;

			case 4:
					g.setClip(45, top, 30, 53);				
					g.drawImage(qitongImage, -6, top, Graphics.TOP | Graphics.LEFT);
				break;

			case 5:  
					g.setClip(45, top, 33, 53);
					g.drawImage(qitongImage, -57, top, Graphics.TOP | Graphics.LEFT);								
				break;				
		}		
	}
	
	private void drawNiu(Graphics g, int x, int y, int id)
	{
		// Frames are 40 by 32 px, taken at source offsets 0, 40 and 80, after an 11 px shift to
		// the right.
		x += 11;

		switch (id)
		{
		
			case 0:
					g.setClip(x, y, 40, 32);
					g.drawImage(niuImage, x, y, Graphics.TOP | Graphics.LEFT);
				break;
			
			case 1:
					g.setClip(x, y, 40, 32);
					g.drawImage(niuImage, x-40, y, Graphics.TOP | Graphics.LEFT);
				break;

			case 2:
					g.setClip(x, y, 40, 32);
					g.drawImage(niuImage, x-80, y, Graphics.TOP | Graphics.LEFT);
				break;

		}		
	}	
	
	
	public final void paint(Graphics g)
	{
		switch (state)
		{
			case 0: 
					drawQitong(g, 0);
					drawNiu(g, 74, 196, 0);
					advance(2);
				break;
			
			case 5:	
			case 1: 
					drawQitong(g, 1);				
					drawNiu(g, 66, 189, 1);
					advance(2);
					// Only leaving state 5 yields 6 here, and it is turned back into 0 so the
					// shake loop repeats. The jump to 6 from state 2 happens in case 2 and keeps
					// its value.
					if (state==6) state = 0;
				break;

			case 2: 
					drawQitong(g, 2);				
					drawNiu(g, 55, 183, 2);
					advance(2);
				break;		

			case 3: 
					drawQitong(g, 2);				
					drawNiu(g, 55, 181, 2);
					advance(2);
				break;		

			case 4: 
					drawQitong(g, 2);				
					drawNiu(g, 55, 179, 2);
					advance(2);
				break;		
			
			case 6: 
					state++;
				break;

			case 7: 
					drawQitong(g, 3);				
					drawNiu(g, posX, posY, 2);
					
					tick++;
					// Every second frame the sprite moves 10 px up and swaps x between 56 and 65.
					// From y 169 it takes 21 moves, or 42 frames, to reach -41, where its 32 px
					// height is fully above the screen.
					if (tick%2==0)
					{
						if (posX==56)
						{
							posX += 9;
						}
						else
						{
							posX = 56;
						}
					
						posY -= 10;
						if ((posY+32)<=0)
						{
							state++;
							tick = 0;
							posX = (screen.screenWidth()-30)>>1;
							posY = -60;
						}
					}
				break;		
			case 8: 
					drawQitong(g, 3);				
					drawWl(g);
					tick++;
					// Ticks 2, 4, 6 and 8 set y to 183, 143, 159 and 153, a drop and rebound, and
					// the image then stays until tick 20.
					if (tick == 2)
					{
						posY = 183;
					}
					else if (tick == 4)
					{
						posY = 143;
					}
					else if (tick == 6)
					{
						posY = 159;
					}
					else if (tick == 8)
					{
						posY = 153;
					}
					else if (tick>=20)
					{
						state++;
					}					
				break;
			
			default: 
					state++;
				break;
		}
		// Restores a full-screen clip so later drawing on this Graphics is not cut to the last
		// sprite frame.
		g.setClip(0,0,screen.screenWidth(),screen.screenHeight());
	}


	/**
	 * Stacks three slices of the image 30 px apart, taken from source columns 0, 90 and 61.
	 */
	private void drawWl(Graphics g)
	{
		g.setClip(posX, posY, 30, 30);
		g.drawImage(wlImage, posX, posY, Graphics.TOP | Graphics.LEFT);
		g.setClip(posX, posY+30, 30, 30);
		g.drawImage(wlImage, posX-90, posY+30, Graphics.TOP | Graphics.LEFT);
		g.setClip(posX, posY+60, 29, 30);
		g.drawImage(wlImage, posX-61, posY+60, Graphics.TOP | Graphics.LEFT);
	}

	public int tick;
	public int state;
	public int step;
	public int posX;
	public int posY;
	public Image niuImage;	
	public Image qitongImage;	
	public Image bomb0Image;
	public Image bomb1Image;	
	public Image wlImage;	

	public final void paintBomb(Graphics g)
	{
		switch (state)
		{
			case 0: 
					drawQitong(g, 0);
					drawNiu(g, 74, 196, 0);
					advance(2);
				break;
			
			case 5:	
			case 1: 
					drawQitong(g, 1);				
					drawNiu(g, 66, 189, 1);
					advance(2);
					if (state==6) state = 0;
				break;

			case 2: 
					drawQitong(g, 2);				
					drawNiu(g, 55, 183, 2);
					advance(2);
				break;		

			case 3: 
					drawQitong(g, 2);				
					drawNiu(g, 55, 181, 2);
					advance(2);
				break;		

			case 4: 
					drawQitong(g, 2);				
					drawNiu(g, 55, 179, 2);
					advance(2);
				break;		
			
			case 6: 
					drawQitong(g, 5);
					g.setClip(65, 175, 48, 48);
					g.drawImage(bomb0Image, 65, 175, Graphics.TOP | Graphics.LEFT);
					state++;
				break;

			case 7: 
					drawQitong(g, 4);
					g.setClip(65, 175, 48, 48);
					g.drawImage(bomb0Image, 17, 175, Graphics.TOP | Graphics.LEFT);
					state++;
				break;

		
			case 8: 
					drawQitong(g, 3);
					g.setClip(42, 134, 115, 115);
					g.drawImage(bomb1Image, 42, 134, Graphics.TOP | Graphics.LEFT);
					state++;
				break;
			
			case 9:
					drawQitong(g, 3);
					g.setClip(80, 139, 90, 30);
					g.drawImage(wlImage, 80, 139, Graphics.TOP | Graphics.LEFT);
					// Holds this frame for 21 calls, since tick was reset to 0 when the shake loop
					// ended and states 6 to 8 leave it untouched.
					advance(20);
				break;
			case 10:
					drawQitong(g, 3); 
					g.setClip(80, 139, 90, 30);
					g.drawImage(wlImage, 80, 139, Graphics.TOP | Graphics.LEFT);
					state++;
					break;
			
			default: 
					state++;
				break;
		}
		g.setClip(0,0,screen.screenWidth(),screen.screenHeight());
	}


}
