package io.pelnerix.client;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class KeyRulesTest {

    @Test
    public void textSplitsIntoPiecesWithoutCuttingCodePoints() {
        String s = "a".repeat(62) + "\uD83D\uDE00" + "b";
        List<byte[]> pieces = KeyRules.textPieces(s);
        assertEquals(2, pieces.size());
        assertEquals("a".repeat(62), new String(pieces.get(0), StandardCharsets.UTF_8));
        assertEquals("\uD83D\uDE00b", new String(pieces.get(1), StandardCharsets.UTF_8));
        assertEquals(0, KeyRules.textPieces("").size());
    }

    @Test
    public void keysAndModifiersMapToTheProtocol() {
        assertEquals(KeyRules.RETURN, KeyRules.specialKey(KeyRules.KEYCODE_NUMPAD_ENTER));
        assertEquals(KeyRules.BACKSPACE, KeyRules.specialKey(KeyRules.KEYCODE_DEL));
        assertEquals(0, KeyRules.specialKey(29));
        assertEquals('q', KeyRules.charKey('Q'));
        assertEquals(0, KeyRules.charKey(' '));
        assertEquals(0, KeyRules.charKey('\u00e9'));
        assertEquals(KeyRules.COMMAND | KeyRules.SHIFT,
                KeyRules.mods(KeyRules.META_CTRL_ON | KeyRules.META_SHIFT_ON));
        assertEquals(KeyRules.CONTROL | KeyRules.OPTION, KeyRules.mods(KeyRules.META_META_ON | KeyRules.META_ALT_ON));
    }

    @Test
    public void composerSendsOnlyTheChangedTail() {
        KeyRules.Composer c = new KeyRules.Composer();
        KeyRules.Edit e = c.compose("ab");
        assertEquals(0, e.backspaces);
        assertEquals("ab", e.text);
        e = c.compose("ac");
        assertEquals(1, e.backspaces);
        assertEquals("c", e.text);
        c.compose("x\uD83D\uDE00");
        e = c.commit("x\uD83D\uDE01");
        assertEquals(1, e.backspaces);
        assertEquals("\uD83D\uDE01", e.text);
        assertEquals(false, c.composing());
    }

    @Test
    public void echoAndAutoKeyboardFollowTyping() {
        KeyRules.Echo echo = new KeyRules.Echo();
        echo.text("hi\uD83D\uDE00");
        echo.key(KeyRules.BACKSPACE, 0);
        assertEquals("hi", echo.shown(false));
        assertEquals("\u2022\u2022", echo.shown(true));
        echo.key(KeyRules.BACKSPACE, KeyRules.COMMAND);
        assertEquals("", echo.shown(false));
        echo.text("x".repeat(250));
        assertEquals(KeyRules.Echo.MAX, echo.shown(false).length());

        KeyRules.AutoKeyboard k = new KeyRules.AutoKeyboard();
        assertEquals(KeyRules.AutoKeyboard.OPEN, k.focus(true, false));
        assertEquals(KeyRules.AutoKeyboard.CLOSE, k.focus(false, true));
        assertEquals(KeyRules.AutoKeyboard.NONE, k.focus(true, true));
        assertEquals(KeyRules.AutoKeyboard.NONE, k.focus(false, true));
        k.focus(true, false);
        k.byUser();
        assertEquals(KeyRules.AutoKeyboard.NONE, k.focus(false, true));
    }
}
