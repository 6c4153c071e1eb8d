package com.evrebex.tracker.pedometer.main;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's open activities so that logout and exit can finish them all at once.
 */
public class ActivityController {
    private static ActivityController sActivityController = new ActivityController();

    private final List<Activity> mActivities = new ArrayList<Activity>();

    private ActivityController() {
    }

    public static ActivityController getInstance() {
        return sActivityController;
    }

    public void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }

    /**
     * Finishes every tracked activity and forgets them.
     */
    public void clearActivityTask() {
        for (Activity activity : new ArrayList<Activity>(mActivities)) {
            activity.finish();
        }
        mActivities.clear();
    }
}
