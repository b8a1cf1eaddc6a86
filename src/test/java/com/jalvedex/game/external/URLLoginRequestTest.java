/*
 * Tests the social login against the StandInGameServer, or in one test a bare HttpServer bound to
 * its HTTP port. setUp gives SplashActivity the device id and key that the request sends, and
 * locates the credential file the login saves. tearDown resets these statics, the login flag and
 * the log level, so each test starts from the same state. The tests cover a first login that fills
 * the session and starts POTP, a second login that sends the saved credential with its signature,
 * a retry after a 500 answer, and deletion of the saved credential on two kinds of composite
 * answer.
 */
package com.jalvedex.game.external;

import android.app.Application;
import android.util.Log;

import com.jalvedex.base.BaseConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.base.RR;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.utils.IOUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import gameserver.StandInGameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class URLLoginRequestTest {
	/**
	 * The server is only started inside the tests that need it, so the third test can bind the
	 * HTTP port itself; tearDown stops it either way.
	 */
	private final StandInGameServer server = new StandInGameServer(new File("."));
	private File credential;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		EngineManager.initialize(app);
		RR.setup(app);
		SplashActivity.ANDROID_ID = "device-1";
		SplashActivity.Social_Key = "key-1";
		credential = new File(app.getFilesDir(), URLLoginRequest.FILE_CREDENTIAL);
	}

	@After
	public void tearDown() {
		EngineManager.destroy();
		server.stop();
		SplashActivity.ANDROID_ID = SplashActivity.Social_Key = null;
		CanvasActivity.potpLogined = false;
		BaseConfig.MIN_LOG_LEVEL = Log.INFO;
	}

	/**
	 * Keeps only the json_login posts, in the order the server received them, and skips POTP and
	 * other traffic.
	 */
	private List<String> logins() {
		List<String> l = new ArrayList<String>();
		for (String r : server.received()) {
			if (r.startsWith("POST /social/json_login ")) l.add(r);
		}
		return l;
	}

	@Test
	public void loginFillsSessionStartsPotpAndSendsSavedCredentialNextTime() throws Exception {
		// DEBUG logging is on so that the final loop also checks debug output for the credential,
		// the session key and the api key.
		BaseConfig.MIN_LOG_LEVEL = Log.DEBUG;
		server.start(StandInGameServer.DEFAULT_HTTP_PORT, StandInGameServer.DEFAULT_POTP_PORT);
		URLLoginRequest.tryLogin();
		assertTrue(AppLauncher.waitFor(20000, () -> CanvasActivity.potpLogined));
		String login = logins().get(0);
		assertTrue(login, login.contains("device=device-1") && login.contains("app_id=" + RR.PACKAGE_NAME) && login.contains("api_key=key-1"));
		assertEquals(1001, EngineManager.getGameSession().getUID());
		String key = EngineManager.getGameSession().getSessionKey();
		String saved = new String(Files.readAllBytes(credential.toPath()), StandardCharsets.UTF_8);
		// The second login must send the credential saved by the first. The wait needs both a
		// second login post and a changed session key, so it cannot pass on the first login's
		// state alone.
		URLLoginRequest.tryLogin();
		assertTrue(AppLauncher.waitFor(20000, () -> logins().size() == 2 && !key.equals(EngineManager.getGameSession().getSessionKey())));
		login = logins().get(1);
		// The signature is the MD5 of the saved credential with the api key appended.
		assertTrue(login, login.contains("__credential=" + saved) && login.contains("__sig=" + IOUtils.md5(saved + "key-1")));
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertTrue(item.msg, !item.msg.contains(saved) && !item.msg.contains(key) && !item.msg.contains("key-1"));
		}
	}

	@Test
	public void failedLoginIsSentAgainAfterItsInterval() throws Exception {
		server.start(StandInGameServer.DEFAULT_HTTP_PORT, StandInGameServer.DEFAULT_POTP_PORT);
		// failNext makes the first json_login answer 500. The login must be sent again after its
		// interval, so the uid becomes non-zero and exactly two login posts are seen.
		server.failNext("json_login", 1, 500);
		URLLoginRequest.tryLogin();
		assertTrue(AppLauncher.waitFor(20000, () -> EngineManager.getGameSession().getUID() != 0));
		assertEquals(2, logins().size());
	}

	@Test
	public void droppedOrEmptyCredentialAnswerDeletesTheSavedOne() throws Exception {
		// Each answer is spliced into a composite JSON body, and both shapes must make the login
		// delete the saved "c-1" credential. The file is rewritten in each round because the
		// previous round deleted it.
		for (String answer : new String[] {"1,\"__PAYLOAD__\":[-2]", "2,\"__PAYLOAD__\":[[-3]]"}) {
			Files.write(credential.toPath(), "c-1".getBytes(StandardCharsets.UTF_8));
			final byte[] body = ("{\"__COMPOSITE__\":" + answer + "}").getBytes(StandardCharsets.UTF_8);
			// A bare HttpServer on the default HTTP port answers every path with the same body;
			// the StandInGameServer is never started in this test.
			HttpServer http = HttpServer.create(new InetSocketAddress("localhost", StandInGameServer.DEFAULT_HTTP_PORT), 0);
			http.createContext("/", ex -> {
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			});
			http.start();
			URLLoginRequest.tryLogin();
			boolean deleted = AppLauncher.waitFor(20000, () -> !credential.exists());
			// The server is stopped before the assert, so a failing round does not leave the port
			// bound for later rounds or tests.
			http.stop(0);
			assertTrue(answer, deleted);
		}
	}
}
