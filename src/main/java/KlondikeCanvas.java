/*
 * Runs a Klondike solitaire game on a MIDP canvas. startGame starts a thread whose gameLoop loads
 * texts, saved settings and images, then about every 30 ms reads key edges, routes them through
 * handleInput and repaints synchronously. The shared fields carry the state between input and
 * drawing: state picks the title or table screen, phase picks an overlay dialog drawn on top, and
 * dirtyRegions flags what drawScreen must redraw. Tableau columns are filled from row 1, and stock
 * cards are marked taken rather than removed. A second thread from startTimer counts
 * elapsedSeconds while timerRunning is set, and accessSaveData loads and stores settings and
 * records in a record store.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class KlondikeCanvas extends SoftKeyCanvas implements Runnable {

	/**
	 * Only set by accessSaveData: reset to 0 in mode 99, read from record 1 in mode 0 and written
	 * back to record 1 in mode 1.
	 */
	private int gamesPlayed;

	private Klondike app;

	private Font font;
	private Thread thread;
	/** 経過フレーム数 (0...0x7fff) */
	private short tick;

	/**
	 * Key bit mask from the previous frame; readKeys compares it with the new poll to get this
	 * frame's press and release edges.
	 */
	private int lastKeys;
	private int pressedKeys;
	private int heldKeys;
	private int releasedKeys;
	/**
	 * Written to record 6 on save; load resets it to 1 instead of reading it.
	 */
	private int saveVersion = 1;
	// 2: loading, 3: title, 5: playing, 99: quit
	private int state = -99;
	/**
	 * Overlay state on top of the screen: 0 none, 1-3 two-option dialogs, 4 settings, 5 pause
	 * menu, 6 help, 7 end screen, 8 info page, 10 record table; the other values only draw fixed
	 * text.
	 */
	private byte phase;
	/**
	 * Loading progress in state 2, capped at 45 when drawn; in phase 7 it is the wave amplitude
	 * that counts down to 0.
	 */
	private int counter;
	/**
	 * Top-left corner of a 128x128 area centred on the screen; dialogs and title text are placed
	 * relative to originX and originY.
	 */
	private int originX;
	private int originY;
	/**
	 * When set, drawScreen repaints the whole background and flags every region, so it forces a
	 * full redraw on the next frame.
	 */
	private boolean dirty;
	/**
	 * Ten redraw flags: index 0 covers the overlay and the status/top row, and indexes 3 to 9
	 * cover tableau columns 0 to 6.
	 */
	private boolean dirtyRegions[];
	/**
	 * Row chosen in the current dialog, while menuCursor is the title-menu row (0 to 4); setState
	 * resets both to 0.
	 */
	private int cursor;
	private int menuCursor;

	private boolean hasSave;
	private short spareShortA;
	private short spareShortB;
	/**
	 * 0 mutes every call to playMidi, and any other value lets sounds play; settings toggles it
	 * between 0 and 1 and it is stored in record 5.
	 */
	private byte soundMode = 1;
	/**
	 * Stored in records 12 and 13 but not read by the game logic shown here.
	 */
	private boolean optionOne = true;
	private boolean optionTwo = true;
	private int idleTicks;
	// first tableau row that is drawn
	private int firstRow;
	// cursor column and row (row 0 is the top row)
	private int selCol;
	private int selRow;
	/**
	 * Pixel y of the cursor's tableau row, captured during the last drawTable pass and used to
	 * place the cursor image.
	 */
	private int cursorY;
	/**
	 * Seven columns of 21 slots; the deal fills from row 1, and every scan stops at the first
	 * null, so cards in a column must stay contiguous.
	 */
	private Card tableau[][];
	/**
	 * Cards lifted by selectCard, up to 13, in top-to-bottom order; dragCount is how many,
	 * dragFrom the source column (1 for the waste) and dragRow the source row (0 for the waste).
	 */
	private Card dragCards[];
	/**
	 * The 24 cards left after the deal; a card leaves by having taken set, so indexes stay stable
	 * and stockCount counts the untaken ones.
	 */
	private Card stock[];
	private int stockCount;
	/**
	 * Starts at 3 each deal, drops by one each time cycleWaste restarts the waste from the first
	 * stock card, and picks the image drawn on the stock pile once it is spent.
	 */
	private int recycleCount;
	// foundation piles, one per suit
	private Card foundations[][];

	/**
	 * Number of cards on each suit's foundation; the top card is foundations[suit][count - 1].
	 */
	private int foundationCounts[];
	private int dragCount;
	private int dragFrom;
	private int dragRow;

	// card back design, 0 = random
	private int backStyle;
	/**
	 * Card back image for the current deal: backStyle 1 to 8 maps to images[backStyle - 1], and 0
	 * picks one of images 0 to 7 at random.
	 */
	private Image cardBack;

	/**
	 * The 35 non-face images (files 52 to 86); indexes used include 0-7 card backs, 8 and 9
	 * cursors, 10-13 empty foundations, 14-17 stock piles, 18 empty waste, 19 table texture, 20
	 * timer frame, 21-30 digits, 31-33 banners and 34 the menu marker.
	 */
	private Image images[];

	private Image loadingImage = null;
	private Image background = null;

	/**
	 * Best final score per difficulty (index 0 or 1), stored in records 8 and 9.
	 */
	private int highScores[];
	private int finalScore;
	/**
	 * Running score for the current deal: each cursor move or select costs 1 point, foundation
	 * moves add 50, and flips add 20.
	 */
	private int score;
	private String rankLabels[] = {
		//  0    1    2    3    4    5    6    7    8    9   10   11   12    13  14
		"Z", "I", "H", "G", "F", "E", "D", "C", "B", "A", "AA", "AAA", "S", "SS", "SSS"
	};
	/**
	 * Per-difficulty index into rankLabels, from updateRanks.
	 */
	private byte rankIndex[];
	/**
	 * Best finishing time in seconds per difficulty; 999 means no time yet and is shown as 0 on
	 * the record screen.
	 */
	private int bestTimes[];

	/**
	 * All 52 cards, built once in image order by loadImages and reshuffled in place for each deal.
	 */
	private Card deck[];
	/**
	 * Stock index of the card face up on the waste, or -1 when the waste is empty; during the deal
	 * it is used briefly as the deck cursor.
	 */
	private int stockIndex;
	/**
	 * Stock position of the waste card being carried, so placeDragged can untake it and show it
	 * again if the move is cancelled.
	 */
	private int savedStockIndex;
	/**
	 * Waste position before the last forward cycleWaste, which undo restores.
	 */
	private int prevStockIndex;
	/**
	 * True only right after a draw; any move that takes a waste card or restarts the waste clears
	 * it, and the pause menu's undo item is active only while it is set.
	 */
	private boolean canUndoDraw;

	/**
	 * Set by checkWin on a finished game; in phase 7 it chooses the scoring screen over the screen
	 * setState(7) opens.
	 */
	private boolean victory;

	private Sprite sprites[];
	private boolean timerRunning;
	//プレイ中の経過秒数
	private int elapsedSeconds;
	private byte hiddenStep;
	/**
	 * Vertical pixel gap after a face-down and a face-up tableau card; fitCardSpacing resets them
	 * to 6 and 12 and shrinks them for tall columns.
	 */
	private byte faceUpStep;

	/**
	 * 0 turns one waste card per draw, and 1 turns three.
	 */
	private byte difficulty;
	//勝利後の画面状態
	private byte endState;
	/**
	 * Set when a finish beats the best score or time for the difficulty, which makes the end
	 * screen flash texts[40].
	 */
	private boolean newRecord;

	/**
	 * When true, the face-down card uncovered by a move is turned over at once; when false,
	 * selecting a face-down card turns it.
	 */
	private boolean autoFlip = true;
	private boolean spareFlag = false;

	private boolean texturedBackground = true;

	/**
	 * Left x of each column for a 128-pixel layout; setState(99) spreads entries 1 to 6 over the
	 * real width and sets entry 7 to the screen width, which serves as the right edge of column 6.
	 */
	private static final int columnX[] = {
		0, 19, 37, 55, 73, 91, 109, 128
	};

	/**
	 * Localized strings from the text file, used by fixed index throughout drawing, soft keys and
	 * help.
	 */
	private String texts[] = null;

	/**
	 * Help text wrapped by wrapText, with its heading at index 0.
	 */
	private String helpLines[] = null;
	/**
	 * Index of the first help line shown; it ranges from 0 to helpLines.length - helpPageSize.
	 */
	private int helpScroll = 0;
	private String locale = null;

	private Image startImage = null;
	private Image pauseImage = null;
	private Image stopImage = null;
	private Image menuImage = null;
	private Image deckImage = null;
	private Image backImage = null;

	/**
	 * True when help was opened from the title menu; it decides whether closing help goes back to
	 * the title or to the pause menu.
	 */
	private boolean helpActive = false;
	private int helpPageSize = 7;

	/**
	 * When set, checkWin counts every suit as complete; checkWin clears it after each check.
	 */
	public boolean autoComplete = false;
	public Player musicPlayer = null;
	public Player effectPlayer = null;

	/**
	 * dirty is set first so every platform paint redraws the background and all regions, and
	 * exceptions are caught so a drawing error does not leave paint.
	 */
	public void paint(Graphics g) {
		dirty = true;
		try {
			drawScreen(g);

			if (leftKey != null || rightKey != null) {
				paintSoftKeys(g);
			}
		} catch (Exception e) {
		}
	}

	public void hideNotify() {
		// Leaving the screen mid-game opens the same pause menu as the right soft key, with the
		// timer stopped, so play resumes only by choice.
		clearKeys();
		// open the pause menu when the game is hidden
		if (state == 5) {
			timerRunning = false;

			dirtyRegions[0] = true;
			phase = 5;
			cursor = 0;

			sprites[7].show(originX + 10, originY + 23, 108, 85);

			setSoftKey(0, texts[5]);
			setSoftKey(1, texts[28]);

			repaint();
		}
	}

	public void startGame(Klondike app) {
		// The app reference is kept for quit(), which gameLoop calls when its loop ends.
		this.app = app;

		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		try {
			gameLoop();
		} catch (Exception e) {
			System.out.println("Exception at run()");
			e.printStackTrace();
		} catch (Error e) {
			System.out.println("Error at run()");
			e.printStackTrace();
		}
	}

	/**
	 * Order matters: setState(99) creates the font, texts, sprites and record arrays that later
	 * steps use; beginLoading sets state 2 so loadImages shows progress; load then save stores the
	 * settings at once, creating missing records on a first run.
	 */
	public void gameLoop() {

		try {
			setState(99);

			beginLoading();
			accessSaveData(0);
			accessSaveData(1);
			onLoad();

			loadImages();
			setState(2);
			playMidi(2, 0);

			// The loop ends when state becomes 99, set by quit choices in handleInput or by
			// drawing phase 1, and then app.quit runs.
			while (state != 99) {
				readKeys();

				// tick is a short, so 0x7fff + 1 wraps to -32768, and the mask maps that back to
				// 0, keeping tick in 0 to 0x7fff for animation arithmetic.
				tick++;
				tick &= 0x7fff;

				try {
					handleInput();
				} catch (Exception e) {
				}

				// Edges are cleared after use so a single press acts in exactly one frame.
				releasedKeys = heldKeys = pressedKeys = 0;

				try {
					repaint();
					serviceRepaints();
				} catch (Exception e) {
				}

				try {
					// The 30 ms sleep sets the frame rate, and with it the pace of all tick-based
					// animation.
					Thread.sleep(30);
				} catch (Exception e) {
				}

			}

		} catch (Exception e) {
			System.out.println("Exception at main()");
			e.printStackTrace();
		}

		app.quit();
	}

	private void readKeys() {
		int keys;
		try {
			keys = pollKeys();
		} catch (Exception e) {
			keys = 0;
		}
		clearKeys();
		// Example: with lastKeys 0x4 and a new poll of 0x104, pressed is 0x100, held is 0x4 and
		// released is 0.
		pressedKeys = keys & ~lastKeys;
		heldKeys = keys & lastKeys;
		releasedKeys = ~keys & lastKeys;
		lastKeys = keys;

		// heldKeys is zeroed again here, so the held-key tests in handleInput always see 0 and
		// only fresh presses act.
		heldKeys = 0;
	}

	// key bits: 0x20004 up, 0x80100 down, 0x10010 left, 0x40040 right,
	// 0x100020 select, 0x200000 left soft key, 0x400000 right soft key
	private void handleInput() {
		// With no overlay (phase 0), keys drive either the title menu (state 3) or the card table
		// (state 5); any other phase goes to the dialog switch below.
		if (phase == 0) {
			if (state == 3) {
				// Up and down wrap the title cursor through items 0 to 4, so up from 0 gives 4.
				if ((pressedKeys & 0x20004) != 0) {
					playMidi(3, 1);
					if (--menuCursor < 0) {
						menuCursor = 4;
					}
					dirtyRegions[0] = true;

				} else if ((pressedKeys & 0x80100) != 0) {
					playMidi(3, 1);
					if (++menuCursor > 4) {
						menuCursor = 0;
					}
					dirtyRegions[0] = true;

				} else if ((pressedKeys & 0x400000) != 0) {
					setSoftKey(0, null);
					setSoftKey(1, null);
					dirtyRegions[0] = true;
					cursor = 1;
					phase = 1;
					sprites[7].show(originX + 8, originY + 30, 112, 70);
				} else if ((pressedKeys & 0x100020) != 0 || (pressedKeys & 0x200000) != 0) {
					// Items 0 and 1 start a deal whose difficulty is the item index, 2 opens
					// settings, 3 opens help (flagged as from the title) and 4 shows the record
					// table.
					if (menuCursor < 2) {
						difficulty = (byte)menuCursor;
						setState(5);
					} else if (menuCursor == 2) {
						cursor = 0;
						dirty = true;
						sprites[8].show(originX + 8, originY + 2, 112, 122);
						phase = 4;
						setSoftKey(0, texts[5]);
						setSoftKey(1, null);
					}else if (menuCursor == 3) {
						helpActive = true;
						dirtyRegions[0] = true;
						cursor = 0;
						phase = 6;
						helpScroll = 0;
						sprites[8].show(originX + 8, originY + 2, 112, 122);

						setSoftKey(0, texts[27]);
						setSoftKey(1, null);
					} else if (menuCursor == 4) {
						dirty = true;
						sprites[7].show(originX + 8, originY + 2, 112, 124);
						phase = 10;
						setSoftKey(0, texts[5]);
						setSoftKey(1, null);
					}
				}
				return;
			}

			if (state == 5) {
				// The tests are nested so that left beats right, right beats up, up beats down,
				// and action keys are checked only with no direction pressed; each move costs a
				// point and flags the old and new columns.
				if ((pressedKeys & 0x10010) == 0 && (heldKeys & 0x10010) == 0) {
					if ((pressedKeys & 0x40040) == 0 && (heldKeys & 0x40040) == 0) {
						if (0 < selRow && ((pressedKeys & 0x20004) != 0 || (heldKeys & 0x20004) != 0)) {
							playMidi(3, 1);
							dirtyRegions[0] = true;
							dirtyRegions[3 + selCol] = true;
							score--;
							if (dragCount == 0) {
								// Up climbs one row only onto a face-up card or off an empty end
								// slot; otherwise it leaves the column for the top row: column 0
								// goes to the stock and any other column to the waste.
								if (selRow != 1 && (tableau[selCol][selRow - 1].faceUp || (tableau[selCol][selRow] == null && !tableau[selCol][selRow - 1].faceUp))) {
									--selRow;
								} else {
									if (selCol == 0) {
										setSoftKey(0, texts[12]);
										selRow = 0;
									} else {
										selCol = 1;
										selRow = 0;
									}
								}
							}

							dirtyRegions[3 + selCol] = true;

						} else if ((pressedKeys & 0x80100) == 0 && (heldKeys & 0x80100) == 0) {
							// The left soft key or bit 0x400 or bit 2 jumps to the stock, and
							// select acts on the spot under the cursor.
							if ((pressedKeys & 0x200000) == 0 && (pressedKeys & 0x400) == 0 && (pressedKeys & 2) == 0) {
								if ((pressedKeys & 0x100020) != 0) {
									playMidi(1, 1);
									dirty = true;
									score--;
									if (selRow == 0) {
										if (selCol == 1) {
											// Selecting an empty waste while empty-handed is
											// treated as selecting the stock, so it draws; selCol
											// is put back to 1 afterwards.
											if (stockIndex == -1 && dragCount == 0) {
												selCol = 0;
											}

											try {
												selectCard();
											} catch (Exception e) {
											}
											selCol = 1;

										} else {
											try {
												selectCard();
											} catch (Exception e) {
											}
										}
									} else {
										try {
											selectCard();
										} catch (Exception e) {
										}
									}

									// The left soft label is texts[12] on the stock and texts[29]
									// elsewhere, and it is blank while cards are carried.
									if (dragCount == 0) {
										if (selRow == 0 && selCol == 0) {
											setSoftKey(0, texts[12]);
										} else {
											setSoftKey(0, texts[29]);
										}
									} else {
										setSoftKey(0, null);
									}

								} else if ((pressedKeys & 0x400000) != 0) {
									// The right soft key pauses: the timer stops and the pause
									// menu opens with its first item selected.
									timerRunning = false;
									dirtyRegions[0] = true;
									phase = 5;
									cursor = 0;
									sprites[7].show(originX + 10, originY + 23, 108, 85);
									setSoftKey(0, texts[5]);
									setSoftKey(1, texts[28]);

								} else if ((pressedKeys & 1) != 0) {
									dirty = true;
									try {
										autoMoveToFoundation();
									} catch (Exception e) {
									}
								}
							} else {
								// jump to the stock
								if (dragCount == 0) {
									dirtyRegions[0] = true;
								} else {
									dirty = true;
								}
								dirtyRegions[3 + selCol] = true;
								// On the stock this draws; elsewhere the cursor moves to the
								// stock, and if cards are carried, selectCard at row 0 returns
								// them to where they came from.
								if (selCol == 0 && selRow == 0) {
									playMidi(1, 1);
									score--;

									try {
										selectCard();
									} catch (Exception e) {
									}
								} else {
									setSoftKey(0, texts[12]);
									selCol = 0;
									selRow = 0;
									if (dragCount != 0) {
										selCol = 0;

										try {
											selectCard();
										} catch (Exception e) {
										}
									}
								}

								dirtyRegions[3 + selCol] = true;
							}

						} else {
							playMidi(3, 1);
							dirtyRegions[0] = true;
							dirtyRegions[3 + selCol] = true;
							score--;

							if (dragCount != 0) {
								// While carrying, nextSelectableRow ignores its argument and gives
								// the slot just past the column's last card.
								selRow = nextSelectableRow(selRow + 1);
							} else {
								setSoftKey(0, texts[29]);

								if (selRow == 0) {
									selRow = nextSelectableRow(1);
								} else {
									// Down advances within the column; if that lands on the empty
									// slot after the last card, the cursor steps back, so down on
									// the last card stays there.
									if (tableau[selCol][selRow] != null) {
										selRow = nextSelectableRow(selRow + 1);
									}

									if (tableau[selCol][selRow] == null && 1 < selRow) {
										--selRow;
									}
								}
							}
						}
					} else {
						if (dragCount == 0) {
							setSoftKey(0, texts[29]);
						} else {
							setSoftKey(0, null);
						}
						playMidi(3, 1);
						dirtyRegions[0] = true;
						dirtyRegions[3 + selCol] = true;
						score--;

						// Right on the top row goes from the stock to the waste, and from the
						// waste to tableau column 2, skipping the timer and foundations.
						if (selRow == 0) {
							if (selCol == 0) {
								selCol = 1;
							} else {
								selCol = 2;
								selRow = nextSelectableRow(selRow + 1);
							}
						} else {
							// Columns wrap from 6 to 0; the row is kept where selectable, and when
							// empty-handed an empty slot past row 1 is backed onto the last card.
							if (selCol == 6) {
								selCol = 0;
							} else {
								selCol++;
							}
							selRow = nextSelectableRow(selRow);

							if (dragCount == 0 && tableau[selCol][selRow] == null && 1 < selRow) {
								--selRow;
							}
						}

						dirtyRegions[3 + selCol] = true;
					}
				} else {
					if (dragCount == 0) {
						if (selRow == 0 && selCol == 1) {
							setSoftKey(0, texts[12]);
						} else {
							setSoftKey(0, texts[29]);
						}
					} else {
						setSoftKey(0, null);
					}
					playMidi(3, 1);
					dirtyRegions[0] = true;
					dirtyRegions[3 + selCol] = true;
					score--;

					// Left from the waste goes to the stock, but while carrying it drops into
					// column 0's end slot instead; left from the stock wraps to column 6.
					if (selRow == 0) {
						if (selCol == 1) {
							selCol = 0;
							if (dragCount != 0) {
								selRow = nextSelectableRow(selRow + 1);
							}
						} else {
							selCol = 6;
							selRow = nextSelectableRow(selRow + 1);
						}
					} else {
						// Columns wrap from 0 to 6, with the same row fitting as moving right.
						if (selCol == 0) {
							selCol = 6;
						} else {
							--selCol;
						}
						selRow = nextSelectableRow(selRow);
						if (dragCount == 0 && tableau[selCol][selRow] == null && 1 < selRow) {
							--selRow;
						}
					}
					dirtyRegions[3 + selCol] = true;
				}
				return;
			}

			return;
		}

		switch (phase) {
			case 1:
			case 2:
			case 3:
				// In dialogs 1 to 3 there are only two rows, so up and down both just toggle the
				// cursor between 0 and 1.
				if ((pressedKeys & 0x20004) != 0) {
					cursor = (cursor + 1) % 2;
					break;
				}
				else if ((pressedKeys & 0x80100) != 0) {
					cursor = (cursor + 1) % 2;
				} else if ((pressedKeys & 0x100020) != 0) {
					// Row 0 confirms: phase 1 quits, phase 2 returns to the title, and phase 3
					// ends the deal with the screen from setState(7).
					if (cursor == 0) {
						if (phase == 1) {
							state = 99;
							break;
						} else if (phase == 2) {
							setState(2);
							break;
						} else if (phase == 3) {
							setState(7);
							break;
						}
						break;
					}
					dirty = true;
					// Row 1 backs out: phase 1 goes to the title, phase 2 goes back to the pause
					// menu, and phase 3 resumes play with the timer running.
					if (phase == 1) {
						setState(2);
						break;
					} else if (phase == 2) {
						cursor = 1;

						phase = 5;
						sprites[8].hide();
						setSoftKey(1, texts[28]);
					} else {
						if (phase == 3) {
							timerRunning = true;
							cursor = 1;

							phase = 0;
							sprites[7].hide();
							setSoftKey(0, texts[12]);
							setSoftKey(1, texts[26]);
						}
					}
				}
				break;

			case 4:
				if ((pressedKeys & 0x20004) != 0) {
					dirtyRegions[0] = true;
					playMidi(3, 1);
					if (--cursor < 0) {
						cursor = 1;
					}
					break;
				} else if ((pressedKeys & 0x80100) != 0) {
					dirtyRegions[0] = true;
					playMidi(3, 1);
					if (++cursor > 1) {
						cursor = 0;
					}
					break;
				} else if ((pressedKeys & 0x10010) != 0) {
					// Left and right change the setting on the cursor row: row 0 toggles sound,
					// and row 1 steps backStyle through 0 to 8 with wraparound.
					dirtyRegions[0] = true;
					playMidi(1, 1);

					if (cursor == 0) {
						if (soundMode == 0) {
							soundMode = 1;
						} else {
							soundMode = 0;
						}
					} else if (cursor == 1) {
						if (--backStyle < 0) {
							backStyle = 8;
						}
					}
					break;
				} else if ((pressedKeys & 0x40040) != 0) {
					dirtyRegions[0] = true;
					playMidi(1, 1);

					if (cursor == 0) {
						if (soundMode == 0) {
							soundMode = 1;
						} else {
							soundMode = 0;
						}
					} else if (cursor == 1) {
						if (8 < ++backStyle) {
							backStyle = 0;
						}
					}
					break;
				} else if ((pressedKeys & 0x200000) != 0) {
					// Leaving settings saves at once, so sound and card back choices survive a
					// restart.
					accessSaveData(1);
					setState(2);
					sprites[7].hide();
					break;
				}

				break;

			case 5:
				if ((pressedKeys & 0x20004) != 0) {
					dirtyRegions[0] = true;
					playMidi(3, 1);
					if (--cursor < 0) {
						cursor = 4;
					}

				} else if ((pressedKeys & 0x80100) != 0) {
					dirtyRegions[0] = true;
					playMidi(3, 1);
					if (++cursor > 4) {
						cursor = 0;
					}

				} else if ((pressedKeys & 0x100020) != 0 || (pressedKeys & 0x200000) != 0) {
					// Pause items: 0 undoes the last draw, 1 deals again, 2 opens help, 3 returns
					// to the title and 4 opens the info page.
					if (cursor == 0) {
						if (canUndoDraw) {
							canUndoDraw = false;
							dirty = true;
							phase = 0;
							sprites[7].hide();
							if (selRow == 0 && selCol == 0) {
								setSoftKey(0, texts[12]);
							} else {
								setSoftKey(0, texts[29]);
							}
							setSoftKey(1, texts[26]);

							// Only the sign matters here: cycleWaste's negative branch restores
							// prevStockIndex and charges 80 points whatever the size.
							if (difficulty == 0) {
								cycleWaste(-1);
							} else {
								cycleWaste(-3);
							}
							timerRunning = true;
							break;
						}
						break;
					} else if (cursor == 1) {

						setState(5);
						break;

					} else if (cursor == 2) {
						dirtyRegions[0] = true;
						cursor = 0;

						phase = 6;
						helpScroll = 0;
						sprites[8].show(originX + 8, originY + 2, 112, 122);
						setSoftKey(0, null);
						setSoftKey(1, texts[30]);

					} else if (cursor == 3) {
						setState(2);
						break;

					} else {
						dirtyRegions[0] = true;
						cursor = 0;

						phase = 8;
						sprites[8].show(originX + 4, originY + 23, 120, 90);

						setSoftKey(0, null);
						setSoftKey(1, texts[30]);
					}
				} else if ((pressedKeys & 0x400000) != 0) {
					phase = 0;
					sprites[7].hide();
					if (dragCount == 0) {
						if (selRow == 0 && selCol == 0) {
							setSoftKey(0, texts[12]);
						} else {
							setSoftKey(0, texts[29]);
						}
					} else {
						setSoftKey(0, null);
					}
					setSoftKey(1, texts[26]);
					dirty = true;
					timerRunning = true;
				}
				break;

			case 6:
				// Help opened from the pause menu closes with select or the right soft key back to
				// the pause menu on its help row, and help from the title closes with select or
				// the left soft key to the title.
				if (!helpActive && ((pressedKeys & 0x100020) != 0 || (pressedKeys & 0x400000) != 0)) {
					dirtyRegions[0] = true;
					cursor = 2;
					phase = 5;
					sprites[8].hide();
					dirty = true;
					setSoftKey(0, texts[5]);
					setSoftKey(1, texts[28]);
					
				} else if(helpActive && ((pressedKeys & 0x100020) != 0 || (pressedKeys & 0x200000) != 0)) {
					helpActive = false;
					setState(2);
					
				} else if ((pressedKeys & 0x80000) != 0 || (pressedKeys & 0x100) != 0 || (heldKeys & 0x80100) != 0) {
					// Scrolling stops one page from the end: with 20 lines and a page size of 7,
					// helpScroll stops at 13.
					if (helpScroll < (helpLines.length - helpPageSize)) {
						++helpScroll;
					}
				}else if ((pressedKeys & 0x20000) != 0 || (pressedKeys & 4) != 0 || (heldKeys & 0x20004) != 0) {
					if (0 < helpScroll) {
						--helpScroll;
					}
				}
				break;

			case 7:
				if ((pressedKeys & 0x100020) != 0 || (pressedKeys & 0x200000) != 0) {
					// The first press skips the end animation by setting endState to 99, and a
					// press once it is 99 returns to the title; drawScreen can set 99 by itself,
					// so one press may do.
					if (endState == 99) {
						setState(2);
					} else {
						counter = 0;
						endState = 99;
					}
				}
				break;

			case 8:
				if ((pressedKeys & 0x100020) != 0 || (pressedKeys & 0x400000) != 0) {
					dirtyRegions[0] = true;
					cursor = 4;

					phase = 5;
					sprites[8].hide();
					dirty = true;
					setSoftKey(0, texts[5]);
					setSoftKey(1, texts[28]);
				}
				break;

			case 10:
				if ((pressedKeys & 0x200000) != 0) {
					setState(2);
					sprites[7].hide();
					dirtyRegions[0] = true;
					cursor = 3;
				}
				break;

			case 12:
			case 19:
			case 20:
			case 21:
				// The non-short-circuit | evaluates both tests; either key dismisses, going to the
				// title from state 3 and quitting otherwise.
				boolean decide = (pressedKeys & 0x100000) != 0 | (pressedKeys & 0x200000) != 0;

				if (decide) {
					if (state == 3) {
						setState(2);
						break;
					}
					state = 99;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Picks the cursor row in column selCol for a wanted row base: base 0 stays on the top row,
	 * and while carrying the answer is always the slot after the last card (1 for an empty
	 * column).
	 */
	private int nextSelectableRow(int base) {
		int row;

		if (base == 0) {
			return 0;
		}

		if (dragCount != 0) {
			row = 20;
			while (0 <= row) {
				if (tableau[selCol][row] != null) {
					return row + 1;
				}
				--row;
			}
			return 1;
		}

		// Without a carry, base is kept when it is a face-up card or the empty slot right after a
		// card past row 1.
		if (tableau[selCol][base] == null) {
			if (1 < base && tableau[selCol][base - 1] != null) {
				return base;
			}
		} else {
			if (tableau[selCol][base].faceUp) {
				return base;
			}
		}

		if (tableau[selCol][1] == null) {
			return 1;
		}

		// Scanning down from slot 20 stops at the first slot whose card or upper neighbour exists;
		// example: cards in rows 1 to 4 give 5.
		if (selRow != 0 && tableau[selCol][base] == null) {
			row = 20;
			while (tableau[selCol][row] == null && tableau[selCol][row - 1] == null) {
				--row;
			}
			return row;

		} else {
			// Otherwise the result is the first face-up card, or the last card if none comes
			// earlier; example: rows 1-3 face down and 4-5 face up give 4.
			row = 1;
			while (tableau[selCol][row + 1] != null) {
				if (tableau[selCol][row].faceUp) {
					return row;
				}
				++row;
			}

			return row;
		}
	}

	/**
	 * Sends cards to the foundations: from the tableau, only when the cards from selRow down form
	 * a run, moving from the bottom card up while each fits; from the waste, only its top card.
	 */
	private void autoMoveToFoundation() throws Exception, Error {
		if (dragCount != 0) {
			return;
		}

		if (selRow != 0) {
			// An end-slot cursor is first moved onto the last card.
			if (tableau[selCol][selRow] == null && tableau[selCol][selRow - 1] != null) {
				--selRow;
			}
			if (tableau[selCol][selRow] != null && isMovableRun()) {
				int row;
				for (row = selRow; tableau[selCol][row + 1] != null; ++row) {
					;
				}

				// Each moved card nets 48 points (50 from addToFoundation, less 2); example: with
				// 4♠ and 5♥ at rows 4 and 3 and foundation tops 3♠ and 4♥, both move and row ends
				// at 2.
				for (; row >= selRow && addToFoundation(tableau[selCol][row]); --row) {
					score -= 2;
					tableau[selCol][row] = null;
				}

				if (row < selRow && 1 < selRow) {
					--selRow;
				}

				// row now indexes the card left on top of the column, which is turned over when
				// face down and autoFlip is on.
				if (autoFlip && tableau[selCol][row] != null && !tableau[selCol][row].faceUp) {
					tableau[selCol][row].faceUp = true;
					score += 20;
				}
			}

		} else if (selRow == 0 && selCol == 1 && stockIndex != -1 && addToFoundation(stock[stockIndex])) {
			canUndoDraw = false;
			setSoftKey(0, null);

			stock[stockIndex].taken = true;
			--stockCount;
			if (0 != stockCount) {
				--stockIndex;
				while (0 <= stockIndex && stock[stockIndex].taken) {
					--stockIndex;
				}

				if (stockIndex == -1) {
					++recycleCount;
				}
			} else {
				recycleCount = 0;
				stockIndex = -1;
			}
		}
		checkWin();
	}

	/**
	 * An ace goes onto an empty foundation for its suit, and any other card only onto the same
	 * suit one rank lower; face-down cards never go. Example: with a top of 3♠, 4♠ is accepted for
	 * 50 points.
	 */
	private boolean addToFoundation(Card card) {
		int suit = card.suit;
		int rank = card.rank;

		if (!card.faceUp) {
			return false;
		}

		if (foundationCounts[suit] == 0 && rank == 1) {
			foundations[suit][0] = card;
			++foundationCounts[suit];

			score += 50;
			return true;

		} else if (foundationCounts[suit] != 0 && foundations[suit][foundationCounts[suit] - 1].rank == rank - 1) {
			foundations[suit][foundationCounts[suit]] = card;
			++foundationCounts[suit];

			score += 50;
			return true;

		} else {
			return false;
		}
	}

	public void drawSoftKeys(Graphics g, int softKeysY) {
		// Icons are chosen by comparing the label with known texts entries; each right-side icon
		// is placed to the left of the right-aligned label using the label's font width.
		g.setColor(SOFT_KEY_COLOR);
		if (leftKey != null) {
			g.drawString(leftKey.getLabel(), 20, softKeysY + 5, Graphics.TOP | Graphics.LEFT);

			String s = leftKey.getLabel();
			if (s.equals(texts[5]) || s.equals(texts[12])) {
				g.drawImage(startImage, 5, softKeysY + 6, Graphics.TOP | Graphics.LEFT);
			} else if (s.equals(texts[29])) {
				g.drawImage(deckImage, 5, softKeysY + 6, Graphics.TOP | Graphics.LEFT);
			}

		}
		if (rightKey != null) {
			g.drawString(rightKey.getLabel(), getWidth() - 5, softKeysY + 5, Graphics.TOP | Graphics.RIGHT);
			String s = rightKey.getLabel();
			if (s.equals(texts[20])) {
				g.drawImage(stopImage, getWidth() - 22 - font.stringWidth(s), softKeysY + 6, Graphics.TOP | Graphics.LEFT);
			} else if (s.equals(texts[28]) || s.equals(texts[30])) {
				g.drawImage(backImage, getWidth() - 20 - font.stringWidth(s), softKeysY + 6, Graphics.TOP | Graphics.LEFT);
			} else if (s.equals(texts[26])) {
				g.drawImage(menuImage, getWidth() - 20 - font.stringWidth(s), softKeysY + 6, Graphics.TOP | Graphics.LEFT);
			} else if (s.equals(texts[6])) {
				g.drawImage(stopImage, getWidth() - 20 - font.stringWidth(s), softKeysY + 6, Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	private void selectCard() throws Exception, Error {
		// Empty-handed, select draws on the stock, picks up the waste card on the waste, and picks
		// up a run in the tableau (or turns a face-down card when autoFlip is off); while
		// carrying, it drops, sends to a foundation, or returns the cards.
		if (dragCount == 0) {
			if (selRow == 0) {
				int highestStock;
				for (highestStock = stock.length - 1; 0 <= highestStock && stock[highestStock].taken; --highestStock);

				if (selCol == 0) {
					// The draw ends in the stuck dialog (phase 3) when no stock cards remain, or
					// when the waste already shows the last untaken card and recycleCount is 0.
					if (stockCount == 0 || stockIndex == highestStock && recycleCount == 0) {
						setSoftKey(0, null);
						setSoftKey(1, null);

						timerRunning = false;
						dirty = true;
						phase = 3;
						cursor = 1;
						sprites[7].show(originX + 8, originY + 30, 112, 70);
						return;
					}
					// Only a draw enables undo; cycleWaste keeps prevStockIndex for it.
					canUndoDraw = true;

					if (difficulty == 0) {
						cycleWaste(1);
					} else {
						cycleWaste(3);
					}
				} else if (selCol == 1) {
					if (stockIndex == -1) {
						return;
					}
					canUndoDraw = false;
					dragRow = 0;
					dragFrom = 1;
					dragCards[0] = stock[stockIndex];
					stock[stockIndex].taken = true;
					savedStockIndex = stockIndex;
					dragCount = 1;
					--stockCount;

					if (stockCount != 0) {
						--stockIndex;
						while (0 <= stockIndex && stock[stockIndex].taken) {
							--stockIndex;
						}

						if (stockIndex == -1) {
							++recycleCount;
						}
					} else {
						recycleCount = 0;
						stockIndex = -1;
					}
				}
			} else {
				// A cursor on the empty slot after the last card acts on that last card.
				if (tableau[selCol][selRow] == null && tableau[selCol][selRow - 1] != null) {
					--selRow;
				}
				if (tableau[selCol][selRow] != null) {
					if (tableau[selCol][selRow].faceUp) {
						// Only a run of alternating colours stepping down by one can be lifted;
						// the slots are emptied and dragRow keeps its start row for the autoFlip
						// check and the way back.
						if (isMovableRun()) {
							canUndoDraw = false;
							int row = selRow;
							dragRow = row;
							while (tableau[selCol][row] != null) {
								dragCards[dragCount] = tableau[selCol][row];
								tableau[selCol][row] = null;
								++row;
								++dragCount;
							}
							dragFrom = selCol;
							return;
						}
					} else if (!autoFlip) {
						tableau[selCol][selRow].faceUp = true;
						score += 20;
					}
				}
			}
		} else {
			// Selecting again at the exact spot of a single lifted card means send it to its
			// foundation; if it doesn't fit, it goes back.
			if (dragFrom == selCol && dragRow == selRow && dragCount == 1) {
				if (addToFoundation(dragCards[0])) {
					dragCount = 0;

					if (selRow == 0) {
						score += 10;
						canUndoDraw = false;
						setSoftKey(0, null);
					}

					// The row > 1 guard leaves row 1 without a card above, so nothing there is
					// turned.
					if (autoFlip && 1 < dragRow && !tableau[dragFrom][dragRow - 1].faceUp) {
						tableau[dragFrom][dragRow - 1].faceUp = true;
						score += 20;
					}

					if (1 < selRow) {
						--selRow;
					}
				} else {
					placeDragged(dragFrom, dragRow);
				}
				checkWin();
				return;

			} else {
				if (selRow != 0) {
					int row = selRow;
					// Finds the first empty slot at or below the cursor, which is where the
					// carried cards would go.
					while (tableau[selCol][row] != null) {
						++row;
					}

					if (tableau[selCol][row] == null) {
						// An empty column takes only a king (rank 13).
						if (row == 1) {
							if (dragCards[0].rank == 13) {
								placeDragged(selCol, row);
								if (autoFlip && 1 < dragRow && !tableau[dragFrom][dragRow - 1].faceUp) {
									tableau[dragFrom][dragRow - 1].faceUp = true;
									score += 20;
								}
							} else {
								placeDragged(dragFrom, dragRow);
								playSoundCue(300);
								if (1 < selRow) {
									--selRow;
								}
							}
						} else {
							Card bottom = tableau[selCol][row - 1];
							Card top = dragCards[0];

							// A drop needs a face-up target one rank above the first carried card
							// and of the opposite colour; example: 8♣ accepts 7♥ but not 7♠.
							if (bottom.faceUp && bottom.rank == top.rank + 1 && (bottom.isRed() && top.isBlack() || bottom.isBlack() && top.isRed())) {
								placeDragged(selCol, row);
								if (autoFlip && 1 < dragRow && !tableau[dragFrom][dragRow - 1].faceUp) {
									tableau[dragFrom][dragRow - 1].faceUp = true;
									score += 20;
								}
							} else {
								placeDragged(dragFrom, dragRow);
								playSoundCue(300);
								if (1 < selRow) {
									--selRow;
								}
							}
						}
						checkWin();
					} else {
						placeDragged(dragFrom, dragRow);
						playSoundCue(300);
						if (1 < selRow) {
							--selRow;
						}
					}
					// After the drop the cursor moves past face-down cards so it rests on a
					// face-up card or an empty slot.
					while (tableau[selCol][selRow] != null && !tableau[selCol][selRow].faceUp) {
						++selRow;
					}
				} else {
					// return the cards to where they came from
					placeDragged(dragFrom, dragRow);
					playSoundCue(300);
				}
			}
		}
	}

	/**
	 * Fits the tallest column (counted from firstRow) in the screen height minus 50 by shrinking
	 * the gaps one pixel at a time, face-up and face-down in turn, at most ten times.
	 */
	private void fitCardSpacing() {
		hiddenStep = 6;
		faceUpStep = 12;

		byte hiddenCount;
		byte faceUpCount;
		hiddenCount = faceUpCount = 0;
		int tallestColumn = 0;

		for (int col = 0; col < 7; ++col) {
			byte faceUpCards = 0;
			byte hidden = 0;

			for (int row = firstRow; row < 21; ++row) {
				if (tableau[col][row] == null) {
					break;
				}

				if (tableau[col][row].faceUp) {
					++faceUpCards;
				} else {
					++hidden;
				}
			}

			int columnHeight = faceUpStep * faceUpCards + hiddenStep * hidden;
			if (tallestColumn < columnHeight) {
				tallestColumn = columnHeight;
				faceUpCount = faceUpCards;
				hiddenCount = hidden;
			}
		}
		int maxHeight = getHeight() - 50;
		// Example with a screen height of 208 (limit 158) and 4 hidden plus 13 face-up cards: 180,
		// then 11 px gives 167, 5 px hidden gives 163, and 10 px gives 150, which fits.
		if (maxHeight < faceUpStep * faceUpCount + hiddenStep * hiddenCount) {
			if (0 < faceUpCount) {
				--faceUpStep;
			} else {
				--hiddenStep;
			}
		}

		if (maxHeight < faceUpStep * faceUpCount + hiddenStep * hiddenCount) {
			if (0 < hiddenCount) {
				--hiddenStep;
			} else {
				--faceUpStep;
			}
		}

		if (maxHeight < faceUpStep * faceUpCount + hiddenStep * hiddenCount) {
			if (0 < faceUpCount) {
				--faceUpStep;
			} else {
				--hiddenStep;
			}
		}

		if (maxHeight < faceUpStep * faceUpCount + hiddenStep * hiddenCount) {
			if (0 < hiddenCount) {
				--hiddenStep;
			} else {
				--faceUpStep;
			}
		}

		if (maxHeight < faceUpStep * faceUpCount + hiddenStep * hiddenCount) {
			if (0 < faceUpCount) {
				--faceUpStep;
			} else {
				--hiddenStep;
			}
		}

		if (maxHeight < faceUpStep * faceUpCount + hiddenStep * hiddenCount) {
			if (0 < hiddenCount) {
				--hiddenStep;
			} else {
				--faceUpStep;
			}
		}

		if (maxHeight < faceUpStep * faceUpCount + hiddenStep * hiddenCount) {
			if (0 < faceUpCount) {
				--faceUpStep;
			} else {
				--hiddenStep;
			}
		}

		if (maxHeight < faceUpStep * faceUpCount + hiddenStep * hiddenCount) {
			if (0 < hiddenCount) {
				--hiddenStep;
			} else {
				--faceUpStep;
			}
		}

		if (maxHeight < faceUpStep * faceUpCount + hiddenStep * hiddenCount) {
			if (0 < faceUpCount) {
				--faceUpStep;
			} else {
				--hiddenStep;
			}
		}

		if (maxHeight < faceUpStep * faceUpCount + hiddenStep * hiddenCount) {
			if (0 < hiddenCount) {
				--hiddenStep;
			} else {
				--faceUpStep;
			}
		}
	}

	private void placeDragged(int column, int row) {
		// A nonzero row writes the carried cards from that row on; a card from the waste earns 10
		// and ends undo. Row 0 puts the waste card back at savedStockIndex.
		if (row != 0) {
			for (int i = 0; i < dragCount; ++i) {
				tableau[column][row + i] = dragCards[i];
			}
			if (dragRow == 0) {
				score += 10;
				canUndoDraw = false;
				setSoftKey(0, null);
			}
		} else {
			// This reverses the recycleCount increase made when lifting the card left the waste
			// empty.
			if (stockCount != 0 && stockIndex == -1) {
				--recycleCount;
			}
			stock[savedStockIndex].taken = false;
			stockIndex = savedStockIndex;
			++stockCount;
		}

		dragCount = 0;
	}

	private void checkWin() throws Exception, Error {
		int finished;

		// A suit counts as done when slot 12 is filled, that is, ace to king.
		for (finished = 0; finished < 4;) {
			if (foundations[finished][12] == null && !autoComplete) {
				break;
			}
			++finished;
		}

		autoComplete = false;
		if (finished == 4) {
			playMidi(2, 1);
			timerRunning = false;
			victory = true;
			phase = 7;

			if (score < -9999) {
				score = -9999;
			}

			// Example: score 300 at 250 seconds gives a bonus of 7490 and a final score of 7790; a
			// negative score counts as 0.
			int timeBonus = (999 - elapsedSeconds) * 10;
			if (score < 0) {
				score = 0;
			}

			finalScore = score + timeBonus;

			// Score and time are checked separately per difficulty, and either new best sets
			// newRecord; the records are saved at once.
			if (finalScore > highScores[difficulty]) {
				newRecord = true;
				highScores[difficulty] = finalScore;
			}

			if (elapsedSeconds < bestTimes[difficulty]) {
				newRecord = true;
				bestTimes[difficulty] = elapsedSeconds;
			}

			accessSaveData(1);

			setSoftKey(0, null);
			setSoftKey(1, null);

			sprites[7].show(originX + 8, originY + 8, 112, 112);
			// tick restarts so the victory wave starts from the same point.
			tick = 0;
		}
	}

	private boolean isMovableRun() {
		if (tableau[selCol][selRow] == null) {
			return false;
		}
		int row = selRow;
		Card previous = tableau[selCol][row];
		// Each next card must stack on the one above it; the first empty slot ends the check.
		for (++row; tableau[selCol][row] != null; previous = tableau[selCol][row], ++row) {
			if (!canStackOn(row, previous)) {
				return false;
			}

		}
		return true;
	}

	private boolean canStackOn(int row, Card previous) {
		// Example: 9♠ over 8♥ passes, while 9♠ over 8♣ or 9♥ over 8♥ fails.
		if (previous.rank != tableau[selCol][row].rank + 1) {
			return false;
		}

		if (previous.isRed()) {
			if (tableau[selCol][row].isRed()) {
				return false;
			}

		} else {
			if (tableau[selCol][row].isRed()) {
				return true;
			}
			return false;
		}

		return true;
	}

	// Splits text at spaces into lines no wider than maxWidth; line 0 holds the heading.
	public String[] wrapText(String text, int maxWidth) {
		// Words are added greedily; each measured width includes the joining space, and a single
		// word wider than maxWidth is not split but gets a line of its own.
		int begin = 0;
		String line = "";

		Vector lines = new Vector();

		while (true) {
			int end = text.indexOf(" ", begin);

			if (end == -1) {
				String word = text.substring(begin);

				if (font.stringWidth(line + " " + word) > maxWidth) {
					lines.addElement(line);

					if (word.trim().length() != 0) {
						lines.addElement(word);
					}

				} else {
					lines.addElement(line + " " + word);
				}
				break;
			}

			String word = text.substring(begin, end);

			if (font.stringWidth(line + " " + word) > maxWidth) {
				lines.addElement(line);
				line = word;

			} else {
				line += (begin == 0 ? "" : " ") + word;
			}
			begin = end + 1;
		}

		String[] wrapped = new String[lines.size() + 1];
		for (int j = 0; j < lines.size(); j++) {
			wrapped[j + 1] = (String) lines.elementAt(j);
		}

		// The heading is the help label texts[19] with a colon, shifting the wrapped lines to
		// index 1 on.
		wrapped[0] = texts[19] + ":";
		return wrapped;
	}

	private void setState(int newState) {
		// Every change resets both cursors, closes any overlay and blanks both soft keys before
		// the new state sets its own.
		menuCursor = cursor = phase = 0;
		setSoftKey(0, null);
		setSoftKey(1, null);
		switch (newState) {
			// setState(2) shows the title (state 3); it drops the stock, hides all ten sprites and
			// refreshes the rank indexes.
			case 2:
				state = 3;
				playMidi(-1, 1);

				setSoftKey(0, texts[5]);
				setSoftKey(1, texts[6]);

				stock = null;

				for (int i = 0; i < 10; ++i) {
					sprites[i].hide();
				}

				updateRanks();

				break;

			// setState(5) starts a new deal: it clears the tableau and foundations, picks a card
			// back, shuffles, deals and starts the timer.
			case 5:
				playMidi(4, 1);
				state = 5;
				Random random = new Random();
				firstRow = 1;
				selCol = 0;
				selRow = 0;
				canUndoDraw = false;
				victory = false;
				dragCount = 0;
				recycleCount = 3;
				score = 0;
				finalScore = 0;
				endState = 0;
				newRecord = false;

				for (int colIndex = 0; colIndex < 7; colIndex++) {
					for (int rowIndex = 0; rowIndex < 21; rowIndex++) {
						tableau[colIndex][rowIndex] = null;
					}
				}

				for (int suitIndex = 0; suitIndex < 4; suitIndex++) {
					foundationCounts[suitIndex] = 0;
				}

				if (backStyle == 0) {
					cardBack = images[random.nextInt() & 7];
				} else {
					cardBack = images[backStyle - 1];
				}

				for (int deckIndex = 0; deckIndex < 52; deckIndex++) {
					deck[deckIndex].taken = false;
				}

				for (int deckIndex = 0; deckIndex < 52; deckIndex++) {
					for (int shuffleIndex = 0; shuffleIndex < 52; shuffleIndex++) {
						// Gives 0 to 51: a masked value of 127 gives 127 * 52 / 128 = 51. Each of
						// the 52 passes swaps every position with a random one.
						int cardNumber = ((random.nextInt() & 127) * 52) / 128;

						Card swapCard = deck[shuffleIndex];
						deck[shuffleIndex] = deck[cardNumber];
						deck[cardNumber] = swapCard;
					}
				}

				stockIndex = 0;

				for (int col = 0; col < 7; col++) {
					// Column c gets c + 1 cards with only the last face up, using 28 cards in all
					// and leaving 24 for the stock.
					for (int row = 1; row <= col + 1; row++) {
						tableau[col][row] = deck[stockIndex];
						stockIndex++;

						if (row == col + 1) {
							tableau[col][row].faceUp = true;
						} else {
							tableau[col][row].faceUp = false;
						}
					}
				}

				stockCount = 52 - stockIndex;
				stock = new Card[stockCount];

				for (int i = 0; i < stockCount; i++) {
					stock[i] = deck[stockIndex];
					stockIndex++;
					stock[i].faceUp = true;
				}

				// The waste starts empty; the first draw restarts it from stock index 0.
				stockIndex = -1;

				//組札を初期化
				for (int initIndex = 0; initIndex < 4; initIndex++) {
					foundationCounts[initIndex] = 0;

					for (int cardIndex = 0; cardIndex < 13; cardIndex++) {
						foundations[initIndex][cardIndex] = null;
					}
				}

				dirty = true;
				dirtyRegions[0] = dirtyRegions[1] = dirtyRegions[2] = dirtyRegions[3] = dirtyRegions[4] = dirtyRegions[5] = dirtyRegions[6] = dirtyRegions[7] = dirtyRegions[8] = dirtyRegions[9] = true;

				// -1 so the first timer tick shows 0; the display treats negative values as 0.
				elapsedSeconds = -1;
				// The deal is painted before the timer starts.
				repaint();
				serviceRepaints();
				setSoftKey(0, texts[12]);
				setSoftKey(1, texts[26]);
				timerRunning = true;

				playMidi(0, 30000);
				break;

			// setState(7) opens the end screen without a win: the wave banner's amplitude starts
			// at counter 25.
			case 7:
				timerRunning = false;
				victory = false;
				endState = 0;
				phase = 7;
				if (score < -9999) {
					score = -9999;
				}

				sprites[7].show(originX + 8, originY + 30, 112, 47);

				setSoftKey(0, texts[27]);
				setSoftKey(1, null);
				tick = 0;
				counter = 25;

				break;

			case 99:

				TextLoader textLoader = null;
				font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				// The 128x128 play area is centred; on a 176x208 screen originX is 24 and originY
				// is 40.
				originX = (getWidth() - 128) / 2;
				originY = (getHeight() - 128) / 2;

				try {
					locale = System.getProperty("microedition.locale");
					// A locale such as "ja-JP" loads /data/text__ja.txt, and a missing or short
					// locale uses "en"; if the loader throws, /data/text.txt is tried.
					locale = (locale != null && 2 <= locale.length()) ? locale.substring(0, 2).toLowerCase() : "en";
					textLoader = new TextLoader(app, "/data/text__" + locale + ".txt");
				} catch(Exception e) {
					try {
						locale = "text";
						textLoader = new TextLoader(app, "/data/" + locale + ".txt");
					} catch(Exception missing) {
						System.out.println("resources not found.");
						app.quit();
					}
				}

				texts = textLoader.load("game");
				
				helpLines = wrapText(texts[22], 105);

				// State 1 is short-lived: gameLoop's beginLoading replaces it before the first
				// frame.
				state = 1;
				spareShortA = 0;
				spareShortB = 0;
				tick = 0;
				dirtyRegions = new boolean[10];
				highScores = new int[2];
				bestTimes = new int[2];
				bestTimes[0] = bestTimes[1] = 999;
				rankIndex = new byte[2];
				sprites = new Sprite[10];
				for (int spriteIndex = 0; spriteIndex < 10; spriteIndex++) {
					sprites[spriteIndex] = new Sprite();
				}

				difficulty = 0;

				rankIndex[0] = 0;
				rankIndex[1] = 0;
				autoFlip = true;
				texturedBackground = true;
				int spaceLeft = getWidth() - 128;

				for (int colIndex = 0; colIndex < 7; colIndex++) {
					if (colIndex != 0) {
						// Extra width is shared out in proportion to the column index; with a
						// width of 176 (48 spare), column 1 moves from 19 to 25 and column 6 from
						// 109 to 150.
						columnX[colIndex] += (spaceLeft * colIndex) / 7;
					}
				}

				columnX[7] = getWidth();

				idleTicks = 20;

				startTimer();

				break;
		}

		dirty = true;
		// Every state change ends with a full redraw.
		dirtyRegions[0] = dirtyRegions[1] = dirtyRegions[2] = dirtyRegions[3] = dirtyRegions[4] = dirtyRegions[5] = dirtyRegions[6] = dirtyRegions[7] = dirtyRegions[8] = dirtyRegions[9] = true;
		System.gc();
	}

	//描画ツール
	private int centerX(String s) {
		return (getWidth() - font.stringWidth(s)) / 2;
	}
	
	private void drawShadowText(Graphics g, String text, int x, int y, int textColor) {
		//shadow
		g.setColor(SoftKeyCanvas.rgb(64, 64, 64));
		// The shadow is the same text one pixel down and right in dark grey, drawn before the text
		// itself.
		drawText(g, text, x + 1, y + 1);

		//text
		g.setColor(textColor);
		drawText(g, text, x, y);
	}

	private void drawCenteredText(Graphics g, String text, int y, int textColor) {
		drawShadowText(g, text, (getWidth() - font.stringWidth(text)) / 2, y, textColor);
	}

	private void drawRightText(Graphics g, String text, int x, int y, int textColor) {
		drawShadowText(g, text, x - font.stringWidth(text), y, textColor);
	}

	private void drawProgressBar(Graphics g, int x, int y, int width, int height, int value) {
		// value is the filled width in pixels from x + 2; loadImages raises counter 44 times,
		// which matches the 44-pixel interior of a 48-wide bar.
		int bandHeight = (height - 2) / 2;
		int highlightHeight = bandHeight / 3;

		//bar outline
		g.setColor(SoftKeyCanvas.rgb(200, 200, 200));
		g.fillRect(x + 1, y, width - 2, height);
		g.fillRect(x, y + 1, width, height - 2);

		g.setColor(SoftKeyCanvas.rgb(255, 255, 255));
		g.fillRect(x, y + ((height - bandHeight) / 2) + 1, width - 2, bandHeight - 2);

		//bar background
		g.setColor(SoftKeyCanvas.rgb(60, 60, 60));
		g.fillRect(x + 2, y + 1, width - 4, height - 2);

		// bar value
		g.setColor(SoftKeyCanvas.rgb(128, 128, 255));
		g.fillRect(x + 2, y + 1, value, height - 2);
		g.setColor(SoftKeyCanvas.rgb(152, 152, 255));
		g.fillRect(x + 2, y + ((height - bandHeight) / 2) + 1, value, bandHeight);
		g.setColor(SoftKeyCanvas.rgb(182, 182, 255));
		g.fillRect(x + 2, y + ((height - highlightHeight) / 2) + 1, value, highlightHeight);

	}

	// 99: reset to defaults, 0: load, 1: save
	private void accessSaveData(int mode) {
		try {
			// Mode 99 only resets the fields and does not write them; a save is needed to store
			// them.
			if (mode == 99) {
				gamesPlayed = 0;
				hasSave = true;
				autoFlip = true;
				texturedBackground = true;
				soundMode = 1;
				saveVersion = 1;
				backStyle = 0;
				highScores[0] = highScores[1] = 0;
				bestTimes[0] = bestTimes[1] = 999;
			} else if (mode == 0) {

				// Records 1 to 13 hold, in order: games played, a save flag, autoFlip, textured
				// background, sound, save version, card back, two high scores, two best times and
				// two options. Ints are stored as decimal text and booleans as one byte, 1 or 0.
				class SaveStore {

					public final String storeName = "klondike";
					public void writeRecord(int rNum, byte[] textByte) {
						RecordStore ds = null;

						try {
							ds = RecordStore.openRecordStore(storeName, true);
							// setRecord needs an existing ID, so missing records are first created
							// as one-byte fillers.
							if (rNum > ds.getNextRecordID()) {
								ensureRecords(ds, rNum);
							}
							ds.setRecord(rNum, textByte, 0, textByte.length);

						} catch (Exception e) {
							try {
								ds.closeRecordStore();
							} catch (Exception ignored) {
							}
						}
					}

					public void writeByte(int rNum, byte x) {
						byte[]bStr = new byte[1];
						bStr[0] = x;
						writeRecord(rNum, bStr);
					}

					public void writeInt(int i, int gamesPlayed) {
						writeString(i, Integer.toString(gamesPlayed));
					}
					public void writeString(int rNum, String text) {
						writeRecord(rNum, text.getBytes());
					}

					public void writeBoolean(int x, boolean status) {
						writeByte(x, status ? (byte) 1 : (byte) 0);
					}

					public byte[] readRecord(int i) {
						RecordStore ds = null;

						try {
							ds = RecordStore.openRecordStore(storeName, true);
							return ds.getRecord(i);

						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try {
								ds.closeRecordStore();
							} catch (Exception ignored) {
							}
						}
						return null;
					}

					public String readString(int rNum) {
						return new String(readRecord(rNum));
					}

					public byte readByte(int rNum) {
						return readRecord(rNum)[0];
					}

					public int readInt(int i) {
						return Integer.parseInt(readString(i));
					}

					public boolean readBoolean(int selectedField) {
						return readRecord(selectedField)[0] == 1;
					}

					public void ensureRecord(int i) {
						RecordStore ds = null;

						try {
							ds = RecordStore.openRecordStore(storeName, true);
							if (i > ds.getNextRecordID()) {
								ensureRecords(ds, i);
							}
						} catch (Exception e) {
							try {
								ds.closeRecordStore();
							} catch (Exception ignored) {
							}
						}
					}

					public void ensureRecords(RecordStore ds, int rNum1) {
						try {
							byte bStr[] = new byte[1];
							int ii = ds.getNextRecordID();
							// Adds filler records until rNum1 exists; example: with next ID 1 and
							// rNum1 15, it adds 15 records, IDs 1 to 15.
							while (rNum1 >= ii++) {
								ds.addRecord(bStr, 0, bStr.length);
							}
						} catch (Exception e) {
						}
					}
				}
				SaveStore recordStore = new SaveStore();

				// A failed read throws out of this sequence to the outer catch, so fields after it
				// keep their previous values; on a first run nothing is stored yet.
				gamesPlayed = recordStore.readInt(1);
				hasSave = recordStore.readBoolean(2);
				autoFlip = recordStore.readBoolean(3);
				// The stored background flag is not read back, and this is always reset to true on
				// load.
				texturedBackground = true;
				soundMode = recordStore.readByte(5);
				saveVersion = 1;
				backStyle = recordStore.readInt(7);
				highScores[0] = recordStore.readInt(8);
				highScores[1] = recordStore.readInt(9);
				bestTimes[0] = recordStore.readInt(10);
				bestTimes[1] = recordStore.readInt(11);
				optionOne = recordStore.readBoolean(12);
				optionTwo = recordStore.readBoolean(13);

			} else if (mode == 1) {

				class SaveStore {

					public final String storeName = "klondike";
					public void writeRecord(int rNum, byte[] textByte) {
						RecordStore ds = null;

						try {
							ds = RecordStore.openRecordStore(storeName, true);
							if (rNum > ds.getNextRecordID()) {
								ensureRecords(ds, rNum);
							}
							ds.setRecord(rNum, textByte, 0, textByte.length);

						} catch (Exception e) {
						} finally {
							try {
								ds.closeRecordStore();
							} catch (Exception ignored) {
							}
						}
					}

					public void writeByte(int rNum, byte x) {
						byte[]bStr = new byte[1];
						bStr[0] = x;
						writeRecord(rNum, bStr);
					}

					public void writeInt(int i, int gamesPlayed) {
						writeString(i, Integer.toString(gamesPlayed));
					}
					public void writeString(int rNum, String text) {
						writeRecord(rNum, text.getBytes());
					}

					public void writeBoolean(int x, boolean status) {
						writeByte(x, status ? (byte) 1 : (byte) 0);
					}

					public byte[] readRecord(int i) {
						RecordStore ds = null;

						try {
							ds = RecordStore.openRecordStore(storeName, true);
							return ds.getRecord(i);

						} catch (Exception e) {
							e.printStackTrace();

							try {
								ds.closeRecordStore();
							} catch (Exception ignored) {
							}
						}
						return null;
					}

					public String readString(int rNum) {
						return new String(readRecord(rNum));
					}

					public byte readByte(int rNum) {
						return readRecord(rNum)[0];
					}

					public int readInt(int i) {
						return Integer.parseInt(readString(i));
					}

					public boolean readBoolean(int selectedField) {
						return readRecord(selectedField)[0] == 1;
					}

					public void ensureRecord(int i) {
						RecordStore ds = null;

						try {
							ds = RecordStore.openRecordStore(storeName, true);
							if (i > ds.getNextRecordID()) {
								ensureRecords(ds, i);
							}
						} catch (Exception e) {
						} finally {
							try {
								ds.closeRecordStore();
							} catch (Exception ignored) {
							}
						}
					}

					public void ensureRecords(RecordStore ds, int rNum1) {
						try {
							byte bStr[] = new byte[1];
							int ii = ds.getNextRecordID();
							while (rNum1 >= ii++) {
								ds.addRecord(bStr, 0, bStr.length);
							}
						} catch (Exception e) {
						}
					}
				}
				SaveStore recordStore = new SaveStore();

				// Creating IDs up to 15 first lets each write that follows go straight to
				// setRecord.
				recordStore.ensureRecord(15);
				recordStore.writeInt(1, gamesPlayed);
				recordStore.writeBoolean(2, hasSave);
				recordStore.writeBoolean(3, autoFlip);
				recordStore.writeBoolean(4, texturedBackground);
				recordStore.writeByte(5, soundMode);
				recordStore.writeInt(6, saveVersion);
				recordStore.writeInt(7, backStyle);
				recordStore.writeInt(8, highScores[0]);
				recordStore.writeInt(9, highScores[1]);
				recordStore.writeInt(10, bestTimes[0]);
				recordStore.writeInt(11, bestTimes[1]);
				recordStore.writeBoolean(12, optionOne);
				recordStore.writeBoolean(13, optionTwo);
			}

		} catch (Exception e) {
			System.out.println("error at MainDataAccess()");
			e.printStackTrace();
		}

		System.gc();
	}

	private void beginLoading() {
		// State 2 makes loadImages take its loading branch and drawScreen show the progress
		// screen.
		state = 2;
		System.gc();
	}

	private Image[] loadImages() {
		Image[] newImages = new Image[87];

		if (state == 2) {
			try {
				loadingImage = Image.createImage("/images/83.png");
				background = Image.createImage("/images/71.png");
				counter = 0;

				for (int i = 0; i < 87; i++) {
					newImages[i] = Image.createImage("/images/" + i + ".png");

					// Every second image repaints, so the progress bar advances 44 times over the
					// 87 files.
					if (i % 2 == 0) {
						tick++;
						counter++;
						repaint();
						serviceRepaints();
					}
				}

				// images 0-51 are the card faces, the rest are UI images
				deck = new Card[52];
				int imageIndex = 0;
				// Card images must be ordered by suit, then by rank: image i is suit i / 13 with
				// rank i % 13 + 1, so image 27 is suit 2, rank 2.
				for (int rank = 1; rank <= 13; rank++) {
					deck[imageIndex] = new Card(0, rank, newImages[imageIndex]);
					imageIndex++;
				}

				for (int rank = 1; rank <= 13; rank++) {
					deck[imageIndex] = new Card(1, rank, newImages[imageIndex]);
					imageIndex++;
				}

				for (int rank = 1; rank <= 13; rank++) {
					deck[imageIndex] = new Card(2, rank, newImages[imageIndex]);
					imageIndex++;
				}

				for (int rank = 1; rank <= 13; rank++) {
					deck[imageIndex] = new Card(3, rank, newImages[imageIndex]);
					imageIndex++;
				}

				images = new Image[newImages.length - 52];
				for (int imageOffset = 0; imageOffset < images.length; imageOffset++) {
					images[imageOffset] = newImages[imageOffset + 52];
				}

				tableau = new Card[7][21];
				dragCards = new Card[13];
				foundations = new Card[4][13];

				foundationCounts = new int[4];

				tick = 0;

				// Moves from state 2 to 3 only when every image loaded, since an exception skips
				// it.
				++state;

			} catch (Exception e) {
				System.out.println("error in LoadResource()");
				e.printStackTrace();
			}
		}

		try {
			startImage = Image.createImage("/images/start.png");
			pauseImage = Image.createImage("/images/pause.png");
			stopImage = Image.createImage("/images/stop.png");
			menuImage = Image.createImage("/images/menu.png");
			deckImage = Image.createImage("/images/deck.png");
			backImage = Image.createImage("/images/back.png");
		} catch (Exception e) {
		}

		System.gc();
		return newImages;
	}

	// only sounds 2 and 4 are played
	private void playMidi(int soundId, int ms) {
		// A muted sound mode or any id other than 2 and 4 returns at once; a played id replaces
		// the previous effect player, so only one cue sounds at a time.
		try {
			if (soundMode == 0) {
				return;
			}

			if (soundId != 2 && soundId != 4) {
				return;
			}

			if (soundId == 1) {
				try {
					if (effectPlayer != null) {
						effectPlayer.stop();
					}

					if (musicPlayer != null) {
						musicPlayer.stop();
					}
				} catch (Exception e) {
				}
				if (musicPlayer == null) {
					musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/" + soundId + ".mid"), "audio/midi");
					musicPlayer.realize();
					musicPlayer.prefetch();
					musicPlayer.setLoopCount(1);
				}

				musicPlayer.start();
			} else {
				try {
					if (musicPlayer != null) {
						musicPlayer.stop();
					}

					if (effectPlayer != null) {
						effectPlayer.stop();
						effectPlayer.deallocate();
						effectPlayer.close();
						effectPlayer = null;
						System.gc();
					}
				} catch (Exception e) {
				}
				effectPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/" + soundId + ".mid"), "audio/midi");
				effectPlayer.realize();
				effectPlayer.prefetch();
				effectPlayer.setLoopCount(1);

				effectPlayer.start();
			}
		} catch (Exception ex) {
		}
	}

	// sin(0..90 degrees) * 256
	private static int sineTable[] = {0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 230, 232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255, 255, 255, 255, 255, 256,};

	private final int sineOf(int theta) {
		// Angles are reduced to 0 to 359 and then mirrored onto the 0 to 90 table; example: -30
		// becomes 330, so the result is -sineTable[30], which is -127.
		if (theta >= 360) {
			theta = theta % 360;
		}

		if (theta < 0) {
			theta = 360 + 360 * (theta / -360) + theta;
		}

		if (theta <= 180) {
			if (theta > 90) {
				theta = 180 - theta;
			}
			return sineTable[theta];
		} else {
			int mirrored = 360 - theta;
			if (mirrored > 90) {
				mirrored = 180 - mirrored;
			}

			return -sineTable[mirrored];
		}
	}

	public void drawImageAt(Graphics graphics, Image resource, int x, int y) {
		if (resource != null) {
			graphics.drawImage(resource, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawImageClipped(Graphics g, Image img, int targetX, int targetY, int srcX, int srcY, int width, int height) {
		// Draws only a width x height part of img whose top-left is (srcX, srcY), by clipping to
		// the target and moving the image, then restores a full-screen clip.
		g.setClip(targetX, targetY, width, height);
		g.drawImage(img, targetX - srcX, targetY - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, getWidth(), getHeight());
	}

	public void drawText(Graphics g, String text, int x, int y) {
		if (text != null) {
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void onLoad() {

	}

	public void playSoundCue(int effect) {
		playMidi(5, 0);
	}

	private void drawMarker(Graphics graphics, int offsetX, int y) {
		drawImageAt(graphics, images[34], offsetX - 12, y);
	}

	private void drawSelectArrows(Graphics graphics, int width, int offsetX, int y) {
		graphics.setColor(255, 255, 255);
		// Three-pixel triangles frame a value that ends at offsetX and is width wide: one pointing
		// left just before it and one pointing right just after it.
		graphics.drawLine((offsetX - width) - 6, y + 5, (offsetX - width) - 6, y + 6);
		graphics.drawLine((offsetX - width) - 5, y + 4, (offsetX - width) - 5, y + 7);
		graphics.drawLine((offsetX - width) - 4, y + 3, (offsetX - width) - 4, y + 8);
		graphics.drawLine(offsetX + 5, y + 5, offsetX + 5, y + 6);
		graphics.drawLine(offsetX + 4, y + 4, offsetX + 4, y + 7);
		graphics.drawLine(offsetX + 3, y + 3, offsetX + 3, y + 8);
	}

	private void drawTextMarker(Graphics graphics, String text, int offsetX, int y) {
		drawSelectArrows(graphics, font.stringWidth(text), offsetX, y);
	}

	private void drawImageMarker(Graphics graphics, Image resource, int offsetX, int y) {
		drawSelectArrows(graphics, resource.getWidth() + 1, offsetX, y);
	}

	private void drawIconMarker(Graphics graphics, int offsetX, int y, int w) {
		drawImageAt(graphics, images[34], offsetX, y);
	}

	private void drawTable(Graphics graphics) {
		int y = 0;

		// In phase 0 the table redraw clears flag 0; under an overlay the table is redrawn only
		// while column flag 3 is still set from a full redraw, and otherwise nothing here is
		// drawn.
		if (dirtyRegions[0]) {
			if (phase == 0) {
				dirtyRegions[0] = false;
			} else {
				if (!dirtyRegions[3]) {
					return;
				}
			}

			if (phase == 7 && victory) {
				graphics.setColor(SoftKeyCanvas.rgb(0, 0, 0));
				graphics.fillRect(0, 0, getWidth(), getHeight());

				drawImageAt(graphics, images[14], columnX[0], 1);
				drawImageAt(graphics, images[18], columnX[1], 1);
				drawImageAt(graphics, images[20], columnX[2] - 2, 1);
				for (int suit = 0; suit < 4; suit++) {
					drawImageAt(graphics, images[10 + suit], columnX[3 + suit], 1);
				}

				// On a win every card is drawn at its own stored x and y on a black screen.
				for (int cardIndex = 0; cardIndex < 52; cardIndex++) {
					drawImageAt(graphics, deck[cardIndex].image, deck[cardIndex].x, deck[cardIndex].y);
				}

				return;
			}
			graphics.setColor(SoftKeyCanvas.rgb(17, 116, 152));

			// Only flagged columns are cleared, each from its columnX to the next, using the
			// texture clipped to the same area so it lines up with the rest of the background.
			for (int tableauIndex = 3; tableauIndex < 10; tableauIndex++) {
				if (dirtyRegions[tableauIndex]) {
					if (texturedBackground) {
						drawImageClipped(graphics, images[19], columnX[tableauIndex - 3], 0, columnX[tableauIndex - 3], 0, columnX[tableauIndex + 1 - 3] - columnX[tableauIndex - 3], getHeight());
					} else {
						graphics.fillRect(columnX[tableauIndex - 3], 0, columnX[tableauIndex + 1 - 3] - columnX[tableauIndex - 3], getHeight());
					}
				}
			}
			graphics.setColor(SoftKeyCanvas.rgb(125, 80, 0));
			graphics.drawLine(0, 19, getWidth(), 19);

			fitCardSpacing();
			for (int col = 0; col < 7; col++) {
				if (dirtyRegions[col + 3]) {
					dirtyRegions[col + 3] = false;
					int cardDrawY = 30;

					for (int row = firstRow; row < 21; row++) {
						// The cursor y is captured before the null test, so a cursor on the slot
						// after the last card gets the y where the next card would go.
						if (selCol == col && selRow == row) {
							y = cardDrawY;
						}

						if (tableau[col][row] == null) {
							break;
						}

						if (tableau[col][row].faceUp) {
							drawImageAt(graphics, tableau[col][row].image, columnX[col], cardDrawY);
							cardDrawY += faceUpStep;
						} else {
							drawImageAt(graphics, cardBack, columnX[col], cardDrawY);
							cardDrawY += hiddenStep;
						}
					}

					// cards being moved are drawn below the cursor column
					if (selRow != 0 && dragCount != 0) {
						if (col == selCol) {
							int hiddenCards = 0;
							int visibleCards = 0;

							for (int row = firstRow; row < 21 && tableau[selCol][row] != null; row++) {
								if (tableau[selCol][row].faceUp) {
									visibleCards++;
								} else {
									hiddenCards++;
								}
							}

							cardDrawY = 30 + visibleCards * faceUpStep + hiddenCards * hiddenStep;

							for (int row = selRow; row < 21; row++) {
								if (dragCount > row - selRow) {
									drawImageAt(graphics, dragCards[row - selRow].image, columnX[col] + 3, cardDrawY);
								}

								cardDrawY += faceUpStep;
							}
						}
					}

				}
			}

			int highestStock;
			for (highestStock = stock.length - 1; 0 <= highestStock && stock[highestStock].taken; --highestStock) {
				;
			}

			// Once the waste shows the last untaken card, or it is empty with no restarts left,
			// the stock shows images[14 + recycleCount] instead of a card back; for example,
			// recycleCount 2 shows images[16].
			if (stockIndex == highestStock || (stockIndex == -1 && recycleCount == 0)) {
				drawImageAt(graphics, images[14 + recycleCount], columnX[0], 1);
			} else {
				drawImageAt(graphics, cardBack, columnX[0], 1);
			}
			if (stockIndex == -1) {
				drawImageAt(graphics, images[18], columnX[1], 1);
			} else {
				drawImageAt(graphics, stock[stockIndex].image, columnX[1], 1);
			}

			for (int suit = 0; suit < 4; suit++) {
				if (foundationCounts[suit] == 0) {
					drawImageAt(graphics, images[10 + suit], columnX[3 + suit], 1);
				} else {
					drawImageAt(graphics, foundations[suit][foundationCounts[suit] - 1].image, columnX[3 + suit], 1);
				}
			}
			cursorY = y;

		}

		if (phase == 0 || dirtyRegions[0]) {
			// elapsed time, three digits
			drawImageAt(graphics, images[20], columnX[2] - 2, 1);

			int playDuration = elapsedSeconds;
			if (playDuration < 0) {
				playDuration = 0;
			}

			// Example: 137 seconds gives the digits 1, 3 and 7, which are drawn as images[22],
			// images[24] and images[28].
			int hundreds = playDuration / 100;
			int tens = (playDuration - (hundreds * 100)) / 10;
			int ones = playDuration - (hundreds * 100) - tens * 10;

			drawImageAt(graphics, images[21 + hundreds], columnX[2] + 5, 15);
			drawImageAt(graphics, images[21 + tens], columnX[2] + 10, 15);
			drawImageAt(graphics, images[21 + ones], columnX[2] + 15, 15);

			// images[9] marks an empty-handed cursor and images[8] a carrying one; on the top row
			// the carried card is also drawn over the selected pile.
			if (selRow == 0) {
				if (dragCount != 0) {
					drawImageAt(graphics, dragCards[0].image, columnX[selCol] + 2, 1);
				}

				if (dragCount == 0) {
					drawImageAt(graphics, images[9], columnX[selCol] + 20, 1);
				} else {
					drawImageAt(graphics, images[8], columnX[selCol] + 20, 1);
				}
			} else {
				if (dragCount == 0) {
					drawImageAt(graphics, images[9], columnX[selCol] + 20, cursorY);
				} else {
					drawImageAt(graphics, images[8], columnX[selCol] + 20, cursorY);
				}
			}

			// The test is on whole seconds, so the collection runs on every frame during each 50th
			// second.
			if (elapsedSeconds % 50 == 0) {
				System.gc();
			}
		}
	}

	private void drawScreen(Graphics g) {
		// state stays -99 until setState(99), so paints before then return before using the font
		// or the arrays.
		if (state == -99) {
			return;
		}
		g.setFont(font);

		if (dirty) {
			drawImageAt(g, background, 0, 0);
			dirty = false;
			dirtyRegions[0] = dirtyRegions[1] = dirtyRegions[2] = dirtyRegions[3] = dirtyRegions[4] = dirtyRegions[5] = dirtyRegions[6] = dirtyRegions[7] = dirtyRegions[8] = dirtyRegions[9] = true;
		}

		if (state == 3) {
			if (dirtyRegions[0]) {
				// Under an overlay flag 0 is left set, so the overlay code below sees it and draws
				// over the fresh title.
				if (phase == 0) {
					dirtyRegions[0] = false;
				}

				drawImageAt(g, background, 0, 0);

				drawImageAt(g, images[31], (getWidth() - images[31].getWidth()) / 2, originY - 28);
				int c = SoftKeyCanvas.rgb(255, 255, 255);
				drawCenteredText(g, texts[1], originY + 65, c);
				drawCenteredText(g, texts[2], originY + 80, c);
				drawCenteredText(g, texts[3], originY + 95, c);
				drawCenteredText(g, texts[19], originY + 110, c);
				drawCenteredText(g, texts[4], originY + 125, c);
			}

			if (phase == 0) {
				int widestText = 0;

				for (int item = 1; item <= 4; ++item) {
					if (widestText < font.stringWidth(texts[item])) {
						widestText = font.stringWidth(texts[item]);
					}
				}

				if (widestText < font.stringWidth(texts[19])) {
					widestText = font.stringWidth(texts[19]);
				}

				// The marker sits 15 pixels left of the widest label, and each menu row is 15
				// pixels below the last.
				drawIconMarker(g, (getWidth() - widestText) / 2 - 15, originY + 65 + menuCursor * 15, 2);
			}
		} else if (state == 5) {
			drawTable(g);

		} else if (state == 1) {
			dirty = true;
			drawShadowText(g, "Network access", centerX("Connecting network.."), originY + 58, SoftKeyCanvas.rgb(255, 255, 255));

		} else if (state == 2) {
			if (loadingImage != null) {
				drawImageAt(g, loadingImage, (getWidth() - loadingImage.getWidth()) / 2, originY - 28);
			}

			dirty = true;
			if (counter > 45) {
				counter = 45;
			}

			drawProgressBar(g, (getWidth() - 48) / 2 - 2, originY + 100, 48, 10, counter);

			// The loading text cycles through 9 shades, from (250, 250, 250) down to (90, 90,
			// 218).
			int animFrame = (tick % 9);
			drawShadowText(g, texts[0], centerX(texts[0]),
			originY + 80, SoftKeyCanvas.rgb(250 - animFrame * 20, 250 - animFrame * 20, 250 - animFrame * 4));
		}

		switch (phase) {
			case 1:
			case 2:
			case 3:
				int widestLabelWidth = 0;

				if (phase == 1) {
					// Painting phase 1 sets state to 99, which ends gameLoop's loop and quits the
					// app.
					state = 99;
					return;


				} else if (phase == 2) {
					if (dirtyRegions[0]) {
						dirtyRegions[0] = false;

						sprites[7].draw(g);
					}

					sprites[8].draw(g);
					drawShadowText(g, "Back to title?", centerX("Back to title?"), originY + 40, SoftKeyCanvas.rgb(255, 255, 255));

				} else if (phase == 3) {
					setSoftKey(0, null);
					setSoftKey(1, null);
					sprites[7].draw(g);
					drawShadowText(g, texts[23], centerX(texts[23]), originY + 40, SoftKeyCanvas.rgb(255, 255, 255));
				}

				drawCenteredText(g, texts[24], originY + 60, SoftKeyCanvas.rgb(255, 255, 255));
				drawCenteredText(g, texts[25], originY + 75, SoftKeyCanvas.rgb(255, 255, 255));

				if (widestLabelWidth < font.stringWidth(texts[24])) {
					widestLabelWidth = font.stringWidth(texts[24]);
				}
				if (widestLabelWidth < font.stringWidth(texts[25])) {
					widestLabelWidth = font.stringWidth(texts[25]);
				}
				drawMarker(g, (getWidth() - widestLabelWidth) / 2, originY + 60 + cursor * 15);

				break;

			case 4:
				//set menu
				if (dirtyRegions[0]) {
					dirtyRegions[0] = false;

					sprites[7].draw(g);
					sprites[8].draw(g);

					drawMarker(g, originX + 25, originY + 30 + (cursor * 15));

					drawCenteredText(g, texts[3], originY + 10, SoftKeyCanvas.rgb(255, 255, 50));

					int white = SoftKeyCanvas.rgb(255, 255, 255);
					drawShadowText(g, texts[7], originX + 25, originY + 30, white);

					drawRightText(g, texts[8 + soundMode], originX + 120 - 15, originY + 30, white);

					if (cursor == 0) {
						drawTextMarker(g, texts[8 + soundMode], originX + 120 - 15, originY + 30);
					}

					drawShadowText(g, texts[15], originX + 25, originY + 45, white);
					if (backStyle == 0) {
						drawRightText(g, texts[16], originX + 120 - 15, originY + 45, white);

						if (cursor == 1) {
							drawTextMarker(g, texts[16], originX + 120 - 15, originY + 45);
						}
					} else {
						drawImageAt(g, images[backStyle - 1], originX + 120 - 15 - images[backStyle - 1].getWidth(), originY + 45);
						if (cursor == 1) {
							drawImageMarker(g, images[backStyle - 1], originX + 120 - 15, originY + 45);
						}
					}

					break;
				}

				// When nothing is flagged, only the two marker icons are drawn, 16 pixels per
				// cursor row and 78 for row 4.
				int listSize = cursor * 16;
				if (4 == cursor) {
					listSize = 78;
				}

				drawIconMarker(g, originX + 16, originY + 10 + listSize, 3);

				drawIconMarker(g, originX + 98, originY + 10 + listSize, 2);

				break;

			case 5:
				if (dirtyRegions[0]) {
					dirtyRegions[0] = false;
					sprites[7].draw(g);

					// The undo item is greyed unless a draw can be undone.
					if (canUndoDraw) {
						drawCenteredText(g, texts[17], originY + 30, SoftKeyCanvas.rgb(255, 255, 255));
					} else {
						drawCenteredText(g, texts[17], originY + 30, SoftKeyCanvas.rgb(155, 155, 155));
					}

					drawCenteredText(g, texts[18], originY + 45, SoftKeyCanvas.rgb(255, 255, 255));
					drawCenteredText(g, texts[19], originY + 60, SoftKeyCanvas.rgb(255, 255, 255));
					drawCenteredText(g, texts[20], originY + 75, SoftKeyCanvas.rgb(255, 255, 255));
					drawCenteredText(g, texts[21], originY + 90, SoftKeyCanvas.rgb(255, 255, 255));
				}

				int widestItem = 0;

				for (int menuIndex = 0; menuIndex < 5; menuIndex++) {
					if (widestItem < font.stringWidth(texts[17 + menuIndex])) {
						widestItem = font.stringWidth(texts[17 + menuIndex]);
					}
				}

				drawMarker(g, (getWidth() - widestItem) / 2 - 2, originY + 30 + cursor * 15);

				break;

			case 6:
				if (dirtyRegions[0]) {
					dirtyRegions[0] = false;
					
					sprites[7].draw(g);
					sprites[8].draw(g);
					// Shows helpPageSize lines from helpScroll, 14 pixels apart, with the heading
					// at index 0 in yellow.
					for(int helpIndex = 0; helpIndex < helpPageSize; helpIndex ++) {
						if((helpScroll + helpIndex) < helpLines.length) {
							drawShadowText(g, helpLines[helpScroll + helpIndex], originX + 15, originY + 15 + (14 * helpIndex), helpScroll + helpIndex == 0 ? SoftKeyCanvas.rgb(255, 255, 50) : SoftKeyCanvas.rgb(255, 255, 255));
						}
					}

					// scroll arrows
					int width = getWidth();
					g.setColor(255, 255, 255);
					
					// The up arrow is drawn when lines are scrolled off the top, and the down
					// arrow while more lines lie below the page.
					if (helpScroll != 0 && helpLines.length > helpPageSize) {
						g.drawLine(width / 2 - 2, originY + 12 - 2, width / 2 + 3, originY + 12 - 2);
						g.drawLine(width / 2 - 1, originY + 12 - 3, width / 2 + 2, originY + 12 - 3);
						g.drawLine(width / 2, originY + 12 - 4, width / 2 + 1, originY + 12 - 4);
					}
					
					if (helpScroll < (helpLines.length- helpPageSize)) {
						g.drawLine(width / 2 - 2, originY + 20 + 94 + 2, width / 2 + 3, originY + 20 + 94 + 2);
						g.drawLine(width / 2 - 1, originY + 20 + 94 + 3, width / 2 + 2, originY + 20 + 94 + 3);
						g.drawLine(width / 2, originY + 20 + 94 + 4, width / 2 + 1, originY + 20 + 94 + 4);
					}
				}
				break;

			case 7:
				if (dirtyRegions[0]) {
					sprites[7].draw(g);

				}

				if (victory) {
					for (int imageIndex = 0; imageIndex < 28; ++imageIndex) {
						// Each of the 28 banner rows is drawn one pixel high, shifted by the sine
						// value shifted right by 8, so rows move between -1 and +1 pixels as tick
						// advances.
						int waveY = sineOf((tick % 360) * 30 + 20 * imageIndex) >> 8;

						drawImageClipped(g, images[32], originX + 24, originY + 14 + waveY + imageIndex, 0, imageIndex, 80, 1);
					}

					if (dirtyRegions[0]) {
						dirtyRegions[0] = false;

						drawImageAt(g, images[32], originX + 24, originY + 14);

						drawShadowText(g, texts[31], originX + 20, originY + 46, SoftKeyCanvas.rgb(255, 255, 255));
						drawRightText(g, "" + score, originX + 120 - 20 + 5, originY + 46, SoftKeyCanvas.rgb(255, 255, 255));


						drawShadowText(g, texts[32], originX + 20, originY + 60, SoftKeyCanvas.rgb(255, 255, 255));
						drawRightText(g, "" + elapsedSeconds, originX + 120 - 20 + 5, originY + 60, SoftKeyCanvas.rgb(255, 255, 255));

						int timeBonus = (999 - elapsedSeconds) * 10;
						drawShadowText(g, texts[33], originX + 20, originY + 74, SoftKeyCanvas.rgb(255, 255, 255));
						drawRightText(g, "" + timeBonus, originX + 120 - 20 + 5, originY + 74, SoftKeyCanvas.rgb(255, 255, 255));

						// Once the score panel has been drawn, one press leaves the screen.
						if (endState != 99) {
							endState = 99;
							setSoftKey(0, texts[27]);
						}

						drawShadowText(g, texts[34], originX + 20, originY + 90, SoftKeyCanvas.rgb(255, 255, 255));
						drawRightText(g, "" + finalScore, originX + 120 - 20 + 5, originY + 90, SoftKeyCanvas.rgb(255, 255, 255));

					}

					if (newRecord) {
						int c;

						if (tick % 2 == 0) {
							c = SoftKeyCanvas.rgb(255, 255, 50);
						} else {
							c = SoftKeyCanvas.rgb(255, 255, 255);
						}

						drawShadowText(g, texts[40], centerX(texts[40]), originY + 103, c);
					}
				} else {
					for (int imageIndex = 0; imageIndex < 28; ++imageIndex) {
						// Rows sway sideways by sine times counter over 256; counter drops by one
						// every second frame, so the swing dies out, and at 0 the screen is ready
						// to leave.
						int waveX = (sineOf(((tick % 360) * 14) + imageIndex * 25) * counter) >> 8;

						drawImageClipped(g, images[33], originX + 36 + waveX, originY + 40 + imageIndex, 0, imageIndex, 56, 1);
					}

					if (tick % 2 == 0) {
						if (0 < counter) {
							--counter;
						} else {
							setSoftKey(0, texts[27]);
							endState = 99;
						}
					}
					
					break;
				}
				break;

			case 8:
				if (dirtyRegions[0]) {
					dirtyRegions[0] = false;

					sprites[7].draw(g);
					sprites[8].draw(g);
					drawCenteredText(g, texts[35], originY + 24 + 8, SoftKeyCanvas.rgb(255, 255, 50));
					drawCenteredText(g, texts[36], originY + 41 + 8, SoftKeyCanvas.rgb(255, 255, 255));
					drawCenteredText(g, texts[37], originY + 54 + 8, SoftKeyCanvas.rgb(255, 255, 255));
					drawCenteredText(g, texts[38], originY + 72 + 8, SoftKeyCanvas.rgb(255, 255, 255));
					drawCenteredText(g, texts[39], originY + 85 + 8, SoftKeyCanvas.rgb(255, 255, 255));
				}
				break;

			case 10:
				if (dirtyRegions[0]) {
					dirtyRegions[0] = false;

					sprites[7].draw(g);
					drawCenteredText(g, texts[4], originY + 10, SoftKeyCanvas.rgb(255, 255, 255));
					drawShadowText(g, texts[1], originX + 15, originY + 30, SoftKeyCanvas.rgb(255, 255, 50));
					drawShadowText(g, texts[31], originX + 25, originY + 45, SoftKeyCanvas.rgb(255, 255, 255));
					drawRightText(g, "" + highScores[0], originX + 120 - 20 + 5, originY + 45, SoftKeyCanvas.rgb(255, 255, 255));
					drawShadowText(g, texts[32], originX + 25, originY + 60, SoftKeyCanvas.rgb(255, 255, 255));
					// A best time of 999 means no finish yet and is shown as 0.
					drawRightText(g, "" + (bestTimes[0] == 999 ? 0 : bestTimes[0]), originX + 120 - 20 + 5, originY + 60, SoftKeyCanvas.rgb(255, 255, 255));

					drawShadowText(g, texts[2], originX + 15, originY + 80, SoftKeyCanvas.rgb(255, 255, 50));
					drawShadowText(g, texts[31], originX + 25, originY + 95, SoftKeyCanvas.rgb(255, 255, 255));
					drawRightText(g, "" + highScores[1], originX + 120 - 20 + 5, originY + 95, SoftKeyCanvas.rgb(255, 255, 255));
					drawShadowText(g, texts[32], originX + 25, originY + 110, SoftKeyCanvas.rgb(255, 255, 255));
					drawRightText(g, "" + (bestTimes[1] == 999 ? 0 : bestTimes[1]), originX + 120 - 20 + 5, originY + 110, SoftKeyCanvas.rgb(255, 255, 255));
				}
				break;

			case 11:
				sprites[7].draw(g);
				drawShadowText(g, "Registering...", centerX("Registering..."), originY + 60, SoftKeyCanvas.rgb(255, 255, 255));
				break;

			case 12:
				sprites[7].draw(g);
				drawShadowText(g, "Registration completed", centerX("Registration completed"), originY + 60, SoftKeyCanvas.rgb(255, 255, 255));
				break;

			case 19:
				sprites[7].draw(g);
				drawShadowText(g, "Enable network", originX + 13, originY + 60, SoftKeyCanvas.rgb(255, 255, 255));
				drawShadowText(g, "access", originX + 13, originY + 72, SoftKeyCanvas.rgb(255, 255, 255));
				break;

			case 20:
				sprites[7].draw(g);
				drawShadowText(g, "Connection failed", centerX("Connection failed"), originY + 60, SoftKeyCanvas.rgb(255, 255, 255));
				break;

			case 21:
				sprites[7].draw(g);
				drawShadowText(g, "Register to ", originX + 13, originY + 60, SoftKeyCanvas.rgb(255, 255, 255));
				drawShadowText(g, "my menu", originX + 13, originY + 72, SoftKeyCanvas.rgb(255, 255, 255));
				break;

			default:
				break;
		}
	}

	private void cycleWaste(int steps) {
		int indexCount = 0;
		int currentIndex = 0;

		//turn cards
		if (0 < steps && stockIndex == -1) {
			canUndoDraw = false;

			stockIndex = 0;

			--recycleCount;
			while (stockIndex < stock.length && stock[stockIndex].taken) {
				++stockIndex;
			}


			if (difficulty == 1) {
				int firstRelevant = stockIndex;

				++stockIndex;
				while (stockIndex < stock.length && stock[stockIndex].taken) {
					++stockIndex;
				}

				if (stock.length <= stockIndex) {
					stockIndex = firstRelevant;
					return;
				}

				int secondRelevant = stockIndex;
				++stockIndex;
				while (stockIndex < stock.length && stock[stockIndex].taken) {
					++stockIndex;
				}

				if (stock.length <= stockIndex) {
					stockIndex = secondRelevant;
					return;
				}
			}
			return;
		} else {
			// wasteMapping lists the stock indexes of untaken cards in order, and currentIndex is
			// the position in that list of the card now shown, found by rank and suit.
			int[] wasteMapping = new int[stockCount];
			for (int remainingIndex = 0; remainingIndex < stock.length; remainingIndex++) {
				if (!stock[remainingIndex].taken) {
					wasteMapping[indexCount] = remainingIndex;

					// position of the card currently shown among the remaining cards
					if (stockIndex != -1 && stock[stockIndex].rank == stock[remainingIndex].rank && stock[stockIndex].suit == stock[remainingIndex].suit) {
						currentIndex = indexCount;
					}

					++indexCount;
				}
			}

			if (steps < 0) {
				// Undo costs 80 points and goes back to the position saved by the last forward
				// draw, or to the last card when the waste is empty.
				score -= 80;

				if (stockIndex == -1) {
					stockIndex = wasteMapping[stockCount - 1];
				} else {
					stockIndex = prevStockIndex;
				}

			} else {
				prevStockIndex = stockIndex;
				// Example: untaken indexes 0, 2, 3, 5 and 7, with stock[3] shown, give position 2;
				// a 3-card draw clamps to index 7, and the next draw empties the waste (-1).
				if (currentIndex + steps < stockCount) {
					stockIndex = wasteMapping[currentIndex + steps];
				} else if (stockCount - 1 == currentIndex) {
					stockIndex = -1;
				} else {
					stockIndex = wasteMapping[stockCount - 1];
				}
			}

			wasteMapping = null;

		}
	}

	private void updateRanks() {
		for (int i = 0; i < 2; i++) {
			// Each 543 points is one rank, capped at 14; example: 3000 gives 5 and 7790 gives 14.
			rankIndex[i] = (byte)(highScores[i] / 543);

			if (14 < rankIndex[i]) {
				rankIndex[i] = 14;
			}
		}
	}
	
	
	//自動で進行するタイマー関数
	public void startTimer() {
		// The thread runs for the life of the app and is started once by setState(99); it adds one
		// second per sleep while timerRunning is set, stopping at 999.
		Thread t = new Thread() {

			public void run() {
	
				while (true) {
					try {
						Thread.sleep(1000);
					} catch(Exception e) {
				}

					if(timerRunning) {
					   if(elapsedSeconds < 999) {
						   elapsedSeconds++;
					   }
					}	
								
				}
				
			}
		};
		
		t.start();
	}
	
}
