/*
 * Calls APITool directly, as screens do, against the stub server and checks which ApiListener
 * callback each reply reaches. L records the callback in volatile fields because replies arrive on
 * worker threads while waitFor polls from the test thread. p assembles Parameters from a URL head,
 * module, method and key/value pairs. run starts a GET or POST, waits for any callback and fails
 * on an exception.
 */
package com.milatec.wcg;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zero.frame.web.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import stubserver.ApiServer;

/** APITool as the screens call it, through the server setting, and how its failures show. */
public class ApiToolTest extends AppBase {
	static final String HEAD = "http://api.shop.example/index.php/Api/";

	static class L implements ApiListener {
		volatile String method, reply;
		volatile ApiError error;
		volatile Exception ex;
		public void onComplete(String m, String r) { reply = r; method = m; }
		public void onError(ApiError e) { error = e; }
		public void onException(Exception e) { ex = e; }
	}

	static Parameters p(String head, String module, String method, String... kv) {
		Parameters p = new Parameters();
		p.setUrlHead(head);
		p.setModule(module);
		p.setMethod(method);
		// Pairs are read two at a time, so an odd count throws at kv[i + 1]. Null values are
		// passed on as they are.
		for (int i = 0; i < kv.length; i += 2) p.addParam(kv[i], kv[i + 1]);
		return p;
	}

	static L run(Parameters p, boolean post) {
		L l = new L();
		if (post) new APITool().postApi(p, l); else new APITool().getApi(p, l);
		// Any of the three callbacks ends the wait. Because an exception fails the run, the tests
		// only have to tell onComplete from onError.
		waitFor(p.getMethod(), () -> l.method != null || l.error != null || l.ex != null);
		assertNull(l.ex);
		return l;
	}

	@Test
	public void getAndPostWithFileReachServerAndComeBackThroughOnComplete() throws Exception {
		// A keyword search for page 1 with empty category and order. Every returned good's g_name
		// must contain the keyword.
		L get = run(p(HEAD, "Good", "getGoods", "cate_id", "", "keyword", "可乐", "order", "", "p", "1"), false);
		assertEquals("getGoods", get.method);
		JSONArray goods = new JSONArray(get.reply);
		assertTrue(goods.length() > 0);
		for (int i = 0; i < goods.length(); i++) assertTrue(goods.getJSONObject(i).getString("g_name").contains("可乐"));

		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.png");
		byte[] bytes = { (byte) 0x89, 'P', 'N', 'G', 0, 13, 10, 1, 2, 3 };
		Files.write(png.toPath(), bytes);
		Parameters edit = p(HEAD, "MemberCenter", "editHead", "m_id", "1");
		edit.addAttachment("m_head", new FileItem(png));
		L post = run(edit, true);
		assertEquals("editHead", post.method);
		// The reply's message is a URL, and it must serve back exactly the uploaded bytes.
		URL head = new URL(new JSONObject(post.reply).getString("message"));
		assertArrayEquals(bytes, head.openStream().readAllBytes());
	}

	@Test
	public void refusalGoesToOnErrorButTextIsNoError() {
		// A null m_id makes the server refuse with a message, which arrives through onError while
		// method stays null.
		L refused = run(p(HEAD, "Good", "addFollow", "m_id", null, "g_id", "1"), true);
		assertNull(refused.method);
		assertEquals("请先登录", refused.error.getMessage());
		// A plain-text reply from an unknown path is not an error: onComplete gets the raw text.
		L text = run(p("http://api.shop.example/", "nope", "x"), false);
		assertNull(text.error);
		assertEquals("x", text.method);
		assertEquals("not found", text.reply);
	}

	@Test
	public void downServerAndOtherFailuresShowTheirMessageOnTheScreen() {
		int port = server.port();
		// The categories tab is opened with the server down. The finally block restarts it on the
		// same port because later tests share the static server.
		server.stop();
		Activity pro;
		try {
			pro = startMain().getLocalActivityManager().getActivity("product");
			waitForToast(pro.getString(R.string.network_anomaly));
		} finally {
			server = ApiServer.start(port);
		}
		// The second child of the content frame must become visible again after the failure.
		View page = ((ViewGroup) pro.findViewById(R.id.ui_content)).getChildAt(1);
		waitFor("page shown again", () -> page.getVisibility() == View.VISIBLE);
		// A head without a scheme cannot be requested. With the tab as listener, that failure
		// reaches the screen as the generic server error toast.
		new APITool().getApi(p("api.shop.example/index.php/Api/", "Category", "getCategory"), (ApiListener) pro);
		waitForToast(pro.getString(R.string.server_unknow_error));
	}
}
