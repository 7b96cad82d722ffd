/*
 * Runs the front-end screens of a quiz game. setupScreen prepares state whenever GameState.screen
 * changes, updateScreen reads input once per tick and picks the next screen, and paintScreen draws
 * the current screen. The three share static state held here and in GameState, Menu and Dialog,
 * such as title bar geometry, the name-entry cursor and the leaderboard rows. Many screens leave
 * in two steps: a key sets GameState.exitRequested, and the screen changes only once
 * GameState.transitionDone becomes true. setupScreen clears both flags, so it has to run before a
 * screen's first update. All drawing assumes a 208-pixel square canvas and takes text heights from
 * Draw.metrics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class QuizScreens
{
    // Menu strings.
    public static final byte[][] introTexts = new byte[][] {
    };

    public static final byte[][] menuTexts = new byte[][] {
    };

    /**
     * Two-entry item table that showText hands to Menu.setup; screen 75 uses it, while
     * confirmIcons serves screens 62, 70 and 72 and alertIcons serves screens 69 and 71.
     */
    public static final byte[][] promptIcons = new byte[][] {
        new byte[] { 8 },
        new byte[] { 7 }
    };

    public static final byte[][] confirmIcons = new byte[][] {
        new byte[] { 8 },
        new byte[] { 7 }
    };

    public static final byte[][] alertIcons = new byte[][] {
        new byte[] { 32 },
        new byte[] { 33 }
    };

    public static final byte[][] outroTexts = new byte[][] {
    };

    public static final byte[][] setupTexts = new byte[][] {
    };

    public static final byte[][] hintTexts = new byte[][] {
    };

    // Intro frames.
    public static final int[] optionValues = new int[] { 11, 10, 58 };
    /**
     * Screen 53 shows one frame per 30 ticks of GameState.elapsed. bgColors supplies the fill
     * colour and optionValues, just above, supplies the icon drawn at the centre; both use the
     * same frame index. With three frames the screen moves on once elapsed reaches 90.
     */
    public static final int[] bgColors = new int[] { 0xFFFFFF, 0x000000, 0x000000 };

    // Paged text viewer.
    public static int headerShift = 0;
    /**
     * Selection that drawCursor last saw. Setting it to -1 makes the next draw treat the selection
     * as new, which restarts the headerShift bounce.
     */
    public static int lastMenuIndex = 0;
    public static final short[][] pageLines = new short[][] {
    };
    /**
     * Number of pages on screen 65. Advancing past the last page returns to screen 60.
     */
    public static final int pageLineCount = pageLines.length;
    public static int currentPage = 0;
    /**
     * Used as the y of the first line on the current page, centred vertically as (208 - lines *
     * (metrics[1] - 2) + 2) / 2.
     */
    public static int pageTextX = 0;

    // Wrapped text viewer.
    public static final short[][] lines = new short[][] {
    };
    /**
     * Per-entry argument passed with the matching lines[] entry to Draw.measureBlock and
     * Draw.drawTextBlock.
     */
    public static final byte[][] lineOffsets = new byte[][] {
    };
    public static final int lineCount = lines.length;
    public static final int lineHeight = Draw.metrics[1] - 2;
    public static int currentLine = 0;
    /**
     * Top y of the text block on screen 66, centred in the band from topMargin + 1 to 194.
     */
    public static int lineX = 0;

    // Layout metrics and title bar state.
    public static final int itemHeight = Draw.metrics[0];
    public static final int itemPad = Draw.metrics[3];
    public static final int topMargin = Draw.metrics[0] + 2;
    public static String pageTitle = null;

    /**
     * textIds and textLines are one-element arrays, so a single free-text message can go through
     * the array-based Draw.measureBlock and Draw.drawTextBlock. A non-null textLines[0] selects
     * the red message bar in drawTitle.
     */
    public static short[] textIds = new short[1];

    public static String[] textLines = new String[1];
    public static int titleY = 0;
    public static int titleHeight = 0;
    public static int titleWidth = 0;

    /**
     * drawTitle halves titleWidth and titleHeightPrev on every paint. The bar therefore grows from
     * zero height to titleHeight while the title text slides in from the left.
     */
    public static int titleHeightPrev = 0;

    // Name entry screen layout.
    public static final int buttonHeight = Draw.metrics[0] + 6;
    public static final int footerHeight = Draw.metrics[3] + 4;
    /**
     * These split the height between topMargin and 194 in a 35:65 ratio. row1Y begins after the
     * first share. rowGap takes what remains of the second share after two 8-pixel bands, the
     * 28-pixel avatar row, the footer and the button, and divides it into three equal gaps.
     */
    public static final int leftColumnWidth = (194 - topMargin) * 35 / 100;
    public static final int rightColumnWidth = (194 - topMargin) * 65 / 100;
    public static final int rowGap = (rightColumnWidth - 8 * 2 - 28 - footerHeight - buttonHeight) / 3;
    public static final int contentTop = topMargin;
    /**
     * Centres a 28-pixel icon plus one text line within the first share; column2X + 14 is the y of
     * the roster icons.
     */
    public static final int columnGap = (leftColumnWidth - 28 - Draw.metrics[1]) / 2;
    public static final int column2X = contentTop + columnGap;
    public static final int row1Y = contentTop + leftColumnWidth;
    public static final int row1TextY = row1Y + 8 * 2 + rowGap + (28 - footerHeight) / 2;
    public static final int row2Y = row1Y + 8 * 2 + rowGap;
    public static final int row3Y = row1Y + 8 * 2 + rowGap + 28 + rowGap;
    public static final int digitsY = row3Y + footerHeight + 3;

    /**
     * Index of the player being edited on screen 67.
     */
    public static int entryIndex = 0;
    /**
     * When true, left and right cycle the avatar icon. When false, the four name letters are
     * edited.
     */
    public static boolean editing = false;
    /**
     * Counts frames down after a confirm key, and the edit mode flips when it reaches zero. During
     * exit it holds 199 (after backing out of the first player) or 99 (after the last name is
     * committed), and updateScreen compares these against 100.
     */
    public static int holdTimer = 0;

    // Name entry characters: A-Z, 0-9, space.
    public static final String[] charSet = new String[37];
    
    /**
     * Fills charSet so that index 0-25 is A-Z, 26-35 is 0-9 and 36 is space. entryChars stores
     * these indices, so 36 means a blank slot. Reusing the one char array is fine because the
     * String constructor copies it.
     */
    static 
    {
        final char[] one = new char[1];
        int index = 0;

        // Build charSet: A-Z, 0-9, space.
        for (int i = 0; i < 26; ++i)
        {
            one[0] = (char)('A' + i);

            charSet[index++] = new String(one);
        }
        for (int i = 0; i < 10; ++i)
        {
            one[0] = (char)('0' + i);

            charSet[index++] = new String(one);
        }

        one[0] = ' ';

        charSet[index] = new String(one);
    }
    
    /**
     * Four charSet indices for the name being typed, each cycled modulo 37.
     */
    public static byte[] entryChars = new byte[4];
    public static int cursor = 0;

    public static boolean hasSave = false;
    public static boolean hasContinue = false;
    public static boolean pendingFlag = false;
    /**
     * Chooses the leaderboard table row (0 or 1) and the heading text on screen 74. Screen 73 sets
     * it, and screen 64 copies QuizGame.multiplayer into it.
     */
    public static boolean soundOn = false;

    // High score tables per mode: labels, scores and avatar offsets.
    public static String[][] rankLabels = new String[2][];
    public static int[][] scores = new int[2][];
    /**
     * Two tables of four rows, indexed [table][rank]. The static block below fills every row with
     * "-" and zeros.
     */
    public static int[][] avatars = new int[2][];

    public static final int titleBase = 2 + Draw.metrics[0];
    /**
     * Divides the space between the heading and y 191 into four rows. firstRowY centres the first
     * row within its slot.
     */
    public static final int rowSpacing = (191 - titleBase - Draw.metrics[0]) / 4;
    public static final int firstRowY = titleBase + Draw.metrics[0] + 3 + rowSpacing / 2;
    public static final int highlightHeight = 6 + Draw.metrics[0];

    static 
    {
        for (int mode = 0; mode < 2; ++mode)
        {
            rankLabels[mode] = new String[4];
            scores[mode] = new int[4];
            avatars[mode] = new int[4];

            for (int row = 0; row < 4; ++row)
            {
                rankLabels[mode][row] = "-";
                scores[mode][row] = 0;
                avatars[mode][row] = 0;
            }
        }
    }

    /**
     * Horizontal offset for the rows that are not highlighted on screen 74. It starts at 104 and
     * is cut to two thirds each tick: 104, 69, 46, 30, 20, 13, 8, 5, 3, 2, 1, 0.
     */
    public static int scrollSpeed;
    public static int marqueeX = 0;
    public static int marqueeWidth = 0;
    public static int marqueeY = 0;
    public static int marqueeHeight = 0;
    public static int marqueeTextY = 0;
    /**
     * Marquee state used by startMarquee and drawMarquee. marqueeX moves 6 pixels left per frame.
     */
    public static String marqueeText = null;

    public static final int footerRowY = 12 + Draw.metrics[2];
    public static final int footerTextY = 10 + footerRowY;
    /**
     * Screen 52 draws its strip at footerBottomY, and the marquee sits 5 pixels lower with a
     * height of footerRowY.
     */
    public static final int footerBottomY = 201 - footerTextY;

    // Key sequence checked on the paged text screen.
    public static final int[] konamiSequence = new int[] { 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3 };

    /**
     * Number of keys matched so far against the twelve-step sequence. A wrong key resets it to 0.
     * sequenceDone is set once all twelve match, and nothing in this class clears it again.
     */
    public static int sequenceStep = 0;
    public static boolean sequenceDone = false;

    /**
     * Remembered selections. lastMenu is restored when screen 60 is set up, and lastChoice when
     * screen 73 is set up.
     */
    public static byte lastMenu = 0;
    public static byte lastChoice = 0;
	
	
	
	
	/**
	 * Clears keepMenu, exitRequested and transitionDone, then does the one-time setup for the new
	 * GameState.screen. Screen 64 does not stay: it calls setScreen again from here.
	 */
	public static void setupScreen()
	{
		GameState.keepMenu = false;
		GameState.exitRequested = false;
		GameState.transitionDone = false;
		
		switch(GameState.screen)
		{
			case 52:
			{
				// Starts the marquee in the footer band and shows dialog 0.
				startMarquee(footerBottomY + 5, footerRowY, GameState.screenLabels[61]);
				Dialog.clear();
				Dialog.show((byte)0,true,0);
			}
			break;
			case 53:
			{
				// Clears the screen, re-registers the backdrop layers in a fixed sequence, then
				// applies them with a single commitBackdrop.
				Draw.clearScreen();
				Draw.setBackdrop(0);
				Draw.setBackdropData(0, new byte[] {});
				Draw.setBackdrop(5);
				Draw.setBackdrop(15);
				Draw.setBackdrop(1);
				Draw.setBackdrop(6);
				Draw.setBackdrop(3);
				Draw.setBackdrop(13);
				Draw.setBackdrop(16);
				Draw.setBackdrop(10);
				Draw.setBackdrop(20);
				Draw.setBackdrop(12);
				Draw.setBackdrop(17);
				Draw.setBackdrop(8);
				Draw.setBackdrop(7);
				Draw.setBackdrop(2);
				Draw.setBackdrop(9);
				Draw.setBackdrop(11);
				Draw.setBackdrop(14);
				Draw.setBackdrop(21);
				Draw.setBackdrop(8);
				Draw.setBackdrop(4);
				Draw.setBackdrop(18);
				Draw.setBackdrop(19);
				Draw.setBackdrop(22);
				Draw.setBackdrop(23);
				Draw.setBackdropData(1, new byte[] {});
				Draw.setBackdropData(6, new byte[] {});
				Draw.setBackdropData(8, new byte[] {});
				Draw.setBackdropData(10, new byte[] {});
				Draw.commitBackdrop();
			}
			break;
			case 60:
			{
				// Returning from name entry (67), the transit screen 64 or the leaderboard (74)
				// sets GameState.keepMenu.
				if(GameState.previousScreen == 67 || GameState.previousScreen == 64 || GameState.previousScreen == 74)
				{
					GameState.keepMenu = true;
				}
				
				// The last main-menu item appears only when GameState.pageTitle is set. That item
				// (index 7) leads to screen 75, which passes the same value to
				// MIDlet.platformRequest.
				if(GameState.pageTitle == null)
				{
					showText(menuTexts, menuTexts.length - 1, null, null);
				}
				else
				{
					showText(menuTexts, menuTexts.length, null, null);
				}
				
				Menu.selectedIndex = lastMenu;
			}
			break;
			case 61:
			{
				showText(setupTexts, setupTexts.length, GameState.texts[2], null);

				// Shows the current Dialog value as item 0's setting, or 0 when Dialog holds no
				// value.
				if(!Dialog.hasValue)
				{
					Menu.itemValues[0] = 0;
				}
				else
				{
					Menu.itemValues[0] = (byte)Dialog.value;
				}

				lastMenuIndex = -1;
			}
			break;
			case 62:
			{
				showText(confirmIcons, confirmIcons.length, GameState.texts[31], null);
			}
			break;
			case 63:
			{
				showText(hintTexts, hintTexts.length, GameState.texts[38], null);
			}
			break;
			case 64:
			{
				// Only when arriving from screens 52 or 53 does it rebuild the backdrop; other
				// arrivals keep the current one.
				if(GameState.previousScreen == 52 || GameState.previousScreen == 53)
				{
					Draw.setBackdrop(0);
					Draw.setBackdrop(6);
					Draw.setBackdrop(1);
					Draw.setBackdrop(3);
					Draw.setBackdrop(5);
					Draw.setBackdrop(13);
					Draw.setBackdrop(16);
					Draw.setBackdrop(10);
					Draw.setBackdrop(20);
					Draw.setBackdrop(12);
					Draw.setBackdrop(17);
					Draw.setBackdrop(8);
					Draw.setBackdrop(7);
					Draw.setBackdrop(2);
					Draw.setBackdrop(9);
					Draw.setBackdrop(11);
					Draw.setBackdrop(21);
					Draw.setBackdrop(8);
					Draw.setBackdrop(4);
					Draw.setBackdrop(18);
					Draw.setBackdrop(19);
					Draw.setBackdropData(0, new byte[] {});
					Draw.setBackdropData(1, new byte[] {});
					Draw.setBackdropData(6, new byte[] {});
					Draw.setBackdrop(15);
					Draw.setBackdropData(8, new byte[] {});
					Draw.setBackdropData(10, new byte[] {});
					Draw.commitBackdrop();
				}

				lastMenu = 0;
				Startup.init();

				// Screen 64 passes straight through. With no new rank (insertRank of 4 or more) it
				// goes to the menu. Otherwise it goes to the leaderboard, and soundOn copies
				// multiplayer so the matching table is shown.
				if(QuizGame.insertRank >= 4)
				{
					GameState.setScreen(60);
				}
				else
				{
					GameState.setScreen(74);
					soundOn = QuizGame.multiplayer;
				}

				// Screen 52 already showed the dialog during its own setup, so it is not shown
				// again here.
				if(GameState.previousScreen != 52)
				{
					Dialog.clear();
					Dialog.show((byte)0,true,0);
				}
			}
			break;
			case 65:
			{
				// Only the step count is reset. A sequence already completed stays completed.
				sequenceStep = 0;
				pageTitle = GameState.texts[4];
				titleHeight = 2 + Draw.metrics[0];
				titleY = 1;
				titleWidth = Draw.measureText(0,pageTitle,0);
				titleHeightPrev = titleHeight;
				currentPage = 0;
				// Example: three lines with metrics[1] = 16 give (208 - 42 + 2) / 2 = 84 as the
				// first line's y.
				pageTextX = (208 - pageLines[currentPage].length * (Draw.metrics[1] - 2) + 2) / 2;
			}
			break;
			case 66:
			{
				pageTitle = GameState.texts[3];
				titleHeight = 2 + Draw.metrics[0];
				titleY = 1;
				titleWidth = Draw.measureText(0,pageTitle,0);
				titleHeightPrev = titleHeight;
				currentLine = 0;

				// The result is used as a line count, since it is multiplied by lineHeight below.
				int total = Draw.measureBlock(lines[currentLine], GameState.textStrings, lineOffsets[currentLine], 
					198, 1, -1);

				// Example: total 5, lineHeight 14, topMargin 16 gives 17 + (194 - 70 - 17) / 2 =
				// 70.
				lineX = topMargin + 1 + (194 - total * lineHeight - topMargin - 1) / 2;
			}
			break;
			case 67:
			{
				GameState.keepMenu = true;
				pageTitle = GameState.screenLabels[62];
				titleHeight = 2 + Draw.metrics[0];
				titleY = 1;
				titleWidth = Draw.measureText(0,pageTitle,0);
				titleHeightPrev = titleHeight;

				// roundCount is the number of names entered. Single player enters one. In
				// multiplayer the value comes from screen 68 as 2 plus the chosen item.
				if(QuizGame.multiplayer)
				{
					QuizGame.playerCount = 4;
				}
				else
				{
					QuizGame.roundCount = 1;
					QuizGame.playerCount = 4;
				}

				entryIndex = 0;
				editing = true;
				holdTimer = 0;

				// Each player starts on avatar icon 62 + i.
				for (int i = 0; i < QuizGame.playerCount; ++i)
				{
					QuizGame.playerIconIds[i] = 62 + i;
				}

				cursor = 0;

				// Converts player 0's stored name into charSet indices. Characters below 'A' are
				// treated as digits and map to 26-35, letters map to 0-25, and a space or a
				// position past the end maps to 36. For example, "AB1" becomes 0, 1, 27, 36.
				for (int i = 0; i < 4; ++i)
				{
					if (i < QuizGame.playerNameDefaults[0].length() && QuizGame.playerNameDefaults[0].charAt(i) != ' ')
					{
						if (QuizGame.playerNameDefaults[0].charAt(i) < 'A')
						{
							entryChars[i] = (byte)(QuizGame.playerNameDefaults[0].charAt(i) - '0' + 26);
						}
						else
						{
							entryChars[i] = (byte)(QuizGame.playerNameDefaults[0].charAt(i) - 'A');
						}
					}
					else
					{
						entryChars[i] = 36;
					}
				}
			}
			break;
			case 68:
			{
				if(GameState.previousScreen == 67)
				{
					GameState.keepMenu = true;
				}

				showText(introTexts, introTexts.length, GameState.texts[1], null);
			}
			break;
			case 69:
			{
				// Screens 69-72 have no title bar. Each shows a message built from two joined
				// texts over the menu.
				showText(alertIcons, alertIcons.length, null, GameState.texts[27] + GameState.texts[30]);
			}
			break;
			case 70:
			{
				showText(confirmIcons, confirmIcons.length, null, GameState.texts[27] + GameState.texts[29]);
			}
			break;
			case 71:
			{
				showText(alertIcons, alertIcons.length, null, GameState.texts[28] + GameState.texts[30]);
			}
			break;
			case 72:
			{
				showText(confirmIcons, confirmIcons.length, null, GameState.texts[28] + GameState.texts[29]);
			}
			break;	
			case 73:
			{
				showText(outroTexts, outroTexts.length, GameState.texts[34], null);
				Menu.selectedIndex = lastChoice;
			}
			break;
			case 74:
			{
				// The rows start 104 pixels off their places and slide in as scrollSpeed decays.
				pageTitle = GameState.texts[34];
				scrollSpeed = 104;
				titleHeight = 2 + Draw.metrics[0];
				titleY = 1;
				titleWidth = Draw.measureText(0,pageTitle,0);
				titleHeightPrev = titleHeight;

				// 4 or more means no highlighted row, so the value is clamped to exactly 4.
				if (QuizGame.insertRank >= 4)
				{
					QuizGame.insertRank = 4;
				}
				else
				{
					GameState.keepMenu = true;
				}
			}
			break;
			case 75:
			{
				showText(promptIcons, promptIcons.length, null, GameState.texts[40]);
			}
			break;
		}
	}
	
	/**
	 * Sets up Menu with the given item table, then places either a title bar or a red message bar
	 * above it. Menu.menuX serves as the menu's top y: it is centred on 138 and then pushed down
	 * by half the header height. For example, a menuWidth of 60 gives 108; a titleBase of 30 moves
	 * it to 123 and puts titleY at 93.
	 */
	private static void showText(byte[][] strings,int length,String title,String text){
		lastMenuIndex = -1;
		headerShift = 4;
		Menu.setup(strings, (short) 104, (short) 94, 0, length, 5, 3, 0,1, 0, 0, 0, 0);
		
		// Only screen 61 centres its item titles.
		if(GameState.screen == 61)
		{
			Menu.centerTitle = true;
		}
		else
		{
			Menu.centerTitle = false;
		}

		Menu.menuX = (short)(138 - (Menu.menuWidth / 2));
		textLines[0] = null;
		pageTitle = title;

		if(pageTitle != null)
		{
			int titleBase = Draw.metrics[0] + 2 + itemHeight;

			textLines[0] = null;
			titleHeight = 2 + Draw.metrics[0];
			Menu.menuX += titleBase / 2;
			titleY = Menu.menuX - titleBase;
			titleWidth = Draw.measureText(0,pageTitle,0);
			titleHeightPrev = titleHeight;
		}
		else
		{
			// With neither a title nor a text, both pageTitle and textLines[0] remain null, and
			// drawTitle draws nothing.
			if(text == null)
			{
				return;
			}
			
			pageTitle = null;
			textIds[0] = 0;
			textLines[0] = text;
			// The bar height is the wrapped line count times itemPad, plus 2 pixels for its border
			// lines.
			titleHeight = Draw.measureBlock(textIds, textLines, null, 198, 3, 0) * itemPad + 2;
			
			int titleBase = titleHeight + itemHeight;

			Menu.menuX += titleBase / 2;
			titleY = Menu.menuX - titleBase;
		}
	}
	
	/**
	 * Handles one tick of input for the current screen. Key 6 acts as back to screen 60 on most
	 * screens. The break right after it skips Menu.update, so no other input is read that tick.
	 */
	public static void updateScreen()
	{
		switch(GameState.screen)
		{
			case 52:
			{
				if(Input.isPressed((byte)4, true))
				{
					GameState.setScreen(64);
				}
			}
			break;
			case 53:
			{
				// Each intro frame lasts 30 ticks, and the screen ends after the last one.
				if(GameState.elapsed >= 30 * optionValues.length)
				{
					GameState.setScreen(63);
				}
			}
			break;
			case 60:
			{
				// The single-player branch below sets exitRequested. When the transition finishes,
				// it arrives here and goes to name entry.
				if(GameState.transitionDone)
				{
					GameState.setScreen(67);
				}

				Menu.update();
				if(Menu.itemChosen)
				{
					switch(Menu.selectedIndex)
					{
						// Items 0 and 1 choose single or multiplayer. With a save present,
						// hasContinue decides between screens 72/71 and 69/70. Without one, single
						// player goes through the transition to 67 and multiplayer goes to
						// player-count screen 68.
						case 0:
							QuizGame.multiplayer = false;
							if(hasSave)
							{
								if(hasContinue)
								{
									GameState.setScreen(72);
								}
								else
								{
									GameState.setScreen(69);
								}
							}
							else
							{
								pendingFlag = false;
								GameState.exitRequested = true;
							}
							
							break;
						case 1:
							QuizGame.multiplayer = true;
							if(hasSave)
							{
								if(hasContinue)
								{
									GameState.setScreen(71);
								}
								else
								{
									GameState.setScreen(70);
								}
							}
							else
							{
								pendingFlag = false;
								GameState.setScreen(68);
							}
							
							break;
						case 2:
							lastChoice = 0;
							GameState.setScreen(73);
							break;
						case 3:
							GameState.setScreen(61);
							break;
						case 4:
							GameState.setScreen(66);
							break;
						case 5:
							GameState.setScreen(65);
							break;
						case 6:
							GameState.setScreen(62);
							break;
						case 7:
							GameState.setScreen(75);
							break;
					}
					
					lastMenu = (byte)Menu.selectedIndex;
				}
			}
			break;
			case 61:
			{
				if(Input.isPressed((byte)6, true))
				{
					GameState.setScreen(60);
					break;
				}

				Menu.update();
				if(Menu.itemChosen)
				{
					switch(Menu.selectedIndex)
					{
						case 1:
							GameState.setScreen(60);
							break;
						// Only item 1 leaves. Choosing any other item clears itemChosen.
						default:
							Menu.itemChosen = false;
							break;
					}
				}
				else if(Menu.valueChanged)
				{
					// Changing the value copies it into Dialog and shows dialog 0 again with the
					// argument 2000.
					Dialog.hasValue = Menu.itemValues[Menu.selectedIndex] != 0;
					Dialog.value = Menu.itemValues[Menu.selectedIndex];
					Dialog.clear();
					Dialog.show((byte)0,true,2000);
				}
			}
			break;
			case 62:
			{
				if(Input.isPressed((byte)6, true))
				{
					GameState.setScreen(60);
					break;
				}

				Menu.update();
				if(Menu.itemChosen)
				{
					switch(Menu.selectedIndex)
					{
						case 0:
							GameState.setScreen(60);
							break;
						case 1:
							GameState.playRequested = true;
							GameState.fastMode = true;
							break;
					}
				}
			}
			break;
			case 63:
			{
				Menu.update();
				if(Menu.itemChosen)
				{
					// Item 1 stores no value. Any other item stores 3 minus its item value; for
					// example, an item value of 1 gives 2.
					Dialog.hasValue = Menu.selectedIndex != 1;
					if(Dialog.hasValue)
					{
						Dialog.value = 3 - Menu.itemValues[Menu.selectedIndex];
					}
					else
					{
						Dialog.value = 0;
					}
					
					GameState.setScreen(52);
				}
			}
			break;
			case 65:
			{
				// Checked only while a key is held. A press that matches the expected direction
				// advances one step, and anything else restarts from step 0. For example, keys 0,
				// 1, 3 leave the count at 0 after the third press.
				if(!sequenceDone)
				{
					if(Input.keysHeld != 0)
					{
						if(Input.isPressed((byte)0, true) && konamiSequence[sequenceStep] == 0
							|| Input.isPressed((byte)1, true) && konamiSequence[sequenceStep] == 1
							|| Input.isPressed((byte)2, true) && konamiSequence[sequenceStep] == 2
							|| Input.isPressed((byte)3, true) && konamiSequence[sequenceStep] == 3)
						{
							sequenceStep++;
						}
						else
						{
							sequenceStep = 0;
						}
					}
					if(sequenceStep == konamiSequence.length)
					{
						sequenceDone = true;
					}
				}
				if(Input.isPressed((byte)6, true))
				{
					GameState.setScreen(60);
					break;
				}
				if(Input.isPressed((byte)4, true) || Input.isPressed((byte)5, true))
				{
					// Keys 4 or 5 turn the page and recentre it. Past the last page the menu
					// returns.
					if(currentPage + 1 < pageLineCount)
					{
						currentPage ++;
						pageTextX = (208 - pageLines[currentPage].length * (Draw.metrics[1] - 2) + 2) / 2;
					}
					else
					{
						GameState.setScreen(60);
					}
				}
			}
			break;
			case 66:
			{
				if(Input.isPressed((byte)6, true))
				{
					GameState.setScreen(60);
				}
				else if(Input.isPressed((byte)4, true) || Input.isPressed((byte)5, true))
				{
					if(currentLine + 1 < lineCount)
					{
						currentLine +=1;
						int total = Draw.measureBlock(lines[currentLine], GameState.textStrings, lineOffsets[currentLine], 
							198, 1, -1);
						lineX = topMargin + 1 + (194 - total * lineHeight - topMargin - 1) / 2;
					}
					else
					{
						GameState.setScreen(60);
					}
				}
			}
			break;
			case 67:
			{
				// Exit phase. Once the transition is done, holdTimer above 100 (a back press on
				// the first player) leaves to 68 or 60. Otherwise, after the last name was
				// committed, QuizGame.resetGame runs.
				if(GameState.exitRequested)
				{
					if(GameState.transitionDone)
					{
						if(holdTimer > 100)
						{
							if(QuizGame.multiplayer)
							{
								GameState.setScreen(68);
							}
							else
							{
								GameState.setScreen(60);
							}
						}
						else
						{
							QuizGame.resetGame();
						}
					}
					break;
				}

				// Input is taken only while no countdown is running, so a confirm cannot be
				// repeated during the 10-frame hold.
				if(holdTimer <= 0)
				{
					if(editing)
					{
						if(Input.isPressed((byte)3, true))
						{
							// Cycles icons 62-71. Adding 9 modulo 10 steps back by one, so 62 goes
							// to 71 and 71 forward goes to 62.
							QuizGame.playerIconIds[entryIndex] = 62 + (QuizGame.playerIconIds[entryIndex] - 62 + 1) % 10;
						}
						else if(Input.isPressed((byte)2, true))
						{
							QuizGame.playerIconIds[entryIndex] = 62 + (QuizGame.playerIconIds[entryIndex] - 62 + 9) % 10;
						}
						else if(Input.isPressed((byte)4, true) || Input.isPressed((byte)5, true))
						{
							holdTimer = 10;
						}
						else if(Input.isPressed((byte)6, true))
						{
							// Back from avatar mode reopens the previous player's name for
							// editing. On the first player it starts the exit with holdTimer 199.
							if(entryIndex - 1 >= 0)
							{
								editing = false;
								cursor = 0;

								--entryIndex;

								for (int i = 0; i < 4; ++i)
								{
									if (i < QuizGame.playerNameDefaults[entryIndex].length() && QuizGame.playerNameDefaults[entryIndex].charAt(i) != ' ')
									{
										if (QuizGame.playerNameDefaults[entryIndex].charAt(i) < 'A')
										{
											int letter = QuizGame.playerNameDefaults[entryIndex].charAt(i) - '0';
											entryChars[i] = (byte)(letter + 26);
										}
										else
										{
											entryChars[i] = (byte)(QuizGame.playerNameDefaults[entryIndex].charAt(i) - 'A');
										}
									}
									else
									{
										entryChars[i] = 36;
									}
								}
							}
							else
							{
								GameState.exitRequested = true;
								holdTimer = 199;
							}
						}
					}
					else
					{
						if(Input.isPressed((byte)3, true))
						{
							// The cursor wraps over the four slots. Adding 3 modulo 4 moves left,
							// so 0 goes to 3.
							cursor = (cursor + 1) % 4;
						}
						else if(Input.isPressed((byte)2, true))
						{
							cursor = (cursor + 3) % 4;
						}
						else if(Input.isPressed((byte)0, false))
						{
							// Letters cycle through all 37 entries. Space (36) plus one wraps to
							// 'A' (0), and 'A' minus one wraps to space.
							entryChars[cursor] = (byte)((entryChars[cursor] + 1) % 37);
						}
						else if(Input.isPressed((byte)1, false))
						{
							entryChars[cursor] = (byte)((entryChars[cursor] + 36) % 37);
						}
						else if(Input.isPressed((byte)4, true) || Input.isPressed((byte)5, true))
						{
							holdTimer = 10;
						}
						else if(Input.isPressed((byte)6, true))
						{
							// Back from name mode returns to the same player's avatar.
							editing = true;
							holdTimer = 0;
						}
					}
				}

				// When the countdown reaches zero the mode flips. Each player goes avatar, then
				// name, then on to the next player's avatar. Flipping into avatar mode commits the
				// name just typed.
				if(holdTimer > 0)
				{
					holdTimer--;
					if(holdTimer <= 0)
					{
						holdTimer = 0;
						editing = !editing;

						if(editing)
						{
							QuizGame.playerNameDefaults[entryIndex] = "";
							for (int i = 0; i < 4; ++i)
							{
								QuizGame.playerNameDefaults[entryIndex] = (new StringBuffer()).append(QuizGame.playerNameDefaults[entryIndex]).append(charSet[entryChars[i]]).toString();
							}

							// Trimming drops blank slots at either end, so "AB" followed by two
							// spaces is stored as "AB".
							QuizGame.playerNameDefaults[entryIndex] = QuizGame.playerNameDefaults[entryIndex].trim();

							// After the last player, the exit starts with holdTimer 99. Being
							// below 100 makes the exit phase call resetGame. The break skips
							// decoding the next player's name.
							if(entryIndex + 1 >= QuizGame.roundCount)
							{
								GameState.exitRequested = true;
								holdTimer = 99;
								break;
							}

							cursor = 0;
							++entryIndex;

							for (int i = 0; i < 4; ++i)
							{
								if (i < QuizGame.playerNameDefaults[entryIndex].length() && QuizGame.playerNameDefaults[entryIndex].charAt(i) != ' ')
								{
									if (QuizGame.playerNameDefaults[entryIndex].charAt(i) < 'A')
									{
										int letter = QuizGame.playerNameDefaults[entryIndex].charAt(i) - '0';
										entryChars[i] = (byte)(letter + 26);
									}
									else
									{
										entryChars[i] = (byte)(QuizGame.playerNameDefaults[entryIndex].charAt(i) - 'A');
									}
								}
								else
								{
									entryChars[i] = 36;
								}
							}
						}
					}
				}
			}
			break;
			case 68:
			{
				if(GameState.exitRequested)
				{
					if(GameState.transitionDone)
					{
						// Items 0-2 give 2, 3 or 4 players.
						QuizGame.roundCount = 2 + Menu.selectedIndex;
						GameState.setScreen(67);
					}
				}
				else
				{
					if(Input.isPressed((byte)6, true))
					{
						GameState.setScreen(60);
						break;
					}
					Menu.update();
					if(Menu.itemChosen)
					{
						if(Menu.selectedIndex == 3)
						{
							GameState.setScreen(60);
						}
						else
						{
							GameState.exitRequested = true;
						}
					}
				}
			}
			break;
			case 69:
			case 71:
			{
				if(GameState.exitRequested)
				{
					if(GameState.transitionDone)
					{
						// After the transition, item 0 sets pendingFlag and resets the game. Other
						// items go to name entry, through 68 for multiplayer.
						if(Menu.selectedIndex == 0)
						{
							pendingFlag = true;
							QuizGame.resetGame();
						}
						else
						{
							pendingFlag = false;
							GameState.setScreen(QuizGame.multiplayer ? 68 : 67);
						}
					}
				}
				else
				{
					if(Input.isPressed((byte)6, true))
					{
						GameState.setScreen(60);
						break;
					}
					Menu.update();
					if(Menu.itemChosen)
					{
						// On screen 71, item 1 jumps to 68 at once without the transition.
						if(Menu.selectedIndex == 1 && GameState.screen == 71)
						{
							GameState.setScreen(68);
						}
						else
						{
							GameState.exitRequested = true;
						}
					}
				}
			}
			break;
			case 70:
			case 72:
			{
				if(GameState.exitRequested)
				{
					if(GameState.transitionDone)
					{
						pendingFlag = false;
						GameState.setScreen(67);
					}
				}
				else
				{
					if(Input.isPressed((byte)6, true))
					{
						GameState.setScreen(60);
						break;
					}
					Menu.update();
					if(Menu.itemChosen)
					{
						// Item 1 continues: multiplayer asks for the player count, and single
						// player leaves through the transition to name entry. Any other item
						// returns to the menu.
						if(Menu.selectedIndex == 1)
						{
							if(QuizGame.multiplayer)
							{
								GameState.setScreen(68);
							}
							else
							{
								GameState.exitRequested = true;
							}
						}
						else
						{
							GameState.setScreen(60);
						}
					}
				}
			}
			break;
			case 73:
			{
				if(Input.isPressed((byte)6, true))
				{
					GameState.setScreen(60);
					break;
				}

				Menu.update();
				if(Menu.itemChosen)
				{
					switch(Menu.selectedIndex)
					{
						// Items 0 and 1 open the leaderboard for table 0 or 1 and remember the
						// choice for the next visit to screen 73.
						case 0:
							soundOn = false;
							lastChoice = (byte)Menu.selectedIndex;
							GameState.setScreen(74);
							break;
						case 1:
							soundOn = true;
							lastChoice = (byte)Menu.selectedIndex;
							GameState.setScreen(74);
							break;
						case 2:
							GameState.setScreen(60);
							break;
					}
				}
			}
			break;
			case 74:
			{
				// When the transition ends it returns to the menu and clears the highlighted rank.
				if(GameState.transitionDone)
				{
					GameState.setScreen(60);
					QuizGame.insertRank = 4;
				}
				else
				{
					scrollSpeed = scrollSpeed * 2 / 3;
					// Without a highlighted row, key 6 goes back. With one, only key 5 starts the
					// exit.
					if(QuizGame.insertRank >= 4 && Input.isPressed((byte)6, true))
					{
						QuizGame.insertRank = 4;
						GameState.setScreen(73);
					}
					else if(QuizGame.insertRank < 4 && Input.isPressed((byte)5, true))
					{
						GameState.exitRequested = true;
					}
				}
			}
			break;
			case 75:
			{
				if(GameState.exitRequested)
				{
					if(GameState.transitionDone)
					{
						// Any exception from platformRequest is swallowed, so GameState.quit still
						// runs.
						try
						{
							((MIDlet)SkySportsQuiz.instance).platformRequest(GameState.pageTitle);
						}
						catch(Exception e)
						{
						}

						GameState.quit();
					}
				}
				else
				{
					if(Input.isPressed((byte)6, true))
					{
						GameState.setScreen(60);
						break;
					}
					Menu.update();
					if(Menu.itemChosen)
					{
						if(Menu.selectedIndex == 0)
						{
							GameState.setScreen(60);
						}
						else
						{
							GameState.exitRequested = true;
						}
					}
				}
			}
			break;
		}

		// Every screen except GameState.homeScreen uses title mode 1. The home screen switches to
		// mode 0 once elapsed is past zero.
		if(GameState.screen != GameState.homeScreen)
		{
			Menu.titleMode = 1;
			Menu.titleOffset = 0;
		}
		else if(GameState.elapsed > 0)
		{
			Menu.titleMode = 0;
			Menu.titleOffset = 0;
		}
	}
	
	/**
	 * Draws a 70-pixel light band moving across the screen. phase = frameCounter * 5 % 278 - 35,
	 * which ranges from -35 to 242. For example, frameCounter 20 gives phase 65: solid fill left
	 * of 30, a gradient from 30 to 65 and back down to 100, and solid fill beyond.
	 */
	public static void paintBackground(Graphics g)
	{
		// Moving highlight band across the backdrop.
		int phase = GameState.frameCounter * 5 % 278 - 35;

		// Screens 20, 30, 31, 24 and 50 get icon 27 instead of the moving band.
		if(GameState.screen != 20 && GameState.screen != 30 && GameState.screen != 31
			&& GameState.screen != 24 && GameState.screen != 50)
		{
			g.setColor(0x4040E0);
			g.fillRect(0, 0, phase - 35, 208);
			g.fillRect(phase + 35, 0, 208 - phase + 35, 208);
			Draw.drawGradient(g, phase - 35, 0, 35, 208, 64, 64, 224, 192, 192, 255, 10);
			Draw.drawGradient(g, phase, 0, 35, 208, 192, 192, 255, 64, 64, 224, 10);
			Draw.drawIcon(5, 0,0,0, 0);
		}
		else
		{
			Draw.drawIcon(27,0,0,0,0);
		}
	}
	
	public static void paintScreen(Graphics g)
	{
		switch(GameState.screen)
		{
			case 52:
			{
				Draw.drawIcon(2, 0, 0, 0, 0);
				Draw.drawIcon(7, 0, footerBottomY, 0, 0);
				Draw.drawIcon(7, 0, footerBottomY + footerTextY - 5, 0, 0);
				drawMarquee(g);
			}
			break;
			case 53:
			{
				// After the last frame its colour and icon are held until the screen changes.
				int frame = GameState.elapsed / 30;
				if(frame >= bgColors.length)
				{
					frame = bgColors.length - 1;
				}

				g.setColor(bgColors[frame]);
				g.fillRect(0, 0, 208, 208);
				Draw.drawIcon(optionValues[frame], 104, 104, 0,0);
			}
			break;
			case 60:
			case 61:
			case 62:
			case 63:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 75:
			{
				// Screen 63 draws on plain black with no moving background.
				if(GameState.screen == 63)
				{
					g.setColor(0);
					g.fillRect(0,0,208,208);
				}
				else
				{
					paintBackground(g);
					Draw.drawIcon(60, 104, 10, 0,0);
				}

				drawTitle(g);
				drawCursor(g);
				Menu.drawMenu(g);
				
				// Screens 60 and 63 get only the first soft key; the others also get the second.
				if(GameState.screen != 60 && GameState.screen != 63)
				{
					GameState.setSoftKeys(42,43);
				}
				else
				{
					GameState.setSoftKeys(42,-1);
				}
			}
			break;
			case 67:
			{
				// Draw roster panel.
				int slotWidth = 208 / QuizGame.roundCount;
				int slotX = 208 / (QuizGame.roundCount << 1);

				QuizGame.drawBackgroundPanel(g,0,0,208,208, true);
				drawTitle(g);

				for (int i = 0; i < QuizGame.roundCount; ++i)
				{
					// Players not yet finished show placeholder icon 61, as does the current
					// player while choosing an avatar. Once the final exit (holdTimer below 100)
					// has begun, every chosen icon is shown.
					if(i >= entryIndex && (!GameState.exitRequested || holdTimer >= 100) && (i != entryIndex || editing))
					{
						Draw.drawIcon(61, slotX, column2X + 14,0, 0);
					}
					else
					{
						Draw.drawIcon(QuizGame.playerIconIds[i], slotX, column2X + 14, 0,0);
					}

					if(i < entryIndex || GameState.exitRequested && holdTimer < 100)
					{
						Draw.drawText(g, 1, QuizGame.playerNameDefaults[i], slotX, column2X + 28, 0, 5, -1);
					}

					slotX += slotWidth;
				}

				// Prompt + avatar editor.
				Draw.drawText(g, 0, String.valueOf(GameState.screenLabels[63] + (entryIndex + 1)), 104, row1Y + 3, 0,5, -1);

				drawLabelButton(g, row1TextY, 13, 0, GameState.screenLabels[64], editing);

				Draw.drawIcon(56, 178, row2Y + 14, editing ? 1 : 0, 0);

				// During a countdown in avatar mode, odd holdTimer values hide the icon, so it
				// flashes while the confirm is held.
				if(!editing || (holdTimer & 0x1) != 1)
				{
					Draw.drawIcon(QuizGame.playerIconIds[entryIndex], 178, row2Y + 14, 0, 0);
				}

				// The arrows show for 2 of every 4 frames, and only while no countdown is running.
				if(editing && (GameState.frameCounter & 0x3) < 2 && holdTimer == 0)
				{
					Draw.drawIcon(49, 164, row2Y + 14, 0, 0);
					Draw.drawIcon(50, 190, row2Y + 14, 0, 0);
				}

				// Name entry keypad.
				g.setColor(0);
				g.fillRect(0, row3Y + footerHeight / 2, 208, buttonHeight + footerHeight / 2);

				g.setColor(0x8080C0);
				g.fillRect(0, row3Y + footerHeight + buttonHeight - 1, 208, 1);
				g.fillRect(0, row3Y + footerHeight / 2, 208, 1);

				drawLabelButton(g, row3Y, 104,1, GameState.screenLabels[65], !editing);

				// Letter slots sit 17 pixels apart starting at x 78. They flash on odd holdTimer
				// values during a name-mode countdown.
				for (int i = 0; i < 4; ++i)
				{
					if(editing || (holdTimer & 0x1) != 1)
					{
						Draw.drawText(g, 0, charSet[entryChars[i]], 78 + i * 17, digitsY,0, 5, -1);
					}

					if(!editing && i == cursor && (GameState.frameCounter & 0x3) < 2 && holdTimer == 0)
					{
						Draw.drawIcon(47, 78 + i * 17 - 1, digitsY, 0, 0);
						Draw.drawIcon(48, 78 + i  * 17 - 1, digitsY + Draw.metrics[0], 0, 0);
					}
				}

				GameState.setSoftKeys(45,43);
			}
			break;
			case 65:
			{
				paintBackground(g);
				drawTitle(g);

				// pageTextX gives the starting y, and each line moves down metrics[1] - 2 pixels.
				int yPos = pageTextX;
				for (int i = 0; i < pageLines[currentPage].length; ++i)
				{
					Draw.drawText(g, 1, GameState.textStrings[pageLines[currentPage][i]], 104, yPos, -1,5, -1);
					yPos += Draw.metrics[1] - 2;

					GameState.setSoftKeys(45,43);
				}

				break;
			}
			case 66:
			{
				paintBackground(g);
				drawTitle(g);

				Draw.drawTextBlock(g, lines[currentLine], GameState.textStrings, lineOffsets[currentLine], 5, lineX, 198, 1, -1, lineHeight, 4, false);

				GameState.setSoftKeys(45,43);
			}
			break;
			case 74:
			{
				// Table index taken from soundOn, matching the heading chosen just below.
				byte idx = (byte)(((!soundOn) ? 0 : 1));

				paintBackground(g);
				drawTitle(g);

				Draw.drawText(g, 0, GameState.texts[soundOn ? 36 : 35], 104, 3 + topMargin,0, 5, -1);

				for (int i = 0; i < 4; ++i)
				{
					int shiftX;
					int imgAnchor;

					// The row at insertRank is drawn in place with a highlight band. Other rows
					// are offset by scrollSpeed, even rows from the right and odd rows from the
					// left, so they slide in.
					if(i == QuizGame.insertRank)
					{
						shiftX = 0;
						imgAnchor = 256;
					}
					else if((i & 0x1) == 0)
					{
						shiftX = scrollSpeed;
						imgAnchor = 0;
					}
					else
					{
						shiftX = -scrollSpeed;
						imgAnchor = 0;
					}

					int rowY = firstRowY + i * rowSpacing;
					if(i == QuizGame.insertRank)
					{
						Draw.fillBand(g, 0, rowY - highlightHeight / 2, 208,highlightHeight, 0, 128);
						QuizGame.drawScanLines(g, rowY - highlightHeight / 2,rowY - highlightHeight / 2 + highlightHeight);
					}

					Draw.drawText(g, 0, String.valueOf(scores[idx][i]), 13 + shiftX, rowY,0, 16 | imgAnchor, -1);
					Draw.drawText(g, 0, rankLabels[idx][i], 195 + shiftX - 35 - 4, rowY,0, 18 | imgAnchor, -1);

					// Each avatar sits in a 35x28 box whose right edge is at 195 (plus the row's
					// offset). The rank label ends 4 pixels to its left.
					int boxX = 195 + shiftX - 35;
					if(i == QuizGame.insertRank)
					{
						Draw.drawGradientPanel(g, boxX, rowY - 14, 35, 28, 80, 0, 96, 234, 128, 255, 8);
					}
					else
					{
						Draw.drawGradientPanel(g, boxX, rowY - 14, 35, 28, 48, 0, 160, 16, 8, 80, 8);
					}

					g.setColor(0xFFFFFF);
					g.drawRect(boxX, rowY - 14, 34, 27);

					Draw.drawIcon(62 + avatars[idx][i], boxX + 17, rowY, 0, 0);
				}

				if(QuizGame.insertRank >= 4)
				{
					GameState.setSoftKeys(-1,43);
				}
				else
				{
					GameState.setSoftKeys(42,-1);
				}
				break;
			}
		}
	}
	
	/**
	 * Draws icon 55 as the panel, in variant 2 when focused. A focused label is hidden one frame
	 * in every six, which makes it blink.
	 */
	private static void drawLabelButton(Graphics g,int panelY,int textX,int align,String text,boolean focused)
	{
		// Panel frame, then the label (blinking while focused).
		boolean show;
		if(!focused)
		{
			Draw.drawIcon(55, 0, panelY, 0, 0);
			show = true;
		}
		else
		{
			Draw.drawIcon(55, 0, panelY, 2, 0);
			show = (GameState.frameCounter % 6) > 0;
		}
		
		if(show)
		{
			Draw.drawText(g, 3, text, textX,panelY + footerHeight / 2, 0, align | 16, -1);
		}
	}
	
	/**
	 * Draws the title bar while pageTitle is set, otherwise the red message bar if a text is set.
	 * Each call halves titleWidth and titleHeightPrev, so the animation runs off paint calls. With
	 * titleHeight 14 the bar height goes 0, 7, 11, 13, 14 over successive frames, and the text x
	 * moves from 3 - width / 2 towards 3.
	 */
	private static void drawTitle(Graphics g)
	{
		if(pageTitle != null)
		{
			int titleLayoutHeight = titleHeight - titleHeightPrev;
			int titleOffset = titleWidth >> 1;

			titleWidth = titleOffset;
			titleOffset = (titleHeightPrev >> 1);
			titleHeightPrev = titleOffset;

			g.setColor(0x2020FF);
			Draw.drawGradient(g, 0,titleY + (titleHeight - titleLayoutHeight >> 1), 208,titleLayoutHeight, 192, 192, 255, 32, 32, 255, 16);

			g.setColor(0x0000FF);
			g.fillRect(0,titleY + (titleHeight - titleLayoutHeight >> 1), 208, 1);
			g.fillRect(0,titleY + (titleHeight - titleLayoutHeight >> 1)+ titleLayoutHeight - 1, 208, 1);

			Draw.drawText(g, 0, pageTitle, 3 - titleWidth, titleY + 1,0, 4, -1);
		}
		else
		{
			if(textLines[0] != null)
			{
				// For the first 8 ticks the bar colour is blended between two reds with weight
				// elapsed * 32, reaching 256 at tick 8. After that it stays at the darker red.
				if(GameState.elapsed > 8)
				{
					g.setColor(0x802020);
				}
				else
				{
					g.setColor(Draw.blend(0xFF0000, 0x802020, GameState.elapsed << 5));
				}

				g.fillRect(0, titleY, 208,titleHeight);

				g.setColor(0xFF2020);
				g.fillRect(0, titleY, 208, 1);
				g.fillRect(0, titleY + titleHeight - 1, 208, 1);

				Draw.drawTextBlock(g, textIds,textLines,null, 104,titleY + 1, 198, 3, 0,itemPad, 5, false);
			}
		}
	}
	
	/**
	 * Highlights the selected menu row. Its top is menuX + index * (metrics[axis] - itemStep) +
	 * itemStep / 2. Gradient bands of height 4 + headerShift sit above and below it. headerShift
	 * halves each frame (4, 2, 1, 0), so after a selection change the bands start 8 pixels tall
	 * and settle at 4.
	 */
	public static void drawCursor(Graphics g)
	{
		int top = Menu.menuX + Menu.selectedIndex * (Draw.metrics[Menu.axis] - Menu.itemStep) + (Menu.itemStep >> 1);
		int shade;
		int shift = 4 + headerShift;

		Draw.drawGradientPanel(g, 0, top - shift, 208,shift, 64, 48, 160, 208, 160, 255, 4);
		Draw.drawGradientPanel(g, 0, top + Draw.metrics[Menu.orientation],208, shift, 208, 160, 255, 64, 48, 160, 4);

		// pulse runs 0 to 511 in steps of 32, and the second half is mirrored, so the colour rises
		// and falls in a 16-frame cycle.
		int pulse = GameState.frameCounter * 32 & 0x1FF;
		if(pulse <= 255)
		{
			shade = Draw.blend(0xD040E0,0x6000C0, pulse);
		}
		else
		{
			shade = Draw.blend(0xD040E0,0x6000C0, 255 - (pulse & 0xFF));
		}

		g.setColor(shade);
		g.fillRect(0, top, 208,Draw.metrics[Menu.orientation]);

		headerShift = headerShift / 2;

		if(lastMenuIndex != Menu.selectedIndex)
		{
			lastMenuIndex = Menu.selectedIndex;
			headerShift = 4;
		}
	}
	
	/**
	 * Places the text at the right edge, x 207. The text y is rounded down to a multiple of 3; for
	 * example, height 30 with metrics[2] 12 gives top + (18 / 2 / 3) * 3 = top + 9.
	 */
	public static void startMarquee(int top,int height,String text)
	{
		marqueeX = 207;
		marqueeY = top;
		marqueeHeight = height;
		marqueeText = text;
		marqueeWidth = Draw.measureText(2, text, 3);
		marqueeTextY = top + ((height - Draw.metrics[2]) / 2 / 3) * 3;
	}
	
	/**
	 * Tiles icon 6 every 87 by 18 pixels inside the band, then restores the full-screen clip
	 * before drawing text. The text moves 6 pixels per call and restarts at 208 once it is fully
	 * off the left edge.
	 */
	public static void drawMarquee(Graphics g)
	{
		g.setClip(0, marqueeY,208, marqueeHeight);
		for(int y = marqueeY; y < marqueeY + marqueeHeight;y = y + 18)
		{
			for(int x = 0; x < 208; x = x + 87)
			{
				Draw.drawIcon(6, x,y,0,0);
			}
		}
		g.setClip(0, 0, 208, 208);
		
		if(marqueeText != null)
		{
			Draw.drawText(g, 2,marqueeText, marqueeX,marqueeTextY, 3,4, -1);
		}
		marqueeX -= 6;
		if(marqueeX < -marqueeWidth)
		{
			marqueeX = 208;
		}
	}
	
	/**
	 * Same clipped tiling of icon 6 as drawMarquee, without any text.
	 */
	public static void paintTiledBand(Graphics g,int start,int length)
	{
		g.setClip(0, start,208, length);
		for(int y = start; y < start + length;y = y + 18)
		{
			for(int x = 0; x < 208; x = x + 87)
			{
				Draw.drawIcon(6, x,y,0,0);
			}
		}
		g.setClip(0, 0, 208, 208);
	}
}
