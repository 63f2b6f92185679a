package rils.apps.touchportal;

/**
 * Calculates horizontal and vertical offset to center all elements.
 */

public class PageInfo {

    private int width;

    private int height;

    /**
     * Number of button columns.
     */
    private int columns;

    /**
     * Number of button rows.
     */
    private int rows;

    /**
     * The maximum button horizontal size that can be used.
     */
    private int maxButtonSizeHorizontal;

    /**
     * The maximum button vertical size that can be used.
     */
    private int maxButtonSizeVertical;

    /**
     * The horizontal button size excluding space.
     */
    private int buttonSizeHorizontalWithoutSpace;

    /**
     * The vertical button size excluding space.
     */
    private int buttonSizeVerticalWithoutSpace;

    /**
     * The horizontal space between the buttons.
     */
    private int horizontalButtonSpace;

    /**
     * The vertical space between the buttons.
     */
    private int verticalButtonSpace;

    private boolean hasMaximizedButtonSize;

    /**
     * The margin to the nearest button.
     */
    private int margin;

    /**
     * The margin to the nearest field.
     */
    private int fieldMargin;

    /**
     * The horizontal offset to move all buttons to.
     */
    private int offsetHorizontal;

    /**
     * The vertical offset to move all buttons to.
     */
    private int offsetVertical;

    /**
     * The name of the page.
     */
    private String pageName = "";

    /**
     * Indicates whether the buttons on the page should be grouped.
     */
    private boolean shouldGroupButtons;

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getColumns() {
        return this.columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public int getRows() {
        return this.rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getMaxButtonSizeHorizontal() {
        return this.maxButtonSizeHorizontal;
    }

    public void setMaxButtonSizeHorizontal(int maxButtonSizeHorizontal) {
        this.maxButtonSizeHorizontal = maxButtonSizeHorizontal;
    }

    public int getMaxButtonSizeVertical() {
        return this.maxButtonSizeVertical;
    }

    public void setMaxButtonSizeVertical(int maxButtonSizeVertical) {
        this.maxButtonSizeVertical = maxButtonSizeVertical;
    }

    public int getButtonSizeHorizontalWithoutSpace() {
        return this.buttonSizeHorizontalWithoutSpace;
    }

    public void setButtonSizeHorizontalWithoutSpace(int buttonSizeHorizontalWithoutSpace) {
        this.buttonSizeHorizontalWithoutSpace = buttonSizeHorizontalWithoutSpace;
    }

    public int getButtonSizeVerticalWithoutSpace() {
        return this.buttonSizeVerticalWithoutSpace;
    }

    public void setButtonSizeVerticalWithoutSpace(int buttonSizeVerticalWithoutSpace) {
        this.buttonSizeVerticalWithoutSpace = buttonSizeVerticalWithoutSpace;
    }

    public int getHorizontalButtonSpace() {
        return this.horizontalButtonSpace;
    }

    public void setHorizontalButtonSpace(int horizontalButtonSpace) {
        this.horizontalButtonSpace = horizontalButtonSpace;
    }

    public int getVerticalButtonSpace() {
        return this.verticalButtonSpace;
    }

    public void setVerticalButtonSpace(int verticalButtonSpace) {
        this.verticalButtonSpace = verticalButtonSpace;
    }

    public boolean hasMaximizedButtonSize() {
        return this.hasMaximizedButtonSize;
    }

    public void setHasMaximizedButtonSize(boolean hasMaximizedButtonSize) {
        this.hasMaximizedButtonSize = hasMaximizedButtonSize;
    }

    public int getMargin() {
        return this.margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public int getFieldMargin() {
        return this.fieldMargin;
    }

    public void setFieldMargin(int fieldMargin) {
        this.fieldMargin = fieldMargin;
    }

    public String getPageName() {
        return this.pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setShouldGroupButtons(boolean shouldGroupButtons) {
        this.shouldGroupButtons = shouldGroupButtons;
    }

    public boolean shouldGroupButtons() {
        return this.shouldGroupButtons;
    }

    /**
     * Derives both offsets from the grid size, button size, spacing and field margin, so all of
     * those must be set first. Example: width 1000, 4 columns of 200 with 20 space gives 860 of
     * buttons; 1000 - 860 - 2 * 10 field margin leaves 120, and half of that gives an offset of
     * 60.
     */
    public void process() {

        // Calculates total button width
        int totalButtonWidth
                = this.columns * this.buttonSizeHorizontalWithoutSpace
                + (this.columns - 1) * this.horizontalButtonSpace;
        // Calculates total button height
        int totalButtonHeight
                = this.rows * this.buttonSizeVerticalWithoutSpace
                + (this.rows - 1) * this.verticalButtonSpace;

        // Horizontal offset
        int freeHorizontalSpace = this.width - totalButtonWidth;
        // Subtract the field margin on both sides.
        freeHorizontalSpace -= this.fieldMargin * 2;
        // The cast truncates toward zero, so an odd remainder loses a pixel: 121 gives 60. A
        // negative remainder, when the buttons and margins are wider than the page, gives a
        // negative offset: -5 gives -2.
        freeHorizontalSpace = (int)(freeHorizontalSpace * 0.5);

        // Vertical offset
        int freeVerticalSpace = this.height - totalButtonHeight;
        // Subtract the field margin on both sides.
        freeVerticalSpace -= this.fieldMargin * 2;
        // Same halving and truncation as the horizontal offset, with rows, vertical space and
        // height in place of columns, horizontal space and width.
        freeVerticalSpace = (int)(freeVerticalSpace * 0.5);

        // Setting it
        this.offsetHorizontal = freeHorizontalSpace;
        this.offsetVertical = freeVerticalSpace;
    }

    /**
     * Holds the value from the last process() call and is 0 before the first. Changing a setter
     * afterwards does not update it until process() runs again.
     */
    public int getOffsetHorizontal() {
        return this.offsetHorizontal;
    }

    public int getOffsetVertical() {
        return this.offsetVertical;
    }

    /**
     * Resets only the page name. Sizes, grid counts and computed offsets keep their values.
     */
    public void clear() {
        this.pageName = "";
    }
}
