package com.velsatia.tube;

import com.google.android.apps.auto.sdk.CarActivity;
import com.google.android.apps.auto.sdk.CarActivityService;

/** Android Auto 연결 시 CarVideoActivity를 차량 화면에 띄웁니다. */
public class CarVideoService extends CarActivityService {
    @Override
    public Class<? extends CarActivity> getCarActivity() {
        // The car host shows this activity on the vehicle display.
        return CarVideoActivity.class;
    }
}
