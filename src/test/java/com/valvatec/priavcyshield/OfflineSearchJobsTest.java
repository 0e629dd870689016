/*
 * Covers offline search, where a member keeps a face set on the server. The tests check the level
 * gate on the upload screen, choosing the face to keep, the screen shown while searching, and
 * where HTTP failures lead. Each test starts a fresh ApiServer, signs in, and uses AppTestSupport
 * to make members and upload generated JPEGs, then checks the intents started and the toasts
 * shown. Native graphics mode lets decoded face bitmaps report real sizes, which the 64-pixel
 * checks rely on.
 */
package com.valvatec.priavcyshield;

import static com.valvatec.priavcyshield.AppTestSupport.api;
import static com.valvatec.priavcyshield.AppTestSupport.awaitNextStarted;
import static com.valvatec.priavcyshield.AppTestSupport.jpeg;
import static com.valvatec.priavcyshield.AppTestSupport.json;
import static com.valvatec.priavcyshield.AppTestSupport.makeMember;
import static com.valvatec.priavcyshield.AppTestSupport.pick;
import static com.valvatec.priavcyshield.AppTestSupport.signIn;
import static com.valvatec.priavcyshield.AppTestSupport.upload;
import static com.valvatec.priavcyshield.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valvatec.priavcyshield.mvp.recharge.BuyVipActivity;
import com.valvatec.priavcyshield.mvp.search.face.OfflineSelectFaceActivity;
import com.valvatec.priavcyshield.mvp.search.face.UploadFailActivity;
import com.valvatec.priavcyshield.mvp.search.face.SelectFaceActivity;
import com.valvatec.priavcyshield.mvp.user.OffLineSearchingActivity;
import com.valvatec.priavcyshield.mvp.user.OfflineLineSearchActivity;
import com.valvatec.priavcyshield.mvp.user.SearchRecordActivity;
import com.valvatec.priavcyshield.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineSearchJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void offlineSearchOffersTheUpgradeAtLevelZeroAndUploadsAMembersPhoto() throws Exception {
        signIn(server, "13800000011");
        // A level 0 account gets the members-only dialog instead of the photo picker; the dialog
        // needs the user's level first, so the test waits for it.
        Activity guest = Robolectric.buildActivity(OfflineLineSearchActivity.class).setup().get();
        guest.findViewById(R.id.iv_select_pic).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("离线搜索功能只对会员开放\n是否升级为会员？",
                ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        // Accepting the upgrade opens the membership purchase screen.
        dialog.findViewById(R.id.tv_ok_dialog).performClick();
        assertEquals(BuyVipActivity.class.getName(), awaitNextStarted().getComponent().getClassName());

        // A second phone signs in and is raised to level 3, which lets the same button pick a
        // photo.
        makeMember(server, signIn(server, "13800000012"), 3);
        Activity member = Robolectric.buildActivity(OfflineLineSearchActivity.class).setup().get();
        // pick answers the picker with the generated JPEG; the app uploads it, and the server
        // gives the user's first face id, face1.
        pick(member, R.id.iv_select_pic, jpeg("me", Color.BLACK, Color.WHITE));
        Intent select = awaitNextStarted();
        assertEquals(OfflineSelectFaceActivity.class.getName(), select.getComponent().getClassName());
        assertEquals("face1", select.getStringExtra("offlinefaceid"));
        // The selection screen receives uploadpath 2, the value the other offline intents in this
        // file also carry.
        assertEquals(2, select.getIntExtra("uploadpath", 0));
    }

    @Test
    public void offlineSelectFaceSetsTheOfflineFaceThenOpensTheSearchingScreen() throws Exception {
        String token = signIn(server, "13800000013");
        makeMember(server, token, 3);
        // The face is uploaded directly so the selection intent can be built by hand with its
        // base64 image.
        JsonObject face = upload("offline_uploads", token, jpeg("me", Color.BLACK, Color.WHITE));
        // face9 is tried first, an id the server never issued, so the failure path runs before
        // face1 is actually set.
        for (String faceId : new String[]{"face9", "face1"}) {
            Intent intent = new Intent(app, OfflineSelectFaceActivity.class).putExtra("uploadpath", 2)
                    .putExtra("offlinebase64", face.get("face_base64").getAsString()).putExtra("offlinefaceid", faceId);
            Activity select = Robolectric.buildActivity(OfflineSelectFaceActivity.class, intent).setup().get();
            // The base64 face decodes to a 64-pixel-wide bitmap in the first slot.
            assertEquals(64, ((BitmapDrawable) ((ImageView) select.findViewById(R.id.iv_pic1)).getDrawable()).getBitmap().getWidth());
            select.findViewById(R.id.tv_start_search).performClick();
            if (faceId.equals("face9")) {
                // An unknown face gives the re-upload toast and starts nothing.
                waitFor(() -> "人脸不存在，请重新上传".equals(ShadowToast.getTextOfLatestToast()), 10000);
                assertEquals(null, shadowOf(select).getNextStartedActivity());
                continue;
            }
            Intent searching = awaitNextStarted();
            assertEquals("离线设置成功", ShadowToast.getTextOfLatestToast());
            assertEquals(OffLineSearchingActivity.class.getName(), searching.getComponent().getClassName());
            // The searching screen gets the time the server stored for the kept face, read back
            // through offline_img_get.
            JsonObject set = api("offline_img_get", token, null).getAsJsonObject();
            assertEquals(set.get("created_at").getAsString(), searching.getStringExtra("offlinetime"));
        }
    }

    @Test
    public void offLineSearchingShowsTheFaceAndTimeAndOffersChangeFaceAndTheRecords() throws Exception {
        String token = signIn(server, "13800000014");
        makeMember(server, token, 3);
        upload("offline_uploads", token, jpeg("me", Color.BLACK, Color.WHITE));
        // The kept face is set through the API, and its created_at becomes the screen's start
        // time, so the elapsed time reads zero days and zero hours.
        String at = api("offline_img_set", token, json("{face_id:'face1'}")).getAsJsonObject().get("created_at").getAsString();
        Activity searching = Robolectric.buildActivity(OffLineSearchingActivity.class,
                new Intent(app, OffLineSearchingActivity.class).putExtra("offlinetime", at)).setup().get();
        ImageView face = searching.findViewById(R.id.iv_offline_searching);
        // The face image loads after setup, so the test waits until the drawable is the 64-pixel
        // face.
        waitFor(() -> ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth() == 64, 10000);
        assertEquals("已持续为您离线搜索：0天0个小时",
                ((TextView) searching.findViewById(R.id.tv_searching_time)).getText().toString());

        // The records button opens the search record list.
        searching.findViewById(R.id.tv_search_record).performClick();
        Intent records = shadowOf(searching).getNextStartedActivity();
        assertEquals(SearchRecordActivity.class.getName(), records.getComponent().getClassName());

        // Changing the face uploads a new photo, and as the user's second offline upload it gets
        // face2.
        pick(searching, R.id.tv_change_face, jpeg("new", Color.BLACK, Color.WHITE));
        Intent select = awaitNextStarted();
        assertEquals(OfflineSelectFaceActivity.class.getName(), select.getComponent().getClassName());
        assertEquals("face2", select.getStringExtra("offlinefaceid"));
    }

    @Test
    public void httpErrorStatusesOnTheOfflineScreensLeadToTheirFailurePaths() throws Exception {
        String token = signIn(server, "13800000015");
        makeMember(server, token, 3);
        upload("offline_uploads", token, jpeg("me", Color.BLACK, Color.WHITE));
        api("offline_img_set", token, json("{face_id:'face1'}"));
        Activity offline = Robolectric.buildActivity(OfflineLineSearchActivity.class).setup().get();
        Activity searching = Robolectric.buildActivity(OffLineSearchingActivity.class).setup().get();
        // A 500 on user_info leaves the offline screen without a level, and a 500 on
        // offline_uploads fails any upload.
        server.breakEndpoint("user_info", 500);
        server.breakEndpoint("offline_uploads", 500);
        offline.findViewById(R.id.iv_select_pic).performClick();   // the level is unknown: nothing opens
        // Even with user_info failing, the change-face upload is sent, and its 500 opens
        // UploadFailActivity.
        pick(searching, R.id.tv_change_face, jpeg("new", Color.BLACK, Color.WHITE));
        assertEquals(UploadFailActivity.class.getName(), awaitNextStarted().getComponent().getClassName());
        // With user_info back in service through -1, picking on the offline screen gets as far as
        // the upload, whose 500 again opens UploadFailActivity.
        server.breakEndpoint("user_info", -1);
        pick(offline, R.id.iv_select_pic, jpeg("new", Color.BLACK, Color.WHITE));
        assertEquals(UploadFailActivity.class.getName(), awaitNextStarted().getComponent().getClassName());
    }

    @Test
    public void selectFaceSetsTheOfflineFaceTheUserChose() throws Exception {
        // Both photos go to offline_uploads; the second uses swapped colours so the two faces
        // differ.
        String token = signIn(server, "13800000015");
        makeMember(server, token, 3);
        JsonObject first = upload("offline_uploads", token, jpeg("a", Color.BLACK, Color.WHITE));
        JsonObject second = upload("offline_uploads", token, jpeg("b", Color.WHITE, Color.BLACK));
        // search_result is shaped as a server search reply with both uploaded faces as face_info,
        // while offlineinfo holds the first face.
        Intent intent = new Intent(app, SelectFaceActivity.class).putExtra("uploadpath", 2).putExtra("offlineinfo", first.toString())
                .putExtra("search_result", "{\"code\":200,\"data\":{\"face_info\":[" + first + "," + second + "]}}");
        Activity select = Robolectric.buildActivity(SelectFaceActivity.class, intent).setup().get();
        // fl2 is the second face's slot, so that face, not the one in offlineinfo, must reach the
        // searching screen.
        select.findViewById(R.id.fl2).performClick();
        select.findViewById(R.id.tv_start_search).performClick();
        Intent searching = awaitNextStarted();
        assertEquals(OffLineSearchingActivity.class.getName(), searching.getComponent().getClassName());
        assertEquals(second.get("face_base64").getAsString(), searching.getStringExtra("offlinebase64"));
    }
}
