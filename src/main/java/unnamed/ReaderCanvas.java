/*
 * A single full-screen canvas that shows one base screen plus a stack of overlay screens, with the
 * last overlay on top. A background thread started in the constructor runs posted triggers,
 * repaints when the top screen is modal and dirty, keeps the backlight on, and exits after an idle
 * timeout. Key and pointer events go to the top screen, and pointer positions are first turned
 * back from the current Settings.rotation. A static cover mode replaces all drawing with a cycling
 * loading frame at coverX and coverY.
 */
package unnamed;

import com.ismyway.anyview.Anyview;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ReaderCanvas extends Canvas implements Runnable {
    /**
     * Built lazily by getInstance and cleared by shutdown, so the next getInstance builds a fresh
     * canvas and thread.
     */
    private static ReaderCanvas instance = null;
    private BaseScreen currentScreen = null;
    /**
     * Overlays pushed above currentScreen, using size, get, push, remove and clear; the element at
     * size - 1 is the top.
     */
    private Book screenStack = null;
    private boolean running = false;
    /**
     * Set by the thread after a posted trigger runs or when the top screen is dirty, and cleared
     * once repaint has been requested.
     */
    private boolean repaintPending = false;
    /**
     * When true, draw paints the base screen and then every overlay from the bottom up; otherwise
     * it paints only the top overlay.
     */
    private boolean fullRepaint = false;
    private static boolean coverMode = false;
    private static int coverX;
    private static int coverY;
    /**
     * Loading animation frame, cycled 0 to 3 by the thread while cover mode is on.
     */
    private static int coverFrame;
    /**
     * Refreshed by every key and pointer handler; the thread compares it with
     * Settings.autoShutdownMs.
     */
    public long lastInputTime = 0;
    /**
     * Toggled by showNotify and hideNotify. While it is false the thread skips all drawing work
     * but still runs the backlight and idle checks.
     */
    private boolean visible = true;

    public static ReaderCanvas getInstance() {
        if (instance == null) {
            instance = new ReaderCanvas();
        }
        return instance;
    }

    private ReaderCanvas() {
        setFullScreenMode(true);

        screenStack = new Book();

        running = true;
        // Text area height is the screen height minus the two 20-pixel bars and 10 more; for
        // example, a height of 320 gives 270. The integer division below throws
        // ArithmeticException if keyModeOne is 0.
        KeyMap.keyModeTwo = getHeight() - getBottomBarHeight() - getTopBarHeight() - 10;
        KeyMap.keyLineBreak = KeyMap.keyModeTwo / KeyMap.keyModeOne;
        // The minus binds before the shift, so this centres a 20-pixel box; for example, a width
        // of 240 gives 110.
        coverX = getWidth() - 20 >> 1;
        coverY = getHeight() - 20 >> 1;
        coverFrame = 0;
        lastInputTime = System.currentTimeMillis();
        Anyview.touchScreen = hasPointerEvents();
        // The thread starts last, after every field it reads has been set.
        new Thread(this).start();
    }

    /**
     * 绘制循环: 屏幕有变化时重绘, 并处理背光和空闲超时.
     */
    public final void run() {
        while (running) {
            long timeNow = System.currentTimeMillis();
            if (visible) {
                try {
                    // In cover mode every pass only repaints and advances the frame, wrapping 3 to
                    // 0. The continue then skips the backlight, idle and sleep steps below.
                    if (coverMode) {
                        repaint();
                        coverFrame++;
                        if (coverFrame == 4) {
                            coverFrame = 0;
                        }
                        continue;
                    }
                    boolean need = false;
                    if (posted != null) {
                        // The slot is cleared before execute runs, so a trigger posted during
                        // execute survives for the next pass.
                        ActionTrigger trigger = posted;
                        posted = null;
                        trigger.execute();
                        repaintPending = true;
                    }
                    // Only the top layer is checked: the last overlay, or the base screen when
                    // there are no overlays. A repaint is forced only if that layer is both modal
                    // and dirty.
                    if (screenStack.size > 0) {
                        BaseScreen screen = (BaseScreen) screenStack
                                .get(screenStack.size - 1);
                        if (screen.isModal() && screen.isDirty()) {
                            need = true;
                        }
                    } else {
                        if (currentScreen != null && currentScreen.isModal()) {
                            boolean b = currentScreen.isDirty();
                            if (b) {
                                need = true;
                            }
                        }
                    }
                    if (need) {
                        repaintPending = true;
                    }
                    if (repaintPending) {
                        repaint();
                        repaintPending = false;
                    }
                } catch (Throwable t) {
                    // Any Throwable from a pass is printed and the loop carries on.
                    System.out.println("Error: " + t.getClass().getName()
                            + ". Msg: " + t.getMessage());
                }
            }
            if (Settings.flashBacklight) {
                Platform.flashLight(120000);
                Platform.setBacklight(Settings.backlightLevel);
            }
            if (Settings.autoShutdownMs > 0) {
                // Idle shutdown: with autoShutdownMs at 300000, five minutes without key or
                // pointer input stops the thread and exits.
                if ((System.currentTimeMillis() - lastInputTime) > Settings.autoShutdownMs) {
                    this.shutdown();
                    Anyview.exit();
                }
            }
            // The time spent in this pass is subtracted; for example, a frameDelay of 50 and a 12
            // ms pass give a 38 ms sleep. A pass that overruns does not sleep.
            long frameDelay = Settings.frameDelay
                    - (System.currentTimeMillis() - timeNow);
            if (frameDelay > 0) {
                try {
                    Thread.sleep(frameDelay);
                } catch (InterruptedException e) {

                }
            }
        }
    }

    public final void paint(Graphics g) {
        if (Settings.rotation == 0) {
            draw(g);
            return;
        }
        // A turned screen is drawn upright into an image of the turned size, which is then put on
        // the display turned; the pointer handlers below turn positions back the same way.
        if (rotated == null || rotated.getWidth() != getWidth() || rotated.getHeight() != getHeight()) {
            rotated = Image.createImage(getWidth(), getHeight());
        }
        draw(rotated.getGraphics());
        // Settings.rotation indexes this table, so it must be 0 to 3.
        final int[] turn = { 0, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
        g.drawRegion(rotated, 0, 0, getWidth(), getHeight(), turn[Settings.rotation], 0, 0,
                Graphics.TOP | Graphics.LEFT);
    }

    private Image rotated = null;

    /**
     * When fullRepaint is false and there is no overlay, nothing is painted, because the base
     * screen is drawn only in the full pass.
     */
    private void draw(Graphics g) {
        if (coverMode) {
            Colors.drawLoading(g, coverFrame, coverX, coverY);
        } else {
            if (fullRepaint) {
                if (currentScreen != null) {
                    currentScreen.paint(g);
                }
                for (int i = 0; i < screenStack.size; i++) {
                    ((BaseScreen) screenStack.get(i)).paint(g);
                }
            } else {
                if (screenStack.size > 0) {
                    ((BaseScreen) screenStack.get(screenStack.size - 1))
                            .paint(g);
                }
            }
        }
    }

    private ActionTrigger posted = null;

    /**
     * The canvas thread runs the trigger's execute() on its next pass.
     */
    public final void post(ActionTrigger trigger) {
        // There is one slot, so a second post before the thread's next pass replaces the first.
        posted = trigger;
    }

    public final void requestRepaint() {
        // Forces the next paint to redraw every layer, not just the top overlay.
        fullRepaint = true;
        repaint();
    }

    public final void sizeChanged(int w, int h) {
        // Only restores full-screen mode; screens are not laid out again here.
        setFullScreenMode(true);
    }

    private static int getTopBarHeight() {
        return 20;
    }

    private static int getBottomBarHeight() {
        return 20;
    }

    /**
     * 设置当前显示的Canvas.
     */
    public final void show() {
        Platform.getDisplay().setCurrent(this);
    }

    public static int baseWidth;
    public static int baseHeight;

    public final void pointerPressed(int x, int y) {
        lastInputTime = System.currentTimeMillis();
        if (coverMode) {
            return;
        }
        int x1 = x;
        int y1 = y;
        // Turns the touch point back into upright coordinates. For example, at rotation 2 on a 240
        // by 320 view, (10, 20) becomes (230, 300).
        switch (Settings.rotation) {
            case 1:
                y1 = getHeight() - x;
                x1 = y;
                break;
            case 2:
                y1 = getHeight() - y;
                x1 = getWidth() - x;
                break;
            case 3:
                y1 = x;
                x1 = getWidth() - y;
                break;
            default:
                break;
            // 处理手机的触摸屏事件.
        }
        boolean need = false;
        // When an overlay is open it alone gets the press and the method returns. The base screen
        // is asked only when the stack is empty.
        if (screenStack.size > 0) {
            BaseScreen screen = ((BaseScreen) screenStack
                    .get(screenStack.size - 1));
            need = screen.pointerPressed(x1, y1);
            if (need) {
                repaint();
            }
            return;
        }
        if (currentScreen.pointerPressed(x1, y1)) {
            repaint();
            return;
        }
    }

    public final void pointerDragged(int x, int y) {
        lastInputTime = System.currentTimeMillis();
        if (coverMode) {
            return;
        }
        int x1 = x;
        int y1 = y;
        switch (Settings.rotation) {
            case 1:
                y1 = getHeight() - x;
                x1 = y;
                break;
            case 2:
                y1 = getHeight() - y;
                x1 = getWidth() - x;
                break;
            case 3:
                y1 = x;
                x1 = getWidth() - y;
                break;
            default:
                break;
            // 处理手机的触摸屏事件.
        }
        boolean need = false;
        // Only the y position is passed. Unlike press and release, the base screen also gets the
        // drag after the top overlay, whether or not an overlay is open.
        if (screenStack.size > 0) {
            need = ((BaseScreen) screenStack.get(screenStack.size - 1))
                    .dragScroll(y1);
            if (need) {
                repaint();
            }
        }
        need = currentScreen.dragScroll(y1);
        if (need)
            repaint();
    }

    public final void pointerReleased(int x, int y) {
        // Unlike press and drag, release is passed on even in cover mode.
        lastInputTime = System.currentTimeMillis();
        int x1 = x;
        int y1 = y;
        switch (Settings.rotation) {
            case 1:
                y1 = getHeight() - x;
                x1 = y;
                break;
            case 2:
                y1 = getHeight() - y;
                x1 = getWidth() - x;
                break;
            case 3:
                y1 = x;
                x1 = getWidth() - y;
                break;
            default:
                break;
            // 处理手机的触摸屏事件.
        }
        boolean need = false;
        if (screenStack.size > 0) {
            BaseScreen screen = ((BaseScreen) screenStack
                    .get(screenStack.size - 1));
            need = screen.pointerReleased(x1, y1);
            if (need) {
                repaint();
            }
            return;
        }
        if (currentScreen.pointerReleased(x1, y1)) {
            repaint();
            return;
        }
    }


    /*
     * 检测是否有新的编程事件.即检查如下: a) 检测按下的键的代码. -- 键盘按下与释放 b) 处理手机触摸屏事件. --
     * 触摸屏事件事件 (当 hasPointerEvents() == true)
     */
    public final void keyRepeated(int keyCode) {
        lastInputTime = System.currentTimeMillis();
        System.out.println("keyRepeated = " + keyCode);
        if (coverMode) {
            return;
        }
        boolean need = false;
        if (screenStack.size > 0) {
            BaseScreen screen = (BaseScreen) screenStack
                    .get(screenStack.size - 1);
            need = screen.keyPressed(keyCode);
            if (need) {
                repaint();
                return;
            }
        } else if (currentScreen != null) {
            need = currentScreen.keyPressed(keyCode);
            if (need) {
                repaint();
            }
        }
    }

    public final void keyReleased(int keyCode) {
        lastInputTime = System.currentTimeMillis();
        System.out.println("keyReleased = " + keyCode);
        if (coverMode) {
            return;
        }
        boolean need = false;
        if (screenStack.size > 0) {
            BaseScreen screen = (BaseScreen) screenStack
                    .get(screenStack.size - 1);
            need = screen.dispatchKey(keyCode);
            if (need) {
                repaint();
                return;
            }
        } else if (currentScreen != null) {
            need = currentScreen.dispatchKey(keyCode);
            if (need) {
                repaint();
            }
        }
    }

    /**
     * The screen on top: the last overlay, or the base screen when there is none.
     */
    public final BaseScreen topScreen() {
        return screenStack.size > 0 ? (BaseScreen) screenStack.get(screenStack.size - 1) : currentScreen;
    }

    public final void showScreen(BaseScreen screen) {
        showScreenAt(screen, -1);
    }

    private void showScreenAt(BaseScreen screen, int animationEffect) {
        setCurrentScreen(screen, false);
    }

    private void setCurrentScreen(BaseScreen screen, boolean animate) {
        // Showing a screen drops all overlays, so the new screen becomes the only layer. It is
        // sized to the rotated canvas before its layout runs.
        screenStack.clear();
        screen.width = getWidth();
        screen.height = getHeight();
        screen.layout();
        // Set so that the next paint draws the new base screen in full.
        fullRepaint = true;
        currentScreen = screen;
        repaint();
        if (screen != null) {
            screen.onShow();
        }
    }

    public final void openScreen(BaseScreen screen) {
        pushScreen(screen);
    }

    /**
     * The screen being covered gets onHide. The new screen is laid out and pushed, but it is not
     * resized, and onShow is not called for it.
     */
    public final void pushScreen(BaseScreen screen) {
        if (screenStack.size > 0) {
            ((BaseScreen) screenStack.get(screenStack.size - 1)).onHide();
        } else if (currentScreen != null) {
            currentScreen.onHide();
        }
        // 根据屏幕宽度重新计算屏幕
        screen.layout();
        screenStack.push(screen);
        repaint();
    }

    /**
     * Removes only the top overlay. The newly uncovered layer gets refreshOnShow so that it can
     * rebuild from shared state. An empty stack does nothing.
     */
    public final synchronized void popScreen() {
        if (screenStack.size > 0) {
            fullRepaint = true;
            screenStack.remove(screenStack.size - 1);
            if (screenStack.size > 0) {
                ((BaseScreen) screenStack.get(screenStack.size - 1))
                        .refreshOnShow();
            } else if (currentScreen != null) {
                currentScreen.refreshOnShow();
            }
            repaint();
        }
    }

    /**
     * Removes every PopupMenu in the stack, scanning again from the bottom after each removal,
     * while other overlays stay in place. For example, [A, Menu, B, Menu] becomes [A, B], and B is
     * refreshed.
     */
    public final synchronized void popToMenu() {
        if (screenStack.size < 1) {
            return;
        }
        int index;
        while ((index = findMenuIndex()) > -1) {
            screenStack.remove(index);
        }
        if (screenStack.size > 0) {
            ((BaseScreen) screenStack.get(screenStack.size - 1))
                    .refreshOnShow();
        } else if (currentScreen != null) {
            currentScreen.refreshOnShow();
        }
        repaint();
    }

    private synchronized int findMenuIndex() {
        if (screenStack.size < 1) {
            return -1;
        }
        for (int i = 0; i < screenStack.size; i++) {
            if (screenStack.get(i) instanceof PopupMenu) {
                return i;
            }
        }
        return -1;
    }

    public final void shutdown() {
        // Clearing running ends the thread's loop after its current pass.
        if (running) {
            try {
                running = false;
            } catch (Throwable ignored) {
            }
        }
        instance = null;
    }

    /**
     * Overrides the canvas size so that rotations 1 and 3 swap the axes. For example, with a base
     * of 240 by 320, rotation 1 reports width 320 and height 240, and every layout uses these
     * values.
     */
    public final int getWidth() {
        if (Settings.rotation == 0 || Settings.rotation == 2) {
            return baseWidth;
        }
        return baseHeight;
    }

    public final int getHeight() {
        if (Settings.rotation == 0 || Settings.rotation == 2) {
            return baseHeight;
        }
        return baseWidth;
    }

    public final void showNotify() {
        visible = true;
        setFullScreenMode(true);
    }

    public final void hideNotify() {
        visible = false;
        // Bookmarks are saved each time the canvas is hidden.
        BookmarkManager.getInstance().save();
    }

    public static void setCoverMode(boolean b) {
        // Centres the 20-pixel loading box before the mode switch. It goes through getInstance, so
        // it creates the canvas if there is none.
        coverX = ReaderCanvas.getInstance().getWidth() - 20 >> 1;
        coverY = ReaderCanvas.getInstance().getHeight() - 20 >> 1;
        coverMode = b;
    }

    public static void setCoverModeAt(boolean b, int x, int y) {
        coverX = x;
        coverY = y;
        // Clamps the box inside the view; for example, with a width of 240, x = 300 becomes 220
        // and x = -5 becomes 0.
        if (x < 0) {
            coverX = 0;
        }
        if (x > ReaderCanvas.getInstance().getWidth() - 20) {
            coverX = ReaderCanvas.getInstance().getWidth() - 20;
        }
        if (y < 0) {
            coverY = 0;
        }
        if (y > ReaderCanvas.getInstance().getHeight() - 20) {
            coverY = ReaderCanvas.getInstance().getHeight() - 20;
        }
        coverMode = b;
    }
}
