/*
 * Runs a stack of menu pages on a 240 by 320 screen, each made of a prepare step, a draw method
 * and a key handler. Key handlers pick the next page by writing screen. Dialog pages and their
 * returns call changeScreen at once, while other moves set transitionFrames to 2 so that tick
 * calls it after a short fade-out. changeScreen runs the page's prepare step and copies screen
 * into prevScreen, and render and onKey both dispatch on prevScreen, so a page is drawn and takes
 * keys only from that moment. Popup pages redraw their parent list at full size before drawing
 * their own inset panel, and several pages leave the menu by setting owner.state.
 */
import javax.microedition.lcdui.Graphics;

/**
 * In-game menu made of a top tab list and the screens it reaches, numbered 0 to 16. screen holds
 * the target and prevScreen the one on display. The value 41 is not a menu screen: it is handed
 * back to the owner as its state. Most list screens share the list state kept in GameCanvas2, so only
 * one list is live at a time.
 */
public class MenuScreen {
    private final byte modeClosed = 0;
    private final byte modeOpen = 1;
    private final byte modeConfirm = 2;
    /**
     * Fixed at construction from the tab name table. drawTabList lays out this many button rows
     * and onMenuKey wraps the selection modulo it, so the table must hold at least one name or the
     * modulo divides by zero.
     */
    private final byte tabCount = (byte) GameStrings.tabNames.length;
    private String[] labels = new String[3];
    /**
     * Canvas that hosts the menu. Pages leave the menu by writing owner.state, with 41 or 44.
     * render asks it to paint the game scene behind the tab list and behind pages smaller than the
     * screen.
     */
    private GameCanvas owner;
    /**
     * Pixel width shared by every tab button row. It is set once in the constructor, so tab names
     * changed later are not measured again.
     */
    private int tabWidth;
    /**
     * 0 while the page's own list takes keys, 1 while its popup is open. On the mineral and mail
     * pages the popup is description text; on the gem and slot pages it is a two-option confirm
     * box. changeScreen resets it to 0 on every page change, so a popup never survives a page
     * switch.
     */
    private byte dialogState;
    /**
     * Message shown by MathUtil.drawToast on the upgrade and fusion lists while toastTimer is
     * above 0.
     */
    private String toastText;
    /**
     * Frames left for the toast. Key handlers set 15 and tick lowers it by one per frame, so a
     * toast lasts 15 ticks unless back on the upgrade list clears it.
     */
    private int toastTimer;
    /**
     * Row of the confirm box that carries the marker: 0 is the upper option, which confirms, and 1
     * the lower, which closes the box. The draw methods move the marker down by rowHeight times
     * this value.
     */
    private byte confirmFlag;
    /**
     * Width of the confirm box, set once from the widest item action label and reused by the gem
     * page and the slot panel.
     */
    private byte actionBoxWidth;
    /**
     * Height of the confirm box, set each time a box opens to two option rows plus an 8 px frame.
     */
    private byte actionBoxHeight;
    /**
     * Size of the centered slot panel, taken from the mineral image plus a title row and the info
     * box.
     */
    private int panelWidth;
    private int panelHeight;
    /**
     * Slot under the cursor on the slot panel. Left and right keep it within 0 to 2, the three
     * entries of GameData.slotItems.
     */
    private int slotIndex;
    /**
     * Text panel shared by the description popups of the mineral and mail pages and by the info
     * text of the slot panel. Each user sets size, and for the slot panel font and color, before
     * painting, so no page may rely on the size left by another.
     */
    private TextPanel dialog;
    /**
     * Height of the info box under the gem list: two font lines plus 10 px. prepareGemPage sets it
     * and the slot panel reuses it, so the gem page must be prepared before the slot panel opens.
     */
    private int infoHeight;
    private int reserved;
    /**
     * True when every nonzero cost is covered by the owned resources. The draw methods of the cost
     * pages recompute it and the key handlers only read it, so a key acts on the state of the last
     * frame drawn.
     */
    private boolean allAffordable;
    /**
     * Nine cost entries, one per resource kind, in the same order as resourceNames and the columns
     * of the ks icon sheet; 0 means that resource is not needed. Each cost page loads it in its
     * prepare step or in changeScreen, and the list builders use it as scratch.
     */
    private int[] costs;
    /**
     * Count chosen on the build and fusion quantity dialogs; both prepare steps start it at 1.
     */
    private int quantity;
    /**
     * Fade counter. A positive value is a fade-out toward the page in screen, a negative value a
     * fade-in, and 0 means no fade. Draw methods pass it to MathUtil.fadeRect, and most key
     * handlers drop keys while it is not 0, so input cannot start a second move during a fade.
     */
    private int transitionFrames;
    /**
     * Size and position of a full page. With the 240 by 320 values set in the constructor the
     * offsets are 0.
     */
    private int baseWidth;
    private int baseHeight;
    private int baseX;
    private int baseY;
    /**
     * Geometry of the page being drawn. changeScreen restores the base values and the dialog
     * prepare steps shrink it to an inset box, so draw methods and list builders read these
     * fields, never the base values.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int scratchX;
    private int scratchY;
    private int scratchW;
    private int scratchH;
    /**
     * Choice on the settings dialog: true marks the upper option and false the lower one.
     * changeScreen resets it to false, and prepareSettingDialog may then set it from the current
     * setting.
     */
    private boolean optionOn;
    /**
     * Pixel scroll of the character page list, counted from the list's first row; unrelated to
     * GameCanvas2.scrollOffset.
     */
    private int scrollOffset;
    /**
     * Pixel height of all scrollable rows on the character page; divided by rowHeight it gives the
     * row count that onHeadKey uses as its limit.
     */
    private int listHeight;
    /**
     * Row of the character page list under the highlight; it never rests on gemHeaderRow.
     */
    private byte cursorRow;
    /**
     * Top margin in pixels added before the first row of the character page list, so the whole
     * rows sit centered in the scroll area.
     */
    private byte listPadding;
    /**
     * Row index of the gem header on the character page, or -1 when no slot is filled.
     */
    private byte gemHeaderRow;
    /**
     * Image held while the character page is open, or -1 after tick unloads it.
     */
    private int headImageId = -1;
    /**
     * Image held for the gem page and the slot panel, or -1 after tick unloads it.
     */
    private int mineralImageId = -1;
    /**
     * Page that is drawn and given keys. reset sets it to -1 before opening a page, and
     * changeScreen reads it to decide between a fade-in and an instant switch.
     */
    public int prevScreen;
    /**
     * Page to open next. Handlers write it and changeScreen or tick act on it; 41 means leave the
     * menu, which tick hands to the owner.
     */
    public int screen;
    /**
     * Marker row on the defence and hull pages: 0 confirms the upgrade, 1 leaves without it.
     */
    public int upgradeChoice;
    public int auxValue;
    public int auxIndex;
    /**
     * Highlighted tab on the top list, kept within 0 to tabCount - 1 by the modulo in onMenuKey.
     */
    public int selectedRow;
    /**
     * When true, back on the mail page leaves the menu instead of returning to the tabs. tick
     * clears it whenever the menu is left through screen 41.
     */
    public boolean retreatFlag;
    /**
     * When true, the equip page leaves the menu on select or back instead of returning to the
     * tabs. tick clears it whenever the menu is left through screen 41.
     */
    public boolean quitFlag;

    /**
     * Builds the menu for one owner. Fonts and string tables from GameCanvas2 and GameStrings must
     * already be loaded, because the tab and action label widths are measured here once and never
     * again.
     */
    public MenuScreen(GameCanvas owner) {
        this.owner = owner;
        // The shared text panel starts with the menu font and the dark text color used on most
        // pages.
        dialog = new TextPanel();
        dialog.setFont(GameCanvas2.font);
        dialog.setColor(0x2f4758);
        // Nine zero costs until a cost page loads real ones, so a cost loop reads valid entries
        // even before then.
        costs = new int[9];

        tabWidth = 0;
        {
            // Takes the widest tab label so every tab button has the same width.
            int i = tabCount - 1;
            for (; i >= 0; i--)
                tabWidth = Math.max(tabWidth,
                        GameCanvas2.font.stringWidth(GameStrings.tabNames[i]));
        }
        // Widest tab label plus 40 px; drawTabList centers rows of this width.
        tabWidth += 40;

        // Full-screen page size. render paints the scene behind a page only when these are smaller
        // than 240 by 320, or on the tab list.
        baseWidth = 240;
        baseHeight = 320;

        // Centers the page on the 240 by 320 screen; with the full-size values both offsets are 0.
        baseX = (240 - baseWidth) >> 1;
        baseY = (320 - baseHeight) >> 1;
        actionBoxWidth = 0;
        {
            // Widest item action label, so the confirm box fits either option text.
            int i = GameStrings.itemActionItems.length - 1;
            for (; i >= 0; i--)
                actionBoxWidth = (byte) Math.max(actionBoxWidth,
                        GameCanvas2.font.stringWidth(GameStrings.itemActionItems[i]));
        }
        // actionBoxWidth is a byte, so the widest action label plus 32 must stay at or below 127 to
        // keep its value as the confirm box width.
        actionBoxWidth += 32;

        retreatFlag = false;
        quitFlag = false;
    }

    /**
     * Drops the shared text panel. The mineral, mail and slot pages call methods on it, so after
     * this none of them may be opened again.
     */
    public void clearDialog() {
        dialog = null;
    }

    /**
     * Opens the page in screen. It first resets the popup state, the settings choice, the fade and
     * the page geometry to the full-size values, then runs the page's prepare step, and last
     * copies screen into prevScreen. Dialog pages 7, 14, 15 and 16 shrink the geometry in their
     * prepare step, which works only because the reset comes first.
     */
    private void changeScreen() {
        dialogState = 0;
        optionOn = false;
        transitionFrames = 0;
        panelW = baseWidth;
        panelH = baseHeight;
        panelX = baseX;
        panelY = baseY;

        // Most pages start a two-frame fade-in by setting -2. A list reopened from its own dialog
        // keeps 0 instead, so closing a popup shows no fade: 5 from 16, 8 from 14, 9 from 15, 13
        // from 7, and 3 from 6 inside prepareGemPage.
        switch (screen) {
            case 0:
                // The first open after reset has prevScreen -1 and skips the fade-in; a return
                // from any page fades in.
                if (prevScreen != -1)
                    transitionFrames = -2;
                break;
            case 1:
                // The character page loads its portrait and counts its rows; its fade-in is set in
                // prepareHeadScreen.
                prepareHeadScreen();
                break;
            case 2:
                prepareMineralPage();
                break;
            case 3:
                prepareGemPage();
                break;
            case 4:
                prepareMailList();
                break;
            case 5:
                if (prevScreen != 16)
                    transitionFrames = -2;
                else
                    transitionFrames = 0;
                prepareSettings();
                break;
            case 6:
                prepareSlotPanel();
                break;
            case 7:
                prepareCraftQuantity();
                break;
            case 8:
                if (prevScreen != 14)
                    transitionFrames = -2;
                else
                    transitionFrames = 0;
                prepareUpgradeList();
                break;
            case 9:
                if (prevScreen != 15)
                    transitionFrames = -2;
                else
                    transitionFrames = 0;
                prepareFusionList();
                break;
            case 10:
                // The defence page sets its own fade-in and starts the marker on the confirm row.
                transitionFrames = -2;
                upgradeChoice = 0;
                // drawDefenceUpgrade and onDefenceUpgradeKey read costs directly, so the next defence level's
                // costs must be loaded before the first draw.
                costs = GameBalance.getDefenseUpgradeCosts();
                break;
            case 11:
                // The hull page also fades in and starts the marker on the confirm row.
                transitionFrames = -2;
                upgradeChoice = 0;
                // drawHullUpgrade and onHullUpgradeKey read costs directly, so the next hull level's
                // costs must be loaded before the first draw.
                costs = GameBalance.getHullUpgradeCosts();
                break;
            case 12:
                transitionFrames = -2;
                // The equip list always fades in, and prepareEquipList always resets its
                // selection.
                prepareEquipList();
                break;
            case 13:
                if (prevScreen != 7)
                    transitionFrames = -2;
                else
                    transitionFrames = 0;
                prepareCraftList();
                break;
            case 14:
                // Dialog pages keep transitionFrames at 0 from the reset above, so they appear at
                // once over their list.
                prepareUpgradeDialog();
                break;
            case 15:
                prepareFusionQuantity();
                break;
            case 16:
                prepareSettingDialog();
                break;
            // Any other value prepares nothing but still becomes prevScreen, and render and onKey
            // then do nothing for it.
            default:
                break;
        }

        // From here on render and onKey switch to the new page.
        prevScreen = screen;
    }

    /**
     * Draws the tab buttons as a vertically centered stack. Each button is built from one button
     * sheet by clipping: a 34 px left cap, 20 px middle tiles and a 34 px right cap, with the
     * label centered on top.
     */
    private void drawTabList(Graphics g) {
        int left = (240 - tabWidth) >> 1;
        g.setFont(GameCanvas2.font);
        g.setColor(-1);

        for (int row = tabCount - 1; row >= 0; row--) {
            // The selected button draws the sheet 20 px higher, so its 20 px clip shows the
            // sheet's second band instead of the first.
            int offset = selectedRow == row ? 20 : 0;
            // Centers the stack: total height is tabCount rows plus 4 px gaps between them. With
            // five tabs and rowHeight 24: (320 - 120 - 16) >> 1 = 92, so row 2 starts at 92 + 2 *
            // 28 = 148.
            int top = ((320 - tabCount * GameCanvas2.rowHeight
                    - ((tabCount - 1) << 2))
                    >> 1)
                    + row * (GameCanvas2.rowHeight + 4);
            // The 20 px button graphic sits vertically centered inside the row; this clip cuts the
            // left cap from sheet columns 0 to 33.
            g.setClip(left, top + ((GameCanvas2.rowHeight - 20) >> 1),
                    34, 20);
            g.drawImage(ImageBank.images[GameCanvas2.buttonImage],
                    left,
                    top + ((GameCanvas2.rowHeight - 20) >> 1) - offset,
                    Graphics.TOP | Graphics.LEFT);
            // The right cap clip covers the last 34 px of the row while the sheet is drawn 88 px
            // before the row end, so sheet columns 54 to 87 show.
            g.setClip(left + tabWidth - 34,
                    top + ((GameCanvas2.rowHeight - 20) >> 1),
                    34,
                    20);
            g.drawImage(ImageBank.images[GameCanvas2.buttonImage],
                    left + tabWidth - 88,
                    top + ((GameCanvas2.rowHeight - 20) >> 1) - offset,
                    Graphics.TOP | Graphics.LEFT);

            // Fills the space between the caps with sheet columns 34 to 53. The last tile is
            // narrowed by Math.min; with tabWidth 100 the 32 px middle takes one 20 px tile and
            // one of 12 px.
            for (int x = left + 34; x < left + tabWidth - 34; x += 20) {
                g.setClip(x,
                        top + ((GameCanvas2.rowHeight - 20) >> 1),
                        Math.min(20, left + tabWidth - 34 - x),
                        20);
                g.drawImage(ImageBank.images[GameCanvas2.buttonImage],
                        x - 34,
                        top + ((GameCanvas2.rowHeight - 20) >> 1) - offset,
                        Graphics.TOP | Graphics.LEFT);
            }

            // Restores a clip covering the whole row so the label is not cut to the last tile.
            g.setClip(left,
                    top,
                    tabWidth,
                    GameCanvas2.rowHeight);
            // Tab labels are centered on the screen's middle column
            // 120.
            g.drawString(GameStrings.tabNames[row],
                    120,
                    top + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.HCENTER);
        }

        // Darkens the whole screen by the fade counter during a transition.
        if (transitionFrames != 0) {
            MathUtil.fadeRect(g, 0, 0, 240, 320, 0, transitionFrames);
        }
    }

    /**
     * Moves the tab highlight with wrap-around and starts a fade-out to the chosen page on select;
     * tick opens that page when the fade ends. Keys are dropped while a fade runs, so a second
     * select cannot retarget the fade.
     */
    private void onMenuKey(int keyCode) {
        if (transitionFrames != 0)
            return;
        switch (keyCode) {
            case 2:
                // Adding tabCount keeps the result non-negative: from row 0 with five tabs, (0 + 5
                // - 1) % 5 = 4.
                selectedRow = (selectedRow + tabCount - 1) % tabCount;
                break;
            case 5:
            case 10:
                // Rows 0 to 4 map to pages 1 to 5. A row with no case leaves screen at 0, so the
                // fade ends by reopening the tab list.
                switch (selectedRow) {
                    case 0:
                        screen = 1;
                        break;
                    case 1:
                        screen = 2;
                        break;
                    case 2:
                        screen = 3;
                        break;
                    case 3:
                        screen = 4;
                        break;
                    case 4:
                        screen = 5;
                        break;
                    default:
                        break;
                }
                // Two frames of fade-out; tick acts when the counter reaches 1.
                transitionFrames = 2;
                break;
            case 8:
                // Down wraps from the last tab back to row 0.
                selectedRow = (selectedRow + 1) % tabCount;
                break;
            case 11:
                // Back hands control to the owner at once, with no fade-out.
                owner.state = 41;
                break;
            default:
                break;
        }
    }

    /**
     * Builds the row layout for the character screen. listHeight counts the pixels of all
     * scrollable rows: three fixed rows, two more when a unit weapon is equipped, and, if any gem
     * slot is filled, one header row plus one row per gem. gemHeaderRow is the header's row index,
     * and the cursor skips it.
     */
    private void prepareHeadScreen() {
        // The character page always fades in.
        transitionFrames = -2;
        // The portrait is looked up by name and held in the image cache; tick unloads it when a
        // fade-out leaves page 1.
        headImageId = ImageBank.find("head0");
        GameCanvas2.imageCache.hold(headImageId);
        // The three rows always present are the main weapon level, the defence level and the hull
        // level.
        listHeight = GameCanvas2.rowHeight * 3;
        scrollOffset = 0;
        cursorRow = 0;
        gemHeaderRow = -1;
        if (GameData.weaponIndex > 0) {
            // An equipped unit weapon adds two rows: its level and its held count.
            listHeight += GameCanvas2.rowHeight << 1;
        }

        // Only the first filled slot found adds the header row, so the header appears once however
        // many slots are filled. Example: with a weapon equipped and two filled slots, 5 rows come
        // before the header, gemHeaderRow is 5, and there are 8 rows in all.
        for (int slot = 2; slot >= 0; slot--) {
            if (GameData.slotItems[slot] > -1) {
                if (gemHeaderRow == -1) {
                    gemHeaderRow = (byte) (listHeight / GameCanvas2.rowHeight);
                    listHeight += GameCanvas2.rowHeight;
                }

                // Each filled slot adds one gem row under the header.
                listHeight += GameCanvas2.rowHeight;
            }
        }

        // The visible list area is panelH minus the rowHeight * 7 + 10 px used by the stats above
        // and the button bar below. listPadding is half of what is left after whole rows, which
        // centers the rows. With panelH 320 and rowHeight 24: 320 - 178 = 142, 142 % 24 = 22,
        // giving an offset of 11.
        listPadding = (byte) (((panelH - (GameCanvas2.rowHeight * 7 + 10)) % GameCanvas2.rowHeight) >> 1);
    }

    /**
     * Draws a fixed block with name, portrait, four stats and a health bar, and under it a clipped
     * list that scrolls by scrollOffset. Icons and texts are drawn in two passes, and both must
     * step through the rows in the same order that prepareHeadScreen counted them, or icons and
     * labels fall out of line.
     */
    private void drawHeadScreen(Graphics g) {
        MathUtil.drawTiled(g,
                GameCanvas2.ui1Image,
                panelX,
                panelY,
                panelW,
                panelH);
        g.setFont(GameCanvas2.font);
        // Titles sit half the difference between rowHeight and the 20 px button band above panelY,
        // which places them on the top frame; every page title uses the same offset.
        MathUtil.drawShadowText(g,
                GameStrings.tabNames[0],
                panelX + 24,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1)
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT,
                0xffffff,
                0x646045);
        // Small title icon at a fixed 9 px inset, left of the title text.
        g.drawImage(ImageBank.images[GameCanvas2.menu3Image],
                panelX + 9,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1) + 7,
                Graphics.TOP | Graphics.LEFT);
        // The name bar starts one row plus 4 px below the top.
        int lineY = panelY + GameCanvas2.rowHeight + 4;
        g.setColor(0x85af7c);
        g.fillRect(panelX + 2,
                lineY,
                panelW - 4,
                GameCanvas2.rowHeight);
        g.setColor(0x2f4758);
        g.drawString(GameStrings.characterNames[0],
                panelX + (panelW >> 1),
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.HCENTER);
        // Portrait box of 64 by 64 px; the stat column starts at 86 px, just right of it, with
        // values at 128 px.
        lineY = lineY + (GameCanvas2.rowHeight + 4);
        g.setColor(0x85af7c);
        g.fillRect(panelX + 12, lineY, 64, 64);
        // Centers the portrait in the box: a 48 by 48 image leaves 8 px on each side.
        g.drawImage(ImageBank.images[headImageId],
                panelX + 12 + ((64 - ImageBank.images[headImageId].getWidth()) >> 1),
                lineY + ((64 - ImageBank.images[headImageId].getHeight()) >> 1),
                Graphics.TOP | Graphics.LEFT);
        g.setColor(0x2f4758);
        g.drawString(GameStrings.statNames[0],
                panelX + 86,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        // The first stat shows resourceAmounts[0], the same value the health bar below scales.
        g.drawString(GameData.resourceAmounts[0] + "",
                panelX + 128,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        lineY = lineY + GameCanvas2.rowHeight;
        g.drawString(GameStrings.statNames[1],
                panelX + 86,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        // Attack shows base plus bonus only when the bonus is positive, otherwise the base alone.
        short weaponBonus = GameData.weaponBonus();
        if (weaponBonus > 0) {
            g.drawString(GameData.computeAttack(0) + " + " + weaponBonus,
                    panelX + 128,
                    lineY + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(GameData.computeAttack(0) + "",
                    panelX + 128,
                    lineY + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.LEFT);
        }

        lineY = lineY + GameCanvas2.rowHeight;
        g.drawString(GameStrings.statNames[2],
                panelX + 86,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        // The third stat is a hit rate, 100 minus the miss chance, so a miss chance of 15 shows
        // 85%; the value of critBonus is appended when positive.
        byte critBonus = GameData.critBonus();
        if (critBonus > 0) {
            g.drawString((100 - GameData.missChance()) + "% + " + critBonus + "%",
                    panelX + 128,
                    lineY + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString((100 - GameData.missChance()) + "%",
                    panelX + 128,
                    lineY + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.LEFT);
        }

        lineY = lineY + GameCanvas2.rowHeight;
        g.drawString(GameStrings.statNames[3],
                panelX + 86,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        // Armor base, plus the armor bonus when it is positive.
        byte armorBonus = GameData.armorBonus();
        if (armorBonus > 0) {
            g.drawString(GameData.armorBase + " + " + armorBonus,
                    panelX + 128,
                    lineY + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(GameData.armorBase + "",
                    panelX + 128,
                    lineY + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.LEFT);
        }

        lineY = lineY + GameCanvas2.rowHeight;
        // Bar frame drawn as a 63 by 5 px outline; the filled part below sits 2 px inside it.
        g.drawRect(panelX + 12,
                lineY - GameCanvas2.textBaseline - 6,
                63,
                5);
        // The bar is 60 px wide at full capacity. With 150 of a 200 capacity it is 150 * 60 / 200
        // = 45 px. Capacity plus bonusHealth must not be 0.
        g.fillRect(panelX + 14,
                lineY - GameCanvas2.textBaseline - 4,
                GameData.resourceAmounts[0] * 60 / (GameData.resourceCaps[0] + PlayerData.bonusHealth()),
                2);
        // lineY is now the rule under the stat block and the top edge of the scroll area.
        lineY = lineY + 2;
        g.setColor(0x2f4758);
        g.drawLine(panelX + 2,
                lineY,
                panelX + panelW - 2,
                lineY);
        // Rule above the button bar; the scroll area ends here.
        g.drawLine(panelX + 2,
                panelY + panelH - GameCanvas2.rowHeight,
                panelX + panelW - 2,
                panelY + panelH - GameCanvas2.rowHeight);
        // The back button is pinned to the panel's lower-right corner.
        // The OK button is pinned to the lower-left on other pages.
        g.drawImage(ImageBank.images[GameCanvas2.backImage],
                panelX + panelW - 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.RIGHT);
        // Highlight for cursorRow, placed with the same listPadding and scrollOffset as the rows
        // so it moves with them.
        g.setColor(0xcaffcb);
        g.fillRect(panelX + 8,
                lineY + listPadding - scrollOffset + cursorRow * GameCanvas2.rowHeight,
                panelW - 16,
                GameCanvas2.rowHeight);
        g.setColor(0x2f4758);

        // icons of the scrolling list below the stats
        int iconY = lineY + listPadding - scrollOffset;
        // Each icon is clipped twice, first to the scroll area between the two rules, then to its
        // own 16 px cell, so icons scrolled past either edge are cut off.
        g.setClip(panelX + 16,
                lineY + 2,
                panelW - 32,
                panelY + panelH - lineY - GameCanvas2.rowHeight - 2);
        g.clipRect(panelX + 16, iconY, 16, 16);
        // Main weapon icon: column 4 of the sheet's top band.
        g.drawImage(ImageBank.images[GameCanvas2.iconImage],
                panelX + 16 - 64,
                iconY,
                Graphics.TOP | Graphics.LEFT);
        iconY = iconY + GameCanvas2.rowHeight;
        if (GameData.weaponIndex > 0) {
            g.setClip(panelX + 16,
                    lineY + 2,
                    panelW - 32,
                    panelY + panelH - lineY - GameCanvas2.rowHeight - 2);
            g.clipRect(panelX + 16, iconY, 16, 16);
            // Unit weapon icon: column weaponIndex - 1 in the third 16 px band, the same cell the
            // upgrade list uses for that unit.
            g.drawImage(ImageBank.images[GameCanvas2.iconImage],
                    panelX + 16 - ((GameData.weaponIndex - 1) << 4),
                    iconY - 32,
                    Graphics.TOP | Graphics.LEFT);
            iconY = iconY + GameCanvas2.rowHeight;
            g.setClip(panelX + 16,
                    lineY + 2,
                    panelW - 32,
                    panelY + panelH - lineY - GameCanvas2.rowHeight - 2);
            g.clipRect(panelX + 16, iconY, 16, 16);
            // Held-count icon: column weaponIndex + 1 in the second band, the cell the build and
            // equip lists use for that unit.
            g.drawImage(ImageBank.images[GameCanvas2.iconImage],
                    panelX + 16 - 32 - ((GameData.weaponIndex - 1) << 4),
                    iconY - 16,
                    Graphics.TOP | Graphics.LEFT);
            iconY = iconY + GameCanvas2.rowHeight;
        }

        g.setClip(panelX + 16,
                lineY + 2,
                panelW - 32,
                panelY + panelH - lineY - GameCanvas2.rowHeight - 2);
        g.clipRect(panelX + 16, iconY, 16, 16);
        // Defence icon: column 0 of the second band.
        g.drawImage(ImageBank.images[GameCanvas2.iconImage],
                panelX + 16,
                iconY - 16,
                Graphics.TOP | Graphics.LEFT);
        iconY = iconY + GameCanvas2.rowHeight;
        g.setClip(panelX + 16,
                lineY + 2,
                panelW - 32,
                panelY + panelH - lineY - GameCanvas2.rowHeight - 2);
        g.clipRect(panelX + 16, iconY, 16, 16);
        // Hull icon: the sheet is drawn at panelX while the cell is at panelX + 16, so column 1 of
        // the second band shows.
        g.drawImage(ImageBank.images[GameCanvas2.iconImage],
                panelX,
                iconY - 16,
                Graphics.TOP | Graphics.LEFT);
        iconY = iconY + GameCanvas2.rowHeight;
        // Gem icons start one row below iconY, leaving the header row without an icon.
        if (gemHeaderRow > -1) {
            int gemY = iconY + GameCanvas2.rowHeight;

            for (int slot = 0; slot < 3; slot++) {
                if (GameData.slotItems[slot] > -1) {
                    g.setClip(panelX + 16,
                            lineY + 2,
                            panelW - 32,
                            panelY + panelH - lineY - GameCanvas2.rowHeight - 2);
                    g.clipRect(panelX + 16, gemY, 16, 16);
                    // Gem ids come in groups of five per icon column, so id 7 uses column 1.
                    g.drawImage(ImageBank.images[GameCanvas2.iconImage],
                            panelX + 16 - ((GameData.slotItems[slot] / 5) << 4),
                            gemY,
                            Graphics.TOP | Graphics.LEFT);
                    gemY = gemY + GameCanvas2.rowHeight;
                }
            }
        }

        // Text pass; it walks the rows in the same order as the icon pass above.
        int textY = lineY + listPadding - scrollOffset;
        g.setClip(panelX + 16,
                lineY + 2,
                panelW - 32,
                panelY + panelH - lineY - GameCanvas2.rowHeight - 2);
        // Row texts start 24 px right of the icons, at panelX + 40.
        g.drawString(GameStrings.weaponTypeNames[0],
                panelX + 40,
                textY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        // Level values are right-aligned 16 px inside the panel edge.
        g.drawString("Lv " + GameData.levels[0],
                panelX + panelW - 16,
                textY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.RIGHT);
        textY = textY + GameCanvas2.rowHeight;
        if (GameData.weaponIndex > 0) {
            g.drawString(GameStrings.weaponTypeNames[GameData.weaponIndex],
                    panelX + 40,
                    textY + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.LEFT);
            g.drawString("Lv " + GameData.levels[GameData.weaponIndex],
                    panelX + panelW - 16,
                    textY + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.RIGHT);
            textY = textY + GameCanvas2.rowHeight;
            // Held count of the equipped unit weapon, right-aligned like the levels.
            g.drawString(GameStrings.actionMenuItems[10],
                    panelX + 40,
                    textY + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.LEFT);
            g.drawString(GameData.heldCounts[GameData.weaponIndex] + "",
                    panelX + panelW - 16,
                    textY + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.RIGHT);
            textY = textY + GameCanvas2.rowHeight;
        }

        // Fixed label of the defence row, next to defenseLevel.
        g.drawString("防禦等級",
                panelX + 40,
                textY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        g.drawString("Lv " + GameData.defenseLevel,
                panelX + panelW - 16,
                textY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.RIGHT);
        textY = textY + GameCanvas2.rowHeight;
        // Fixed label of the hull row, next to hullLevel.
        g.drawString("艦船等級",
                panelX + 40,
                textY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        g.drawString("Lv " + GameData.hullLevel,
                panelX + panelW - 16,
                textY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.RIGHT);
        textY = textY + GameCanvas2.rowHeight;
        if (gemHeaderRow > -1) {
            // The header text starts at the icon column, left of the gem names at panelX + 40.
            g.drawString(GameStrings.actionMenuItems[13],
                    panelX + 16,
                    textY + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.LEFT);
            int gemY = textY + GameCanvas2.rowHeight;

            // Gem names follow in slot order 0 to 2, matching the icon pass.
            for (int slot = 0; slot < 3; slot++) {
                if (GameData.slotItems[slot] > -1) {
                    g.drawString(GameStrings.gemItemNames[GameData.slotItems[slot]],
                            panelX + 40,
                            gemY + GameCanvas2.textBaseline,
                            Graphics.TOP | Graphics.LEFT);
                    gemY = gemY + GameCanvas2.rowHeight;
                }
            }
        }

        // Fade overlay while a transition runs.
        if (transitionFrames != 0) {
            MathUtil.fadeRect(g, 0, 0, 240, 320, 0, transitionFrames);
        }
    }

    /**
     * Moves cursorRow through the list rows, stepping over gemHeaderRow, and keeps the cursor in
     * view by changing the pixel scrollOffset; the stat block never scrolls. Back fades out to the
     * tab list.
     */
    private void onHeadKey(int keyCode) {
        if (transitionFrames != 0) {
            return;
        }
        switch (keyCode) {
            case 2:
                if (cursorRow > 0) {
                    cursorRow--;
                    // The header is at least row 3, so stepping over it upward never goes below
                    // row 0.
                    if (cursorRow == gemHeaderRow) {
                        cursorRow--;
                    }

                    // Scrolls up once the cursor reaches the top visible row, keeping one row
                    // above it in view. With rowHeight 24 and scrollOffset 48 the top row is 2,
                    // and moving to row 2 sets scrollOffset to 24. Row 0 needs no change, because
                    // reaching row 1 already set scrollOffset to 0.
                    if (cursorRow <= scrollOffset / GameCanvas2.rowHeight
                            && cursorRow != 0) {
                        scrollOffset = (cursorRow - 1) * GameCanvas2.rowHeight;
                    }
                }
                break;
            case 8: {
                // Rows in the list: listHeight divided by rowHeight, for example 8 with a weapon
                // and two filled slots.
                int rows = listHeight / GameCanvas2.rowHeight;
                if (cursorRow < rows - 1) {
                    // Example with panelH 320 and rowHeight 24: the area is 142 px, listPadding
                    // 11, and 5 rows fit. From scrollOffset 0, moving to row 5 passes 0 + 5 - 1 =
                    // 4, so scrollOffset becomes 6 * 24 - (142 - 22) = 24.
                    cursorRow++;
                    // The header is followed by at least one gem row, so stepping over it downward
                    // stays within the list.
                    if (cursorRow == gemHeaderRow) {
                        cursorRow++;
                    }

                    // Scrolls once the cursor passes the last fully visible row, bringing the row
                    // below it into view. The visible row count uses the same list-area height as
                    // listPadding.
                    if (cursorRow > scrollOffset / GameCanvas2.rowHeight
                            + (panelH - (GameCanvas2.rowHeight * 7 + 10)) / GameCanvas2.rowHeight
                            - 1
                            && cursorRow != listHeight / GameCanvas2.rowHeight) {
                        // Aligns the bottom of the row below the cursor with the bottom of the
                        // area, leaving out the listPadding margins at top and bottom.
                        scrollOffset = (cursorRow + 1) * GameCanvas2.rowHeight
                                - (panelH - (GameCanvas2.rowHeight * 7 + 10) - (listPadding << 1));
                    }
                }
                break;
            }
            case 11:
                // Back fades out to the tab list; tick unloads the portrait on the way.
                screen = 0;
                transitionFrames = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the shared GameCanvas2 list state for the nine-mineral stock page. Every list page
     * overwrites all of it, so no page may rely on values left by another.
     */
    private void prepareMineralPage() {
        // Font used to measure labels against textWidth below.
        GameCanvas2.textFont = GameCanvas2.font;
        // rowX and rowTop also place the description popup in drawMineralPage.
        GameCanvas2.rowX = 8;
        GameCanvas2.rowTop = GameCanvas2.rowHeight << 1;
        // Row width inside 8 px margins on both sides: 224 px on the full page.
        GameCanvas2.rowContentWidth = panelW - 16;
        // The list area leaves out the title row, the column header row and the button bar.
        GameCanvas2.listAreaHeight = panelH - GameCanvas2.rowHeight * 3;
        GameCanvas2.rowStep = GameCanvas2.rowHeight;
        // Fixed at nine, one row per mineral kind; onMineralKey hard-codes 8 as the last index.
        GameCanvas2.rowsTotal = 9;
        // Width reserved for amounts of up to three digits.
        int numberWidth = GameCanvas2.textFont.stringWidth("888");
        GameCanvas2.visibleRows = (byte) (GameCanvas2.listAreaHeight / GameCanvas2.rowStep);
        GameCanvas2.scrollSpeed = 2;
        // Shift binds looser than minus, so this halves the space left below the whole visible
        // rows: (listAreaHeight - visibleRows * rowStep) >> 1. With an area of 248 and
        // rowStep 24 there are 10 rows, 8 px left over and 4 px of padding above. The scrollbar
        // height below then equals the rows' own height, 240.
        GameCanvas2.gap = GameCanvas2.listAreaHeight - GameCanvas2.visibleRows * GameCanvas2.rowStep >> 1;
        GameCanvas2.scrollbarWidth = 6;
        GameCanvas2.listHeight = GameCanvas2.listAreaHeight - (GameCanvas2.gap << 1);
        transitionFrames = -2;
        // Each visit to this page starts at the first row.
        GameCanvas2.selectedIndex = 0;
        GameCanvas2.firstRow = 0;
        // Label room is the row width minus the scrollbar, the amount column and 48 px for the
        // icon and margins. If the three-digit sample measures 21 px, 224 - 6 - 21 - 48 leaves 149
        // px.
        GameCanvas2.textWidth = GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - numberWidth - 48;
        GameCanvas2.textLimits = new int[GameCanvas2.rowsTotal];
        GameCanvas2.labels = new String[GameCanvas2.rowsTotal];

        for (int row = GameCanvas2.rowsTotal - 1; row >= 0; row--) {
            // Rows are the resource kinds in table order, so row n also picks ks icon column n and
            // resourceAmounts[n].
            GameCanvas2.labels[row] = GameStrings.resourceNames[row];
            // textLimits holds how many characters are drawn before "..."; 0 means the label fits
            // whole. The loop stops at the first length whose text plus "..." is too wide, then
            // steps back one. It always stops before the end of the label, because the whole label
            // alone is already too wide.
            if (GameCanvas2.textFont.stringWidth(GameCanvas2.labels[row]) > GameCanvas2.textWidth) {
                GameCanvas2.textLimits[row] = 1;
                while (GameCanvas2.textFont.stringWidth(
                        GameCanvas2.labels[row].substring(0, GameCanvas2.textLimits[row]).concat("...")
                ) <= GameCanvas2.textWidth) {
                    GameCanvas2.textLimits[row]++;
                }
                // Example: if the first four characters plus the ellipsis fit but five do not, the
                // loop exits at 5 and this leaves 4.
                GameCanvas2.textLimits[row]--;
            } else {
                GameCanvas2.textLimits[row] = 0;
            }
        }
    }

    /**
     * Draws the title, two column headers, the rows from firstRow up to lastRow with icon, label
     * and amount, the scroll bar and the two buttons, then the description popup when dialogState
     * is 1.
     */
    private void drawMineralPage(Graphics g) {
        MathUtil.drawTiled(g,
                GameCanvas2.ui1Image,
                panelX,
                panelY,
                panelW,
                panelH);
        g.setFont(GameCanvas2.font);
        MathUtil.drawShadowText(g,
                GameStrings.tabNames[1],
                panelX + 24,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1)
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT,
                0xffffff,
                0x646045);
        g.drawImage(ImageBank.images[GameCanvas2.menu3Image],
                panelX + 9,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1) + 7,
                Graphics.TOP | Graphics.LEFT);
        // First column header, over the labels.
        MathUtil.drawShadowText(g,
                GameStrings.actionMenuItems[0],
                panelX + 40,
                panelY + GameCanvas2.rowHeight + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT,
                -1,
                0x85af7c);
        // Second header centered 12 px left of the right edge of the amount column.
        MathUtil.drawShadowText(g,
                GameStrings.actionMenuItems[1],
                panelX + panelW - GameCanvas2.scrollbarWidth - 24 - 12,
                panelY + GameCanvas2.rowHeight + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.HCENTER,
                -1,
                0x85af7c);
        // lastRow is exclusive and capped at rowsTotal, so a short list draws fewer than
        // visibleRows rows.
        GameCanvas2.lastRow = Math.min(GameCanvas2.firstRow + GameCanvas2.visibleRows, GameCanvas2.rowsTotal);
        g.setColor(0xcaffcb);
        // Highlight for the selected row, placed relative to firstRow; the key handler keeps the
        // selection inside the visible window.
        g.fillRect(panelX + 8,
                panelY
                        + (GameCanvas2.rowHeight << 1)
                        + GameCanvas2.gap
                        + (GameCanvas2.selectedIndex - GameCanvas2.firstRow) * GameCanvas2.rowStep,
                GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 8,
                GameCanvas2.rowStep);
        g.setColor(0x2f4758);

        for (int row = GameCanvas2.firstRow; row < GameCanvas2.lastRow; row++) {
            // Rows start under the header row plus the centering gap.
            GameCanvas2.rowY = panelY
                    + (GameCanvas2.rowHeight << 1)
                    + GameCanvas2.gap
                    + (row - GameCanvas2.firstRow) * GameCanvas2.rowStep;
            g.setClip(panelX + 16,
                    GameCanvas2.rowY + 2,
                    16,
                    16);
            // Resource icon from column row of the ks sheet, so row 3 draws the sheet 48 px to the
            // left.
            g.drawImage(ImageBank.images[GameCanvas2.ksImage],
                    panelX + 16 - (row << 4),
                    GameCanvas2.rowY + 2,
                    Graphics.TOP | Graphics.LEFT);
            GameCanvas2.drawScrollingLabel(g,
                    panelX + 40,
                    GameCanvas2.rowY,
                    row);
            // Restores the panel clip before the amount, which is right-aligned 24 px left of the
            // scroll bar.
            g.setClip(panelX, panelY, panelW, panelH);
            g.drawString("" + GameData.resourceAmounts[row],
                    panelX + panelW - GameCanvas2.scrollbarWidth - 24,
                    GameCanvas2.rowY + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.RIGHT);
        }

        // Scroll bar beside the rows, sized to listHeight and given the visible range and the
        // total.
        MathUtil.drawScrollBar(g,
                panelX + panelW - 8 - GameCanvas2.scrollbarWidth,
                panelY + (GameCanvas2.rowHeight << 1) + GameCanvas2.gap,
                GameCanvas2.scrollbarWidth,
                GameCanvas2.listHeight,
                GameCanvas2.firstRow,
                GameCanvas2.lastRow,
                GameCanvas2.rowsTotal);
        g.setColor(0x2f4758);
        g.drawLine(panelX + 2,
                panelY + (GameCanvas2.rowHeight << 1),
                panelX + panelW - 2,
                panelY + (GameCanvas2.rowHeight << 1));
        g.drawLine(panelX + 2,
                panelY + panelH - GameCanvas2.rowHeight,
                panelX + panelW - 2,
                panelY + panelH - GameCanvas2.rowHeight);
        g.drawImage(ImageBank.images[GameCanvas2.okImage],
                panelX + 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(ImageBank.images[GameCanvas2.backImage],
                panelX + panelW - 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.RIGHT);
        if (dialogState == 1) {
            // The popup frame covers the list area, inset by rowX at each side and ending 16 px
            // above the panel bottom.
            MathUtil.drawTiled(g,
                    GameCanvas2.ui2Image,
                    panelX + GameCanvas2.rowX,
                    panelY + GameCanvas2.rowTop,
                    panelW - (GameCanvas2.rowX << 1),
                    panelH - GameCanvas2.rowTop - 16);
            g.setColor(0x646045);
            // The text sits 8 px inside the frame, matching the size set in onMineralKey.
            dialog.paintText(g,
                    panelX + GameCanvas2.rowX + 8,
                    panelY + GameCanvas2.rowTop + 8);
        }

        // Fade overlay while a transition runs.
        if (transitionFrames > 0) {
            MathUtil.fadeRect(g, 0, 0, 240, 320, 0, transitionFrames);
        } else if (transitionFrames < 0) {
            MathUtil.fadeRect(g, 0, 0, 240, 320, 0, transitionFrames);
        }
    }

    /**
     * Moves the selection over the nine rows, opens and closes the description popup, and leaves
     * for the tab list on back. Up and down do nothing while the popup is open, and every key is
     * dropped during a fade.
     */
    private void onMineralKey(int keyCode) {
        if (transitionFrames != 0) {
            return;
        }
        switch (keyCode) {
            case 2:
                if (dialogState == 0 && GameCanvas2.selectedIndex > 0) {
                    GameCanvas2.selectedIndex--;
                    if (GameCanvas2.selectedIndex > 0) {
                        // The list scrolls up only when the new selection would become the first
                        // visible row, so one row above it stays in view. At index 0 firstRow is
                        // left alone; it is already 0, because reaching index 1 forced it there.
                        GameCanvas2.firstRow = Math.min(GameCanvas2.firstRow, GameCanvas2.selectedIndex - 1);
                    }

                    // Every list page zeroes the shared GameCanvas2.scrollOffset whenever the
                    // selection moves.
                    GameCanvas2.scrollOffset = 0;
                }
                break;
            case 5:
            case 10:
                if (dialogState == 0) {
                    dialogState = 1;
                    // The text area is 16 px narrower and 16 px shorter than the popup frame,
                    // leaving 8 px margins: on the full page the frame is 224 px wide and the text
                    // 208 px.
                    dialog.setSize(panelW - (GameCanvas2.rowX << 1)
                            - 16,
                            panelH - GameCanvas2.rowTop - 32);
                    // Descriptions use the same index as the mineral rows.
                    dialog.setText(GameStrings.itemDescriptions[GameCanvas2.selectedIndex]);
                } else if (dialogState == 1) {
                    // Select again closes the popup.
                    dialogState = 0;
                }
                break;
            case 8:
                if (dialogState == 0 && GameCanvas2.selectedIndex < 8) {
                    GameCanvas2.selectedIndex++;
                    if (GameCanvas2.selectedIndex < 8) {
                        // selectedIndex - visibleRows + 2 is the smallest firstRow that still
                        // shows the row after the selection. With 5 visible rows and selection 5,
                        // firstRow becomes at least 2, showing rows 2 to 6. This is skipped on
                        // the last row, which has nothing below it.
                        GameCanvas2.firstRow = Math.max(GameCanvas2.firstRow,
                                GameCanvas2.selectedIndex - GameCanvas2.visibleRows + 2);
                    }

                    GameCanvas2.scrollOffset = 0;
                }
                break;
            case 11:
                if (dialogState == 0) {
                    // Back fades out to the tab list; with the popup open it only closes the
                    // popup.
                    screen = 0;
                    transitionFrames = 2;
                } else if (dialogState == 1) {
                    dialogState = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the gem list from the owned items, with an info box under it that shows the selected
     * item's bonus text.
     */
    private void prepareGemPage() {
        // Returning from the slot panel shows no fade.
        if (prevScreen != 6)
            transitionFrames = -2;
        else
            transitionFrames = 0;

        // With no items, the shared list state is left as it was. drawGemPage and onGemKey
        // test itemCount first, so they never read it in that case.
        if (GameData.itemCount == 0) {
            return;
        }

        // The mineral image is held for the slot panel as well. The step to the slot panel goes
        // through changeScreen without a fade, so tick does not unload it there; tick unloads it
        // only when a fade-out leaves page 3.
        mineralImageId = ImageBank.find("mineral");
        GameCanvas2.imageCache.hold(mineralImageId);
        // Two font lines plus 10 px: 42 px with a 16 px font.
        infoHeight = (GameCanvas2.fontHeight << 1) + 10;
        GameCanvas2.textFont = GameCanvas2.font;
        GameCanvas2.rowContentWidth = panelW - 16;
        // Rows are one font line plus 8 px, independent of rowHeight.
        GameCanvas2.rowStep = (byte) (GameCanvas2.fontHeight + 8);
        GameCanvas2.rowsTotal = GameData.itemCount;
        // Amounts get room for two digits.
        int numberWidth = GameCanvas2.textFont.stringWidth("88");
        // The list area leaves out the title row, the header row and the info box. Example: 320 -
        // 48 - 42 = 230 px; with rows of 24 px that fits 9 rows and gives a gap of (230 - 216) >>
        // 1 = 7.
        GameCanvas2.listAreaHeight = panelH
                - (GameCanvas2.rowHeight << 1)
                - infoHeight;
        GameCanvas2.visibleRows = (byte) (GameCanvas2.listAreaHeight / GameCanvas2.rowStep);
        GameCanvas2.scrollSpeed = 2;
        GameCanvas2.gap = GameCanvas2.listAreaHeight - GameCanvas2.visibleRows * GameCanvas2.rowStep >> 1;
        GameCanvas2.scrollbarWidth = 6;
        GameCanvas2.listHeight = GameCanvas2.listAreaHeight - (GameCanvas2.gap << 1);
        // Each visit starts at the first item, including returns from the slot panel.
        GameCanvas2.selectedIndex = 0;
        GameCanvas2.firstRow = 0;
        GameCanvas2.textWidth = GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - numberWidth - 48;
        GameCanvas2.textLimits = new int[GameCanvas2.rowsTotal];
        GameCanvas2.labels = new String[GameCanvas2.rowsTotal];

        for (int row = GameCanvas2.rowsTotal - 1; row >= 0; row--) {
            // Rows follow the owned item order; itemIds maps each row to its gem name.
            GameCanvas2.labels[row] = GameStrings.gemItemNames[GameData.itemIds[row]];
            if (GameCanvas2.textFont.stringWidth(GameCanvas2.labels[row]) > GameCanvas2.textWidth) {
                GameCanvas2.textLimits[row] = 1;
                while (GameCanvas2.textFont.stringWidth(
                        GameCanvas2.labels[row].substring(0, GameCanvas2.textLimits[row]).concat("...")
                ) <= GameCanvas2.textWidth) {
                    GameCanvas2.textLimits[row]++;
                }
                GameCanvas2.textLimits[row]--;
            } else {
                GameCanvas2.textLimits[row] = 0;
            }
        }

        GameCanvas2.textPanel.setFont(GameCanvas2.font);
        // The info text sits 4 px inside the box on each side.
        GameCanvas2.textPanel.setSize(panelW - 8, infoHeight - 8);
        // The info box shows the bonus text of the selected row; onGemKey refreshes it on
        // every selection change.
        GameCanvas2.textPanel
                .setText(GameStrings.bonusLabels[GameData.itemIds[GameCanvas2.selectedIndex]]);
        GameCanvas2.textPanel.setColor(0x646045);
    }

    /**
     * Draws the gem list with icons, names and amounts, the info box for the selected item and,
     * when dialogState is 1, the confirm box. drawSlotPanel also calls it to paint the page under
     * the slot panel.
     */
    private void drawGemPage(Graphics g) {
        MathUtil.drawTiled(g,
                GameCanvas2.ui1Image,
                panelX,
                panelY,
                panelW,
                panelH);
        g.setFont(GameCanvas2.font);
        MathUtil.drawShadowText(g,
                GameStrings.tabNames[2],
                panelX + 24,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1)
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT,
                0xffffff,
                0x646045);
        g.drawImage(ImageBank.images[GameCanvas2.menu3Image],
                panelX + 9,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1) + 7,
                Graphics.TOP | Graphics.LEFT);
        MathUtil.drawShadowText(g,
                GameStrings.actionMenuItems[0],
                panelX + 40,
                panelY + GameCanvas2.rowHeight + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.HCENTER,
                -1,
                0x85af7c);
        MathUtil.drawShadowText(g,
                GameStrings.actionMenuItems[1],
                panelX + panelW - GameCanvas2.scrollbarWidth - 24 - 12,
                panelY + GameCanvas2.rowHeight + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.HCENTER,
                -1,
                0x85af7c);
        g.setColor(0x2f4758);
        if (GameData.itemCount == 0) {
            // The last gemItemNames entry is the empty-list text here and the empty-slot text on
            // the slot panel.
            g.drawString(GameStrings.gemItemNames[GameStrings.gemItemNames.length - 1],
                    panelX + (panelW >> 1),
                    panelY + (GameCanvas2.rowHeight << 1) + ((panelH - 56) >> 1),
                    Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            GameCanvas2.lastRow = Math.min(GameCanvas2.firstRow + GameCanvas2.visibleRows, GameCanvas2.rowsTotal);
            g.setColor(0xcaffcb);
            g.fillRect(panelX + 8,
                    panelY
                            + (GameCanvas2.rowHeight << 1)
                            + GameCanvas2.gap
                            + (GameCanvas2.selectedIndex - GameCanvas2.firstRow) * GameCanvas2.rowStep,
                    GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 8,
                    GameCanvas2.rowStep);
            g.setColor(0x2f4758);

            for (int row = GameCanvas2.firstRow; row < GameCanvas2.lastRow; row++) {
                GameCanvas2.rowY = panelY
                        + (GameCanvas2.rowHeight << 1)
                        + GameCanvas2.gap
                        + (row - GameCanvas2.firstRow) * GameCanvas2.rowStep;
                // Icon cells are picked from the item id by drawIcon, vertically centered in a
                // rowHeight band.
                drawIcon(g,
                        GameData.itemIds[row],
                        panelX + 16,
                        GameCanvas2.rowY + ((GameCanvas2.rowHeight - 16) >> 1));
                // Restores the panel clip that drawIcon narrowed to the icon cell.
                g.setClip(panelX, panelY, panelW, panelH);
                GameCanvas2.drawScrollingLabel(g,
                        panelX + 40,
                        GameCanvas2.rowY,
                        row);
                g.setClip(panelX, panelY, panelW, panelH);
                g.drawString("" + GameData.itemAmounts[row],
                        panelX + panelW - GameCanvas2.scrollbarWidth - 24,
                        GameCanvas2.rowY + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.RIGHT);
            }

            MathUtil.drawScrollBar(g,
                    panelX + panelW - 8 - GameCanvas2.scrollbarWidth,
                    panelY + (GameCanvas2.rowHeight << 1) + GameCanvas2.gap,
                    GameCanvas2.scrollbarWidth,
                    GameCanvas2.listHeight,
                    GameCanvas2.firstRow,
                    GameCanvas2.lastRow,
                    GameCanvas2.rowsTotal);
            // The info box spans the panel width at its bottom, infoHeight tall.
            MathUtil.drawTiled(g,
                    GameCanvas2.ui2Image,
                    panelX,
                    panelY + panelH - infoHeight,
                    panelW,
                    infoHeight);
            GameCanvas2.textPanel.paintText(g, panelX + 4, panelY + panelH - infoHeight + 4);
        }

        g.setColor(0x2f4758);
        g.drawLine(panelX + 2,
                panelY + (GameCanvas2.rowHeight << 1),
                panelX + panelW - 2,
                panelY + (GameCanvas2.rowHeight << 1));
        if (dialogState == 1) {
            // Centers the confirm box over the rows. With rowContentWidth 224, a 6 px scroll bar
            // and an 80 px box: (224 - 6 - 8 - 80) >> 1 = 65, so boxX is panelX + 73.
            int boxX = panelX
                    + 8
                    + ((GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 8 - actionBoxWidth)
                            >> 1);
            // Vertical center between the header and the info box: with panelH 320, rowHeight 24,
            // infoHeight 42 and a 56 px box, (320 - 48 - 42 - 56) >> 1 = 87, so boxY is panelY +
            // 135.
            int boxY = panelY
                    + (GameCanvas2.rowHeight << 1)
                    + ((panelH - (GameCanvas2.rowHeight << 1)
                            - infoHeight - actionBoxHeight)
                            >> 1);
            MathUtil.drawTiled(g,
                    GameCanvas2.ui7Image,
                    boxX,
                    boxY,
                    actionBoxWidth,
                    actionBoxHeight);
            // Option labels are centered in the part of the box right of the 24 px marker column.
            MathUtil.drawShadowText(g,
                    GameStrings.itemActionItems[2],
                    boxX + 24 + ((actionBoxWidth - 32) >> 1),
                    boxY + 4 + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.HCENTER,
                    0xffffff,
                    0x646045);
            MathUtil.drawShadowText(g,
                    GameStrings.itemActionItems[3],
                    boxX + 24 + ((actionBoxWidth - 32) >> 1),
                    boxY + 4 + GameCanvas2.textBaseline
                            + GameCanvas2.rowHeight,
                    Graphics.TOP | Graphics.HCENTER,
                    0xffffff,
                    0x646045);
            // The marker sits beside the option chosen by confirmFlag, one rowHeight lower for the
            // second.
            g.drawImage(ImageBank.images[GameCanvas2.ui8Image],
                    boxX + 8,
                    boxY + 10 + GameCanvas2.textBaseline
                            + GameCanvas2.rowHeight * confirmFlag,
                    Graphics.TOP | Graphics.LEFT);
        }

        if (transitionFrames != 0) {
            MathUtil.fadeRect(g, 0, 0, 240, 320, 0, transitionFrames);
        }
    }

    /**
     * Handles the gem list and its confirm box. Select on a gem opens the box, and confirming
     * opens the slot panel at once; back closes the box or fades out to the tab list.
     */
    private void onGemKey(int keyCode) {
        if (transitionFrames != 0) {
            return;
        }
        // With no items only back works, since the list state was not set up.
        if (GameData.itemCount == 0) {
            if (keyCode == 11) {
                screen = 0;
                transitionFrames = 2;
            }
            return;
        }
        switch (keyCode) {
            case 2:
                if (dialogState == 0) {
                    if (GameCanvas2.selectedIndex > 0) {
                        GameCanvas2.selectedIndex--;
                        if (GameCanvas2.selectedIndex > 0) {
                            GameCanvas2.firstRow = Math.min(GameCanvas2.firstRow,
                                    GameCanvas2.selectedIndex - 1);
                        }

                        GameCanvas2.scrollOffset = 0;
                        // Keeps the info box in step with the new selection.
                        GameCanvas2.textPanel.setText(GameStrings.bonusLabels[GameData.itemIds[GameCanvas2.selectedIndex]]);
                    }
                } else if (dialogState == 1) {
                    // In the box, up moves the marker to the confirm row.
                    if (confirmFlag == 1) {
                        confirmFlag = 0;
                    }
                }
                break;
            case 5:
            case 10:
                // Only ids 0 to 19 open the box; other ids, such as 20 and 21 that drawIcon also
                // draws, do nothing on select.
                if (GameData.itemIds[GameCanvas2.selectedIndex] >= 0
                        && GameData.itemIds[GameCanvas2.selectedIndex] <= 19) {
                    if (dialogState == 0) {
                        dialogState = 1;
                        // The marker starts on the confirm row here, while the slot panel starts
                        // its own box on the cancel row.
                        confirmFlag = 0;
                        // Two option rows. actionBoxHeight is their height plus 8 px of frame, e.g. 2 *
                        // 24 + 8 = 56.
                        actionBoxHeight = (byte) (2 * GameCanvas2.rowHeight + 8);
                    } else if (dialogState == 1) {
                        if (confirmFlag == 0) {
                            // Opens the slot panel without a fade; the gem page stays drawn under
                            // it and keeps its selection, which onSlotKey reads to pick the gem.
                            screen = 6;
                            changeScreen();
                        } else {
                            dialogState = 0;
                        }
                    }
                }
                break;
            case 8:
                if (dialogState == 0) {
                    // Down stops at the last item.
                    if (GameCanvas2.selectedIndex < GameData.itemCount - 1) {
                        GameCanvas2.selectedIndex++;
                        if (GameCanvas2.selectedIndex < GameData.itemCount - 1) {
                            GameCanvas2.firstRow = Math.max(GameCanvas2.firstRow,
                                    GameCanvas2.selectedIndex - GameCanvas2.visibleRows + 2);
                        }

                        GameCanvas2.scrollOffset = 0;
                        GameCanvas2.textPanel.setText(GameStrings.bonusLabels[GameData.itemIds[GameCanvas2.selectedIndex]]);
                    }
                } else if (dialogState == 1) {
                    if (confirmFlag == 0) {
                        // In the box, down moves the marker to the cancel row.
                        confirmFlag = 1;
                    }
                }
                break;
            case 11:
                if (dialogState == 0) {
                    screen = 0;
                    transitionFrames = 2;
                } else if (dialogState == 1) {
                    dialogState = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one 16 px item icon by clipping the icon sheet to the target cell. Ids 0 to 19 use the
     * top band, five ids per column, so id 12 shows column 2; ids 20 and 21 use fixed cells in
     * lower bands, and other ids draw nothing.
     */
    private void drawIcon(Graphics g, int itemId, int x, int y) {
        Object marker = null;
        // Draws nothing when GameCanvas.verifyChecksum18 returns true.
        if (GameCanvas.verifyChecksum18()) {
            return;
        }
        g.setClip(x, y, 16, 16);
        if (itemId >= 0 && itemId <= 19) {
            g.drawImage(ImageBank.images[GameCanvas2.iconImage],
                    x - ((itemId / 5) << 4),
                    y,
                    Graphics.TOP | Graphics.LEFT);
        } else if (itemId == 20) {
            // Id 20: column 3 of the third band.
            g.drawImage(ImageBank.images[GameCanvas2.iconImage],
                    x - 48,
                    y - 32,
                    Graphics.TOP | Graphics.LEFT);
        } else if (itemId == 21) {
            // Id 21: column 1 of the fourth band.
            g.drawImage(ImageBank.images[GameCanvas2.iconImage],
                    x - 16,
                    y - 48,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Sizes the slot panel to the mineral image plus a title row and the info box, so
     * mineralImageId must still be loaded from the gem page. The cursor starts on slot 0.
     */
    private void prepareSlotPanel() {
        panelWidth = ImageBank.images[mineralImageId].getWidth();
        panelHeight = ImageBank.images[mineralImageId].getHeight()
                + GameCanvas2.rowHeight + infoHeight;
        slotIndex = 0;
        dialog.setFont(GameCanvas2.font);
        // The slot panel's info text keeps 4 px margins inside its box.
        dialog.setSize(panelWidth - 8, infoHeight - 8);
        dialog.setColor(0x2f4758);
        // An empty slot shows the last gemItemNames entry instead of a bonus text.
        if (GameData.slotItems[slotIndex] > -1) {
            dialog.setText(GameStrings.bonusLabels[GameData.slotItems[slotIndex]]);
        } else {
            dialog.setText(GameStrings.gemItemNames[GameStrings.gemItemNames.length - 1]);
        }
    }

    /**
     * Draws the gem page first, then a panel centered on it with the mineral image, the filled
     * slots' icons at GameData2.slotOffsets, a cursor on slotIndex and, when open, the confirm box
     * in the panel's lower-right corner.
     */
    private void drawSlotPanel(Graphics g) {
        drawGemPage(g);
        // The panel is centered in the page: a 160 px wide panel on a 240 px page starts 40 px in.
        MathUtil.drawTiled(g,
                GameCanvas2.ui1Image,
                panelX + ((panelW - panelWidth) >> 1),
                panelY + ((panelH - panelHeight) >> 1),
                panelWidth,
                panelHeight);
        g.setFont(GameCanvas2.font);
        // Title with the same offsets as page titles, moved by the centering offsets.
        MathUtil.drawShadowText(g,
                GameStrings.actionMenuItems[3],
                panelX
                        + ((panelW - panelWidth) >> 1)
                        + 24,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1)
                        + ((panelH - panelHeight) >> 1)
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT,
                0xffffff,
                0x646045);
        g.drawImage(ImageBank.images[GameCanvas2.menu3Image],
                panelX + ((panelW - panelWidth) >> 1) + 9,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1)
                        + ((panelH - panelHeight) >> 1)
                        + 7,
                Graphics.TOP | Graphics.LEFT);
        // The mineral image sits under the title row, and the slot offsets are measured from its
        // top-left corner.
        g.drawImage(ImageBank.images[mineralImageId],
                panelX + ((panelW - panelWidth) >> 1),
                panelY + ((panelH - panelHeight) >> 1) + GameCanvas2.rowHeight,
                Graphics.TOP | Graphics.LEFT);
        // Info text 4 px inside the box below the image.
        dialog.paintText(g,
                panelX
                        + ((panelW - panelWidth) >> 1)
                        + 4,
                panelY
                        + ((panelH - panelHeight) >> 1)
                        + GameCanvas2.rowHeight
                        + 4
                        + ImageBank.images[mineralImageId].getHeight());

        for (int slot = 2; slot >= 0; slot--) {
            if (GameData.slotItems[slot] > -1) {
                g.setClip(panelX
                        + ((panelW - panelWidth) >> 1)
                        + GameData2.slotOffsets[slot][0],
                        panelY
                                + ((panelH - panelHeight) >> 1)
                                + GameCanvas2.rowHeight
                                + GameData2.slotOffsets[slot][1],
                        16,
                        16);
                // Same five-per-column icon mapping as drawIcon for ids 0 to 19.
                g.drawImage(ImageBank.images[GameCanvas2.iconImage],
                        panelX
                                + ((panelW - panelWidth) >> 1)
                                + GameData2.slotOffsets[slot][0]
                                - ((GameData.slotItems[slot] / 5) << 4),
                        panelY
                                + ((panelH - panelHeight) >> 1)
                                + GameCanvas2.rowHeight
                                + GameData2.slotOffsets[slot][1],
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        // Restores the page clip so the cursor is not cut to the last icon cell.
        g.setClip(panelX, panelY, panelW, panelH);
        MathUtil.drawCursor(g,
                panelX + ((panelW - panelWidth) >> 1) + GameData2.slotOffsets[slotIndex][0],
                panelY + ((panelH - panelHeight) >> 1) + GameCanvas2.rowHeight + GameData2.slotOffsets[slotIndex][1],
                16,
                16);
        if (dialogState == 1) {
            // The confirm box is anchored to the panel's lower-right corner rather than centered.
            int boxX = panelX + ((panelW - panelWidth) >> 1) + panelWidth - actionBoxWidth;
            int boxY = panelY + ((panelH - panelHeight) >> 1) + panelHeight - actionBoxHeight;
            MathUtil.drawTiled(g,
                    GameCanvas2.ui7Image,
                    boxX,
                    boxY,
                    actionBoxWidth,
                    actionBoxHeight);
            MathUtil.drawShadowText(g,
                    GameStrings.itemActionItems[2],
                    boxX + 24 + ((actionBoxWidth - 32) >> 1),
                    boxY + 4 + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.HCENTER,
                    0xffffff,
                    0x646045);
            MathUtil.drawShadowText(g,
                    GameStrings.itemActionItems[3],
                    boxX + 24 + ((actionBoxWidth - 32) >> 1),
                    boxY + 4 + GameCanvas2.textBaseline
                            + GameCanvas2.rowHeight,
                    Graphics.TOP | Graphics.HCENTER,
                    0xffffff,
                    0x646045);
            g.drawImage(ImageBank.images[GameCanvas2.ui8Image],
                    boxX + 8,
                    boxY + 10 + GameCanvas2.textBaseline
                            + GameCanvas2.rowHeight * confirmFlag,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Moves the cursor between the three slots with left and right and handles the confirm box
     * with up, down and select. Confirming places the selected gem in the slot and returns to the
     * gem page; back closes the box or returns to the gem page.
     */
    private void onSlotKey(int keyCode) {
        if (transitionFrames != 0) {
            return;
        }
        switch (keyCode) {
            case 2:
                if (dialogState == 1) {
                    if (confirmFlag == 1) {
                        confirmFlag = 0;
                    }
                }
                break;
            case 4:
                if (dialogState == 0) {
                    if (slotIndex > 0) {
                        slotIndex--;
                        // The info text follows the slot: its bonus text, or the empty-slot text.
                        if (GameData.slotItems[slotIndex] > -1) {
                            dialog.setText(GameStrings.bonusLabels[GameData.slotItems[slotIndex]]);
                        } else {
                            dialog.setText(GameStrings.gemItemNames[GameStrings.gemItemNames.length - 1]);
                        }
                    }
                }
                break;
            case 5:
            case 10:
                if (dialogState == 0) {
                    dialogState = 1;
                    // The box opens with the marker on the cancel row, so two presses of select in
                    // a row only close it.
                    confirmFlag = 1;
                    actionBoxHeight = (byte) (2 * GameCanvas2.rowHeight + 8);
                } else if (dialogState == 1) {
                    if (confirmFlag == 0) {
                        // Replaces whatever gem the slot held with the selected item and passes it
                        // to removeItem with a count of 1. Then resourceAmounts[0] is clamped to capacity
                        // plus bonusHealth and copied to the player.
                        GameData.slotItems[slotIndex] = GameData.itemIds[GameCanvas2.selectedIndex];
                        GameData.removeItem(GameData.itemIds[GameCanvas2.selectedIndex], 1);
                        // Clamp example: a capacity of 200 and bonusHealth of 30 limit
                        // resourceAmounts[0] to 230.
                        GameData.resourceAmounts[0] = Math.min(GameData.resourceAmounts[0],
                                GameData.resourceCaps[0]
                                        + PlayerData.bonusHealth());
                        PlayerData.player.health = GameData.resourceAmounts[0];
                        // Returns to the gem page without a fade. The page rebuilds its list
                        // from the changed item data and resets the selection.
                        screen = 3;
                        changeScreen();
                    } else {
                        dialogState = 0;
                    }
                }
                break;
            case 6:
                if (dialogState == 0) {
                    if (slotIndex < 2) {
                        slotIndex++;
                        if (GameData.slotItems[slotIndex] > -1) {
                            dialog.setText(GameStrings.bonusLabels[GameData.slotItems[slotIndex]]);
                        } else {
                            dialog.setText(GameStrings.gemItemNames[GameStrings.gemItemNames.length - 1]);
                        }
                    }
                }
                break;
            case 8:
                if (dialogState == 1) {
                    if (confirmFlag == 0) {
                        confirmFlag = 1;
                    }
                }
                break;
            case 11:
                if (dialogState == 0) {
                    // Back returns to the gem page without a fade; the gem list is rebuilt and its
                    // selection reset.
                    screen = 3;
                    changeScreen();
                } else if (dialogState == 1) {
                    dialogState = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lists GameData.queueCodes entries with two text rows per entry. rowsTotal may be 0;
     * drawMailList handles that.
     */
    private void prepareMailList() {
        GameCanvas2.textFont = GameCanvas2.font;
        GameCanvas2.rowX = 8;
        GameCanvas2.rowTop = GameCanvas2.rowHeight << 1;
        GameCanvas2.rowContentWidth = panelW - 16;
        GameCanvas2.listAreaHeight = panelH - GameCanvas2.rowHeight * 3;
        // Each entry takes two text rows: a status line and a label line.
        GameCanvas2.rowStep = (byte) (GameCanvas2.rowHeight << 1);
        // One list row per queued entry; 0 entries give empty label arrays.
        GameCanvas2.rowsTotal = GameData.queueSize;
        GameCanvas2.visibleRows = (byte) (GameCanvas2.listAreaHeight / GameCanvas2.rowStep);
        GameCanvas2.scrollSpeed = 2;
        GameCanvas2.gap = GameCanvas2.listAreaHeight - GameCanvas2.visibleRows * GameCanvas2.rowStep >> 1;
        GameCanvas2.scrollbarWidth = 6;
        GameCanvas2.listHeight = GameCanvas2.listAreaHeight - (GameCanvas2.gap << 1);
        // The mail page always fades in and starts at the first entry.
        transitionFrames = -2;
        GameCanvas2.selectedIndex = 0;
        GameCanvas2.firstRow = 0;
        // Label room is the row width minus the scroll bar and 24 px; this page has no amount
        // column.
        GameCanvas2.textWidth = GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 24;
        GameCanvas2.textLimits = new int[GameCanvas2.rowsTotal];
        GameCanvas2.labels = new String[GameCanvas2.rowsTotal];

        for (int row = GameCanvas2.rowsTotal - 1; row >= 0; row--) {
            // Labels come from GameBalance.getLabel for each entry's code and are drawn on the
            // second line of the entry.
            GameCanvas2.labels[row] = GameBalance.getLabel(GameData.queueCodes[row]);
            if (GameCanvas2.textFont.stringWidth(GameCanvas2.labels[row]) > GameCanvas2.textWidth) {
                GameCanvas2.textLimits[row] = 1;
                while (GameCanvas2.textFont.stringWidth(
                        GameCanvas2.labels[row].substring(0, GameCanvas2.textLimits[row]).concat("...")
                ) <= GameCanvas2.textWidth) {
                    GameCanvas2.textLimits[row]++;
                }
                GameCanvas2.textLimits[row]--;
            } else {
                GameCanvas2.textLimits[row] = 0;
            }
        }
    }

    /**
     * Draws the mail list: title, position counter, one two-line card per visible entry with an
     * icon taken from its flags, and the scroll bar, or a notice when empty. The description popup
     * is drawn over it when dialogState is 1.
     */
    private void drawMailList(Graphics g) {
        MathUtil.drawTiled(g,
                GameCanvas2.ui1Image,
                panelX,
                panelY,
                panelW,
                panelH);
        g.setFont(GameCanvas2.font);
        MathUtil.drawShadowText(g,
                GameStrings.tabNames[3],
                panelX + 24,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1)
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT,
                0xffffff,
                0x646045);
        g.drawImage(ImageBank.images[GameCanvas2.menu3Image],
                panelX + 9,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1) + 7,
                Graphics.TOP | Graphics.LEFT);
        g.setColor(0x2f4758);
        g.drawLine(panelX + 2,
                panelY + (GameCanvas2.rowHeight << 1),
                panelX + panelW - 2,
                panelY + (GameCanvas2.rowHeight << 1));
        g.drawLine(panelX + 2,
                panelY + panelH - GameCanvas2.rowHeight,
                panelX + panelW - 2,
                panelY + panelH - GameCanvas2.rowHeight);
        g.drawImage(ImageBank.images[GameCanvas2.okImage],
                panelX + 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(ImageBank.images[GameCanvas2.backImage],
                panelX + panelW - 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.RIGHT);
        // Position counter, such as 3/7 for the third of seven entries.
        g.drawString((GameCanvas2.selectedIndex + 1) + "/" + GameData.queueSize,
                panelX + panelW - 16,
                panelY + GameCanvas2.rowHeight
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.RIGHT);
        g.setColor(0xffe15a);
        // Yellow highlight covering both lines of the selected entry.
        g.fillRect(panelX + GameCanvas2.rowX,
                panelY + GameCanvas2.rowTop
                        + GameCanvas2.gap + (GameCanvas2.selectedIndex - GameCanvas2.firstRow) * GameCanvas2.rowStep,
                GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 4,
                GameCanvas2.rowStep);
        g.setColor(0x646045);
        // With no entries, only a centered notice is drawn.
        if (GameData.queueSize > 0) {
            GameCanvas2.lastRow = Math.min(GameCanvas2.firstRow + GameCanvas2.visibleRows,
                    GameCanvas2.rowsTotal);

            for (int row = GameCanvas2.firstRow; row < GameCanvas2.lastRow; row++) {
                GameCanvas2.rowY = panelY
                        + GameCanvas2.rowTop
                        + GameCanvas2.gap
                        + (row - GameCanvas2.firstRow) * GameCanvas2.rowStep;
                // Card background inset 2 px inside the row.
                MathUtil.drawTiled(g,
                        GameCanvas2.ui5Image,
                        panelX + GameCanvas2.rowX + 2,
                        GameCanvas2.rowY + 2,
                        GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 8,
                        GameCanvas2.rowStep - 4);
                g.setClip(panelX + 16,
                        GameCanvas2.rowY + 4,
                        16,
                        16);
                // The flag value selects the icon column, so queueFlags values must stay within the
                // columns of the mail icon sheet.
                g.drawImage(ImageBank.images[GameCanvas2.mailImage],
                        panelX + 16 - (GameData.queueFlags[row] << 4),
                        GameCanvas2.rowY + 4,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(panelX, panelY, panelW, panelH);
                // First line: the status text GameBalance gives for the entry's code.
                g.drawString(GameBalance.getStatusLabel(GameData.queueCodes[row]),
                        panelX + 40,
                        GameCanvas2.rowY + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.LEFT);
                // Second line: the label built in prepareMailList, starting at the icon column.
                GameCanvas2.drawScrollingLabel(g,
                        panelX + 16,
                        GameCanvas2.rowY + GameCanvas2.rowHeight,
                        row);
            }

            g.setClip(panelX, panelY, panelW, panelH);
            MathUtil.drawScrollBar(g,
                    panelX + panelW - GameCanvas2.rowX - GameCanvas2.scrollbarWidth,
                    panelY + GameCanvas2.rowTop + GameCanvas2.gap,
                    GameCanvas2.scrollbarWidth,
                    GameCanvas2.listHeight,
                    GameCanvas2.firstRow,
                    GameCanvas2.lastRow,
                    GameCanvas2.rowsTotal);
        } else {
            g.setColor(0x2f4758);
            // Fixed notice drawn centered on the panel.
            g.drawString("沒有郵件", panelX + (panelW >> 1), panelY + (panelH >> 1), Graphics.BOTTOM | Graphics.HCENTER);
        }

        if (dialogState == 1) {
            // Same popup frame and text margins as the mineral page.
            MathUtil.drawTiled(g,
                    GameCanvas2.ui2Image,
                    panelX + GameCanvas2.rowX,
                    panelY + GameCanvas2.rowTop,
                    panelW - (GameCanvas2.rowX << 1),
                    panelH - GameCanvas2.rowTop - 16);
            g.setColor(0x646045);
            dialog.paintText(g,
                    panelX + GameCanvas2.rowX + 8,
                    panelY + GameCanvas2.rowTop + 8);
        }

        if (transitionFrames != 0) {
            MathUtil.fadeRect(g, 0, 0, 240, 320, 0, transitionFrames);
        }
    }

    /**
     * Moves through the entries, opens one on select and shows its status text in the popup, and
     * leaves on back or key 12. Opening an entry clears its flag bit 0 and recounts the global
     * mail alert.
     */
    private void onMailKey(int keyCode) {
        if (transitionFrames != 0) {
            return;
        }
        switch (keyCode) {
            case 2:
                if (dialogState == 0) {
                    if (GameCanvas2.selectedIndex > 0) {
                        GameCanvas2.selectedIndex--;
                        if (GameCanvas2.selectedIndex > 0) {
                            GameCanvas2.firstRow = Math.min(GameCanvas2.firstRow,
                                    GameCanvas2.selectedIndex - 1);
                        }

                        GameCanvas2.scrollOffset = 0;
                    }
                }
                break;
            case 5:
            case 10:
                if (dialogState == 0) {
                    // Clearing bit 0 also moves the entry's icon, since the icon column is the
                    // flag value: flags 3 become 2.
                    GameData.queueFlags[GameCanvas2.selectedIndex] &= ~1;
                    // Recounts the alert from all entries: -1 when none has bit 0, 1 when some do,
                    // 2 when one with bit 0 also has bit 1. The loop runs from the last entry, so
                    // with flags {2, 1, 3} it meets 3 first and stops at 2.
                    GameCanvas.mailAlert = -1;

                    // recompute the alert from the mails still flagged
                    for (int mail = GameData.queueSize - 1; mail >= 0; mail--) {
                        if ((GameData.queueFlags[mail] & 1) == 1) {
                            if ((GameData.queueFlags[mail] & 2) == 2) {
                                GameCanvas.mailAlert = 2;
                                break;
                            }

                            GameCanvas.mailAlert = 1;
                        }
                    }

                    // The popup opens whatever the entry's status.
                    dialogState = 1;
                    dialog.setSize(panelW - (GameCanvas2.rowX << 1)
                            - 16,
                            panelH - GameCanvas2.rowTop - 32);
                    // Ids past the locationIds table index collectorStatusMessages after its first
                    // three entries: with 10 types, id 11 shows message 4. Known ids show message
                    // 2 while locked, 0 while currentTime is below readyTimes, and 1 otherwise.
                    if (GameData.queueCodes[GameCanvas2.selectedIndex] >= GameData2.locationIds.length) {
                        dialog.setText(GameStrings.collectorStatusMessages[GameData.queueCodes[GameCanvas2.selectedIndex] - GameData2.locationIds.length + 3]);
                    } else if (GameData.siteStatus[GameData.queueCodes[GameCanvas2.selectedIndex]] == 0) {
                        dialog.setText(GameStrings.collectorStatusMessages[2]);
                    } else if (GameCanvas2.currentTime < GameData.readyTimes[GameData.queueCodes[GameCanvas2.selectedIndex]]) {
                        dialog.setText(GameStrings.collectorStatusMessages[0]);
                    } else {
                        dialog.setText(GameStrings.collectorStatusMessages[1]);
                    }
                } else if (dialogState == 1) {
                    dialogState = 0;
                }
                break;
            case 8:
                if (dialogState == 0) {
                    if (GameCanvas2.selectedIndex < GameData.queueSize - 1) {
                        GameCanvas2.selectedIndex++;
                        if (GameCanvas2.selectedIndex < GameData.queueSize - 1) {
                            GameCanvas2.firstRow = Math.max(GameCanvas2.firstRow,
                                    GameCanvas2.selectedIndex - GameCanvas2.visibleRows + 2);
                        }

                        GameCanvas2.scrollOffset = 0;
                    }
                }
                break;
            case 11:
                if (dialogState == 0) {
                    // With retreatFlag set, back leaves the menu instead of returning to the tabs.
                    if (retreatFlag) {
                        screen = 41;
                        transitionFrames = 2;
                    } else {
                        screen = 0;
                        transitionFrames = 2;
                    }
                } else if (dialogState == 1) {
                    dialogState = 0;
                }
                break;
            case 12:
                // Key 12 leaves the menu directly while no popup is open, whatever retreatFlag
                // holds.
                if (dialogState == 0) {
                    screen = 41;
                    transitionFrames = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the three settings rows, each with a title line and a value label.
     */
    private void prepareSettings() {
        GameCanvas2.textFont = GameCanvas2.font;
        GameCanvas2.rowX = 8;
        GameCanvas2.rowTop = GameCanvas2.rowHeight << 1;
        GameCanvas2.rowContentWidth = panelW - 16;
        GameCanvas2.listAreaHeight = panelH - GameCanvas2.rowHeight * 3;
        // Two text rows per entry: the title from actionMenuItems and the value label.
        GameCanvas2.rowStep = (byte) (GameCanvas2.rowHeight << 1);
        GameCanvas2.rowsTotal = 3;
        GameCanvas2.visibleRows = (byte) (GameCanvas2.listAreaHeight / GameCanvas2.rowStep);
        GameCanvas2.scrollSpeed = 2;
        GameCanvas2.gap = GameCanvas2.listAreaHeight - GameCanvas2.visibleRows * GameCanvas2.rowStep >> 1;
        GameCanvas2.scrollbarWidth = 6;
        GameCanvas2.listHeight = GameCanvas2.listAreaHeight - (GameCanvas2.gap << 1);
        // Returning from the settings dialog keeps the row just edited selected.
        if (prevScreen != 16) {
            GameCanvas2.selectedIndex = 0;
            GameCanvas2.firstRow = 0;
        }

        GameCanvas2.textWidth = GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 24;
        GameCanvas2.textLimits = new int[GameCanvas2.rowsTotal];
        GameCanvas2.labels = new String[GameCanvas2.rowsTotal];

        // Three fixed rows: volume, the on/off setting kept in autoCollect, and quit. Labels are
        // rebuilt on every return, so they show the current values.
        for (int row = GameCanvas2.rowsTotal - 1; row >= 0; row--) {
            if (row == 0) {
                // Row 0 shows the current volume number.
                GameCanvas2.labels[row] = "當前音量: " + GameCanvas2.volume;
            } else if (row == 1) {
                // Row 1 shows one of two fixed texts depending on autoCollect.
                if (GameCanvas2.autoCollect) {
                    GameCanvas2.labels[row] = "當前設定: 開";
                } else {
                    GameCanvas2.labels[row] = "當前設定: 關";
                }
            } else {
                if (row != 2) {
                    return;
                }

                // Row 2 shows the fixed quit text.
                GameCanvas2.labels[row] = "是否要退出遊戲？";
            }

            if (GameCanvas2.textFont.stringWidth(GameCanvas2.labels[row]) > GameCanvas2.textWidth) {
                GameCanvas2.textLimits[row] = 1;
                while (GameCanvas2.textFont.stringWidth(
                        GameCanvas2.labels[row].substring(0, GameCanvas2.textLimits[row]).concat("...")
                ) <= GameCanvas2.textWidth) {
                    GameCanvas2.textLimits[row]++;
                }
                GameCanvas2.textLimits[row]--;
            } else {
                GameCanvas2.textLimits[row] = 0;
            }
        }
    }

    /**
     * Draws the settings rows with a small yellow square beside the selected one, a position
     * counter and the scroll bar; drawSettingDialog calls it to paint the list under the dialog.
     */
    private void drawSettingsList(Graphics g) {
        MathUtil.drawTiled(g,
                GameCanvas2.ui1Image,
                panelX,
                panelY,
                panelW,
                panelH);
        g.setFont(GameCanvas2.font);
        MathUtil.drawShadowText(g,
                GameStrings.tabNames[4],
                panelX + 24,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1)
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT,
                0xffffff,
                0x646045);
        g.drawImage(ImageBank.images[GameCanvas2.menu3Image],
                panelX + 9,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1) + 7,
                Graphics.TOP | Graphics.LEFT);
        g.setColor(0x2f4758);
        g.drawLine(panelX + 2,
                panelY + (GameCanvas2.rowHeight << 1),
                panelX + panelW - 2,
                panelY + (GameCanvas2.rowHeight << 1));
        g.drawLine(panelX + 2,
                panelY + panelH - GameCanvas2.rowHeight,
                panelX + panelW - 2,
                panelY + panelH - GameCanvas2.rowHeight);
        g.drawImage(ImageBank.images[GameCanvas2.okImage],
                panelX + 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(ImageBank.images[GameCanvas2.backImage],
                panelX + panelW - 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.RIGHT);
        g.drawString((GameCanvas2.selectedIndex + 1) + "/" + GameCanvas2.rowsTotal,
                panelX + panelW - 16,
                panelY + GameCanvas2.rowHeight
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.RIGHT);
        g.setColor(0xffe15a);
        g.fillRect(panelX + GameCanvas2.rowX,
                panelY + GameCanvas2.rowTop
                        + GameCanvas2.gap + (GameCanvas2.selectedIndex - GameCanvas2.firstRow) * GameCanvas2.rowStep,
                GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 4,
                GameCanvas2.rowStep);
        g.setColor(0x646045);
        GameCanvas2.lastRow = Math.min(GameCanvas2.firstRow + GameCanvas2.visibleRows, GameCanvas2.rowsTotal);

        for (int row = GameCanvas2.firstRow; row < GameCanvas2.lastRow; row++) {
            GameCanvas2.rowY = panelY
                    + GameCanvas2.rowTop
                    + GameCanvas2.gap
                    + (row - GameCanvas2.firstRow) * GameCanvas2.rowStep;
            MathUtil.drawTiled(g,
                    GameCanvas2.ui5Image,
                    panelX + GameCanvas2.rowX + 2,
                    GameCanvas2.rowY + 2,
                    GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 8,
                    GameCanvas2.rowStep - 4);
            if (row == GameCanvas2.selectedIndex) {
                g.setColor(0xffe15a);
                // Selection square 11 px inside the row's left edge.
                g.fillRect(panelX + GameCanvas2.rowX + 11, GameCanvas2.rowY + 10, 4, 4);
            }

            g.setColor(0x646045);
            // Row titles are actionMenuItems from index 14 on; drawSettingDialog uses the same index
            // for its title.
            g.drawString(GameStrings.actionMenuItems[14 + row],
                    panelX + GameCanvas2.rowX + 24,
                    GameCanvas2.rowY + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.LEFT);
            // Value label on the second line of the row.
            GameCanvas2.drawScrollingLabel(g,
                    panelX + 16,
                    GameCanvas2.rowY + GameCanvas2.rowHeight,
                    row);
        }

        g.setClip(panelX, panelY, panelW, panelH);
        MathUtil.drawScrollBar(g,
                panelX + panelW - GameCanvas2.rowX - GameCanvas2.scrollbarWidth,
                panelY + GameCanvas2.rowTop + GameCanvas2.gap,
                GameCanvas2.scrollbarWidth,
                GameCanvas2.listHeight,
                GameCanvas2.firstRow,
                GameCanvas2.lastRow,
                GameCanvas2.rowsTotal);
        if (transitionFrames != 0) {
            MathUtil.fadeRect(g, 0, 0, 240, 320, 0, transitionFrames);
        }
    }

    /**
     * Moves between the three rows and opens the settings dialog for the selected row on select,
     * without a fade; back fades out to the tab list.
     */
    private void onSettingsListKey(int keyCode) {
        if (transitionFrames != 0) {
            return;
        }
        switch (keyCode) {
            case 2:
                if (GameCanvas2.selectedIndex > 0) {
                    GameCanvas2.selectedIndex--;
                    if (GameCanvas2.selectedIndex > 0) {
                        GameCanvas2.firstRow = Math.min(GameCanvas2.firstRow,
                                GameCanvas2.selectedIndex - 1);
                    }

                    GameCanvas2.scrollOffset = 0;
                }
                break;
            case 5:
            case 10:
                // The dialog reads GameCanvas2.selectedIndex to know which setting it edits.
                screen = 16;
                changeScreen();
                break;
            case 8:
                if (GameCanvas2.selectedIndex < GameCanvas2.rowsTotal - 1) {
                    GameCanvas2.selectedIndex++;
                    if (GameCanvas2.selectedIndex < GameCanvas2.rowsTotal - 1) {
                        GameCanvas2.firstRow = Math.max(GameCanvas2.firstRow,
                                GameCanvas2.selectedIndex - GameCanvas2.visibleRows + 2);
                    }

                    GameCanvas2.scrollOffset = 0;
                }
                break;
            case 11:
                screen = 0;
                transitionFrames = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Shrinks the page to an inset dialog: 16 px in from each side, starting two rows down and
     * three rows shorter. With rowHeight 24 that is 208 by 248 px at (16, 48).
     */
    private void prepareSettingDialog() {
        panelW = baseWidth - 32;
        panelH = baseHeight - GameCanvas2.rowHeight * 3;
        panelX = baseX + 16;
        panelY = baseY + (GameCanvas2.rowHeight << 1);
        // The autoCollect row fills the shared text panel with its description and starts the
        // choice at the current setting.
        if (GameCanvas2.selectedIndex == 1) {
            GameCanvas2.textPanel.setFont(GameCanvas2.font);
            GameCanvas2.textPanel.setSize(panelW - 16, panelH - 91);
            GameCanvas2.textPanel.setText("自動回收資源、定期遭到襲擊");
            GameCanvas2.textPanel.setColor(0x646045);
            optionOn = GameCanvas2.autoCollect;
        } else if (GameCanvas2.selectedIndex == 2) {
            GameCanvas2.textPanel.setFont(GameCanvas2.font);
            GameCanvas2.textPanel.setSize(panelW - 16, panelH - 91);
            GameCanvas2.textPanel.setText("是否要退出遊戲？");
            GameCanvas2.textPanel.setColor(0x646045);
            optionOn = false;
        }
    }

    /**
     * Draws the settings list at full size, then restores the inset geometry set by
     * prepareSettingDialog. All draw methods read the panel fields, so the swap must wrap the parent
     * draw; the same is done for screens 7, 14 and 15.
     */
    private void drawSettingDialog(Graphics g) {
        panelW = baseWidth;
        panelH = baseHeight;
        panelX = baseX;
        panelY = baseY;
        drawSettingsList(g);
        panelW = baseWidth - 32;
        panelH = baseHeight - GameCanvas2.rowHeight * 3;
        panelX = baseX + 16;
        panelY = baseY + (GameCanvas2.rowHeight << 1);
        MathUtil.drawTiled(g,
                GameCanvas2.ui1Image,
                panelX,
                panelY,
                panelW,
                panelH);
        g.setFont(GameCanvas2.font);
        MathUtil.drawShadowText(g,
                GameStrings.actionMenuItems[14 + GameCanvas2.selectedIndex],
                panelX + 24,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1)
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT,
                0xffffff,
                0x646045);
        g.drawImage(ImageBank.images[GameCanvas2.menu3Image],
                panelX + 9,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1) + 7,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(ImageBank.images[GameCanvas2.okImage],
                panelX + 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(ImageBank.images[GameCanvas2.backImage],
                panelX + panelW - 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.RIGHT);
        // The volume row draws 11 boxes, filled for steps below volume. With panelW 208 the boxes
        // are (208 - 32) / 11 = 16 px apart and 14 px wide, so volume 4 fills four.
        if (GameCanvas2.selectedIndex == 0) {
            g.setColor(0x2f4758);
            int barWidth = (panelW - 32) / 11;

            for (int step = 0; step < 11; step++) {
                if (step < GameCanvas2.volume) {
                    g.fillRect(panelX
                            + 16
                            + barWidth * step
                            + 1,
                            panelY + ((panelH - 35) >> 1),
                            barWidth - 2,
                            16);
                } else {
                    g.drawRect(panelX
                            + 16
                            + barWidth * step
                            + 1,
                            panelY + ((panelH - 35) >> 1),
                            barWidth - 2,
                            16);
                }
            }
        } else {
            // Text is centered in the space between the title area and the two options: it starts
            // 28 px down and that space is panelH - 91 px tall.
            GameCanvas2.textPanel.paintText(g,
                    panelX + 8,
                    panelY
                            + 28
                            + ((panelH - 91 - GameCanvas2.textPanel.getTextHeight())
                                    >> 1));
            g.setColor(0xcaffcb);
            // Highlight on the upper option when optionOn is true, on the lower one otherwise; the
            // two option rows are 20 px each.
            if (optionOn) {
                g.fillRect(panelX + 4,
                        panelY + panelH - 59,
                        panelW - 8,
                        20);
            } else {
                g.fillRect(panelX + 4,
                        panelY + panelH - 39,
                        panelW - 8,
                        20);
            }

            g.setColor(0x2f4758);
            // The quit row and the autoCollect row use different pairs of option words in the same
            // two positions.
            if (GameCanvas2.selectedIndex == 2) {
                g.drawString("是",
                        panelX + (panelW >> 1),
                        panelY + panelH - 59 + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.HCENTER);
                g.drawString("否",
                        panelX + (panelW >> 1),
                        panelY + panelH - 39 + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("開",
                        panelX + (panelW >> 1),
                        panelY + panelH - 59 + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.HCENTER);
                g.drawString("關",
                        panelX + (panelW >> 1),
                        panelY + panelH - 39 + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Edits the setting picked on the list. On the volume row left and right change the volume at
     * once, on the other rows up and down move the choice; select applies, saves and returns to
     * the list, and back returns to the list.
     */
    private void onSettingDialogKey(int keyCode) {
        if (transitionFrames != 0) {
            return;
        }
        switch (keyCode) {
            case 2:
                // Up picks the upper option on the two option rows.
                if (GameCanvas2.selectedIndex != 0 && !optionOn) {
                    optionOn = true;
                }
                break;
            case 4:
                // Volume goes down to 0 and is applied to the player right away; it is written to
                // storage only on select.
                if (GameCanvas2.selectedIndex == 0 && GameCanvas2.volume > 0) {
                    GameCanvas2.volume--;
                    GameCanvas2.soundPlayer.setVolume(GameCanvas2.volume);
                }
                break;
            case 5:
            case 10:
                if (GameCanvas2.selectedIndex == 0) {
                    // Volume 0 turns sound off, any other value turns it on.
                    if (GameCanvas2.volume == 0) {
                        GameCanvas2.soundOn = false;
                    } else {
                        GameCanvas2.soundOn = true;
                    }

                    GameCanvas2.musicState = 2;
                    GameCanvas2.soundPlayer.setVolume(GameCanvas2.volume);
                    // saveData slot 0 holds the volume and slot 1 the autoCollect choice; both go
                    // to record 1 of saveStore.
                    GameCanvas2.saveData[0] = GameCanvas2.volume;
                    GameCanvas2.saveStore.write(1, GameCanvas2.saveData);
                    screen = 5;
                    changeScreen();
                } else if (GameCanvas2.selectedIndex == 1) {
                    GameCanvas2.autoCollect = optionOn;
                    if (GameCanvas2.autoCollect) {
                        GameCanvas2.saveData[1] = 1;
                    } else {
                        GameCanvas2.saveData[1] = 0;
                    }

                    GameCanvas2.saveStore.write(1, GameCanvas2.saveData);
                    screen = 5;
                    changeScreen();
                } else if (GameCanvas2.selectedIndex == 2) {
                    if (optionOn) {
                        // Confirming quit sets owner.state to 44; screen is left unchanged.
                        owner.state = 44;
                    } else {
                        screen = 5;
                        changeScreen();
                    }
                }
                break;
            case 6:
                // Volume goes up to 11, matching the 11 boxes drawn.
                if (GameCanvas2.selectedIndex == 0 && GameCanvas2.volume < 11) {
                    GameCanvas2.volume++;
                    GameCanvas2.soundPlayer.setVolume(GameCanvas2.volume);
                }
                break;
            case 8:
                // Down picks the lower option.
                if (GameCanvas2.selectedIndex != 0 && optionOn) {
                    optionOn = false;
                }
                break;
            case 11:
                // Back returns to the list without writing saveData.
                screen = 5;
                changeScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the hull upgrade page: the level change, the resources the next level needs against
     * the owned amounts, and a yes/no choice or a shortage message. Its costs come from
     * changeScreen and from onHullUpgradeKey after each upgrade.
     */
    private void drawHullUpgrade(Graphics g) {
        MathUtil.drawTiled(g,
                GameCanvas2.ui1Image,
                panelX,
                panelY,
                panelW,
                panelH);
        g.setFont(GameCanvas2.font);
        MathUtil.drawShadowText(g,
                GameStrings.actionMenuItems[2],
                panelX + 24,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1)
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT,
                0xffffff,
                0x646045);
        g.drawImage(ImageBank.images[GameCanvas2.menu3Image],
                panelX + 9,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1) + 7,
                Graphics.TOP | Graphics.LEFT);
        g.setColor(0x2f4758);
        g.drawLine(panelX + 2,
                panelY + (GameCanvas2.rowHeight << 1),
                panelX + panelW - 2,
                panelY + (GameCanvas2.rowHeight << 1));
        g.drawLine(panelX + 2,
                panelY + panelH - GameCanvas2.rowHeight,
                panelX + panelW - 2,
                panelY + panelH - GameCanvas2.rowHeight);
        g.drawImage(ImageBank.images[GameCanvas2.okImage],
                panelX + 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(ImageBank.images[GameCanvas2.backImage],
                panelX + panelW - 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.RIGHT);
        // Below level 4 it shows the current level, an arrow and the next level; at level 4 the
        // arrow points to Max; from 5 on only Max is shown.
        if (GameData.hullLevel < 4) {
            g.drawString("Lv " + GameData.hullLevel,
                    panelX + 16,
                    panelY + (GameCanvas2.rowHeight << 1) + 6,
                    Graphics.TOP | Graphics.LEFT);
            int arrowX = panelX + 18
                    + GameCanvas2.font.stringWidth("Lv " + GameData.hullLevel);
            // Arrow triangle 8 px tall and 7 px wide, vertically centered on the font line.
            g.fillTriangle(arrowX,
                    panelY + (GameCanvas2.rowHeight << 1) + 6
                            + (GameCanvas2.fontHeight - 8 >> 1),
                    arrowX,
                    panelY + (GameCanvas2.rowHeight << 1) + 6
                            + (GameCanvas2.fontHeight - 8 >> 1) + 8,
                    arrowX + 7,
                    panelY + (GameCanvas2.rowHeight << 1) + 6
                            + (GameCanvas2.fontHeight - 8 >> 1) + 4);
            g.drawString((GameData.hullLevel + 1) + "",
                    arrowX + 9,
                    panelY + (GameCanvas2.rowHeight << 1) + 6,
                    Graphics.TOP | Graphics.LEFT);
        } else if (GameData.hullLevel == 4) {
            g.drawString("Lv " + GameData.hullLevel,
                    panelX + 16,
                    panelY + (GameCanvas2.rowHeight << 1) + 6,
                    Graphics.TOP | Graphics.LEFT);
            int arrowX = panelX + 18
                    + GameCanvas2.font.stringWidth("Lv " + GameData.hullLevel);
            g.fillTriangle(arrowX,
                    panelY + (GameCanvas2.rowHeight << 1) + 6
                            + (GameCanvas2.fontHeight - 8 >> 1),
                    arrowX,
                    panelY + (GameCanvas2.rowHeight << 1) + 6
                            + (GameCanvas2.fontHeight - 8 >> 1) + 8,
                    arrowX + 7,
                    panelY + (GameCanvas2.rowHeight << 1) + 6
                            + (GameCanvas2.fontHeight - 8 >> 1) + 4);
            g.drawString("Lv Max",
                    arrowX + 9,
                    panelY + (GameCanvas2.rowHeight << 1) + 6,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString("Lv Max",
                    panelX + 16,
                    panelY + (GameCanvas2.rowHeight << 1) + 6,
                    Graphics.TOP | Graphics.LEFT);
        }

        // Costs are listed only while a higher level exists.
        if (GameData.hullLevel < 5) {
            g.drawString("需要:",
                    panelX + 16,
                    panelY + GameCanvas2.rowHeight * 3 + 6,
                    Graphics.TOP | Graphics.LEFT);
            int itemY = panelY + (GameCanvas2.rowHeight << 2) + 6;
            // allAffordable is recomputed on every draw and read by onHullUpgradeKey, so a key
            // press acts on the result of the last frame drawn.
            allAffordable = true;

            // Each needed resource gets a 20 px line: icon, name, then the owned amount
            // left-aligned at three quarters of the panel width with the cost right-aligned at the
            // same x, so the two read as cost/owned. On a 240 px panel that x is 180.
            for (short itemIdx = 0; itemIdx < 9; itemIdx++) {
                if (costs[itemIdx] > 0) {
                    g.setClip(panelX + 16, itemY, 16, 16);
                    g.drawImage(ImageBank.images[GameCanvas2.ksImage],
                            panelX + 16 - (itemIdx << 4),
                            itemY,
                            Graphics.TOP | Graphics.LEFT);
                    g.setClip(panelX, panelY, panelW, panelH);
                    g.drawString(GameStrings.resourceNames[itemIdx],
                            panelX + 36,
                            itemY,
                            Graphics.TOP | Graphics.LEFT);
                    g.drawString("/" + GameData.resourceAmounts[itemIdx],
                            panelX + (panelW * 3 >> 2),
                            itemY,
                            Graphics.TOP | Graphics.LEFT);
                    // A cost above the owned amount turns red and clears allAffordable.
                    if (costs[itemIdx] > GameData.resourceAmounts[itemIdx]) {
                        allAffordable = false;
                        g.setColor(0xff0000);
                    }

                    g.drawString(costs[itemIdx] + "",
                            panelX + (panelW * 3 >> 2),
                            itemY,
                            Graphics.TOP | Graphics.RIGHT);
                    g.setColor(0x2f4758);
                    itemY = itemY + 20;
                }
            }

            // The yes/no choice appears only when every cost is covered; upgradeChoice 0 is the
            // upper choice.
            if (allAffordable) {
                // The two options follow the last cost line, a row apart, with the marker image at
                // upgradeChoice.
                g.drawString("是",
                        panelX + 36,
                        itemY,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString("否",
                        panelX + 36,
                        itemY + GameCanvas2.rowHeight,
                        Graphics.TOP | Graphics.LEFT);
                g.drawImage(ImageBank.images[GameCanvas2.ui8Image],
                        panelX + 16,
                        itemY + 2 + upgradeChoice * GameCanvas2.rowHeight,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                // Shortage text when any cost is not covered.
                g.drawString(GameStrings.resultMessages[2], panelX + 16, itemY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Handles the hull page: up and down toggle the choice while affordable, select applies the
     * upgrade or leaves, back leaves. Every exit fades out to the owner through screen 41.
     */
    private void onHullUpgradeKey(int keyCode) {
        // From level 5 on no key is handled.
        if (GameData.hullLevel >= 5) {
            return;
        }
        switch (keyCode) {
            case 2:
                if (allAffordable) {
                    // Toggles upgradeChoice between 0 and 1.
                    upgradeChoice = (upgradeChoice + 1) % 2;
                }
                break;
            case 5:
            case 10:
                if (GameData.hullLevel < 5) {
                    if (allAffordable) {
                        if (upgradeChoice == 0) {
                            // Pays every nonzero cost, raises the level and loads the next level's
                            // costs, so the page redraws for the new level; reaching level 5
                            // leaves.
                            for (int itemIdx = 8; itemIdx >= 0; itemIdx--) {
                                if (costs[itemIdx] > 0) {
                                    GameData.consume(itemIdx, costs[itemIdx]);
                                }
                            }

                            GameData.hullLevel++;
                            costs = GameBalance.getHullUpgradeCosts();
                            if (GameData.hullLevel == 5) {
                                screen = 41;
                                transitionFrames = 2;
                            }
                        } else {
                            screen = 41;
                            transitionFrames = 2;
                        }
                    } else {
                        // Select while short of resources leaves as well.
                        screen = 41;
                        transitionFrames = 2;
                    }
                }
                break;
            case 8:
                if (allAffordable) {
                    upgradeChoice = (upgradeChoice + 1) % 2;
                }
                break;
            case 11:
                screen = 41;
                transitionFrames = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Builds the weapon upgrade list: row 0 is the main weapon and row n the unit weapon n, each
     * with a level line and a cost label.
     */
    private void prepareUpgradeList() {
        GameCanvas2.textFont = GameCanvas2.font;
        GameCanvas2.rowX = 8;
        GameCanvas2.rowTop = GameCanvas2.rowHeight << 1;
        GameCanvas2.rowContentWidth = panelW - 16;
        GameCanvas2.listAreaHeight = panelH - GameCanvas2.rowHeight * 3;
        GameCanvas2.rowStep = (byte) (GameCanvas2.rowHeight << 1);
        // One row per unit plus the main weapon, so levels, maxLevels and weaponTypeNames are all
        // indexed by row.
        GameCanvas2.rowsTotal = GameData.unitCount + 1;
        GameCanvas2.visibleRows = (byte) (GameCanvas2.listAreaHeight / GameCanvas2.rowStep);
        GameCanvas2.scrollSpeed = 2;
        GameCanvas2.gap = GameCanvas2.listAreaHeight - GameCanvas2.visibleRows * GameCanvas2.rowStep >> 1;
        GameCanvas2.scrollbarWidth = 6;
        GameCanvas2.listHeight = GameCanvas2.listAreaHeight - (GameCanvas2.gap << 1);
        // Returning from the upgrade dialog keeps the selection.
        if (prevScreen != 14) {
            GameCanvas2.selectedIndex = 0;
            GameCanvas2.firstRow = 0;
        }

        GameCanvas2.textWidth = GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 24;
        GameCanvas2.textLimits = new int[GameCanvas2.rowsTotal];
        GameCanvas2.labels = new String[GameCanvas2.rowsTotal];

        for (int row = GameCanvas2.rowsTotal - 1; row >= 0; row--) {
            // Rows below their maximum level list their next costs; rows at maximum show
            // resultMessages[3].
            if (GameData.levels[row] < GameData2.maxLevels[row]) {
                // costs is reused as scratch for each row and ends up holding row 0's costs.
                // prepareUpgradeDialog reloads them for the chosen row.
                costs = GameBalance.getWeaponUpgradeCosts(row);
                GameCanvas2.labels[row] = "需要:";

                for (short itemIdx = 0; itemIdx < 9; itemIdx++) {
                    if (costs[itemIdx] > 0) {
                        // Each entry reads name, two spaces, cost/owned, and entries are separated
                        // by two spaces; no separator follows the prefix.
                        if (!GameCanvas2.labels[row].equals("需要:")) {
                            GameCanvas2.labels[row] = GameCanvas2.labels[row] + "  ";
                        }

                        GameCanvas2.labels[row] = GameCanvas2.labels[row]
                                + GameStrings.resourceNames[itemIdx]
                                + "  "
                                + costs[itemIdx]
                                + "/"
                                + GameData.resourceAmounts[itemIdx];
                    }
                }
            } else {
                GameCanvas2.labels[row] = GameStrings.resultMessages[3];
            }

            if (GameCanvas2.textFont.stringWidth(GameCanvas2.labels[row]) > GameCanvas2.textWidth) {
                GameCanvas2.textLimits[row] = 1;
                while (GameCanvas2.textFont.stringWidth(
                        GameCanvas2.labels[row].substring(0, GameCanvas2.textLimits[row]).concat("...")
                ) <= GameCanvas2.textWidth) {
                    GameCanvas2.textLimits[row]++;
                }
                GameCanvas2.textLimits[row]--;
            } else {
                GameCanvas2.textLimits[row] = 0;
            }
        }
    }

    /**
     * Draws the weapon upgrade list: per row an icon, the weapon name with its level change or a
     * maximum mark, and the cost label on the second line; a toast and the fade overlay go on top.
     */
    private void drawUpgradeList(Graphics g) {
        MathUtil.drawTiled(g,
                GameCanvas2.ui1Image,
                panelX,
                panelY,
                panelW,
                panelH);
        g.setFont(GameCanvas2.font);
        MathUtil.drawShadowText(g,
                GameStrings.actionMenuItems[4],
                panelX + 24,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1)
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT,
                0xffffff,
                0x646045);
        g.drawImage(ImageBank.images[GameCanvas2.menu3Image],
                panelX + 9,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1) + 7,
                Graphics.TOP | Graphics.LEFT);
        g.setColor(0x2f4758);
        g.drawLine(panelX + 2,
                panelY + (GameCanvas2.rowHeight << 1),
                panelX + panelW - 2,
                panelY + (GameCanvas2.rowHeight << 1));
        g.drawLine(panelX + 2,
                panelY + panelH - GameCanvas2.rowHeight,
                panelX + panelW - 2,
                panelY + panelH - GameCanvas2.rowHeight);
        g.drawImage(ImageBank.images[GameCanvas2.okImage],
                panelX + 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(ImageBank.images[GameCanvas2.backImage],
                panelX + panelW - 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.RIGHT);
        g.drawString((GameCanvas2.selectedIndex + 1) + "/" + GameCanvas2.rowsTotal,
                panelX + panelW - 16,
                panelY + GameCanvas2.rowHeight
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.RIGHT);
        g.setColor(0xffe15a);
        g.fillRect(panelX + GameCanvas2.rowX,
                panelY + GameCanvas2.rowTop
                        + GameCanvas2.gap + (GameCanvas2.selectedIndex - GameCanvas2.firstRow) * GameCanvas2.rowStep,
                GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 4,
                GameCanvas2.rowStep);
        GameCanvas2.lastRow = Math.min(GameCanvas2.firstRow + GameCanvas2.visibleRows, GameCanvas2.rowsTotal);

        for (int row = GameCanvas2.firstRow; row < GameCanvas2.lastRow; row++) {
            GameCanvas2.rowY = panelY
                    + GameCanvas2.rowTop
                    + GameCanvas2.gap
                    + (row - GameCanvas2.firstRow) * GameCanvas2.rowStep;
            MathUtil.drawTiled(g,
                    GameCanvas2.ui5Image,
                    panelX + GameCanvas2.rowX + 2,
                    GameCanvas2.rowY + 2,
                    GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 8,
                    GameCanvas2.rowStep - 4);
            g.setClip(panelX + 16,
                    GameCanvas2.rowY + 4,
                    16,
                    16);
            if (row == 0) {
                // Main weapon icon: column 4 of the top band, as on the character page.
                g.drawImage(ImageBank.images[GameCanvas2.iconImage],
                        panelX + 16 - 64,
                        GameCanvas2.rowY + 4,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                // Unit weapon icons: column row - 1 of the third band.
                g.drawImage(ImageBank.images[GameCanvas2.iconImage],
                        panelX + 16 - ((row - 1) << 4),
                        GameCanvas2.rowY + 4 - 32,
                        Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(panelX, panelY, panelW, panelH);
            g.setColor(0x646045);
            g.drawString(GameStrings.weaponTypeNames[row],
                    panelX + 36,
                    GameCanvas2.rowY + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.LEFT);
            if (GameData.levels[row] < GameData2.maxLevels[row]) {
                g.drawString("Lv " + GameData.levels[row],
                        panelX
                                + 40
                                + GameCanvas2.font.stringWidth(GameStrings.weaponTypeNames[row]),
                        GameCanvas2.rowY + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.LEFT);
                // The arrow goes 4 px right of the level text, whose own start is 4 px right of
                // the name.
                int arrowX = panelX
                        + 44
                        + GameCanvas2.font.stringWidth(
                                GameStrings.weaponTypeNames[row]
                                        + "Lv "
                                        + GameData.levels[row]);
                // Arrow 8 px tall from rowY + 8, pointing right.
                g.fillTriangle(arrowX,
                        GameCanvas2.rowY + 8,
                        arrowX,
                        GameCanvas2.rowY + 16,
                        arrowX + 7,
                        GameCanvas2.rowY + 12);
                g.drawString((GameData.levels[row] + 1) + "",
                        arrowX + 9,
                        GameCanvas2.rowY + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString("Lv MAX",
                        panelX
                                + 40
                                + GameCanvas2.font.stringWidth(GameStrings.weaponTypeNames[row]),
                        GameCanvas2.rowY + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.LEFT);
            }

            GameCanvas2.drawScrollingLabel(g,
                    panelX + 16,
                    GameCanvas2.rowY + GameCanvas2.rowHeight,
                    row);
        }

        g.setClip(panelX, panelY, panelW, panelH);
        MathUtil.drawScrollBar(g,
                panelX + panelW - GameCanvas2.rowX - GameCanvas2.scrollbarWidth,
                panelY + GameCanvas2.rowTop + GameCanvas2.gap,
                GameCanvas2.scrollbarWidth,
                GameCanvas2.listHeight,
                GameCanvas2.firstRow,
                GameCanvas2.lastRow,
                GameCanvas2.rowsTotal);
        // The toast shows while its timer runs; tick counts it down.
        if (toastTimer > 0) {
            MathUtil.drawToast(g, toastText);
        }

        if (transitionFrames != 0) {
            MathUtil.fadeRect(g, 0, 0, 240, 320, 0, transitionFrames);
        }
    }

    /**
     * Moves the selection; select opens the upgrade dialog for the row or shows the maximum-level
     * toast for 15 ticks; back clears any toast and fades out to the owner.
     */
    private void onUpgradeKey(int keyCode) {
        if (transitionFrames != 0) {
            return;
        }
        switch (keyCode) {
            case 2:
                if (GameCanvas2.selectedIndex > 0) {
                    GameCanvas2.selectedIndex--;
                    if (GameCanvas2.selectedIndex > 0) {
                        GameCanvas2.firstRow = Math.min(GameCanvas2.firstRow,
                                GameCanvas2.selectedIndex - 1);
                    }

                    GameCanvas2.scrollOffset = 0;
                }
                break;
            case 5:
            case 10:
                // A row already at its maximum does not open the dialog.
                if (GameData.levels[GameCanvas2.selectedIndex] == GameData2.maxLevels[GameCanvas2.selectedIndex]) {
                    toastTimer = 15;
                    toastText = GameStrings.resultMessages[3];
                } else {
                    // Opens the dialog at once; its prepare step loads this row's costs.
                    screen = 14;
                    changeScreen();
                }
                break;
            case 8:
                if (GameCanvas2.selectedIndex < GameCanvas2.rowsTotal - 1) {
                    GameCanvas2.selectedIndex++;
                    if (GameCanvas2.selectedIndex < GameCanvas2.rowsTotal - 1) {
                        GameCanvas2.firstRow = Math.max(GameCanvas2.firstRow,
                                GameCanvas2.selectedIndex - GameCanvas2.visibleRows + 2);
                    }

                    GameCanvas2.scrollOffset = 0;
                }
                break;
            case 11:
                toastTimer = 0;
                screen = 41;
                transitionFrames = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Shrinks the page to the same inset box as the other dialogs and loads the costs for the
     * selected weapon's next level.
     */
    private void prepareUpgradeDialog() {
        panelW = baseWidth - 32;
        panelH = baseHeight - GameCanvas2.rowHeight * 3;
        panelX = baseX + 16;
        panelY = baseY + (GameCanvas2.rowHeight << 1);
        costs = GameBalance.getWeaponUpgradeCosts(GameCanvas2.selectedIndex);
    }

    /**
     * Draws the upgrade list at full size, then the inset dialog with the weapon, its level and
     * attack before and after the upgrade, and the cost lines.
     */
    private void drawUpgradeDialog(Graphics g) {
        // Keeps the inset top taken before the full-size swap; the dialog title and lines start
        // from it.
        int titleY = panelY;
        panelW = baseWidth;
        panelH = baseHeight;
        panelX = baseX;
        panelY = baseY;
        drawUpgradeList(g);
        panelW = baseWidth - 32;
        panelH = baseHeight - GameCanvas2.rowHeight * 3;
        panelX = baseX + 16;
        panelY = baseY + (GameCanvas2.rowHeight << 1);
        MathUtil.drawTiled(g,
                GameCanvas2.ui1Image,
                panelX,
                panelY,
                panelW,
                panelH);
        g.setFont(GameCanvas2.font);
        MathUtil.drawShadowText(g,
                GameStrings.actionMenuItems[4],
                panelX + 24,
                titleY - ((GameCanvas2.rowHeight - 20) >> 1)
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT,
                0xffffff,
                0x646045);
        g.drawImage(ImageBank.images[GameCanvas2.menu3Image],
                panelX + 9,
                titleY - ((GameCanvas2.rowHeight - 20) >> 1) + 7,
                Graphics.TOP | Graphics.LEFT);
        int lineY = titleY + GameCanvas2.rowHeight;
        g.setClip(panelX + 16,
                lineY + 2,
                16,
                16);
        if (GameCanvas2.selectedIndex == 0) {
            g.drawImage(ImageBank.images[GameCanvas2.iconImage],
                    panelX + 16 - 64,
                    lineY + 2,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(ImageBank.images[GameCanvas2.iconImage],
                    panelX + 16 - ((GameCanvas2.selectedIndex - 1) << 4),
                    lineY + 2 - 32,
                    Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(panelX, panelY, panelW, panelH);
        g.setColor(0x2f4758);
        // Weapon name beside its icon on the first line.
        g.drawString(GameStrings.weaponTypeNames[GameCanvas2.selectedIndex],
                panelX + 36,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        lineY = lineY + GameCanvas2.rowHeight;
        g.drawString("Lv  " + GameData.levels[GameCanvas2.selectedIndex],
                panelX + 16,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        int arrowX = panelX + 18
                + GameCanvas2.font.stringWidth("Lv  " + GameData.levels[GameCanvas2.selectedIndex]);
        g.fillTriangle(arrowX,
                lineY + GameCanvas2.textBaseline + 2,
                arrowX,
                lineY + GameCanvas2.textBaseline + 10,
                arrowX + 7,
                lineY + GameCanvas2.textBaseline + 6);
        g.drawString((GameData.levels[GameCanvas2.selectedIndex] + 1) + "",
                arrowX + 9,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        lineY = lineY + GameCanvas2.rowHeight;
        // Attack now, an arrow, then the attack weaponAttack gives for the next level.
        g.drawString(GameStrings.statNames[1]
                + "  "
                + GameData.weaponAttack(GameCanvas2.selectedIndex,
                        GameData.levels[GameCanvas2.selectedIndex]),
                panelX + 16,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        arrowX = panelX + 18 + GameCanvas2.font.stringWidth(GameStrings.statNames[1]
                + "  "
                + GameData.weaponAttack(GameCanvas2.selectedIndex, GameData.levels[GameCanvas2.selectedIndex]));
        g.fillTriangle(arrowX,
                lineY + GameCanvas2.textBaseline + 2,
                arrowX,
                lineY + GameCanvas2.textBaseline + 10,
                arrowX + 7,
                lineY + GameCanvas2.textBaseline + 6);
        g.drawString(GameData.weaponAttack(GameCanvas2.selectedIndex, GameData.levels[GameCanvas2.selectedIndex] + 1) + "",
                arrowX + 9,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        lineY = lineY + GameCanvas2.rowHeight;
        g.drawString("需要:",
                panelX + 16,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        lineY = lineY + GameCanvas2.rowHeight;
        // Recomputed with the cost lines below; onUpgradeDialogKey reads it.
        allAffordable = true;

        for (short itemIdx = 0; itemIdx < 9; itemIdx++) {
            if (costs[itemIdx] > 0) {
                g.setClip(panelX + 8,
                        lineY + GameCanvas2.textBaseline,
                        16,
                        16);
                g.drawImage(ImageBank.images[GameCanvas2.ksImage],
                        panelX + 8 - (itemIdx << 4),
                        lineY + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(panelX, panelY, panelW, panelH);
                g.drawString(GameStrings.resourceNames[itemIdx],
                        panelX + 28,
                        lineY + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.LEFT);
                // Owned amount right-aligned at the panel edge, the cost right-aligned just left
                // of it, so they read cost/owned.
                g.drawString("/" + GameData.resourceAmounts[itemIdx],
                        panelX + panelW - 8,
                        lineY + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.RIGHT);
                if (costs[itemIdx] > GameData.resourceAmounts[itemIdx]) {
                    allAffordable = false;
                    g.setColor(0xff0000);
                    g.drawString(costs[itemIdx] + "",
                            panelX
                                    + panelW
                                    - 8
                                    - GameCanvas2.font.stringWidth("/"
                                            + GameData.resourceAmounts[itemIdx]),
                            lineY + GameCanvas2.textBaseline,
                            Graphics.TOP | Graphics.RIGHT);
                    g.setColor(0x2f4758);
                } else {
                    g.drawString(costs[itemIdx] + "",
                            panelX
                                    + panelW
                                    - 8
                                    - GameCanvas2.font.stringWidth("/"
                                            + GameData.resourceAmounts[itemIdx]),
                            lineY + GameCanvas2.textBaseline,
                            Graphics.TOP | Graphics.RIGHT);
                }

                lineY = lineY + GameCanvas2.rowHeight;
            }
        }
    }

    /**
     * Select pays the costs and raises the weapon level when affordable, or sets the shortage
     * toast when not; either way the list is reopened without a fade. Back reopens the list.
     */
    private void onUpgradeDialogKey(int keyCode) {
        if (transitionFrames != 0) {
            return;
        }
        switch (keyCode) {
            case 5:
            case 10:
                if (allAffordable) {
                    for (int itemIdx = 8; itemIdx >= 0; itemIdx--) {
                        if (costs[itemIdx] > 0) {
                            GameData.consume(itemIdx, costs[itemIdx]);
                        }
                    }

                    // Rebuilds the list labels for the new level's costs.
                    GameData.levels[GameCanvas2.selectedIndex]++;
                    prepareUpgradeList();
                } else {
                    toastTimer = 15;
                    // The toast is set before changeScreen, which does not touch it, so it appears
                    // on the reopened list.
                    toastText = GameStrings.resultMessages[2];
                }

                screen = 8;
                changeScreen();
                break;
            case 11:
                screen = 8;
                changeScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the defence upgrade page like the hull page, with its own level limits: an arrow to
     * the next level below 7, an arrow to Max at 7, and only Max from 8 on.
     */
    private void drawDefenceUpgrade(Graphics g) {
        MathUtil.drawTiled(g,
                GameCanvas2.ui1Image,
                panelX,
                panelY,
                panelW,
                panelH);
        g.setFont(GameCanvas2.font);
        MathUtil.drawShadowText(g,
                GameStrings.actionMenuItems[5],
                panelX + 24,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1)
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT,
                0xffffff,
                0x646045);
        g.drawImage(ImageBank.images[GameCanvas2.menu3Image],
                panelX + 9,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1) + 7,
                Graphics.TOP | Graphics.LEFT);
        g.setColor(0x2f4758);
        g.drawLine(panelX + 2,
                panelY + (GameCanvas2.rowHeight << 1),
                panelX + panelW - 2,
                panelY + (GameCanvas2.rowHeight << 1));
        g.drawLine(panelX + 2,
                panelY + panelH - GameCanvas2.rowHeight,
                panelX + panelW - 2,
                panelY + panelH - GameCanvas2.rowHeight);
        g.drawImage(ImageBank.images[GameCanvas2.okImage],
                panelX + 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(ImageBank.images[GameCanvas2.backImage],
                panelX + panelW - 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.RIGHT);
        if (GameData.defenseLevel < 7) {
            g.drawString("Lv " + GameData.defenseLevel,
                    panelX + 16,
                    panelY + (GameCanvas2.rowHeight << 1) + 6,
                    Graphics.TOP | Graphics.LEFT);
            int arrowX = panelX + 18
                    + GameCanvas2.font.stringWidth("Lv " + GameData.defenseLevel);
            g.fillTriangle(arrowX,
                    panelY + (GameCanvas2.rowHeight << 1) + 6
                            + (GameCanvas2.fontHeight - 8 >> 1),
                    arrowX,
                    panelY + (GameCanvas2.rowHeight << 1) + 6
                            + (GameCanvas2.fontHeight - 8 >> 1) + 8,
                    arrowX + 7,
                    panelY + (GameCanvas2.rowHeight << 1) + 6
                            + (GameCanvas2.fontHeight - 8 >> 1) + 4);
            g.drawString((GameData.defenseLevel + 1) + "",
                    arrowX + 9,
                    panelY + (GameCanvas2.rowHeight << 1) + 6,
                    Graphics.TOP | Graphics.LEFT);
        } else if (GameData.defenseLevel == 7) {
            g.drawString("Lv " + GameData.defenseLevel,
                    panelX + 16,
                    panelY + (GameCanvas2.rowHeight << 1) + 6,
                    Graphics.TOP | Graphics.LEFT);
            int arrowX = panelX + 18
                    + GameCanvas2.font.stringWidth("Lv " + GameData.defenseLevel);
            g.fillTriangle(arrowX,
                    panelY + (GameCanvas2.rowHeight << 1) + 6
                            + (GameCanvas2.fontHeight - 8 >> 1),
                    arrowX,
                    panelY + (GameCanvas2.rowHeight << 1) + 6
                            + (GameCanvas2.fontHeight - 8 >> 1) + 8,
                    arrowX + 7,
                    panelY + (GameCanvas2.rowHeight << 1) + 6
                            + (GameCanvas2.fontHeight - 8 >> 1) + 4);
            g.drawString("Lv Max",
                    arrowX + 9,
                    panelY + (GameCanvas2.rowHeight << 1) + 6,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString("Lv Max",
                    panelX + 16,
                    panelY + (GameCanvas2.rowHeight << 1) + 6,
                    Graphics.TOP | Graphics.LEFT);
        }

        // Costs are listed only below level 8.
        if (GameData.defenseLevel < 8) {
            g.drawString("需要:",
                    panelX + 16,
                    panelY + GameCanvas2.rowHeight * 3 + 6,
                    Graphics.TOP | Graphics.LEFT);
            // Cost lines here are rowHeight apart.
            int itemY = panelY + (GameCanvas2.rowHeight << 2) + 6;
            allAffordable = true;

            for (short itemIdx = 0; itemIdx < 9; itemIdx++) {
                if (costs[itemIdx] > 0) {
                    g.setClip(panelX + 16, itemY, 16, 16);
                    g.drawImage(ImageBank.images[GameCanvas2.ksImage],
                            panelX + 16 - (itemIdx << 4),
                            itemY,
                            Graphics.TOP | Graphics.LEFT);
                    g.setClip(panelX, panelY, panelW, panelH);
                    g.drawString(GameStrings.resourceNames[itemIdx],
                            panelX + 36,
                            itemY,
                            Graphics.TOP | Graphics.LEFT);
                    g.drawString("/" + GameData.resourceAmounts[itemIdx],
                            panelX + (panelW * 3 >> 2),
                            itemY,
                            Graphics.TOP | Graphics.LEFT);
                    if (costs[itemIdx] > GameData.resourceAmounts[itemIdx]) {
                        allAffordable = false;
                        g.setColor(0xff0000);
                    }

                    g.drawString(costs[itemIdx] + "",
                            panelX + (panelW * 3 >> 2),
                            itemY,
                            Graphics.TOP | Graphics.RIGHT);
                    g.setColor(0x2f4758);
                    itemY = itemY + GameCanvas2.rowHeight;
                }
            }

            if (allAffordable) {
                g.drawString("是",
                        panelX + 36,
                        itemY,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString("否",
                        panelX + 36,
                        itemY + GameCanvas2.rowHeight,
                        Graphics.TOP | Graphics.LEFT);
                g.drawImage(ImageBank.images[GameCanvas2.ui8Image],
                        panelX + 16,
                        itemY + 2 + upgradeChoice * GameCanvas2.rowHeight,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(GameStrings.resultMessages[2], panelX + 16, itemY, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (transitionFrames != 0) {
            MathUtil.fadeRect(g, 0, 0, 240, 320, 0, transitionFrames);
        }
    }

    /**
     * Handles the defence page like the hull page: choice toggle while affordable, upgrade or
     * leave on select, leave on back, with every exit fading out through screen 41. Keys are
     * dropped during a fade.
     */
    private void onDefenceUpgradeKey(int keyCode) {
        if (transitionFrames != 0) {
            return;
        }
        switch (keyCode) {
            case 2:
                if (allAffordable) {
                    upgradeChoice = (upgradeChoice + 1) % 2;
                }
                break;
            case 5:
            case 10:
                if (GameData.defenseLevel < 8) {
                    if (allAffordable) {
                        if (upgradeChoice == 0) {
                            for (int itemIdx = 8; itemIdx >= 0; itemIdx--) {
                                if (costs[itemIdx] > 0) {
                                    GameData.consume(itemIdx, costs[itemIdx]);
                                }
                            }

                            // Loads the next level's costs so the page redraws for it; reaching
                            // level 8 leaves.
                            GameData.defenseLevel++;
                            costs = GameBalance.getDefenseUpgradeCosts();
                            if (GameData.defenseLevel == 8) {
                                screen = 41;
                                transitionFrames = 2;
                            }
                        } else {
                            screen = 41;
                            transitionFrames = 2;
                        }
                    } else {
                        screen = 41;
                        transitionFrames = 2;
                    }
                }
                break;
            case 8:
                if (allAffordable) {
                    upgradeChoice = (upgradeChoice + 1) % 2;
                }
                break;
            case 11:
                screen = 41;
                transitionFrames = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Builds the unit build list: row n is unit n + 1, labeled with its build costs against the
     * owned amounts.
     */
    private void prepareCraftList() {
        GameCanvas2.textFont = GameCanvas2.font;
        GameCanvas2.rowX = 8;
        GameCanvas2.rowTop = GameCanvas2.rowHeight << 1;
        GameCanvas2.rowContentWidth = panelW - 16;
        GameCanvas2.listAreaHeight = panelH - GameCanvas2.rowHeight * 3;
        GameCanvas2.rowStep = (byte) (GameCanvas2.rowHeight << 1);
        // One row per unit; row n maps to unit n + 1 in heldCounts and weaponTypeNames.
        GameCanvas2.rowsTotal = GameData.unitCount;
        GameCanvas2.visibleRows = (byte) (GameCanvas2.listAreaHeight / GameCanvas2.rowStep);
        GameCanvas2.scrollSpeed = 2;
        GameCanvas2.gap = GameCanvas2.listAreaHeight - GameCanvas2.visibleRows * GameCanvas2.rowStep >> 1;
        GameCanvas2.scrollbarWidth = 6;
        GameCanvas2.listHeight = GameCanvas2.listAreaHeight - (GameCanvas2.gap << 1);
        // Returning from the quantity dialog keeps the selection.
        if (prevScreen != 7) {
            GameCanvas2.selectedIndex = 0;
            GameCanvas2.firstRow = 0;
        }

        GameCanvas2.textWidth = GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 24;
        GameCanvas2.textLimits = new int[GameCanvas2.rowsTotal];
        GameCanvas2.labels = new String[GameCanvas2.rowsTotal];

        for (int row = GameCanvas2.rowsTotal - 1; row >= 0; row--) {
            // costs is reused per row and ends with unit 1's build costs; prepareCraftQuantity
            // reloads the chosen unit's.
            costs = GameBalance.getBuildCosts(row + 1);
            GameCanvas2.labels[row] = "需要:";

            for (short itemIdx = 0; itemIdx < 9; itemIdx++) {
                if (costs[itemIdx] > 0) {
                    if (!GameCanvas2.labels[row].equals("需要:")) {
                        GameCanvas2.labels[row] = GameCanvas2.labels[row] + "  ";
                    }

                    GameCanvas2.labels[row] = GameCanvas2.labels[row]
                            + GameStrings.resourceNames[itemIdx]
                            + "  "
                            + costs[itemIdx]
                            + "/"
                            + GameData.resourceAmounts[itemIdx];
                }
            }

            if (GameCanvas2.textFont.stringWidth(GameCanvas2.labels[row]) > GameCanvas2.textWidth) {
                GameCanvas2.textLimits[row] = 1;
                while (GameCanvas2.textFont.stringWidth(
                        GameCanvas2.labels[row].substring(0, GameCanvas2.textLimits[row]).concat("...")
                ) <= GameCanvas2.textWidth) {
                    GameCanvas2.textLimits[row]++;
                }
                GameCanvas2.textLimits[row]--;
            } else {
                GameCanvas2.textLimits[row] = 0;
            }
        }
    }

    /**
     * Draws the build list: per row an icon, the unit name with its held count, marked once it
     * reaches 99, and the cost label on the second line.
     */
    private void drawUnitBuildList(Graphics g) {
        MathUtil.drawTiled(g,
                GameCanvas2.ui1Image,
                panelX,
                panelY,
                panelW,
                panelH);
        g.setFont(GameCanvas2.font);
        MathUtil.drawShadowText(g,
                GameStrings.actionMenuItems[7],
                panelX + 24,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1)
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT,
                0xffffff,
                0x646045);
        g.drawImage(ImageBank.images[GameCanvas2.menu3Image],
                panelX + 9,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1) + 7,
                Graphics.TOP | Graphics.LEFT);
        g.setColor(0x2f4758);
        g.drawLine(panelX + 2,
                panelY + (GameCanvas2.rowHeight << 1),
                panelX + panelW - 2,
                panelY + (GameCanvas2.rowHeight << 1));
        g.drawLine(panelX + 2,
                panelY + panelH - GameCanvas2.rowHeight,
                panelX + panelW - 2,
                panelY + panelH - GameCanvas2.rowHeight);
        g.drawImage(ImageBank.images[GameCanvas2.okImage],
                panelX + 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(ImageBank.images[GameCanvas2.backImage],
                panelX + panelW - 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.RIGHT);
        g.drawString((GameCanvas2.selectedIndex + 1) + "/" + GameData.unitCount,
                panelX + panelW - 16,
                panelY + GameCanvas2.rowHeight
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.RIGHT);
        g.setColor(0xffe15a);
        g.fillRect(panelX + GameCanvas2.rowX,
                panelY + GameCanvas2.rowTop
                        + GameCanvas2.gap + (GameCanvas2.selectedIndex - GameCanvas2.firstRow) * GameCanvas2.rowStep,
                GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 4,
                GameCanvas2.rowStep);
        GameCanvas2.lastRow = Math.min(GameCanvas2.firstRow + GameCanvas2.visibleRows, GameCanvas2.rowsTotal);

        for (int row = GameCanvas2.firstRow; row < GameCanvas2.lastRow; row++) {
            GameCanvas2.rowY = panelY
                    + GameCanvas2.rowTop
                    + GameCanvas2.gap
                    + (row - GameCanvas2.firstRow) * GameCanvas2.rowStep;
            MathUtil.drawTiled(g,
                    GameCanvas2.ui5Image,
                    panelX + GameCanvas2.rowX + 2,
                    GameCanvas2.rowY + 2,
                    GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 8,
                    GameCanvas2.rowStep - 4);
            g.setClip(panelX + 16,
                    GameCanvas2.rowY + 4,
                    16,
                    16);
            // Icon at column row + 2 of the second band, the held-count icon the character page
            // uses.
            g.drawImage(ImageBank.images[GameCanvas2.iconImage],
                    panelX + 16 - 32 - (row << 4),
                    GameCanvas2.rowY + 4 - 16,
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(panelX, panelY, panelW, panelH);
            g.setColor(0x646045);
            g.drawString(GameStrings.weaponTypeNames[row + 1],
                    panelX + 36,
                    GameCanvas2.rowY + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.LEFT);
            // 99 is the held limit; onCraftListKey and onQuantityKey keep counts from passing it.
            if (GameData.heldCounts[row + 1] < 99) {
                g.drawString(GameData.heldCounts[row + 1] + "",
                        panelX + 40 + GameCanvas2.font.stringWidth(GameStrings.weaponTypeNames[row + 1]),
                        GameCanvas2.rowY + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(GameData.heldCounts[row + 1] + "(Max)",
                        panelX + 40 + GameCanvas2.font.stringWidth(GameStrings.weaponTypeNames[row + 1]),
                        GameCanvas2.rowY + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.LEFT);
            }

            GameCanvas2.drawScrollingLabel(g,
                    panelX + 16,
                    GameCanvas2.rowY + GameCanvas2.rowHeight,
                    row);
        }

        g.setClip(panelX, panelY, panelW, panelH);
        MathUtil.drawScrollBar(g,
                panelX + panelW - GameCanvas2.rowX - GameCanvas2.scrollbarWidth,
                panelY + GameCanvas2.rowTop + GameCanvas2.gap,
                GameCanvas2.scrollbarWidth,
                GameCanvas2.listHeight,
                GameCanvas2.firstRow,
                GameCanvas2.lastRow,
                GameCanvas2.rowsTotal);
        if (transitionFrames != 0) {
            MathUtil.fadeRect(g, 0, 0, 240, 320, 0, transitionFrames);
        }
    }

    /**
     * Moves the selection; select opens the quantity dialog when the unit is held fewer than 99
     * times; back fades out to the owner.
     */
    private void onCraftListKey(int keyCode) {
        if (transitionFrames != 0) {
            return;
        }
        switch (keyCode) {
            case 2:
                if (GameCanvas2.selectedIndex > 0) {
                    GameCanvas2.selectedIndex--;
                    if (GameCanvas2.selectedIndex > 0) {
                        GameCanvas2.firstRow = Math.min(GameCanvas2.firstRow,
                                GameCanvas2.selectedIndex - 1);
                    }

                    GameCanvas2.scrollOffset = 0;
                }
                break;
            case 5:
            case 10:
                if (GameData.heldCounts[GameCanvas2.selectedIndex + 1] < 99) {
                    screen = 7;
                    changeScreen();
                }
                break;
            case 8:
                if (GameCanvas2.selectedIndex < GameCanvas2.rowsTotal - 1) {
                    GameCanvas2.selectedIndex++;
                    if (GameCanvas2.selectedIndex < GameCanvas2.rowsTotal - 1) {
                        GameCanvas2.firstRow = Math.max(GameCanvas2.firstRow,
                                GameCanvas2.selectedIndex - GameCanvas2.visibleRows + 2);
                    }

                    GameCanvas2.scrollOffset = 0;
                }
                break;
            case 11:
                screen = 41;
                transitionFrames = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Shrinks the page to the inset dialog, starts at quantity 1 and loads the chosen unit's build
     * costs.
     */
    private void prepareCraftQuantity() {
        panelW = baseWidth - 32;
        panelH = baseHeight - GameCanvas2.rowHeight * 3;
        panelX = baseX + 16;
        panelY = baseY + (GameCanvas2.rowHeight << 1);
        quantity = 1;
        costs = GameBalance.getBuildCosts(GameCanvas2.selectedIndex + 1);
    }

    /**
     * Draws the build list at full size, then the inset quantity dialog: unit, held count,
     * quantity between two arrows, and the total costs for that quantity.
     */
    private void drawCraftQuantity(Graphics g) {
        int titleY = panelY;
        // Width kept for a two-digit quantity; the left arrow is placed beyond it.
        int numberWidth = GameCanvas2.font.stringWidth("88");
        panelW = baseWidth;
        panelH = baseHeight;
        panelX = baseX;
        panelY = baseY;
        drawUnitBuildList(g);
        panelW = baseWidth - 32;
        panelH = baseHeight - GameCanvas2.rowHeight * 3;
        panelX = baseX + 16;
        panelY = baseY + (GameCanvas2.rowHeight << 1);
        MathUtil.drawTiled(g,
                GameCanvas2.ui1Image,
                panelX,
                panelY,
                panelW,
                panelH);
        g.setFont(GameCanvas2.font);
        MathUtil.drawShadowText(g,
                GameStrings.actionMenuItems[9],
                panelX + 24,
                titleY - ((GameCanvas2.rowHeight - 20) >> 1)
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT,
                0xffffff,
                0x646045);
        g.drawImage(ImageBank.images[GameCanvas2.menu3Image],
                panelX + 9,
                titleY - ((GameCanvas2.rowHeight - 20) >> 1) + 7,
                Graphics.TOP | Graphics.LEFT);
        int lineY = titleY + GameCanvas2.rowHeight;
        g.setClip(panelX + 16, lineY + 2, 16, 16);
        g.drawImage(ImageBank.images[GameCanvas2.iconImage],
                panelX + 16 - 32 - (GameCanvas2.selectedIndex << 4),
                lineY + 2 - 16,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(panelX, panelY, panelW, panelH);
        g.setColor(0x2f4758);
        g.drawString(GameStrings.weaponTypeNames[GameCanvas2.selectedIndex + 1],
                panelX + 36,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        lineY = lineY + GameCanvas2.rowHeight;
        g.drawString("持有:",
                panelX + 16,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        g.drawString("" + GameData.heldCounts[GameCanvas2.selectedIndex + 1],
                panelX + panelW - 24,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.RIGHT);
        lineY = lineY + GameCanvas2.rowHeight;
        g.drawString("數量:",
                panelX + 16,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        g.drawString("" + quantity,
                panelX + panelW - 24,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.RIGHT);
        // Right arrow at the panel's right edge; the left arrow sits past the two-digit number
        // area.
        g.fillTriangle(panelX + panelW - 16, lineY + 9,
                panelX + panelW - 22, lineY + 6,
                panelX + panelW - 22, lineY + 13);
        g.fillTriangle(panelX + panelW - 26 - numberWidth, lineY + 6,
                panelX + panelW - 26 - numberWidth, lineY + 13,
                panelX + panelW - 32 - numberWidth, lineY + 9);
        lineY = lineY + GameCanvas2.rowHeight;
        g.drawString("需要:",
                panelX + 16,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        lineY = lineY + GameCanvas2.rowHeight;
        allAffordable = true;

        for (short itemIdx = 0; itemIdx < 9; itemIdx++) {
            if (costs[itemIdx] > 0) {
                g.setClip(panelX + 16,
                        lineY + GameCanvas2.textBaseline,
                        16,
                        16);
                g.drawImage(ImageBank.images[GameCanvas2.ksImage],
                        panelX + 16 - (itemIdx << 4),
                        lineY + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(panelX, panelY, panelW, panelH);
                g.drawString(GameStrings.resourceNames[itemIdx],
                        panelX + 36,
                        lineY + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString("/" + GameData.resourceAmounts[itemIdx],
                        panelX + panelW - 16,
                        lineY + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.RIGHT);
                // Totals scale with quantity: a cost of 3 at quantity 4 needs 12.
                if (costs[itemIdx] * quantity > GameData.resourceAmounts[itemIdx]) {
                    allAffordable = false;
                    g.setColor(0xff0000);
                    g.drawString(costs[itemIdx] * quantity + "",
                            panelX + panelW - 16
                                    - GameCanvas2.font.stringWidth("/" + GameData.resourceAmounts[itemIdx]),
                            lineY + GameCanvas2.textBaseline,
                            Graphics.TOP | Graphics.RIGHT);
                    g.setColor(0x2f4758);
                } else {
                    g.drawString(costs[itemIdx] * quantity + "",
                            panelX + panelW - 16
                                    - GameCanvas2.font.stringWidth("/" + GameData.resourceAmounts[itemIdx]),
                            lineY + GameCanvas2.textBaseline,
                            Graphics.TOP | Graphics.RIGHT);
                }

                lineY = lineY + GameCanvas2.rowHeight;
            }
        }

        // A shortage message when any total is not covered, otherwise hint text 9.
        if (!allAffordable) {
            g.setColor(0xff0000);
            g.drawString(GameStrings.resultMessages[2], panelX + 16, lineY + GameCanvas2.textBaseline, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x2f4758);
        } else {
            g.drawString(GameStrings.hintTexts[9], panelX + 16, lineY + GameCanvas2.textBaseline, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Left and right change the quantity, select builds when affordable, and both select and back
     * return to the build list without a fade.
     */
    private void onQuantityKey(int keyCode) {
        if (transitionFrames != 0) {
            return;
        }
        switch (keyCode) {
            case 4:
                // Quantity stays at least 1.
                if (quantity > 1) {
                    quantity--;
                }
                break;
            case 5:
            case 10:
                if (allAffordable) {
                    // Pays each cost times quantity, then adds quantity to the held count.
                    for (int itemIdx = 8; itemIdx >= 0; itemIdx--) {
                        if (costs[itemIdx] > 0) {
                            GameData.consume(itemIdx, costs[itemIdx] * quantity);
                        }
                    }

                    GameData.heldCounts[GameCanvas2.selectedIndex + 1] += quantity;
                }

                // Select returns to the list whether or not anything was built.
                screen = 13;
                changeScreen();
                break;
            case 6:
                // Caps held plus quantity at 99: holding 95, quantity stops at 4.
                if (quantity + GameData.heldCounts[GameCanvas2.selectedIndex + 1] < 99) {
                    quantity++;
                }
                break;
            case 11:
                screen = 13;
                changeScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the equip list: row n is unit n + 1, labeled with its held count.
     */
    private void prepareEquipList() {
        GameCanvas2.textFont = GameCanvas2.font;
        GameCanvas2.rowX = 8;
        GameCanvas2.rowTop = GameCanvas2.rowHeight << 1;
        GameCanvas2.rowContentWidth = panelW - 16;
        GameCanvas2.listAreaHeight = panelH - GameCanvas2.rowHeight * 3;
        GameCanvas2.rowStep = (byte) (GameCanvas2.rowHeight << 1);
        GameCanvas2.rowsTotal = GameData.unitCount;
        GameCanvas2.visibleRows = (byte) (GameCanvas2.listAreaHeight / GameCanvas2.rowStep);
        GameCanvas2.scrollSpeed = 2;
        GameCanvas2.gap = GameCanvas2.listAreaHeight - GameCanvas2.visibleRows * GameCanvas2.rowStep >> 1;
        GameCanvas2.scrollbarWidth = 6;
        GameCanvas2.listHeight = GameCanvas2.listAreaHeight - (GameCanvas2.gap << 1);
        // The equip list always starts at its first row.
        GameCanvas2.selectedIndex = 0;
        GameCanvas2.firstRow = 0;
        GameCanvas2.textWidth = GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 24;
        GameCanvas2.textLimits = new int[GameCanvas2.rowsTotal];
        GameCanvas2.labels = new String[GameCanvas2.rowsTotal];

        for (int row = GameCanvas2.rowsTotal - 1; row >= 0; row--) {
            // Label is a fixed prefix and the held count.
            GameCanvas2.labels[row] = "持有: " + GameData.heldCounts[row + 1];
            if (GameCanvas2.textFont.stringWidth(GameCanvas2.labels[row]) > GameCanvas2.textWidth) {
                GameCanvas2.textLimits[row] = 1;
                while (GameCanvas2.textFont.stringWidth(
                        GameCanvas2.labels[row].substring(0, GameCanvas2.textLimits[row]).concat("...")
                ) <= GameCanvas2.textWidth) {
                    GameCanvas2.textLimits[row]++;
                }
                GameCanvas2.textLimits[row]--;
            } else {
                GameCanvas2.textLimits[row] = 0;
            }
        }
    }

    /**
     * Draws the equip list: per row an icon, the unit name with its level or a maximum mark, and
     * the held label on the second line.
     */
    private void drawEquipList(Graphics g) {
        MathUtil.drawTiled(g,
                GameCanvas2.ui1Image,
                panelX,
                panelY,
                panelW,
                panelH);
        g.setFont(GameCanvas2.font);
        MathUtil.drawShadowText(g,
                GameStrings.actionMenuItems[6],
                panelX + 24,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1)
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT,
                0xffffff,
                0x646045);
        g.drawImage(ImageBank.images[GameCanvas2.menu3Image],
                panelX + 9,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1) + 7,
                Graphics.TOP | Graphics.LEFT);
        g.setColor(0x2f4758);
        g.drawLine(panelX + 2,
                panelY + (GameCanvas2.rowHeight << 1),
                panelX + panelW - 2,
                panelY + (GameCanvas2.rowHeight << 1));
        g.drawLine(panelX + 2,
                panelY + panelH - GameCanvas2.rowHeight,
                panelX + panelW - 2,
                panelY + panelH - GameCanvas2.rowHeight);
        g.drawImage(ImageBank.images[GameCanvas2.okImage],
                panelX + 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(ImageBank.images[GameCanvas2.backImage],
                panelX + panelW - 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.RIGHT);
        g.drawString((GameCanvas2.selectedIndex + 1) + "/" + GameData.unitCount,
                panelX + panelW - 16,
                panelY + GameCanvas2.rowHeight
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.RIGHT);
        g.setColor(0xffe15a);
        g.fillRect(panelX + GameCanvas2.rowX,
                panelY + GameCanvas2.rowTop
                        + GameCanvas2.gap + (GameCanvas2.selectedIndex - GameCanvas2.firstRow) * GameCanvas2.rowStep,
                GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 4,
                GameCanvas2.rowStep);
        GameCanvas2.lastRow = Math.min(GameCanvas2.firstRow + GameCanvas2.visibleRows, GameCanvas2.rowsTotal);

        for (int row = GameCanvas2.firstRow; row < GameCanvas2.lastRow; row++) {
            GameCanvas2.rowY = panelY
                    + GameCanvas2.rowTop
                    + GameCanvas2.gap
                    + (row - GameCanvas2.firstRow) * GameCanvas2.rowStep;
            MathUtil.drawTiled(g,
                    GameCanvas2.ui5Image,
                    panelX + GameCanvas2.rowX + 2,
                    GameCanvas2.rowY + 2,
                    GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 8,
                    GameCanvas2.rowStep - 4);
            g.setClip(panelX + 16,
                    GameCanvas2.rowY + 4,
                    16,
                    16);
            g.drawImage(ImageBank.images[GameCanvas2.iconImage],
                    panelX + 16 - 32 - (row << 4),
                    GameCanvas2.rowY + 4 - 16,
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(panelX, panelY, panelW, panelH);
            g.setColor(0x646045);
            g.drawString(GameStrings.weaponTypeNames[row + 1],
                    panelX + 36,
                    GameCanvas2.rowY + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.LEFT);
            // Shows the unit's level, or the maximum mark once it reaches GameData2.maxLevels.
            if (GameData.levels[row + 1] < GameData2.maxLevels[row + 1]) {
                g.drawString("Lv " + GameData.levels[row + 1],
                        panelX + 40 + GameCanvas2.font.stringWidth(GameStrings.weaponTypeNames[row + 1]),
                        GameCanvas2.rowY + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString("Lv MAX",
                        panelX + 40 + GameCanvas2.font.stringWidth(GameStrings.weaponTypeNames[row + 1]),
                        GameCanvas2.rowY + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.LEFT);
            }

            GameCanvas2.drawScrollingLabel(g,
                    panelX + 16,
                    GameCanvas2.rowY + GameCanvas2.rowHeight,
                    row);
        }

        g.setClip(panelX, panelY, panelW, panelH);
        MathUtil.drawScrollBar(g,
                panelX + panelW - GameCanvas2.rowX - GameCanvas2.scrollbarWidth,
                panelY + GameCanvas2.rowTop + GameCanvas2.gap,
                GameCanvas2.scrollbarWidth,
                GameCanvas2.listHeight,
                GameCanvas2.firstRow,
                GameCanvas2.lastRow,
                GameCanvas2.rowsTotal);
        if (transitionFrames != 0) {
            MathUtil.fadeRect(g, 0, 0, 240, 320, 0, transitionFrames);
        }
    }

    /**
     * Moves the selection; select equips the unit and fades out, back fades out without equipping.
     * With quitFlag set both leave the menu, otherwise both return to the tab list.
     */
    private void onEquipKey(int keyCode) {
        if (transitionFrames != 0) {
            return;
        }
        switch (keyCode) {
            case 2:
                if (GameCanvas2.selectedIndex > 0) {
                    GameCanvas2.selectedIndex--;
                    if (GameCanvas2.selectedIndex > 0) {
                        GameCanvas2.firstRow = Math.min(GameCanvas2.firstRow,
                                GameCanvas2.selectedIndex - 1);
                    }

                    GameCanvas2.scrollOffset = 0;
                }
                break;
            case 5:
            case 10:
                // weaponIndex is the unit number, row + 1; the character page shows the unit rows
                // while it is above 0.
                GameData.weaponIndex = (byte) (GameCanvas2.selectedIndex + 1);
                if (quitFlag) {
                    screen = 41;
                } else {
                    screen = 0;
                }
                transitionFrames = 2;
                break;
            case 8:
                if (GameCanvas2.selectedIndex < GameCanvas2.rowsTotal - 1) {
                    GameCanvas2.selectedIndex++;
                    if (GameCanvas2.selectedIndex < GameCanvas2.rowsTotal - 1) {
                        GameCanvas2.firstRow = Math.max(GameCanvas2.firstRow,
                                GameCanvas2.selectedIndex - GameCanvas2.visibleRows + 2);
                    }

                    GameCanvas2.scrollOffset = 0;
                }
                break;
            case 11:
                if (quitFlag) {
                    screen = 41;
                } else {
                    screen = 0;
                }
                transitionFrames = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Builds the fusion list from owned gems that have a next level and at least five in stock,
     * each labeled with its source and result gem.
     */
    private void prepareFusionList() {
        GameCanvas2.textFont = GameCanvas2.font;
        GameCanvas2.rowX = 8;
        GameCanvas2.rowTop = GameCanvas2.rowHeight << 1;
        GameCanvas2.rowContentWidth = panelW - 16;
        GameCanvas2.listAreaHeight = panelH - GameCanvas2.rowHeight * 3;
        GameCanvas2.rowStep = (byte) (GameCanvas2.rowHeight << 1);
        GameCanvas2.rowsTotal = 0;
        // Maps list rows to item positions; only the first rowsTotal entries are filled.
        GameCanvas2.filteredRows = new int[GameData.itemCount];
        // gems that can still be fused and of which at least five are owned
        for (int item = 0; item < GameData.itemCount; item++) {
            // Ids 4, 9 and 14, and every id from 19 up, are left out, so each listed gem has a
            // next level, id + 1, in the same group of five.
            if (GameData.itemIds[item] >= 0 && GameData.itemIds[item] <= 18
                    && GameData.itemIds[item] != 4 && GameData.itemIds[item] != 9
                    && GameData.itemIds[item] != 14 && GameData.itemAmounts[item] >= 5) {
                GameCanvas2.filteredRows[GameCanvas2.rowsTotal] = item;
                GameCanvas2.rowsTotal++;
            }
        }
        GameCanvas2.visibleRows = (byte) (GameCanvas2.listAreaHeight / GameCanvas2.rowStep);
        GameCanvas2.scrollSpeed = 2;
        GameCanvas2.gap = GameCanvas2.listAreaHeight - GameCanvas2.visibleRows * GameCanvas2.rowStep >> 1;
        GameCanvas2.scrollbarWidth = 6;
        GameCanvas2.listHeight = GameCanvas2.listAreaHeight - (GameCanvas2.gap << 1);
        GameCanvas2.selectedIndex = 0;
        GameCanvas2.firstRow = 0;
        GameCanvas2.textWidth = GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 24;
        GameCanvas2.textLimits = new int[GameCanvas2.rowsTotal];
        GameCanvas2.labels = new String[GameCanvas2.rowsTotal];

        for (int row = GameCanvas2.rowsTotal - 1; row >= 0; row--) {
            String source = GameStrings.gemItemNames[GameData.itemIds[GameCanvas2.filteredRows[row]]];
            // The fused gem is the next id.
            String result = GameStrings.gemItemNames[GameData.itemIds[GameCanvas2.filteredRows[row]] + 1];
            // Fills the fixed template by replacing each %k<n>% marker: key 2 with the source name
            // and key 3 with the result name.
            StringBuffer buffer = new StringBuffer("5個%k2%可以合成1個%k3%。");
            // %k2% becomes the source gem name, %k3% the fused gem name
            int pos = 0;
            // After a replacement pos stays put, so scanning resumes at the first character of the
            // inserted name.
            while (pos < buffer.length()) {
                if (buffer.charAt(pos) == '%') {
                    if (buffer.charAt(pos + 1) == 'k') {
                        int length = 2;
                        int key = 0;
                        // Reads the digits after %k into key; length ends as 2 plus the digit
                        // count, 3 for %k2.
                        for (; pos + length < buffer.length() && Character.isDigit(buffer.charAt(pos + length)); length++) {
                            key = key * 10 + Character.digit(buffer.charAt(pos + length), 10);
                        }
                        if (key == 2) {
                            // Deletes from the % through the closing %: for %k2% that is pos to
                            // pos + 4.
                            buffer.delete(pos, pos + length + 1);
                            buffer.insert(pos, source);
                            continue;
                        }
                        if (key == 3) {
                            buffer.delete(pos, pos + length + 1);
                            buffer.insert(pos, result);
                            continue;
                        }
                        // Any other key is left in place and scanning moves on by one character.
                        pos++;
                        continue;
                    }
                    pos++;
                    continue;
                }
                pos++;
            }
            GameCanvas2.labels[row] = buffer.toString();
            if (GameCanvas2.textFont.stringWidth(GameCanvas2.labels[row]) > GameCanvas2.textWidth) {
                GameCanvas2.textLimits[row] = 1;
                while (GameCanvas2.textFont.stringWidth(
                        GameCanvas2.labels[row].substring(0, GameCanvas2.textLimits[row]).concat("...")
                ) <= GameCanvas2.textWidth) {
                    GameCanvas2.textLimits[row]++;
                }
                GameCanvas2.textLimits[row]--;
            } else {
                GameCanvas2.textLimits[row] = 0;
            }
        }
    }

    /**
     * Draws the fusion list: per row the gem icon, a name with the level change, and the template
     * label; an empty list shows a notice, and a toast and the fade may go on top.
     */
    private void drawFusionList(Graphics g) {
        MathUtil.drawTiled(g,
                GameCanvas2.ui1Image,
                panelX,
                panelY,
                panelW,
                panelH);
        g.setFont(GameCanvas2.font);
        MathUtil.drawShadowText(g,
                GameStrings.actionMenuItems[11],
                panelX + 24,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1)
                        + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT,
                0xffffff,
                0x646045);
        g.drawImage(ImageBank.images[GameCanvas2.menu3Image],
                panelX + 9,
                panelY - ((GameCanvas2.rowHeight - 20) >> 1) + 7,
                Graphics.TOP | Graphics.LEFT);
        g.setColor(0x2f4758);
        g.drawLine(panelX + 2,
                panelY + (GameCanvas2.rowHeight << 1),
                panelX + panelW - 2,
                panelY + (GameCanvas2.rowHeight << 1));
        g.drawLine(panelX + 2,
                panelY + panelH - GameCanvas2.rowHeight,
                panelX + panelW - 2,
                panelY + panelH - GameCanvas2.rowHeight);
        g.drawImage(ImageBank.images[GameCanvas2.okImage],
                panelX + 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(ImageBank.images[GameCanvas2.backImage],
                panelX + panelW - 2,
                panelY + panelH - 2,
                Graphics.BOTTOM | Graphics.RIGHT);
        if (GameCanvas2.rowsTotal == 0) {
            // The second-to-last gemItemNames entry is the empty-list notice.
            g.drawString(GameStrings.gemItemNames[GameStrings.gemItemNames.length - 2], panelX + (panelW >> 1), panelY + (GameCanvas2.rowHeight << 1) + ((panelH - 56) >> 1), Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            g.drawString((GameCanvas2.selectedIndex + 1) + "/" + GameCanvas2.rowsTotal,
                    panelX + panelW - 16,
                    panelY + GameCanvas2.rowHeight + GameCanvas2.textBaseline,
                    Graphics.TOP | Graphics.RIGHT);
            g.setColor(0xffe15a);
            g.fillRect(panelX + GameCanvas2.rowX,
                    panelY
                            + GameCanvas2.rowTop
                            + GameCanvas2.gap + (GameCanvas2.selectedIndex - GameCanvas2.firstRow) * GameCanvas2.rowStep,
                    GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 4,
                    GameCanvas2.rowStep);
            GameCanvas2.lastRow = Math.min(GameCanvas2.firstRow + GameCanvas2.visibleRows, GameCanvas2.rowsTotal);

            for (int row = GameCanvas2.firstRow; row < GameCanvas2.lastRow; row++) {
                GameCanvas2.rowY = panelY + GameCanvas2.rowTop + GameCanvas2.gap + (row - GameCanvas2.firstRow) * GameCanvas2.rowStep;
                MathUtil.drawTiled(g,
                        GameCanvas2.ui5Image,
                        panelX + GameCanvas2.rowX + 2,
                        GameCanvas2.rowY + 2,
                        GameCanvas2.rowContentWidth - GameCanvas2.scrollbarWidth - 8,
                        GameCanvas2.rowStep - 4);
                g.setClip(panelX + 16,
                        GameCanvas2.rowY + 4,
                        16,
                        16);
                // Same five-per-column icon mapping as drawIcon.
                g.drawImage(ImageBank.images[GameCanvas2.iconImage],
                        panelX + 16 - ((GameData.itemIds[GameCanvas2.filteredRows[row]] / 5) << 4),
                        GameCanvas2.rowY + 4,
                        Graphics.TOP | Graphics.LEFT);
                g.setColor(0x646045);
                g.setClip(panelX, panelY, panelW, panelH);
                // The name is picked by id / 5, counted back from the table end: id 7 gives 1 and
                // uses entry length - 4.
                g.drawString(GameStrings.gemItemNames[GameStrings.gemItemNames.length - 3 - GameData.itemIds[GameCanvas2.filteredRows[row]] / 5], panelX + 36, GameCanvas2.rowY + GameCanvas2.textBaseline, Graphics.TOP | Graphics.LEFT);
                // Level shown as id % 5 + 1 and the next as id % 5 + 2, so id 7 reads Lv 3, then
                // 4.
                g.drawString("Lv " + (GameData.itemIds[GameCanvas2.filteredRows[row]] % 5 + 1),
                        panelX
                                + 40
                                + GameCanvas2.font.stringWidth(GameStrings.gemItemNames[GameStrings.gemItemNames.length - 3 - GameData.itemIds[GameCanvas2.filteredRows[row]] / 5]),
                        GameCanvas2.rowY + GameCanvas2.textBaseline,
                        Graphics.TOP | Graphics.LEFT);
                int arrowX = panelX + 44
                        + GameCanvas2.font.stringWidth(GameStrings.gemItemNames[GameStrings.gemItemNames.length - 3 - GameData.itemIds[GameCanvas2.filteredRows[row]] / 5]
                                + "Lv " + (GameData.itemIds[GameCanvas2.filteredRows[row]] % 5 + 1));
                g.fillTriangle(arrowX,
                        GameCanvas2.rowY + 8,
                        arrowX,
                        GameCanvas2.rowY + 16,
                        arrowX + 7,
                        GameCanvas2.rowY + 12);
                g.drawString((GameData.itemIds[GameCanvas2.filteredRows[row]] % 5 + 2) + "", arrowX + 9, GameCanvas2.rowY + GameCanvas2.textBaseline, Graphics.TOP | Graphics.LEFT);
                GameCanvas2.drawScrollingLabel(g,
                        panelX + 16,
                        GameCanvas2.rowY + GameCanvas2.rowHeight,
                        row);
            }

            g.setClip(panelX, panelY, panelW, panelH);
            MathUtil.drawScrollBar(g,
                    panelX + panelW - GameCanvas2.rowX - GameCanvas2.scrollbarWidth,
                    panelY + GameCanvas2.rowTop + GameCanvas2.gap,
                    GameCanvas2.scrollbarWidth,
                    GameCanvas2.listHeight,
                    GameCanvas2.firstRow,
                    GameCanvas2.lastRow,
                    GameCanvas2.rowsTotal);
        }

        if (toastTimer > 0) {
            MathUtil.drawToast(g, toastText);
        }

        if (transitionFrames != 0) {
            MathUtil.fadeRect(g, 0, 0, 240, 320, 0, transitionFrames);
        }
    }

    /**
     * Moves the selection, opens the quantity dialog on select when the list is not empty, and
     * fades out to the owner on back.
     */
    private void onFusionKey(int keyCode) {
        Object marker = null;
        // The key is ignored when GameCanvas.verifyChecksum18 returns true.
        if (GameCanvas.verifyChecksum18()) {
            return;
        }
        if (transitionFrames != 0) {
            return;
        }
        switch (keyCode) {
            case 2:
                if (GameCanvas2.selectedIndex > 0) {
                    GameCanvas2.selectedIndex--;
                    if (GameCanvas2.selectedIndex > 0) {
                        GameCanvas2.firstRow = Math.min(GameCanvas2.firstRow,
                                GameCanvas2.selectedIndex - 1);
                    }

                    GameCanvas2.scrollOffset = 0;
                }
                break;
            case 5:
            case 10:
                if (GameCanvas2.rowsTotal > 0) {
                    screen = 15;
                    changeScreen();
                }
                break;
            case 8:
                if (GameCanvas2.selectedIndex < GameCanvas2.rowsTotal - 1) {
                    GameCanvas2.selectedIndex++;
                    if (GameCanvas2.selectedIndex < GameCanvas2.rowsTotal - 1) {
                        GameCanvas2.firstRow = Math.max(GameCanvas2.firstRow,
                                GameCanvas2.selectedIndex - GameCanvas2.visibleRows + 2);
                    }

                    GameCanvas2.scrollOffset = 0;
                }
                break;
            case 11:
                screen = 41;
                transitionFrames = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Shrinks the page to the inset dialog and starts at quantity 1.
     */
    private void prepareFusionQuantity() {
        panelW = baseWidth - 32;
        panelH = baseHeight - GameCanvas2.rowHeight * 3;
        panelX = baseX + 16;
        panelY = baseY + (GameCanvas2.rowHeight << 1);
        quantity = 1;
        costs = GameBalance.getWeaponUpgradeCosts(GameCanvas2.selectedIndex);
    }

    /**
     * Draws the fusion list at full size, then the inset dialog: result gem, quantity between
     * arrows, and the source gems needed against those owned.
     */
    private void drawFusionQuantity(Graphics g) {
        int titleY = panelY;
        int numberWidth = GameCanvas2.font.stringWidth("88");
        panelW = baseWidth;
        panelH = baseHeight;
        panelX = baseX;
        panelY = baseY;
        drawFusionList(g);
        panelW = baseWidth - 32;
        panelH = baseHeight - GameCanvas2.rowHeight * 3;
        panelX = baseX + 16;
        panelY = baseY + (GameCanvas2.rowHeight << 1);
        MathUtil.drawTiled(g,
                GameCanvas2.ui1Image,
                panelX,
                panelY,
                panelW,
                panelH);
        g.setFont(GameCanvas2.font);
        MathUtil.drawShadowText(g,
                GameStrings.actionMenuItems[12],
                panelX + 24,
                titleY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT,
                0xffffff,
                0x646045);
        g.drawImage(ImageBank.images[GameCanvas2.menu3Image],
                panelX + 9,
                titleY + 7,
                Graphics.TOP | Graphics.LEFT);
        int lineY = titleY + GameCanvas2.rowHeight;
        g.setClip(panelX + 16, lineY + 2, 16, 16);
        // Icon cell of the source gem's group; the name beside it is the result gem's.
        g.drawImage(ImageBank.images[GameCanvas2.iconImage],
                panelX + 16 - ((GameData.itemIds[GameCanvas2.filteredRows[GameCanvas2.selectedIndex]] / 5) << 4),
                lineY + 2,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(panelX, panelY, panelW, panelH);
        g.setColor(0x2f4758);
        g.drawString(GameStrings.gemItemNames[GameData.itemIds[GameCanvas2.filteredRows[GameCanvas2.selectedIndex]] + 1],
                panelX + 36,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        lineY = lineY + GameCanvas2.rowHeight;
        g.drawString("數量:",
                panelX + 16,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        g.drawString("" + quantity,
                panelX + panelW - 24,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.RIGHT);
        g.fillTriangle(panelX + panelW - 16, lineY + 9,
                panelX + panelW - 22, lineY + 6,
                panelX + panelW - 22, lineY + 13);
        g.fillTriangle(panelX + panelW - 26 - numberWidth, lineY + 6,
                panelX + panelW - 26 - numberWidth, lineY + 13,
                panelX + panelW - 32 - numberWidth, lineY + 9);
        lineY = lineY + GameCanvas2.rowHeight;
        g.drawString("需要:",
                panelX + 16,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        lineY = lineY + GameCanvas2.rowHeight;
        g.drawString(GameStrings.gemItemNames[GameData.itemIds[GameCanvas2.filteredRows[GameCanvas2.selectedIndex]]],
                panelX + 16,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.LEFT);
        // Needed versus owned: quantity 2 with 13 owned reads 10/13.
        g.drawString(quantity * 5 + "/" + GameData.itemAmounts[GameCanvas2.filteredRows[GameCanvas2.selectedIndex]],
                panelX + panelW - 16,
                lineY + GameCanvas2.textBaseline,
                Graphics.TOP | Graphics.RIGHT);
        lineY = lineY + GameCanvas2.rowHeight;
        g.drawString(GameStrings.hintTexts[9], panelX + 16, lineY + GameCanvas2.textBaseline, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Left and right set how many gems to make, select fuses and returns to the list, and back
     * returns without fusing.
     */
    private void onFusionQuantityKey(int keyCode) {
        Object marker = null;
        // The key is ignored when GameCanvas.verifyChecksum13 returns true.
        if (GameCanvas.verifyChecksum13()) {
            return;
        }
        if (transitionFrames != 0) {
            return;
        }
        switch (keyCode) {
            case 4:
                if (quantity > 1) {
                    quantity--;
                }
                break;
            case 5:
            case 10: {
                // Adds quantity of the next-level gem and passes quantity * 5 of the source gem to
                // removeItem. Then the fusion list is rebuilt without a fade, which resets the
                // selection because amounts changed.
                GameData.addItem((short) (GameData.itemIds[GameCanvas2.filteredRows[GameCanvas2.selectedIndex]] + 1), quantity);
                GameData.removeItem(GameData.itemIds[GameCanvas2.filteredRows[GameCanvas2.selectedIndex]], quantity * 5);
                screen = 9;
                changeScreen();
                break;
            }
            case 6:
                // Quantity is capped at owned / 5: with 13 owned it stops at 2.
                if (quantity < GameData.itemAmounts[GameCanvas2.filteredRows[GameCanvas2.selectedIndex]] / 5) {
                    quantity++;
                }
                break;
            case 11:
                // Back returns to the fusion list without a fade; the list is rebuilt and its
                // selection reset.
                screen = 9;
                changeScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the page already stored in screen as a fresh entry: prevScreen -1 lets the tab list
     * appear without a fade, and the tab highlight returns to the first tab.
     */
    public void reset() {
        prevScreen = -1;
        selectedRow = 0;
        changeScreen();
    }

    /**
     * Called once per frame. A positive transitionFrames is a fade-out started by a key handler.
     * When it counts down to 1, the screen being left releases its image. Then either control
     * passes to the owner (screen 41) or changeScreen opens the target. A negative value is a
     * fade-in counting up to 0. Every key handler except onHullUpgradeKey ignores input while it
     * is nonzero.
     */
    public void tick() {
        // Counts the toast down once per tick.
        if (toastTimer > 0) {
            toastTimer--;
        }

        // Fade-out trace: a handler sets 2, the next tick lowers it to 1 and switches pages, and
        // the new page's -2 fade-in reaches 0 after two more ticks.
        if (transitionFrames > 0) {
            transitionFrames--;
            if (transitionFrames == 1) {
                // Releases the image of the page being left, for the pages that hold one.
                if (prevScreen == 1) {
                    ImageBank.unload(headImageId);
                    headImageId = -1;
                } else if (prevScreen == 3) {
                    ImageBank.unload(mineralImageId);
                    mineralImageId = -1;
                }

                // Leaving the menu hands state 41 to the owner and clears both exit flags;
                // prevScreen keeps the old page.
                if (screen == 41) {
                    owner.state = 41;
                    GameCanvas2.timer = -2;
                    retreatFlag = false;
                    quitFlag = false;
                    return;
                }
                // Opens the target page; changeScreen resets transitionFrames, which ends the
                // fade-out.
                changeScreen();
            }
        } else if (transitionFrames < 0) {
            // A fade-in counts up toward 0.
            transitionFrames++;
        }
    }

    /**
     * Draws the current page. The game scene is painted first only on the tab list or when the
     * page is smaller than the screen, since the other pages tile their background over the whole
     * page.
     */
    public void render(Graphics g) {
        if (prevScreen == 0 || baseWidth < 240 || baseHeight < 320) {
            owner.paintScene(g);
        }
        // Dispatches on prevScreen, so during a fade-out the old page stays on screen until tick
        // calls changeScreen.
        switch (prevScreen) {
            case 0:
                drawTabList(g);
                break;
            case 1:
                drawHeadScreen(g);
                break;
            case 2:
                drawMineralPage(g);
                break;
            case 3:
                drawGemPage(g);
                break;
            case 4:
                drawMailList(g);
                break;
            case 5:
                drawSettingsList(g);
                break;
            case 6:
                drawSlotPanel(g);
                break;
            case 7:
                drawCraftQuantity(g);
                break;
            case 8:
                drawUpgradeList(g);
                break;
            case 9:
                drawFusionList(g);
                break;
            case 10:
                drawDefenceUpgrade(g);
                break;
            case 11:
                drawHullUpgrade(g);
                break;
            case 12:
                drawEquipList(g);
                break;
            case 13:
                drawUnitBuildList(g);
                break;
            case 14:
                drawUpgradeDialog(g);
                break;
            case 15:
                drawFusionQuantity(g);
                break;
            case 16:
                drawSettingDialog(g);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the key to the handler of the page now shown; a key during a fade reaches the old
     * page, and most handlers drop it.
     */
    public void onKey(int keyCode) {
        switch (prevScreen) {
            case 0:
                onMenuKey(keyCode);
                break;
            case 1:
                onHeadKey(keyCode);
                break;
            case 2:
                onMineralKey(keyCode);
                break;
            case 3:
                onGemKey(keyCode);
                break;
            case 4:
                onMailKey(keyCode);
                break;
            case 5:
                onSettingsListKey(keyCode);
                break;
            case 6:
                onSlotKey(keyCode);
                break;
            case 7:
                onQuantityKey(keyCode);
                break;
            case 8:
                onUpgradeKey(keyCode);
                break;
            case 9:
                onFusionKey(keyCode);
                break;
            case 10:
                onDefenceUpgradeKey(keyCode);
                break;
            case 11:
                onHullUpgradeKey(keyCode);
                break;
            case 12:
                onEquipKey(keyCode);
                break;
            case 13:
                onCraftListKey(keyCode);
                break;
            case 14:
                onUpgradeDialogKey(keyCode);
                break;
            case 15:
                onFusionQuantityKey(keyCode);
                break;
            case 16:
                onSettingDialogKey(keyCode);
                break;
            default:
                break;
        }
    }
}
