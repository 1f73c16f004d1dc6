/*
 * Drives GameActivity under Robolectric and checks it only through its window attributes, toasts
 * and log lines. Unity callbacks are read from log messages under the tag Unity, and HMS calls
 * from the tag HMSAgent. HMSAgent's static result fields decide each login's outcome.
 */
package com.fenterex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.huawei.android.hms.agent.HMSAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import unnamed.GameSdkManager;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private ActivityController<GameActivity> controller;

    @Before
    public void setUp() {
        // Static state survives between tests, so each test resets the SDK instance and both
        // results to zero before building a fresh, fully set-up activity.
        GameSdkManager.instance = null;
        HMSAgent.connectResult = 0;
        HMSAgent.Game.loginResult = 0;
        controller = Robolectric.buildActivity(GameActivity.class).setup();
    }

    /**
     * Messages logged under the tag, oldest first.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void setsShortEdgesCutoutMode() {
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                controller.get().getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void successfulLoginSendsZeroToUnity() {
        controller.get().login();
        assertEquals(List.of("Scripts.loginCallback(0)"), logs("Unity"));
    }

    @Test
    public void cancelledFailedAndUnconnectedLoginsSendMinusOne() {
        // Each failing code leads to its own toast, checked right after that login, but both reach
        // Unity as -1.
        HMSAgent.Game.loginResult = 7004;
        controller.get().login();
        assertEquals("取消登录", ShadowToast.getTextOfLatestToast());
        HMSAgent.Game.loginResult = 6;
        controller.get().login();
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Scripts.loginCallback(-1)", "Scripts.loginCallback(-1)"), logs("Unity"));

        // Clears the logs and the SDK instance so only the next login's output counts; with
        // connectResult 1 it must report -1 and log no HMSAgent call.
        ShadowLog.reset();
        GameSdkManager.instance = null;
        HMSAgent.connectResult = 1;
        controller.get().login();
        assertTrue(logs("Unity").contains("Scripts.loginCallback(-1)"));
        assertTrue(logs("HMSAgent").isEmpty());
    }

    @Test
    public void floatWindowShowsOnResumeOnlyAfterLogin() {
        // Before any login, a pause and resume logs nothing under HMSAgent; after login, the same
        // cycle logs hide and then show, in that order.
        controller.pause().resume();
        assertEquals(List.of(), logs("HMSAgent"));
        controller.get().login();
        ShadowLog.reset();
        controller.pause().resume();
        assertEquals(List.of("hideFloatWindow", "showFloatWindow"), logs("HMSAgent"));
    }
}
