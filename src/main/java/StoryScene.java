/*
 * Plays a scripted cutscene for one stage. A static byte script of commands shows text, starts
 * sprite animations, opens framed message boxes and switches falling particle effects on and off,
 * one entry at a time. Callers are expected to run setStage to pick the stage and seed the
 * particles, then setPhase(0) to size the board and load backgrounds and tiles, then setPhase(1)
 * to find the stage's script block and load its sprites and frames. After that come repeated tick
 * and paint calls, with keyEvent feeding input flags. tick returns -1 while the scene runs and 0
 * when it reaches an end entry or an ending command; setPhase(2) marks the scene finished so
 * getStatus reports 0 and release drops the loaded assets.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScene
{
	/**
	 * menuLabels and menuIcons are parallel arrays of eleven entries each: when command 7 builds a
	 * box, label t found in the message text is replaced by icon t.
	 */
	public StoryScene(TextPainter canvasPainter, TextPainter captionPainter, SoundManager soundManager)
	{
		menuLabels = (new String[] {
			DeviceInfo.getText(117), DeviceInfo.getText(118), DeviceInfo.getText(119), DeviceInfo.getText(122), DeviceInfo.getText(124), DeviceInfo.getText(120), DeviceInfo.getText(121), DeviceInfo.getText(123), DeviceInfo.getText(114), DeviceInfo.getText(116), DeviceInfo.getText(115)
		});
		menuIcons = (new Image[] {
			DeviceInfo.getImage(131081), DeviceInfo.getImage(131084), DeviceInfo.getImage(131089), DeviceInfo.getImage(131082), DeviceInfo.getImage(131085), DeviceInfo.getImage(131086), DeviceInfo.getImage(131087), 
			DeviceInfo.getImage(131090), DeviceInfo.getImage(131092), DeviceInfo.getImage(131091), DeviceInfo.getImage(131083)
		});
		this.canvasPainter = canvasPainter;
		textPainter = captionPainter;
	}

	public final int tick(int diffTime)
	{
		// Commands are registered again on every tick: a stage above 8 gets only command 1, and
		// other stages get 12, which skips, and 14, which ends the scene.
		DeviceInfo.clearCommands();
		if(stage > 8)
			DeviceInfo.addCommand(1, 0);
		else {
			DeviceInfo.addCommand(12, 0);
			DeviceInfo.addCommand(14, 0);
		}
		menuActive = false;

	    // lastKey holds the last command event from keyEvent and stays set until reset() runs on
	    // an advance or in setStage, so an ending command returns 0 on the next tick before any
	    // script work.
	    boolean ending = (lastKey == 14) || (lastKey == 1);

	    if(!ending){
			if(menu != null)
				menu.update(diffTime);
			screenWidth = DeviceInfo.getScreenWidth();
			screenHeight = DeviceInfo.getScreenHeight();
			scrollX = 0;
			scrollY = 0;
		    boolean advance = false;
		    // Each script entry is a command byte followed by arguments. Returning -1 keeps the
		    // scene running, and 0 ends it. An entry advances only when advance is set, so commands
		    // 3, 4 and 7 stay on the same entry across ticks until their condition holds.
		    byte entry[] = script[scriptIndex];
		    int l;
		    // the first byte of a script entry is its command
		    switch(entry[0]){
		    default:
			    break;
		    // Arguments come in (slot, animation) pairs, so {1, 0, 0, 2, 0} starts animation 0 on
		    // slots 0 and 2 and makes both visible. Slot 3 has no sprite sheet (its spriteResIds
		    // value is -1), so a pair naming it is skipped.
		    case 1:
			    for(l = 1; l < entry.length; l += 2)
				     if(entry[l] != 3)
				     {
					     sprites[entry[l]].playAnimation(entry[l + 1], 0);
					     spriteVisible[entry[l]] = true;
				     }

			    advance = true;
			    break;
		    case 2:
			    showText = true;
			    // The argument indexes textIds, so argument 0 shows text id 125.
			    text = DeviceInfo.getText(textIds[entry[1]]);
			    advance = true;
			    break;
		    case 3:
			    // textTimer is -1 when no wait is running. The first tick arms it to entry[1] *
			    // 100 without subtracting, later ticks count it down by diffTime, and the entry
			    // advances once it drops below zero, which leaves it negative for the next wait.
			    // {3, 15} waits 1500 diffTime units.
			    if(textTimer < 0)
			    {
				    textTimer = entry[1] * 100;
				    break;
			    }
			    textTimer -= diffTime;
			    if(textTimer < 0)
				    advance = true;
			    break;
		    case 4:
			    // Holds until an accept key or the skip command sets skipRequested.
			    if(skipRequested)
				    advance = true;
			    break;
		    case 5:
			    showText = false;
			    advance = true;
			    break;
		    case 6:
			    spriteVisible[entry[1]] = false;
			    advance = true;
			    break;
		    case 10:
			    return 0;
		    case 7:
			    // The arguments are the theme (frame set, and also the sprite slot that speaks),
			    // the text index, and an optional talking animation that defaults to 1. Theme 3
			    // has no sprite and uses a taller box.
			    theme = entry[1];
			    byte animation = 1;
			    if(entry.length > 3)
					animation = entry[3];
			    int boxWidth = (DeviceInfo.getScreenWidth()*9)/10;
			    // The box is 70% of the screen height for theme 3 and 50% otherwise, so a
			    // 320-pixel screen gives 224 or 160.
			    int boxHeight = (screenHeight * (theme == 3 ? 70 : 50))/100;
			    int extraHeight = 0;
			    if(theme == 3)
				    extraHeight = (frameImages[theme][1].getHeight() >> 1) << 2;
			    // The menu is kept across the ticks this entry waits, so it is built only once;
			    // advancing sets menu back to null, so the next box starts fresh.
			    if(menu == null)
			    {
				    menu = new MessageMenu();
				    int columns = 3;
				    if(theme == 3)
					    columns = 2;
				    menu.setStyle(1, 20, columns);
				    menu.setPainters(canvasPainter, canvasPainter, canvasPainter);
				    // split the text at icon tokens, each token becomes an icon row
				    String rest = DeviceInfo.getText(textIds[entry[2]]);
				    int line = 0;
				    boolean done = false;
				    while(!done)
				    {
					    int pos = Integer.MAX_VALUE;
					    int token = -1;
					    // Every label is tried and the earliest match is kept. Because the loop
					    // runs from the last label down and replaces only on a strictly smaller
					    // index, a tie goes to the higher-numbered label.
					    for(int t = menuLabels.length; --t >= 0;)
					    {
						    int index = rest.indexOf(menuLabels[t]);
						    if(index != -1 && index < pos)
						    {
							    pos = index;
							    token = t;
						    }
					    }
					    if(pos != Integer.MAX_VALUE)
					    {
						    String head = rest.substring(0, pos);
						    rest = rest.substring(pos + menuLabels[token].length());
						    menu.setLine(line++, 1, head, null, 0);
						    menu.setIconLine(line, new int[] {50, -1, 50}, new int[] {0, 3, 0}, null, new Image[] {null, menuIcons[token], null});
						    line++;
						    continue;
					    }
					    done = true;
				    }
				    if(rest.length() > 0)
					    menu.setLine(line, 1, rest, null, 0);
				    menu.setSize(boxWidth, boxHeight + extraHeight);
			    }
			    // The speaker's talking animation is restarted on every tick while the box waits;
			    // on skip it switches to animation 0 before advancing.
			    if(theme != 3)
				     sprites[theme].playAnimation(animation, 0);
			    menuActive = true;
			    if(skipRequested){
					if(theme != 3)
						sprites[theme].playAnimation(0, 0);
					advance = true;
				}
			    break;
		    case 8:
			    // The listed slots are painted in that order and the rest of drawOrder is filled
			    // with -1, which stops paint's loop. {8, 3, 2, 0} draws slot 3, then 2, then 0,
			    // and sets the last two places to -1.
			    for(l = 0; l < drawOrder.length; l++)
				     if(l < entry.length - 1)
					      drawOrder[l] = entry[l + 1];
				     else
					      drawOrder[l] = -1;

			    advance = true;
			    break;
		    case 9:
			    advance = true;
			    break;
		    case 11:
			    // Replaces both background halves by index into backLeftIds and backRightIds and
			    // turns off the mirrored layout.
			    flipped = false;
			    backLeft = DeviceInfo.getImage(backLeftIds[entry[1]]);
			    backRight = DeviceInfo.getImage(backRightIds[entry[1]]);
			    advance = true;
			    break;
		    case 12:
			    effectsEnabled = true;
			    advance = true;
			    break;
			case 13:
			    effectsEnabled = false;
			    advance = true;
			    break;
		    }
		    // Advancing clears the menu, the skip request and all key state, so a single press
		    // cannot skip more than one entry.
		    if(advance)
		    {
			    scriptIndex++;
			    menu = null;
			    skipRequested = false;
			    reset();
		    }
		    // Animation frames step once each time 100 diffTime units have passed. Any overshoot
		    // is dropped, because frameTimer is set back to 100 rather than topped up.
		    frameTimer -= diffTime;
		    if(frameTimer <= 0){
				frameTimer = 100;
				if(effectsEnabled){
					for(l = 0; l < effects.length; l++)
						 effects[l].nextFrame();

					// each particle is x, y and falling speed
					for(int k2 = 0; k2 < particles.length; k2 += 3){
						particles[k2 + 1] += particles[k2 + 2];
					     if(particles[k2 + 1] > DeviceInfo.getScreenHeight() + 50){
							 particles[k2] = (short)GameScreen.random(DeviceInfo.getScreenWidth());
							 particles[k2 + 1] = (short)(GameScreen.random(40) - 100);
							 particles[k2 + 2] = (short)GameScreen.random(40);
							 if(k2 >= particles.length / 2)
								  particles[k2 + 2] += 40;
						}
					     effects[k2 / 3].setPosition(particles[k2], particles[k2 + 1]);
					}
				}
				for(l = sprites.length; --l >= 0;)
					 if(sprites[l] != null && spriteVisible[l])
						  sprites[l].nextFrame();
			}
			// Direction bits in keyHoldFlags are cleared once a tick has seen them. Bit 16 (key 5
			// or an accept command) or the skip command 12 sets skipRequested, which commands 4
			// and 7 wait for.
			if((keyFlags & 4) != 0 || (keyHoldFlags & 4) != 0)
				keyHoldFlags &= -5;
			if((keyFlags & 8) != 0 || (keyHoldFlags & 8) != 0)
				keyHoldFlags &= -9;
			if((keyFlags & 1) != 0 || (keyHoldFlags & 1) != 0)
				keyHoldFlags &= -2;
			if((keyFlags & 2) != 0 || (keyHoldFlags & 2) != 0)
				keyHoldFlags &= -3;
			if((keyFlags & 16) != 0 || (keyHoldFlags & 16) != 0 || lastKey == 12){
				skipRequested = true;
				keyHoldFlags &= -3;
			}
			return -1;
	    } else {
		    return 0;
	    }
	}

	public final void setPhase(int l)
	{
		// Phase 0 lays out the board and loads images, phase 1 positions the script and loads the
		// stage's sprites, and phase 2 marks the scene finished.
		switch(l)
		{
		case 0:
			flipped = false;
			GameScreen.boardWidth = DeviceInfo.getScreenWidth();
			GameScreen.boardHeight = DeviceInfo.getScreenHeight();
			// A screen narrower than it is tall gives a 14 by 19 portrait grid; a square or wider
			// screen gives 19 by 14 landscape.
			if(GameScreen.boardWidth < GameScreen.boardHeight) {
				GameScreen.columns = 14;
				GameScreen.rows = 19;
				GameScreen.landscape = false;
			} else {
				GameScreen.columns = 19;
				GameScreen.rows = 14;
				GameScreen.landscape = true;
			}

			effectsEnabled = false;
			menu = null;
			backLeft = DeviceInfo.getImage(backLeftIds[stage]);
			backRight = DeviceInfo.getImage(backRightIds[stage]);
			// The stage whose left background id is 393217 gets the mirrored layout in paint.
			if(backLeftIds[stage] == 393217)
				flipped = true;
			tileImage = DeviceInfo.getImage(327727);
			tileImageAlt = DeviceInfo.getImage(327689);
			Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
			try {
				new TextPainter(font, 0x69340D, -1);
		    } catch(IOException exception){
			}

		    break;
		case 1:
		    int k = -1;
		    // Command-0 entries mark the start of each stage's block, and the stage-th one
		    // (counting from 0) becomes scriptIndex. Stage 2 matches {0, 0, 1, 2} at index 31; if
		    // nothing matches, scriptIndex keeps its earlier value.
		    for(int i1 = 0; i1 < script.length; i1++)
		        if(script[i1][0] == 0)
		        {
		            k++;
		            if(k == stage)
		            {
		                scriptIndex = i1;
		                break;
		            }
		        }

		    byte entry[] = script[scriptIndex];
		    showText = false;
		    menuActive = false;
		    textTimer = -1;
		    // All sprites start hidden, and drawOrder returns to 0..4 until a command 8 changes
		    // it.
		    for(int j = 0; j < spriteVisible.length; j++)
		    {
		        spriteVisible[j] = false;
		        drawOrder[j] = (byte)j;
		    }

		    try {
				effectsSheet = ResourceLoader.load(65615, false, loadContext);
			} catch(Exception exception)
			{
			}
			// The first three effects use animation 1 and the last three animation 0; the last
			// three particles are also the ones given 40 extra speed.
			for(int j1 = 0; j1 < effects.length; j1++)
			{
				effects[j1] = new Listener(effectsSheet, 0, 0);
				if(j1 < effects.length / 2)
				     effects[j1].setAnimation(1);
				else
				     effects[j1].setAnimation(0);
			}

			// Each argument is a slot to load: its sprite sheet when spriteResIds has one, and
			// every piece of its message-box theme from frameIndexTable. A failed sheet load is
			// ignored and leaves sheet null.
			for(int k1 = 1; k1 < entry.length; k1++)
			{
				byte slot = entry[k1];
				if(spriteResIds[slot] > -1)
				{
					Bitmap sheet = null;
				    try {
					sheet = ResourceLoader.load(spriteResIds[slot], false, loadContext);
				    } catch(Exception e) {
				    }
				
				    sprites[slot] = new Listener(sheet, 0, 0);
				    sprites[slot].setAnimation(0);
				}

				for(int l1 = 0; l1 < frameImages[slot].length; l1++)
					if(frameIndexTable[slot][l1] > 0)
					     frameImages[slot][l1] = DeviceInfo.getImage(frameIndexTable[slot][l1]);

			}

			// Moves past the command-0 entry, so tick starts on the first real command.
			scriptIndex++;
			menu = null;
			break;
		case 2:
			finished = true;
			break;
		}
	}

	/**
	 * Returns 0 once setPhase(2) has run and 3 otherwise.
	 */
	public final int getStatus()
	{
		if(finished)
			return 0;
		else
			return 3;
	}

	public final void release()
	{
		// The menu and effects sheet are always dropped. Sprites, frames, the left background, the
		// tile and the effects are dropped only after the scene has finished, and this also clears
		// finished so a second call skips that part.
		menuActive = false;
		menu = null;
		if(finished)
		{
			finished = false;
			for(int k = 0; k < sprites.length; k++){
				sprites[k] = null;
				for(int i1 = 0; i1 < frameImages[k].length; i1++)
					 frameImages[k][i1] = null;
			}

			backLeft = null;
			tileImage = null;
			for(int j = 0; j < effects.length; j++)
				 effects[j] = null;

		}
		effectsSheet = null;
	}

	public final void paint(Graphics graphics)
	{
		int width = DeviceInfo.getScreenWidth();
		int height = DeviceInfo.getScreenHeight();

		graphics.setColor(0x202020);
		graphics.fillRect(0, 0, width, height);
		int sceneWidth = this.screenWidth;
		int sceneHeight = this.screenHeight;
		// When flipped, anchor 24 (top-right) puts backLeft against the right screen edge and
		// backRight directly to its left. Otherwise anchor 20 (top-left) puts backLeft at x 0 and
		// backRight after it.
		if(flipped)
		{
			graphics.drawImage(backRight, width-backLeft.getWidth(), 0, 24);
			graphics.drawImage(backLeft, width, 0, 24);
		} else {
			graphics.drawImage(backLeft, 0, 0, 20);
			graphics.drawImage(backRight, 0 + backLeft.getWidth(), 0, 20);
		}
		if(showText){
			String lines[] = MessageMenu.wrapText(text, textPainter, width);
			for(int i2 = 0; i2 < lines.length; i2++){
				// The lines are centred horizontally and as a block vertically: with 3 lines of
				// height 12 on a 200-pixel screen, the first line's top is at 100 - 18 = 82.
				textPainter.drawString(graphics, lines[i2], width >> 1, height / 2 - (lines.length * canvasPainter.getLineHeight()) / 2 + i2 * canvasPainter.getLineHeight(), 17);
			}
		}
		if(effectsEnabled)
			for(int j2 = 0; j2 < effects.length; j2++)
				 effects[j2].paint(graphics);

		// Stops at the first -1 written by command 8. Slot 0 is placed at (0, screenHeight) and
		// the other slots at (screenWidth, screenHeight), using the size last read in tick.
		for(int k2 = 0; k2 < drawOrder.length; k2++)
		{
			byte slot = drawOrder[k2];
			if(slot < 0)
				break;
			if(sprites[slot] != null && spriteVisible[slot])
			{
					switch(slot){
					default:
						sprites[slot].setPosition(sceneWidth + 0, sceneHeight + 0);
					    break;

					case 0:
						sprites[slot].setPosition(0, sceneHeight + 0);
						break;
					}
				sprites[slot].paint(graphics);
			}
		}
		if(menuActive)
			drawMenu(graphics);
	}

	private void reset()
	{
		lastKey = -1;
		keyFlags = 0;
		keyHoldFlags = 0;
	}

	public final void keyEvent(int key, int eventType)
	{
		// Event 0 is a press, 1 a release and 3 a command. A press sets its bit in both keyFlags
		// and keyHoldFlags; a release clears it only from keyFlags, so a quick tap still shows in
		// keyHoldFlags until tick consumes it.
		if(menu != null)
			menu.keyEvent(key, eventType);
		int code = DeviceInfo.getKeyChar(key);
		// A '5' press and a command of type 0 both count as accept, bit 16.
		boolean accept = (eventType == 0 && code == 53) ||
			(eventType == 3 && DeviceInfo.getCommandType(key) == 0);

		if(accept){
			keyFlags |= 16;
			keyHoldFlags |= 16;
		}

		if(eventType == 0 || eventType == 1){
			int mask = 0;
			switch(code){
			default:
				break;
			case 50: // '2'
				mask = 4;
				break;

			case 52: // '4'
				mask = 1;
				break;

			case 53: // '5'
				mask = 16;
				break;

			case 54: // '6'
				mask = 2;
				break;

			case 56: // '8'
				mask = 8;
				break;
			}
			if(eventType != 0){
				keyFlags &= ~mask;
				return;
			}
			keyFlags |= mask;
			keyHoldFlags |= mask;
		} else if (eventType == 3){
			lastKey = key;
		}
	}

	public final void setStage(byte stage)
	{
		// stage indexes the 13-entry background tables and picks the stage-th script block in
		// setPhase(1). The particles are seeded the same way tick respawns them.
		this.stage = stage;
		finished = false;
		for(int j = 0; j < particles.length; j += 3)
		{
		    particles[j] = (short)GameScreen.random(DeviceInfo.getScreenWidth());
		    particles[j + 1] = (short)(GameScreen.random(40) - 100);
		    particles[j + 2] = (short)GameScreen.random(40);
		    if(j >= particles.length / 2)
		    	 particles[j + 2] += 40;
		}

		reset();
	}

	private void drawMenu(Graphics graphics)
	{
		// Pieces 0 to 7 of frameImages[theme] go clockwise from the top-left corner, with corners
		// at even indices and edges at odd ones; piece 8 is an extra bottom ornament. The inner
		// area starts one left-border width in and 10% of the screen height down.
		int menuOffset = 0;
		if(theme == 3)
			menuOffset = frameImages[theme][1].getHeight();
		int left = 0 + frameImages[theme][7].getWidth();
		int top = screenHeight * 10 / 100;
		int innerWidth = screenWidth - frameImages[theme][3].getWidth() - frameImages[theme][7].getWidth();
		int innerHeight = screenHeight * (theme == 3 ? 70 : 50) / 100;

		// top border
		int width = frameImages[theme][1].getWidth();
		int height = frameImages[theme][1].getHeight();
		// Each edge is tiled past its length and clipped to its own strip, and the loops here that
		// run to top + innerHeight rely on the clip to trim the surplus. The top edge hangs above
		// top through anchor 36 (bottom-left).
		graphics.setClip(left, top - height, innerWidth, height);
		for(int i = 0; i < innerWidth + width; i += width)
			graphics.drawImage(frameImages[theme][1], left + i, top, 36);

		// right border
		width = frameImages[theme][3].getWidth();
		height = frameImages[theme][3].getHeight();
		graphics.setClip(left + innerWidth, top, width, innerHeight);
		for(int i = 0; i < top + innerHeight; i += height)
			graphics.drawImage(frameImages[theme][3], left + innerWidth, top + i, 20);

		// bottom border
		width = frameImages[theme][5].getWidth();
		graphics.setClip(left, top + innerHeight, innerWidth, frameImages[theme][5].getHeight());
		for(int i = 0; i < innerWidth + width; i += width)
			graphics.drawImage(frameImages[theme][5], left + i, top + innerHeight, 20);

		// left border
		width = frameImages[theme][7].getWidth();
		height = frameImages[theme][7].getHeight();
		graphics.setClip(left - width, top, width, innerHeight);
		for(int i = 0; i < top + innerHeight; i += height)
			graphics.drawImage(frameImages[theme][7], left, top + i, 24);

		// background tiles
		int tileWidth = theme == 3 ? tileImageAlt.getWidth() : tileImage.getWidth();
		int tileHeight = theme == 3 ? tileImageAlt.getHeight() : tileImage.getHeight();
		graphics.setClip(left, top, innerWidth, innerHeight);
		// Tiling to innerWidth + tileWidth covers a last partial tile, which the clip then trims.
		for(int x = 0; x < innerWidth + tileWidth; x += tileWidth)
			for(int y = 0; y < innerHeight + tileHeight; y += tileHeight)
				graphics.drawImage(theme == 3 ? tileImageAlt : tileImage, left + x, top + y, 20);

		// corners
		graphics.setClip(0, 0, DeviceInfo.getScreenWidth(), DeviceInfo.getScreenHeight());
		graphics.drawImage(frameImages[theme][0], left, top, 40);
		graphics.drawImage(frameImages[theme][2], left + innerWidth, top, 36);
		graphics.drawImage(frameImages[theme][4], left + innerWidth, top + innerHeight, 20);
		graphics.drawImage(frameImages[theme][6], left, top + innerHeight, 24);
		// Piece 8 sits on the bottom-right corner for theme 3 and is centred on the bottom edge
		// otherwise.
		if(theme == 3)
			graphics.drawImage(frameImages[theme][8], left + innerWidth, top + innerHeight, 40);
		else
			graphics.drawImage(frameImages[theme][8], DeviceInfo.getScreenWidth() >> 1, top + innerHeight, 17);
		if(menu != null){
			// Subtraction binds tighter than >>, so x is (screenWidth - menuWidth) / 2.
			int x = DeviceInfo.getScreenWidth() - menu.getWidth() >> 1;
			menu.paint(graphics, x, top - menuOffset);
		}
	}

	private int frameTimer;
	/**
	 * One row per theme slot, holding nine image ids in drawMenu's piece order; only positive ids
	 * are loaded.
	 */
	private static final int frameIndexTable[][] = {
		{ 327709, 327714, 327710, 327715, 327712, 327716, 327711, 327717, 327713 }, 
		{ 327692, 327696, 327691, 327697, 327693, 327698, 327694, 327699, 327695 }, 
		{ 327701, 327705, 327700, 327706, 327702, 327707, 327703, 327708, 327704 }, 
		{ 327681, 327685, 327682, 327688, 327684, 327686, 327683, 327687, 327690 }, 
		{ 327719, 327723, 327718, 327724, 327720, 327725, 327721, 327726, 327722 }
	};
	private Image tileImage;
	private Image tileImageAlt;
	private LoadContext loadContext = new LoadContext();
	private Listener sprites[] = new Listener[5];
	private Image frameImages[][] = new Image[5][9];
	private boolean spriteVisible[] = new boolean[5];
	private byte drawOrder[] = new byte[5];
	private String text;
	private boolean showText;
	private int theme;
	private boolean menuActive;
	private int textTimer;
	private TextPainter canvasPainter;
	private Image backLeft;
	private Image backRight;
	private byte stage;
	private int scriptIndex;
	/**
	 * Each stage block starts with a command-0 entry listing the slots to load and ends with
	 * command 10.
	 */
	private static final byte script[][] = {
			{0, 0, 2, 3}, {2, 0}, {4}, {5}, {8, 3, 2, 0}, {1, 0, 0, 2, 0}, {7, 0, 1}, 
			{7, 2, 2}, {8, 2, 0, 3}, {7, 3, 3, 3}, {8, 3, 2, 0}, {6, 3}, {7, 0, 4, 2}, {7, 2, 5}, {1, 3, 3}, 
			{8, 2, 0, 3}, {7, 3, 6}, {8, 3, 2, 0}, {6, 3}, {7, 0, 7}, {7, 2, 8}, {10}, {0, 0, 1}, {1, 0, 0, 1, 0}, 
			{7, 0, 9}, {7, 1, 10}, {7, 0, 11}, {7, 1, 12, 4}, {7, 0, 13, 4}, {7, 1, 14, 3}, {10}, {0, 0, 1, 2}, 
			{1, 0, 0, 1, 0}, {7, 1, 15, 2}, {7, 0, 16}, {7, 1, 17}, {6, 1}, {1, 2, 0}, {7, 2, 18}, {7, 0, 19}, 
			{7, 2, 20}, {10}, {0, 0, 1}, {1, 0, 0, 1, 0}, {7, 1, 21}, {7, 0, 22}, {7, 1, 23}, {7, 0, 24}, {7, 1, 25, 3}, 
			{10}, {0, 0, 1, 2}, {1, 0, 0, 1, 0}, {7, 1, 26}, {6, 0}, {7, 1, 27, 3}, {6, 1}, {1, 0, 0}, {1, 2, 0}, 
			{7, 2, 28}, {7, 0, 29}, {7, 2, 30}, {10}, {0, 0, 1, 2}, {1, 0, 0, 2, 0}, {7, 0, 31, 2}, {7, 2, 32, 3}, 
			{7, 2, 33, 5}, {1, 2, 3}, {7, 0, 34}, {7, 2, 35, 5}, {1, 2, 3}, {7, 0, 36}, {10}, {0, 0, 2}, 
			{1, 0, 0, 2, 0}, {7, 0, 37}, {7, 2, 38}, {7, 0, 39, 3}, {7, 0, 40}, {7, 2, 41}, {7, 0, 42}, {10}, {0, 0, 1}, 
			{1, 0, 0, 1, 0}, {7, 1, 43, 3}, {7, 0, 44}, {7, 1, 45, 4}, {7, 0, 46}, {7, 1, 47}, {10}, {0, 0, 1, 4}, {12}, 
			{1, 0, 0, 1, 0}, {7, 1, 48}, {7, 0, 49}, {7, 1, 50}, {7, 0, 51}, {7, 1, 52}, {7, 0, 53}, {7, 1, 54}, 
			{7, 0, 55}, {7, 1, 56}, {7, 0, 57}, {7, 1, 58}, {7, 0, 59}, {6, 1}, {13}, {11, 0}, {1, 0, 0, 4, 0}, 
			{7, 0, 60, 3}, {7, 4, 61}, {7, 0, 62}, {7, 4, 63}, {7, 4, 64}, {7, 0, 65}, {7, 4, 66}, {7, 0, 67}, {10}, 
			{0, 3}, {1, 3, 0}, {9, 3}, {1, 3, 2}, {7, 3, 68}, {10}, {0, 3}, {1, 3, 0}, {9, 3}, {1, 3, 2}, {7, 3, 69}, 
			{10}, {0, 3}, {1, 3, 0}, {9, 3}, {1, 3, 2}, {7, 3, 70}, {10}, {0, 3}, {1, 3, 0}, {9, 3}, {1, 3, 2}, 
			{7, 3, 71}, {10}
	};
	/**
	 * Maps a script text argument to a DeviceInfo text id.
	 */
	private static final int textIds[] = {
			125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 
			140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 
			155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 
			170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 
			185, 186, 187, 188, 189, 190, 191, 192, 193, 194, 195, 196
	};
	private static String menuLabels[];
	private boolean finished;
	/**
	 * keyFlags tracks the bits currently held down, while keyHoldFlags keeps each press until tick
	 * or reset clears it.
	 */
	private int keyFlags;
	private int keyHoldFlags;
	private boolean skipRequested;
	private Bitmap effectsSheet;
	private Listener effects[] = new Listener[6];
	/**
	 * Six (x, y, speed) triples, one per effect.
	 */
	private short particles[] = new short[18];
	private boolean effectsEnabled;
	/**
	 * -1 means no command event is pending.
	 */
	private int lastKey = -1;
	private int screenWidth, screenHeight;
	private int scrollX, scrollY;
	private MessageMenu menu;
	private TextPainter textPainter;
	private Image menuIcons[];
	private boolean flipped;
	private static final int spriteResIds[] = {
			65616, 65619, 65617, -1, 65618
	};
	/**
	 * Indexed by stage in setPhase(0) and by command 11's argument.
	 */
	private static final int backLeftIds[] = {
			327747, 327747, 327747, 327748, 327748, 393216, 393216, 
			393217, 393217, 327747, 327748, 393216, 
			393217
	};
	private static final int backRightIds[] = {
			327748, 327748, 327748, 393216, 393216, 393217, 393217, 393216, 
			393216, 327748, 393216, 393217, 393216
	};
}
