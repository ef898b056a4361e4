/*
 * Drives ThreadUtil actions and UploadFileThread against the in-process server inherited from
 * ServerTestBase, checking the JSON replies and error codes. Calls are authorised by the static
 * LoginActivity.token, and the inherited register and userWithMoney helpers leave it set to the
 * newest user. A test switches users by saving that field and assigning it again. The server keeps
 * its data across tests, so each test works on fresh phone numbers. A test that stops the server
 * or moves its clock restores it in finally, so later tests find it running and on time.
 */
package com.example.timemarket.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.timemarket.activity.LoginActivity;
import com.example.timemarket.bean.FormFile;
import com.example.timemarket.ServerTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Every action through ThreadUtil (and the upload through UploadFileThread) against the in-process server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerApiTest extends ServerTestBase {
    /**
     * Puts the fixed paging and location pairs (from 0, limit 10, the province as a string, city
     * 0) ahead of the caller's filter pairs; for example home(20, "price", "1") sends 10 values.
     */
    private static JSONObject home(int province, Object... filter) throws Exception {
        Object[] kv = new Object[8 + filter.length];
        System.arraycopy(new Object[]{"from", "0", "limit", "10", "province", province + "", "city", "0"}, 0, kv, 0, 8);
        System.arraycopy(filter, 0, kv, 8, filter.length);
        return call(ThreadUtil.REQHOMEDATA, kv);
    }

    /**
     * Joins the int under key from each element, space-separated in list order, so one string
     * compare checks both membership and order; an empty list gives "".
     */
    private static String ids(JSONArray list, String key) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.length(); i++) sb.append(list.getJSONObject(i).getInt(key)).append(' ');
        return sb.toString().trim();
    }

    // ---- accounts ----

    @Test
    public void registerThenLogin() throws Exception {
        String phone = newPhone();
        int id = register(phone, "male");
        // The password goes as its SHA-1; logging in with abc123 succeeds, so that is the password
        // register sets.
        JSONObject jo = call(ThreadUtil.LOGIN, "telephone", phone, "password", sha1("abc123"));
        assertEquals(0, jo.getInt("error"));
        assertEquals(id, jo.getInt("userid"));
        // Later calls in this test authorise with this token.
        LoginActivity.token = jo.getString("token");
        assertEquals(0, error(ThreadUtil.PUSH, "deviceType", "android", "deviceToken", "dev-1", "channels", "public|protected|private"));
        assertEquals(202, error(ThreadUtil.LOGIN, "telephone", phone, "password", sha1("wrong1")));
        // GETSMS with forget 0 for a number that is already registered gives 205, while
        // passwordReset asks with forget 1.
        assertEquals(205, error(ThreadUtil.GETSMS, "telephone", phone, "forget", "0"));
    }

    @Test
    public void passwordReset() throws Exception {
        String phone = newPhone();
        register(phone, "male");
        String code = sms(phone, "1");
        // A wrong check code gives 204 and leaves the old password working until the right code is
        // used.
        assertEquals(204, error(ThreadUtil.PWDRESET, "telephone", phone, "password", sha1("new456"), "checkcode", "000000x"));
        assertEquals(0, error(ThreadUtil.PWDRESET, "telephone", phone, "password", sha1("new456"), "checkcode", code));
        assertEquals(202, error(ThreadUtil.LOGIN, "telephone", phone, "password", sha1("abc123")));
        assertEquals(0, error(ThreadUtil.LOGIN, "telephone", phone, "password", sha1("new456")));
    }

    @Test
    public void secondLoginMakesTheFirstTokenStale() throws Exception {
        String phone = newPhone();
        register(phone, "male");
        String first = call(ThreadUtil.LOGIN, "telephone", phone, "password", sha1("abc123")).getString("token");
        String second = call(ThreadUtil.LOGIN, "telephone", phone, "password", sha1("abc123")).getString("token");
        LoginActivity.token = first;
        // Only the newest login's token is accepted, and a stale one is reported differently per
        // action: 203 from home, 1001 from QUERYBALANCE and WELCOME.
        assertEquals(203, home(10).getInt("error"));
        assertEquals(1001, error(ThreadUtil.QUERYBALANCE));
        assertEquals(1001, error(ThreadUtil.WELCOME));
        LoginActivity.token = second;
        assertEquals(0, error(ThreadUtil.WELCOME));
        assertEquals(0, home(10).getInt("error"));
    }

    @Test
    public void feedbackIsStored() throws Exception {
        int id = register(newPhone(), "male");
        assertEquals(0, error(ThreadUtil.FEEDBACK, "message", "希望增加更多城市"));
        // Each stored feedback entry is a pair of the sender's user id, as a string, and the
        // message.
        String[] last = server.getFeedback().get(server.getFeedback().size() - 1);
        assertEquals(id + "", last[0]);
        assertEquals("希望增加更多城市", last[1]);
    }

    @Test
    public void uploadedPhotosAreListedAndServed() throws Exception {
        register(newPhone(), "female");
        assertEquals(0, error(ThreadUtil.USERINFOUPDATE, "nickname", "小美" + phones, "homeCity", "杭州", "birthday", "631152000000",
                "hobby", "0,203", "signature", "", "job", "", "company", "", "school", ""));
        File a = File.createTempFile("photo", ".jpg"), b = File.createTempFile("photo", ".jpg");
        // File a is 7 bytes long, and those 7 bytes are expected back when its album URL is
        // fetched.
        Files.write(a.toPath(), new byte[]{1, 2, 3, 13, 10, 45, 45});
        Files.write(b.toPath(), new byte[]{4, 5, 6});
        // A `what` of 1 reports a finished upload; the run below with the server stopped expects
        // -2.
        assertEquals(1, run(new UploadFileThread(recorder(),
                new FormFile[]{new FormFile(a, 0, true), new FormFile(b, 1, false)})).what);
        JSONObject info = call(ThreadUtil.REQUSERINFO);
        assertEquals("杭州", info.getString("homeCity"));
        assertTrue(info.getString("avatarMedium").matches(".*timemart-avatar/[^?]+\\?.*"));
        JSONArray photos = info.getJSONArray("photoes");
        assertEquals(2, photos.length());
        assertEquals(2, photos.getJSONObject(0).getInt("state"));
        String url = photos.getJSONObject(0).getString("imageUrl");
        assertTrue(url.matches(".*timemart-album/[^?]+\\?.*"));
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(7, in.readAllBytes().length);
        }
        // only the avatar stays: slot 1 is deleted
        assertEquals(1, run(new UploadFileThread(recorder(), new FormFile[]{new FormFile(null, 1, false)})).what);
        JSONObject own = call(ThreadUtil.RECEIVEPHOTOES);
        assertEquals(1, own.getInt("count"));
        assertEquals(0, own.getJSONArray("photoes").getJSONObject(0).getInt("id"));
        // an upload that cannot reach the server fails
        server.stop();
        try {
            assertEquals(-2, run(new UploadFileThread(recorder(), new FormFile[]{new FormFile(b, 1, false)})).what);
        } finally {
            // Restarted in finally so that later tests still reach the server even if the
            // assertion fails.
            server.start();
        }
    }

    // ---- time slots and money ----

    @Test
    public void publishedSlotIsFoundOnHomeAndSellerPage() throws Exception {
        int seller = register(newPhone(), "male");
        int inCity = publish(20, 0, 150, "0,104");
        int inProvince = publish(20, 1, 50, "203");
        // Both slots are listed in publish order, the in-city one first.
        assertEquals(inCity + " " + inProvince, ids(home(20).getJSONArray("searchlist"), "id"));
        assertEquals(1, home(20).getInt("province"));
        // Adding the price and sport filters leaves only the first slot.
        assertEquals(inCity + "", ids(home(20, "price", "1", "sport", "1").getJSONArray("searchlist"), "id"));
        assertEquals(0, home(20, "sex", "0").getInt("count"));
        JSONObject nocity = home(20, "nocity", "1");
        assertEquals(inProvince + "", ids(nocity.getJSONArray("searchlist"), "id"));
        assertEquals(1, nocity.getInt("province"));
        // Registering switches the token to a second user, so the seller's page is read by someone
        // else; no one has bid yet, so isBidded is false.
        register(newPhone(), "female");
        JSONObject user = call(ThreadUtil.REQUSERPRODUCTS, "sellerId", seller).getJSONObject("user");
        assertEquals(2, user.getInt("count"));
        assertFalse(user.getJSONArray("products").getJSONObject(0).getBoolean("isBidded"));
    }

    @Test
    public void bidNeedsEnoughMoneyAndFreezesIt() throws Exception {
        register(newPhone(), "male");
        int product = publish(10, 0, 100, "0");
        userWithMoney(50);
        // 605 when the bidder has 50 for a 100 bid; with 300, a bid of 90 gives 613 and 120
        // succeeds.
        assertEquals(605, error(ThreadUtil.POSTTOBUY, "productid", product + "", "price", "100"));
        userWithMoney(300);
        assertEquals(613, error(ThreadUtil.POSTTOBUY, "productid", product + "", "price", "90"));
        assertEquals(0, error(ThreadUtil.POSTTOBUY, "productid", product + "", "price", "120"));
        // A second bid by the same user on the same slot gives 609, so the 120 stays the only
        // frozen amount.
        assertEquals(609, error(ThreadUtil.POSTTOBUY, "productid", product + "", "price", "130"));
        JSONObject balance = call(ThreadUtil.QUERYBALANCE);
        // Of the 300 balance, 120 is frozen for the bid and 180 stays available.
        assertEquals(180, balance.getDouble("availableMoney"), 0);
        assertEquals(120, balance.getDouble("biddingMoney"), 0);
        assertEquals(300, balance.getDouble("balance"), 0);
    }

    @Test
    public void winnerChosenAndMeetingConfirmed() throws Exception {
        register(newPhone(), "male");
        // Each user's token is kept so the test can act as seller, buyer or loser in turn.
        String seller = LoginActivity.token;
        int product = publish(10, 0, 100, "0");
        int winner = userWithMoney(300);
        String buyer = LoginActivity.token;
        assertEquals(0, error(ThreadUtil.POSTTOBUY, "productid", product + "", "price", "200"));
        userWithMoney(150);
        String loser = LoginActivity.token;
        assertEquals(0, error(ThreadUtil.POSTTOBUY, "productid", product + "", "price", "150"));
        LoginActivity.token = seller;
        assertEquals(0, error(ThreadUtil.AFFIRMWINNER, "buyerid", winner + "", "productid", product + ""));
        LoginActivity.token = loser;
        // After the seller picks a winner, the loser's whole 150 is available again.
        assertEquals(150, call(ThreadUtil.QUERYBALANCE).getDouble("availableMoney"), 0);
        JSONObject lost = call(ThreadUtil.REQTIMEACUTION).getJSONArray("shoppingList").getJSONObject(0);
        assertEquals(2, lost.getInt("status"));
        assertEquals(winner, lost.getJSONObject("chosen").getInt("userid"));
        LoginActivity.token = buyer;
        assertEquals(200, call(ThreadUtil.QUERYBALANCE).getDouble("blockedMoney"), 0);
        // Moved three days on so that SUBMITOTHER runs after the meeting time; the finally block
        // moves it back by the same amount.
        server.advanceClock(3 * 86400000L); // the meeting is over
        try {
            assertEquals(0, error(ThreadUtil.SUBMITOTHER, "biddingid", product + ""));
            // A second SUBMITOTHER on the same slot also returns 0.
            assertEquals(0, error(ThreadUtil.SUBMITOTHER, "biddingid", product + ""));
        } finally {
            server.advanceClock(-3 * 86400000L);
        }
        JSONObject paid = call(ThreadUtil.QUERYBALANCE);
        // The buyer's 200 has left for good: 300 - 200 = 100 is both available and the balance.
        assertEquals(100, paid.getDouble("availableMoney"), 0);
        assertEquals(100, paid.getDouble("balance"), 0);
        LoginActivity.token = seller;
        // The seller gets 170 for a 200 win, hence the tolerance for fractional money.
        assertEquals(170, call(ThreadUtil.QUERYBALANCE).getDouble("availableMoney"), 0.001);
        assertEquals(6, call(ThreadUtil.REQTIMESELLING).getJSONArray("sellingList").getJSONObject(0).getInt("status"));
    }

    @Test
    public void withdrawNeedsTheMoneyAndTheAccount() throws Exception {
        int id = userWithMoney(150);
        // The only account the withdrawal accepts, built from the user id the same way
        // userWithMoney is expected to store it.
        String account = "pay" + id + "@example.com";
        // 601 when asking for more than the 150 available, and 602 for any other account.
        assertEquals(601, error(ThreadUtil.DEPOSIT, "alipay", account, "money", "200"));
        assertEquals(602, error(ThreadUtil.DEPOSIT, "alipay", "other@example.com", "money", "100"));
        assertEquals(0, error(ThreadUtil.DEPOSIT, "alipay", account, "money", "100"));
        JSONObject balance = call(ThreadUtil.QUERYBALANCE);
        // The 100 being withdrawn leaves 150 - 100 = 50 available and shows under withdrawMoney.
        assertEquals(50, balance.getDouble("availableMoney"), 0);
        assertEquals(100, balance.getDouble("withdrawMoney"), 0);
    }

    @Test
    public void fourDetailLists() throws Exception {
        // Leaves one open bid of 120, one frozen win of 150 and one withdrawal of 100 for the
        // current user.
        buyerWithBids();
        assertEquals("120", ids(call(ThreadUtil.DETAIL_BIDDING).getJSONArray("bidding"), "myprice"));
        assertEquals("150", ids(call(ThreadUtil.DETAIL_BLOCK).getJSONArray("block"), "myprice"));
        assertEquals("100", ids(call(ThreadUtil.DETAIL_WITHDRAW).getJSONArray("withdrawList"), "money"));
        JSONArray all = call(ThreadUtil.DETAIL_AVAILABLE).getJSONArray("detail");
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < all.length(); i++) types.append(all.getJSONObject(i).getString("type")).append(' ');
        // Expects five entries with Recharge last, followed by the withdrawal and bid entries as
        // listed.
        assertEquals("WithdrawBlock BiddingBlock BiddingOn BiddingOn Recharge", types.toString().trim());
        assertTrue(all.getJSONObject(1).getString("nickname").startsWith("用户"));
    }

    @Test
    public void rechargeNeedsAPaidPayment() throws Exception {
        int id = register(newPhone(), "female");
        // Recharging before the server has a matching paid payment gives 502.
        assertEquals(502, error(ThreadUtil.RECHARGE, "money", "100", "alipay", "a@example.com"));
        server.markPaid(id, 100);
        // A payment of 100 does not cover a claim of 200, so this still gives 502.
        assertEquals(502, error(ThreadUtil.RECHARGE, "money", "200", "alipay", "a@example.com"));
        assertEquals(0, error(ThreadUtil.RECHARGE, "money", "100", "alipay", "a@example.com"));
        assertEquals(1, call(ThreadUtil.REQCHARGECOUNT).getInt("count"));
        assertEquals(100, call(ThreadUtil.QUERYBALANCE).getDouble("availableMoney"), 0);
        // A successful recharge also stores the given account on the user's profile.
        assertEquals("a@example.com", call(ThreadUtil.REQUSERINFO).getString("alipay"));
    }
}
