/*
 * Checks two visitor tasks against the test server. DepartmentStatusTask fetches department
 * presence, merges it into the departments the SDK already knows and hands the list to a
 * DepartmentListener. VisitorConfigTask stores the server's visitor form and fills blank field
 * values with the SDK's own hint strings. Each test starts a fresh server and SDK through
 * ChatTestSetup.start, and tearDown stops the server.
 */
package app.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.livechat.android.listeners.DepartmentListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import app.articles.ArticleCache;
import app.articles.ChatStatusUtils;
import chatserver.ChatServer;
import models.ChatOption;
import models.FormField;
import sdk.ChatSdk;
import sdk.DepartmentItem;
import sdk.StringRes;
import testsupport.ChatTestSetup;
import ui.UiUtils;

@RunWith(RobolectricTestRunner.class)
public class VisitorTasksTest {

    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        server = ChatTestSetup.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void departmentPresenceIsMergedIntoTheKnownDepartmentsAndGivenToTheListener() {
        // A first fetch makes the departments known; the second merges their new presence.
        server.addDepartment("d1", "Sales", "busy", 5);
        server.addDepartment("d2", "Support", "available", 5);
        // A null listener is passed and the run completes; this first fetch only makes d1 and d2
        // known.
        new DepartmentStatusTask(ChatTestSetup.APP_ID, null).run();
        // The presence flips between the fetches, so the second run shows whether the new values
        // replaced the old ones.
        server.setDepartmentStatus("d1", "available");
        server.setDepartmentStatus("d2", "offline");
        final ArrayList<DepartmentItem> items = new ArrayList<>();
        new DepartmentStatusTask(ChatTestSetup.APP_ID, new DepartmentListener() {
            @Override
            public void onSuccess(ArrayList<DepartmentItem> departments) {
                // The listener receives the merged list, which is collected here for the
                // assertions.
                items.addAll(departments);
            }
        }).run();

        assertEquals(2, items.size());
        // What the host reads of each department.
        assertEquals("d1 Sales true, d2 Support false", items.get(0).getId() + " " + items.get(0).getName() + " " + items.get(0).isAvailable()
                + ", " + items.get(1).getId() + " " + items.get(1).getName() + " " + items.get(1).isAvailable());
        // ChatStatusUtils reads back the stored departments in the order the listener got them,
        // with the presence from the second fetch: d1 available, d2 not.
        ArrayList<ChatOption> departments = ChatStatusUtils.getDepartments(false, null);
        assertTrue(departments.get(0).isAvailable());
        assertEquals(false, departments.get(1).isAvailable());
        // After these fetches the embedstatus preference is also true.
        assertTrue(UiUtils.getPreferences().getBoolean("embedstatus", false));
    }

    @Test
    public void visitorFormConfigurationIsKeptWithHintsForBlankFields() {
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("type", "form");
        form.put("name", "Before we start");
        // Both fields have a question but no value, and their input types visitor_name and
        // visitor_email decide which hint each one gets.
        form.put("fields", Arrays.asList(field("Your name?", "visitor_name"), field("Your e-mail?", "visitor_email")));
        server.setVisitorForm(form);
        final boolean[] done = {false};
        // The id is the portal with "-visitor" appended, "acme" giving "acme-visitor".
        VisitorConfigTask task = new VisitorConfigTask(ChatTestSetup.PORTAL + "-visitor", "session-1");
        task.setCallback(() -> done[0] = true);
        task.run();
        // The callback flag is polled, so the test passes whether the work finishes inside run()
        // or later.
        ChatTestSetup.waitFor(() -> done[0]);

        ArrayList<FormField> fields = ArticleCache.getAgent().getFields();
        assertEquals("Before we start", ArticleCache.getAgent().getName());
        // The blank name field takes the VISITOR_NAME string resource as its value, and the e-mail
        // field takes VISITOR_EMAIL.
        assertEquals(ChatSdk.getInstance().getContext().getString(StringRes.VISITOR_NAME), fields.get(0).getValue());
        assertEquals(ChatSdk.getInstance().getContext().getString(StringRes.VISITOR_EMAIL), fields.get(1).getValue());
    }

    /**
     * Builds one form field map: the question at the top level, and the input type nested as
     * input.field.type.
     */
    private static Map<String, Object> field(String message, String type) {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("message", message);
        Map<String, Object> input = new LinkedHashMap<>();
        Map<String, Object> inputField = new LinkedHashMap<>();
        inputField.put("type", type);
        input.put("field", inputField);
        field.put("input", input);
        return field;
    }
}
