package com.velsatia.tube;

import com.google.android.apps.auto.sdk.CarActivity;
import com.google.android.apps.auto.sdk.CarActivityService;

// Точка входа для Android Auto: отдаёт CarMirrorActivity.
public class CarMirrorService extends CarActivityService {
    /**
     * The host creates this class itself, so it needs a public constructor.
     */
    @Override public Class<? extends CarActivity> getCarActivity() {
        return CarMirrorActivity.class;
    }
}
