/*
 * Plays a first run from the guide through the city list to the main screen, then a later launch
 * that passes the splash to the main screen.
 */
package com.misatro.mitun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.misatro.mitun.AppRun;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstRunGuideLeadsToCityListThenLaterRunSplashLeadsToMain() throws Exception {
        AppRun app = new AppRun().launch();
        assertTrue(app.top() instanceof LaunchActivity);
        // Two swipes and then a click on the pager end the guide and open the city list.
        app.play("swipe:launch_viewpager;swipe:launch_viewpager;click:launch_viewpager");
        assertTrue(app.top() instanceof CitySortListActivity);
        assertEquals("长沙 GPS定位", app.text("city_gps"));   // the device's city from the location service
        app.play("clickText:湘潭");
        assertTrue(app.top() instanceof MainActivity);
        assertEquals("湘潭", app.text("actionbar_city_text"));
        // the next start: the splash, then the main screen with its four tabs
        app.play("back;launch;wait:2000");
        assertTrue(app.top() instanceof MainActivity);
        app.play("click:Main_btn_four");
        assertEquals("我的", app.text("Main_btn_four"));
    }
}
