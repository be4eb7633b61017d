/*
 * Passes every key event through a fixed code table before handing it to the uppercase hooks,
 * which do nothing unless a subclass overrides them. getGameAction maps the translated codes and
 * the number keys to Canvas actions.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

import com.nokia.mid.ui.FullCanvas;

/**
 * Full screen canvas that translates Motorola key codes into Nokia Full UI key codes,
 * so subclasses receive Nokia keys through KEYPRESSED, KEYRELEASED and KEYREPEATED.
 */
public abstract class FullCn extends FullCanvas {

	private int translateMotoKeyToNokiaFull(int keyCode)
	{
		// Both signs of each listed code are accepted. For example, 6 or -6 becomes -2, and any
		// other code passes through unchanged.
		switch (keyCode)
		{
		case -1:
		case 1:
			return -1;
		case -2:
		case 2:
			return -3;
		case -6:
		case 6:
			return -2;
		case -5:
		case 5:
			return -4;
		case -21:
		case 21:
			return -6;
		case -20:
		case 20:
			return -5;
		case -22:
		case 22:
			return -7;
		default:
			return keyCode;
		}
	}

	public void KEYPRESSED(int keyCode)
	{
	}
	
	public void keyPressed(int keyCode)
	{
		KEYPRESSED(translateMotoKeyToNokiaFull(keyCode));
	}
	
	public void KEYRELEASED(int keyCode)
	{
	}
	
	public void keyReleased(int keyCode)
	{
		KEYRELEASED(translateMotoKeyToNokiaFull(keyCode));
	}
	
	public void KEYREPEATED(int keyCode)
	{
	}
	
	public void keyRepeated(int keyCode)
	{
		KEYREPEATED(translateMotoKeyToNokiaFull(keyCode));
	}
	
	public int getGameAction(int keyCode)
	{
		// 50, 56, 52, 54 and 53 are KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6 and KEY_NUM5. Any other
		// code returns 0 rather than a Canvas action.
		switch (keyCode) {
		case 50:
		case -1:
			return Canvas.UP;
		case 56:
		case -2:
			return Canvas.DOWN;
		case 52:
		case -3:
			return Canvas.LEFT;
		case 54:
		case -4:
			return Canvas.RIGHT;
		case 53:
		case -5:
			return Canvas.FIRE;
		}
		
			return 0;
	}
	
	public int getWidth()
	{
		// Reports 128 whatever the real screen size is, and getHeight does the same.
		return 128;
	}
	
	public int getHeight()
	{
		return 128;
	}
	
	protected FullCn()
	{
		setFullScreenMode(true);
	}

}
