package app.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import models.ChatOption;
import sdk.ChatSdk;
import ui.UiUtils;

@RunWith(RobolectricTestRunner.class)
public class ChatStatusUtilsTest {

	@Test
	public void departmentAvailabilityComesFromTheStoredStatus() {
		ChatSdk.init(RuntimeEnvironment.getApplication(), "key", "access");
		UiUtils.getPreferences().edit().putString("android_channel",
				"{\"departments\":[{\"id\":\"d1\",\"name\":\"Sales\",\"status\":\"offline\"},{\"id\":\"d2\",\"name\":\"Support\",\"status\":\"AVAILABLE\"}]}").commit();

		ArrayList<ChatOption> stored = ChatStatusUtils.getDepartments(false, null);
		assertEquals("d1", stored.get(0).getId());
		ArrayList<ChatOption> availableFirst = ChatStatusUtils.getDepartments(true, null);
		assertEquals("d2", availableFirst.get(0).getId());
		assertEquals(2, availableFirst.size());

		assertTrue(ChatStatusUtils.forDepartment("D2").isAvailable());
		assertFalse(ChatStatusUtils.forDepartment("d1").isAvailable());
		assertFalse(ChatStatusUtils.forDepartment("gone").isAvailable());
		assertNull(ChatStatusUtils.getOption("gone"));
	}
}
