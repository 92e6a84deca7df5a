/*
 * Kicks off every DataManager sync when the activity is created and logs each completion callback.
 * All eleven updates pass this activity as their delegate, so the single updated() receives every
 * callback and cannot tell which sync it came from.
 */
package com.lanlaren.FancyFeats;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.lanlaren.FancyFeats.utils.DataManager;
import com.lanlaren.FancyFeats.utils.DataManagerDelegate;

/**
 * The launcher: loads the stored data and syncs every part of it from the web service.
 */
public class MainActivity extends Activity implements DataManagerDelegate {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every caller of getSharedInstance gets this same object, which is where StartApp later
        // reads the synced fields.
        DataManager dataManager = DataManager.getSharedInstance(this);
        dataManager.updateWorkouts(this);
        dataManager.updateSuperCategories(this);
        dataManager.updateRealtimeCategories(this);
        dataManager.updateLatestPopularWorkouts(this);
        dataManager.updateTrainers(this);
        dataManager.updateHomeFeed(this);
        dataManager.updateMOTD(this);
        dataManager.updateHelpVideos(this);
        dataManager.updateBlogPostCategories(this);
        dataManager.updateSkillsTree(this);
        dataManager.updateSubscriptions(this);
    }

    @Override
    public void updated(DataManager dataManager) {
        Log.i("MainActivity", "DataManager updated");
    }
}
