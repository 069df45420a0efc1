/*
 * Exercises EngineCore's asset, file list, device, text measuring, text texture and HTTP services,
 * and MusicPlayer's background music and sound effects, calling them as the engine does under
 * Robolectric. Before each test, setUp releases any players MusicPlayer still holds. It also
 * records every MediaPlayer created into players, in creation order, so tests can inspect and
 * count them. Finally it registers the two sound assets with the shadow player at fixed durations.
 * The music tests move time with idle, which runs the main looper so that completion and looping
 * take place.
 */
package com.dalralor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

/** The engine's platform services, called as the native game calls them. */
@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {
	private final Context context = MyApplication.getStaticApplicationContext();
	/**
	 * Every MediaPlayer created since setUp, in creation order; tests check its size to show that
	 * a player was reused rather than made again.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() throws IOException {
		// Players left by an earlier test would otherwise stay in MusicPlayer and skew the states
		// and counts checked here.
		MusicPlayer.releaseAllPlayers();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(player);
			// As on a device: a call in a wrong state puts the player in its error state.
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		});
		// The host's part: the shadow plays only registered sources. Each openFd brings a new
		// descriptor, so sources in the package are keyed by their offset alone.
		DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
		// Music lasts 1000 ms, so idling 1300 ms passes its end once and lands 300 ms into a
		// second loop; the tap lasts 200 ms, so idling 300 ms outlasts it.
		register("music.aac", 1000);
		register("tap.aac", 200);
	}

	/**
	 * Opens the asset's descriptor only to build the same DataSource key the player will see
	 * later, then attaches a duration with no preparation delay; the descriptor can be closed
	 * because the key holds only its offset.
	 */
	private void register(String asset, int durationMillis) throws IOException {
		AssetFileDescriptor fd = context.getAssets().openFd(asset);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
		fd.close();
	}

	/**
	 * Advances the main looper's clock by millis and runs whatever falls due, which is where the
	 * shadow player reports completion and loops; idle(0) runs only what is already due.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void safNameGivesTheAacAssetsBytesInThePackage() throws Exception {
		byte[] asset = context.getAssets().open("music.aac").readAllBytes();
		// The .saf name resolves to the .aac asset. The test reads that many bytes from the
		// package file at the reported offset and expects the asset's exact bytes.
		assertEquals(asset.length, EngineCore.getAPKAssetFileSize("music.saf"));
		RandomAccessFile apk = new RandomAccessFile(context.getPackageResourcePath(), "r");
		byte[] inPackage = new byte[asset.length];
		apk.seek(EngineCore.getAPKAssetOffset("music.saf"));
		apk.readFully(inPackage);
		apk.close();
		assertArrayEquals(asset, inPackage);

		// A name with no asset behind it gives -1 for both offset and size.
		assertEquals(-1, EngineCore.getAPKAssetOffset("missing.saf"));
		assertEquals(-1, EngineCore.getAPKAssetFileSize("missing.saf"));
	}

	@Test
	public void fileListsShowAssetsUnderSafNamesAndTheAppsFiles() throws Exception {
		List<String> assets = Arrays.asList(EngineCore.getResourceFileList());
		// Listed assets appear under .saf names, so music.aac shows as music.saf, while level1.txt
		// keeps its own name.
		assertTrue(assets.containsAll(Arrays.asList("music.saf", "tap.saf", "level1.txt")));
		assertFalse(assets.contains("music.aac"));

		// An empty file created in the app's private files directory must then show up in the
		// document list.
		context.openFileOutput("save.dat", Context.MODE_PRIVATE).close();
		assertTrue(Arrays.asList(EngineCore.getDocumentFileList()).contains("save.dat"));
	}

	@Test
	public void deviceModelVersionAndAddress() {
		ShadowBuild.setModel("Test Phone");
		ShadowBuild.setVersionRelease("9.1");
		assertEquals("Test Phone", EngineCore.getDeviceModel());
		assertEquals("9.1", EngineCore.getOSVersion());

		// The Wi-Fi connection gets a known MAC so the fallback branch below has a value to
		// compare with.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// eth0's address where this machine has one, else Wi-Fi's: colons go either way.
		String expected;
		try {
			// 17 characters is the length of a colon-separated MAC such as 0a:1b:2c:3d:4e:5f, so
			// the rest of the sysfs line is dropped; only the eth0 value is uppercased.
			expected = new String(Files.readAllBytes(Paths.get("/sys/class/net/eth0/address"))).substring(0, 17).toUpperCase();
		} catch (IOException e) {
			expected = "0a:1b:2c:3d:4e:5f";
		}
		// Colons are removed, so the engine is expected to give 12 hex digits, for example
		// 0a1b2c3d4e5f.
		assertEquals(expected.replace(":", ""), EngineCore.getEthernetAddress());
	}

	@Test
	public void textWrapsAtSpacesAndCutsWordsWiderThanTheWidth() {
		// Robolectric's Paint measures one pixel per character, whatever the size.
		assertEquals(4, (int) new Paint().measureText("a bc"));
		// One line's height at size 12 is taken from a width of 100, wide enough for the whole
		// text, so the later heights can be stated as multiples of it.
		int line = EngineCore.getTextRenderSize("a bcdef", 12, 100)[1];
		assertTrue(line > 0);
		// "a", "bcde", "f": the space breaks first, then the word is cut.
		assertArrayEquals(new int[] {4, 3 * line}, EngineCore.getTextRenderSize("a bcdef", 12, 4));
		// "a", "bcdef": an exact fit stays whole.
		assertArrayEquals(new int[] {5, 2 * line}, EngineCore.getTextRenderSize("a bcdef", 12, 5));
		// "abcde", "fghij", "kl"
		assertArrayEquals(new int[] {5, 3 * line}, EngineCore.getTextRenderSize("abcdefghijkl", 12, 5));
		// No wrap width: one line, as wide as the text.
		assertArrayEquals(new int[] {7, line}, EngineCore.getTextRenderSize("a bcdef", 12, 0));
	}

	@Test
	public void textTextureOfOnePixelWidthIsDrawnUpToTheGlCalls() {
		// Success, or any error that does not name EGL, fails the test.
		try {
			EngineCore.renderTextToTexture("a", 12, 1);
			fail("no EGL here");
		} catch (LinkageError e) {
			// The 1 px wide bitmap was made and drawn; only EGL, absent here, failed.
			assertTrue(e.toString(), e.toString().contains("EGL"));
		}
	}

	@Test
	public void httpGetPostAndUnreachableServer() throws Exception {
		// Filled on the server's own thread and read on the test's, hence synchronized.
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 lets the system choose a free port, read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String method = exchange.getRequestMethod();
			seen.add(method + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(exchange.getRequestBody().readAllBytes()));
			// The status tells the methods apart, 200 for GET and 201 otherwise, and the body is
			// the method name sent with its exact length.
			exchange.sendResponseHeaders(method.equals("GET") ? 200 : 201, method.length());
			exchange.getResponseBody().write(method.getBytes());
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/score";
		// A null body makes the engine send a GET with no Content-Type, seen as "GET null "; a
		// byte body makes it POST.
		HTTPResponse get = EngineCore.synchronousHTTPRequest(url, null);
		HTTPResponse post = EngineCore.synchronousHTTPRequest(url, "level=3".getBytes());
		// Stopping here means the last request to the same URL finds nothing listening, and the
		// engine answers it with null.
		server.stop(0);

		assertEquals(200, get.getResponseCode());
		assertEquals("GET", new String(get.getResponseData()));
		assertEquals("GET null ", seen.get(0));
		assertEquals(201, post.getResponseCode());
		assertEquals("POST", new String(post.getResponseData()));
		// The POST body travels as multipart form data in a part named a, with the raw bytes
		// between the blank line after the part's headers and a CRLF.
		assertTrue(seen.get(1), seen.get(1).startsWith("POST multipart/form-data"));
		assertTrue(seen.get(1), seen.get(1).contains("form-data; name=\"a\""));
		assertTrue(seen.get(1), seen.get(1).contains("\r\n\r\nlevel=3\r\n"));
		// Nothing listens there any more.
		assertNull(EngineCore.synchronousHTTPRequest(url, null));
	}

	@Test
	public void backgroundMusicLoadsOnPlayAndLoopsPausesResumesRewindsStops() {
		MusicPlayer.playBackgroundMusic("music.aac");
		assertTrue(MusicPlayer.isBackgroundMusicPlaying());
		MediaPlayer music = players.get(0);
		// 1300 ms against a 1000 ms track: a player that did not loop would have completed and
		// stopped.
		idle(1300);
		assertTrue("loops past its end", MusicPlayer.isBackgroundMusicPlaying());
		MusicPlayer.pauseBackgroundMusic();
		assertFalse(MusicPlayer.isBackgroundMusicPlaying());
		MusicPlayer.resumeBackgroundMusic();
		assertTrue(MusicPlayer.isBackgroundMusicPlaying());
		// 300 is 1300 − 1000: play went on from the loop point, and neither pause nor resume moved
		// the position.
		assertEquals(300, music.getCurrentPosition());
		MusicPlayer.rewindBackgroundMusic();
		// The rewind is checked only after the looper has run what is due.
		idle(0);
		assertEquals(0, music.getCurrentPosition());
		MusicPlayer.stopBackgroundMusic();
		assertFalse(MusicPlayer.isBackgroundMusicPlaying());
		MusicPlayer.playBackgroundMusic("music.aac");
		assertTrue("plays again after a stop", MusicPlayer.isBackgroundMusicPlaying());
		// Playing the same file after a stop reuses the one player instead of creating another.
		assertEquals(1, players.size());
		MusicPlayer.releaseAllPlayers();
		assertEquals(State.END, shadowOf(music).getState());
		assertFalse(MusicPlayer.isBackgroundMusicPlaying());
	}

	@Test
	public void preloadedMusicPlaysWithoutReloadingAndMissingMusicStaysSilent() {
		// A file that is not registered creates no player at all, which is why players.get(0)
		// below is the preloaded one.
		MusicPlayer.playBackgroundMusic("missing.aac");
		assertFalse(MusicPlayer.isBackgroundMusicPlaying());
		MusicPlayer.preloadBackgroundMusic("music.aac");
		// A preload prepares the player but does not start it; the later play starts that same
		// player.
		assertEquals(State.PREPARED, shadowOf(players.get(0)).getState());
		assertFalse(MusicPlayer.isBackgroundMusicPlaying());
		MusicPlayer.playBackgroundMusic("music.aac");
		assertTrue(MusicPlayer.isBackgroundMusicPlaying());
		assertEquals(1, players.size());
		// A new preload replaces the player.
		MusicPlayer.preloadBackgroundMusic("music.aac");
		// The first player is released to END, a second is made, and the new preload does not
		// start playing.
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		assertEquals(2, players.size());
		assertFalse(MusicPlayer.isBackgroundMusicPlaying());
	}

	@Test
	public void soundEffectsLoadOncePerFileAndReplay() {
		MusicPlayer.preloadSoundEffect("tap.aac");
		// A second preload of the same file makes no new player.
		MusicPlayer.preloadSoundEffect("tap.aac");
		assertEquals(1, players.size());
		MediaPlayer tap = players.get(0);
		MusicPlayer.playSoundEffect("tap.aac");
		assertTrue(tap.isPlaying());
		// 300 ms outlasts the 200 ms effect, so it has completed; the next play restarts the same
		// player.
		idle(300);
		assertFalse(tap.isPlaying());
		MusicPlayer.playSoundEffect("tap.aac");
		assertTrue(tap.isPlaying());
		assertEquals(1, players.size());
		MusicPlayer.releaseAllPlayers();
		assertEquals(State.END, shadowOf(tap).getState());
		// After releaseAllPlayers the effect is no longer held, so playing it creates a new player
		// and starts it without a preload.
		MusicPlayer.playSoundEffect("tap.aac");
		assertEquals(2, players.size());
		assertTrue(players.get(1).isPlaying());
	}
}
