/*
 * Runs NfcReadClient's reads end to end against a DecodeServer on loopback and IdCard tags built
 * from card files in a temporary folder. Each test starts its own server, points the client at it
 * and clears the callback. The tests cover a synchronous read done twice, both asynchronous entry
 * points, ConnectedThread handing a frame to its callback, the return codes for a wrong action, a
 * wrong tech, an empty host, a refused port and an unreadable card, and a card removed mid-read.
 */
package com.cyrelio.nfc.sdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DecodeServer;
import stubs.IdCard;

@RunWith(RobolectricTestRunner.class)
public class ReadCardTest {

    /**
     * Ten lines in IdCard's card-file format; the last one names the photo file that card() writes
     * beside it.
     */
    private static final String CARD = "李四\n2\n01\n19851231\n上海市黄浦区中山东一路1号\n310101198512311245\n"
            + "上海市公安局黄浦分局\n20150601\n20350601\nphoto.wlt\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final NfcReadClient client = NfcReadClient.getInstance();
    private DecodeServer server;

    @Before
    public void setUp() throws IOException {
        server = new DecodeServer();
        client.setServerAddr(server.host(), server.port());
        // The client comes from getInstance in every test, so this keeps a Recorder left over from
        // another test from receiving this test's reads.
        client.setClientCallback(null);
    }

    @After
    public void tearDown() throws IOException {
        // Only stops accepting; connections still open end when the SDK closes them.
        server.close();
    }

    private IdCard card(String text) throws IOException {
        // Bytes 0 to 255 repeated over 1024 bytes, the most IdCard keeps; assertCard expects a
        // 126-pixel-high photo from them.
        byte[] photo = new byte[1024];
        for (int i = 0; i < photo.length; i++) {
            photo[i] = (byte) i;
        }
        Files.write(new File(folder.getRoot(), "photo.wlt").toPath(), photo);
        File file = new File(folder.getRoot(), "card.txt");
        Files.write(file.toPath(), text.getBytes(UTF_8));
        return new IdCard(file);
    }

    private static Intent discovered(Tag tag) {
        // TECH_DISCOVERED is the action the read accepts; TAG_DISCOVERED yields code 6 below.
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    private static void assertCard(IDCardItem item) {
        assertEquals(1, item.retCode);
        assertEquals("李四", item.partyName.trim());
        assertEquals("310101198512311245", item.certNumber);
        assertEquals("20350601", item.expDate);
        assertEquals(126, item.picBitmap.getHeight());
    }

    private static class Recorder implements OnClientCallback {
        /**
         * Counted down once, in readResult, which releases await.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Filled by the callbacks and read by the test while it waits, hence the thread-safe
         * holders.
         */
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        volatile boolean began;
        volatile IDCardItem item;

        @Override
        public void preExcute(long time) {
            began = true;
        }

        @Override
        public void updateProgress(int progress) {
            this.progress.add(progress);
        }

        @Override
        public void readResult(IDCardItem item) {
            this.item = item;
            done.countDown();
        }

        IDCardItem await() throws InterruptedException {
            // The 10 s bound makes a read that never reports fail instead of hanging.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertTrue(began);
            // The last progress value reported must be 100.
            assertEquals(100, (int) progress.get(progress.size() - 1));
            // The callback gets the result just before the read drops the server link.
            for (int i = 0; i < 100 && NfcReadClient.STATE != NfcReadClient.Disconnect; i++) {
                Thread.sleep(10);
            }
            assertEquals(NfcReadClient.Disconnect, NfcReadClient.STATE);
            return item;
        }
    }

    private static long handlerThreads() {
        // Counts the live threads named "handler_thread".
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("handler_thread")).count();
    }

    @Test
    public void readsTheCardSynchronously() throws Exception {
        // Taken first, because threads from earlier tests may still be alive.
        long before = handlerThreads();
        IdCard card = card(CARD);
        assertCard(client.readCardWithIntent(discovered(card.tag())));
        assertCard(client.readCardWithIntent(discovered(card.tag())));
        // After a finished synchronous read, getConnect reports Disconnect.
        assertEquals(NfcReadClient.Disconnect, client.getConnect());
        // Each read connects anew; the handler thread of the read before it ends.
        for (int i = 0; i < 100 && handlerThreads() > before + 1; i++) {
            Thread.sleep(10);
        }
        // One extra thread is allowed for the last read, whose thread may still be ending.
        assertTrue(handlerThreads() <= before + 1);
    }

    @Test
    public void readsTheCardAsynchronouslyThroughEitherCall() throws Exception {
        Recorder viaNewIntent = new Recorder();
        // Each call gets a fresh Recorder and a fresh card, so the second latch has not already
        // been counted down by the first read.
        client.setClientCallback(viaNewIntent);
        client.onNewIntent(discovered(card(CARD).tag()));
        assertCard(viaNewIntent.await());

        Recorder viaAsync = new Recorder();
        client.setClientCallback(viaAsync);
        client.readCardWidhIntentAsync(discovered(card(CARD).tag()));
        assertCard(viaAsync.await());
    }

    @Test
    public void aThreadMadeWithACallbackReportsToIt() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket phone = new Socket(listener.getInetAddress(), listener.getLocalPort());
             Socket decoder = listener.accept()) {
            List<byte[]> received = new CopyOnWriteArrayList<>();
            // ConnectedThread gets the phone end of a loopback socket pair, and the test writes to
            // the other end as the server would.
            ConnectedThread thread = new ConnectedThread(null, phone, new ConnectedThread.OnThreadCallback() {
                @Override
                public void retData(byte[] data) {
                    received.add(data);
                }

                @Override
                public void retProgress(int progress) {
                }

                @Override
                public void retError(int code) {
                }
            });
            thread.start();
            // An A frame that answers no select: its data goes to the callback.
            decoder.getOutputStream().write(new byte[]{'0', '0', '0', '0', '0', 'a', (byte) 0xaa, (byte) 0xaa,
                    (byte) 0xaa, (byte) 0x96, 0x69, 0, 3, 0, 0, (byte) 0x90});
            // Waits up to 200 × 10 ms, idling the main Looper on each pass, since Robolectric runs
            // work posted there only when it is idled.
            for (int i = 0; i < 200 && received.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Stops the thread before the try block closes its sockets.
            thread.cancel();
            assertArrayEquals(new byte[]{0, 0, (byte) 0x90}, received.get(0));
        }
    }

    @Test
    public void syncReadReportsCheckedMistakes() throws IOException {
        Tag card = card(CARD).tag();
        // The wrong action gives 6.
        assertEquals(6, client.readCardWithIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, card)).retCode);
        // A tag with only NfcA gives 7.
        Tag nfcA = Tag.createMockTag(new byte[]{1}, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0);
        assertEquals(7, client.readCardWithIntent(discovered(nfcA)).retCode);

        client.setServerAddr("", 0);
        // An empty host gives -2, before any connection is tried.
        assertEquals(-2, client.readCardWithIntent(discovered(card)).retCode);

        // A port that nothing listens on (a closed server's listener can linger while it accepts).
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        client.setServerAddr(server.host(), closed.getLocalPort());
        assertEquals(4, client.readCardWithIntent(discovered(card)).retCode);
        // A failed connection leaves the state at Disconnect.
        assertEquals(NfcReadClient.Disconnect, client.getConnect());
    }

    @Test
    public void anUnreadableCardFailsAfterTheRetries() throws IOException {
        // An empty card file makes IdCard answer 6A 82 to every command, so the read ends with 5.
        assertEquals(5, client.readCardWithIntent(discovered(card("").tag())).retCode);
    }

    @Test
    public void aCardTakenAwayMidReadIsLost() throws IOException {
        IdCard card = card(CARD);
        // preExcute runs once the read has started, so removing the card here makes the card's
        // next answer a lost tag, giving code 2 and a dropped server link.
        client.setClientCallback(new Recorder() {
            @Override
            public void preExcute(long time) {
                card.takeAway();
            }
        });
        assertEquals(2, client.readCardWithIntent(discovered(card.tag())).retCode);
        assertEquals(NfcReadClient.Disconnect, client.getConnect());
    }
}
