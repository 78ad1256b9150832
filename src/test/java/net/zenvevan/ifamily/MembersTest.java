/*
 * Exercises the member screens: the list reached from the main screen, the detail screen, and the
 * new or edit form with its medical history editor. Each test checks both what these screens show
 * and what the replacement server saved in each member's info JSON. Tests chain the activities
 * with next and returnResult, in the order a user would go. The medical history options come from
 * the server's config, so tests edit that config to make loading fail, withdraw an option or lower
 * the member limit.
 */
package net.zenvevan.ifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.ReplacementServer;

/** My members, a new or edited member, and member detail. */
public class MembersTest extends AppTestBase {
    /**
     * The phone of the account each test here creates.
     */
    private static final String PHONE = "13800000001";
    /**
     * Kept so the first test can return to the main screen after the list closes.
     */
    private MainActivity main;

    private MyMembersActivity members(String... names) throws Exception {
        // Each account gets the BPA device, so the main screen's blood-pressure button opens a
        // screen instead of a reminder.
        account(PHONE, "secret1", names, "BPA000001");
        main = mainScreen();
        click(main, R.id.myMemberButton);
        return next(main, MyMembersActivity.class);
    }

    private ListView list(MyMembersActivity members) {
        return members.findViewById(R.id.memberList);
    }

    private MemberDetailActivity detail(MyMembersActivity members, int position) {
        shadowOf(list(members)).performItemClick(position);
        return next(members, MemberDetailActivity.class);
    }

    /** Opens the medical history editor, ticks the rows at these positions and saves. */
    private void healthInfo(NewMemberActivity form, String extra, int... ticks) {
        click(form, R.id.healthInfo);
        HealthInfoActivity health = next(form, HealthInfoActivity.class);
        ListView rows = health.findViewById(R.id.health_category_list);
        // The rows come from the server's options, so ticking waits until the adapter exists.
        waitFor(() -> rows.getAdapter() != null);
        // Ticks the checkbox in the view the adapter builds for each given position.
        for (int p : ticks)
            ((CheckBox) rows.getAdapter().getView(p, null, rows).findViewById(R.id.health_item_check)).setChecked(true);
        // The free text goes into the field of the last row.
        if (extra != null)
            ((EditText) rows.getAdapter().getView(rows.getCount() - 1, null, rows).findViewById(R.id.otherInfoText)).setText(extra);
        // Saves through the menu item and hands the result back to the form.
        shadowOf(health).clickMenuItem(R.id.save_menu_item);
        returnResult(health, form);
    }

    private ReplacementServer.Member saved(String name) throws Exception {
        // Matches on the name in the saved info and returns null when no member has it.
        for (ReplacementServer.Member m : server.account(PHONE).members.values())
            if (m.info.getString("name").equals(name)) return m;
        return null;
    }

    @Test
    public void listOpensEditsAddsAndDeletesAndMainShowsTheResult() throws Exception {
        MyMembersActivity members = members("张三", "李四");
        assertEquals(2, list(members).getCount());

        MemberDetailActivity detail = detail(members, 1);
        assertEquals("李四", text(detail, R.id.member_name));
        assertEquals("40", text(detail, R.id.member_age));
        assertEquals(app.getString(R.string.not_entered), text(detail, R.id.member_health_info));
        shadowOf(detail).clickMenuItem(R.id.modify_member);
        NewMemberActivity edit = next(detail, NewMemberActivity.class);
        assertEquals("李四", text(edit, R.id.name));
        type(edit, R.id.name, "李小四");
        type(edit, R.id.age, "");
        // The age is emptied, and the history is saved with nothing ticked.
        healthInfo(edit, null);
        click(edit, R.id.saveButton);
        returnResult(edit, detail);
        assertEquals("李小四", text(detail, R.id.member_name));
        assertEquals(app.getString(R.string.not_entered), text(detail, R.id.member_age));
        assertEquals(app.getString(R.string.all_none), text(detail, R.id.member_health_info));
        // An empty age is stored as 0 and shown as not entered, while a history saved with no
        // ticks shows all_none rather than not_entered.
        assertEquals(0, saved("李小四").info.getInt("age"));
        detail.onBackPressed();
        returnResult(detail, members);
        // Back on the list, the row shows the new name.
        assertEquals("李小四", list(members).getAdapter().getItem(1).toString());

        shadowOf(members).clickMenuItem(R.id.add_member_menu);
        NewMemberActivity add = next(members, NewMemberActivity.class);
        type(add, R.id.name, "王五");
        // A name alone is enough to save a new member.
        click(add, R.id.saveButton);
        returnResult(add, members);
        assertEquals(3, list(members).getCount());

        // Delete mode adds a checkbox to each row; the first row is ticked and the delete
        // confirmed, and both the list and the server drop to two members.
        shadowOf(members).clickMenuItem(R.id.delete_member_menu);
        ListView rows = list(members);
        ((CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.deleteCheck)).setChecked(true);
        click(members, R.id.deleteButton);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list(members).getCount() == 2);
        assertEquals(2, server.account(PHONE).members.size());
        members.onBackPressed();
        returnResult(members, main);
        Spinner spinner = main.findViewById(R.id.memberChoice);
        assertEquals(2, spinner.getCount());
        // The main screen's spinner lists the remaining members in order once the list closes.
        assertEquals("李小四", spinner.getItemAtPosition(0).toString());
        assertEquals("王五", spinner.getItemAtPosition(1).toString());
        // the deleted member was the chosen one: the measurements now go to the one shown
        click(main, R.id.bpButton);
        assertEquals(saved("李小四").id, shadowOf(main).getNextStartedActivity().getIntExtra("memberId", 0));
    }

    @Test
    public void newMemberWithIconAndMedicalHistoryIsSavedAndShown() throws Exception {
        MyMembersActivity members = members("张三");
        shadowOf(members).clickMenuItem(R.id.add_member_menu);
        NewMemberActivity add = next(members, NewMemberActivity.class);
        type(add, R.id.name, "王芳");
        type(add, R.id.phone, "13700000002");
        type(add, R.id.number, "A-7");
        type(add, R.id.age, "52");
        type(add, R.id.height, "160");
        type(add, R.id.weight, "55");
        // Female is stored as sex 0.
        click(add, R.id.female);
        click(add, R.id.headIcon);
        IconChoiceActivity icons = next(add, IconChoiceActivity.class);
        // Picking row 3 is saved as icon_idx 3.
        shadowOf((ListView) icons.findViewById(R.id.listView)).performItemClick(3);
        returnResult(icons, add);
        // Ticks positions 1 and 6 and adds free text; the form shows one line per category with
        // its ticked option, then the extra text after its label.
        healthInfo(add, "青霉素过敏", 1, 6);
        String shown = "心脑血管疾病：高血压\n代谢性疾病：糖尿病\n" + app.getString(R.string.extra_medical_info) + "青霉素过敏";
        assertEquals(shown, text(add, R.id.healthInfo));
        click(add, R.id.saveButton);
        returnResult(add, members);

        JSONObject info = saved("王芳").info;
        assertEquals("13700000002", info.getString("phone"));
        assertEquals("A-7", info.getString("number"));
        assertEquals(160, info.getInt("height"));
        assertEquals(55, info.getInt("weight"));
        assertEquals(0, info.getInt("sex"));
        assertEquals(3, info.getInt("icon_idx"));
        assertEquals("青霉素过敏", info.getString("medical_extra"));
        // health_info is stored as a JSON string whose values array holds the two ticked options.
        assertEquals(2, new JSONObject(info.getString("health_info")).getJSONArray("values").length());

        // The new member is the list's second row.
        MemberDetailActivity detail = detail(members, 1);
        assertEquals("王芳", text(detail, R.id.member_name));
        assertEquals("13700000002", text(detail, R.id.member_phone));
        assertEquals("A-7", text(detail, R.id.member_no));
        assertEquals("52", text(detail, R.id.member_age));
        assertEquals("160", text(detail, R.id.member_height));
        assertEquals("55", text(detail, R.id.member_weight));
        assertEquals("女", text(detail, R.id.member_sex));
        assertEquals(shown, text(detail, R.id.member_health_info));

        // editing again: the ticked options and the extra text go in and come back out
        shadowOf(detail).clickMenuItem(R.id.modify_member);
        NewMemberActivity edit = next(detail, NewMemberActivity.class);
        healthInfo(edit, null, 2);
        // The option at position 2 joins the first category's line after the one already ticked,
        // separated by 、.
        assertEquals(shown.replace("高血压", "高血压、冠心病"), text(edit, R.id.healthInfo));
    }

    @Test
    public void medicalHistorySavesNothingUnloadedAndSkipsAWithdrawnOption() throws Exception {
        MyMembersActivity members = members("张三");
        shadowOf(members).clickMenuItem(R.id.add_member_menu);
        NewMemberActivity add = next(members, NewMemberActivity.class);
        JSONObject history = (JSONObject) server.config.remove("medical_history");   // the options fail to load
        click(add, R.id.healthInfo);
        HealthInfoActivity failed = next(add, HealthInfoActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());   // the request's spinner is gone
        shadowOf(failed).clickMenuItem(R.id.save_menu_item);
        // Saving after a failed load does nothing, and the editor stays open.
        assertFalse(failed.isFinishing());
        // Putting the options back lets the next editor load them.
        server.config.put("medical_history", history);

        healthInfo(add, null, 1, 6);
        server.config.getJSONObject("medical_history").getJSONArray("options").remove(0);   // 高血压 withdrawn
        // The editor reopens after the first option is gone and saves with nothing newly ticked;
        // the withdrawn option's tick is dropped, and only the other category remains on the form.
        healthInfo(add, null);
        assertEquals("代谢性疾病：糖尿病", text(add, R.id.healthInfo));
    }

    @Test
    public void duplicateNameAndTooManyMembersAreRefused() throws Exception {
        MyMembersActivity members = members("张三", "李四");
        shadowOf(members).clickMenuItem(R.id.add_member_menu);
        NewMemberActivity add = next(members, NewMemberActivity.class);
        type(add, R.id.name, "张三");
        click(add, R.id.saveButton);
        // A name already in use gives the duplicate-name toast.
        waitFor(() -> app.getString(R.string.duplicatedName).equals(toast()));
        // Lowers the limit to the two members the account already has, so the next add is refused.
        server.config.put("member_limit", 2);
        type(add, R.id.name, "王五");
        click(add, R.id.saveButton);
        waitFor(() -> app.getString(R.string.too_many_members).equals(toast()));
        assertFalse(add.isFinishing());
        // Neither attempt saved a member.
        assertEquals(2, server.account(PHONE).members.size());
    }
}
