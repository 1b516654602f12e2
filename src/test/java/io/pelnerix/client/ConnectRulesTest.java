package io.pelnerix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class ConnectRulesTest {

    @Test
    public void hintsStatesAndOffers() {
        assertTrue(ConnectRules.errorHint("bad host").startsWith("That isn't an IP address"));
        assertTrue(ConnectRules.errorHint("bad port 0").startsWith("The port isn't valid"));
        assertTrue(ConnectRules.errorHint("receive timed out").startsWith("Check that this tablet"));
        assertEquals(0, ConnectRules.shownState(false, ConnectRules.FAILED));
        assertEquals(ConnectRules.USB, ConnectRules.shownState(false, ConnectRules.USB));
        assertEquals(ConnectRules.FAILED, ConnectRules.shownState(true, ConnectRules.FAILED));
        assertTrue(ConnectRules.offerConnect(StreamReceiver.STATE_LOST, false, 0, false));
        assertFalse(ConnectRules.offerConnect(StreamReceiver.STATE_IDLE, false, 0, false));
        assertFalse(ConnectRules.offerConnect(StreamReceiver.STATE_LOST, true, 0, false));
        assertFalse(ConnectRules.offerConnect(StreamReceiver.STATE_LOST, false, 1, false));
        assertTrue(ConnectRules.mayAct(false, 0b101, 0b100));
        assertFalse(ConnectRules.mayAct(false, 0b101, 0b010));
        assertFalse(ConnectRules.mayAct(true, 0b111, 0b001));
        assertTrue(ConnectRules.mayAct(true, 0, 0));
        assertTrue(ConnectRules.showOffline(true, 1, false));
        assertFalse(ConnectRules.showOffline(true, 1, true));
        assertFalse(ConnectRules.showOffline(true, 0, false));
    }

    @Test
    public void catchUpAndDecoderTroubleNeedBothCountAndTime() {
        ConnectRules.CatchUp c = new ConnectRules.CatchUp();
        for (int i = 0; i < ConnectRules.CatchUp.FRAMES; i++) c.shown(i, 1500);
        assertFalse(c.due(1000));
        assertTrue(c.due(2000));
        assertFalse(c.due(2001));
        for (int i = 0; i < ConnectRules.CatchUp.FRAMES; i++) c.shown(3000 + i, -1);
        assertFalse(c.due(6000));
        assertTrue(c.due(12_000));
        c.shown(12_001, 10);
        assertFalse(c.due(30_000));

        ConnectRules.DecoderTrouble t = new ConnectRules.DecoderTrouble();
        for (int i = 0; i < 5; i++) t.failed(100);
        assertFalse(t.failing(2099));
        assertTrue(t.failing(2100));
        t.shown();
        assertFalse(t.failing(5000));
    }

    @Test
    public void hintPickerAndOfflineRememberWhatWasSeen() {
        ConnectRules.MenuHint h = new ConnectRules.MenuHint(false);
        assertFalse(h.show(false, false, 0));
        assertTrue(h.show(true, false, 100));
        assertTrue(h.show(true, false, 6099));
        assertFalse(h.show(true, false, 6100));
        assertTrue(h.seen());
        ConnectRules.MenuHint covered = new ConnectRules.MenuHint(false);
        assertFalse(covered.show(true, true, 0));
        assertFalse(covered.seen());

        ConnectRules.Picker p = new ConnectRules.Picker();
        List<String> ways = List.of("a:1", "b:2");
        assertTrue(p.mayOpen(ways, false));
        assertFalse(p.mayOpen(ways, true));
        p.cancelled(ways);
        assertFalse(p.mayOpen(ways, false));
        assertTrue(p.mayOpen(List.of("a:1", "c:3"), false));
        assertFalse(p.mayOpen(List.of(), false));
        p.picked();
        assertTrue(p.mayOpen(ways, false));

        ConnectRules.Offline o = new ConnectRules.Offline();
        assertFalse(o.offline(false, 1000));
        assertFalse(o.offline(false, 3999));
        assertTrue(o.offline(false, 4000));
        assertFalse(o.offline(true, 4001));
        assertFalse(o.offline(false, 5000));
    }
}
