/*
 * Runs a profile and ranking screen over a shared RankingStore, whose state field decides how
 * handleKey treats keys and which paint method draws. handleKey moves focus among MenuItem
 * buttons, moves a profile cursor, feeds multi-tap name entry and hands confirmations to the
 * store. update advances the store, the buttons and the score-table scroll each frame, and paint
 * clears the screen and dispatches on state. The constructor precomputes button rows and a chart
 * grid from the screen size. createButtons must run before focus moves, because setButtonFocus
 * indexes the buttons array directly.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
    /**
     * Text built by appendKeyChar in name-entry state 2, capped at maxInputLength characters.
     */
    public String inputText = "";
    /**
     * Position inside the current key's character list; it is reset to 0 whenever a new character
     * is started.
     */
    public byte charIndex = 0;
    /**
     * Index 0..7 into keyChars of the last letter key, not its raw key code.
     */
    public byte lastKey = 0;
    public byte maxInputLength = 5;
    /**
     * Millisecond time of the last letter key, used to tell a repeat press (under 1000 ms) from a
     * new character.
     */
    public long lastKeyTime = 0L;
    /**
     * Character lists per key, indexed by the 0..7 values appendKeyChar derives from keys
     * '2'..'9'.
     */
    public char[][] keyChars = null;
    public RankingStore context;
    private final byte itemSpacing;
    private int topY = 0;
    /**
     * Four rows: row 0 holds the header y in both slots, and rows 1..3 hold a row's top y and the
     * y its button is placed at.
     */
    private int[][] rowBounds = null;
    /**
     * 1-based focused button; the button index is always selectedRow - 1.
     */
    private byte selectedRow = 1;
    /**
     * 1-based profile position in list states 1 and 3. It can run ahead of selectedRow because it
     * is bounded by the profile count, not the option count.
     */
    private byte cursor = 1;
    private byte rowOffset = 0;
    /**
     * windowStart and windowEnd span four positions and shift together with rowOffset.
     */
    public byte windowEnd = 4;
    public byte windowStart = 1;
    private Sprite2 panel;
    private int leftMargin = 0;
    private int titleY = 0;
    /**
     * Chart grid of nine points built in the constructor: labelBounds runs left to right along y =
     * 7 * screenHeight / 9, and valueBounds runs top to bottom at x = 2 * screenWidth / 9.
     */
    private int[][] labelBounds = new int[9][2];
    private int[][] valueBounds = new int[9][2];
    /**
     * Five y-axis labels for the chart, largest first, filled by layoutLevels.
     */
    public int[] levelValues = new int[5];
    /**
     * Top y of each chart bar; equal to the baseline when there is no best score.
     */
    public int[] barTops = new int[5];
    public byte gap = 2;
    /**
     * Vertical shift of the score table, kept between a negative limit and 0 by update.
     */
    public int scrollOffset = 0;
    /**
     * Held-key flags, set on press in state 13 and cleared by handleKeyRelease, so the table
     * scrolls only while a key is down.
     */
    public boolean scrollUp = false;
    public boolean scrollDown = false;
    private Sprite2 background;
    public MenuItem[] buttons;
    public boolean showUpArrow = false;
    public boolean showDownArrow = false;
    /**
     * When false, handleKey ignores all input; it is cleared after a non-empty name is submitted
     * and set again by reset.
     */
    public boolean active = true;
    
    /**
     * When no background sprite is supplied, one is built from the title string.
     */
    public GameScreen(final RankingStore context, final Sprite2 background, final String title, final Sprite2 panel) {
        this.itemSpacing = (byte)Resources.itemSpacing;
        this.keyChars = Resources.splitLayout();
        this.panel = panel;
        this.context = context;
        if (background == null) {
            this.background = new Sprite2(title, 1, 1);
        }
        else {
            this.background = background;
        }
        // Buttons start at a percentage of the screen height taken from Resources.
        this.topY = GameCanvas.screenHeight * Resources.buttonTopPercent / 100;
        this.rowBounds = new int[4][2];
        this.leftMargin = GameCanvas.screenWidth * 10 / 100;
        this.titleY = GameCanvas.screenHeight * 10 / 100;
        int titleOffset = Resources.menuTop;
        int y = this.topY;
        // Example with topY 100 and itemSpacing 30: row 1 gets 100/117, row 2 130/147 and row 3
        // 160/177, since the second value adds half the spacing plus 2.
        for (int i = 0; i < 4; ++i) {
            if (i == 0) {
                this.rowBounds[0][0] = titleOffset;
                this.rowBounds[0][1] = titleOffset;
            }
            else {
                this.rowBounds[i][0] = y;
                this.rowBounds[i][1] = y + (this.itemSpacing >> 1) + 2;
                y += this.itemSpacing;
            }
        }
        // Example on a 180 x 180 screen: labelBounds x runs 0, 20, ... 160 at y 140, and
        // valueBounds y runs 0, 20, ... 160 at x 40.
        int colWidth = GameCanvas.screenWidth / 9;
        int rowHeight = GameCanvas.screenHeight / 9;
        int col = 0;
        int row = rowHeight * 7;
        int valX = colWidth * 2;
        int valY = 0;
        for (int j = 0; j < 9; ++j) {
            this.valueBounds[j][0] = valX + 0;
            this.valueBounds[j][1] = valY;
            this.labelBounds[j][0] = col + 0;
            this.labelBounds[j][1] = row;
            col += colWidth;
            valY += rowHeight;
        }
    }
    
    /**
     * Restores the first focus row, the profile cursor and the 1..4 window. Button focus and
     * inputText are left as they are.
     */
    public final void reset() {
        this.active = true;
        this.cursor = 1;
        this.selectedRow = 1;
        this.rowOffset = 0;
        this.windowEnd = 4;
        this.windowStart = 1;
    }
    
    /**
     * Key codes 50, 53 and 56 are the MIDP number keys 2, 5 and 8, and game actions 1, 6 and 8 are
     * up, down and fire. A direction of 1 is treated like fire and -1 as back.
     */
    public final void handleKey(final int gameAction, final int keyCode) {
        if (!this.active) {
            return;
        }
        final byte dir = GameCanvas.getKeyDirection(gameAction, keyCode);
        // Down moves button focus until optionCount is reached. In list states it also moves the
        // profile cursor up to the profile count, independently of the focus row.
        if (keyCode == 56 || gameAction == 6) {
            if (this.selectedRow < this.context.optionCount) {
                this.setButtonFocus((byte)(this.selectedRow - 1), false);
                ++this.selectedRow;
                this.setButtonFocus((byte)(this.selectedRow - 1), true);
            }
            if ((this.context.state == 1 || this.context.state == 3) && this.cursor < this.context.countProfiles()) {
                ++this.cursor;
            }
        }
        else if (keyCode == 50 || gameAction == 1) {
            if (this.selectedRow > 1) {
                this.setButtonFocus((byte)(this.selectedRow - 1), false);
                --this.selectedRow;
                this.setButtonFocus((byte)(this.selectedRow - 1), true);
            }
            if ((this.context.state == 1 || this.context.state == 3) && this.cursor > 1) {
                --this.cursor;
            }
        }
        else if ((keyCode == 53 || gameAction == 8 || dir == 1) && this.context.state != 2) {
            if (this.context.state == 1 || this.context.state == 3) {
                final String selectedName = this.context.getProfile((byte)(this.cursor - 1));
                this.context.input = selectedName;
                if (this.context.state == 3) {
                    this.context.selectedIndex = (byte)(this.cursor - 1);
                }
            }
            this.context.handleEvent(this.selectedRow);
            // Checked after handleEvent, so it reacts to the state that call has just entered.
            if (this.context.state == 12 || this.context.state == 13) {
                this.context.targetState = this.context.previousState;
            }
        }
        // Only up and down reach this window and arrow update, so a confirm never shifts the list.
        if ((this.context.state == 1 || this.context.state == 3) && (keyCode == 50 || gameAction == 1 || keyCode == 56 || gameAction == 6)) {
            // rowOffset is how far the profile cursor has moved past the focused button row, and
            // the highlight values shift by it. Example: cursor 5 with selectedRow 3 gives offset
            // 2, windowEnd 6 and windowStart 3. Equal positions give 4 and 1.
            this.rowOffset = (byte)(this.cursor - this.selectedRow);
            if (this.selectedRow != this.cursor) {
                this.windowStart = (byte)(1 + this.rowOffset);
                this.windowEnd = (byte)(4 + this.rowOffset);
                this.context.refreshList();
            }
            else if (this.selectedRow == this.cursor) {
                this.windowStart = 1;
                this.windowEnd = 4;
                this.context.refreshList();
            }
            // prof is the 0-based index of the last profile.
            final byte profileCount = this.context.countProfiles();
            final byte prof = (byte)(profileCount - 1);
            // The arrows are recomputed only with more than three profiles; with three or fewer
            // they keep their last values. showDownArrow is set while profiles follow the
            // cursor. showUpArrow is set while the
            // cursor is past the first. Example: with 5 profiles, cursor 1 shows only down and
            // cursor 5 only up.
            if (profileCount > 3) {
                if (this.cursor >= 1 && this.cursor <= prof) {
                    this.showDownArrow = true;
                }
                else {
                    this.showDownArrow = false;
                }
                if (this.cursor > 1 && this.cursor <= prof + 1) {
                    this.showUpArrow = true;
                }
                else {
                    this.showUpArrow = false;
                }
            }
        }
        // In name entry every key is passed to appendKeyChar, so '2' and '8' both type characters
        // and move focus above. The single button then shows the current text.
        if (this.context.state == 2) {
            this.appendKeyChar(keyCode);
            this.setButtonLabels(new String[] { this.inputText });
            // Submitting hands the text to the store. A non-empty name also disables input and
            // blocks the calling thread for 500 ms before returning.
            if (dir == 1) {
                this.context.input = this.inputText;
                this.context.handleEvent(this.selectedRow);
                if (this.inputText.compareTo("") != 0) {
                    this.active = false;
                    try {
                        Thread.sleep(500L);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
            else if (dir == -1) {
                this.context.targetState = 5;
            }
        }
        else if (this.context.state == 1 || this.context.state == 7 || this.context.state == 3 || this.context.state == 5 || this.context.state == 11 || this.context.state == 13) {
            if (this.context.state == 13) {
                final byte barHeight = (byte)GameCanvas.statusBarHeight;
                // Scrolling is allowed only when six rows of status-bar height plus 2 exceed the
                // screen. Example: height 20 gives 132, so a 128-pixel screen scrolls.
                if ((barHeight + 2) * 6 > GameCanvas.screenHeight) {
                    if (keyCode == 50 || gameAction == 1) {
                        this.scrollUp = true;
                    }
                    else if (keyCode == 56 || gameAction == 6) {
                        this.scrollDown = true;
                    }
                }
            }
            if (dir == -1 && this.context.state != 13) {
                this.context.targetState = this.context.previousState;
            }
        }
    }
    
    /**
     * Ends the scroll that the matching press started in state 13.
     */
    public final void handleKeyRelease(final int gameAction, final int keyCode) {
        if (this.context.state == 13) {
            if (keyCode == 50 || gameAction == 1) {
                this.scrollUp = false;
            }
            else if (keyCode == 56 || gameAction == 6) {
                this.scrollDown = false;
            }
        }
    }
    
    /**
     * Keeps the cursor and the focus row equal, giving rowOffset 0. Button focus is not changed
     * here.
     */
    public final void setSelectedRow(final byte row) {
        this.selectedRow = row;
        this.cursor = row;
    }
    
    /**
     * Fills levelValues and barTops from the store's best score and the scores of the current
     * profile. It depends on valueBounds, so it must run after the constructor.
     */
    public final void layoutLevels() {
        final int bestScore = this.context.bestScore;
        final int[] levelScores = new int[5];
        // Writing to index 4 - i puts the largest value first. Example: best 100 gives 100, 80,
        // 60, 40, 20, and best 0 gives 50, 40, 30, 20, 10. Integer division makes best 99 top out
        // at 95.
        for (byte i = 4; i >= 0; --i) {
            if (bestScore != 0) {
                this.levelValues[4 - i] = bestScore / 5 * (i + 1);
            }
            else {
                this.levelValues[4 - i] = 10 * (i + 1);
            }
        }
        // The bar area spans five grid rows. Example with rowHeight 20: baseline 140 and height
        // 100, so a score of 50 against best 100 gets its top at y 90.
        final int maxHeight = this.valueBounds[7][1] - this.valueBounds[2][1];
        final int baseY = this.valueBounds[7][1];
        for (byte i = 4; i >= 0; --i) {
            if (bestScore != 0) {
                levelScores[i] = maxHeight * this.context.getProfileScore(this.context.profileIndex, i) / bestScore;
                this.barTops[i] = baseY - levelScores[i];
            }
            else {
                this.barTops[i] = baseY;
            }
        }
    }
    
    /**
     * The chart state 12 always ticks the store. Other states tick it, update buttons and scroll
     * only while the store is active.
     */
    public final void update() {
        if (this.context.state == 12) {
            this.context.tick();
            return;
        }
        if (!this.context.active) {
            return;
        }
        this.context.tick();
        if (this.buttons != null) {
            for (byte j = 0; j < this.buttons.length; ++j) {
                if (this.buttons[j] != null) {
                    this.buttons[j].update();
                }
            }
        }
        final byte h = (byte)GameCanvas.statusBarHeight;
        if (this.context.state == 13) {
            // Each frame moves the table 2 pixels. Example with status height 20 and gap 2: the
            // offset goes down from 0 and stops at -112.
            if (this.scrollUp && this.scrollOffset > -(h + this.gap) * 5 - 2) {
                this.scrollOffset -= 2;
            }
            if (this.scrollDown && this.scrollOffset < 0) {
                this.scrollOffset += 2;
            }
        }
    }
    
    /**
     * Unloads the background, drops keyChars and releases each button's sprite, then requests
     * garbage collection and pauses 200 ms.
     */
    public final void dispose() {
        if (this.background != null) {
            this.background.unloadImage();
            this.background = null;
        }
        this.keyChars = null;
        if (this.buttons != null) {
            for (byte i = 0; i < this.buttons.length; ++i) {
                this.buttons[i].releaseSprite();
                this.buttons[i] = null;
            }
        }
        System.gc();
        try {
            Thread.sleep(200L);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Fills the screen black, then draws the background unless it is gone or the state is 12 or
     * 13, which use ItemGroup.clearScreen. States without a case show only that backdrop.
     */
    public final void paint(final Graphics g) {
        g.setFont(BitmapFont.plainFont);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (this.background != null && this.context.state != 12 && this.context.state != 13) {
            this.background.paint(g, GameCanvas.offsetX, GameCanvas.offsetY);
        }
        else {
            ItemGroup.clearScreen(g);
        }
        switch (this.context.state) {
            case 1:
            case 3: {
                this.paintProfileList(g);
                break;
            }
            case 2: {
                this.paintNameEntry(g);
                break;
            }
            case 4: {
                this.paintDeleteConfirm(g);
                break;
            }
            case 5: {
                this.paintProfileMenu(g);
                break;
            }
            case 7: {
                this.paintProfilesFull(g);
                break;
            }
            case 8: {
                this.paintNoProfiles(g);
                break;
            }
            case 9: {
                this.paintNameTaken(g);
                break;
            }
            case 10: {
                this.paintEmptyName(g);
                break;
            }
            case 11: {
                this.paintRankingMenu(g);
                break;
            }
            case 12: {
                this.paintProfileChart(g);
                break;
            }
            case 13: {
                this.paintScores(g);
                break;
            }
        }
    }
    
    /**
     * Builds one button per label, with "-1" giving an inactive item. Button i sits at row i + 1,
     * so rowBounds fits at most three labels. The row in selectedRow gets focus at the end.
     */
    public final void createButtons(final String[] labels) {
        this.buttons = new MenuItem[labels.length];
        final int[][] positions = new int[this.buttons.length][2];
        for (byte i = 0; i < this.buttons.length; ++i) {
            final boolean visible = true;
            boolean active = true;
            if (labels[i].compareTo("-1") == 0) {
                active = false;
            }
            this.buttons[i] = new MenuItem(this.panel, labels[i], (byte)1, visible, active, (byte)1);
            positions[i][0] = 0;
            positions[i][1] = this.rowBounds[i + 1][1];
            this.buttons[i].setPosition(positions[i]);
        }
        this.setButtonFocus((byte)(this.selectedRow - 1), true);
    }
    
    /**
     * Copies labels by index onto non-null buttons; labels must have at least as many entries as
     * there are buttons.
     */
    public final void setButtonLabels(final String[] labels) {
        if (this.buttons != null) {
            for (byte i = 0; i < this.buttons.length; ++i) {
                if (this.buttons[i] != null) {
                    this.buttons[i].label = labels[i];
                }
            }
        }
    }
    
    private void setButtonFocus(final byte index, final boolean focus) {
        if (focus) {
            if (this.buttons[index] != null) {
                this.buttons[index].focus();
            }
        }
        else if (this.buttons[index] != null) {
            this.buttons[index].unfocus();
        }
    }
    
    private void paintProfileMenu(final Graphics g) {
        this.paintHeader(g);
        ItemGroup.drawLabel(g, Resources.softKeyButtons[3], (byte)(-1), -1, GameCanvas.backButton);
        ItemGroup.drawLabel(g, Resources.softKeyButtons[2], (byte)1, -1, GameCanvas.okButton);
    }
    
    /**
     * The up arrow sits at the first button's y and the down marker below the third row by one
     * panel height, both centred on the panel frame width.
     */
    private void paintProfileList(final Graphics g) {
        this.paintHeader(g);
        final int centerX = 0 + (this.panel.frameWidth >> 1);
        final int topCenter = this.rowBounds[1][1];
        final int bottomCenter = this.rowBounds[3][1] + this.panel.frameHeight;
        if (this.showUpArrow) {
            ItemGroup.drawUpArrow(g, centerX, topCenter);
        }
        if (this.showDownArrow) {
            ItemGroup.drawHighlight(g, centerX, bottomCenter, 3385907);
        }
        ItemGroup.drawLabel(g, Resources.softKeyButtons[3], (byte)(-1), -1, GameCanvas.backButton);
        ItemGroup.drawLabel(g, Resources.softKeyButtons[2], (byte)1, -1, GameCanvas.okButton);
    }
    
    private void paintNameEntry(final Graphics g) {
        this.paintHeader(g);
        ItemGroup.drawLabel(g, Resources.softKeyButtons[3], (byte)(-1), -1, GameCanvas.backButton);
        ItemGroup.drawLabel(g, Resources.softKeyButtons[2], (byte)1, -1, GameCanvas.okButton);
    }
    
    private void paintProfilesFull(final Graphics g) {
        this.paintHeader(g);
        ItemGroup.drawLabel(g, Resources.softKeyButtons[3], (byte)(-1), -1, GameCanvas.backButton);
    }
    
    private void paintDeleteConfirm(final Graphics g) {
        this.paintHeader(g);
        ItemGroup.drawLabel(g, Resources.softKeyButtons[2], (byte)1, -1, GameCanvas.okButton);
    }
    
    private void paintNoProfiles(final Graphics g) {
        this.paintHeader(g);
        ItemGroup.drawLabel(g, Resources.softKeyButtons[2], (byte)1, -1, GameCanvas.okButton);
    }
    
    /**
     * Draws the same header as paintNoProfiles with an OK label.
     */
    private void paintNameTaken(final Graphics g) {
        this.paintNoProfiles(g);
        ItemGroup.drawLabel(g, Resources.softKeyButtons[2], (byte)1, -1, GameCanvas.okButton);
    }
    
    private void paintEmptyName(final Graphics g) {
        this.paintNoProfiles(g);
        ItemGroup.drawLabel(g, Resources.softKeyButtons[2], (byte)1, -1, GameCanvas.okButton);
    }
    
    private void paintRankingMenu(final Graphics g) {
        this.paintHeader(g);
        ItemGroup.drawLabel(g, Resources.softKeyButtons[3], (byte)(-1), -1, GameCanvas.backButton);
        ItemGroup.drawLabel(g, Resources.softKeyButtons[2], (byte)1, -1, GameCanvas.okButton);
    }
    
    /**
     * Without a stored result it prints the message in three centred lines. With one it draws
     * axes, five level labels, level numbers 1..5 and one bar per level.
     */
    private void paintProfileChart(final Graphics g) {
        int idx2 = 0;
        int idx3 = 0;
        final byte hh = (byte)(GameCanvas.statusBarHeight >> 1);
        final int[] startRGB = {80, 100, 250};
        final int[] endRGB = {30, 50, 100};
        final byte[] rgbIncrement = {0, 0, 0};
        if (!this.context.found) {
            g.setColor(16777215);
            final int color = 16777215;
            final String message = this.context.message;
            GameCanvas.measureText(message);
            // the message is split into three lines at its third and sixth space
            byte countSpaces = 0;
            for (int h = 0; h < message.length(); ++h) {
                if (message.charAt(h) == ' ') {
                    ++countSpaces;
                    if (countSpaces == 3) {
                        idx2 = h;
                    }
                    else if (countSpaces == 6) {
                        idx3 = h;
                        break;
                    }
                }
            }
            // The three lines are spaced half a status-bar height plus 7 pixels apart.
            final String line0 = message.substring(0, idx2);
            final String line2 = message.substring(idx2 + 1, idx3);
            final String line3 = message.substring(idx3 + 1, message.length());
            GameCanvas.fontRenderer.drawPlainString(g, line0, GameCanvas.screenWidth >> 1, this.topY, color);
            GameCanvas.fontRenderer.drawPlainString(g, line2, GameCanvas.screenWidth >> 1, this.topY + hh + 7, color);
            GameCanvas.fontRenderer.drawPlainString(g, line3, GameCanvas.screenWidth >> 1, this.topY + hh * 2 + 14, color);
        }
        else {
            g.setColor(16777215);
            final int color = 16777215;
            GameCanvas.fontRenderer.drawPlainString(g, this.context.message, GameCanvas.centerX, this.valueBounds[1][1], color);
            // The first line is the vertical axis from grid row 2 to 7; the second runs along the
            // bottom at the same y as the bar baseline.
            g.drawLine(this.valueBounds[2][0], this.valueBounds[2][1], this.valueBounds[7][0], this.valueBounds[7][1]);
            g.drawLine(this.labelBounds[2][0], this.labelBounds[2][1], this.labelBounds[7][0], this.labelBounds[7][1]);
            byte lvl = 0;
            for (byte row = 2; row < 7; ++row) {
                g.setColor(65535);
                final int c2 = 65535;
                g.drawRoundRect(this.valueBounds[row][0], this.valueBounds[row][1], 1, 1, 20, 20);
                g.drawRoundRect(this.labelBounds[row + 1][0], this.labelBounds[row + 1][1], 1, 1, 20, 20);
                // levelValues[0], the largest, is drawn at row 2, the highest grid row, with its
                // right end at the axis.
                GameCanvas.fontRenderer.drawStringEndWidth(g, String.valueOf(this.levelValues[lvl]), this.valueBounds[row][0], this.valueBounds[row][1] - (GameCanvas.statusBarHeight >> 1), c2);
                GameCanvas.fontRenderer.drawPlainString(g, String.valueOf(row - 2 + 1), this.labelBounds[row + 1][0], this.labelBounds[row + 1][1] + (GameCanvas.statusBarHeight >> 1), c2);
                if (this.barTops[row - 2] != 0) {
                    g.setColor(16711680);
                    // maxVal is the bar's full height from its top to the baseline. The visible
                    // height is progressPercent of it, capped at maxVal. Example: maxVal 50 and
                    // progress 40 give 20.
                    final int maxVal = this.labelBounds[7][1] - this.barTops[row - 2];
                    final int scale = RankingStore.progressPercent * maxVal / 100;
                    int barH = maxVal;
                    if (scale < maxVal) {
                        barH = scale;
                    }
                    if (barH > 0) {
                        // Each bar fills the gap between adjacent label columns, less 2 pixels on
                        // each side.
                        ItemGroup.drawGradientBar(g, this.labelBounds[row][0] + 2, this.barTops[row - 2], this.labelBounds[row + 1][0] - this.labelBounds[row][0] - 4, barH, (byte)1, (byte)1, true, false, startRGB, endRGB, rgbIncrement);
                    }
                }
                ++lvl;
            }
        }
        ItemGroup.drawLabel(g, Resources.softKeyButtons[2], (byte)1, -1, GameCanvas.okButton);
    }
    
    /**
     * Draws a title, a thin separator, a header row and up to five name and score rows, all
     * shifted by scrollOffset. Entries whose name is "-1" are skipped without using a row.
     */
    private void paintScores(final Graphics g) {
        final byte rowSpacing = (byte)GameCanvas.statusBarHeight;
        final int j = this.titleY;
        int maxLength = 0;
        int currentLength = 0;
        g.setColor(16777215);
        final int c3 = 16777215;
        GameCanvas.fontRenderer.drawPlainString(g, this.context.message, GameCanvas.centerX, j + this.scrollOffset, c3);
        // The widest of the five names sets where the score column begins.
        for (byte k = 0; k < 5; ++k) {
            currentLength = GameCanvas.measureText(this.context.getName(k));
            if (currentLength > maxLength) {
                maxLength = currentLength;
            }
        }
        final int[] startRGB = { 150, 150, 200 };
        final int[] endRGB = { 220, 220, 250 };
        final byte[] rgbIncrement = { 0, 0, 0 };
        int y = j + GameCanvas.statusBarHeight * 2 / 3;
        ItemGroup.drawGradientBar(g, GameCanvas.offsetX, y + this.scrollOffset - 2, GameCanvas.screenWidth, 2, (byte)1, (byte)1, true, false, startRGB, endRGB, rgbIncrement);
        startRGB[0] = 100;
        startRGB[1] = 100;
        startRGB[2] = 250;
        endRGB[0] = 20;
        endRGB[1] = 20;
        endRGB[2] = 50;
        rgbIncrement[0] = 0;
        rgbIncrement[1] = 0;
        rgbIncrement[2] = 0;
        for (byte idx = 0; idx < 6; ++idx) {
            // score column starts halfway through the space right of the longest name
            final int scoreX = this.leftMargin + (GameCanvas.screenWidth - (this.leftMargin + maxLength)) / 2 + 5;
            if (idx == 0) {
                ItemGroup.drawGradientBar(g, GameCanvas.offsetX, y + this.scrollOffset, GameCanvas.screenWidth, -1, (byte)1, (byte)1, true, false, startRGB, endRGB, rgbIncrement);
                // Each text is drawn twice: first in black one pixel down and right as a shadow,
                // then in a light colour on top.
                GameCanvas.fontRenderer.drawStringWidth(g, Resources.nameText, this.leftMargin + 1, y + 1 + this.scrollOffset, 0);
                GameCanvas.fontRenderer.drawStringWidth(g, Resources.scoreText, scoreX + 1, y + 1 + this.scrollOffset, 0);
                final int c4 = 15658734;
                GameCanvas.fontRenderer.drawStringWidth(g, Resources.nameText, this.leftMargin, y + this.scrollOffset, c4);
                GameCanvas.fontRenderer.drawStringWidth(g, Resources.scoreText, scoreX, y + this.scrollOffset, c4);
                // The header row advances 2 pixels more than the entry rows, and the row colours
                // are then switched for the entries.
                y += rowSpacing + this.gap + 2;
                startRGB[0] = 150;
                startRGB[1] = 150;
                startRGB[2] = 200;
                endRGB[0] = 220;
                endRGB[1] = 220;
                endRGB[2] = 250;
                rgbIncrement[0] = 0;
                rgbIncrement[1] = 0;
                rgbIncrement[2] = 0;
            }
            else {
                GameCanvas.measureText(this.context.getName((byte)(idx - 1)));
                final String name = this.context.getName((byte)(idx - 1));
                final int score = this.context.getScore((byte)(idx - 1));
                if (name.compareTo("-1") != 0) {
                    ItemGroup.drawGradientBar(g, GameCanvas.offsetX, y + this.scrollOffset, GameCanvas.screenWidth, -1, (byte)1, (byte)1, true, false, startRGB, endRGB, rgbIncrement);
                    GameCanvas.fontRenderer.drawStringWidth(g, name, this.leftMargin + 1, y + 1 + this.scrollOffset, 0);
                    GameCanvas.fontRenderer.drawStringWidth(g, String.valueOf(score), scoreX + 1, y + 1 + this.scrollOffset, 0);
                    final int c5 = 15658734;
                    GameCanvas.fontRenderer.drawStringWidth(g, name, this.leftMargin, y + this.scrollOffset, c5);
                    GameCanvas.fontRenderer.drawStringWidth(g, String.valueOf(score), scoreX, y + this.scrollOffset, c5);
                    y += rowSpacing + this.gap;
                }
            }
        }
        ItemGroup.drawLabel(g, Resources.softKeyButtons[2], (byte)1, -1, GameCanvas.okButton);
    }
    
    /**
     * Draws the store's message in bold at the header row, then every existing button.
     */
    private void paintHeader(final Graphics g) {
        GameCanvas.fontRenderer.drawBoldString(g, this.context.message, GameCanvas.centerX, this.rowBounds[0][1], -1);
        if (this.buttons != null) {
            for (int i = 0; i < this.buttons.length; ++i) {
                if (this.buttons[i] != null) {
                    this.buttons[i].paint(g);
                }
            }
        }
    }
    
    // multi-tap text entry: repeated presses of the same key within a second cycle its characters
    private void appendKeyChar(final int keyCode) {
        // Keys '2' to '9' map to keyChars indexes 0 to 7. '0' or key code 2 deletes the last
        // character instead, and an empty text stays empty.
        int keyIndex = -1;
        if (keyCode == 50) {
            keyIndex = 0;
        }
        else if (keyCode == 51) {
            keyIndex = 1;
        }
        else if (keyCode == 52) {
            keyIndex = 2;
        }
        else if (keyCode == 53) {
            keyIndex = 3;
        }
        else if (keyCode == 54) {
            keyIndex = 4;
        }
        else if (keyCode == 55) {
            keyIndex = 5;
        }
        else if (keyCode == 56) {
            keyIndex = 6;
        }
        else if (keyCode == 57) {
            keyIndex = 7;
        }
        else if (keyCode == 48 || keyCode == 2) {
            if (this.inputText.length() != 0) {
                this.inputText = this.inputText.substring(0, this.inputText.length() - 1);
            }
        }
        if (keyIndex != -1) {
            final long now = System.currentTimeMillis();
            final long diff = now - this.lastKeyTime;
            // A repeat press cycles only when the text is non-empty, so the initial lastKey of 0
            // cannot cycle on empty input.
            if (this.lastKey == keyIndex) {
                if (diff < 1000L && this.inputText.length() != 0) {
                    final int charCount = this.keyChars[keyIndex].length;
                    // The index wraps with modulo. Example with four characters: presses give
                    // indexes 0, 1, 2, 3, 0, each replacing the last character.
                    this.charIndex = (byte)((this.charIndex + 1) % charCount);
                    this.inputText = this.inputText.substring(0, this.inputText.length() - 1) + this.keyChars[keyIndex][this.charIndex];
                }
                else {
                    // At the length cap the last character is dropped first, so a new character
                    // replaces it and the text never grows past maxInputLength.
                    if (this.inputText.length() == this.maxInputLength) {
                        this.inputText = this.inputText.substring(0, this.inputText.length() - 1);
                    }
                    this.charIndex = 0;
                    this.inputText = this.inputText + this.keyChars[this.lastKey = (byte)keyIndex][this.charIndex];
                }
            }
            else {
                if (this.inputText.length() == this.maxInputLength) {
                    this.inputText = this.inputText.substring(0, this.inputText.length() - 1);
                }
                this.charIndex = 0;
                this.inputText = this.inputText + this.keyChars[this.lastKey = (byte)keyIndex][this.charIndex];
            }
            // Only letter keys update the timestamp, so a delete does not extend the repeat
            // window.
            this.lastKeyTime = now;
        }
    }
}
