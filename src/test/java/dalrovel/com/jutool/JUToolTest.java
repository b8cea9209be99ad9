package dalrovel.com.jutool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import playstore.InstallReferrerService;
import playstore.PlayStoreHost;

@RunWith(RobolectricTestRunner.class)
public class JUToolTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call logs its reply under tag "Unity". The returned list holds every such message
     * logged so far in the test, not only this call's.
     */
    private List<String> askReferrer() {
        JUTool tool = new JUTool();
        tool.SetUnityObject("Obj");
        tool.getInstallReferrer(app, "OnReferrer");
        // Runs the tasks queued on the main looper, so a reply delivered through them is logged
        // before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        return messages("Unity");
    }

    private static List<String> messages(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void sendsThePlayStoreReferrerToTheUnityObjectAndUnbinds() {
        PlayStoreHost.install(app, PlayStoreHost.MIN_VERSION, new InstallReferrerService("utm_source=wechat&utm_campaign=spring"));

        assertEquals(List.of("Obj.OnReferrer({\"res_code\":200,\"value\":\"utm_source=wechat&utm_campaign=spring\"})"), askReferrer());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void missingOrTooOldPlayStoreSendsResCode300() {
        assertEquals(List.of("Obj.OnReferrer({\"res_code\":300})"), askReferrer());

        PlayStoreHost.install(app, PlayStoreHost.MIN_VERSION - 1, new InstallReferrerService("utm_source=old"));
        // This is the second call in the test, so its reply is the second logged message.
        assertEquals(2, askReferrer().size());
        assertEquals("Obj.OnReferrer({\"res_code\":300})", messages("Unity").get(1));
    }

    @Test
    public void playStoreThatRefusesToBindSendsNothing() {
        PlayStoreHost.install(app, PlayStoreHost.MIN_VERSION, new InstallReferrerService("utm_source=blocked"));
        // With binding refused, Unity gets no message and the only trace is a log line under tag
        // "JUTool".
        shadowOf(app).declareComponentUnbindable(new ComponentName(InstallReferrerService.PACKAGE, InstallReferrerService.SERVICE));

        assertTrue(askReferrer().isEmpty());
        assertTrue(messages("JUTool").contains("Connect installReferrer failed, code: SERVICE_UNAVAILABLE"));
    }
}
