// Stand-in for the unofficial Android Auto SDK's CarUiController, which no registry serves.
package com.google.android.apps.auto.sdk;

/** The host's parts of the car screen around an activity. */
public class CarUiController {
  private final StatusBarController statusBar = new StatusBarController();
  private final MenuController menu = new MenuController();

  public StatusBarController getStatusBarController() { return statusBar; }
  public MenuController getMenuController() { return menu; }

  public static class StatusBarController {
    public boolean appHeaderShown = true;
    public void hideAppHeader() { appHeaderShown = false; }
  }

  public static class MenuController {
    public boolean menuButtonShown = true;
    public void hideMenuButton() { menuButtonShown = false; }
  }
}
