/*
 * Loads and frees the game's image frames, and draws sprites, bitmap-font text, translucent
 * rectangles and colour gradients. loadTables must run first: it builds the glyph table fontMap
 * and reads the frame and palette tables from resources. On each pass, callers run clearLoaded,
 * call markLoaded for every frame they want, optionally give palette lists through setPendingData,
 * and then call updateFrames. updateFrames frees unwanted frames and fills frameCache through
 * createFrame, buildFrameArray and loadPalette. drawSprite and drawString then read frameCache,
 * frameData and the font tables, and wrapText fills the shared textLines array that drawTextBlock
 * draws.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//This is a utility class that handles loading and freeing frames.  It also has 
//higher level routines for drawing frames and strings.  The string rendering here
//allows for more use of color, and a version of drawString that takes a block of text 
//and either wraps it to fit in a box or breaks it up into a series of lines specified
//by an array of strings.
public final class Gfx {
	
	//Bitmask arrays for tracking what's been loaded, and what's been unloaded from
	//the previous frame.
	public static int[] prevMask= new int[4];
	/**
	 * Bit (n&31) of word n>>5 marks frame n, so four words cover frames 0 to 127. For example,
	 * frame 37 is bit 5 of word 1. prevMask holds what updateFrames last loaded and curMask holds
	 * what the next call should keep.
	 */
	public static int[] curMask= new int[4];
	
	//Frame loading variables
	public static int loadCount;
	/**
	 * Raw bytes of the frame file that loadPalette last read. The buffer only grows, is reused
	 * across calls while it is big enough, and updateFrames nulls it before and after loading.
	 */
	public static byte[] readBuffer=null;
	/**
	 * Ring of the last six bytes findSignature scanned. After a match, loadPalette reads the two
	 * bytes that precede the tag from it.
	 */
	public static byte[] matchWindow=new byte[6];
	/**
	 * matchPos is the offset just past the tag in readBuffer, where palette bytes are overwritten.
	 * chunkLength is the 16-bit length read before the tag. Both are reused while the same frame
	 * stays in readBuffer.
	 */
	public static int matchPos;
	public static int chunkLength;
	/**
	 * Array that buildFrameArray is filling for one frame; loadPalette writes into its slot loc.
	 * It becomes frameCache[fnum] when the build ends.
	 */
	public static Object[] tempFrames;
	/**
	 * Frame whose bytes are in readBuffer, so repeated palettes of one frame skip the reread.
	 * updateFrames sets it to 0xFFFF so the first palette of a pass always reads afresh.
	 */
	public static int lastLoadedId;
	public static final byte[] paletteTag=new byte[] {'P','L','T','E'};
	
	//Data about frames, from main file
	public static short[][] frameWidths;
	/**
	 * Per frame, [0] is the palette list whose copies sit in frameCache[fnum] in the same order,
	 * and [1] is the list requested for the next updateFrames. An entry of -1 means an uncoloured
	 * copy. updateFrames moves [1] into [0] when it finishes.
	 */
	public static byte[][][] frameRefs;
	public static String[] resourcePaths;
	/**
	 * Bit 1 makes a frame a Sprite rather than a plain Image. Bit 2 redraws the loaded image into
	 * a new mutable image of the same size and uses that copy.
	 */
	public static byte[] frameFlags;
	public static int[] frameSizes;
	/**
	 * Indexed by font: the frameData entry whose first value is the frame holding that font's
	 * glyph sheet. fontCentreOffset is added to the glyph offset in the vertical-centre mode (flag
	 * 0x10).
	 */
	public static final byte[] fontSheets=new byte[] {1,0,3,4};
	public static final byte[] fontCentreOffset=new byte[] {0,0,0,0};

	/**
	 * Decoded from the frame table in the resource file. Each entry holds one value (just a frame
	 * number), five values (frame, source x, source y, clip width, clip height) or seven values
	 * (the five plus an x and y anchor offset).
	 */
	public static short[][] frameData;
	
	/**
	 * Per font, per sheet row. Element 0 is summed to find each row's y in the sheet and serves as
	 * the glyph clip height. Element 1 is subtracted from the font's largest element 1 to give the
	 * glyph's vertical offset.
	 */
	public static final byte[][][] fontSizes = new byte[][][] { new byte[][] { new byte[] { 9, 9 }, new byte[] { 9, 9 }, new byte[] { 11, 9 }, new byte[] { 11, 9 }, new byte[] { 11, 9 }, new byte[] { 13, 11 }, new byte[] { 12, 9 }, new byte[] { 12, 11 }, new byte[] { 9, 9 } }, new byte[][] { new byte[] { 7, 7 }, new byte[] { 8, 7 }, new byte[] { 8, 7 }, new byte[] { 10, 8 }, new byte[] { 10, 8 } }, new byte[][] { new byte[] { 10, 10 }, new byte[] { 10, 10 } }, new byte[][] { new byte[] { 7, 6 }, new byte[] { 7, 6 }, new byte[] { 10, 7 }, new byte[] { 10, 7 }, new byte[] { 9, 6 }, new byte[] { 11, 8 }, new byte[] { 11, 9 }, new byte[] { 9, 7 }, new byte[] { 7, 7 } } };
	/**
	 * Per font and per accentIndex: the x and y shift applied before drawing the accent glyph of a
	 * compound character.
	 */
	public static final short[][][] accentShifts = new short[][][] { new short[][] { new short[] { 0, -3 }, new short[] { -1, -3 }, new short[] { -3, -3 }, new short[] { 0, -3 }, new short[] { 0, -3 }, new short[] { -1, -1 }, new short[] { -1, -1 }, new short[] { -4, -1 }, new short[] { -1, -1 }, new short[] { -1, -1 } }, new short[][] { new short[] { 1, -2 }, new short[] { 0, -2 }, new short[] { -1, -2 }, new short[] { 0, -2 }, new short[] { 0, -2 }, new short[] { 0, -1 }, new short[] { 0, -1 }, new short[] { -1, -1 }, new short[] { 0, -1 }, new short[] { 0, -1 }, new short[] { 0, -2 }, new short[] { -2, -1 }, new short[] { 1, -2 }, new short[] { 0, -1 }, new short[] { 1, -2 }, new short[] { 0, -1 }, new short[] { 1, -2 }, new short[] { 0, -1 }, new short[] { 1, -2 }, new short[] { 0, -1 }, new short[] { 1, -2 }, new short[] { 0, -1 } }, new short[][] { new short[] { 1, -3 }, new short[] { -1, -3 }, new short[] { -2, -3 }, new short[] { 1, -3 }, new short[] { 0, -3 }, new short[] { 0, 0 }, new short[] { 0, 0 }, new short[] { -2, 0 }, new short[] { 0, 0 }, new short[] { 0, 0 } }, new short[][] { new short[] { 1, -2 }, new short[] { 0, -2 }, new short[] { -2, -2 }, new short[] { 1, -2 }, new short[] { 1, -2 }, new short[] { 0, -1 }, new short[] { 0, -1 }, new short[] { -2, -1 }, new short[] { 0, -1 }, new short[] { -1, -1 } } };
	/**
	 * Per font, per sheet row: glyph x boundaries. A row of n values holds n-1 glyphs, and glyph
	 * indexes run on from one row into the next. For example, font 0 row 0 has 13 values and so
	 * holds indexes 0 to 11.
	 */
	public static final short[][][] fontCoords = new short[][][] { new short[][] { new short[] { 0, 9, 17, 24, 32, 39, 46, 54, 61, 64, 70, 78, 84 }, new short[] { 0, 10, 18, 27, 35, 45, 53, 62, 71, 79, 88 }, new short[] { 0, 14, 22, 31, 39, 46, 53, 59, 66, 72, 77, 84 }, new short[] { 0, 6, 9, 13, 20, 23, 32, 38, 45, 52, 59, 64, 71, 77, 83 }, new short[] { 0, 8, 19, 26, 32, 38, 47, 50, 58, 65, 74, 82 }, new short[] { 0, 8, 16, 25, 33, 41, 47, 54, 60, 68, 71, 75, 79, 83 }, new short[] { 0, 2, 4, 10, 12, 14, 22, 29, 32, 40, 47, 50, 59, 67, 75, 83 }, new short[] { 0, 8, 16, 18, 26, 34, 42, 51, 59, 67, 74, 85 }, new short[] { 0, 0, 9, 15 } }, new short[][] { new short[] { 0, 9, 17, 24, 32, 39, 46, 54, 61, 65, 71, 78, 84, 92, 99, 106, 113, 121, 128 }, new short[] { 0, 8, 15, 22, 30, 40, 48, 56, 64, 71, 78, 84, 91, 97, 102, 109, 115, 119, 124 }, new short[] { 0, 7, 11, 19, 25, 31, 37, 44, 50, 57, 63, 69, 77, 86, 92, 98, 104, 112, 116, 124 }, new short[] { 0, 7, 15, 22, 29, 36, 44, 52, 59, 65, 72, 78, 85, 89, 94, 99, 104, 107, 110, 116, 119, 122 }, new short[] { 0, 7, 13, 17, 24, 31, 35, 42, 48, 54, 60, 66, 72, 75, 81, 87, 91, 173, 177, 181, 185, 189, 193, 197, 201 } }, new short[][] { new short[] { 0, 8, 16, 24, 32, 40, 48, 56, 64, 66, 74, 82, 90, 100, 108 }, new short[] { 0, 8, 16, 24, 32, 40, 50, 58, 68, 78, 86, 96, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 104, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 110 } }, new short[][] { new short[] { 0, 8, 15, 21, 28, 34, 40, 47, 53, 55, 60, 67, 72 }, new short[] { 0, 8, 15, 22, 29, 36, 43, 50, 56, 63, 71 }, new short[] { 0, 10, 17, 23, 29, 35, 41, 46, 52, 57, 61, 67, 72 }, new short[] { 0, 2, 5, 11, 13, 21, 26, 32, 38, 44, 48, 54, 58, 63, 69 }, new short[] { 0, 9, 15, 20, 25, 32, 34, 41, 47, 54, 61, 68 }, new short[] { 0, 7, 14, 21, 28, 33, 39, 44, 51, 53, 57, 60, 63, 65, 67 }, new short[] { 0, 5, 7, 9, 16, 22, 24, 31, 37, 39, 45, 51, 57, 63, 68 }, new short[] { 0, 6, 12, 18, 24, 30, 38, 45, 52, 58, 68 }, new short[] { 0, 8, 8, 12 } } };

	public static final byte fontCount=(byte)fontSizes.length;
	
	/**
	 * fontMap[font][index] has five values: x in the row, width, row y, clip height and vertical
	 * offset; loadTables builds it. accentIndex is set as a side effect of charToIndex and selects
	 * the accentShifts entry for the next accent drawn.
	 */
	public static short[][][] fontMap;
	public static int accentIndex;
	
	/**
	 * Largest element 0 (the line height) and largest element 1 (the baseline) of each font's rows.
	 * fontLineHeight also serves as the default line spacing in drawTextBlock and as the centring
	 * term in drawString.
	 */
	public static byte[] fontLineHeight=new byte[fontCount];
	public static byte[] fontBaseline=new byte[fontCount];
	static {
		for(int i=0;i<fontCount;i++) {
			fontLineHeight[i]=0;
			fontBaseline[i]=0;
			for(int j=0;j<fontSizes[i].length;j++) {
				if(fontSizes[i][j][0]>fontLineHeight[i]) {
					fontLineHeight[i]=fontSizes[i][j][0];
				}
				if(fontSizes[i][j][1]>fontBaseline[i]) {
					fontBaseline[i]=fontSizes[i][j][1];
				}
			}
		}
	}
	/**
	 * Per frame: an Image or Sprite array with one copy per entry of frameRefs[fnum][0], or a
	 * single slot for an uncoloured frame. A null entry means the frame is not loaded, and
	 * drawSprite then draws nothing.
	 */
	public static Object[][] frameCache;
	
	/**
	 * Read from the frame table. Frames with higher values are loaded first in updateFrames.
	 */
	public static int[] framePriority;

	//Number of images in image file, and size of palettes
	public static byte frameCount;
	public static byte paletteCount;
	
	/**
	 * paletteCount+1 byte offsets into the palette resource. Each palette's size is the difference
	 * between neighbouring offsets.
	 */
	public static int[] paletteOffsets;
	public static int[] paletteSizes;
	
	/**
	 * Loading progress, progressIndex out of progressTotal, set before each repaint. showProgress
	 * is turned on for every pass after the first, because loadPasses counts completed passes.
	 */
	public static int progressTotal;
	public static int progressIndex;
	public static boolean showProgress;
	public static int loadPasses;
	
	/**
	 * Graphics used by drawSprite. drawString swaps in its own Graphics and restores this one when
	 * it ends.
	 */
	public static Graphics g=null;
	
	/**
	 * Next slot to write in matchWindow. After a match it points at the oldest byte, which is the
	 * first of the two bytes before the tag.
	 */
	public static int windowPos;
	
	/**
	 * Lines produced by wrapText, ended by the first null, with each line's style byte alongside.
	 * Both arrays hold at most 26 lines.
	 */
	public static String[] textLines=new String[26];
	public static byte[] textLineStyles=new byte[26];
	
	/**
	 * Shared corner buffers that fillRectColor fills before each polygon call.
	 */
	public static int[] polyX=new int[4];
	public static int[] polyY=new int[4];

	/**
	 * Must run once before any loading or drawing. On a resource failure it sets
	 * GameState.exitRequested and returns, and tables still unread stay null.
	 */
	public static void loadTables() {
		//Construct the font map:
		//Each entry is [x within its row, glyph width, y of its row, row height, vertical offset from the tallest row].
		try {
			// Worked example for font 0, index 12: row 0 covers indexes 0 to 11, so the loop moves
			// to row 1 with rowStart=12 and rowY=9. That gives x 0, width 10-0=10, row y 9, clip
			// height 9, and offset 11-9=2.
			fontMap = new short[fontSizes.length][255][5];
			for (int i=0; i<fontCount; i++) {
				try {
					for (int c=0; c<255; c++) {
						// Compound accented codes exceed 255, and &0xFF keeps their base-letter
						// index. Many character codes share an index and just rewrite the same
						// entry. An index past the last row throws, and the catch skips the rest
						// of that font.
						int cc= charToIndex(c)&0xFF;
						int rowY=0;
						int rowStart=0;
						int k=0;
						while(k<fontCoords[i].length && (cc>=(rowStart+fontCoords[i][k].length-1))) {
							rowStart+=fontCoords[i][k].length-1; 
							rowY+=fontSizes[i][k][0];
							k++;
						}
						fontMap[i][cc][0]=fontCoords[i][k][(cc&0xFF)-rowStart];
						fontMap[i][cc][1]=(short)(fontCoords[i][k][(cc&0xFF)-rowStart+1]-fontCoords[i][k][(cc&0xFF)-rowStart]);
						fontMap[i][cc][2]=(short)rowY;
						fontMap[i][cc][3]=(short)fontSizes[i][k][0];
						fontMap[i][cc][4]=(short)(fontBaseline[i]-fontSizes[i][k][1]);
					}
				} catch(Exception e) {
				}
			}
		} catch(Exception e) {
		}
		//Read in sprdata sizes
		try {
			// Layout: a short frame count; then, per frame, a UTF path that is empty for an unused
			// slot, otherwise followed by an int size, an int priority and a flag byte. After that
			// come a short entry count and the frameData entries.
			InputStream is=SkySportsQuiz.instance.getClass().getResourceAsStream("/sprdata");
			DataInputStream dis=new DataInputStream(is);
			frameCount=(byte)dis.readShort();
			resourcePaths=new String[frameCount];
			frameSizes=new int[frameCount];
			frameFlags=new byte[frameCount];
			framePriority=new int[frameCount];
			for(int i=0;i<frameCount;i++) {
				resourcePaths[i]=dis.readUTF();
				if(resourcePaths[i].length()==0) {
					resourcePaths[i]=null;
					frameSizes[i]=0;
					frameFlags[i]=0;
					framePriority[i]=0;
				} else {
					frameSizes[i]=dis.readInt();
					framePriority[i]=dis.readInt();
					frameFlags[i]=dis.readByte();
				}
			}
			frameData=new short[dis.readShort()][];
			for(int i=0;i<frameData.length;i++) {
				// Entry length in values; zero leaves the entry null.
				byte s=dis.readByte();
				if(s==0) {
					frameData[i]=null;
				} else {
					frameData[i]=new short[s];
					for(int k=0;k<frameData[i].length;k++) {
						// A value below 128 takes one byte; otherwise the low 7 bits come from the
						// first byte and the next byte is shifted by 7. For example, bytes 0x85
						// and 0x02 give 5 | (2<<7) = 261. The sign extension of the first byte is
						// masked away.
						frameData[i][k]=(short)dis.readByte();
						//Values with the high bit set continue into a second byte
						if((frameData[i][k]&0x0080)!=0) {
							frameData[i][k]=(short)(((frameData[i][k]&0x007F)|(dis.readByte()<<7)));
						}
					}
				}
			}
			is.close();
		} catch(Exception e) {
			GameState.exitRequested=true;
			return;
		}
		
		// One short per frame, holding the width of the image last created for it; drawSprite uses
		// it to mirror clipped frames.
		frameWidths=new short[frameCount][1];
		frameCache=new Object[frameCount][];
		frameRefs=new byte[frameCount][2][];
		try {
			InputStream is=SkySportsQuiz.instance.getClass().getResourceAsStream("/pal");
			// Layout: one count byte, then count+1 big-endian four-byte offsets. For example,
			// neighbouring offsets 100 and 872 give a palette size of 772.
			paletteCount=(byte)is.read();
			paletteOffsets=new int[paletteCount+1];
			paletteSizes=new int[paletteCount];
			for(int i=0; i<paletteCount+1; i++) {
				paletteOffsets[i]=(is.read()<<24)+(is.read()<<16)+(is.read()<<8)+is.read();
				if(i>0) {
					paletteSizes[i-1]=paletteOffsets[i]-paletteOffsets[i-1];
				}
			}
			is.close();
		} catch(Exception e) {
			GameState.exitRequested=true;
			return;
		}
	}
	
	//Set the currently active graphics object, used for setting the Direct Graphics object.
	public static void setGraphics(Graphics graphics) {
		g=graphics;
		
		DirectUtils.getDirectGraphics(graphics);
	}
	
	//Clears the list of frames that will be loaded next updateFrames().
	public static void clearLoaded() {
		// Must come before each pass's markLoaded calls, because updateFrames clears curMask but
		// leaves loadCount as it is.
		for(int i=0;i<curMask.length;i++) {
			curMask[i]=0;
		}
		loadCount=0;
	}
	
	//Adds a frame to the list of frames to be loaded next updateFrames().
	public static void markLoaded(int i) {
		// -1 means no frame and is ignored. loadCount grows only when a bit is newly set, so
		// marking a frame twice still sizes the load lists correctly.
		if(i==-1) return;
		if((curMask[(i)>>5]&(1<<(i&31)))==0) {
			curMask[(i)>>5]|=(1<<(i&31));
			loadCount++;
		}
	}
	
	/**
	 * Gives the palette numbers (-1 for uncoloured) wanted for this frame in the next
	 * updateFrames. The order of the list becomes the copy index that drawSprite takes as frame.
	 * The list is cleared after that pass.
	 */
	public static void setPendingData(int frame, byte[] data) {
		frameRefs[frame][1] = data;
	}
	
	//Load the frames specified using markLoaded() to get the data.  This function actually does the work of loading
	//and freeing frames.
	public static void updateFrames() {
		//If this is not the first frameLoad, show the progress bar.
		if(loadPasses>0) {
			showProgress=true;
		}
		//Updates the progress bar to 0%.
		if(showProgress) {
			progressIndex=0;
			progressTotal=1;
			KeyInput.instance.repaint();
			KeyInput.instance.serviceRepaints();
		}
		
		//Iterate through the frames.  For each frame,
		//  if the frame is not marked as want-to-load, but it's already been loaded, free it.
		//  if the frame is marked as want-to-load, but it's already loaded,
		//    if colored,
		//      if colors match, leave it be.
		//      if colors don't match, and no color matches, free it.
		//    if not colored, leave it be.
		byte i=0;
		// i and j are the mask word and bit that match fnum; they step together so each frame
		// tests its own bit without dividing.
		byte j=0;
		int bitmask=0;
		for(int fnum=0;fnum<frameCount;fnum++) {
			bitmask=1<<j;
			//If it's no longer in the pending array
			if((curMask[i]&bitmask)==0) {
				//If it was previously in the current array
				if((prevMask[i]&bitmask)!=0) {
					//If the frame is colored
					if(frameRefs[fnum][0]!=null) {
						//Free each entry of the array
						for(int m=0;m<frameCache[fnum].length;m++) {
							// Clearing every copy before dropping the array, so no entry keeps an
							// image alive.
							frameCache[fnum][m]=null;
						}
					}
					//Clear reference to array
					frameCache[fnum]=null;
				}
			//If it's in the pending array
			} else {
				//If the frame was already loaded
				if((prevMask[i]&bitmask)!=0) {
					//If the frame is colored,
					if(frameRefs[fnum][0]!=null) {
						//If there's no pending data for this frame
						if(frameRefs[fnum][1]==null) {
							//Since there's no pending data, keep only the first uncolored copy.
							boolean foundOne=false;
							// The surviving uncoloured copy stays at its old slot m, where
							// buildFrameArray finds it by searching frameRefs[fnum][0] for -1.
							for(int m=0;m<frameRefs[fnum][0].length;m++) {
								if(frameRefs[fnum][0][m]==-1 && !foundOne) {
									foundOne=true;
								} else {
									frameCache[fnum][m]=null;
								}
							} 
						//If there is pending data,
						} else {
							//Check each color,
							for(int m=0;m<frameRefs[fnum][0].length;m++) {
								//to see if it's still wanted
								int n=0;
								while(n<frameRefs[fnum][1].length && frameRefs[fnum][0][m]!=frameRefs[fnum][1][n]) n++;
								//If it isn't,
								if(n>=frameRefs[fnum][1].length) {
									//Free that color
									frameCache[fnum][m]=null;
								}
								//If it is, leave it be.
							}
						}
					//If the frame isn't colored, leave it be.
					}
				}
			}
			j++;
			if(j>=32) {
				i++;
				j=0;
			}
		}
		//Run the garbage collector when we're done, to make sure it's really freed.
		System.gc();
		//Collect the frames to load
		int[] fnumArray=new int[loadCount];
		int[] priorities=new int[loadCount];
		int count=0;
		i=0;
		j=0;
		//Clear references for memory
		readBuffer=null;
		lastLoadedId=0xFFFF;
		//For each frame,
		for(int fnum=0;fnum<frameCount;fnum++) {
			//If that frame has been marked as want-to-load,
			if((curMask[i]&(1<<j))!=0) {
				//Add that frame to the list.
				fnumArray[count]=fnum;
				priorities[count]=framePriority[fnum];
				count++;
			}
			//Increase the counter
			j++;
			if(j>=32) {
				i++;
				j=0;
			}
		}
		//Sort the frames by priority
		for(int i2=0;i2<loadCount-1;i2++) {
			for(int i3=loadCount-2;i3>=i2;i3--) {
				if(priorities[i3]<priorities[i3+1]) {
					int temp2=priorities[i3];
					priorities[i3]=priorities[i3+1];
					priorities[i3+1]=temp2;
					int temp3=fnumArray[i3];
					fnumArray[i3]=fnumArray[i3+1];
					fnumArray[i3+1]=temp3;
				}
			}
		}
		//This is where the actual work is done.  Here, each frame that needs to be loaded is.
		//  A newly wanted uncolored frame is created from its resource.  Otherwise the frame's
		//  colors are rebuilt, reusing copies from the previous pass or from this pass where
		//  possible, and unpacking the proper palette otherwise.
		progressTotal=loadCount;
		for(int fnum2=0;fnum2<loadCount;fnum2++) {
			//If we're showing the progress bar, update it.
			if(showProgress) {
				progressIndex=fnum2;
				KeyInput.instance.repaint();
				KeyInput.instance.serviceRepaints();
			}
			// Bit and word are recomputed from the frame number, because the sort has mixed up the
			// order.
			bitmask=1<<(fnumArray[fnum2]%32);
			i=(byte)(fnumArray[fnum2]/32);
			//If the frame is still wanted,
			if((curMask[i]&bitmask)!=0) {
				//If it wasn't previously wanted,
				if((prevMask[i]&bitmask)==0) {
					//If the frame is non-colored,
					if(frameRefs[fnumArray[fnum2]][1]==null) {
						//If the frame uses a display object
						if(frameFlags!=null && (frameFlags[fnumArray[fnum2]]&1)!=0) {
							// A one-slot array; for an uncoloured frame, copy 0 is the only one
							// drawSprite may select.
							frameCache[fnumArray[fnum2]]=new Sprite[1];
						} else {
							frameCache[fnumArray[fnum2]]=new Image[1];
						}
						//Recreate and cache the frame.
						frameCache[fnumArray[fnum2]][0]=createFrame(fnumArray[fnum2]);
					} else {
						//Build the color array based off of the algorithm described above.
						buildFrameArray(fnumArray[fnum2]);
					}
				//If it already has been wanted,
				} else {
					//If it's not non-colored
					if(frameRefs[fnumArray[fnum2]][0]!=null || frameRefs[fnumArray[fnum2]][1]!=null) {
						//Build the color array based off of the algorithm described above.
						buildFrameArray(fnumArray[fnum2]);
					}
					//If it is just non-colored, no work needs to be done.
				}
			}
		}
		//If we're showing a loading bar, display completion
		if(showProgress) {
			progressIndex=loadCount;
			KeyInput.instance.repaint();
			KeyInput.instance.serviceRepaints();
		}
		//The pending masks become the current ones
		for(int m=0;m<prevMask.length;m++) {
			// prevMask now records exactly what is cached, and this pass's diff against the next
			// pass depends on that.
			prevMask[m]=curMask[m];
			curMask[m]=0;
		}
		//Move the pending palette lists into the current slot
		for(int m=0;m<frameCount;m++) {
			// Copies in frameCache were built in pending-list order, so the pending list becomes
			// the list that indexes them.
			frameRefs[m][0]=frameRefs[m][1];
			frameRefs[m][1]=null;
		}
		readBuffer=null;
		//Clear variables and return
		showProgress=false;
		System.gc();
		loadPasses++;
	}
	
	/**
	 * Returns an Image or Sprite loaded by path, or null. Sprite frames retry with garbage
	 * collection until one is made, while plain images give up after three tries. The width of the
	 * result is stored in frameWidths.
	 */
	private static Object createFrame(int frameNumber) {
		Object theFrame=null;
		InputStream is=null;
		boolean complete=false;
		try {
			is=SkySportsQuiz.instance.getClass().getResourceAsStream(resourcePaths[frameNumber]);
			if(frameFlags!=null && (frameFlags[frameNumber]&1)!=0) {
				//Keep retrying until the frame is created
				while(!complete) {
					try {
						// createImage(String) loads by resource name; the stream opened above is
						// not used to build the image, and is closed once the frame is made.
						Image rawFrame=Image.createImage(resourcePaths[frameNumber]);
						//If the flags indicate object duplication
						if((frameFlags[frameNumber]&2)!=0) {
							//Create a duplicate object in a different spot in memory, and cast to a sprite
							Image duplicateFrame=Image.createImage(rawFrame.getWidth(),rawFrame.getHeight());
							duplicateFrame.getGraphics().drawImage(rawFrame, 0, 0, 0);
							theFrame=new Sprite(duplicateFrame);
						} else {
							theFrame=new Sprite(rawFrame);
						}
					} catch(Exception e) {
					}
					if(theFrame==null) {
						System.gc();
						Runtime.getRuntime().gc();
					} else {
						complete=true;
					}
				}
				frameWidths[frameNumber][0]=(short)((Sprite)theFrame).getWidth();
			} else {
				int counter=0;
				while(!complete && counter<3) {
					try {
						Image rawFrame=Image.createImage(resourcePaths[frameNumber]);
						//If the flags indicate object duplication
						if(frameFlags!=null && (frameFlags[frameNumber]&2)!=0) {
							//Create a duplicate object in a different spot in memory,
							Image duplicateFrame=Image.createImage(rawFrame.getWidth(),rawFrame.getHeight());
							duplicateFrame.getGraphics().drawImage(rawFrame, 0, 0, 0);
							theFrame=duplicateFrame;
						} else {
							theFrame=rawFrame;
						}
					} catch(Exception e) {
					}
					//If we failed to create a new frame,
					if(theFrame==null) {
						//Force the change to garbage collect and try again
						System.gc();
						Runtime.getRuntime().gc();
						counter++;
					} else {
						complete=true;
					}
				}
				frameWidths[frameNumber][0]=(short)((Image)theFrame).getWidth();
			}
			is.close();
		} catch(Exception e) {
			try {
				is.close();
			} catch(Exception e2) {
			}
		}
		//Return the new image
		return(theFrame);
	}
	
	/**
	 * Rebuilds frameCache[fnum] in the order of the pending list, reusing copies that match the
	 * current list, copies made earlier in this pass, or the uncoloured copy. Otherwise it creates
	 * or unpacks a new copy. The current list is frameRefs[fnum][0] and the pending list is
	 * frameRefs[fnum][1].
	 */
	private static void buildFrameArray(int fnum) {
		//Get the keys for the cached frames and the incoming frames
		byte[] frameArray=frameRefs[fnum][0];
		byte[] newFrameArray=frameRefs[fnum][1];
		//Allocate the temporary array to store the frames
		if(newFrameArray!=null) {
			//If the frame uses display objects,
			if(frameFlags!=null && (frameFlags[fnum]&1)!=0) {
				// One slot per requested palette. Slot m is what drawSprite later reaches through
				// the frame argument m.
				tempFrames=new Sprite[newFrameArray.length];
			//If the frame doesn't use display objects
			} else {
				tempFrames=new Image[newFrameArray.length];
			}
		} else {
			//If the frame uses display objects,
			if(frameFlags!=null && (frameFlags[fnum]&1)!=0) {
				tempFrames=new Sprite[1];
			//If the frame doesn't use display objects
			} else {
				tempFrames=new Image[1];
			}
		}
		//If the image is no longer colored
		if(frameArray!=null && newFrameArray==null) {
			//Look for an uncolored (-1) copy
			int k;
			// Empty loop body: it stops at the first -1 entry, or at the end of the list when
			// there is none.
			for(k=0;k<frameArray.length && frameArray[k]!=-1;k++);
			//If it's been loaded before
			if(k<frameArray.length) {
				//Set that frame to the loaded frame
				tempFrames[0]=frameCache[fnum][k];
			} else {
				//Just create a new uncolored frame
				tempFrames[0]=createFrame(fnum);
			}
		} else {
			//For each frame wanted,
			for(int m=0;m<newFrameArray.length;m++) {
				boolean mustLoad=false;
				//If the array doesn't currently exist,
				if(frameArray==null) {
					//If the new palette is -1 (not colored), reuse or create the uncolored frame
					if(newFrameArray[m]==-1) {
						// With no current list, any existing frame is the single uncoloured copy
						// in slot 0; it is reused or created there.
						if(frameCache[fnum]==null) {
							frameCache[fnum]=new Object[1];
						}
						if(frameCache[fnum][0]==null) {
							frameCache[fnum][0]=createFrame(fnum);
						}
						tempFrames[m]=frameCache[fnum][0];
					} else {
						mustLoad=true;
					}
				//If we currently have a list of colors to reuse:
				} else {
					//Search through our supply,
					int k=0;
					while(k<frameArray.length && newFrameArray[m]!=frameArray[k]) k++;
					//If we find it, use it
					if(k<frameArray.length) {
						tempFrames[m]=frameCache[fnum][k];
					//If not,
					} else {
						k=0;
						//Check if we loaded it earlier in this pass
						while(k<m && newFrameArray[k]!=newFrameArray[m]) k++;
						//If so, use that
						if(k<m) {
							tempFrames[m]=tempFrames[k];
						//If not,
						} else {
							mustLoad=true;
						}
					}
				}
				//If none of the above were true:
				if(mustLoad) {
					//If the palette loaded is -1 (not colored), unpack and return
					if(newFrameArray[m]==-1) {
						// Palette -1 has no tinting, so the frame is simply loaded from its
						// resource.
						tempFrames[m]=createFrame(fnum);
					} else {
						//If not, load the appropriate palette and unpack.
						loadPalette(fnum,newFrameArray[m],m);
					}
				}
			}
		}
		// Replaced wholesale; copies not carried into tempFrames are left for the garbage
		// collector.
		frameCache[fnum]=tempFrames;
	}
	
	//Scans the buffer for the 4-byte key and returns the index after it, or -1.
	//The last bytes read stay in matchWindow.
	private static int findSignature(byte[] array, byte[] key, int offset, int length) {
		int result=-1;
		for(int i=0;i<6;i++) {
			matchWindow[i]=0;
		}
		windowPos=0;
		// The loop stops at the first match. With the tag at offsets 10 to 13, it returns 14, and
		// the window keeps the bytes at 8 and 9 at windowPos and windowPos+1.
		for(int i=offset;result==-1 && i<offset+length;i++) {
			matchWindow[windowPos]=array[i];
			windowPos=(byte)((windowPos+1)%6);
			int k=0;
			while(k<4 && matchWindow[(windowPos+2+k)%6]==key[k]) k++;
			if(k==4) {
				result=i+1;
			}
		}
		return(result);
	}
	
	/**
	 * Loads the frame's bytes, overwrites the bytes after the tag with palette paletteNumber from
	 * the palette resource, and decodes the result into tempFrames[loc]. If the tag is missing or
	 * the sizes disagree, it returns early and the slot stays null.
	 */
	private static void loadPalette(int frameNumber, int paletteNumber, int loc) {
		InputStream is=null;
		if(readBuffer==null || readBuffer.length<frameSizes[frameNumber]) {
			readBuffer=new byte[frameSizes[frameNumber]];
		}
		if(frameNumber!=lastLoadedId) {
			try {
				is=SkySportsQuiz.instance.getClass().getResourceAsStream(resourcePaths[frameNumber]);
				int m=0;
				while(m<frameSizes[frameNumber]) {
					// read may return fewer bytes than asked for, so the loop keeps reading until
					// the frame size recorded in the table is reached.
					m+=is.read(readBuffer,m,frameSizes[frameNumber]-m);
				}
				is.close();
				matchPos=findSignature(readBuffer,paletteTag,0,frameSizes[frameNumber]);
				//The two bytes before the tag hold the palette chunk length
				if(matchPos!=-1) {
					// Big-endian 16-bit value from the two bytes before the tag.
					chunkLength=(matchWindow[windowPos]&0x00FF)<<8;
					chunkLength+=(matchWindow[(windowPos+1)%6]&0x00FF);
				} else {
					return;
				}
			} catch(Exception e) {
				return;
			}
		}
		// The stored palette must be four bytes longer than that length. For example, a 772-byte
		// palette is accepted only when chunkLength is 768, because it is copied over the data after
		// the tag and the four bytes that follow.
		if((paletteSizes[paletteNumber]-4)!=chunkLength) {
			return;
		}
		try {
			is=SkySportsQuiz.instance.getClass().getResourceAsStream("/pal");
			// Moves to the palette's start before copying paletteSizes bytes over readBuffer at
			// matchPos. skip and read may pass fewer bytes than asked for, so the bytes before
			// the palette are read through one by one and readFully copies all of it.
			DataInputStream dis=new DataInputStream(is);
			for(int m=0;m<paletteOffsets[paletteNumber];m++) {
				dis.readByte();
			}
			//Read the palette over the one in the image data.
			dis.readFully(readBuffer,matchPos,paletteSizes[paletteNumber]);
			//If the flags indicate display object
			if(frameFlags!=null && (frameFlags[frameNumber]&1)!=0) {
				Image frame=Image.createImage(readBuffer,0,frameSizes[frameNumber]);
				//If the flags indicate object duplication
				if((frameFlags[frameNumber]&2)!=0) {
					//Create a duplicate object in a different spot in memory,
					//and use that.
					Image duplicateFrame=Image.createImage(frame.getWidth(),frame.getHeight());
					duplicateFrame.getGraphics().drawImage(frame, 0, 0, 0);
					tempFrames[loc]=new Sprite(duplicateFrame);
				} else {
					tempFrames[loc]=new Sprite(frame);
				}
				frameWidths[frameNumber][0]=(short)((Sprite)tempFrames[loc]).getWidth();
			} else {
				try {
					Image frame=Image.createImage(readBuffer,0,frameSizes[frameNumber]);
					//If the flags indicate object duplication
					if(frameFlags!=null && (frameFlags[frameNumber]&2)!=0) {
						//Create a duplicate object,
						//and use that.
						tempFrames[loc]=Image.createImage(frame.getWidth(),frame.getHeight());
						((Image)tempFrames[loc]).getGraphics().drawImage(frame, 0, 0, 0);
					} else {
						tempFrames[loc]=frame;
					}
					frameWidths[frameNumber][0]=(short)((Image)tempFrames[loc]).getWidth();
				} catch(Exception e) {
				}
			}
			is.close();
		} catch(Exception e) {
			try {
				is.close();
			} catch(Exception e2) {
			}
		}
		// Set even when decoding failed, so the next palette for this frame reuses readBuffer and
		// matchPos without reading the file again.
		lastLoadedId=frameNumber;
	}
	
	/**
	 * frameNumber indexes frameData, and frame picks the copy, meaning the palette slot. flip is a
	 * Sprite transform; only its mirror bit is used for plain images, to place the clip. Any
	 * exception, including a missing copy, skips the draw.
	 */
	public static void drawSprite(int frameNumber,int x,int y, int frame, int flip) {
		if (frameNumber==-1) return;
		short[] frameArray=frameData[frameNumber];
		// The first value of the entry is the frame number in frameCache.
		if(frameCache[frameArray[0]]==null) return;
		try {
			int x2, y2; //for clipping
			int drawX,drawY; //for drawing
			switch(frameArray.length) {
			//No clipping
			case 1:
				x2=0;
				y2=0;
				drawX=x;
				drawY=y;
				break;
			//Clipped frame
			case 5:
				x2=x;
				y2=y;
				// Example: the entry {f,10,4,16,20} drawn at 50,30 clips to (50,30,16,20) and
				// draws the image at 40,26, so the source rectangle at 10,4 lands on x,y.
				drawX=x-frameArray[1];
				drawY=y-frameArray[2];
				if((flip & Sprite.TRANS_MIRROR) != 0) {
					// Mirrored, the source rectangle starts w-(sx+cw) from the left. With a frame
					// width of 64 the image is drawn at 50-(64-10-16)=12, so the rectangle again
					// lands at 50.
					drawX=x-(frameWidths[frameArray[0]][0]-frameArray[1]-frameArray[3]);
				}
				break;
			//Clipped frame with an extra offset
			case 7:
				// The extra pair moves the anchor, so x,y marks a point inside the clipped area
				// rather than its corner.
				x2=x-frameArray[5];
				y2=y-frameArray[6];
				drawX=x-frameArray[1]-frameArray[5];
				drawY=y-frameArray[2]-frameArray[6];
				if((flip & Sprite.TRANS_MIRROR) != 0) {
					// Mirroring also mirrors the anchor, so the clip starts (cw-offX) to the left
					// of x.
					x2=x-(frameArray[3]-frameArray[5]);
					drawX=x-(frameWidths[frameArray[0]][0]-frameArray[1]-frameArray[3])-(frameArray[3]-frameArray[5]);
				}
				break;
			default:
				return;
			}
			if(frameArray.length!=1) {
				g.setClip(x2, y2, frameArray[3], frameArray[4]);
				g.clipRect(x2, y2, frameArray[3], frameArray[4]);
			}
			if(frameFlags==null || (frameFlags[frameArray[0]]&1)==0) {
				g.drawImage((Image)frameCache[frameArray[0]][frame], drawX, drawY, Graphics.TOP|Graphics.LEFT);
			} else {
				Sprite s = (Sprite)frameCache[frameArray[0]][frame];
				s.setTransform(flip);
				s.setPosition(drawX, drawY);
				s.paint(g);
			}
			if(frameArray.length!=1) {
				// Resets the clip to the fixed full area at the origin.
				g.setClip(0, 0, 128, 160);
			}
			g.clipRect(0, 0, 128, 160);
		} catch(ArrayIndexOutOfBoundsException e1) {
		} catch(Exception e) {
		}
	}

	//Determines the width of a string using the map data
	public static int stringWidth(int str_font, String str, int str_kerning) {
		// Sums each glyph's width plus kerning, then removes the kerning after the last glyph. For
		// example, in font 0 "AB" with kerning 1 gives 9+1+8+1-1=18. Accented characters count
		// only their base letter.
		int width=0;
		int len=0;
		if((len=str.length())==0) return(0);
		for(int i=0;i<len;i++) {
			char charAt=str.charAt(i);
			width+=str_kerning+fontMap[str_font][charToIndex(charAt)&0xFF][1];
		}
		width-=str_kerning;
		return(width);
	}
	
	/**
	 * len<0 draws the whole string; otherwise at most len characters. In str_justification, bit 1
	 * centres and bit 2 right-aligns horizontally, 8 and 0x10 choose vertical placement, and bits
	 * 8 and up pick the frameCache copy of the font sheet.
	 */
	public static void drawString(Graphics graphics, int str_font, String str, int str_x, int str_y, int str_kerning, int str_justification, int len) {
		int i=0;
		int x=str_x;
		int index=0;
		int charAt=0;
		//Where to continue after drawing an accent over its base letter.
		int returnX=0;
		int returnY=0;
		int y=str_y;
		if(len<0) {
			len=str.length();
		} else {
			len=Math.min(len,str.length());
		}
		
		boolean isDouble=false;
		
		//The bits above the justification select the font frame
		int str_frame=str_justification>>8;
		
		Graphics oldg=g;
		g=graphics;
		
		// Alignment measures the whole string even when len cuts it short.
		if((str_justification&1)!=0) {
			x-=stringWidth(str_font,str,str_kerning)/2;
		} else if((str_justification&2)!=0) {
			x-=stringWidth(str_font,str,str_kerning);
		}
		while(i<len) {
			if(!isDouble) {
				// On the accent pass charAt already holds the accent index, so the character is
				// not looked up again.
				charAt=charToIndex(str.charAt(i));
			}
			
			//Accents are drawn offset from the base letter
			if(isDouble) {
				// accentIndex was set by the charToIndex call for this same character, so the
				// shift matches its base letter.
				x+=accentShifts[str_font][accentIndex][0];
				y+=accentShifts[str_font][accentIndex][1];
			}
			// Glyphs starting at x 128 or beyond are not drawn, but the pen still advances.
			if(x<128) {
				index=charAt&0xFF;

				int yOff;

				if((str_justification&8)!=0) {
					yOff=fontMap[str_font][index][4]-fontBaseline[str_font];
				} else if ((str_justification&0x10)!=0) {
					yOff=(fontMap[str_font][index][4]-(fontLineHeight[str_font]>>1))+fontCentreOffset[str_font];
				} else {
					yOff=fontMap[str_font][index][4];
				}
				// Clips to the glyph's cell and draws the whole sheet shifted so that cell lands
				// at x and y plus yOff.
				graphics.setClip(x,y+yOff,fontMap[str_font][index][1],fontMap[str_font][index][3]);
				graphics.drawImage((Image)frameCache[frameData[fontSheets[str_font]][0]][str_frame], x-fontMap[str_font][index][0], y-fontMap[str_font][index][2]+yOff,0);
			}
			//A compound character carries its accent glyph in the high byte.
			if(charAt>255) {
				isDouble=true;
				// The restore point is after the base letter and the kerning, so the accent never
				// widens the text.
				returnX=x+fontMap[str_font][index][1]+str_kerning;
				returnY=y;
				charAt=charAt>>8;
			} else {
				if(isDouble) {
					isDouble=false;
					x=returnX;
					y=returnY;
				} else {
					//Advance string pointer and move to next character
					x+=fontMap[str_font][index][1];
					x+=str_kerning;
				}
				i++;
			}
		}
		graphics.setClip(0, 0, 128, 160);
		g=oldg;
	}
	
	/**
	 * Maps a character code to a glyph index 0 to 99, with 99 for anything unmapped. Accented
	 * codes return a base index in the low byte and an accent index in the high byte, and also set
	 * accentIndex. Callers that need a table index mask with 0xFF.
	 */
	private static int charToIndex(int curChar) {
		int index;
		if(curChar>=65 && curChar<=90) {
			// 0-25: A-Z
			index=curChar-65;
		} else if(curChar>=97 && curChar<=122) {
			//26-51: a-z
			index=(curChar-97)+26;
		}else if(curChar>=48 && curChar<=57) {
			//52-61: 0-9
			index=(curChar-48)+52;
		//Accented letters: base letter in the low byte, accent glyph in the high byte.
		} else if(curChar>=192 && curChar<=196) {
			// Example: 194 gives 0|((194-192+83)<<8) = 85<<8, so base letter 0 with accent glyph
			// 85.
			index=0|((curChar-192+83)<<8);
			accentIndex=0;
		} else if(curChar>=200 && curChar<=202) {
			index=4|((curChar-200+83)<<8);
			accentIndex=1;
		} else if(curChar==203) {
			index=22276;
			accentIndex=1;
		} else if(curChar>=204 && curChar<=206) {
			index=8|((curChar-204+83)<<8);
			accentIndex=2;
		} else if(curChar==207) {
			index=22280;
			accentIndex=2;
		} else if(curChar>=210 && curChar<=214) {
			index=0xe|((curChar-210+83)<<8);
			accentIndex=3;
		} else if(curChar>=217 && curChar<=219) {
			index=0x14|((curChar-217+83)<<8);
			accentIndex=4;
		} else if(curChar==220) {
			index=22292;
			accentIndex=4;
		} else if(curChar>=224 && curChar<=228) {
			index=0x1a|((curChar-224+83)<<8);
			accentIndex=5;
		} else if(curChar>=232 && curChar<=234) {
			index=0x1e|((curChar-232+83)<<8);
			accentIndex=6;
		} else if(curChar==235) {
			index=22302;
			accentIndex=6;
		} else if(curChar>=236 && curChar<=238) {
			index=0x51|((curChar-236+83)<<8);
			accentIndex=7;
		} else if(curChar==239) {
			index=22353;
			accentIndex=7;
		} else if(curChar>=242 && curChar<=246) {
			index=0x28|((curChar-242+83)<<8);
			accentIndex=8;
		} else if(curChar>=249 && curChar<=251) {
			index=0x2e|((curChar-249+83)<<8);
			accentIndex=9;
		} else if(curChar==252) {
			index=22318;
			accentIndex=9;
		//Single glyphs for other letters, punctuation and symbols
		} else if(curChar==209) {
			index=62;
		} else if(curChar==241) {
			index=63;
		} else if(curChar==199) {
			index=64;
		} else if(curChar==231) {
			index=65;
		} else if(curChar==223) {
			index=66;
		} else if(curChar==33) {
			index=67;
		} else if(curChar==34) {
			index=68;
		} else if(curChar==40) {
			index=69;
		} else if(curChar==41) {
			index=70;
		} else if(curChar==46) {
			index=71;
		} else if(curChar==44) {
			index=72;
		} else if(curChar==47) {
			index=73;
		} else if(curChar==58) {
			index=74;
		} else if(curChar==59) {
			index=75;
		} else if(curChar==63) {
			index=76;
		} else if(curChar==95) {
			index=77;
		} else if(curChar==161) {
			index=78;
		} else if(curChar==191) {
			index=79;
		} else if(curChar==45) {
			index=80;
		} else if(curChar==43) {
			index=82;
		} else if(curChar==39) {
			index=88;
		} else if(curChar==96) {
			index=83;
		} else if(curChar==180) {
			index=84;
		} else if(curChar==94) {
			index=85;
		} else if(curChar==126) {
			index=86;
		} else if(curChar==168) {
			index=87;
		} else if(curChar==185) {
			index=89;
		} else if(curChar==176) {
			index=90;
		} else if(curChar==35) {
			index=91;
		} else if(curChar==42) {
			index=92;
		} else if(curChar==170) {
			// This glyph depends on GameState.pageIndex, so the same character draws differently
			// as that value changes.
			index=93+GameState.pageIndex;
		} else if(curChar==37) {
			index=96;
		} else if(curChar==38) {
			index=97;
		} else if(curChar==164) {
			index=98;
		} else {
			index=99;
		}
		return(index);
	}
	
	
	/**
	 * line_space -1024 means use fontLineHeight for the font. With wrapStrings false, the lines left
	 * by an earlier wrapText call are drawn again. Each line's style is shifted into bits 8 and up
	 * to choose the font sheet copy.
	 */
	public static void drawTextBlock(Graphics g, short[] textArray, String[] strings, byte[] textStyles, int x, int y, int str_width, int str_font, int str_kerning, 
			int line_space, int str_justification, boolean wrapStrings) {
		if(line_space==-1024) {
			line_space=fontLineHeight[str_font];
		}

		if(wrapStrings) {
			wrapText(textArray,strings,textStyles,str_width,str_font,str_kerning);
		}
		if(textLines==null) return;
		for(int i=0;i<textLines.length;i++) {
			if(textLines[i]==null) {
				return;
			} else {
				drawString(g,str_font,textLines[i],x,y,str_kerning,str_justification|(textLineStyles[i]<<8),-1);
				y+=line_space;
			}
		}
	}
	
	//Wrap Text
	public static byte wrapText(short[] textArray, String[] strings, byte[] textStyles, int str_width, int font, int str_kerning) {
		byte index=0;
		int start=0;
		int nextStart=0;
		int i=0;
		int j=0;
		int width=0;
		for(int k=0;k<textLines.length;k++) {
			textLines[k]=null;
		}
		while(i<textArray.length) {
			String s=strings[textArray[i]];
			while(j<s.length()) {
				//If we've found a space, or this is the last character
				if((s.charAt(j)==' ' || (j+1)==s.length()) && width<str_width) {
					//Set the next break point to the character after this one (since the cut off index is the start of the *next* line)
					nextStart=j+1;
				}
				//If the line is full at a space, or this is the last character,
				if((s.charAt(j)==' ' && width>=str_width) || (j+1)==s.length()) {
					//Output the string
					textLines[index]=s.substring(start,nextStart);
					textLineStyles[index]=textStyles==null?(byte)0:textStyles[i];
					//Reset the width
					width=0;
					//Try adding widths of any words/spaces that are cut off from this line.
					int k=nextStart;
					// Characters between the break and j are already scanned, so their width is
					// carried into the new line.
					while(k<j) {
						int cc=charToIndex(s.charAt(k))&0xFF;
						width+=str_kerning+fontMap[font][cc][1];
						k++;
					}
					index++;
					start=nextStart;
					nextStart=j+1;
				}
				if(j<s.length()) {
					int cc=charToIndex(s.charAt(j))&0xFF;
					width+=str_kerning+fontMap[font][cc][1];
				}
				j++;
				// The remainder is emitted only when the string is done and characters remain
				// after the last break.
				if(!(j>=s.length() && start<j)) {
					continue;
				}
				//Output whatever remains once the end of the string is reached.
				textLines[index]=s.substring(start,j);
				textLineStyles[index]=textStyles==null?(byte)0:textStyles[i];
				index++;
			}
			i++;
			j=0;
			start=0;
			nextStart=0;
			width=0;
		}
		return(index);
	}
	
	/**
	 * a is alpha 0 to 255, placed above the 24-bit colour. Corners are inclusive, so x=0 with w=10
	 * runs from 0 to 9.
	 */
	public static void fillRectColor(Graphics g, int x, int y, int w, int h, int rgb, int a) {
		polyX[0]=x;
		polyY[0]=y;
		polyX[1]=x+w-1;
		polyY[1]=y;
		polyX[2]=x+w-1;
		polyY[2]=y+h-1;
		polyX[3]=x;
		polyY[3]=y+h-1;
		DirectGraphics dg=DirectUtils.getDirectGraphics(g);
		dg.fillPolygon(polyX,0,polyY,0,4,(a<<24)|rgb);
	}
	
	//These functions fill a rectangle with a color gradient, stepping the colors and
	//positions in 16.16 fixed point.
	public static void fillGradientVertical(Graphics g, int x, int y, int width, int height, int r1, int g1, int b1, int r2, int g2, int b2, int subdivs) {
		// The colour steps subdivs-1 times, so band subdivs-1 reaches the end colour exactly.
		int diffr=((r2<<16)-(r1<<16))/(subdivs-1);
		int diffg=((g2<<16)-(g1<<16))/(subdivs-1);
		int diffb=((b2<<16)-(b1<<16))/(subdivs-1);
		// Fractional band heights spread the rounding. For example, height 10 with 4 bands gives
		// edges 0,2,5,7,10, so band heights 2,3,2,3.
		int diffh=(height<<16)/subdivs;
		int cr=r1<<16;
		int cg=g1<<16;
		int cb=b1<<16;
		int ch=0;
		int cch=diffh;
		g.setClip(x, y, width, height);
		while((ch>>16)<height) {
			g.setColor(cr>>16,cg>>16,cb>>16);
			g.fillRect(x, y+(ch>>16), width, (cch>>16)-(ch>>16));
			cr+=diffr;
			cg+=diffg;
			cb+=diffb;
			ch=cch;
			cch+=diffh;
		}
		g.setClip(0, 0, 128, 160);
	}
	
	public static void fillGradientHorizontal(Graphics g, int x, int y, int width, int height, int r1, int g1, int b1, int r2, int g2, int b2, int subdivs) {
		int diffr=((r2<<16)-(r1<<16))/(subdivs-1);
		int diffg=((g2<<16)-(g1<<16))/(subdivs-1);
		int diffb=((b2<<16)-(b1<<16))/(subdivs-1);
		// As in the vertical fill, subdivs bands share the width, so the last band has the end
		// colour: width 100 with subdivs 5 gives five bands 20 wide.
		int diffw=(width<<16)/subdivs;
		int cr=r1<<16;
		int cg=g1<<16;
		int cb=b1<<16;
		int cw=0;
		int ccw=diffw;
		g.setClip(x, y, width, height);
		while((cw>>16)<width) {
			g.setColor(cr>>16,cg>>16,cb>>16);
			g.fillRect(x+(cw>>16), y, (ccw>>16)-(cw>>16), height);
			cr+=diffr;
			cg+=diffg;
			cb+=diffb;
			cw=ccw;
			ccw+=diffw;
		}
		g.setClip(0, 0, 128, 160);
	}
	
	/**
	 * Bands step toward the end colour for subdivs-1 bands and then back, a cycle of
	 * 2*(subdivs-1); offset is the starting position in that cycle.
	 */
	public static void fillGradientPingPong(Graphics g, int x, int y, int width, int height, int r1, int g1, int b1, int r2, int g2, int b2, int subdivs, int offset) {
		int diffr=((r2<<16)-(r1<<16))/(subdivs-1);
		int diffg=((g2<<16)-(g1<<16))/(subdivs-1);
		int diffb=((b2<<16)-(b1<<16))/(subdivs-1);
		int diffw=(width<<16)/subdivs;
		int cr=r1<<16;
		int cg=g1<<16;
		int cb=b1<<16;
		int cw=0;
		int ccw=diffw;
		boolean forward=true;
		if((offset)>=subdivs-1) forward=false;
		g.setClip(x, y, width, height);
		int tempOffset;
		if(forward) {
			tempOffset=offset;
		} else {
			// On the way back, position offset maps to step 2*(subdivs-1)-offset. For example,
			// subdivs 4 and offset 4 start at step 2 and go down.
			tempOffset=(subdivs-1)*2-offset;
		}
		cr+=diffr*tempOffset;
		cg+=diffg*tempOffset;
		cb+=diffb*tempOffset;
		while((cw>>16)<width) {
			g.setColor(cr>>16,cg>>16,cb>>16);
			g.fillRect(x+(cw>>16), y, (ccw>>16)-(cw>>16), height);
			if(forward) {
				cr+=diffr;
				cg+=diffg;
				cb+=diffb;
			} else {
				cr-=diffr;
				cg-=diffg;
				cb-=diffb;
			}
			cw=ccw;
			ccw+=diffw;
			offset++;
			// The wrap sends the step count back to 0 and turns the direction forward again.
			if(offset>(subdivs-1)*2-1) offset=0;
			if(forward && offset>=subdivs-1) forward=false;
			if(!forward && offset==0) forward=true;
		}
		g.setClip(0, 0, 128, 160);
	}
	
	/**
	 * weight is in 256ths: 0 returns rgb1 and 256 returns rgb2. For example, black and 0x0000FF at
	 * weight 128 give 0x00007F. Bits above the red channel are dropped.
	 */
	public static int blendColor(int rgb1, int rgb2, int weight) {
		int rgb=0x00;
		int chan1,chan2;
		//Blends blue
		chan1=(rgb1&0xFF);
		chan2=(rgb2&0xFF);
		// The shift rounds toward negative infinity, so a falling channel may land one below the
		// exact value.
		rgb|=chan1+(((chan2-chan1)*weight)>>8);
		//Blends green
		chan1=((rgb1>>8)&0xFF);
		chan2=((rgb2>>8)&0xFF);
		rgb|=(chan1+(((chan2-chan1)*weight)>>8))<<8;
		//Blends red
		chan1=((rgb1>>16)&0xFF);
		chan2=((rgb2>>16)&0xFF);
		rgb|=(chan1+(((chan2-chan1)*weight)>>8))<<16;
		return(rgb);
	}
	
}
