package com.velsatia.tube;

import android.os.Bundle;

import com.google.android.apps.auto.sdk.CarActivity;
import com.google.android.apps.auto.sdk.CarUiController;

// Экран зеркала в Android Auto (CarActivity) с панелью MirrorPanel.
public class CarMirrorActivity extends CarActivity {

    MirrorPanel panel;

    @Override public void onCreate(Bundle b) {
        // -1 (все биты): игнорировать все изменения конфигурации
        setIgnoreConfigChanges(-1);
        super.onCreate(b);
        // Скрыть заголовок приложения и кнопку меню
        try {
            CarUiController ui = getCarUiController();
            if (ui != null) {
                ui.getStatusBarController().hideAppHeader();
                ui.getMenuController().hideMenuButton();
            }
        } catch (Throwable ignore) { }
        panel = new MirrorPanel(this, null);
        setContentView(panel);
    }

    /**
     * The panel is shown only between onStart and onStop.
     */
    @Override public void onStart() { super.onStart(); panel.onShow(); }

    /**
     * The panel is hidden before super.onStop so it stops while the activity is still started.
     */
    @Override public void onStop() { panel.onHide(); super.onStop(); }
}
