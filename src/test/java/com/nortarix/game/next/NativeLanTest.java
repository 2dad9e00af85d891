/*
 * Both pages are built as fields, so JUnit gives each test method its own host and guest apps.
 * hosting() starts the host and returns the data of its hosting event. connect() feeds that port
 * and key to the guest and waits for connected on both sides, guest first.
 */
package com.nortarix.game.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Hosting, joining, messages and leaving on the LAN: two started apps in one JVM, the second
 * joining the first over 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLanTest {
  private final GamePage host = new GamePage();
  private final GamePage guest = new GamePage();
  private final NativeLan hostLan = host.bridge("NativeLan");
  private final NativeLan guestLan = guest.bridge("NativeLan");

  private JSONObject hosting() throws Exception {
    hostLan.startHost();
    return host.await("hosting").getJSONObject("data");
  }

  private void connect() throws Exception {
    JSONObject game = hosting();
    guestLan.joinHost("127.0.0.1", game.getInt("port"), game.getString("key"));
    guest.await("connected");
    host.await("connected");
  }

  @Test
  public void hostingGivesPortKeyAndAddresses() throws Exception {
    JSONObject game = hosting();
    assertTrue(game.getInt("port") > 0);
    assertFalse(game.getString("key").isEmpty());
    // Every address the host lists must be private IPv4, and an empty list also passes.
    for (int i = 0; i < game.getJSONArray("addresses").length(); i++) {
      assertTrue(LanTransport.privateAddress(game.getJSONArray("addresses").getString(i)));
    }
  }

  @Test
  public void joinWithTheKeyConnectsBothAndMessagesPass() throws Exception {
    connect();
    String connected = host.script();
    // A frame of type cheat from the host reaches neither page. After 300 ms, the last script on
    // both pages still equals the host's connected script.
    hostLan.send("{\"t\":\"cheat\",\"m\":\"no\"}");
    Thread.sleep(300);
    assertEquals(connected, host.script());
    assertEquals(connected, guest.script());

    // A chat frame from the guest reaches the host page as a data event, with the sent object
    // under data.
    guestLan.send("{\"t\":\"chat\",\"m\":\"hi\"}");
    assertEquals("hi", host.await("data").getJSONObject("data").getString("m"));
  }

  @Test
  public void stopEndsThePeersGame() throws Exception {
    connect();
    // The host must report ended once the guest stops, because its read of the next frame fails.
    guestLan.stop();
    host.await("ended");
  }

  @Test
  public void wrongKeyEnds() throws Exception {
    JSONObject game = hosting();
    // With a wrong key, the host drops the socket, the guest's read of the answer throws, and the
    // guest reports ended.
    guestLan.joinHost("127.0.0.1", game.getInt("port"), "wrong");
    guest.await("ended");
  }

  @Test
  public void privateAddressTakesOnlyPrivateIpv4Ranges() {
    for (String address : new String[] {"10.0.0.1", "172.16.0.1", "172.31.255.254", "192.168.1.20"}) {
      assertTrue(address, LanTransport.privateAddress(address));
    }
    for (String address : new String[] {"9.255.255.255", "11.0.0.1", "172.15.0.1", "172.32.0.1", "192.169.0.1",
        "10.0.0.256", "10.0.0", "fe80::1", "host.lan"}) {
      assertFalse(address, LanTransport.privateAddress(address));
    }
  }
}
