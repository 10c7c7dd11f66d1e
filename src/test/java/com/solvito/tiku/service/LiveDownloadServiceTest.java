/*
 * Runs LiveDownloadService against a local HTTP server that VodDownLoader is pointed at through a
 * system property. Tests drive it with broadcasts and check database rows, files on disk, the
 * broadcast download list and toasts. The server sends the first half of each recording and then
 * blocks on a latch, so tests can act while downloads are still in progress. Tests open the gate
 * when downloads should finish, and tearDown always opens it before stopping the server. A
 * per-instance suffix on every id keeps rows and downloads from different tests apart.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * A nanoTime suffix gives this test instance its own ids.
   */
  private final String run = "" + System.nanoTime();
  private final Map<String, byte[]> recordings = new ConcurrentHashMap<>();
  /** The download server sends half of each recording, then waits for this gate. */
  private final CountDownLatch gate = new CountDownLatch(1);
  private HttpServer server;
  private ServiceController<LiveDownloadService> service;

  @Before
  public void setUp() throws Exception {
    // Port 0 picks a free port; the cached pool lets several responses wait on the gate at the
    // same time.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      // The id is the path without its leading slash; an unknown id gets 404 with length -1,
      // meaning no body.
      byte[] data = recordings.get(exchange.getRequestURI().getPath().substring(1));
      try (OutputStream out = exchange.getResponseBody()) {
        exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
        if (data != null) {
          // For 50000 bytes, 25000 are sent now and 25000 after the gate; for an odd size such as
          // 10001, the second part carries the extra byte (5000, then 5001).
          out.write(data, 0, data.length / 2);
          out.flush();
          // The 10-second cap means a gate that is never opened only delays the rest of the body.
          gate.await(10, TimeUnit.SECONDS);
          out.write(data, data.length / 2, data.length - data.length / 2);
        }
      } catch (IOException | InterruptedException e) {
        // the downloader's check hangs up after the headers
      }
    });
    server.start();
    // The URL uses the port the server actually bound.
    System.setProperty(VodDownLoader.ADDRESS, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    // getServiceInfo throws if the manifest does not declare the service.
    app.getPackageManager().getServiceInfo(new ComponentName(app, LiveDownloadService.class), 0);
    service = Robolectric.buildService(LiveDownloadService.class).create();
  }

  @After
  public void tearDown() {
    gate.countDown();
    server.stop(0);
  }

  /** A recording on the download server; ids are new in each test, as the downloader is kept. */
  private byte[] recording(String name, int size) {
    byte[] data = new byte[size];
    // The data is seeded by size, so two recordings of the same size hold equal bytes; their ids
    // still differ.
    new Random(size).nextBytes(data);
    recordings.put(name + run, data);
    return data;
  }

  private void send(String action, String vodId) {
    // The run suffix is appended here, so callers pass bare names.
    app.sendBroadcast(new Intent(action).putExtra("vodId", vodId + run));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Up to 500 rounds of 20 ms, about 10 seconds, idling the main looper each round so that work
    // posted from background threads is delivered.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  private LiveVod row(String name) {
    try (DatabaseUtil db = new DatabaseUtil(app)) {
      return db.queryByVodId(name + run);
    }
  }

  @SuppressWarnings("unchecked")
  private VodDownEntity listed(String name) {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    for (int i = sent.size() - 1; i >= 0; i--) {
      if (GlobalConsts.ACTION_LIVE_NOTIFYLIST.equals(sent.get(i).getAction())) {
        for (VodDownEntity entity : (List<VodDownEntity>) sent.get(i).getSerializableExtra("vodentity")) {
          if (entity.getDownloadId.equals(name + run)) {
            return entity;
          }
        }
        return null;
      }
    }
    return null;
  }

  /**
   * The finished status as the string the database row holds.
   */
  private final String finished = "" + VodDownLoadStatus.FINISH.getStatus();

  @Test
  public void addedRecordingsAreDownloadedAndRecorded() throws Exception {
    byte[] first = recording("first", 50000);
    byte[] second = recording("second", 30000);
    // Opening the gate before adding lets both downloads run to completion.
    gate.countDown();

    send(GlobalConsts.ACTION_LIVE_ADD, "first");
    send(GlobalConsts.ACTION_LIVE_ADD, "second");
    waitFor(() -> finished.equals(row("first").status) && finished.equals(row("second").status));

    assertArrayEquals(first, Files.readAllBytes(new File(row("first").localPath).toPath()));
    assertArrayEquals(second, Files.readAllBytes(new File(row("second").localPath).toPath()));
    VodDownEntity entity = listed("second");
    assertEquals(100, entity.getnPercent);
    assertEquals(30000, entity.getnLength);
    assertEquals("second" + run, entity.getVodSubject);
  }

  @Test
  public void stoppedRecordingBeginsAgain() throws Exception {
    recording("first", 20000);
    byte[] second = recording("second", 20000);
    // Both are added while the gate is closed, so second is stopped before any download can
    // complete.
    send(GlobalConsts.ACTION_LIVE_ADD, "first");
    send(GlobalConsts.ACTION_LIVE_ADD, "second");

    send(GlobalConsts.ACTION_LIVE_STOP, "second");
    gate.countDown();
    waitFor(() -> finished.equals(row("first").status));
    // The stopped recording stays in the list with STOP status until it is begun again.
    assertEquals(VodDownLoadStatus.STOP.getStatus(), listed("second").getnStatus);

    send(GlobalConsts.ACTION_LIVE_BEGIN, "second");
    waitFor(() -> finished.equals(row("second").status));
    assertArrayEquals(second, Files.readAllBytes(new File(row("second").localPath).toPath()));
  }

  @Test
  public void newServiceResumesDownloadLeftByTheLastOne() throws Exception {
    byte[] first = recording("first", 20000);
    send(GlobalConsts.ACTION_LIVE_ADD, "first");
    // The first service is destroyed while its download is blocked on the gate; the next service
    // finishes that download.
    service.destroy();

    Robolectric.buildService(LiveDownloadService.class).create();
    gate.countDown();

    waitFor(() -> finished.equals(row("first").status));
    assertArrayEquals(first, Files.readAllBytes(new File(row("first").localPath).toPath()));
  }

  @Test
  public void deletedRecordingLeavesListAndDisk() throws Exception {
    recording("first", 10000);
    gate.countDown();
    send(GlobalConsts.ACTION_LIVE_ADD, "first");
    waitFor(() -> finished.equals(row("first").status));
    File file = new File(row("first").localPath);

    // Deletion takes a list of ids under "vodlist", not a single "vodId".
    app.sendBroadcast(new Intent(GlobalConsts.ACTION_LIVE_DELETE)
        .putStringArrayListExtra("vodlist", new ArrayList<>(Arrays.asList("first" + run))));
    shadowOf(Looper.getMainLooper()).idle();

    assertFalse(file.exists());
    assertEquals(null, listed("first"));
  }

  @Test
  public void refusedDownloadsShowTheirToasts() throws Exception {
    recording("first", 20000);
    send(GlobalConsts.ACTION_LIVE_ADD, "first");

    // A duplicate add, a missing id and an empty id each produce a different toast.
    send(GlobalConsts.ACTION_LIVE_ADD, "first");
    assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
    send(GlobalConsts.ACTION_LIVE_ADD, "missing");
    assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
    // The empty id is sent directly because send() would append the run suffix to it.
    app.sendBroadcast(new Intent(GlobalConsts.ACTION_LIVE_ADD).putExtra("vodId", ""));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
    gate.countDown();
    // The gate opens last, so the queued download finishes before tearDown stops the server.
    waitFor(() -> finished.equals(row("first").status));
  }
}
