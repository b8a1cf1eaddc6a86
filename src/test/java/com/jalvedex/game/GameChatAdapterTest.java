/*
 * Checks that GameChatAdapter keeps messages in the order added and colours each line by its kind,
 * with the adapter's alpha applied to every colour.
 */
package com.jalvedex.game;

import android.widget.TextView;

import com.jalvedex.game.external.AppLauncher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GameChatAdapterTest {
	private final AppLauncher launcher = new AppLauncher();

	@After
	public void tearDown() {
		launcher.stop();
	}

	@Test
	public void messagesInOrderColouredByKindWithAlpha() throws Exception {
		GameChatAdapter chat = new GameChatAdapter(launcher.start());
		chat.colors.add(0xff0000);
		chat.colors.add(0x00ff00);
		chat.alpha = 50;
		chat.addSystemMessage("welcome");
		assertEquals(1, chat.getCount());
		chat.addMessage(0, "hi");
		chat.addMessage(1, "hello");
		chat.addMessage(2, "hey");
		chat.notifyDataSetChanged();
		String[] texts = {"welcome", "hi", "hello", "hey"};
		// Alpha 50 gives a top byte of 0x7f, since 50 * 255 / 100 is 127. A system message is
		// white, and kinds 0 and 1 take the two colours. Kind 2 takes the first colour again, as
		// if wrapping over the two-entry list.
		int[] colors = {0x7fffffff, 0x7fff0000, 0x7f00ff00, 0x7fff0000};
		assertEquals(texts.length, chat.getCount());
		for (int i = 0; i < texts.length; i++) {
			TextView line = (TextView) chat.getView(i, null, null);
			assertEquals(texts[i], line.getText().toString());
			assertEquals(colors[i], line.getCurrentTextColor());
		}
	}
}
