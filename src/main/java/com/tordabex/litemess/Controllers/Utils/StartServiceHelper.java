package com.tordabex.litemess.Controllers.Utils;

import android.content.Context;
import android.content.Intent;

import com.tordabex.litemess.Controllers.Services.LITEMainService;

public class StartServiceHelper {

    public static void startService(Context context) {
        context.startService(new Intent(context, LITEMainService.class));
    }
}
