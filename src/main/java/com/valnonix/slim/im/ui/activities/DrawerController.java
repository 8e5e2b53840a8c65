/*
 * Builds and drives three sliding panes over the activity's window using the MenuDrawer library: a
 * left overlay drawer with the navigation slider, a full-width content pane found inside that
 * drawer's content layout, and a right overlay drawer with the control pane. setup must run before
 * the other public methods, and its order is fixed because the content pane is looked up in the
 * layout the left drawer sets. Each drawer reports state changes and slides to one DrawerListener,
 * tagged with its DrawerType. The view mode decides whether the content pane is open or closed and
 * whether the control pane accepts drags.
 */
package com.valnonix.slim.im.ui.activities;

import android.os.Build;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.ui.fragments.ControlPaneSlider;
import com.valnonix.slim.im.ui.fragments.NavigationSlider;
import com.valnonix.slim.im.ui.fragments.SlimBox;
import com.valnonix.slim.im.utils.ScreenUtils;
import com.valnonix.slim.im.utils.ViewUtils;
import com.google.common.collect.Lists;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import static com.google.common.base.Preconditions.checkNotNull;

public class DrawerController {
  /**
   * Brands, compared with Build.BRAND, for which setInsets leaves the drawer menu padding
   * untouched.
   */
  private static final List<String> SPECIAL_DEVICES =
      Lists.newArrayList("Meizu", "Huawei");

  private final DrawerActivity activity;
  private final ViewModeController viewMode;

  /**
   * Supplies the navigation bar height that setInsets uses as bottom padding for both side drawer
   * menus.
   */
  private final SystemBarTintManager tintManager;

  /**
   * All three drawers are created in setup and stay null until then; the checkNotNull guards in
   * the public methods fail fast when setup has not run.
   */
  MenuDrawer navigationDrawer;
  /**
   * Not attached by this class but found by id in the left drawer's content view, so it only
   * exists once setupNavigationSlider has set that view.
   */
  MenuDrawer contentDrawer;
  MenuDrawer controlPaneDrawer;

  public DrawerController(DrawerActivity activity, ViewModeController viewMode) {
    this.activity = activity;
    this.viewMode = viewMode;

    tintManager = new SystemBarTintManager(activity);
  }

  /**
   * The content pane lookup needs the layout set by setupNavigationSlider, and
   * executePendingTransactions runs the fragment adds committed by the attach helpers at once,
   * before syncViewMode adjusts the drawers.
   */
  public void setup(DrawerListener drawerListener) {
    int screenWidth = ScreenUtils.getScreenWidth(activity);
    setupNavigationSlider(drawerListener);
    setupContentSlider(drawerListener, screenWidth);
    setupControlPaneSlider(drawerListener, screenWidth);
    activity.getSupportFragmentManager().executePendingTransactions();
    syncViewMode(viewMode);
  }

  private void setupNavigationSlider(DrawerListener drawerListener) {
    // Bezel touch mode lets the drawer be dragged open only from the screen edge, and the disabled
    // offset menu keeps the menu from shifting while it opens.
    navigationDrawer = MenuDrawer.attach(
        activity, MenuDrawer.Type.OVERLAY, Position.LEFT,
        MenuDrawer.MENU_DRAG_WINDOW);
    navigationDrawer.getMenuContainer()
        .setBackgroundResource(R.color.drawer_background_color);
    navigationDrawer.setContentView(R.layout.slim_main);
    navigationDrawer.setMenuView(R.layout.navigation_drawer_slider);
    navigationDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
    navigationDrawer.setDropShadow(R.drawable.drawer_shadow_right);
    navigationDrawer.setOffsetMenuEnabled(false);
    navigationDrawer.setOnDrawerStateChangeListener(
      new DrawerStateChangeListener(DrawerType.ConversationList,
                                    drawerListener));
    // Applied to the menu view, not the container, so only the menu content is padded above the
    // navigation bar.
    setInsets(navigationDrawer.getMenuView());

    attachNavigationSlider();
  }

  private void setupContentSlider(DrawerListener drawerListener, int screenWidth) {
    // The content pane is a MenuDrawer declared in slim_main; this lookup depends on
    // navigationDrawer.setContentView having run.
    contentDrawer =
        UiUtilities.getView(navigationDrawer.getContentContainer(), R.id.content_pane);
    contentDrawer.setOffsetMenuEnabled(true);
    contentDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
    // Bezel size and menu size both equal the screen width, so the whole screen is a drag area and
    // the menu covers it; on a 1080-pixel-wide screen both are 1080.
    contentDrawer.setTouchBezelSize(screenWidth);
    contentDrawer.setMenuSize(screenWidth);
    contentDrawer.setDrawOverlay(true);
    // Starts open with no animation; syncViewMode closes it afterwards when in conversation mode.
    contentDrawer.openMenu(false);
    contentDrawer.setDropShadowEnabled(false);
    contentDrawer.setOnDrawerStateChangeListener(
        new DrawerStateChangeListener(DrawerType.ContentPane,
                                      drawerListener));
  }

  private void setupControlPaneSlider(DrawerListener drawerListener, int screenWidth) {
    controlPaneDrawer = MenuDrawer.attach(
        activity, MenuDrawer.Type.OVERLAY, Position.RIGHT,
        MenuDrawer.MENU_DRAG_WINDOW);
    controlPaneDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
    controlPaneDrawer.getMenuContainer()
        .setBackgroundResource(R.color.drawer_background_control_pane_color);
    controlPaneDrawer.setMenuView(R.layout.controlpane_drawer_slider);
    controlPaneDrawer.setDropShadow(R.drawable.drawer_shadow_left);
    // The shadow resource is set but drawn only if shadows are enabled again later.
    controlPaneDrawer.setDropShadowEnabled(false);
    controlPaneDrawer.setOnDrawerStateChangeListener(
        new DrawerStateChangeListener(DrawerType.ControlPane,
                                      drawerListener));
    setInsets(controlPaneDrawer.getMenuView());

    attachControlPaneSlider();
  }

  /**
   * Adds bottom padding equal to the navigation bar height so drawer content clears that bar, only
   * from KitKat onward and only for brands not in SPECIAL_DEVICES; otherwise existing padding is
   * kept.
   */
  private void setInsets(View view) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
        !SPECIAL_DEVICES.contains(Build.BRAND)) {
      SystemBarTintManager.SystemBarConfig config =
          tintManager.getConfig();
      view.setPadding(0, 0, 0, config.getNavigationBarHeight());
    }
  }


  /**
   * Reuses a fragment already registered under the class-name tag, such as one restored after
   * recreation, and creates a new NavigationSlider only when none is found.
   */
  private void attachNavigationSlider() {
    Fragment fragment = getNavigationSlider();
    if (null == fragment) {
      fragment = new NavigationSlider();
    }

    attachFragment(
        R.id.navigation_drawer, fragment, getNavigationContentTag());
  }

  private void attachControlPaneSlider() {
    Fragment fragment = getControlPaneSlider();
    if (null == fragment) {
      fragment = new ControlPaneSlider();
    }

    attachFragment(
        R.id.navigation_control_pane, fragment, getControlPaneContentTag());
  }


  /**
   * A detached fragment is reattached, one not yet added is added to anchor under tag, and one
   * already added is left alone, so repeated calls add no duplicates; commits are scheduled, not
   * run immediately.
   */
  private void attachFragment(int anchor, Fragment fragment, String tag) {
    if (fragment != null) {
      if (fragment.isDetached()) {
        activity.getSupportFragmentManager()
                .beginTransaction()
                .attach(fragment)
                .commit();
      } else if (!fragment.isAdded()) {
        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(anchor, fragment, tag)
                .commit();
      }
    }
  }

  /**
   * Using the class name as tag lets getNavigationSlider find the fragment added by
   * attachNavigationSlider.
   */
  private String getNavigationContentTag() {
    return NavigationSlider.class.getName();
  }

  private String getControlPaneContentTag() {
    return ControlPaneSlider.class.getName();
  }


  public final NavigationSlider getNavigationSlider() {
    return getFragmentByTag(getNavigationContentTag());
  }

  public final ControlPaneSlider getControlPaneSlider() {
    return getFragmentByTag(getControlPaneContentTag());
  }

  public final SlimBox getSlimBox() {
    return getFragmentById(R.id.slim_box_content);
  }

  /**
   * Returns null when no fragment has the id; the unchecked cast means a fragment of another type
   * fails with ClassCastException where the caller assigns the result.
   */
  @SuppressWarnings("unchecked")
  <T extends Fragment> T getFragmentById(@IdRes int id) {
    return (T) activity.getSupportFragmentManager().findFragmentById(id);
  }

  @SuppressWarnings("unchecked")
  <T extends Fragment> T getFragmentByTag(String tag) {
    return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
  }

  /**
   * Restores edge dragging on all three panes; order has no effect since each call touches a
   * different drawer.
   */
  public void enableDrawers() {
    enableDrawer(DrawerType.ContentPane);
    enableDrawer(DrawerType.ControlPane);
    enableDrawer(DrawerType.ConversationList);
  }

  public void disableDrawers() {
    disableDrawer(DrawerType.ContentPane);
    disableDrawer(DrawerType.ControlPane);
    disableDrawer(DrawerType.ConversationList);
  }

  /**
   * Bezel mode restores edge dragging; disableDrawer sets TOUCH_MODE_NONE, after which the drawer
   * ignores drags but can still be opened from code.
   */
  public void enableDrawer(DrawerType drawerType) {
    checkNotNull(navigationDrawer, "setup drawer first!");
    checkNotNull(controlPaneDrawer, "setup drawer first!");
    switch (drawerType) {
      case ConversationList:
        navigationDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
        break;
      case ControlPane:
        controlPaneDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
        break;
      case ContentPane:
        contentDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
        break;
      default:
        break;
    }
  }

  public void disableDrawer(DrawerType drawerType) {
    checkNotNull(navigationDrawer, "setup drawer first!");
    checkNotNull(controlPaneDrawer, "setup drawer first!");
    switch (drawerType) {
      case ConversationList:
        navigationDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
        break;
      case ControlPane:
        controlPaneDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
        break;
      case ContentPane:
        contentDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
        break;
      default:
        break;
    }
  }

  /**
   * ContentPane falls to the default branch and is ignored; enterSlimBox and syncViewMode move
   * that pane instead.
   */
  public void openDrawer(DrawerType drawerType) {
    checkNotNull(navigationDrawer, "setup drawer first!");
    checkNotNull(controlPaneDrawer, "setup drawer first!");
    switch (drawerType) {
      case ConversationList:
        navigationDrawer.openMenu();
        break;
      case ControlPane:
        controlPaneDrawer.openMenu();
        break;
      default:
        break;
    }
  }

  public void closeDrawer(DrawerType drawerType) {
    checkNotNull(navigationDrawer, "setup drawer first!");
    checkNotNull(controlPaneDrawer, "setup drawer first!");
    switch (drawerType) {
      case ConversationList:
        navigationDrawer.closeMenu();
        break;
      case ControlPane:
        controlPaneDrawer.closeMenu();
        break;
      default:
        break;
    }
  }

  /**
   * Handles at most one pane per call in priority order: left drawer, then right drawer, then
   * reopening a closed content pane. Returns true when something changed, false when both side
   * drawers are hidden and the content pane is already open.
   */
  public boolean ensureCloseDrawer() {
    checkNotNull(navigationDrawer, "setup drawer first!");
    checkNotNull(controlPaneDrawer, "setup drawer first!");
    if (navigationDrawer.isMenuVisible()) {
      navigationDrawer.closeMenu();
      return true;
    } else if (controlPaneDrawer.isMenuVisible()) {
      controlPaneDrawer.closeMenu();
      return true;
    } else if (!contentDrawer.isMenuVisible()) {
      contentDrawer.openMenu();
      return true;
    }
    return false;
  }

  /**
   * Leaves the content pane as it is; only the two side drawers are closed.
   */
  public void closeDrawers() {
    checkNotNull(navigationDrawer, "setup drawer first!");
    checkNotNull(controlPaneDrawer, "setup drawer first!");

    navigationDrawer.closeMenu();
    controlPaneDrawer.closeMenu();
  }

  public void enterSlimBox() {
    enterSlimBox(true);
  }

  /**
   * Opens the content pane's menu; with animate false it jumps there instead of sliding.
   */
  public void enterSlimBox(boolean animate) {
    contentDrawer.openMenu(animate);
  }

  /**
   * In conversation mode the content pane closes, animated unless the mode came from a
   * notification or the left drawer is showing, and the control pane is re-enabled except in mail
   * conversation mode. Otherwise the keyboard is hidden and the control pane stops responding to
   * drags.
   */
  public void syncViewMode(ViewModeController viewMode) {
    boolean isConversationMode = viewMode.isConversationMode();
    if (isConversationMode) {
      if (!viewMode.isMailConversationMode()) {
        enableDrawer(DrawerType.ControlPane);
      }
      boolean animationEnable = true;
      if (viewMode.isConversationModeFromNotification()) {
        animationEnable = false;
      } else if (navigationDrawer.isMenuVisible()) {
        animationEnable = false;
      }

      contentDrawer.closeMenu(animationEnable);
    } else {
      ViewUtils.hideKeyboard(activity);
      disableDrawer(DrawerType.ControlPane);
    }
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    checkNotNull(navigationDrawer, "setup drawer first!");
    // Only the home item toggles the left drawer; any other item returns false so other handlers
    // can process it.
    if (item.getItemId() == android.R.id.home) {
      navigationDrawer.toggleMenu();
      return true;
    }
    return false;
  }

  /**
   * Detaches the side drawers' listeners so they stop forwarding to the DrawerListener; the null
   * checks allow calling this before setup.
   */
  public void destroy() {
    if (null != navigationDrawer) {
      navigationDrawer.setOnDrawerStateChangeListener(null);
    }

    if (null != controlPaneDrawer) {
      controlPaneDrawer.setOnDrawerStateChangeListener(null);
    }
  }

  public enum DrawerType {
    ConversationList,
    ControlPane,
    ContentPane;
  }

  /**
   * Receives MenuDrawer's own state and slide values, plus which drawer sent them.
   */
  public static interface DrawerListener {
    void onDrawerStateChange(DrawerType drawerType, int oldState, int newState);
    void onDrawerSlide(DrawerType drawerType, float openRatio, int offsetPixels);
  }

  /**
   * Adapter that stamps each MenuDrawer callback with a fixed DrawerType before forwarding it.
   */
  private static class DrawerStateChangeListener
      implements MenuDrawer.OnDrawerStateChangeListener {
    private final DrawerType drawerType;
    private final DrawerListener drawerListener;

    public DrawerStateChangeListener(DrawerType type, DrawerListener drawerListener) {
      this.drawerType = type;
      this.drawerListener = drawerListener;
    }

    @Override
    public void onDrawerStateChange(int oldState, int newState) {
      drawerListener.onDrawerStateChange(this.drawerType, oldState, newState);
    }

    @Override
    public void onDrawerSlide(float openRatio, int offsetPixels) {
      drawerListener.onDrawerSlide(drawerType, openRatio, offsetPixels);
    }
  }
}
